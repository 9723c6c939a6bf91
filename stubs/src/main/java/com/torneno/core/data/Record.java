// Stand-in for the host platform's record (a value of a record type): its fields by name.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Record {

  private final Map<String, Value> fields;

  public Record(Map<String, Value> fields) {
    this.fields = new LinkedHashMap<>(fields);
  }

  public Value get(String fieldName) {
    return fields.get(fieldName);
  }

  public Value getValue(String fieldName) {
    return fields.get(fieldName);
  }

  @Override
  public String toString() {
    return ImmutableDictionary.format(fields);
  }
}
