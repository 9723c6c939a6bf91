package com.torneno.copilot.generation;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Interface for producing additional content for the Copilot prompt for a specific class.
 *
 * @param <T> The type of the class for which the extra content is being produced.
 */
public interface CopilotPromptExtraContentProducer<T> {

  /**
   * Adds additional content to the Copilot prompt.
   *
   * @param out The JsonWriter used for writing the output.
   * @param value The value being serialized.
   * @throws IOException If an I/O error occurs.
   */
  void addContent(JsonWriter out, T value) throws IOException;
}
