/*
 * String constants for reading a streamed chat reply: the assistant role name, id and data line
 * prefixes, an id separator, the end marker and a stop value.
 */
package com.torneno.copilot;

public final class CopilotConstants {
  private CopilotConstants() {}

  public static final String ROLE_ASSISTANT = "assistant";
  public static final String STREAM_ID_PREFIX = "id: ";
  public static final String STREAM_ID_SEPARATOR = ";";
  public static final String STREAM_DATA_PREFIX = "data: ";
  public static final String STREAM_END_SIGNAL = "[DONE]";
  public static final String STREAM_STOP = "stop";
}
