/*
 * Key of a mission detail row: a mission number plus a category string, held in public fields.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import java.io.Serializable;

public class MissionDetailId implements Serializable {

	public Integer missionNo;
	public String category;
	
	public MissionDetailId() {
	
	}
}
