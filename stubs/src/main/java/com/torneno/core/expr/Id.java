// Stand-in for the host platform's function id: a domain and a name, equal by both.
package com.torneno.core.expr;

import java.util.Objects;

public final class Id {

  private final Domain domain;
  private final String name;

  public Id(Domain domain, String name) {
    this.domain = domain;
    this.name = name;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Id id && domain == id.domain && name.equals(id.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(domain, name);
  }

  @Override
  public String toString() {
    return domain.name().toLowerCase() + "!" + name;
  }
}
