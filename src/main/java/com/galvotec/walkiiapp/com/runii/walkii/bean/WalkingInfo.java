/*
 * Serializable record of one walk, keyed by a WalkingInfoId. It holds distance, calories,
 * duration, start and end location text, and mission and group numbers. Every numeric field is a
 * boxed Integer and may be null. Key equality comes from WalkingInfoId, while this class keeps
 * Object identity.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

public class WalkingInfo implements java.io.Serializable {

    // Fields

    private WalkingInfoId id;
    private Integer distance;
    private Integer calories;
    private String startLoc;
    private String endLoc;
    private Integer duration;
    private Integer missionNo;
    private Integer groupNo;
    // Constructors

    /** default constructor */
    public WalkingInfo() {
    }

    /** minimal constructor */
    public WalkingInfo(WalkingInfoId id) {
        // Every data field stays null, so callers that unbox getDistance or similar getters must
        // handle null.
        this.id = id;
    }

        /** full constructor */
    public WalkingInfo(WalkingInfoId id, Integer distance, Integer calories, String startLoc, String endLoc , Integer duration, Integer missionNo, Integer groupNo) {
        // The parameter order is id, distance, calories, startLoc, endLoc, duration, missionNo,
        // groupNo. Swapping adjacent Integer arguments compiles without any warning.
        this.id = id;
        this.distance = distance;
        this.calories = calories;
        this.startLoc = startLoc;
        this.endLoc = endLoc;
        this.duration = duration;
        this.missionNo = missionNo;
        this.groupNo = groupNo;
    }

    // Property accessors

    public WalkingInfoId getId() {
        return this.id;
    }

    /**
     * The id object is held by reference, so later changes to its identification or times also
     * change this record's key.
     */
    public void setId(WalkingInfoId id) {
        this.id = id;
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

    public Integer getMissionNo() {
        return this.missionNo;
    }

    public void setMissionNo(Integer missionNo) {
        this.missionNo = missionNo;
    }

    public Integer getGroupNo() {
        return this.groupNo;
    }

    public void setGroupNo(Integer groupNo) {
        this.groupNo = groupNo;
    }

}
