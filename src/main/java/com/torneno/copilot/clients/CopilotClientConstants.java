/*
 * Format strings for model lookup URLs: the OpenAI one takes a model name, the Azure one takes a
 * host, model and API version.
 */
package com.torneno.copilot.clients;

final class CopilotClientConstants {
    private CopilotClientConstants() {
    }

    static final String OPEN_AI_MODEL_API_ENDPOINT_FORMAT = "https://api.openai.com/v1/models/%s";
    static final String AZURE_MODEL_API_ENDPOINT_FORMAT = "https://%s/openai/models/%s?api-version=%s";
}
