package com.torneno.copilot.generation;

import com.torneno.copilot.annotation.CopilotField;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for customizing the serialization of classes to JSON that are marked
 * with {@link com.torneno.copilot.annotation.CopilotClass}. It controls which {@link
 * CopilotField} annotated methods are included in the serialized output, along with additional
 * metadata such as field descriptions and valid values. It also detects and prevents recursive
 * references during serialization.
 *
 * @param <T> the type of the object being serialized.
 */
@SuppressFBWarnings(
    value = "EI_EXPOSE_REP2")
public class CopilotPromptTypeAdapter<T> extends TypeAdapter<T> {
  private static final Logger LOG = LoggerFactory.getLogger(CopilotPromptTypeAdapter.class);

  // JSON Keys Constants
  private static final String FIELD_VALUE_KEY = "value";
  private static final String FIELD_VALID_VALUES_KEY = "validValues";
  private static final String FIELD_DESCRIPTION_KEY = "description";
  private static final String CLASS_INFO_KEY = "typeInfo";
  private static final String CLASS_INFO_NAME_KEY = "name";
  private static final String CLASS_INFO_DESCRIPTION_KEY = "description";

  // Method Prefix Constants
  private static final String METHOD_GET_PREFIX = "get";
  private static final String METHOD_IS_PREFIX = "is";

  // Configuration Fields
  private final Gson gson;
  private final CopilotPromptDataConfiguration promptConfiguration;
  /**
   * Lookups in the configuration maps use this exact class, so entries registered for a superclass
   * do not apply here.
   */
  private final Class<? super T> clazz;

  private final String className;
  private final String classDescription;
  private final Set<String> selectedFields;

  /**
   * Constructs a new {@code CopilotPromptTypeAdapter} for serializing the given class.
   *
   * @param gson the Gson instance used for JSON serialization.
   * @param promptConfiguration the configuration specifying how fields and descriptions are
   *     handled.
   * @param clazz the class being serialized.
   * @param className the name of the class to include in the prompt.
   * @param classDescription the description of the class to include in the prompt.
   */
  public CopilotPromptTypeAdapter(
      Gson gson,
      CopilotPromptDataConfiguration promptConfiguration,
      Class<? super T> clazz,
      String className,
      String classDescription) {
    this.gson = gson;
    this.promptConfiguration = promptConfiguration;
    this.clazz = clazz;
    this.className = className;
    this.classDescription = classDescription;
    this.selectedFields = promptConfiguration.getSelectedFieldsPerClass().get(clazz);
  }

  @Override
  public void write(JsonWriter out, T value) throws IOException {
    if (value == null) {
      out.nullValue();
      return;
    }

    // This same instance is already being written higher up on this thread, so null is written
    // instead of recursing without end.
    if (CopilotPromptSerializationContext.containsInstance(value)) {
      LOG.warn("[Copilot Prompt Generation] Recursive reference detected for instance - '{}'", value);
      out.nullValue();
      return;
    }

    try {
      // The value is registered before its getters run, so a getter that returns an ancestor is
      // caught. The finally block removes it even if a getter throws.
      CopilotPromptSerializationContext.addCurrentContext(value);

      // A TreeMap keeps keys alphabetical, so output order is stable and the typeInfo key sorts in
      // among the field names.
      SortedMap<String, Object> sortedFields = new TreeMap<>();

      // Gather class-level information (e.g. name and description of class)
      collectClassInfo(sortedFields);

      // Iterate and process all eligible fields in the class hierarchy
      for (Method method : getDirectAndInheritedMethods(clazz)) {
        checkAndCollectData(value, method, sortedFields);
      }

      // Write gathered data to JSON
      out.beginObject();
      for (Map.Entry<String, Object> entry : sortedFields.entrySet()) {
        writeFieldToJson(out, entry);
      }
      // Extra content is written after the sorted fields, inside the same object. A producer must
      // therefore write name/value pairs, not a standalone value.
      addExtraContent(out, value);
      out.endObject();
    } finally {
      CopilotPromptSerializationContext.removeCurrentContext(value);
    }
  }

  private List<Method> getDirectAndInheritedMethods(Class<? super T> clazz) {
    List<Method> methods = new ArrayList<>();
    // The walk stops at Object and never visits interfaces, so annotated default methods are not
    // collected. A getter overridden in a subclass is listed once per declaring class. The
    // superclass copy is processed later and replaces the entry under the same name.
    while (clazz != null && clazz != Object.class && !clazz.isInterface()) {
      methods.addAll(Arrays.asList(clazz.getDeclaredMethods()));
      clazz = clazz.getSuperclass();
    }
    return methods;
  }

