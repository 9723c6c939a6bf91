package com.torneno.copilot.models;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * The whole reply with its role, for a completion that is not streamed.
 */
public class CopilotResponseMessage {

  @SuppressFBWarnings("UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD")
  // Deserialized by code for chat completions
  public String role;
  @SuppressFBWarnings("UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD")
  // Deserialized by code for chat completions
  public String content;
}
