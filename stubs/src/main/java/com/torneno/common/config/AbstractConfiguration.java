// Stand-in for the host platform's settings base class. A key is read from the system property
// <bundle>.<key>, else from the bundle's properties file, else the default applies.
package com.torneno.common.config;

import com.atlassian.core.util.DateUtils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public abstract class AbstractConfiguration {

  private final String bundleName;

  protected AbstractConfiguration(String bundleName) {
    this.bundleName = bundleName;
  }

  /** A decimal number of units, in milliseconds. */
  protected Long getDuration(String key, DateUtils.Duration unit, long defaultMs) {
    String value = getString(key);
    return value == null ? defaultMs : Math.round(Double.parseDouble(value) * unit.getMilliseconds());
  }

  private String getString(String key) {
    String value = System.getProperty(bundleName + "." + key);
    if (value != null) {
      return value.trim();
    }
    try {
      return ResourceBundle.getBundle(bundleName).getString(key).trim();
    } catch (MissingResourceException e) {
      return null;
    }
  }
}
