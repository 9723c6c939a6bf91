/*
 * Expression function that reads the streamed Copilot data stored under one key and converts it to
 * an expression value. A null argument returns a null value without touching the store; any other
 * argument is turned into a key with toString.
 */
package com.torneno.copilot.functions;

import com.torneno.copilot.datastore.CopilotStreamingDataStore;
import com.torneno.copilot.models.CopilotDataStoreValue;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class GetCopilotStreamedDataFunction extends Function {

  public static final Id FN_ID = new Id(Domain.SYS, "copilot_getStreamedData");
  private final CopilotStreamingDataStore dataStore;

  public GetCopilotStreamedDataFunction(CopilotStreamingDataStore dataStore) {
    this.dataStore = dataStore;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext appianScriptContext) {
    check(value, 1, 1);
    if (value[0].isNull()) {
      return Type.NULL.nullValue();
    }
    String dataStoreKey = value[0].getValue().toString();
    // The store implementation here returns its EMPTY value for an unknown key, so toValue is
    // called on a non-null object even before streaming starts.
    CopilotDataStoreValue dataStoreValue = dataStore.get(dataStoreKey);
    return dataStoreValue.toValue();
  }
}
