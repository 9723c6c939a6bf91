// Stand-in for the host platform's content store: folders and documents held in this process's
// memory, one store for the whole process.
package com.torneno.content;

import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.DocumentInputStream;
import com.torneno.suiteapi.content.Folder;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class InMemoryContentService implements ExtendedContentService {

  public static final InMemoryContentService INSTANCE = new InMemoryContentService();

  private final Map<Long, Content> contents = new LinkedHashMap<>();
  private final Map<Long, byte[]> documentBytes = new HashMap<>();
  private final Map<Long, Map<String, Set<Long>>> groupsInRoles = new HashMap<>();
  private long nextId = ContentConstants.KNOWLEDGE_ROOT + 1;

  private InMemoryContentService() {
    Folder root = new Folder();
    root.setId(ContentConstants.KNOWLEDGE_ROOT);
    root.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));
    contents.put(root.getId(), root);
  }

  @Override
  public synchronized Long getIdByUuid(String uuid) {
    return contents.values().stream()
        .filter(content -> uuid.equals(content.getUuid()))
        .map(Content::getId)
        .findFirst()
        .orElse(null);
  }

  @Override
  public synchronized Long create(Content content, Integer unique) throws InvalidContentException {
    find(content.getParent());
    content.setId(nextId++);
    if (content.getCreatedTimestamp() == null) {
      content.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));
    }
    contents.put(content.getId(), content);
    return content.getId();
  }

  @Override
  public synchronized void addGroupInRole(Long contentId, String role, Long groupId)
      throws InvalidContentException {
    find(contentId);
    groupsInRoles.computeIfAbsent(contentId, id -> new HashMap<>())
        .computeIfAbsent(role, r -> new HashSet<>())
        .add(groupId);
  }

  /**
   * Filter and status are ignored here, so children of every type and state come back, unlike the
   * platform's service, which narrows by them.
   */
  @Override
  public synchronized Long[] getChildrenIds(Long parentId, ContentFilter filter, Integer status)
      throws InvalidContentException {
    return children(parentId).stream().map(Content::getId).toArray(Long[]::new);
  }

  /**
   * Filter, status and sort column are ignored here and children are always ordered by creation
   * time, whereas the platform's service honours them.
   */
  @Override
  public synchronized ResultPage getChildrenPaging(Long parentId, ContentFilter filter,
      Integer status, int startIndex, int batchSize, Integer sortColumn, Integer sortOrder)
      throws InvalidContentException {
    Comparator<Content> byCreated = Comparator.comparing(Content::getCreatedTimestamp);
    return new ResultPage(children(parentId).stream()
        .sorted(Constants.SORT_ORDER_ASCENDING.equals(sortOrder) ? byCreated : byCreated.reversed())
        .skip(startIndex)
        .limit(batchSize)
        .toArray(Content[]::new));
  }

  @Override
  public synchronized void delete(Long[] ids, Boolean deleteChildren)
      throws InvalidContentException, HasChildrenException {
    for (Long id : ids) {
      find(id);
      if (!deleteChildren && !children(id).isEmpty()) {
        throw new HasChildrenException("Content " + id + " has children");
      }
    }
    for (Long id : ids) {
      for (Content child : children(id)) {
        delete(new Long[] {child.getId()}, true);
      }
      contents.remove(id);
      documentBytes.remove(id);
      groupsInRoles.remove(id);
    }
  }

  @Override
  public synchronized DocumentInputStream getDocumentInputStream(long documentId)
      throws InvalidContentException {
    byte[] bytes = documentBytes.get(documentId);
    if (bytes == null) {
      throw new InvalidContentException("No document with id " + documentId);
    }
    return new DocumentInputStream(new ByteArrayInputStream(bytes));
  }

  @Override
  public synchronized Long createDocument(Long folderId, String name, byte[] bytes)
      throws InvalidContentException {
    Content document = new Content();
    document.setName(name);
    document.setParent(folderId);
    Long id = create(document, ContentConstants.UNIQUE_NONE);
    documentBytes.put(id, bytes.clone());
    return id;
  }

  private Content find(Long id) throws InvalidContentException {
    Content content = contents.get(id);
    if (content == null) {
      throw new InvalidContentException("No content with id " + id);
    }
    return content;
  }

  private List<Content> children(Long parentId) throws InvalidContentException {
    find(parentId);
    return contents.values().stream()
        .filter(content -> parentId.equals(content.getParent()))
        .collect(Collectors.toList());
  }
}
