/*
 * Reaction function, registered under the key cleanup-copilot-streamed-data, that removes streamed
 * Copilot entries from the data store. It takes exactly one argument. A null argument removes
 * nothing; otherwise the argument is read as a string array and each key is removed in turn. It
 * always returns a null string.
 */
package com.torneno.copilot.functions;

import com.torneno.copilot.datastore.CopilotStreamingDataStore;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;

public class CleanUpCopilotStreamedDataFunction implements ReactionFunction {

  private final CopilotStreamingDataStore dataStore;

  public CleanUpCopilotStreamedDataFunction(CopilotStreamingDataStore dataStore) {
    this.dataStore = dataStore;
  }

  @Override
  public String getKey() {
    return "cleanup-copilot-streamed-data";
  }

  @Override
  public Value activate(Value[] values) {
    ParameterCountException.check(values, 1, 1);
    if (!values[0].isNull()) {
      String[] dataStoreKeys = (String[]) values[0].getValue();
      for (String dataStoreKey : dataStoreKeys) {
        dataStore.remove(dataStoreKey);
      }
    }
    return Type.STRING.nullValue();
  }
}
