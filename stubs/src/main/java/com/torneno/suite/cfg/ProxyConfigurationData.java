// Stand-in for the host platform's proxy settings bean: each getter reads the system property
// conf.proxy.<name> on every call, so changes are seen at once.
package com.torneno.suite.cfg;

public class ProxyConfigurationData {

  private static final String PREFIX = "conf.proxy.";

  public boolean isEnabled() {
    return Boolean.getBoolean(PREFIX + "enabled");
  }

  public String getHost() {
    return System.getProperty(PREFIX + "host");
  }

  public int getPort() {
    return Integer.getInteger(PREFIX + "port", 0);
  }

  public String getExcludedHosts() {
    return System.getProperty(PREFIX + "excludedHosts");
  }

  public boolean isAuthRequired() {
    return Boolean.getBoolean(PREFIX + "authRequired");
  }

  public String getUsername() {
    return System.getProperty(PREFIX + "username");
  }

  public String getPassword() {
    return System.getProperty(PREFIX + "password");
  }
}
