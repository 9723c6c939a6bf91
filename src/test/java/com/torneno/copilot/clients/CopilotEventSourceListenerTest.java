/*
 * Drives CopilotEventSourceListener by hand with server-sent event payloads and failures, checking
 * what it leaves in a real CopilotStreamingDataStore and when it hands itself to the retry
 * callback. Each test uses fresh random keys so entries cannot collide in the shared cache.
 */
package com.torneno.copilot.clients;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.cache.AppianCacheFactory;
import com.torneno.copilot.datastore.CopilotStreamingDataStore;
import com.torneno.copilot.datastore.CopilotStreamingDataStoreImpl;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.jupiter.api.Test;

class CopilotEventSourceListenerTest {

  private final CopilotStreamingDataStore dataStore =
      new CopilotStreamingDataStoreImpl(AppianCacheFactory.getInstance());

  /**
   * Builds one chat-completion chunk as JSON; a null finishReason is written as JSON null,
   * otherwise quoted, so chunk("Hi", "stop") ends with "finish_reason":"stop"}]}.
   */
  private static String chunk(String content, String finishReason) {
    return "{\"choices\":[{\"index\":0,\"delta\":{\"content\":\"" + content + "\"},\"finish_reason\":"
        + (finishReason == null ? "null" : "\"" + finishReason + "\"") + "}]}";
  }

  @Test
  void completesOnDoneOrStopWithoutAppending() {
    String key = UUID.randomUUID().toString();
    CopilotEventSourceListener listener = new CopilotEventSourceListener(dataStore, key, retry -> {});
    listener.onOpen(null, null);
    // An event with an empty choices array adds nothing; the chunk with finish_reason "stop" marks
    // the stream done and its own content is not stored.
    listener.onEvent(null, null, null, "{\"choices\":[],\"prompt_filter_results\":[]}");
    listener.onEvent(null, null, null, chunk("Hello", null));
    listener.onEvent(null, null, null, chunk(" ignored", "stop"));
    assertTrue(dataStore.get(key).getIsDone());
    assertEquals(List.of("Hello"), dataStore.get(key).getStreamedData());

    String doneKey = UUID.randomUUID().toString();
    listener = new CopilotEventSourceListener(dataStore, doneKey, retry -> {});
    listener.onOpen(null, null);
    // The literal [DONE] marker also completes the stream, leaving an empty data list.
    listener.onEvent(null, null, null, "[DONE]");
    assertTrue(dataStore.get(doneKey).getIsDone());
    assertEquals(List.of(), dataStore.get(doneKey).getStreamedData());
  }

  @Test
  void retriesAStreamThatBrokeOffButNotOneThatEnded() throws Exception {
    Response ok = new Response.Builder()
        .request(new Request.Builder().url("http://127.0.0.1/").build())
        .protocol(Protocol.HTTP_1_1).code(200).message("OK").build();
    String key = UUID.randomUUID().toString();
    CompletableFuture<CopilotEventSourceListener> retried = new CompletableFuture<>();
    CopilotEventSourceListener listener = new CopilotEventSourceListener(dataStore, key, retried::complete);
    listener.onOpen(null, null);
    listener.onEvent(null, null, null, chunk("Hel", null));

    // A broken connection after partial content marks the entry as errored and passes this same
    // listener to the retry callback; the wait allows up to five seconds for that.
    listener.onFailure(null, new IOException("reset"), ok);

    assertTrue(dataStore.get(key).getIsError());
    assertSame(listener, retried.get(5, TimeUnit.SECONDS));

    String doneKey = UUID.randomUUID().toString();
    listener = new CopilotEventSourceListener(dataStore, doneKey, retry -> {});
    listener.onOpen(null, null);
    listener.onEvent(null, null, null, chunk("Hello", null));
    listener.onEvent(null, null, null, "[DONE]");
    // Once [DONE] has been seen, a later failure neither sets the error nor clears done.
    listener.onFailure(null, new IOException("reset"), ok);
    assertTrue(dataStore.get(doneKey).getIsDone());
    assertFalse(dataStore.get(doneKey).getIsError());
  }
}
