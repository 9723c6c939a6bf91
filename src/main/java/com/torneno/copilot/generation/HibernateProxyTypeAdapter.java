package com.torneno.copilot.generation;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;

import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;

/**
 * This class extends {@link TypeAdapter} to handle Hibernate proxies properly. It unwraps Hibernate
 * proxies and delegates the serialization to the appropriate type adapter for the unwrapped object.
 *
 * @param <T> the type of the unwrapped object.
 */
@SuppressFBWarnings(
    value = "EI_EXPOSE_REP2")
public class HibernateProxyTypeAdapter<T> extends TypeAdapter<HibernateProxy> {
  /**
   * This adapter is created only for proxy types. The adapter for the real class is resolved again
   * on each write instead of being cached by Gson.
   */
  private final Gson gson;
  private final CopilotPromptTypeAdapterFactory adapterFactory;

  /**
   * Constructs a new {@code HibernateProxyTypeAdapter}.
   *
   * @param gson the Gson instance used for JSON serialization.
   * @param adapterFactory the adapter factory for determining which adapter to delegate to for the
   *     unwrapped object.
   */
  public HibernateProxyTypeAdapter(
      Gson gson, CopilotPromptTypeAdapterFactory adapterFactory) {
    this.gson = gson;
    this.adapterFactory = adapterFactory;
  }

  /**
   * Serializes the provided {@link HibernateProxy} into the given {@link JsonWriter}.
   *
   * <p>This method unwraps the Hibernate proxy and then determines the appropriate type adapter for
   * the underlying object. It delegates the actual serialization of the unwrapped object to the
   * adapter found within {@link CopilotPromptTypeAdapterFactory}, or to Gson's default handling if
   * the unwrapped class is not a Copilot class.
   *
   * @param out the {@code JsonWriter} used to write JSON data.
   * @param value the Hibernate proxy instance.
   * @throws IOException if an I/O error occurs while writing JSON data.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void write(final JsonWriter out, HibernateProxy value) throws IOException {
    // Hibernate.unproxy initializes an uninitialized proxy, so this call may load the entity.
    final T unproxiedValue = (T) Hibernate.unproxy(value);
    // The factory is asked directly with the real class, so the CopilotClass annotation and
    // selected-field rules apply to the entity rather than the proxy subclass.
    TypeAdapter<T> typeAdapter =
        adapterFactory.createTypeAdapterForUnwrappedType(
            gson, (Class<? super T>) unproxiedValue.getClass());
    if (typeAdapter == null) {
      // Not a Copilot class, so use Gson's default serialization
      gson.toJson(unproxiedValue, unproxiedValue.getClass(), out);
      return;
    }
    typeAdapter.write(out, unproxiedValue);
  }

  /**
   * Not supported. This adapter is intended only for serialization.
   *
   * @throws UnsupportedOperationException always.
   */
  @Override
  public HibernateProxy read(JsonReader in) throws IOException {
    throw new UnsupportedOperationException(
        "HibernateProxyTypeAdapter should not be used to deserialize instances.");
  }
}
