package com.torneno.copilot.clients;

import com.torneno.copilot.CopilotConstants;
import com.torneno.copilot.datastore.CopilotStreamingDataStore;
import com.torneno.copilot.models.CopilotDataStoreValueImpl;
import com.torneno.copilot.models.CopilotResponse;
import com.google.gson.Gson;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

import okhttp3.Response;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A class to handle asynchronous server-sent events from the OpenAI API.
 */
public class CopilotEventSourceListener extends EventSourceListener {

    private static final Logger LOG = Logger.getLogger(CopilotEventSourceListener.class);

    private static final int RETRY_DELAY_MS = 1000;
    private static final int MAX_RETRY_COUNT = 3;

    private final CopilotStreamingDataStore dataStore;
    private final String dataStoreKey;
    private final Consumer<CopilotEventSourceListener> onStreamFailure;

    /**
     * Reset on every streamed chunk, so MAX_RETRY_COUNT limits retries in a row without data
     * arriving, not retries over the whole stream.
     */
    private int currentRetryCount = 0;

    CopilotEventSourceListener(CopilotStreamingDataStore dataStore,
                               String dataStoreKey,
                               Consumer<CopilotEventSourceListener> onStreamFailure) {
        this.dataStore = dataStore;
        this.dataStoreKey = dataStoreKey;
        this.onStreamFailure = onStreamFailure;
    }

    /** Called when the stream is opened. */
    public void onOpen(@NotNull EventSource eventSource, @NotNull Response response) {
        LOG.debug("onOpen, dataStoreKey: " + dataStoreKey);
        // Each open replaces the stored value under this key with a fresh one.
        dataStore.put(dataStoreKey, new CopilotDataStoreValueImpl());
    }

    /** Called when a new message is received. */
    @SuppressFBWarnings("NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD")
    public void onEvent(@NotNull EventSource eventSource, String id, String type, @NotNull String data) {
        // "[DONE]" marks the end of the stream and is not JSON, so it is handled before parsing.
        if(CopilotConstants.STREAM_END_SIGNAL.equals(data)) {
            dataStore.complete(dataStoreKey);
            return;
        }
        CopilotResponse response = new Gson().fromJson(data, CopilotResponse.class);
        // A chunk without choices, such as one holding only content filter results, adds nothing.
        if (response.choices.isEmpty()) {
            return;
        }
        // Only the first choice is read. A "stop" finish reason completes the entry without
        // appending that event's content.
        if(CopilotConstants.STREAM_STOP.equals(response
                .choices
                .get(0)
                .finish_reason)) {
            dataStore.complete(dataStoreKey);
            return;
        }
        dataStore.append(dataStoreKey, response.choices.get(0).delta.content);
        currentRetryCount = 0;
    }

    /** Called when the stream is closed. */
    public void onClosed(@NotNull EventSource eventSource) {
        LOG.debug("onClosed, dataStoreKey: " + dataStoreKey);
        // A close with no data yet counts as a failure and is retried, not completed.
        if (dataStore.get(dataStoreKey).getStreamedData().isEmpty()) {
            LOG.error("GPT closed without sending any data. Retrying...");
            scheduleRetry();
        } else {
            dataStore.complete(dataStoreKey);
        }
    }

    /**
     * Called when the event source has an error or failure.
     */
    public void onFailure(@NotNull EventSource eventSource, @Nullable Throwable t, @Nullable Response response) {
        // A failure reported with a 200 response after the stream has completed is ignored. One
        // that broke off the stream is recorded and retried like any other.
        if(response != null && response.code() == 200 && dataStore.get(dataStoreKey).getIsDone()) return;

        String errorMsg =  response == null ? "Response was null" : "Response code: " + response.code();
        LOG.error("There was an error streaming from GPT. " + errorMsg + ". Retrying...", t);
        String errorMessage = errorMsg;
        // If the body can't be read, including when there is no response, errorMessage keeps the
        // short status text.
        try {
            errorMessage = new String(response.peekBody(Long.MAX_VALUE).bytes(), StandardCharsets.UTF_8);
            LOG.debug(errorMessage);
        } catch (Exception e) {
            LOG.debug("Could not parse error message from GPT.", e);
        }
        dataStore.error(dataStoreKey, errorMessage);
        scheduleRetry();
    }

    /**
     * Each retry waits RETRY_DELAY_MS (1000 ms) on a new Timer, which ends after it, and then hands
     * this listener back through onStreamFailure. Once the count reaches 3 the entry is completed
     * with an error.
     */
    void scheduleRetry() {
        if(currentRetryCount < MAX_RETRY_COUNT) {
            Timer retryTimer = new Timer();
            CopilotEventSourceListener me = this; //to avoid scoping ambiguity
            retryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onStreamFailure.accept(me);
                    // The count rises only after the retry callback has run.
                    currentRetryCount++;
                    retryTimer.cancel();
                }
            }, RETRY_DELAY_MS);
        } else {
            LOG.error("Streaming from Copilot failed " + MAX_RETRY_COUNT + " times, no longer retrying.");
            dataStore.completeWithError(dataStoreKey);
        }
    }
}
