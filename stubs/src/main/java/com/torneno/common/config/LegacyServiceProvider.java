// Stand-in for the host platform's service provider bean; hands out the in-memory content store.
package com.torneno.common.config;

import com.torneno.content.ExtendedContentService;
import com.torneno.content.InMemoryContentService;

public class LegacyServiceProvider {

  public ExtendedContentService getExtendedContentService() {
    return InMemoryContentService.INSTANCE;
  }
}
