// Stand-in for the host platform's HTTP method type.
package com.torneno.core.expr.portable.cdt;

public enum HttpMethod {
  POST;

  public String value() {
    return name();
  }
}
