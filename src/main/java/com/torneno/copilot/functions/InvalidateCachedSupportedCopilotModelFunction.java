package com.torneno.copilot.functions;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;

/**
 * This is used to trigger recalculation of the supported Copilot model by resetting the cached highest supported model
 */
public class InvalidateCachedSupportedCopilotModelFunction implements ReactionFunction {

  @Override
  public String getKey() {
    return "invalidate-cached-supported-copilot-model";
  }

  @Override
  public Value activate(Value[] args) {
    // The next model lookup has to recompute the highest supported model. The reaction returns
    // only a null string.
    GetSupportedCopilotModelFunction.resetHighestSupportedModel();
    return Type.STRING.nullValue();
  }
}
