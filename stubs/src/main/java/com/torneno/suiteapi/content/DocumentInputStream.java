// Stand-in for the host platform's stream over a stored document's bytes.
package com.torneno.suiteapi.content;

import java.io.FilterInputStream;
import java.io.InputStream;

public class DocumentInputStream extends FilterInputStream {

  public DocumentInputStream(InputStream in) {
    super(in);
  }
}
