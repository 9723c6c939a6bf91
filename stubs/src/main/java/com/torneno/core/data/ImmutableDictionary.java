// Stand-in for the host platform's dictionary value: keys in insertion order, each with a Value.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public final class ImmutableDictionary {

  private final Map<String, Value> entries;

  public ImmutableDictionary(Map<String, Value> entries) {
    this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
  }

  public Value get(String key) {
    return entries.get(key);
  }

  @Override
  public String toString() {
    return format(entries);
  }

  static String format(Map<String, Value> entries) {
    return entries.entrySet().stream()
        .map(entry -> entry.getKey() + ": " + entry.getValue())
        .collect(Collectors.joining(", ", "{", "}"));
  }
}
