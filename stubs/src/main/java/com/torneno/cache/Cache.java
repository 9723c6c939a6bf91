// Stand-in for the host platform's cache: a thread-safe in-memory map.
package com.torneno.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

public final class Cache {

  private final ConcurrentHashMap<Object, Object> entries = new ConcurrentHashMap<>();

  Cache() {}

  public boolean containsKey(Object key) {
    return entries.containsKey(key);
  }

  public Object get(Object key) {
    return entries.get(key);
  }

  public void put(Object key, Object value) {
    entries.put(key, value);
  }

  public Object compute(Object key, BiFunction<Object, Object, Object> remapping) {
    return entries.compute(key, remapping);
  }

  public Object computeIfPresent(Object key, BiFunction<Object, Object, Object> remapping) {
    return entries.computeIfPresent(key, remapping);
  }

  public void remove(Object key) {
    entries.remove(key);
  }
}
