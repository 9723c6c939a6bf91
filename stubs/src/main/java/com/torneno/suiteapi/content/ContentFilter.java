// Stand-in for the host platform's content type filter; the in-memory store lists every child.
package com.torneno.suiteapi.content;

public class ContentFilter {

  public ContentFilter(int typeMask) {
  }
}
