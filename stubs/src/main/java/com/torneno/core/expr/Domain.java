// Stand-in for the host platform's function domains.
package com.torneno.core.expr;

public enum Domain {
  SYS
}
