/*
 * Keeps a CopilotDataStoreValue per conversation id, so that streamed text can be appended and the
 * entry can be marked complete or failed, given an error message, or removed.
 */
package com.torneno.copilot.datastore;

import com.torneno.copilot.models.CopilotDataStoreValue;

public interface CopilotStreamingDataStore {

  boolean containsKey(String conversationId);

  CopilotDataStoreValue get(String conversationId);

  void put(String conversationId, CopilotDataStoreValue copilotDataStoreValue);

  void append(String conversationId, String append);

  void complete(String conversationId);

  void completeWithError(String conversationId);

  void remove(String conversationId);

  void error(String conversationId, String errorMessage);
}
