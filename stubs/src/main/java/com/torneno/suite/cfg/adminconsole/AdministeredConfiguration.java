// Stand-in for one group of the host platform's admin console settings: property p of group name
// is the system property <name>.<p>.
package com.torneno.suite.cfg.adminconsole;

public final class AdministeredConfiguration {

  private final String name;

  AdministeredConfiguration(String name) {
    this.name = name;
  }

  public Object getValue(String property) {
    return System.getProperty(name + "." + property);
  }

  public Property get(String property) {
    return new Property(System.getProperty(name + "." + property));
  }

  /** One setting as stored. */
  public static final class Property {
    private final String typedValue;

    Property(String typedValue) {
      this.typedValue = typedValue;
    }

    public String getTypedValue() {
      return typedValue;
    }
  }
}
