package com.torneno.copilot.generation;

import java.util.Map;
import java.util.Set;

/**
 * This class defines a configuration interface for managing the data used in the generation of
 * Copilot prompts. It provides methods to define which fields should be included for specific
 * classes and allows control over additional content like the Copilot description and valid values
 * for prompt attributes.
 */
public interface CopilotPromptDataConfiguration {
  /**
   * Returns a map where each key is a class, and the value is a set of selected field names "get" +
   * fieldName to be included in the prompt data for that class. If a class has an empty set, its
   * fields will not be included in the prompt data. If a class is not listed in this map, all its
   * fields will be included by default.
   *
   * @return a map of class types to a set of field names to include in the prompt.
   */
  Map<Class<?>, Set<String>> getSelectedFieldsPerClass();

  /**
   * Returns a map where each key is a class, and the value is a {@link
   * CopilotPromptExtraContentProducer} that generates additional content to be included in the
   * prompt for that class.
   *
   * @return a map of class types to additional content producers.
   */
  Map<Class<?>, CopilotPromptExtraContentProducer<?>> getExtraContentProducers();

  /**
   * Indicates whether the description of Type is included in the generated prompt data. If {@code
   * true}, the Type descriptions will be included; if {@code false}, they will be excluded.
   *
   * @return {@code true} if Copilot descriptions are included, {@code false} otherwise.
   */
  boolean isCopilotDescriptionIncluded();

  /**
   * Indicates whether valid values for each prompt attribute are included in the generated prompt
   * data. If {@code true}, valid values will be included; if {@code false}, they will be excluded.
   *
   * @return {@code true} if valid values are included, {@code false} otherwise.
   */
  boolean isValidValuesIncluded();
}
