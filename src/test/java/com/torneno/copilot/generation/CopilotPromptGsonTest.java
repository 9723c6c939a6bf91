/*
 * Checks CopilotPromptGson.toJson against exact JSON strings built from annotated fixture classes
 * and a Configuration record. Each test builds a fixture graph, picks which getters each class may
 * show, and compares the whole output, so key order matters. The expected strings list entries
 * alphabetically, typeInfo among them, with extra-producer output after. The cases cover per-field
 * metadata, filtering by configuration, reference cycles, a clean start after a getter threw, and
 * unwrapping of Hibernate proxies.
 */
package com.torneno.copilot.generation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import com.torneno.copilot.annotation.CopilotClass;
import com.torneno.copilot.annotation.CopilotField;
import com.google.gson.JsonIOException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.junit.jupiter.api.Test;

class CopilotPromptGsonTest {

  /**
   * Components are named after the interface's getters so that the record's generated accessors
   * implement CopilotPromptDataConfiguration. A class absent from the first map shows all its
   * annotated getters, as ALL does, while an empty set makes that class write as null.
   */
  record Configuration(
      Map<Class<?>, Set<String>> getSelectedFieldsPerClass,
      Map<Class<?>, CopilotPromptExtraContentProducer<?>> getExtraContentProducers,
      boolean isCopilotDescriptionIncluded,
      boolean isValidValuesIncluded) implements CopilotPromptDataConfiguration {}

  private static final Configuration ALL = new Configuration(Map.of(), Map.of(), true, true);

  enum Status { OPEN, CLOSED }

  @CopilotClass(name = "Order", description = "A customer order")
  public static class Order {
    /**
     * Not final so that tests can swap in a proxy or set it to null.
     */
    Customer customer = new Customer();
    /**
     * Filled only by breaksReferenceCycles; empty elsewhere, which writes as [].
     */
    final List<Order> related = new ArrayList<>();

    @CopilotField(description = "The order number")
    public String getNumber() {
      return "A-1";
    }

    @CopilotField(name = "state", validValues = {"open", "closed"})
    public Status getStatus() {
      return Status.OPEN;
    }

    /**
     * No validValues given, so the expected output lists the enum constants OPEN and CLOSED
     * instead.
     */
    @CopilotField
    public Status getPreviousStatus() {
      return Status.CLOSED;
    }

    @CopilotField
    public boolean isPaid() {
      return true;
    }

    /**
     * Returns null, and the expected output has no note entry at all.
     */
    @CopilotField
    public String getNote() {
      return null;
    }

    public String getInternalCode() {
      return "hidden";
    }

    /**
     * Returns the object being written; no expected output contains a self entry, whether or not
     * it is selected.
     */
    @CopilotField
    public Order getSelf() {
      return this;
    }

    @CopilotField
    public Customer getCustomer() {
      return customer;
    }

    @CopilotField
    public Address getAddress() {
      return new Address();
    }

    @CopilotField(checkCircularReference = true)
    public List<Order> getRelated() {
      return related;
    }
  }

  @CopilotClass(description = "Who ordered")
  public static class Customer {
    Order lastOrder;

    @CopilotField
    public String getName() {
      return "Ada";
    }

    @CopilotField
    public Order getLastOrder() {
      return lastOrder;
    }

    /**
     * Flagged, and returns the same order as getLastOrder: in breaksReferenceCycles this entry
     * vanishes while lastOrder stays as an empty {}.
     */
    @CopilotField(checkCircularReference = true)
    public Order getFirstOrder() {
      return lastOrder;
    }
  }

  /**
   * Unannotated, so it is written from its fields as a bare object, with no typeInfo and no
   * per-field value wrappers.
   */
  public static class Address {
    String city = "Oslo";
  }

  @Test
  void writesAnnotatedGettersWithTheirMetadata() {
    // Customer's typeInfo name comes from the class, since its @CopilotClass gives none; its null
    // lastOrder and firstOrder are left out.
    assertEquals("{\"address\":{\"value\":{\"city\":\"Oslo\"}},"
            + "\"customer\":{\"value\":{\"name\":{\"value\":\"Ada\"},\"typeInfo\":{\"description\":\"Who ordered\",\"name\":\"Customer\"}}},"
            + "\"number\":{\"description\":\"The order number\",\"value\":\"A-1\"},"
            + "\"paid\":{\"value\":true},"
            + "\"previousStatus\":{\"validValues\":[\"OPEN\",\"CLOSED\"],\"value\":\"CLOSED\"},"
            + "\"related\":{\"value\":[]},"
            + "\"state\":{\"validValues\":[\"open\",\"closed\"],\"value\":\"OPEN\"},"
            + "\"typeInfo\":{\"description\":\"A customer order\",\"name\":\"Order\"}}",
        CopilotPromptGson.toJson(new Order(), ALL));
  }

