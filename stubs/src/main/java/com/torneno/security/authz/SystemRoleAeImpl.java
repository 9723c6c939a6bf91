// Stand-in for the host platform's system roles, each with the id of its group.
package com.torneno.security.authz;

public enum SystemRoleAeImpl {
  DESIGNER(2L);

  private final Long groupId;

  SystemRoleAeImpl(Long groupId) {
    this.groupId = groupId;
  }

  public Long getGroupId() {
    return groupId;
  }
}
