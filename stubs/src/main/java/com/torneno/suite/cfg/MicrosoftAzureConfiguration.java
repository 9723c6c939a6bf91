// Stand-in for the host platform's Azure settings names.
package com.torneno.suite.cfg;

public final class MicrosoftAzureConfiguration {
  private MicrosoftAzureConfiguration() {}

  public static final String OPENAI_CHAT_COMPLETION_ENDPOINT_PROPERTY = "openAiChatCompletionEndpoint";
  public static final String OPENAI_KEY_PROPERTY = "openAiKey";
}