  private void addExtraContent(JsonWriter out, T value) throws IOException {
    // Add any extra content defined in the prompt configuration
    @SuppressWarnings("unchecked")
    CopilotPromptExtraContentProducer<? super T> extraContentProducer =
        (CopilotPromptExtraContentProducer<? super T>)
            promptConfiguration.getExtraContentProducers().get(clazz);
    // Producers are looked up by exact class. Without a producer, nothing extra is written.
    if (extraContentProducer != null) {
      extraContentProducer.addContent(out, value);
    }
  }

  private void collectClassInfo(SortedMap<String, Object> sortedFields) {
    // Collect class-level metadata (name/description)
    boolean hasDescription =
        promptConfiguration.isCopilotDescriptionIncluded() && !classDescription.isEmpty();
    // The factory falls back to the simple class name, so className is non-empty and typeInfo is
    // written for every adapter it creates.
    if (!className.isEmpty() || hasDescription) {
      SortedMap<String, Object> typeInfoMap = new TreeMap<>();
      if (!className.isEmpty()) {
        typeInfoMap.put(CLASS_INFO_NAME_KEY, className);
      }
      if (hasDescription) {
        typeInfoMap.put(CLASS_INFO_DESCRIPTION_KEY, classDescription);
      }
      sortedFields.put(CLASS_INFO_KEY, typeInfoMap);
    }
  }

  /**
   * Serializes and writes a single field and its metadata (if any) to the provided JsonWriter. If
   * the field is annotated with @CopilotField, additional information such as description, valid
   * values, and name will also be included.
   *
   * @param out the JsonWriter used to write the output.
   * @param entry the {@link java.util.Map.Entry} containing the field name and value.
   * @throws IOException if an I/O error occurs during writing.
   */
  private void writeFieldToJson(JsonWriter out, Map.Entry<String, Object> entry) throws IOException {
    Object fieldValue = entry.getValue();
    if (fieldValue instanceof HibernateProxy) {
      // Proxy is unwrapped to successfully determine the class
      fieldValue = Hibernate.unproxy(entry.getValue());
    }
    out.name(entry.getKey());
    // Each entry value is a nested map: either the type info or the field's value, description and
    // validValues. Gson writes the inner objects by their runtime class, so nested Copilot classes
    // come back through the factory.
    gson.toJson(fieldValue, fieldValue.getClass(), out);
  }

  /**
   * Checks if a method should be processed and, if so, collects its metadata. This method filters
   * methods based on the presence of the @CopilotField annotation and other criteria before
   * collecting field metadata.
   *
   * @param value the object instance from which to collect metadata.
   * @param method the method being evaluated.
   * @param sortedFields a map to store the collected field metadata.
   * @throws IOException if accessing the method value fails.
   */
  private void checkAndCollectData(T value, Method method, SortedMap<String, Object> sortedFields)
      throws IOException {
    if (canProcessField(method)) {
      try {
        collectFieldData(sortedFields, value, method);
      } catch (Exception e) {
        // Any reflection failure, including an exception thrown by the getter itself, is rethrown
        // as IOException so it leaves write through Gson.
        throw new IOException("Error accessing method value", e);
      }
    }
  }

  /**
   * Determines whether a method is eligible for field processing based on annotations, visibility,
   * and naming conventions. Only methods annotated with @CopilotField and prefixed with "get" or
   * "is" are processed.
   *
   * @param method the method being evaluated.
   * @return {@code true} if the method can be processed, {@code false} otherwise.
   */
  private boolean canProcessField(Method method) {
    if (!method.isAnnotationPresent(CopilotField.class)) {
      return false;
    }

    if (!Modifier.isPublic(method.getModifiers())) {
      return false;
    }

    String methodName = method.getName();
    if (!methodName.startsWith(METHOD_GET_PREFIX) && !methodName.startsWith(METHOD_IS_PREFIX)) {
      return false;
    }

    // selectedFields holds method names, such as "getName" or "isActive", not field names. Null
    // means there is no restriction.
    return (selectedFields == null || selectedFields.contains(methodName));
  }

