// Stand-in for the host platform's unchecked expression error.
package com.torneno.core.expr.exceptions;

public class ExpressionRuntimeException extends RuntimeException {

  public ExpressionRuntimeException(Throwable cause) {
    super(cause);
  }
}
