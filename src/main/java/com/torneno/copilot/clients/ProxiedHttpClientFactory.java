/*
 * Returns an Apache CloseableHttpClient for the given URL.
 */
package com.torneno.copilot.clients;

import org.apache.http.impl.client.CloseableHttpClient;

public interface ProxiedHttpClientFactory {

  CloseableHttpClient get(String url);
}
