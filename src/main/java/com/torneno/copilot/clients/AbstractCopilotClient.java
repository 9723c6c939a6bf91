package com.torneno.copilot.clients;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.microsoftazure.encryption.MicrosoftAzureEncryptionService;
import com.torneno.suite.cfg.MicrosoftAzureConfiguration;
import com.torneno.suite.cfg.adminconsole.AdminConsoleConfigObject;
import com.torneno.suite.cfg.adminconsole.AdministeredConfiguration;

import java.util.function.BiConsumer;

import org.apache.http.HttpHeaders;
import org.apache.http.entity.ContentType;

/**
 * Base for Copilot HTTP clients that reads the chat completion endpoint and the encrypted OpenAI
 * key from the admin console configuration named conf.microsoftAzure. It decrypts keys and writes
 * request headers through a caller-supplied setter, so any request type can be used. Endpoint
 * checks are plain substring tests.
 */
abstract class AbstractCopilotClient implements CopilotClient {

    private final MicrosoftAzureEncryptionService microsoftAzureEncryptionService;

    protected AbstractCopilotClient(MicrosoftAzureEncryptionService microsoftAzureEncryptionService) {
        this.microsoftAzureEncryptionService = microsoftAzureEncryptionService;
    }

    /**
     * Apply the correct authorization headers for the platform
     * @param addHeaderFunction Accepts a function, so we do not limit the implementer to a specific http request
     * and provide the ability for overrides if necessary
     */
    protected void addHeaders(BiConsumer<String, String> addHeaderFunction) {
        String apiKey = getAzureApiKeyFromAdminConsole();
        addHeaders(addHeaderFunction, apiKey);
    }

    protected void addHeaders(BiConsumer<String, String> addHeaderFunction, String apiKey) {
        // A null key falls back to the admin console key. The key is then sent both as a Bearer
        // Authorization header and as an api-key header, so one header set fits both OpenAI and
        // Azure endpoints.
        apiKey = apiKey == null ? getAzureApiKeyFromAdminConsole() : apiKey;
        addHeaderFunction.accept(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_JSON.getMimeType());
        addHeaderFunction.accept(HttpHeaders.AUTHORIZATION, String.format("Bearer %s", apiKey));
        addHeaderFunction.accept("api-key", apiKey);
    }

    boolean isAzure(String endpoint) {
        return endpoint.contains(".openai.azure.com/openai");
    }

    boolean isOpenAi(String endpoint) {
        return endpoint.contains("api.openai.com");
    }

    String getAzureEndpointFromAdminConsole() {
        AdministeredConfiguration adminConfig = getAzureConfiguration();
        return (String) adminConfig.getValue(MicrosoftAzureConfiguration.OPENAI_CHAT_COMPLETION_ENDPOINT_PROPERTY);
    }

    String getAzureApiKeyFromAdminConsole() {
        AdministeredConfiguration adminConfig = getAzureConfiguration();
        // The stored key is read as a typed value and decrypted on every call, so nothing is
        // cached here.
        return microsoftAzureEncryptionService.decrypt(adminConfig.get(MicrosoftAzureConfiguration.OPENAI_KEY_PROPERTY).getTypedValue());
    }

    private AdministeredConfiguration getAzureConfiguration() {
        return AdminConsoleConfigObject.getConfiguration("conf.microsoftAzure");
    }

    @Override
    public String getDecryptedApiKey(Value apiKey) {
        // Only ENCRYPTED_TEXT values are decrypted; any other type is returned unchanged as its
        // string form.
        return apiKey.getType() == Type.ENCRYPTED_TEXT
            ? microsoftAzureEncryptionService.decryptFromString(apiKey.getValue().toString())
            : apiKey.getValue().toString();
    }

}
