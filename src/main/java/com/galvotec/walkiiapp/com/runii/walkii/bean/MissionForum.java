/*
 * One forum post for a mission, keyed by MissionForumId, with the poster's serial number, the
 * message text, the post time and an int type.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import com.galvotec.walkiiapp.com.rinnii.walk.tool.InjectionFilter;

import java.util.Date;

public class MissionForum implements java.io.Serializable {

	private MissionForumId id;
	private Integer accountSerialNo;
	private String message;
	private Date postTime;
	private int type;
	public MissionForum() {
	}

	public MissionForum(MissionForumId id) {
		this.id = id;
	}

	public MissionForum(MissionForumId id, Integer accountSerialNo,
			String message, Date postTime, Integer type) {
		this.id = id;
		this.accountSerialNo = accountSerialNo;
		// The constructor stores message as given; only setMessage passes it through
		// InjectionFilter.
		this.message = message;
		this.postTime = postTime;
		this.type = type;
	}
	
	/**
	 * Unboxes into an int field, so a null type throws NullPointerException; the full constructor
	 * behaves the same way.
	 */
	public void setType(Integer type){
		this.type = type;
	}

	public MissionForumId getId() {
		return this.id;
	}

	public void setId(MissionForumId id) {
		this.id = id;
	}

	public Integer getAccountSerialNo() {
		return this.accountSerialNo;
	}

	public void setAccountSerialNo(Integer accountSerialNo) {
		this.accountSerialNo = accountSerialNo;
	}

	public String getMessage() {
		return this.message;
	}

	public void setMessage(String message) {
		// A new filter instance is created on each call.
		this.message = new InjectionFilter().filter(message);
	}

	public Date getPostTime() {
		return this.postTime;
	}

	public void setPostTime(Date postTime) {
		this.postTime = postTime;
	}

}
