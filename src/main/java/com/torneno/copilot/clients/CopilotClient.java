/*
 * Declares client operations: send a string payload for a result, pick a model with or without a
 * resource name and token, and decrypt a key held as a Value.
 */
package com.torneno.copilot.clients;

import com.torneno.copilot.models.CopilotSendResult;
import com.torneno.core.expr.portable.Value;

public interface CopilotClient {
  CopilotSendResult sendChatCompletionRequest(String payload);

  String determineHighestSupportedModel();

  String determineHighestSupportedModel(String resourceName, String accessToken);

  String getDecryptedApiKey(Value encryptedApiKey);
}
