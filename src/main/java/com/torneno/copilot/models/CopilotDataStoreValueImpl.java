/*
 * Collects a streamed completion: chunks are appended in arrival order, error() can record a
 * message, and complete or completeWithError marks the stream as done. copy takes a snapshot with
 * its own list, and toCdt joins the chunks into one content string for the platform value.
 */
package com.torneno.copilot.models;

import com.torneno.core.expr.portable.Value;
import com.torneno.type.cdt.value.CopilotStreamedMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CopilotDataStoreValueImpl implements CopilotDataStoreValue {

  private static final long serialVersionUID = 1L;

  /**
   * EMPTY is shared and its list cannot be changed, so append on it fails; call copy first to get
   * a writable list.
   */
  public static final CopilotDataStoreValue EMPTY = getEmptyValue();

  private boolean isDone = false;
  private List<String> streamedData = new ArrayList<>();
  private boolean isError = false;
  private String errorMessage;

  public CopilotDataStoreValueImpl() {}

  public CopilotDataStoreValueImpl(List<String> streamedData, boolean isDone, boolean isError, String errorMessage) {
    // The given list is kept as is, not copied, so later appends change the caller's list too.
    this.streamedData = streamedData;
    this.isDone = isDone;
    this.isError = isError;
    this.errorMessage = errorMessage;
  }

  private static CopilotDataStoreValue getEmptyValue() {
    CopilotDataStoreValueImpl value = new CopilotDataStoreValueImpl();
    value.streamedData = Collections.emptyList();
    return value;
  }

  public boolean getIsDone() {
    return this.isDone;
  }

  public boolean getIsError() {
    return this.isError;
  }

  public String getErrorMessage() {
    return this.errorMessage;
  }

  @Override
  public void complete() {
    this.isDone = true;
    // Finishing normally clears any error set earlier by error().
    this.isError = false;
    this.errorMessage = null;
  }

  @Override
  public void completeWithError() {
    this.isDone = true;
    // The message set by error() is kept here, so call error() first when a message is needed.
    this.isError = true;
  }

  @Override
  public List<String> getStreamedData() {
    return this.streamedData;
  }

  @Override
  public void append(String data) {
    this.streamedData.add(data);
  }

  @Override
  public void error(String errorMessage) {
    // Only the error flag and message are set; isDone stays as it was until complete or
    // completeWithError is called.
    isError = true;
    this.errorMessage = errorMessage;
  }

  @Override
  public CopilotDataStoreValue copy() {
    // The new list keeps appends to the copy apart from this object.
    return new CopilotDataStoreValueImpl(new ArrayList<>(this.getStreamedData()), this.getIsDone(), this.getIsError(), this.getErrorMessage());
  }

  public CopilotStreamedMessage toCdt() {
    CopilotStreamedMessage message = new CopilotStreamedMessage();
    message.setIsDone(this.getIsDone());
    message.setIsError(this.getIsError());
    // Chunks are joined with no separator, so ["Hel", "lo"] gives "Hello".
    message.setContent(String.join("", this.getStreamedData()));
    message.setErrorMessage(this.getErrorMessage());
    return message;
  }

  @Override
  public Value toValue() {
    return this.toCdt().toValue();
  }
}
