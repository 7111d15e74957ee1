/*
 * Serializable achievement record keyed by an AchievementsId, which pairs an account serial number
 * with a time. initAchieve fills default values and builds an id only when none exists, using
 * GMTTransfer's date and the stored account's serial number. Two helpers reuse generic fields for
 * specific kinds of achievement. The exercise helper and the picture-score helper both put a
 * number in distance and text in title, so what those fields mean depends on which helper filled
 * them.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import android.content.Context;

import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;

import java.io.Serializable;

public class Achievements implements Serializable {

    private AchievementsId id;
    private int achievementNo;
    private Integer missionNo;
    private Integer type;
    private String title;
    private Integer distance;
    private Integer duration;
    private String location;
    private String record;
    private String note;
    private Integer heart;
    private String imageUrl;
    private Boolean authority;

    public Achievements() {
    }

    /**
     * Call after the no-argument constructor. An id that is already set is kept, while every other
     * field is overwritten; for example, missionNo 7 leaves type 4, distance 0, note "" and
     * authority true.
     */
    public void initAchieve(int missionNo,Context context){
        Account account = new Account();
        if(this.id == null)
        {      this.id =  new AchievementsId();
            this.id.setTimes(GMTTransfer.setGMTdate(0));
            // getLocAccount also replaces the shared Account instance with the stored one, so this
            // call refreshes what Account.getInstance returns.
            this.id.setAccountSerialNo(account.getLocAccount(context).getSerialNo());
        }
        this.achievementNo = 0;
        this.missionNo = missionNo;
        this.type = 4;
        this.title = "";
        this.distance = 0;
        this.duration = 0;
        this.location = null;
        this.record = null;
        this.heart = 0;
        this.note = "";
        this.imageUrl = null;
        this.authority = true;
    }

    public Achievements(AchievementsId id, int achievementNo, String imageUrl) {
        this.id = id;
        this.achievementNo = achievementNo;
        this.imageUrl = imageUrl;
    }

    public Achievements(AchievementsId id, int achievementNo, Integer missionNo, Integer type, String title, Integer distance, Integer duration, String location, String record, String note, Integer heart, String imageUrl, Boolean authority) {
        this.id = id;
        this.achievementNo = achievementNo;
        this.missionNo = missionNo;
        this.type = type;
        this.title = title;
        this.distance = distance;
        this.duration = duration;
        this.location = location;
        this.record = record;
        this.note = note;
        this.heart = heart;
        this.imageUrl = imageUrl;
        this.authority = authority;
    }

    public AchievementsId getId() {
        return id;
    }

    public void setId(AchievementsId id) {
        this.id = id;
    }

    public int getAchievementNo() {
        return achievementNo;
    }

    public void setAchievementNo(int achievementNo) {
        this.achievementNo = achievementNo;
    }

    public Integer getMissionNo() {
        return missionNo;
    }

    public void setMissionNo(Integer missionNo) {
        this.missionNo = missionNo;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getDistance() {
        return distance;
    }

    public void setDistance(Integer distance) {
        this.distance = distance;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getRecord() {
        return record;
    }

    public void setRecord(String record) {
        this.record = record;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Integer getHeart() {
        return heart;
    }

    public void setHeart(Integer heart) {
        this.heart = heart;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Boolean getAuthority() {
        return authority;
    }

    public void setAuthority(Boolean authority) {
        this.authority = authority;
    }

    /**
     * Public constants with the values 1 and 0; nothing in this class reads them.
     */
    public static final int ADD_LIKE = 1;
    public static final int DELETE_LIKE = 0;

    // kcal is stored in the distance field
    public void setDataWithExerciseMission(int kcal, int duration, String briefing) {
        this.duration=duration;
        this.distance=kcal;
        this.title=briefing;
    }

    /**
     * Reads distance, so after setDataWithPicScore it returns the score; unboxing throws
     * NullPointerException if distance was never set.
     */
    public int getExerciseKcal(){
        return this.distance;
    }

    /**
     * Puts the score in distance and the address in title, the same fields the exercise helper
     * uses for kcal and briefing.
     */
    public void setDataWithPicScore(int duration, int score, String Address) {
        this.duration=duration;
        this.title=Address;
        this.distance = score;

    }
}
