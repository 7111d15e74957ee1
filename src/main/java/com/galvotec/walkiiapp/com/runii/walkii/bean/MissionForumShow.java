/*
 * Read-only display view of a forum post. It holds the post key, message, time, poster image and
 * name, type and poster serial number, all set once by the constructor.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import java.util.Date;

public class MissionForumShow implements java.io.Serializable {

	private MissionForumId id;
	private String message;
	private Date postTime;
	private String image;
	private String name;
	private int type;
	private int accountSerialNo;
	public MissionForumShow() {
	}

	/**
	 * serial and type are unboxed into int fields, so passing null for either throws
	 * NullPointerException.
	 */
	public MissionForumShow(MissionForumId id, String message, Date postTime, String image, String name,Integer serial,Integer type) {
		
		this.message = message;
		this.postTime = postTime;
		this.id = id;
		this.image = image;
		this.name = name;
		this.type = type;
		this.accountSerialNo = serial;
	}
	
	public Integer getType() {
		return this.type;
	}
	
	// Property accessors

	public String getImage() {
		return this.image;
	}

	public String getMessage() {
		return this.message;
	}
	
	public String getName(){
		return this.name;
	}

	public Date getPostTime() {
		return this.postTime;
	}

}
