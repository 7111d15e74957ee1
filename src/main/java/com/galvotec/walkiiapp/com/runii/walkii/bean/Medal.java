package com.galvotec.walkiiapp.com.runii.walkii.bean;

import java.io.Serializable;

/**
 * A medal an account holds, as the medal lists return it. record names the vendor whose mission
 * gave it (the vendor number as text), missionNo the mission.
 */
public class Medal implements Serializable {

	private int missionNo;

	/**
	 * "0" means the medal has no title.
	 */
	private String title;

	private String imageUrl;

	/**
	 * May be null.
	 */
	private String record;

	public Medal() {
	}

	public int getMissionNo() {
		return this.missionNo;
	}

	public String getTitle() {
		return this.title;
	}

	public String getImageUrl() {
		return this.imageUrl;
	}

	public String getRecord() {
		return this.record;
	}

}
