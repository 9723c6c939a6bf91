package com.torneno.copilot.clients;

import static com.google.common.base.Strings.nullToEmpty;

import com.torneno.copilot.datastore.CopilotStreamingDataStore;
import com.torneno.copilot.models.CopilotSendResult;
import com.torneno.copilot.models.CopilotSendResultImpl;
import com.torneno.core.expr.portable.cdt.HttpMethod;
import com.torneno.expr.server.environment.epex.services.NotImplementedRuntimeException;
import com.torneno.microsoftazure.encryption.MicrosoftAzureEncryptionService;
import com.torneno.suite.cfg.ProxyConfigurationData;

import java.net.ProxySelector;
import java.util.UUID;

import okhttp3.Authenticator;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSources;

import org.apache.http.entity.ContentType;

/**
 * Streams completions as server-sent events. A send returns a new UUID at once, and the events go
 * to a listener that holds the data store and that UUID.
 */
public class StreamingGptCopilotClient extends AbstractCopilotClient {

  private final CopilotStreamingDataStore dataStore;
  private final ProxyConfigurationData proxyConfigurationDataAccessor;
  /**
   * Snapshot of the proxy settings the current factory was built from. It is null only when no
   * accessor was supplied, and then the initial client is used for good.
   */
  private PreviousProxyConfig previousProxyConfig;
  /**
   * Base for rebuilds. Clients made from its newBuilder share its connection pool and dispatcher.
   */
  private final OkHttpClient initialHttpClient;
  /**
   * Replaced when the proxy settings change. Streams already open keep the client they started
   * with.
   */
  private EventSource.Factory eventSourceFactory;

  public StreamingGptCopilotClient(CopilotStreamingDataStore dataStore, ProxyConfigurationData proxyConfigurationDataAccessor,
      MicrosoftAzureEncryptionService microsoftAzureEncryptionService) {
    super(microsoftAzureEncryptionService);
    this.dataStore = dataStore;
    this.proxyConfigurationDataAccessor = proxyConfigurationDataAccessor;
    this.previousProxyConfig = proxyConfigurationDataAccessor != null ? new PreviousProxyConfig(proxyConfigurationDataAccessor) : null;
    this.initialHttpClient = instantiateClient();
    this.eventSourceFactory = EventSources.createFactory(initialHttpClient);
  }

  /**
   * Instantiate HTTP client
   *
   * @return the configured OkHttpClient
   */
  OkHttpClient instantiateClient() {
    if (proxyConfigurationDataAccessor != null && proxyConfigurationDataAccessor.isEnabled()) {
      // Proxy use is decided from the settings at construction; later changes are applied by
      // ensureProxySettingsAreCurrent.
      return getProxyConfiguredClient(new OkHttpClient.Builder());
    } else{
      return new OkHttpClient();
    }
  }

  /**
   * Set any proxy configuration for the selected HTTP client
   *
   * @param builder OkHttpClient builder to apply the proxy settings to
   * @return an HTTP client with proxy configurations
   */
  OkHttpClient getProxyConfiguredClient(OkHttpClient.Builder builder) {
    if (proxyConfigurationDataAccessor != null && proxyConfigurationDataAccessor.isEnabled()) {
      builder.proxySelector(new ExcludedHostsProxySelector(proxyConfigurationDataAccessor))
          .proxyAuthenticator(new ProxyAuthenticator(proxyConfigurationDataAccessor));
    } else {
      // A builder from a proxied client would otherwise keep its proxy.
      builder.proxySelector(ProxySelector.getDefault()).proxyAuthenticator(Authenticator.NONE);
    }
    return builder.build();
  }

  /**
   * Send a chat completion request and respond directly with streaming text
   *
   * @param bodyJson the json that is going to be sent as the body
   * @return a result holding the UUID of the started stream
   */
  @Override
  public CopilotSendResult sendChatCompletionRequest(String bodyJson) {
    Request request = buildRequest(bodyJson);

    // The stream runs asynchronously, so the result carries only the UUID and no content.
    String uuid = setupStreaming(request);
    return new CopilotSendResultImpl(uuid);
  }

