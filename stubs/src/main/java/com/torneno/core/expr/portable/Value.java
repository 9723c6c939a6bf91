// Stand-in for the host platform's expression value: a type and the Java object it holds (a list of
// text holds a String[], a list of records a Record[]).
package com.torneno.core.expr.portable;

import java.util.Arrays;

public final class Value {

  private final Type type;
  private final Object value;

  Value(Type type, Object value) {
    this.type = type;
    this.value = value;
  }

  public Type getType() {
    return type;
  }

  public Value getRuntimeValue() {
    return this;
  }

  public Object getValue() {
    return value;
  }

  public boolean isNull() {
    return value == null;
  }

  public int intValue() {
    return ((Number) value).intValue();
  }

  public float floatValue() {
    return ((Number) value).floatValue();
  }

  public boolean booleanValue() {
    return (Boolean) value;
  }

  /** The value's text: empty for null, [a, b] for a list. */
  @Override
  public String toString() {
    if (value == null) {
      return "";
    }
    return value instanceof Object[] ? Arrays.toString((Object[]) value) : value.toString();
  }
}
