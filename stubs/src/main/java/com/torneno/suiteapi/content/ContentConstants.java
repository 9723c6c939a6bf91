// Stand-in for the host platform's content constants.
package com.torneno.suiteapi.content;

public final class ContentConstants {
  private ContentConstants() {}

  /** The id of the root folder that system folders are created under. */
  public static final Long KNOWLEDGE_ROOT = 1L;
  /** No name-uniqueness rule on create. */
  public static final Integer UNIQUE_NONE = 0;
  public static final Integer COLUMN_CREATED_TIMESTAMP = 1;
}
