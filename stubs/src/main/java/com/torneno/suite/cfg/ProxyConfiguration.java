// Stand-in for the host platform's proxy settings helpers.
package com.torneno.suite.cfg;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class ProxyConfiguration {
  private ProxyConfiguration() {}

  /**
   * Matches a host against comma-separated host names, where * stands for any text, ignoring case;
   * null or empty matches nothing.
   */
  public static class ExcludedHostsUtil {
    private final List<Pattern> patterns;

    public ExcludedHostsUtil(String excludedHosts) {
      this.patterns = excludedHosts == null ? List.of() : Arrays.stream(excludedHosts.split(","))
          .map(String::trim)
          .filter(host -> !host.isEmpty())
          .map(host -> Pattern.compile(Arrays.stream(host.toLowerCase(Locale.ROOT).split("\\*", -1))
              .map(Pattern::quote)
              .collect(Collectors.joining(".*"))))
          .collect(Collectors.toList());
    }

    public boolean isMatch(String host) {
      return host != null && patterns.stream()
          .anyMatch(pattern -> pattern.matcher(host.toLowerCase(Locale.ROOT)).matches());
    }
  }
}
