/*
 * Tests CopilotStreamingDataStoreImpl on the real cache: which calls create an entry, that get
 * returns a copy, and how complete and completeWithError treat a recorded error.
 */
package com.torneno.copilot.datastore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.cache.AppianCacheFactory;
import com.torneno.copilot.models.CopilotDataStoreValue;
import com.torneno.copilot.models.CopilotDataStoreValueImpl;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class CopilotStreamingDataStoreImplTest {

  private final CopilotStreamingDataStore dataStore =
      new CopilotStreamingDataStoreImpl(AppianCacheFactory.getInstance());

  @Test
  void createsEntriesOnlyForDataOrErrors() {
    String key = UUID.randomUUID().toString();
    // A null append and both completions on an absent key create nothing, so get falls back to the
    // shared EMPTY instance.
    dataStore.append(key, null);
    dataStore.complete(key);
    dataStore.completeWithError(key);
    assertFalse(dataStore.containsKey(key));
    assertSame(CopilotDataStoreValueImpl.EMPTY, dataStore.get(key));

    dataStore.append(key, "Hel");
    // get hands out a copy, so appending to it leaves the stored data at "Hel".
    CopilotDataStoreValue copy = dataStore.get(key);
    copy.append("lo");
    assertEquals(List.of("Hel"), dataStore.get(key).getStreamedData());
  }

  @Test
  void completingClearsAnErrorAndCompletingWithErrorKeepsIt() {
    String cleared = UUID.randomUUID().toString();
    // error alone leaves the entry not done; complete then clears the error and its message, while
    // completeWithError keeps both.
    dataStore.error(cleared, "first try failed");
    dataStore.complete(cleared);
    assertTrue(dataStore.get(cleared).getIsDone());
    assertFalse(dataStore.get(cleared).getIsError());
    assertNull(dataStore.get(cleared).getErrorMessage());

    String failed = UUID.randomUUID().toString();
    dataStore.error(failed, "every try failed");
    assertFalse(dataStore.get(failed).getIsDone());
    dataStore.completeWithError(failed);
    assertTrue(dataStore.get(failed).getIsDone());
    assertTrue(dataStore.get(failed).getIsError());
    assertEquals("every try failed", dataStore.get(failed).getErrorMessage());
  }
}
