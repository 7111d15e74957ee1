/*
 * Serializable record of one exercise session, keyed by a RunningInfoId of identification and
 * time. It holds distance, calories, a success flag, start and end location strings, duration,
 * mission number, group number and score. Every value is boxed, so anything a constructor or
 * setter has not supplied stays null, and callers must check before unboxing. The class defines no
 * equals or hashCode, so two records compare by identity; matching by key goes through getId and
 * RunningInfoId.equals.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import java.io.Serializable;

public class RunningInfo implements Serializable {

    // Fields

    private RunningInfoId id;

    private Integer distance;

    private Integer calories;

    private Boolean success;

    private String startLoc;

    private String endLoc;

    private Integer duration;

    private Integer missionNo;

    private Integer groupNo;

    private Integer score;


    // Constructors

    /** default constructor */
    public RunningInfo() {
    }

    /** minimal constructor */
    public RunningInfo(RunningInfoId id) {
        // Sets only the key. All measured values stay null until their setters run.
        this.id = id;
    }

    /** full constructor */
    public RunningInfo(RunningInfoId id, Integer distance, Integer calories, Boolean success, String startLoc, String endLoc, Integer duration, Integer missionNo, Integer groupNo, Integer score) {
        // Assigns every argument as given, with no range or null checks, so a null or negative
        // value is stored unchanged.
        this.id = id;
        this.distance = distance;
        this.calories = calories;
        this.success = success;
        this.startLoc = startLoc;
        this.endLoc = endLoc;
        this.duration = duration;
        this.missionNo = missionNo;
        this.groupNo = groupNo;
        this.score = score;
    }


    // Property accessors

    public RunningInfoId getId() {
        // Returns the stored key object itself, so changes made through its setters alter this
        // record's key.
        return this.id;
    }

    public void setId(RunningInfoId id) {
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

    public void setCalories(Integer calories){
        this.calories = calories;
    }

    public Boolean getSuccess() {
        return this.success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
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


    public Integer getDuration(){
        return duration;
    }

    public void setDuration(Integer duration){
        this.duration = duration;
    }

    public Integer getMissionNo(){
        return missionNo;
    }

    public void setMissionNo(Integer missionNo){
        this.missionNo = missionNo;
    }

    public Integer getGroupNo(){
        return groupNo;
    }

    public void setGroupNo(Integer groupNo){
        this.groupNo = groupNo;
    }

    public Integer getScore(){
        return score;
    }

    public void setScore(Integer score){
        this.score = score;
    }
}
