package com.torneno.copilot.generation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * This utility class provides a method for converting objects into a Copilot-prompt-friendly JSON
 * format. It thread safe since each JSON serialization creates a new instance of {@link
 * CopilotPromptTypeAdapterFactory}.
 */
public final class CopilotPromptGson {
  private CopilotPromptGson() {
    // Private constructor to prevent instantiation
  }

  /**
   * Converts a Java object into a JSON string, optimized for Copilot prompts based on the provided
   * configuration.
   *
   * <p>This method uses a custom {@link CopilotPromptTypeAdapterFactory} to serialize objects
   * according to the rules specified in the provided {@link CopilotPromptDataConfiguration}.
   * Custom adapters ensure prompt-friendly serialization, such as including field descriptions,
   * valid values, and extra content when necessary. Firstly the custom adapter will be used, and if
   * no custom adapter is found, the default Gson adapter will be used.
   *
   * @param bizObject the Java object to serialize into JSON.
   * @param copilotPromptDataConfiguration the configuration specifying how fields and extra content
   *     should be serialized for Copilot.
   * @return the JSON string representation of the object, formatted for Copilot prompts.
   */
  public static String toJson(
      Object bizObject, CopilotPromptDataConfiguration copilotPromptDataConfiguration) {

    // Create a new TypeAdapterFactory per call, since the adapters it creates depend on
    // copilotPromptDataConfiguration.getSelectedFieldsPerClass().
    CopilotPromptTypeAdapterFactory typeAdapterFactory =
        new CopilotPromptTypeAdapterFactory(copilotPromptDataConfiguration);

    // Gson caches type adapters internally, so a new instance is created per call.
    Gson gson = new GsonBuilder().registerTypeAdapterFactory(typeAdapterFactory).create();
    // The finally block drops this thread's in-progress object set even when serialization throws,
    // so a later call on the same pooled thread does not start with objects already marked as
    // being written.
    try {
      // Nested objects go back through this same Gson instance, so every level of the graph uses
      // the same configuration and factory.
      return gson.toJson(bizObject);
    } finally {
      typeAdapterFactory.clear();
    }
  }
}
