/*
 * Resolves the id of the system Copilot knowledge folder when the object is built, by looking it
 * up by its fixed UUID. If the lookup returns null, the folder is created under the knowledge
 * root. A failed creation is logged and leaves the id null instead of failing construction. In
 * that case getId returns null and getIdIfExists returns an empty Optional, which the cleanup task
 * uses to skip its run.
 */
package com.torneno.copilot.folder;

import com.torneno.security.authz.SystemRoleAeImpl;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.Folder;
import com.torneno.suiteapi.knowledge.KnowledgeFolder;

import java.util.Optional;

import org.apache.log4j.Logger;

public class CopilotFolder {

  private static final Logger LOG = Logger.getLogger(CopilotFolder.class);

  private final Long copilotFolderId;

  public CopilotFolder(ContentService contentService) {
    Long copilotFolderId = contentService.getIdByUuid("SYSTEM_FOLDER_COPILOT");

    if (copilotFolderId == null) {
      try {
        // Creation is tried only when the lookup found nothing, so an existing folder is not
        // created a second time.
        copilotFolderId = createCopilotFolder(contentService);
      } catch (Exception e) {
        LOG.error("Error creating system Copilot folder: ", e);
      }
    }

    this.copilotFolderId = copilotFolderId;
  }

  public Long getId() {
    return copilotFolderId;
  }

  public Optional<Long> getIdIfExists() {
    return Optional.ofNullable(copilotFolderId);
  }

  private Long createCopilotFolder(ContentService contentService) throws Exception {
    Folder copilotFolder = new KnowledgeFolder();
    copilotFolder.setName("###SYSTEM_COPILOT_FOLDER");
    copilotFolder.setParent(ContentConstants.KNOWLEDGE_ROOT);
    copilotFolder.setSecurity(1);
    copilotFolder.removeSecurity(14);
    copilotFolder.setUuid("SYSTEM_FOLDER_COPILOT");
    // The UUID set above is the one the constructor looks up, so later constructions find this
    // folder. After creation, the designer system group is added to the folder's authors role.
    Long contentId = contentService.create(copilotFolder, ContentConstants.UNIQUE_NONE);
    contentService.addGroupInRole(
        contentId, "authors", SystemRoleAeImpl.DESIGNER.getGroupId());
    return contentId;
  }
}
