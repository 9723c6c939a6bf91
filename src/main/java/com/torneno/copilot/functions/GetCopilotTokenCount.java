/*
 * Expression function that counts, with jtokkit encodings, the tokens a string, a Copilot message
 * or a list of messages uses for a named model. eval checks the first argument's type and looks up
 * the model's encoding, and it returns a null integer if either check fails. Otherwise it
 * dispatches through the getTokenCount overloads by runtime type. Plain strings are counted as
 * ordinary text. Messages add a fixed overhead per message, and a list adds one per conversation,
 * on top of the role and content tokens.
 */
package com.torneno.copilot.functions;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.CopilotMessageConstants;
import com.knuddels.jtokkit.Encodings;
import com.knuddels.jtokkit.api.Encoding;
import com.knuddels.jtokkit.api.EncodingRegistry;

import java.util.Optional;

import org.apache.log4j.Logger;

public class GetCopilotTokenCount extends Function {
  private static final Logger LOG = Logger.getLogger(GetCopilotTokenCount.class);
  public static final Id FN_ID = new Id(Domain.SYS, "getCopilotTokenCount");
  /**
   * A lazy registry loads each encoding on first use instead of when the class loads.
   */
  private static final EncodingRegistry REGISTRY = Encodings.newLazyEncodingRegistry();
  private static final int TOKEN_COUNT_PER_CONVERSATION = 3;
  private static final int TOKEN_COUNT_PER_MESSAGE = 3;
  private static final Type COPILOT_MESSAGE_TYPE =
      Type.getType(CopilotMessageConstants.QNAME);
  private static final Type COPILOT_MESSAGE_LIST_TYPE =
      COPILOT_MESSAGE_TYPE.listOf();

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 2, 2);

    Type contentType = value[0].getRuntimeValue().getType();
    if (contentType != Type.STRING
        && contentType != COPILOT_MESSAGE_TYPE
        && contentType != COPILOT_MESSAGE_LIST_TYPE) {
      return Type.INTEGER.nullValue();
    }

    String aiModel = value[1].toString();
    // An unknown model name gives an empty Optional, and so a null integer.
    Optional<Encoding> encoding = REGISTRY.getEncodingForModel(aiModel);
    if (!encoding.isPresent()) {
      return Type.INTEGER.nullValue();
    }
    return Type.INTEGER.valueOf(getTokenCount(encoding.get(), value[0]));
  }

  int getTokenCount(Encoding encoding, Value value) {
    Type type = value.getRuntimeValue().getType();
    if (type.equals(Type.STRING)) {
      return getTokenCount(encoding, value.toString());
    } else if (type.equals(COPILOT_MESSAGE_TYPE)) {
      return getTokenCount(encoding, (Record) value.getValue());
    } else if (type.equals(COPILOT_MESSAGE_LIST_TYPE)) {
      return getTokenCount(encoding, (Record[]) value.getValue());
    } else {
      // eval rejects other types before calling this method, so -1 reaches only callers that use
      // it directly.
      return -1;
    }
  }

  int getTokenCount(Encoding encoding, String content) {
    return encoding.countTokensOrdinary(content);
  }

  int getTokenCount(Encoding encoding, Record[] messages) {
    // Example: two messages, each with a one-token role and five-token content, count 3 + (3+1+5)
    // + (3+1+5) = 21.
    int tokenCount = TOKEN_COUNT_PER_CONVERSATION;
    for (Record message : messages) {
      tokenCount += getTokenCount(encoding, message);
    }
    return tokenCount;
  }

  int getTokenCount(Encoding encoding, Record message) {
    try {
      // If either countTokens call throws, the catch recounts both fields, so no partial count
      // from this attempt is kept.
      return TOKEN_COUNT_PER_MESSAGE
          + encoding.countTokens(message.get("role").toString())
          + encoding.countTokens(message.get("content").toString());
    } catch (UnsupportedOperationException e) {
      LOG.error("Error getting token count for message: " + message, e);
      // Fall back to counting without special-token handling
      return TOKEN_COUNT_PER_MESSAGE
          + encoding.countTokensOrdinary(message.get("role").toString())
          + encoding.countTokensOrdinary(message.get("content").toString());
    }
  }
}
