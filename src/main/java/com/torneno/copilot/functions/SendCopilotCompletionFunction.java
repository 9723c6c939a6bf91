/*
 * Turns four positional reaction arguments (model, message records, temperature, stream flag) into
 * a chat completion request and sends it. activate checks the argument count first, then
 * buildJsonBody serializes the arguments with Gson, and the stream flag picks which client the
 * supplier hands back. The client's send result is returned as a Value.
 */
package com.torneno.copilot.functions;

import com.torneno.copilot.clients.CopilotClient;
import com.torneno.copilot.clients.CopilotClientSupplier;
import com.torneno.copilot.models.CopilotSendResult;
import com.torneno.core.data.Record;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Function to send a chat completion request to the Copilot Completions endpoint.
 */
public class SendCopilotCompletionFunction implements ReactionFunction {
  private final CopilotClientSupplier supplier;

  public SendCopilotCompletionFunction(CopilotClientSupplier supplier) {
    this.supplier = supplier;
  }

  @Override
  public String getKey() {
    return "send-copilot-completion";
  }

  @Override
  public Value activate(Value[] args) {
    // The count check runs before any argument is read by index, so buildJsonBody and isStreamMode
    // can assume indexes 0 to 3 exist.
    ParameterCountException.check(args, 4, 4); // Expects exactly four arguments

    String bodyJson = buildJsonBody(args);
    // The same fourth argument sets both the body's "stream" field and the client mode, so the
    // request body and the client's way of reading the response always agree.
    CopilotClient client = supplier.getClient(isStreamMode(args));
    CopilotSendResult responseMessage = client.sendChatCompletionRequest(bodyJson);
    return responseMessage.toValue();
  }

  private String buildJsonBody(Value[] args) {
    Value modelValue = args[0];
    Value messagesValue = args[1];
    Value temperatureValue = args[2];
    Value streamValue = args[3];

    Map<String, Object> bodyMap = new HashMap<>();
    bodyMap.put("model", modelValue.toString());
    bodyMap.put("messages", convertMessagesValueToListOfMap(messagesValue));
    // The temperature is sent as a float, so a value such as 0.7 reaches the JSON as a float.
    bodyMap.put("temperature", temperatureValue.floatValue());
    bodyMap.put("stream", streamValue.booleanValue());
    return new Gson().toJson(bodyMap);
  }

  private List<Map<String, String>> convertMessagesValueToListOfMap(Value messagesValue) {
    // The cast requires the messages argument to hold Record objects, each with role and content
    // fields; any other fields are dropped. For example, a record with role "user" and content
    // "Hi" becomes {"role":"user","content":"Hi"}.
    Record[] messages = (Record[])messagesValue.getValue();
    return Arrays.stream(messages).map(message -> {
      Map<String, String> messageMap = new HashMap<>();
      messageMap.put("role", message.getValue("role").toString());
      messageMap.put("content", message.getValue("content").toString());
      return messageMap;
    }).collect(Collectors.toList());
  }

  private boolean isStreamMode(Value[] args) {
    return args[3].booleanValue();
  }
}
