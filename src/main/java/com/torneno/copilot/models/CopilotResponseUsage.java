package com.torneno.copilot.models;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Token counts reported for one completion request.
 */
public class CopilotResponseUsage {

  @SuppressFBWarnings("UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD")
  // Deserialized by code for chat completions
  public int promptTokens;
  @SuppressFBWarnings("UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD")
  // Deserialized by code for chat completions
  public int completionTokens;
  @SuppressFBWarnings("UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD")
  // Deserialized by code for chat completions
  public int totalTokens;
}
