/*
 * Keeps streamed Copilot output in a fully distributed cache, with one CopilotDataStoreValue per
 * string key. Writers call append and error, which create the entry on first use, then complete or
 * completeWithError, which only change an entry that already exists. Readers call get, and callers
 * drop an entry with remove. Each update is passed to the cache as a compute or computeIfPresent
 * callback that receives the current value and returns the value to store.
 */
package com.torneno.copilot.datastore;

import com.torneno.cache.AppianCacheFactory;
import com.torneno.cache.Cache;
import com.torneno.cache.CacheAttributes;
import com.torneno.cache.CacheAttributesBuilder;
import com.torneno.copilot.models.CopilotDataStoreValue;
import com.torneno.copilot.models.CopilotDataStoreValueImpl;

public class CopilotStreamingDataStoreImpl implements CopilotStreamingDataStore {

  private static final String COPILOT_DATA_STORE_CACHE_NAME = "copilotDataStoreCache";
  /**
   * Built once for the class, so every instance asks the factory for a cache with the same name
   * and the same distribution mode.
   */
  private static final CacheAttributes CACHE_ATTRIBUTES = new CacheAttributesBuilder()
      .setCacheName(COPILOT_DATA_STORE_CACHE_NAME)
      .setCacheDistributionMode(CacheAttributes.CacheDistributionMode.FULLY_DISTRIBUTED)
      .createCacheAttributes();

  private final Cache dataStoreCache;

  public CopilotStreamingDataStoreImpl(AppianCacheFactory cacheFactory) {
    dataStoreCache = cacheFactory.getCache(CACHE_ATTRIBUTES);
  }

  public boolean containsKey(String key) {
    return dataStoreCache.containsKey(key);
  }

  @Override
  public CopilotDataStoreValue get(String key) {
    // A missing key returns the shared EMPTY value, never null, so callers can use the result
    // without a null check. One lookup serves, so a key removed meanwhile cannot give null.
    CopilotDataStoreValue value = (CopilotDataStoreValue) dataStoreCache.get(key);
    return value == null ? CopilotDataStoreValueImpl.EMPTY : value.copy();
  }

  @Override
  public void put(String key, CopilotDataStoreValue value) {
    dataStoreCache.put(key, value);
  }

  @Override
  public void append(String key, String value) {
    // A null chunk returns before the cache is touched, so it neither creates an entry nor changes
    // one.
    if (value == null) {
      return;
    }
    // For the first chunk of a key there is no stored value, so a fresh one is made before
    // appending. Later chunks append to the stored value, which is returned to be stored again.
    dataStoreCache.compute(
        key,
        (currentKey, currentValue) -> {
          CopilotDataStoreValue returnValue = (CopilotDataStoreValue) currentValue;
          if (returnValue == null) {
            returnValue = new CopilotDataStoreValueImpl();
          }
          returnValue.append(value);
          return returnValue;
        });
  }

  @Override
  public void error(String key, String errorMessage) {
    // Unlike complete, an error on an unknown key creates the entry, so the error is recorded even
    // if no chunk arrived first.
    dataStoreCache.compute(
        key,
        (currentKey, currentValue) -> {
          CopilotDataStoreValue value = (CopilotDataStoreValue) currentValue;
          if (value == null) {
            value = new CopilotDataStoreValueImpl();
          }
          value.error(errorMessage);
          return value;
        });
  }

  @Override
  public void complete(String key) {
    // computeIfPresent leaves an absent key absent, so completing a key that was never written or
    // was already removed does nothing.
    dataStoreCache.computeIfPresent(
        key,
        (currentKey, currentValue) -> {
          ((CopilotDataStoreValue) currentValue).complete();
          return currentValue;
        });
  }

  @Override
  public void completeWithError(String key) {
    // Follows the same absent-key rule as complete.
    dataStoreCache.computeIfPresent(
        key,
        (currentKey, currentValue) -> {
          ((CopilotDataStoreValue) currentValue).completeWithError();
          return currentValue;
        });
  }

  @Override
  public void remove(String key) {
    dataStoreCache.remove(key);
  }
}
