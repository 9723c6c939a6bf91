package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

public final class CopilotMessageConstants {
  private CopilotMessageConstants() {}

  public static final String NAMESPACE = "urn:com:torneno:types:copilot";
  public static final String LOCAL_PART = "CopilotMessage";
  /**
   * The type of a chat message: streamingUuid, role and content.
   */
  public static final QName QNAME = new QName(NAMESPACE, LOCAL_PART);
}
