package com.torneno.type.cdt.value;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.CopilotMessageConstants;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A chat message as the expression engine sees it: a record of type
 * {@link CopilotMessageConstants#QNAME}. streamingUuid is set only for a streamed reply.
 */
public class CopilotMessage {

  private String streamingUuid;
  private String role;
  private String content;

  public void setStreamingUuid(String streamingUuid) {
    this.streamingUuid = streamingUuid;
  }

  public void setRole(String role) {
    this.role = role;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public Value toValue() {
    Map<String, Value> fields = new LinkedHashMap<>();
    fields.put("streamingUuid", Type.STRING.valueOf(streamingUuid));
    fields.put("role", Type.STRING.valueOf(role));
    fields.put("content", Type.STRING.valueOf(content));
    return Type.getType(CopilotMessageConstants.QNAME).valueOf(new Record(fields));
  }
}
