// Stand-in for the host platform's checked content error of this name.
package com.torneno.suiteapi.content.exceptions;

public class HasChildrenException extends Exception {

  public HasChildrenException(String message) {
    super(message);
  }
}
