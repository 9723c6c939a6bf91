/*
 * Maps GPT model names to their maximum token counts, and toString gives the model name back.
 */
package com.torneno.copilot.models;

// Enumeration of GPT4 models with their maximum token counts
public enum GptModels {
  // GPT4
  GPT4("gpt-4", 8192),
  // GPT4 32K
  GPT4_32K("gpt-4-32k", 32768);

  private final String modelName;
  private final int maxTokenCount;

  GptModels(String modelName, int maxTokenCount) {
    this.modelName = modelName;
    this.maxTokenCount = maxTokenCount;
  }

  public int getMaxTokenCount() { return this.maxTokenCount;}

  /**
   * Names match case-insensitively, so "GPT-4-32K" gives GPT4_32K, while an unknown name gives
   * null.
   */
  public static GptModels fromString(String modelName) {
    for (GptModels model : GptModels.values()) {
      if (model.modelName.equalsIgnoreCase(modelName)) {
        return model;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return modelName;
  }
}
