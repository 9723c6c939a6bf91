package com.torneno.copilot.functions;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentImmutableDictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * Scans a possibly incomplete expression for parentheses, brackets, braces and quotes that were opened but not
 * closed. If any are left open, the expression is cut after the last such token that was read, and the missing
 * closing tokens are appended, innermost first.
 *
 * The result holds the new expression, the index to continue from and, if tokens were missing, the stack of
 * missing closing tokens, so the caller can pass them back in a later call.
 */

public class GetSyntacticallyCorrectExpressionFunction extends Function {
  public static final Id FN_ID = new Id(Domain.SYS, "getSyntacticallyCorrectExpression");

  @Override
  public String[] getKeywords() {
    return new String[] {"expression", "startIndex", "memoizedStack"};
  }

  /**
   *  Note: The caller must take care of the escape characters if any.
   */
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 1, 3);
    String expressionFragment = value[0].toString();
    // A missing or null startIndex starts the scan at 0. Characters before startIndex are never
    // scanned.
    int startIndex = (value.length > 1 && !value[1].isNull()) ? value[1].intValue() : 0;
    Stack<String> tokenStack = new Stack<>();

    //This is the case of repeated calls. Whereby we have a partial expression, and a memo of the tokens to match.
    if (value.length > 2 && value[2].getRuntimeValue().getType().isListType()) {
      String[] memoizedTokens = (String[]) value[2].getValue();
      Arrays.stream(memoizedTokens).forEach(tokenStack::push);
    }

    // A memoized stack ends with the quote of a string that was left open, so the scan resumes
    // inside that string.
    boolean ignoreUntilQuotes = !tokenStack.empty() && "\"".equals(tokenStack.peek());
    if (ignoreUntilQuotes) tokenStack.pop();
    // Marks the end of the last token read. Text after it is dropped when something is still open.
    int lastGoodPosition = startIndex;
    for (int x = startIndex; x < expressionFragment.length(); x++) {
      char currentCharacter = expressionFragment.charAt(x);
      // A quote toggles string mode. Inside a string every character counts as read, so brackets
      // in strings are ignored and a string is never cut.
      if (currentCharacter == '\"') {
        ignoreUntilQuotes = !ignoreUntilQuotes;
        lastGoodPosition = x + 1;
      } else if (ignoreUntilQuotes) {
        lastGoodPosition = x + 1;
      } else if (currentCharacter == '(') {
        tokenStack.push(")");
        lastGoodPosition = x + 1;
      } else if (currentCharacter == '[') {
        tokenStack.push("]");
        lastGoodPosition = x + 1;
      } else if (currentCharacter == '{') {
        tokenStack.push("}");
        lastGoodPosition = x + 1;
      } else if (currentCharacter == ')' || currentCharacter == ']' || currentCharacter == '}') {
        // A closing token with nothing open, as in a continuation without a memoized stack, is
        // read but closes nothing.
        if (!tokenStack.empty()) tokenStack.pop();
        lastGoodPosition = x + 1;
      }
    }

    // The quote of an open string is pushed last, so it is appended first.
    if (ignoreUntilQuotes) tokenStack.push("\"");
    // Example: "a(b[c" leaves ) and ] on the stack with the last good position at 4. It becomes
    // "a(b[" plus "])", which is "a(b[])".
    String correctedExpressionFragment = tokenStack.empty() ? expressionFragment : expressionFragment.substring(0, lastGoodPosition);
    return getReturnValue(correctedExpressionFragment, tokenStack);
  }

  /**
   * This function takes in the "good" incremental expression, and the stack of tokens that need to be closed.
   * It will append the matching tokens onto the "good" incremental expression.
   *
   * Callers that call the function repeatedly must pass back the returned startIndex and memoizedStack.
   */
  private Value getReturnValue(String expression, Stack<String> tokenStack) {
    FluentImmutableDictionary map = new FluentImmutableDictionary();
    if (tokenStack.empty()) {
       map.put("newExpression", Type.STRING.valueOf(expression))
          .put("startIndex", Type.INTEGER.valueOf(expression.length()));
    } else {
       // toArray lists bottom to top, the order in which eval pushes memoized tokens back.
       String[] stackAsArray = tokenStack.toArray(new String[0]);
       List<String> reversedStack = new ArrayList<>(tokenStack);
       // Reversed so the innermost token is closed first.
       Collections.reverse(reversedStack);
       // startIndex counts the appended tokens, 4 + 2 = 6 in the example above. memoizedStack is
       // only present when tokens were missing.
       map.put("newExpression", Type.STRING.valueOf(expression + String.join("", reversedStack)))
          .put("startIndex", Type.INTEGER.valueOf(expression.length() + stackAsArray.length)) //(we can pass this into eval method to save time)
          .put("memoizedStack", Type.LIST_OF_STRING.valueOf(stackAsArray));
    }
    return map.toValue();
  }
}
