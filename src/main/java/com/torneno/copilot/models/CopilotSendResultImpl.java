/*
 * Holds what a completion send returns: a streaming id for a streamed reply, or a role and content
 * for a full reply. toValue copies all three fields into a CopilotMessage.
 */
package com.torneno.copilot.models;

import com.torneno.copilot.CopilotConstants;
import com.torneno.core.expr.portable.Value;
import com.torneno.type.cdt.value.CopilotMessage;

public class CopilotSendResultImpl implements CopilotSendResult {

  private final String streamingUuid;
  private final String role;
  private final String content;

  public CopilotSendResultImpl(String streamingUuid) {
    // For streaming, the role is the assistant constant and the content stays null.
    this(streamingUuid, CopilotConstants.ROLE_ASSISTANT, null);
  }

  public CopilotSendResultImpl(String role, String content) {
    // For a full reply, the streaming id stays null.
    this(null, role, content);
  }

  private CopilotSendResultImpl(String streamingUuid, String role, String content) {
    this.streamingUuid = streamingUuid;
    this.role = role;
    this.content = content;
  }

  @Override
  public Value toValue() {
    CopilotMessage result = new CopilotMessage();
    result.setStreamingUuid(streamingUuid);
    result.setRole(role);
    result.setContent(content);
    return result.toValue();
  }
}
