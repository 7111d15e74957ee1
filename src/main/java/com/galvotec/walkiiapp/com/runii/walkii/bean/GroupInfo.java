/*
 * Associates a group name with its GroupInfoId key (mission number plus group number). The
 * constructors let the name be given together with the key or left null.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

public class GroupInfo implements java.io.Serializable {

	private GroupInfoId id;
	private String groupName;

	public GroupInfo() {
	}

	public GroupInfo(GroupInfoId id) {
		this.id = id;
	}

	public GroupInfo(GroupInfoId id, String groupName) {
		this.id = id;
		this.groupName = groupName;
	}

	public GroupInfoId getId() {
		return this.id;
	}

	public void setId(GroupInfoId id) {
		this.id = id;
	}

	public String getGroupName() {
		return this.groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
}
