package com.galvotec.walkiiapp.com.runii.walkii.bean;

import java.io.Serializable;

/**
 * Membership of an account in a vendor (group), keyed by VendorshipId. groupNo is the team the
 * member belongs to; status, distance, calories, duration and exp are the member's figures the
 * vendor's score page receives as p1 to p5.
 */
public class Vendorship implements Serializable {

	private VendorshipId id;
	private int groupNo;
	private int status;
	private int distance;
	private int calories;
	private int duration;
	private int exp;

	public Vendorship() {
	}

	public VendorshipId getId() {
		return this.id;
	}

	public void setId(VendorshipId id) {
		this.id = id;
	}

	public int getGroupNo() {
		return this.groupNo;
	}

	public void setGroupNo(int groupNo) {
		this.groupNo = groupNo;
	}

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getDistance() {
		return this.distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getCalories() {
		return this.calories;
	}

	public void setCalories(int calories) {
		this.calories = calories;
	}

	public int getDuration() {
		return this.duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getExp() {
		return this.exp;
	}

	public void setExp(int exp) {
		this.exp = exp;
	}

}
