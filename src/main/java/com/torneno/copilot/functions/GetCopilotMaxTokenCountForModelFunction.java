/*
 * Expression function that maps a model name to its maximum token count through GptModels. It
 * takes exactly one argument, converted with toString. When fromString returns null for that name,
 * it returns a null integer instead of raising an error.
 */
package com.torneno.copilot.functions;

import com.torneno.copilot.models.GptModels;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class GetCopilotMaxTokenCountForModelFunction extends Function {
  public static final Id FN_ID = new Id(Domain.SYS, "getCopilotMaxTokenCountForModel");

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context)
      throws ScriptException {
    check(value, 1, 1);

    String modelName = value[0].toString();
    GptModels specifiedModel = GptModels.fromString(modelName);
    if (specifiedModel == null) {
      return Type.INTEGER.nullValue();
    }
    return Type.INTEGER.valueOf(specifiedModel.getMaxTokenCount());
  }
}
