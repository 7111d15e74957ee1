/*
 * Public, mutable summary of one mission group; every number starts at 0, and GroupName starts as
 * a single space rather than empty.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

public class MissionGroupinfo implements java.io.Serializable {

	public int Status = 0;
	public int count = 0;
	public int duration = 0;
	public int distance = 0;
	public int stage = 0;
	public int GroupNo = 0;
	public int finishs = 0;
	public int calories = 0;
	public int score = 0;
	public String GroupName = " ";
	

	public MissionGroupinfo() {
	}

}
