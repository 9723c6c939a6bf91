// Stand-in for the host platform's content service with document bytes.
package com.torneno.content;

import com.torneno.suiteapi.common.exceptions.AppianStorageException;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.DocumentInputStream;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;

public interface ExtendedContentService extends ContentService {

  DocumentInputStream getDocumentInputStream(long documentId)
      throws InvalidContentException, AppianStorageException;

  /** How the host stores an uploaded document in a folder; gives the new document's id. */
  Long createDocument(Long folderId, String name, byte[] bytes) throws InvalidContentException;
}
