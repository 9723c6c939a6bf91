// Stand-in for the host platform's reaction (a function with side effects, called by key).
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.portable.Value;

public interface ReactionFunction {

  String getKey();

  Value activate(Value[] args);
}
