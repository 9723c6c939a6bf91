// Stand-in for the chat-completion service (an OpenAI / Azure OpenAI style endpoint) that the
// plug-in's clients post to. No language model: the reply is the request's last message content.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatCompletionServer {

  private static final Gson GSON = new Gson();
  /** A word with the whitespace after it, so the chunks join back to the reply exactly. */
  private static final Pattern WORD = Pattern.compile("\\S*\\s*");

  private final HttpServer server;
  private final String model;
  private final String apiKey;

  public ChatCompletionServer(int port, String model, String apiKey) throws IOException {
    this.model = model;
    this.apiKey = apiKey;
    this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    // Every request path reaches this one handler, so the endpoint path and the deployment name in
    // the URL are ignored, unlike the real service, which routes by path and rejects an unknown
    // deployment.
    server.createContext("/", this::handle);
  }

  public static void main(String[] args) throws IOException {
    ChatCompletionServer server = new ChatCompletionServer(
        args.length > 0 ? Integer.parseInt(args[0]) : 8089,
        args.length > 1 ? args[1] : "gpt-4",
        args.length > 2 ? args[2] : "sk-local");
    server.start();
    System.out.println("Chat completion stand-in at http://localhost:" + server.getPort()
        + "/openai/deployments/" + server.model + "/chat/completions");
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      if (!apiKey.equals(exchange.getRequestHeaders().getFirst("api-key"))
          && !("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        sendError(exchange, 401, "Access denied due to invalid subscription key");
        return;
      }
      JsonObject request;
      try {
        request = JsonParser.parseReader(
            new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
      } catch (RuntimeException e) {
        request = null;
      }
      JsonElement messages = request == null ? null : request.get("messages");
      if (messages == null || !messages.isJsonArray() || messages.getAsJsonArray().isEmpty()) {
        sendError(exchange, 400, "The request needs a non-empty messages array");
        return;
      }
      JsonArray messageArray = messages.getAsJsonArray();
      JsonElement content =
          messageArray.get(messageArray.size() - 1).getAsJsonObject().get("content");
      String reply = content == null || content.isJsonNull() ? "" : content.getAsString();
      // The reply's model comes from the request body or the constructor, never from the URL's
      // deployment name as in the Azure service.
      String replyModel = request.has("model") ? request.get("model").getAsString() : model;
      JsonElement stream = request.get("stream");
      if (stream != null && stream.getAsBoolean()) {
        sendStream(exchange, replyModel, reply);
      } else {
        sendCompletion(exchange, replyModel, reply, countWords(messageArray.toString()));
      }
    }
  }

  private void sendCompletion(HttpExchange exchange, String replyModel, String reply,
      int promptTokens) throws IOException {
    JsonObject body = response("chat.completion", "chatcmpl-" + UUID.randomUUID(), replyModel);
    // Always one choice whose finish_reason is stop, unlike the real service, which returns n
    // choices and ends a reply cut short by max_tokens with length.
    body.add("choices", GSON.toJsonTree(List.of(Map.of(
        "index", 0,
        "message", Map.of("role", "assistant", "content", reply),
        "finish_reason", "stop"))));
    int completionTokens = countWords(reply);
    body.add("usage", GSON.toJsonTree(Map.of("prompt_tokens", promptTokens,
        "completion_tokens", completionTokens, "total_tokens", promptTokens + completionTokens)));
    send(exchange, 200, body.toString());
  }

  private void sendStream(HttpExchange exchange, String replyModel, String reply)
      throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
    exchange.sendResponseHeaders(200, 0);
    OutputStream out = exchange.getResponseBody();
    String id = "chatcmpl-" + UUID.randomUUID();
    sendEvent(out, chunk(id, replyModel, Map.of("role", "assistant"), null));
    Matcher words = WORD.matcher(reply);
    while (words.find()) {
      if (!words.group().isEmpty()) {
        sendEvent(out, chunk(id, replyModel, Map.of("content", words.group()), null));
      }
    }
    sendEvent(out, chunk(id, replyModel, Map.of(), "stop"));
    sendEvent(out, "[DONE]");
  }

  private JsonObject chunk(String id, String replyModel, Map<String, String> delta, String finishReason) {
    JsonObject choice = new JsonObject();
    choice.addProperty("index", 0);
    choice.add("delta", GSON.toJsonTree(delta));
    choice.addProperty("finish_reason", finishReason);
    JsonObject chunk = response("chat.completion.chunk", id, replyModel);
    JsonArray choices = new JsonArray();
    choices.add(choice);
    chunk.add("choices", choices);
    return chunk;
  }

  /** The usage this stand-in reports: words, not a model's tokens. */
  private static int countWords(String text) {
    return text.isBlank() ? 0 : text.trim().split("\\s+").length;
  }

  private static void sendEvent(OutputStream out, Object data) throws IOException {
    out.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
    out.flush();
  }

  private static JsonObject response(String object, String id, String replyModel) {
    JsonObject body = new JsonObject();
    body.addProperty("id", id);
    body.addProperty("object", object);
    body.addProperty("created", System.currentTimeMillis() / 1000);
    body.addProperty("model", replyModel);
    return body;
  }

  private static void sendError(HttpExchange exchange, int code, String message) throws IOException {
    JsonObject error = new JsonObject();
    error.addProperty("code", String.valueOf(code));
    error.addProperty("message", message);
    JsonObject body = new JsonObject();
    body.add("error", error);
    send(exchange, code, body.toString());
  }

  private static void send(HttpExchange exchange, int code, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, bytes.length);
    exchange.getResponseBody().write(bytes);
  }
}
