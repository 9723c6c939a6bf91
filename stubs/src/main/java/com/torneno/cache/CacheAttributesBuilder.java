// Stand-in for the host platform's cache settings builder.
package com.torneno.cache;

public final class CacheAttributesBuilder {

  private String cacheName;

  public CacheAttributesBuilder setCacheName(String cacheName) {
    this.cacheName = cacheName;
    return this;
  }

  public CacheAttributesBuilder setCacheDistributionMode(
      CacheAttributes.CacheDistributionMode cacheDistributionMode) {
    return this;
  }

  public CacheAttributes createCacheAttributes() {
    return new CacheAttributes(cacheName);
  }
}
