// Stand-in for the host platform's expression type system: one instance per type, each with one
// list type, so types compare with == as well as equals.
package com.torneno.core.expr.portable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

public final class Type {

  private static final Map<QName, Type> RECORD_TYPES = new ConcurrentHashMap<>();

  public static final Type STRING = new Type("Text");
  public static final Type INTEGER = new Type("Number (Integer)");
  public static final Type DOUBLE = new Type("Number (Decimal)");
  public static final Type BOOLEAN = new Type("Boolean");
  public static final Type NULL = new Type("Null");
  public static final Type MAP = new Type("Map");
  public static final Type DOCUMENT = new Type("Document");
  public static final Type ENCRYPTED_TEXT = new Type("Encrypted Text");
  public static final Type LIST_OF_STRING = STRING.listOf();

  private final String name;
  private final Type elementType;
  private Type listType;

  private Type(String name) {
    this(name, null);
  }

  private Type(String name, Type elementType) {
    this.name = name;
    this.elementType = elementType;
  }

  public static Type getType(QName qName) {
    return RECORD_TYPES.computeIfAbsent(qName, q -> new Type(q.getLocalPart()));
  }

  public synchronized Type listOf() {
    if (listType == null) {
      listType = new Type("List of " + name, this);
    }
    return listType;
  }

  public boolean isListType() {
    return elementType != null;
  }

  public Value valueOf(Object value) {
    return new Value(this, value);
  }

  public Value nullValue() {
    return new Value(this, null);
  }

  @Override
  public String toString() {
    return name;
  }
}
