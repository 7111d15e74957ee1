/*
 * Serializable record for a Garmin connection, keyed by GarminConnectId. It stores a token and
 * secert pair, an authorized flag and activity figures: distance, calories, duration, start and
 * end location, and status. It also keeps its own copies of the account serial number and time
 * held in the key.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import java.util.Date;

public class GarminConnect implements java.io.Serializable {

	private GarminConnectId id;
	private String token;
	private String secert;
	private Boolean authorized;
	private Integer distance;
	private Integer calories;
	private Integer status;
	private String startLoc;
	private String endLoc;
	private Integer duration;
	private int accountSerialNo;
	private Date times;

	public GarminConnect() {
	}

	/**
	 * Unlike the full constructor, this one does not copy accountSerialNo and times from the id.
	 * They stay 0 and null until set.
	 */
	public GarminConnect(GarminConnectId id) {
		this.id = id;
	}

	/**
	 * Requires a non-null id, because it calls id.getAccountSerialNo() and id.getTimes(); a null
	 * id throws NullPointerException.
	 */
	public GarminConnect(GarminConnectId id, String token, String secert,
			Boolean authorized, Integer distance, Integer calories,
			Integer status, String startLoc, String endLoc, Integer duration) {
		this.id = id;
		this.token = token;
		this.secert = secert;
		this.authorized = authorized;
		this.distance = distance;
		this.calories = calories;
		this.status = status;
		this.startLoc = startLoc;
		this.endLoc = endLoc;
		this.duration = duration;
		// These copies are taken once. A later setId, setAccountSerialNo or setTimes changes one
		// side without the other, so the key and the copies can differ.
		this.accountSerialNo = this.id.getAccountSerialNo();
		this.times = this.id.getTimes();
	}

	public GarminConnectId getId() {
		return this.id;
	}

	public void setId(GarminConnectId id) {
		this.id = id;
	}

	public String getToken() {
		return this.token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSecert() {
		return this.secert;
	}

	public void setSecert(String secert) {
		this.secert = secert;
	}

	public Boolean getAuthorized() {
		return this.authorized;
	}

	public void setAuthorized(Boolean authorized) {
		this.authorized = authorized;
	}

	public Integer getDistance() {
		return this.distance;
	}

	public void setDistance(Integer distance) {
		this.distance = distance;
	}

	public Integer getCalories() {
		return this.calories;
	}

	public void setCalories(Integer calories) {
		this.calories = calories;
	}

	public Integer getStatus() {
		return this.status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getStartLoc() {
		return this.startLoc;
	}

	public void setStartLoc(String startLoc) {
		this.startLoc = startLoc;
	}

	public String getEndLoc() {
		return this.endLoc;
	}

	public void setEndLoc(String endLoc) {
		this.endLoc = endLoc;
	}

	public Integer getDuration() {
		return this.duration;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	public int getAccountSerialNo() {
		return this.accountSerialNo;
	}

	public void setAccountSerialNo(int accountSerialNo) {
		this.accountSerialNo = accountSerialNo;
	}
	public Date getTimes() {
		return this.times;
	}

	public void setTimes(Date times) {
		this.times = times;
	}
}
