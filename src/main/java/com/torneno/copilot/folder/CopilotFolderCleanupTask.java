/*
 * Deletes documents in the Copilot folder whose creation time is older than the configured maximum
 * age. run returns without work when the folder id is absent, and it logs any exception instead of
 * rethrowing it. deleteOldDocuments first gets the child ids to learn how many pages to fetch. It
 * then pages through the children oldest first, collects the ids of documents created before the
 * cutoff, and deletes them all in one call. The period and the maximum age are read from the
 * configuration each time they are needed.
 */
package com.torneno.copilot.folder;

import com.torneno.content.CleanupFolderTimerTask;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.content.exceptions.InvalidTypeMaskException;
import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

public final class CopilotFolderCleanupTask extends CleanupFolderTimerTask {

  static final ContentFilter FILTER = new ContentFilter(1);
  /**
   * The same filter is used for the child-id list and for every paged fetch, so the page offsets
   * match the count of children.
   */
  static final int BATCH_SIZE = 1000;

  private static final Logger LOG = Logger.getLogger(CopilotFolderCleanupTask.class);
  private final Supplier<ContentService> contentServiceSupplier;
  private final CopilotFolder folder;
  private final CopilotDocumentFolderConfiguration copilotDocumentFolderConfiguration;

  public CopilotFolderCleanupTask(
      Supplier<ContentService> contentServiceSupplier,
      CopilotFolder folder,
      CopilotDocumentFolderConfiguration copilotDocumentFolderConfiguration) {
    this.contentServiceSupplier = contentServiceSupplier;
    this.folder = folder;
    this.copilotDocumentFolderConfiguration = copilotDocumentFolderConfiguration;
  }

  public long getCleanupPeriodMs() {
    return copilotDocumentFolderConfiguration.getCleanupIntervalTimeMs();
  }

  public boolean enabled() {
    return true;
  }

  @Override
  public void run() {
    try {
      Optional<Long> folderIdOptional = folder.getIdIfExists();
      if (!folderIdOptional.isPresent()) {
        return;
      }
      Long folderId = folderIdOptional.get();
      // The current time is taken once, so every document is compared with the same cutoff.
      deleteOldDocuments(System.currentTimeMillis(), folderId);
    } catch (Exception e) {
      LOG.error("Exception in cleanup of Copilot Folder", e);
    }
  }

  private void deleteOldDocuments(long now, Long folderId)
      throws InvalidContentException,
          InvalidTypeMaskException,
          PrivilegeException,
          HasChildrenException {
    // The cutoff is now minus the maximum age. With the 30-day default it is 2,592,000,000 ms
    // before now, and only documents created strictly before it qualify.
    Timestamp timestampThreshold =
        new Timestamp(now - copilotDocumentFolderConfiguration.getMaxDocumentAge());

    Set<Long> idsToDelete = Sets.newHashSet();
    // Only the length of this array is used, to decide how many pages to fetch. For example, 2,500
    // children give offsets 0, 1000 and 2000.
    Long[] idsInFolder = contentServiceSupplier.get().getChildrenIds(folderId, FILTER, 0);

    for (int i = 0; i < idsInFolder.length; i += BATCH_SIZE) {
      ResultPage resultsPage =
          contentServiceSupplier
              .get()
              .getChildrenPaging(
                  folderId,
                  FILTER,
                  0,
                  i,
                  BATCH_SIZE,
                  ContentConstants.COLUMN_CREATED_TIMESTAMP,
                  Constants.SORT_ORDER_ASCENDING);
      Content[] docsPage = (Content[]) resultsPage.getResults();
      for (Content content : docsPage) {
        // Each page is sorted oldest first, so the first document at or after the cutoff, or a
        // null slot, ends the scan of that page. The outer loop still fetches the next page.
        if (content == null || !content.getCreatedTimestamp().before(timestampThreshold)) {
          break;
        }
        idsToDelete.add(content.getId());
      }
    }

    LOG.debug("The total number of document files to delete is " + idsToDelete.size());
    if (!idsToDelete.isEmpty()) {
      LOG.debug("The following document files are about to be deleted: " + idsToDelete);
    } else {
      LOG.debug(
          "There are no document files files older than "
              + TimeUnit.DAYS.convert(
                  copilotDocumentFolderConfiguration.getMaxDocumentAge(), TimeUnit.MILLISECONDS)
              + " day(s) to garbage collect");
    }

    // The delete call is skipped when nothing qualified.
    if (!idsToDelete.isEmpty()) {
      contentServiceSupplier.get().delete(idsToDelete.toArray(new Long[0]), Boolean.FALSE);
    }
  }
}
