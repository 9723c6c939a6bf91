// Stand-in for the host platform's cache settings; in one process the distribution mode changes
// nothing.
package com.torneno.cache;

public final class CacheAttributes {

  public enum CacheDistributionMode {
    FULLY_DISTRIBUTED
  }

  private final String cacheName;

  CacheAttributes(String cacheName) {
    this.cacheName = cacheName;
  }

  public String getCacheName() {
    return cacheName;
  }
}
