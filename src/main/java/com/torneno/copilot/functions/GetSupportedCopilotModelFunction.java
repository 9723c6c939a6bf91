/*
 * Expression function that returns the highest model a Copilot client supports. With the endpoint
 * and apiKey arguments, it decrypts the key through the client and queries that endpoint on every
 * call. With no arguments, it queries the client's default settings once and keeps the answer in a
 * static field shared by all instances.
 */
package com.torneno.copilot.functions;

import com.torneno.copilot.clients.CopilotClient;
import com.torneno.copilot.clients.CopilotClientSupplier;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class GetSupportedCopilotModelFunction extends Function {
  public static final Id FN_ID = new Id(Domain.SYS, "getSupportedCopilotModel");

  private static final long serialVersionUID = 1L;
  private transient final CopilotClientSupplier supplier;
  /**
   * The cached answer stays set until resetHighestSupportedModel clears it. After that, the next
   * call with no arguments queries the client again.
   */
  private static String highestSupportedModel;

  static void resetHighestSupportedModel() {
    highestSupportedModel = null;
  }

  public GetSupportedCopilotModelFunction(CopilotClientSupplier supplier) {
    this.supplier = supplier;
  }

  @Override
  public String[] getKeywords() {
    return new String[] {"endpoint", "apiKey"};
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context)
      throws ScriptException {
    // The client is fetched on every call, even when the cached answer is returned.
    CopilotClient client = supplier.getClient(false);
    if (value.length > 0) {
      // Any non-empty argument list must have exactly two entries, so a single argument fails this
      // check.
      check(value, 2, 2);
      String endpoint = value[0].toString();
      String apiKey = client.getDecryptedApiKey(value[1]);
      return Type.STRING.valueOf(client.determineHighestSupportedModel(endpoint, apiKey));
    } else {
      if (highestSupportedModel == null) {
        highestSupportedModel = client.determineHighestSupportedModel();
      }
      return Type.STRING.valueOf(highestSupportedModel);
    }
  }
}
