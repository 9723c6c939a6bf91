package com.torneno.copilot.generation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks, per thread, the objects currently being written so nested adapters can detect cycles.
 * Entries are grouped by runtime class.
 */
public final class CopilotPromptSerializationContext {
  private CopilotPromptSerializationContext() {
    // Private constructor to prevent instantiation
  }

  // ThreadLocal variable to store the list of the current context's instances of serialized objects
  // to detect recursive references.
  private static final ThreadLocal<Map<Class<?>, List<Object>>> contextMap =
      ThreadLocal.withInitial(HashMap::new);

  // Adds an instance to the current context
  public static void addCurrentContext(Object instance) {
    Class<?> clazz = instance.getClass();
    contextMap.get().computeIfAbsent(clazz, k -> new ArrayList<>()).add(instance);
  }

  // Checks if the current context instance is in progress
  public static boolean containsInstance(Object instance) {
    Class<?> clazz = instance.getClass();
    List<Object> instances = contextMap.get().get(clazz);
    // The lookup uses identity, so a distinct but equal object of the same class is not taken
    // for a reference back to one in progress.
    return instances != null
        && instances.stream().anyMatch(inProgress -> inProgress == instance);
  }

  // Removes a specific instance from the context
  public static void removeCurrentContext(Object instance) {
    Class<?> clazz = instance.getClass();
    List<Object> instances = contextMap.get().get(clazz);
    if (instances != null) {
      instances.removeIf(inProgress -> inProgress == instance); // Removes the specific instance
      if (instances.isEmpty()) {
        contextMap.get().remove(clazz); // Removes the class key if no instances remain
      }
    }
    // The thread-local is dropped once it is empty, so no map is left behind on pooled threads.
    if (contextMap.get().isEmpty()) {
      contextMap.remove();
    }
  }

  public static void clear() {
    contextMap.remove();
  }
}
