// Stand-in for the host platform's content item (a document unless it is a Folder).
package com.torneno.suiteapi.content;

import java.sql.Timestamp;

public class Content {

  private Long id;
  private String name;
  private Long parent;
  private String uuid;
  private int security;
  private Timestamp createdTimestamp;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Long getParent() {
    return parent;
  }

  public void setParent(Long parent) {
    this.parent = parent;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  /** Security flags as bits. */
  public void setSecurity(int security) {
    this.security = security;
  }

  public void removeSecurity(int security) {
    this.security &= ~security;
  }

  public Timestamp getCreatedTimestamp() {
    return createdTimestamp;
  }

  public void setCreatedTimestamp(Timestamp createdTimestamp) {
    this.createdTimestamp = createdTimestamp;
  }
}