  /**
   * Collects field metadata from a method and adds it to the sortedFields map. This includes the
   * field's name, value, description, and valid values if applicable.
   *
   * @param sortedFields a map to store the collected field metadata.
   * @param value the object instance from which to collect field data.
   * @param method the method representing the field to collect.
   * @throws Exception if invoking the method fails.
   */
  private void collectFieldData(SortedMap<String, Object> sortedFields, T value, Method method)
      throws Exception {
    Object fieldValue = method.invoke(value);
    // A null getter result is omitted entirely, so no key appears for that field.
    if (fieldValue == null) {
      return;
    }

    // Handle recursive references by filtering collections or skipping direct loops
    if (fieldValue == value) {
      // This identity check catches a getter that returns its own owner, even when
      // checkCircularReference is off.
      LOG.warn("[Copilot Prompt Generation] Recursive referenced value - '{}' via the field - '{}'",
            fieldValue, extractFieldName(method));
      return;
    }

    CopilotField annotation = method.getAnnotation(CopilotField.class);

    // Only fields that opt in are checked against the in-progress set. Other fields rely on the
    // check in write, which writes null for the repeated instance.
    if (annotation.checkCircularReference()) {
      if (fieldValue instanceof Collection<?> collection) {
          // The collection is copied into a new ArrayList without the in-progress items, so a Set
          // is written as a JSON array in its iteration order.
          fieldValue = filterCollection(collection);
      } else if (CopilotPromptSerializationContext.containsInstance(fieldValue)) {
          LOG.info("[Copilot Prompt Generation] Recursive reference detected for field - '{}'",
              extractFieldName(method));
          return;
      }
    }

    // A name from the annotation wins. Otherwise getCustomerId becomes customerId.
    String fieldName =
        annotation.name().isEmpty() ? extractFieldName(method) : annotation.name();

    if (LOG.isDebugEnabled()) {
        LOG.debug("[Copilot Prompt Generation] Field - '{}'", fieldName);
    }

    SortedMap<String, Object> fieldMap = new TreeMap<>();
    fieldMap.put(FIELD_VALUE_KEY, fieldValue);

    String fieldDescription = annotation.description();
    if (promptConfiguration.isCopilotDescriptionIncluded() && !fieldDescription.isEmpty()) {
      fieldMap.put(FIELD_DESCRIPTION_KEY, fieldDescription);
    }

    processValidValues(annotation, fieldValue, fieldMap);

    sortedFields.put(fieldName, fieldMap);
  }

  /**
   * Adds valid values to the fieldMap if valid values are included in the configuration. Valid
   * values are determined from the @CopilotField annotation or, if it's an enum, from the enum
   * constants.
   *
   * @param annotation the @CopilotField annotation on the field.
   * @param fieldValue the value of the field.
   * @param fieldMap the map storing field metadata to be serialized.
   */
  private void processValidValues(
      CopilotField annotation, Object fieldValue, SortedMap<String, Object> fieldMap) {
    if (promptConfiguration.isValidValuesIncluded()) {
      String[] validValues = annotation.validValues();

      // Annotation values take precedence, and enum constants are used only when none are
      // declared. For example, enum Status {OPEN, CLOSED} yields ["OPEN", "CLOSED"].
      if (validValues.length > 0) {
        // Use the provided valid values from the annotation
        fieldMap.put(FIELD_VALID_VALUES_KEY, validValues);
      } else if (fieldValue instanceof Enum<?> enumValue) {
        // If it's an enum, add the enum constant names as valid values. A constant with its own
        // class body is of a subclass, so the constants come from the declaring enum.
        Object[] enumConstants = enumValue.getDeclaringClass().getEnumConstants();
        String[] enumNames =
            Arrays.stream(enumConstants)
                .map(Enum.class::cast)
                .map(Enum::name)
                .toArray(String[]::new);
        fieldMap.put(FIELD_VALID_VALUES_KEY, enumNames);
      }
    }
  }

  /**
   * Filters a collection by excluding recursive references and returns a new collection containing
   * only non-recursive objects.
   *
   * @param collection the collection to be filtered.
   * @return a new collection excluding recursive references.
   */
  private Collection<?> filterCollection(Collection<?> collection) {
    Collection<Object> filteredCollection = new ArrayList<>();
    for (Object item : collection) {
        if (!CopilotPromptSerializationContext.containsInstance(item)) {
            filteredCollection.add(item);
        } else {
          LOG.warn("[Copilot Prompt Generation] Skipping recursive reference in collection for item '{}'",
                item);
        }

    }
    return filteredCollection;
  }

  /**
   * Extracts the field name from the method name by removing the "get" or "is" prefix and
   * converting the first character to lowercase.
   *
   * @param method the method from which to extract the field name.
   * @return the field name extracted from the method.
   * @throws IllegalArgumentException if the method name does not start with "get" or "is".
   */
  private String extractFieldName(Method method) {
    String methodName = method.getName();

    // The "get" prefix is checked first. For example, getOwnerName gives ownerName and isActive
    // gives active.
    if (methodName.startsWith(METHOD_GET_PREFIX)) {
      return Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4);
    } else if (methodName.startsWith(METHOD_IS_PREFIX)) {
      return Character.toLowerCase(methodName.charAt(2)) + methodName.substring(3);
    }

    throw new IllegalArgumentException("Method is not a getter: " + methodName);
  }

  @Override
  public T read(JsonReader in) {
    throw new UnsupportedOperationException(
        "CopilotPromptTypeAdapter should not be used to construct a class instance.");
  }
}
