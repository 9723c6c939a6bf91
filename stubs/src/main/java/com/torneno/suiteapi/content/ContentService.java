// Stand-in for the host platform's content service: the calls the plug-in makes on folders and
// documents.
package com.torneno.suiteapi.content;

import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.content.exceptions.InvalidTypeMaskException;

public interface ContentService {

  /** The id of the content with this UUID, or null. */
  Long getIdByUuid(String uuid);

  /** Stores the content under a new id, stamping its created time unless it is set. */
  Long create(Content content, Integer unique) throws InvalidContentException, PrivilegeException;

  void addGroupInRole(Long contentId, String role, Long groupId) throws InvalidContentException;

  Long[] getChildrenIds(Long parentId, ContentFilter filter, Integer status)
      throws InvalidContentException, InvalidTypeMaskException, PrivilegeException;

  /** A page of the children, ordered by created time; getResults() is a Content[]. */
  ResultPage getChildrenPaging(Long parentId, ContentFilter filter, Integer status, int startIndex,
      int batchSize, Integer sortColumn, Integer sortOrder)
      throws InvalidContentException, InvalidTypeMaskException, PrivilegeException;

  /** Deletes the contents; one with children only when deleteChildren is true. */
  void delete(Long[] ids, Boolean deleteChildren)
      throws InvalidContentException, PrivilegeException, HasChildrenException;
}
