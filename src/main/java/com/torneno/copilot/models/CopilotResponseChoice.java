package com.torneno.copilot.models;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * One entry of CopilotResponse.choices. index is its position in that list.
 */
public class CopilotResponseChoice {

  @SuppressFBWarnings("UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD")
  // Deserialized by code for chat completions
  public int index;

  @SuppressFBWarnings("UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD")
  // Deserialized by code for non-streaming chat completions
  public CopilotResponseMessage message;
  @SuppressFBWarnings("UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD")
  // Deserialized by code for streaming chat completions
  public CopilotResponseDelta delta;
  @SuppressFBWarnings("UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD")
  // Deserialized by code for chat completions
  public String finish_reason;
}