  /**
   * Construct the request object and add header data to the request
   *
   * @param bodyJson the json that is going to be sent as the body
   * @return a request object
   */
  private Request buildRequest(String bodyJson) {
    final RequestBody requestBody = RequestBody.create(
        bodyJson,
        MediaType.parse(ContentType.APPLICATION_JSON.getMimeType())
    );

    final String endpoint = getAzureEndpointFromAdminConsole();
    Request.Builder requestBuilder = new Request.Builder()
        .url(endpoint)
        .method(HttpMethod.POST.value(), requestBody)
        .addHeader("Accept", "text/event-stream");
    addHeaders(requestBuilder::addHeader);
    return requestBuilder.build();
  }

  /**
   * - Generate a completion request UUID
   * - Start the Azure stream
   *
   * @param request Prepared OkHttp request object
   * @return the UUID of the completion request
   */
  private String setupStreaming(Request request) {
    String uuid = UUID.randomUUID().toString();
    // The listener gets a callback that reopens the same request, so a reopened stream also goes
    // through the proxy check.
    startStreaming(request, new CopilotEventSourceListener(dataStore, uuid, sourceListener -> startStreaming(request, sourceListener)));
    return uuid;
  }

  /**
   * Make sure that the proxy settings are current, then open a new event source with the factory
   * @param request the prepared HTTP request
   * @param sourceListener HTTP event source listener for the requested Azure stream
   */
  private synchronized void startStreaming(Request request, CopilotEventSourceListener sourceListener) {
    // The check runs before every open, including reopens, so a changed proxy applies to the next
    // stream.
    ensureProxySettingsAreCurrent();
    eventSourceFactory.newEventSource(request, sourceListener);
  }

  /**
   * Get the most up-to-date proxy settings and if they're changed since the last check, updated the eventSourceFactory
   * with a new HTTP client (mainly, just the proxy settings will be different).
   */
  void ensureProxySettingsAreCurrent() {
    if (previousProxyConfig == null) {
      // if we don't have any proxy settings for now or in the past, we are just working with the initial http client
      return;
    }
    if (!previousProxyConfig.isCurrent(proxyConfigurationDataAccessor)) {
      OkHttpClient httpClient = getProxyConfiguredClient(initialHttpClient.newBuilder());
      this.eventSourceFactory = EventSources.createFactory(httpClient);
      // The snapshot is refreshed after a rebuild, so each change triggers exactly one rebuild.
      this.previousProxyConfig = new PreviousProxyConfig(proxyConfigurationDataAccessor);
    }
  }

  @Override
  public String determineHighestSupportedModel() {
    throw new NotImplementedRuntimeException();
  }

  @Override
  public String determineHighestSupportedModel(String endpoint, String apiKey) {
    throw new NotImplementedRuntimeException();
  }

  /**
   * Copy of the proxy settings. Null strings become "", so null and empty compare as equal.
   */
  private static class PreviousProxyConfig {
    private final boolean isEnabled;
    private final String host;
    private final int port;
    private final String excludedHosts;
    private final boolean isAuthRequired;
    private final String username;
    private final String password;

    public PreviousProxyConfig(ProxyConfigurationData proxyConfigurationDataAccessor) {
      this.isEnabled = proxyConfigurationDataAccessor.isEnabled();
      this.host = nullToEmpty(proxyConfigurationDataAccessor.getHost());
      this.port = proxyConfigurationDataAccessor.getPort();
      this.excludedHosts = nullToEmpty(proxyConfigurationDataAccessor.getExcludedHosts());
      this.isAuthRequired = proxyConfigurationDataAccessor.isAuthRequired();
      this.username = nullToEmpty(proxyConfigurationDataAccessor.getUsername());
      this.password = nullToEmpty(proxyConfigurationDataAccessor.getPassword());
    }

    /**
     * A difference in any field, the password included, counts as a change and causes a rebuild.
     */
    public boolean isCurrent(ProxyConfigurationData proxyConfigurationDataAccessor) {
      return (proxyConfigurationDataAccessor != null
          && isEnabled == proxyConfigurationDataAccessor.isEnabled()
          && host.equals(nullToEmpty(proxyConfigurationDataAccessor.getHost()))
          && port == proxyConfigurationDataAccessor.getPort()
          && excludedHosts.equals(nullToEmpty(proxyConfigurationDataAccessor.getExcludedHosts()))
          && isAuthRequired == proxyConfigurationDataAccessor.isAuthRequired()
          && username.equals(nullToEmpty(proxyConfigurationDataAccessor.getUsername()))
          && password.equals(nullToEmpty(proxyConfigurationDataAccessor.getPassword()))
      );
    }
  }

}
