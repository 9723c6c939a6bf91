// Stand-in for the host platform's checked content error of this name.
package com.torneno.suiteapi.common.exceptions;

public class PrivilegeException extends Exception {
}