  @Test
  void followsTheConfiguration() {
    // Writes a raw name/value pair, which shows up after typeInfo at the very end.
    CopilotPromptExtraContentProducer<Order> producer = (out, order) -> out.name("extra").value(order.getNumber());
    Configuration configuration = new Configuration(
        Map.of(Order.class, Set.of("getNumber", "getStatus", "getCustomer"), Customer.class, Set.of()),
        Map.of(Order.class, producer), false, false);

    // Customer has an empty selection, so it writes as null and its field entry keeps no value;
    // descriptions and validValues are switched off.
    assertEquals("{\"customer\":{},\"number\":{\"value\":\"A-1\"},\"state\":{\"value\":\"OPEN\"},"
            + "\"typeInfo\":{\"name\":\"Order\"},\"extra\":\"A-1\"}",
        CopilotPromptGson.toJson(new Order(), configuration));
    assertEquals("null", CopilotPromptGson.toJson(new Customer(), configuration));
  }

  @Test
  void breaksReferenceCycles() {
    Order order = new Order();
    Order other = new Order();
    other.customer = null;
    // The list holds the order itself, which the flagged getter drops, and other, which is
    // written.
    order.related.add(order);
    order.related.add(other);
    // Closes the cycle order to customer and back to order.
    order.customer.lastOrder = order;
    Configuration configuration = new Configuration(
        Map.of(Order.class, Set.of("getSelf", "getCustomer", "getRelated")), Map.of(), false, false);

    assertEquals("{\"customer\":{\"value\":{\"lastOrder\":{},\"name\":{\"value\":\"Ada\"},\"typeInfo\":{\"name\":\"Customer\"}}},"
            + "\"related\":{\"value\":[{\"related\":{\"value\":[]},\"typeInfo\":{\"name\":\"Order\"}}]},"
            + "\"typeInfo\":{\"name\":\"Order\"}}",
        CopilotPromptGson.toJson(order, configuration));
  }

  /** Equal to any other Changing until its getter has run, and then to nothing, itself included. */
  @CopilotClass
  public static class Changing {
    boolean written;

    @CopilotField
    public String getValue() {
      if (written) {
        throw new IllegalStateException("already written");
      }
      written = true;
      return "v";
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof Changing && !written;
    }

    @Override
    public int hashCode() {
      return 0;
    }
  }

  @Test
  void startsCleanAfterACallThatThrew() {
    Changing left = new Changing();
    // Already marked as written, so its getter throws and the call fails with JsonIOException.
    left.written = true;
    assertThrows(JsonIOException.class, () -> CopilotPromptGson.toJson(left, ALL));

    // A fresh Changing equals left (hash 0, getter not yet run), so any equals-based record of
    // left kept after the failed call would make this one look already in progress; the full
    // output shows none was kept.
    assertEquals("{\"typeInfo\":{\"name\":\"Changing\"},\"value\":{\"value\":\"v\"}}",
        CopilotPromptGson.toJson(new Changing(), ALL));
  }

  @Test
  void writesAHibernateProxyAsItsEntity() {
    Customer entity = new Customer();
    // A Mockito subclass of Customer that is also a HibernateProxy; its own getName would answer
    // null.
    Customer proxy = mock(Customer.class, withSettings().extraInterfaces(HibernateProxy.class));
    LazyInitializer initializer = mock(LazyInitializer.class);
    when(initializer.getImplementation()).thenReturn(entity);
    when(((HibernateProxy) proxy).getHibernateLazyInitializer()).thenReturn(initializer);
    // Stubbed because a mock otherwise answers null for this call.
    when(((HibernateProxy) proxy).asHibernateProxy()).thenReturn((HibernateProxy) proxy);
    Order order = new Order();
    order.customer = proxy;
    Configuration configuration = new Configuration(
        Map.of(Order.class, Set.of("getCustomer"), Customer.class, Set.of("getName")), Map.of(), false, false);

    String customer = "{\"name\":{\"value\":\"Ada\"},\"typeInfo\":{\"name\":\"Customer\"}}";
    // Name Ada and typeInfo Customer can only come from the entity behind the initializer, not
    // from the mock.
    assertEquals(customer, CopilotPromptGson.toJson(proxy, configuration));
    assertEquals("{\"customer\":{\"value\":" + customer + "},\"typeInfo\":{\"name\":\"Order\"}}",
        CopilotPromptGson.toJson(order, configuration));
  }
}
