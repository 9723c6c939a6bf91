// Stand-in for the host platform's feature toggle declaration: a key and its default.
package com.torneno.features.internal;

public class FeatureToggleDefinition {

  private final String key;
  private final boolean defaultValue;

  public FeatureToggleDefinition(String key, boolean defaultValue) {
    this.key = key;
    this.defaultValue = defaultValue;
  }
}
