package com.galvotec.walkiiapp.com.runii.walkii.bean;

import java.io.Serializable;

/**
 * One follow relation between two accounts, keyed by FriendListId. The profile screen creates it
 * with status 1 and switches an existing one between 1 and 2.
 */
public class FriendList implements Serializable {

	private FriendListId id;

	private int status;

	public FriendList() {
	}

	public FriendListId getId() {
		return this.id;
	}

	public void setId(FriendListId id) {
		this.id = id;
	}

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}
