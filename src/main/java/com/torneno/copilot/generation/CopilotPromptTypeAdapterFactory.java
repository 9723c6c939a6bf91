package com.torneno.copilot.generation;

import com.torneno.copilot.annotation.CopilotClass;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.util.Set;

import org.hibernate.proxy.HibernateProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A TypeAdapter factory for classes marked with {@link CopilotClass}. Supports customization of
 * JSON serialization based on the provided {@link CopilotPromptDataConfiguration}.
 *
 * <p>This factory adds Copilot-specific information to selected fields when serializing classes for
 * prompt generation. It ensures only annotated fields are processed and provides hooks for adding
 * extra content.
 */
@SuppressFBWarnings(
    value = "EI_EXPOSE_REP2")
public class CopilotPromptTypeAdapterFactory implements TypeAdapterFactory {
  private static final Logger LOG = LoggerFactory.getLogger(CopilotPromptTypeAdapterFactory.class);
  /**
   * One shared instance serves every type because it holds no state. It writes null for classes
   * whose selected-field set is empty.
   */
  private static final TypeAdapter<?> NO_OP_COPILOT_PROMPT_TYPE_ADAPTER =
      new TypeAdapter<Object>() {
        @Override
        public void write(JsonWriter out, Object value) throws IOException {
          // No content is written.
          out.nullValue();
        }

        @Override
        public Object read(JsonReader in) {
          throw new UnsupportedOperationException(
              "NoOpCopilotPromptTypeAdapter should not be used to construct a class instance.");
        }
      };
  private final CopilotPromptDataConfiguration copilotPromptDataConfiguration;

  /**
   * Constructs a TypeAdapterFactory for classes marked with {@link CopilotClass}.
   *
   * @param copilotPromptDataConfiguration The configuration specifying which fields and data to
   *     include in the prompts.
   */
  CopilotPromptTypeAdapterFactory(CopilotPromptDataConfiguration copilotPromptDataConfiguration) {
    this.copilotPromptDataConfiguration = copilotPromptDataConfiguration;
  }

  @Override
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
    var rawType = type.getRawType();

    // Handle any proxies and get the real implementation class.
    if (HibernateProxy.class.isAssignableFrom(rawType)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(
                "[Copilot Prompt Generation] Handling HibernateProxy for type: {}", rawType.getName());
      }

      return (TypeAdapter<T>) new HibernateProxyTypeAdapter<>(gson, this);
    } else {
      // Not a proxy, so use the raw type as the implementation class.
      return createTypeAdapterForUnwrappedType(gson, rawType);
    }
  }

  <T> TypeAdapter<T> createTypeAdapterForUnwrappedType(Gson gson, Class<? super T> copilotClass) {
    // Skip classes that don't have the CopilotClass annotation
    if (!copilotClass.isAnnotationPresent(CopilotClass.class)) {
      // Returning null makes Gson try its remaining factories, ending at its default adapters.
      if (LOG.isDebugEnabled()) {
        LOG.debug("[Copilot Prompt Generation] Use default TypeAdapterFactory for {}", copilotClass.getName());
      }
      // Let Gson fall back to its default adapters
      return null;
    }

    // If the object is ignored, return a NoOpCopilotPromptTypeAdapter.
    if (!canProcessCopilotClass(copilotClass)) {
      // An empty selected-field set suppresses the whole object, not just its fields.
      LOG.info("[Copilot Prompt Generation] Class - '{}' is ignored.", copilotClass.getName());
      @SuppressWarnings("unchecked")
      TypeAdapter<T> noOpAdapter = (TypeAdapter<T>) NO_OP_COPILOT_PROMPT_TYPE_ADAPTER;
      return noOpAdapter;
    }

    CopilotClass copilotClassAnnotation = copilotClass.getAnnotation(CopilotClass.class);
    String className = copilotClassAnnotation.name();
    // This fallback means the adapter always receives a non-empty name.
    if (className.isEmpty()) {
      className = copilotClass.getSimpleName();
    }

    if (LOG.isDebugEnabled()) {
        LOG.debug("[Copilot Prompt Generation] Class - '{}'", copilotClass.getName());
    }

    // This stays null when descriptions are excluded. The adapter checks the configuration before
    // reading it.
    String classDescription = null;
    if (copilotPromptDataConfiguration.isCopilotDescriptionIncluded()) {
      classDescription = copilotClassAnnotation.description();
    }

    // nullSafe writes null values without entering the adapter, so no context entry is created for
    // them.
    return new CopilotPromptTypeAdapter<T>(
            gson, copilotPromptDataConfiguration, copilotClass, className, classDescription)
        .nullSafe();
  }

  private boolean canProcessCopilotClass(Class<?> copilotClass) {
    Set<String> selectedFields =
        this.copilotPromptDataConfiguration.getSelectedFieldsPerClass().get(copilotClass);

    // Lookup is by exact class. A missing entry means all fields are included, and an empty set
    // means the class is skipped.
    return (selectedFields == null || !selectedFields.isEmpty());
  }

  /**
   * This clears the current thread's entire in-progress set, not only state created through this
   * factory.
   */
  public void clear() {
    CopilotPromptSerializationContext.clear();
  }
}
