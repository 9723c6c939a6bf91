/*
 * Reads the Copilot folder cleanup settings from the conf.copilot.folder bundle as durations in
 * milliseconds. The defaults are a cleanup interval of 86,400,000 ms (one day) and a maximum
 * document age of 2,592,000,000 ms (30 days).
 */
package com.torneno.copilot.folder;

import com.torneno.common.config.AbstractConfiguration;
import com.atlassian.core.util.DateUtils;

import java.util.concurrent.TimeUnit;

public class CopilotDocumentFolderConfiguration extends AbstractConfiguration {

  private static final String RESOURCE_BUNDLE = "conf.copilot.folder";

  public CopilotDocumentFolderConfiguration() {
    super(RESOURCE_BUNDLE);
  }

  public Long getCleanupIntervalTimeMs() {
    return getDuration("cleanupInterval", DateUtils.Duration.HOUR, TimeUnit.DAYS.toMillis(1));
  }

  public Long getMaxDocumentAge() {
    return getDuration("maxDocumentAge", DateUtils.Duration.HOUR, TimeUnit.DAYS.toMillis(30));
  }
}
