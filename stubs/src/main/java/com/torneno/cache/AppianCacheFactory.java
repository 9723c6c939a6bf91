// Stand-in for the host platform's cache factory: one in-memory cache per cache name, in this
// process only.
package com.torneno.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppianCacheFactory {

  private static final AppianCacheFactory INSTANCE = new AppianCacheFactory();

  private final Map<String, Cache> caches = new ConcurrentHashMap<>();

  private AppianCacheFactory() {}

  public static AppianCacheFactory getInstance() {
    return INSTANCE;
  }

  public Cache getCache(CacheAttributes attributes) {
    return caches.computeIfAbsent(attributes.getCacheName(), name -> new Cache());
  }
}
