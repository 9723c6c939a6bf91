package com.torneno.copilot.models;

import com.torneno.core.expr.portable.Value;
import com.torneno.type.cdt.value.CopilotStreamedMessage;

import java.io.Serializable;
import java.util.List;

/**
 * Models data streamed mid answer generation. Additionally, provides mechanisms to support
 * updating the instance
 */
public interface CopilotDataStoreValue extends Serializable {
  boolean getIsDone();

  boolean getIsError();

  String getErrorMessage();

  /**
   * Completion with and without error are separate calls, and getIsError tells the two outcomes
   * apart.
   */
  void complete();

  void completeWithError();

  List<String> getStreamedData();

  void append(String delta);

  void error(String errorMessage);

  CopilotDataStoreValue copy();

  /**
   * Two conversions: toCdt gives the streamed-message CDT, and toValue gives a portable Value.
   */
  CopilotStreamedMessage toCdt();

  Value toValue();
}
