// Stand-in for the host platform's start: loads CopilotSpringConfig with the host's beans, runs the
// cleanup tasks on a timer and calls the plug-in's functions and reactions from lines of input.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.content.CleanupFolderTimerTask;
import com.torneno.copilot.CopilotSpringConfig;
import com.torneno.copilot.folder.CopilotFolder;
import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.CopilotMessageConstants;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.microsoftazure.encryption.MicrosoftAzureEncryptionService;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.suite.cfg.ProxyConfigurationData;
import com.torneno.type.cdt.value.CopilotMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Timer;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public final class HostConsole {

  private static final Type COPILOT_MESSAGE_TYPE = Type.getType(CopilotMessageConstants.QNAME);

  private HostConsole() {}

  /** Starts the plug-in as the host does and schedules its enabled cleanup tasks. */
  public static AnnotationConfigApplicationContext start() {
    BasicConfigurator.configure();
    Logger.getRootLogger().setLevel(Level.WARN);
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    context.registerBean(ProxyConfigurationData.class);
    context.registerBean(MicrosoftAzureEncryptionService.class);
    context.registerBean(SpringSecurityContext.class);
    context.registerBean(LegacyServiceProvider.class);
    context.register(CopilotSpringConfig.class);
    context.refresh();
    Timer timer = new Timer("cleanup-folder-timer", true);
    for (CleanupFolderTimerTask task : context.getBeansOfType(CleanupFolderTimerTask.class).values()) {
      if (task.enabled()) {
        timer.schedule(task, task.getCleanupPeriodMs(), task.getCleanupPeriodMs());
      }
    }
    return context;
  }

  /** Calls the function or reaction of that name, as the host does. */
  public static Value call(AnnotationConfigApplicationContext context, String name, Value... arguments)
      throws ScriptException {
    Function function = context.getBean(FunctionSupplier.class).getFunctions().get(new Id(Domain.SYS, name));
    if (function != null) {
      return function.eval(new EvalPath(), arguments, new AppianScriptContext());
    }
    for (ReactionFunction reaction : context.getBeansOfType(ReactionFunction.class).values()) {
      if (reaction.getKey().equals(name)) {
        return reaction.activate(arguments);
      }
    }
    throw new IllegalArgumentException("No function or reaction named " + name);
  }

  public static void main(String[] args) throws Exception {
    AnnotationConfigApplicationContext context = start();
    System.out.println("Copilot plug-in started. Type: <name> <JSON array of arguments>, or upload <path>");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      line = line.trim();
      if (line.isEmpty()) {
        continue;
      }
      String[] parts = line.split("\\s+", 2);
      try {
        if (parts[0].equals("upload")) {
          Path path = Path.of(parts[1]);
          System.out.println(context.getBean(LegacyServiceProvider.class).getExtendedContentService()
              .createDocument(context.getBean(CopilotFolder.class).getId(), path.getFileName().toString(),
                  Files.readAllBytes(path)));
        } else {
          JsonArray array = JsonParser.parseString(parts.length > 1 ? parts[1] : "[]").getAsJsonArray();
          Value[] arguments = new Value[array.size()];
          for (int i = 0; i < arguments.length; i++) {
            arguments[i] = toValue(array.get(i));
          }
          System.out.println(call(context, parts[0], arguments));
        }
      } catch (Exception e) {
        System.out.println("error: " + e);
      }
    }
    context.close();
    System.exit(0);
  }

  private static Value toValue(JsonElement json) {
    if (json.isJsonNull()) {
      return Type.NULL.nullValue();
    }
    if (json.isJsonObject()) {
      return toMessage(json.getAsJsonObject());
    }
    if (json.isJsonArray()) {
      JsonArray array = json.getAsJsonArray();
      if (!array.isEmpty() && array.get(0).isJsonObject()) {
        Record[] messages = new Record[array.size()];
        for (int i = 0; i < messages.length; i++) {
          messages[i] = (Record) toMessage(array.get(i).getAsJsonObject()).getValue();
        }
        return COPILOT_MESSAGE_TYPE.listOf().valueOf(messages);
      }
      String[] texts = new String[array.size()];
      for (int i = 0; i < texts.length; i++) {
        texts[i] = array.get(i).getAsString();
      }
      return Type.LIST_OF_STRING.valueOf(texts);
    }
    JsonPrimitive primitive = json.getAsJsonPrimitive();
    if (primitive.isBoolean()) {
      return Type.BOOLEAN.valueOf(primitive.getAsBoolean());
    }
    if (primitive.isNumber()) {
      return primitive.getAsString().matches("-?\\d+")
          ? Type.INTEGER.valueOf(primitive.getAsInt())
          : Type.DOUBLE.valueOf(primitive.getAsDouble());
    }
    return Type.STRING.valueOf(primitive.getAsString());
  }

  private static Value toMessage(JsonObject json) {
    CopilotMessage message = new CopilotMessage();
    message.setRole(json.has("role") ? json.get("role").getAsString() : null);
    message.setContent(json.has("content") ? json.get("content").getAsString() : null);
    return message.toValue();
  }
}
