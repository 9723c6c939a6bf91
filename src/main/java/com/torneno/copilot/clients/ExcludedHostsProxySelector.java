/*
 * Chooses, for each URI, either a direct connection or one fixed HTTP proxy built from the
 * configured host and port. Hosts that match the configured exclusion list go direct.
 */
package com.torneno.copilot.clients;

import com.torneno.suite.cfg.ProxyConfiguration;
import com.torneno.suite.cfg.ProxyConfigurationData;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * The implementation of {@link #select(URI)} will check the provided URIs host against the user supplied list of hosts the proxy excludes
 **/
public class ExcludedHostsProxySelector extends ProxySelector {

    private final Proxy configuredProxy;
    private final ProxyConfiguration.ExcludedHostsUtil excludedHostsUtil;

    public ExcludedHostsProxySelector(ProxyConfigurationData proxyConfigurationData) {
        // The proxy address and exclusion list are read once here, so later configuration changes
        // need a new selector.
        this.configuredProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyConfigurationData.getHost(), proxyConfigurationData.getPort()));
        this.excludedHostsUtil = new ProxyConfiguration.ExcludedHostsUtil(proxyConfigurationData.getExcludedHosts());
    }

    @Override
    public List<Proxy> select(URI uri) {
        if(excludedHostsUtil.isMatch(uri.getHost())) {
            return Collections.singletonList(Proxy.NO_PROXY);
        }
        return Collections.singletonList(this.configuredProxy);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        // Reporting a failed proxy connection throws UnsupportedOperationException with a fixed
        // message.
        throw new UnsupportedOperationException("Unable to connect through proxy.");
    }
}
