/*
 * Checks that the completion, model lookup and streaming clients honour the host's proxy settings,
 * read from conf.proxy system properties. With the proxy on, calls pass through a local
 * authenticating proxy that counts what it forwards; turning it off or excluding the host sends
 * calls directly, which the unchanged count shows. The factory's per-host proxy configuration and
 * ProxyAuthenticator are also tested on their own. Settings are cleared after each test so none
 * leak into the next.
 */
package com.torneno.copilot.clients;

import static com.torneno.copilot.TestHost.API_KEY;
import static com.torneno.copilot.TestHost.SERVER;
import static com.torneno.copilot.TestHost.awaitStreamed;
import static com.torneno.copilot.TestHost.CONTEXT;
import static com.torneno.copilot.TestHost.call;
import static com.torneno.copilot.TestHost.endpoint;
import static com.torneno.copilot.TestHost.record;
import static com.torneno.copilot.TestHost.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torneno.copilot.datastore.CopilotStreamingDataStore;
import com.torneno.core.expr.portable.Type;
import com.torneno.microsoftazure.encryption.MicrosoftAzureEncryptionService;
import com.torneno.suite.cfg.ProxyConfigurationData;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Credentials;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.HttpHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProxySettingsTest {

  private static final List<String> SETTINGS =
      List.of("enabled", "host", "port", "excludedHosts", "authRequired", "username", "password");

  @AfterEach
  void clearProxySettings() {
    // Clearing every key, not only those a test set, returns all settings to unset.
    SETTINGS.forEach(setting -> System.clearProperty("conf.proxy." + setting));
  }

  private static void setProxy(String setting, Object value) {
    System.setProperty("conf.proxy." + setting, value.toString());
  }

  @Test
  void callsGoThroughTheProxyUnlessTheHostIsExcluded() throws Exception {
    HttpServer proxy = startProxy(Credentials.basic("proxy-user", "proxy-pass"));
    try {
      setProxy("enabled", true);
      setProxy("host", "127.0.0.1");
      setProxy("port", proxy.getAddress().getPort());
      setProxy("authRequired", true);
      setProxy("username", "proxy-user");
      setProxy("password", "proxy-pass");

      // Three calls pass through the proxy here, a whole completion, a model lookup with explicit
      // endpoint and plain key, and a stream, so the counter reaches 3.
      assertEquals("Through the proxy", send("Through the proxy", false).get("content").toString());
      assertEquals("gpt-4", call("getSupportedCopilotModel", Type.STRING.valueOf(endpoint(SERVER)),
          Type.STRING.valueOf(API_KEY)).toString());
      String uuid = send("Streamed through the proxy", true).get("streamingUuid").toString();
      assertEquals("Streamed through the proxy", awaitStreamed(uuid).get("content").toString());
      assertEquals(3, FORWARDED.get());

      // A streaming client built while the proxy was on goes direct once it is turned off.
      StreamingGptCopilotClient client = new StreamingGptCopilotClient(CONTEXT.getBean(CopilotStreamingDataStore.class),
          new ProxyConfigurationData(), CONTEXT.getBean(MicrosoftAzureEncryptionService.class));
      setProxy("enabled", false);
      // Sending request JSON straight to the client skips the expression layer; toValue gives the
      // record holding the streamingUuid.
      uuid = record(client.sendChatCompletionRequest(
          "{\"stream\":true,\"messages\":[{\"role\":\"user\",\"content\":\"Direct\"}]}").toValue())
          .get("streamingUuid").toString();
      assertEquals("Direct", awaitStreamed(uuid).get("content").toString());
      assertEquals(3, FORWARDED.get());
      setProxy("enabled", true);

      // The streaming client picks up the changed setting on its next stream.
      setProxy("excludedHosts", "localhost, 127.0.*");
      uuid = send("Streamed directly", true).get("streamingUuid").toString();
      assertEquals("Streamed directly", awaitStreamed(uuid).get("content").toString());
      assertEquals(3, FORWARDED.get());

      ProxiedHttpClientFactoryImpl factory = new ProxiedHttpClientFactoryImpl(new ProxyConfigurationData());
      HttpHost proxyHost = new HttpHost("127.0.0.1", proxy.getAddress().getPort());
      assertNull(factory.getProxyRequestConfiguration("127.0.0.1", proxyHost));
      assertEquals(proxyHost, factory.getProxyRequestConfiguration("example.com", proxyHost).getProxy());
    } finally {
      proxy.stop(0);
    }
  }

  @Test
  void authenticatesToTheProxyOnlyWhenAuthIsRequired() {
    setProxy("username", "proxy-user");
    setProxy("password", "proxy-pass");
    Response challenge = new Response.Builder()
        .request(new Request.Builder().url("http://127.0.0.1/").build())
        .protocol(Protocol.HTTP_1_1).code(407).message("Proxy Authentication Required").build();
    ProxyAuthenticator authenticator = new ProxyAuthenticator(new ProxyConfigurationData());

    // Username and password alone do not make it answer a 407; only once authRequired is set does
    // it return a request with a Basic Proxy-Authorization header.
    assertNull(authenticator.authenticate(null, challenge));
    setProxy("authRequired", true);
    assertEquals(Credentials.basic("proxy-user", "proxy-pass"),
        authenticator.authenticate(null, challenge).header("Proxy-Authorization"));
  }

  /**
   * Static and never reset, so the asserted counts are totals since the class loaded; only one
   * test forwards through the proxy.
   */
  private static final AtomicInteger FORWARDED = new AtomicInteger();

  /** A forward HTTP proxy on this machine that asks for the credentials and counts what it forwards. */
  private static HttpServer startProxy(String credentials) throws IOException {
    HttpClient client = HttpClient.newHttpClient();
    // Port 0 takes any free port on the loopback address.
    HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    proxy.createContext("/", exchange -> {
      // try-with-resources closes the exchange on every path, including the early return after a
      // 407.
      try (exchange) {
        if (!credentials.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
          exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
          // A length of -1 sends the 407 with no body; the client must retry with credentials for
          // the call to go through.
          exchange.sendResponseHeaders(407, -1);
          return;
        }
        // A request sent to a proxy carries the full target URL, so the request URI is forwarded
        // as it is; the whole upstream body is read before replying, so a streamed reply reaches
        // the client only once complete.
        HttpRequest.Builder request = HttpRequest.newBuilder(exchange.getRequestURI())
            .POST(HttpRequest.BodyPublishers.ofByteArray(exchange.getRequestBody().readAllBytes()));
        // Only these three headers are copied upstream; Proxy-Authorization stays with the proxy.
        for (String header : List.of("Content-Type", "Authorization", "api-key")) {
          String value = exchange.getRequestHeaders().getFirst(header);
          if (value != null) {
            request.header(header, value);
          }
        }
        HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        // Counted only after the upstream answered, so refused 407 attempts never count.
        FORWARDED.incrementAndGet();
        exchange.getResponseHeaders().set("Content-Type", response.headers().firstValue("Content-Type").orElseThrow());
        exchange.sendResponseHeaders(response.statusCode(), response.body().length);
        exchange.getResponseBody().write(response.body());
      } catch (InterruptedException e) {
        // The handler may only throw IOException, so an interrupted upstream call is wrapped in
        // one.
        throw new IOException(e);
      }
    });
    proxy.start();
    return proxy;
  }
}
