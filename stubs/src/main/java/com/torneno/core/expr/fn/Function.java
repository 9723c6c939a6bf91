// Stand-in for the host platform's expression function base class.
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;

public abstract class Function implements Serializable {

  public abstract Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context)
      throws ScriptException;

  /** Throws ParameterCountException unless min to max arguments were passed. */
  protected void check(Value[] values, int min, int max) {
    ParameterCountException.check(values, min, max);
  }

  /** The names of the arguments, for calls by keyword; none by default. */
  public String[] getKeywords() {
    return new String[0];
  }
}
