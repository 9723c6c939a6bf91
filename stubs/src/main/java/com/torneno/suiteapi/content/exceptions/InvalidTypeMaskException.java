// Stand-in for the host platform's checked content error of this name.
package com.torneno.suiteapi.content.exceptions;

public class InvalidTypeMaskException extends Exception {
}
