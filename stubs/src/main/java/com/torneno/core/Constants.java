// Stand-in for the host platform's core constants.
package com.torneno.core;

public final class Constants {
  private Constants() {}

  public static final Boolean BOOLEAN_TRUE = Boolean.TRUE;
  public static final Boolean BOOLEAN_FALSE = Boolean.FALSE;
}
