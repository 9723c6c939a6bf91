package com.torneno.type.cdt.value;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.CopilotMessageConstants;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * What a streamed reply holds so far, as the expression engine sees it: the text received, whether
 * the stream is done and whether it failed with an error message.
 */
public class CopilotStreamedMessage {

  public static final QName QNAME =
      new QName(CopilotMessageConstants.NAMESPACE, "CopilotStreamedMessage");

  private boolean isDone;
  private boolean isError;
  private String content;
  private String errorMessage;

  public void setIsDone(boolean isDone) {
    this.isDone = isDone;
  }

  public void setIsError(boolean isError) {
    this.isError = isError;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public Value toValue() {
    Map<String, Value> fields = new LinkedHashMap<>();
    fields.put("isDone", Type.BOOLEAN.valueOf(isDone));
    fields.put("isError", Type.BOOLEAN.valueOf(isError));
    fields.put("content", Type.STRING.valueOf(content));
    fields.put("errorMessage", Type.STRING.valueOf(errorMessage));
    return Type.getType(QNAME).valueOf(new Record(fields));
  }
}
