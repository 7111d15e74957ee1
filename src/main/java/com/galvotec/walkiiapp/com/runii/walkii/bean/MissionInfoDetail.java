/*
 * Holds one detail entry under a mission, keyed by mission number, account serial number and
 * sequence number. It has three numeric slots: a Float distance, an Integer duration and a Float
 * calories. Each mission-specific setter fills these slots in its own layout, and the matching
 * getters read them back. The entry also keeps a source code, a finish time, and the local offset
 * from GMT in whole hours. That offset is recomputed by the no-arg constructor,
 * initMissionInfoDetail and init. initMissionInfoDetail also builds the key from the account
 * stored for the given Context when no key exists yet.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import android.content.Context;

import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MissionInfoDetail implements Serializable {
    /**
     * distance, calories and duration are reused by the different mission types
     * to hold type specific values (see the setters below).
     */

    private MissionInfoDetailId id;

    /**
     * Boxed slots: they are null after the id-only constructor, and unboxing getters such as
     * getCostWithPointsMission then throw NullPointerException.
     */
    private Float distance;
    private Integer duration;
    private Float calories;
    private Date finishTime;
    private Integer source;
    // offset of the local time zone from GMT in hours
    private Integer timezone;

    /**
     * Adds the DST savings only when the current moment falls in DST, then divides milliseconds by
     * 3,600,000 with integer division, which truncates toward zero. UTC+8 gives 28,800,000 /
     * 3,600,000 = 8. UTC+5:30 gives 5, and UTC-3:30 gives -3, so half-hour parts are lost.
     */
    public MissionInfoDetail() {
        TimeZone tz = TimeZone.getDefault();
        int offsetFromUTC = tz.getRawOffset();
        Date today = Calendar.getInstance().getTime();
        boolean isDaylightSavingTime = tz.inDaylightTime(today);
        if (isDaylightSavingTime){
            offsetFromUTC += tz.getDSTSavings();
        }
        offsetFromUTC = offsetFromUTC/ (1000*60*60);
        this.timezone = offsetFromUTC;
    }

    public void initMissionInfoDetail(int missionNo, Context pContext)
    {
        // The Account instance is used only to call getLocAccount, whose serial number becomes the
        // account part of a new key.
        Account act = new Account();
        //set id
        if (this.id == null) {
            this.id = new MissionInfoDetailId();
            // New keys start at sequence 0.
            this.id.setSequenceNo(0);
            this.id.setMissionNo(missionNo);
            this.id.setAccountSerialNo(act.getLocAccount(pContext).getSerialNo());
        }
        this.distance = 0.0f;
        this.calories = 0f;
        this.duration = 0;
        this.source = 0;
        this.finishTime = GMTTransfer.setGMTdate(0);

        // Recomputes the offset at init time, so an older object picks up the current zone and DST
        // state.
        TimeZone tz = TimeZone.getDefault();
        int offsetFromUTC = tz.getRawOffset();
        Date today = Calendar.getInstance().getTime();
        boolean isDaylightSavingTime = tz.inDaylightTime(today);
        if (isDaylightSavingTime){
            offsetFromUTC += tz.getDSTSavings();
        }
        offsetFromUTC = offsetFromUTC/ (1000*60*60);
        System.out.println("Time zone offset from GMT: "+offsetFromUTC+" hours");
        this.timezone = offsetFromUTC;
    }


    /**
     * This constructor does not compute timezone, so getTimeZone throws NullPointerException until
     * setTimeZone, init or initMissionInfoDetail runs.
     */
    public MissionInfoDetail(
            MissionInfoDetailId pDetailId) {
        this.id = pDetailId;
    }

    /**
     * Stores the arguments as given; a null pTimeZone breaks getTimeZone in the same way.
     */
    public MissionInfoDetail(MissionInfoDetailId pId, Float pDistance, Float pCalories
                             ,Integer pDuration
                            , Date pFinishTime, Integer pSource, Integer pTimeZone
            ) {
        this.id = pId;
        this.distance = pDistance;
        this.calories = pCalories;
        this.duration = pDuration;
        this.finishTime = pFinishTime;
        this.source = pSource;
        this.timezone = pTimeZone ;
    }

    public MissionInfoDetailId getId() {
        return this.id;
    }

    public void setId(MissionInfoDetailId pId) {
        this.id = pId;
    }

    public Integer getSource() {
        return this.source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public Float getDistance() {
        return this.distance;
    }

    /**
     * Returns the distance slot, which setQRCodeSetting fills from pQrcodename. getQrcodeCatergory
     * returns the same slot.
     */
    public Float getQrcodeIndex() {
        return distance ;
    }

    public void setDistance(float pDistance) {
        this.distance= pDistance;
    }

    public Float getCalories() {
        return this.calories;
    }

    public void setCalories(float calories) {
        this.calories = calories;
    }

    public Integer getDuration() {
        return this.duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Date getFinishTime() {
        return this.finishTime;
    }

    public void setFinishTime(Date finishTime) {
        this.finishTime = finishTime;
    }

    public Float getQrcodeCatergory() {
        return distance ;
    }

    public void setTimeZone(int timezone) {
        this.timezone= timezone;
    }

    /**
     * Unboxes timezone, so a null value throws here.
     */
    public int getTimeZone() {
        return timezone;
    }

    /**
     * Keeps the id and takes the finish time from the caller, unlike initMissionInfoDetail.
     */
    public void init(Date pDate){
        this.distance = 0.0f;
        this.calories = 0.0f;
        this.duration = 0;
        this.source = 0;
        this.finishTime = pDate;

        TimeZone tz = TimeZone.getDefault();
        int offsetFromUTC = tz.getRawOffset();
        Date today = Calendar.getInstance().getTime();
        boolean isDaylightSavingTime = tz.inDaylightTime(today);
        if (isDaylightSavingTime){
            offsetFromUTC += tz.getDSTSavings();
        }
        offsetFromUTC = offsetFromUTC/ (1000*60*60);
        System.out.println("Time zone offset from GMT: "+offsetFromUTC+" hours");
        this.timezone = offsetFromUTC;
    }

    /**
     * intValue truncates toward zero, so 12.9 becomes 12. Values stored by
     * setDataWithPointsMission come back exactly, because they were whole numbers.
     */
    public int getCostWithPointsMission(){
        return this.distance.intValue();
    }

    public int getProductNoWithPointsMission()
    {
        return this.duration ;
    }

    /**
     * The product's calories are cut to an int before being stored as the cost. A calories value
     * of 150 becomes distance 150.0f, which getCostWithPointsMission returns as 150. The product
     * number goes into duration and is read back by getProductNoWithPointsMission.
     */
    public void setDataWithPointsMission(Product product)
    {
        this.distance = (float) product.getCalories().intValue() ;
        this.duration = product.getProductNo() ;
    }

    // Set exercise data to mission.
    public void setExerciseDatatoMissionInfodetail(int pSecond, int pCalory, int pStep){
        // it is in duration field
        this.duration = pStep;
        // it is in calories field
        this.calories = (float)pCalory;
        // it is in distance field
        this.distance = (float) pSecond ;
    }

    // Store a QR code setting in the mission detail.
    public void setQRCodeSetting(int pQrcode, float pQrcodename){
        // calories is zeroed so a value left by an earlier setter does not carry over into a QR
        // code entry.
        this.duration = pQrcode;
        this.calories = 0.0f;
        this.distance = pQrcodename ;
    }

    /**
     * Ints above 2^24 cannot all be held exactly in a float: 16,777,217 is stored as
     * 16,777,216.0f.
     */
    public void setDataPicScoreMIssion(int missionIdx, int picName, int serialSeq){
        this.duration = missionIdx ;
        this.distance = (float)picName ;
        this.calories = (float)serialSeq ;
    }

    /**
     * foodType is written to both duration and distance, and foodImage goes into calories.
     */
    public void setDataFoodRecordMission(int foodType, int foodImage){
        this.duration = foodType ;
        this.distance = (float)foodType ;
        this.calories = (float)foodImage ;
    }

    /**
     * This setter and setPoseDetectionData_With_TIME share one layout: duration argument in
     * duration, score in calories, and the video value in distance.
     */
    public void setPoseDetectionData_With_DUR(int video_dur, float score, int duration){
        this.duration = duration ;
        this.distance = (float)video_dur ;
        this.calories = score ;
    }

    public void setPoseDetectionData_With_TIME(int video_idx, float score, int duration){
        this.duration = duration ;
        this.distance = (float)video_idx ;
        this.calories = score ;
    }

    /**
     * Returns the duration slot. The pose setters fill it from their duration argument, and
     * setDataPicScoreMIssion fills it from missionIdx.
     */
    public int getVideoIndex(){
        return this.duration;
    }

}
