package com.torneno.copilot.models;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Represents the Delta field from the Copilot Completion API
 */
public class CopilotResponseDelta {

  @SuppressFBWarnings("UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD")
  // Deserialized by code for chat completions
  public String role;
  /**
   * Holds the partial text of one streamed chunk, not the whole reply.
   */
  @SuppressFBWarnings("UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD")
  // Deserialized by code for chat completions
  public String content;


}
