/*
 * Outcome of sending a chat request, convertible to a portable Value.
 */
package com.torneno.copilot.models;

import com.torneno.core.expr.portable.Value;

public interface CopilotSendResult {
  Value toValue();
}
