// Stand-in for the host platform's common API constants.
package com.torneno.suiteapi.common;

public final class Constants {
  private Constants() {}

  public static final Integer SORT_ORDER_ASCENDING = 0;
}
