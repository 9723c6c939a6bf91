/*
 * Starts one ChatCompletionServer and the plug-in host once per JVM for every test class that uses
 * it. It offers helpers to repoint the endpoint and key settings, call functions and reactions by
 * name, build Copilot message values, send completions and poll streamed data. The settings live
 * in system properties, so they must be set before HostConsole.start reads them, and the static
 * initializer runs in that order.
 */
package com.torneno.copilot;

import com.torneno.core.data.Record;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.CopilotMessageConstants;
import com.torneno.type.cdt.value.CopilotMessage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import stubs.ChatCompletionServer;
import stubs.HostConsole;

/**
 * The plug-in started once for all tests as stubs.HostConsole starts it, with the admin console
 * settings pointing at a chat-completion stand-in on a free port.
 */
public final class TestHost {

  public static final String ENDPOINT_PROPERTY = "conf.microsoftAzure.openAiChatCompletionEndpoint";
  public static final String KEY_PROPERTY = "conf.microsoftAzure.openAiKey";
  public static final String API_KEY = "sk-test";
  public static final ChatCompletionServer SERVER = startServer("gpt-4", API_KEY);
  public static final AnnotationConfigApplicationContext CONTEXT;

  static {
    // Runs after SERVER is initialized, static initializers going in textual order, and before
    // HostConsole.start, so the host starts with this endpoint and key.
    pointAt(SERVER, API_KEY);
    CONTEXT = HostConsole.start();
  }

  private TestHost() {}

  public static ChatCompletionServer startServer(String model, String apiKey) {
    try {
      // Port 0 lets the server bind any free port; endpoint reads the real one back.
      ChatCompletionServer server = new ChatCompletionServer(0, model, apiKey);
      server.start();
      return server;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static String endpoint(ChatCompletionServer server) {
    // The path always names the gpt-4 deployment whatever model the server reports; only the port
    // differs between servers.
    return "http://127.0.0.1:" + server.getPort() + "/openai/deployments/gpt-4/chat/completions?api-version=1";
  }

  /** The admin console's endpoint and (Base64 "encrypted") key. */
  public static void pointAt(ChatCompletionServer server, String apiKey) {
    System.setProperty(ENDPOINT_PROPERTY, endpoint(server));
    System.setProperty(KEY_PROPERTY, encrypt(apiKey));
  }

  public static String encrypt(String text) {
    return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }

  public static Value call(String name, Value... arguments) throws ScriptException {
    return HostConsole.call(CONTEXT, name, arguments);
  }

  public static Record record(Value value) {
    return (Record) value.getValue();
  }

  /** A list of Copilot messages from role, content pairs. */
  public static Value messages(String... rolesAndContents) {
    // An odd number of arguments drops the last one, by integer division.
    Record[] messages = new Record[rolesAndContents.length / 2];
    for (int i = 0; i < messages.length; i++) {
      messages[i] = record(message(rolesAndContents[2 * i], rolesAndContents[2 * i + 1]));
    }
    return Type.getType(CopilotMessageConstants.QNAME).listOf().valueOf(messages);
  }

  public static Value message(String role, String content) {
    CopilotMessage message = new CopilotMessage();
    message.setRole(role);
    message.setContent(content);
    return message.toValue();
  }

  /** Sends a completion to the admin console's endpoint. */
  public static Record send(String content, boolean stream) throws ScriptException {
    // Every send uses model gpt-4 with a system prompt plus the given user text as the only two
    // messages.
    return record(call("send-copilot-completion", Type.STRING.valueOf("gpt-4"),
        messages("system", "Answer briefly", "user", content), Type.DOUBLE.valueOf(0.2),
        Type.BOOLEAN.valueOf(stream)));
  }

  /** Reads the streamed data until it is done, for at most 20 seconds. */
  public static Record awaitStreamed(String uuid) throws Exception {
    // Polls every 50 ms and returns the last record read even if the deadline passes first, so a
    // stuck stream fails the caller's assertions instead of hanging.
    long deadline = System.currentTimeMillis() + 20_000;
    Record streamed = record(call("copilot_getStreamedData", Type.STRING.valueOf(uuid)));
    while (!streamed.get("isDone").booleanValue() && System.currentTimeMillis() < deadline) {
      Thread.sleep(50);
      streamed = record(call("copilot_getStreamedData", Type.STRING.valueOf(uuid)));
    }
    return streamed;
  }
}
