// Stand-in for the host platform's service locator; hands out the in-memory content store.
package com.torneno.suiteapi.common;

import com.torneno.content.InMemoryContentService;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.content.ContentService;

public final class ServiceLocator {
  private ServiceLocator() {}

  public static ContentService getContentService(ServiceContext serviceContext) {
    return InMemoryContentService.INSTANCE;
  }
}
