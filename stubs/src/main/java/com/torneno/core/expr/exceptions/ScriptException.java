// Stand-in for the host platform's checked expression error.
package com.torneno.core.expr.exceptions;

public class ScriptException extends Exception {
}
