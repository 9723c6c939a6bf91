/*
 * Creates one plain and one streaming client at construction. Each call returns one of those two
 * instances according to the streaming flag, so all callers share them.
 */
package com.torneno.copilot.clients;

import com.torneno.copilot.datastore.CopilotStreamingDataStore;
import com.torneno.microsoftazure.encryption.MicrosoftAzureEncryptionService;
import com.torneno.suite.cfg.ProxyConfigurationData;

public class CopilotClientSupplier {

    private final GptCopilotClient gptCopilotClient;
    private final StreamingGptCopilotClient streamingGptCopilotClient;

    public CopilotClientSupplier(CopilotStreamingDataStore streamingDataStore,
                                 ProxyConfigurationData proxyConfigurationData,
                                 MicrosoftAzureEncryptionService microsoftAzureEncryptionService) {
        // The plain client gets a proxied HTTP client factory, while the streaming client is given
        // the raw proxy data together with the streaming data store.
        this.gptCopilotClient = new GptCopilotClient(new ProxiedHttpClientFactoryImpl(proxyConfigurationData), microsoftAzureEncryptionService);
        this.streamingGptCopilotClient = new StreamingGptCopilotClient(streamingDataStore, proxyConfigurationData, microsoftAzureEncryptionService);
    }

    public CopilotClient getClient(boolean isStreaming) {
        return isStreaming ? streamingGptCopilotClient : gptCopilotClient;
    }
}
