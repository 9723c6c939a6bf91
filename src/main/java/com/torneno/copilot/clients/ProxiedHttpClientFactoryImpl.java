package com.torneno.copilot.clients;

import com.torneno.suite.cfg.ProxyConfiguration;
import com.torneno.suite.cfg.ProxyConfigurationData;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Builds a new Apache client on every call. The caller owns it and must close it. Host, port and
 * credentials are read again each time.
 */
public class ProxiedHttpClientFactoryImpl implements ProxiedHttpClientFactory {
  private final ProxyConfigurationData proxyConfigurationData;
  private final ProxyConfiguration.ExcludedHostsUtil excludedHostsUtil;

  public ProxiedHttpClientFactoryImpl(ProxyConfigurationData proxyConfigurationData) {
    this.proxyConfigurationData = proxyConfigurationData;
    // Excluded hosts are captured once here, so later changes to that setting are not seen by this
    // instance.
    this.excludedHostsUtil = proxyConfigurationData != null ? new ProxyConfiguration.ExcludedHostsUtil(proxyConfigurationData.getExcludedHosts()): null;
  }

  /**
   * Create a HTTPClient.
   *
   * @param endpoint - the endpoint that the client will reach out to
   * @return HTTPClient with proxy configuration if set and allowed (e.g., potentially not excluded)
   */
  public CloseableHttpClient get(String endpoint) {
    if (proxyConfigurationData != null && proxyConfigurationData.isEnabled()) {
      try {
      // A malformed endpoint falls back to a direct client with no proxy. The same endpoint then
      // fails again when the request URI is built.
      return getProxiedClient(endpoint);
      } catch (URISyntaxException e) {
        // return a non proxied default client
      }
    }
    return HttpClients.createDefault();
  }

  /**
   * Generate http proxied client
   *
   * @param endpoint - endpoint to reach out to
   * @return the proxied http client
   * @throws URISyntaxException when the url is built incorrectly
   */
  CloseableHttpClient getProxiedClient(String endpoint) throws URISyntaxException {
    URI uri = new URIBuilder(endpoint).build();
    HttpHost proxy = new HttpHost(proxyConfigurationData.getHost(), proxyConfigurationData.getPort());
    // When the proxy needs no authentication, an empty provider is set and no proxy credentials
    // are sent.
    CredentialsProvider credentialsProvider = proxyConfigurationData.isAuthRequired() ? getProxyCredentialsProvider(proxyConfigurationData, proxy) : new BasicCredentialsProvider();
    return HttpClients.custom()
        .setDefaultRequestConfig(getProxyRequestConfiguration(uri.getHost(), proxy))
        .setDefaultCredentialsProvider(credentialsProvider)
        .build();
  }

  /**
   * Get proxy credentials provider given the admin configuration for basic authentication
   *
   * @param proxyConfigurationData proxy configuration from the admin console
   * @param proxy HttpHost with the host and port information
   *
   * @return Proxy credentials provider for basic credentials using the admin console configuration
   */
  private CredentialsProvider getProxyCredentialsProvider(ProxyConfigurationData proxyConfigurationData, HttpHost proxy) {
    UsernamePasswordCredentials proxyCredentials = new UsernamePasswordCredentials(proxyConfigurationData.getUsername(), proxyConfigurationData.getPassword());
    CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
    // The credentials are scoped to the proxy's host and port only, so they are not offered to the
    // target server.
    AuthScope proxyScope = new AuthScope(proxy.getHostName(), proxy.getPort());
    credentialsProvider.setCredentials(proxyScope, proxyCredentials);

    return credentialsProvider;
  }

  /**
   * Validate if host is excluded by the excluded hosts setting of the proxy configuration.
   *
   * @param host to validate
   * @return null if the host matches an excluded host rule, otherwise, return the HTTP configuration with the proxy set
   */
  RequestConfig getProxyRequestConfiguration(String host, HttpHost proxy) {
    // Only the endpoint's host is matched; its port and path play no part.
    boolean isHostExcluded = excludedHostsUtil.isMatch(host);
    // A null config leaves the client defaults in place, so excluded hosts are reached without the
    // proxy.
    return isHostExcluded ? null : RequestConfig.custom().setProxy(proxy).build();
  }

}
