// Stand-in for the host platform's admin console settings.
package com.torneno.suite.cfg.adminconsole;

public final class AdminConsoleConfigObject {
  private AdminConsoleConfigObject() {}

  public static AdministeredConfiguration getConfiguration(String name) {
    return new AdministeredConfiguration(name);
  }
}
