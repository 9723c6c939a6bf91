// Stand-in for the host platform's static security helper; sign-in is not rebuilt, so the supplier
// simply runs.
package com.torneno.security.auth;

import java.util.function.Supplier;

public final class SpringSecurityContextHelper {
  private SpringSecurityContextHelper() {}

  public static <T> T runAsAdmin(Supplier<T> supplier) {
    return supplier.get();
  }
}
