// Stand-in for the host platform's security context bean; sign-in is not rebuilt, so the supplier
// simply runs.
package com.torneno.security.auth;

import java.util.function.Supplier;

public class SpringSecurityContext {

  public <T> T runAsAdmin(Supplier<T> supplier) {
    return supplier.get();
  }
}
