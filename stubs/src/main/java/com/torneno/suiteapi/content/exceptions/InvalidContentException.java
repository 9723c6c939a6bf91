// Stand-in for the host platform's checked content error of this name.
package com.torneno.suiteapi.content.exceptions;

public class InvalidContentException extends Exception {

  public InvalidContentException(String message) {
    super(message);
  }
}
