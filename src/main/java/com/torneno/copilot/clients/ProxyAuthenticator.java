/*
 * Answers an OkHttp proxy authentication challenge by retrying the challenged request with a Basic
 * Proxy-Authorization header built from the configured proxy username and password, only when the
 * configuration says authentication is required.
 */
package com.torneno.copilot.clients;

import com.torneno.suite.cfg.ProxyConfigurationData;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyAuthenticator implements Authenticator {
  private final ProxyConfigurationData proxyConfigurationData;

  public ProxyAuthenticator(ProxyConfigurationData proxyConfigurationData) {
    this.proxyConfigurationData = proxyConfigurationData;
  }

  @Nullable
  @Override
  public Request authenticate(@Nullable Route route, @NotNull Response response) {
    // The flag and credentials are read at each challenge, not stored at construction.
    if (proxyConfigurationData.isAuthRequired()) {
      // Gives "Basic " followed by Base64 of "username:password".
      String credentials = Credentials.basic(proxyConfigurationData.getUsername(), proxyConfigurationData.getPassword());
      return response.request().newBuilder()
          .header("Proxy-Authorization", credentials)
          .build();
    }

    // When no authentication is required, the challenge is not answered and the 407 response is
    // returned to the caller.
    return null;
  }
}
