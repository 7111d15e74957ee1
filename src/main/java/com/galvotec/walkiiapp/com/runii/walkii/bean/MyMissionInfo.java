/*
 * Holds one mission's settings and the user's progress, and turns its numeric type code into
 * behavior: checks against fixed code lists, a card icon and tint, and the screen to open. Date
 * checks compare a given date with the start, end or registration date. showProgress and
 * getRemainDays fold the stored totals and dates into display numbers. The navigation methods
 * build Intents from the stored rule or from a Gson copy of the whole object. Most fields are
 * boxed, so methods that compare or switch on type, status, cost, groupNo, orderType or
 * holderSerialNo throw NullPointerException when that field was never set.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.UnitTrans;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.bmi.MissioninfoActivityBMI_PICPage;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.step.MissioninfoStepActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.MissioninfoActivityWebMission;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;

import java.util.Calendar;
import java.util.Date;

/*This javabean data structure is to store and get information of a mission/vendor*/
/*該繼承javabean資料結構可儲存及讀取任務與企業社群列表資訊*/
public class MyMissionInfo {

    /**
     * Status codes; 8 is skipped and TYPE_STOPCHECKIN takes 9, so a new code must avoid both.
     */
    public final static int TYPE_UNSYNC_WITH_NO_DETAIL_TODAY = 0;
    public final static int TYPE_UNSYNC_WITH_NO_ANY_DETAIL = 1;
    public final static int TYPE_UNSYNC_WITH_DETAIL_TODAY = 2;
    public final static int TYPE_SYNCED = 3;
    public final static int TYPE_UNSTART = 4;
    public final static int TYPE_END = 5;
    public final static int TYPE_STOPCHECKIN = 9;
    public final static int TYPE_NODATA = 6;
    public final static int TYPE_FINISH = 7;

    /**
     * Values for orderType, which showProgress hands to UnitTrans.getProgress together with target
     * and each stored total.
     */
    public final static int ORDERTYPE_NA = 0;
    public final static int ORDERTYPE_STAGE = 1;
    public final static int ORDERTYPE_DIST = 2;
    public final static int ORDERTYPE_KCAL = 3;
    public final static int ORDERTYPE_DUR = 4;
    public final static int ORDERTYPE_SCORE = 5;

    /**
     * missionNo is primitive, so the no-arg constructor leaves it at 0. Every other field except
     * search and selfList stays null.
     */
    private int missionNo;

    private String missionName;

    private String missionImageUrl;

    /**
     * isAutoSyncType treats a cost of exactly 999 on an open type as auto-synced.
     */
    private Integer cost;

    private Boolean active;

    private Integer count;

    private Date startDate;

    private Date endDate;

    /**
     * Type code that drives isGrouptype, isDailytype, isOpenTypeOf, the icon and tint switches and
     * the screen chosen in toMyMissionActivity.
     */
    private Integer type;

    private Integer target;

    private String loc;

    /**
     * toRule opens this value as a URL.
     */
    private String rule;

    /**
     * getWebViewUrl uses this value as the base URL and appends query parameters to it.
     */
    private String note;

    private String organizer;

    private String password;

    private String trophy;

    private Integer priority;

    private Integer calories;

    private Integer distance;

    private Integer stage;

    private Integer score;

    private Integer orderType;

    private Integer duration;

    private Integer status;

    /**
     * Filled from the constructor's holder parameter and compared by isOpenForum.
     */
    private Integer holderSerialNo;

    /**
     * isStoptoCheck compares against this value; no constructor here assigns it.
     */
    private Date registrationDate;

    private Integer groupNo;

    private boolean search;

    private boolean selfList;

    //status: 0: unsync with no detail today 1: unsync with no any detail 2: unsync with detail today 3: synced

    public MyMissionInfo(){

    }

    /**
     * Sets only the number and dates. Every boxed field stays null, so the type, status and order
     * methods throw until those values are set.
     */
    public MyMissionInfo(int missionNo, Date startDate, Date endDate){
        this.missionNo=missionNo;
        this.startDate=startDate;
        this.endDate=endDate;
    }

    /**
     * Parameters are positional and many share a type, so callers must keep this exact order.
     * holder fills holderSerialNo, and the trailing booleans are selfList then search, the reverse
     * of the order the fields are declared in.
     */
    public MyMissionInfo(int missionNo, String missionName, String missionImageUrl,
                         Integer cost, Boolean active, Integer count, Date startDate,
                         Date endDate, Integer type, Integer target, String loc, String rule, String note,
                         String organizer, String password, String trophy, Integer holder, Integer priority,
                         Integer calories, Integer distance, Integer status, Integer stage, Integer duration, Integer groupNo, Integer score, Integer orderType, boolean selfList, boolean search) {
        this.missionNo = missionNo;
        this.missionName = missionName;
        this.missionImageUrl = missionImageUrl;
        this.cost = cost;
        this.active = active;
        this.count = count;
        this.startDate = startDate;
        this.endDate = endDate;
        this.type = type;
        this.target = target;
        this.loc = loc;
        this.rule = rule;
        this.note = note;
        this.organizer = organizer;
        this.password = password;
        this.trophy = trophy;
        this.holderSerialNo = holder;
        this.priority = priority;
        this.calories = calories;
        this.distance = distance;
        this.status= status;
        this.stage = stage;
        this.duration = duration;
        this.score = score;
        this.orderType = orderType;
        this.groupNo = groupNo;
        this.search = search;
        this.selfList = selfList;
    }

    /**
     * Unboxes groupNo, so it throws NullPointerException when groupNo is null, as it is after the
     * three-argument constructor.
     */
    public int getgroupNo() {
        return this.groupNo;
    }

    public boolean getSelfList() {
        return selfList;
    }

    public boolean getSearch() {
        return search;
    }

    /**
     * The same unboxing rule applies to orderType.
     */
    public int getOrderType() {
        return this.orderType;
    }

    public int getMissionNo() {

        return missionNo;
    }

    public void setMissionNo(int missionNo) {
        this.missionNo = missionNo;
    }

    public String getMissionName() {
        return missionName;
    }

    public void setMissionName(String missionName) {
        this.missionName = missionName;
    }

    public String getMissionImageUrl() {
        return missionImageUrl;
    }

    public void setMissionImageUrl(String missionImageUrl) {
        this.missionImageUrl = missionImageUrl;
    }

    public Integer getCost() {
        return cost;
    }

    public void setCost(Integer cost) {
        this.cost = cost;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Integer getCount() {
        return count;
    }

    public Integer getDuration() {
        return this.duration;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getTarget() {
        return target;
    }

    public void setTarget(Integer target) {
        this.target = target;
    }

    public String getLoc() {
        return loc;
    }

    public void setLoc(String loc) {
        this.loc = loc;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getOrganizer() {
        return organizer;
    }

    public void setOrganizer(String organizer) {
        this.organizer = organizer;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTrophy() {
        return trophy;
    }

    public void setTrophy(String trophy) {
        this.trophy = trophy;
    }

    public Integer getHolderSerialNo() {
        return holderSerialNo;
    }

    public void setHolderSerialNo(Integer holderSerialNo) {
        this.holderSerialNo = holderSerialNo;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Integer getDistance() {
        return distance;
    }

    public void setDistance(Integer distance) {
        this.distance = distance;
    }

    public Integer getCalorie() {
        return calories;
    }

    public void setCalorie(Integer calories) {
        this.calories = calories;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getStage(){
        return stage;
    }

    public Integer getScore(){
        return score;
    }

    public void setStage(Integer stage){
        this.stage=stage;
    }

    public void setDuration(Integer duration){
        this.duration=duration;
    }

    /**
     * Returns "start ~ end", with each date formatted by GMTTransfer.showDatewithyyyymmdd. It
     * returns an empty string when either date is null, so callers can show the result without a
     * null check.
     */
    public String showStarttoEnd(){
        if(startDate != null && endDate != null) {
            GMTTransfer Gmt = new GMTTransfer();
            String string = Gmt.showDatewithyyyymmdd(startDate) + " ~ " + Gmt.showDatewithyyyymmdd(endDate);

            return string;
        }else{
            return "";
        }
    }


    /**
     * Scans a fixed list of codes with a loop bound of 20 that is written out to match the array
     * length. A new code therefore needs the bound raised, or it is never checked. type is unboxed
     * on each comparison, so a null type throws. Codes 46, 47 and 48 are also in the daily list.
     */
    public boolean isGrouptype(){
        final int[] GROUPTYPE = {1, 14, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52,  64, 68, 72, 86, 96, 110, 78, 65};

        boolean equal = false;
        for(int i = 0; i < 20; i++){

            if(GROUPTYPE[i] == type){
                equal = true;

            }

        }

        return equal;
    }

    /**
     * Same pattern as isGrouptype, with a written-out bound of 6 that matches the six codes.
     */
    public boolean isDailytype(){
        final int[] DAILY = {32, 33, 34, 46, 47, 48};

        boolean result = false;
        for(int i = 0; i < 6; i++){

            if(DAILY[i] == type){
                result = true;
            }
        }

        return result;

    }

    /**
     * Hands the whole calculation to UnitTrans.getProgress, passing target, every measured total
     * and orderType, so the result depends on how that method uses orderType.
     */
    public int showProgress(){

        UnitTrans unitTrans = new UnitTrans();


        return unitTrans.getProgress(this.target, this.distance, this.calories, this.duration, this.stage, this.score, this.orderType);

    }

    /**
     * True only when holderSerialNo equals the single listed value. The loop bound of 1 must track
     * the array length, and a null holderSerialNo throws on unboxing.
     */
    public boolean isOpenForum(){
        final int[] FORUMAVAIL = {99999};

        boolean result = false;
        for(int i = 0; i < 1; i++){

            if(FORUMAVAIL[i] == holderSerialNo){
                result = true;
            }
        }



        return result;
    }

    /**
     * Ignores this object and delegates to the static check, so it can test any code, not only
     * this mission's type.
     */
    public boolean isOpenType(int type){
        return isOpenTypeOf(type);


    }

    /**
     * Returns true on the first match and false otherwise. The bound follows OPENTYPE.length, so
     * codes can be appended without touching the loop.
     */
    public static boolean isOpenTypeOf(int type){
        final int[] OPENTYPE = new int[]{29,30,31,32,33,34,35,95,36,37,53,38,52,39,40,41,42,43,44,45,46,47,48,49,50,51,54,55,64,67,68,69,82,81,83,84,139,92,72,86,96,110,78,97,65,66,80,109,93,123,124,125,94,108,111,91,85,98,153};

        boolean equal = false;
        for(int i = 0; i < OPENTYPE.length; i++){
            if(OPENTYPE[i] == type){
                return true;
            }

        }

        return equal;
    }

    /**
     * Reads the argument, not this object. It returns true only when the type is open, the cost is
     * exactly 999 and today, from GMTTransfer.setGMTdate(0), is not before the start date. A
     * mission with no start date counts as started, because isPrepare returns false for it. A null
     * cost throws on unboxing.
     */
    public boolean isAutoSyncType(MyMissionInfo missionInfo){

        if(isOpenType(missionInfo.getType()) && missionInfo.getCost() == 999){

            GMTTransfer GMT = new GMTTransfer();
            Date today = GMT.setGMTdate(0);
            if(!missionInfo.isPrepare(today)){
                return true;
            }
        }


        return false;
    }

    /**
     * Whole days left: the milliseconds from today to endDate are divided by 86,400,000, truncated
     * and floored at 0. For example, 2.5 days before the end gives 2, and any moment after the end
     * gives 0. endDate must be non-null.
     */
    public int getRemainDays(){
        GMTTransfer GMT = new GMTTransfer();
        Date today = GMT.setGMTdate(0);

        return (int) Math.max((endDate.getTime() - today.getTime()) / (1*24*3600*1000), 0);

    }

    /**
     * Several codes share an icon. Any code not listed gets the generic icon, including open types
     * such as 30 to 34. A null type throws when the switch unboxes it.
     */
    public Integer getCardIconRes() {
        switch (this.type) {
            case 29:
            case 35:
                return R.drawable.ic_mission_type_run;
            case 2:
            case 22:
            case 5:
                return R.drawable.ic_mission_type_step;
            case 13:
            case 69:
            case 81:
            case 95:
                return R.drawable.ic_mission_type_answer;
            case 37:
                return R.drawable.ic_mission_type_step;
            case 38:
            case 80:
                return R.drawable.ic_mission_type_weight;
            case 39:
            case 68:
                return R.drawable.ic_mission_type_photo;
            case 40:
                return R.drawable.ic_mission_type_dinner;
            case 82:
                return R.drawable.ic_mission_type_dinner_ai;
            case 51:
                return R.drawable.ic_mission_type_step;
            case 52:
            case 66:
                return R.drawable.ic_mission_type_blood;
            case 53:
                return R.drawable.ic_mission_type_photo;
            case 54:
                return R.drawable.ic_mission_type_redeem;
            case 55:
                return R.drawable.ic_mission_type_qrcode;
            case 64:
                return R.drawable.ic_mission_type_gym;
            case 65:
                return R.drawable.ic_mission_type_step;
            case 67:
                return R.drawable.ic_mission_type_record;
            case 72:
            case 78:
                return R.drawable.ic_mission_type_gym;
            case 41:
            case 83:
            case 108:
                return R.drawable.ic_mission_type_youtube;
            case 84:
                return R.drawable.ic_mission_type_drop;
            case 85:
            case 91:
            case 93:
                return R.drawable.ic_mission_type_shoes;
            case 86:
                return R.drawable.ic_mission_type_gym;
            case 94:
                return R.drawable.ic_mission_type_inbody;
            case 97:
                return R.drawable.ic_mission_type_qrcode;
            case 98:
                return R.drawable.ic_mission_type_sitting;
            case 96:
            case 110:
                return R.drawable.ic_mission_type_multi;
            case 111:
                return R.drawable.ic_mission_type_ibeacon;
            case 109:
            case 123:
                return R.drawable.ic_mission_type_location;
            case 124:
                return R.drawable.ic_mission_type_breathe;
            case 125:
                return R.drawable.ic_mission_type_podcast;
            case 139:
                return R.drawable.ic_mission_type_smile;
            case 153:
                return R.drawable.ic_mission_type_nfc;
            default:
                return R.drawable.ic_mission_type_other;
        }
    }

    /**
     * The default gray is also returned explicitly for 29, 35 and 54. Codes that have their own
     * icon but no case here, such as 64 or 153, fall back to gray.
     */
    public int getCardIconTintColor() {
        switch (this.type) {
            case 29:
            case 35:
                return Color.parseColor("#ABB2B9");

            case 37:
                return Color.parseColor("#FFA2A2");
            case 38:
                return Color.parseColor("#DC7633");
            case 39:
            case 41:
                return Color.parseColor("#5499C7");
            case 40:
            case 82:
                return Color.parseColor("#F7DC6F");
            case 83:
                return Color.parseColor("#5499C7");
            case 51:
                return Color.parseColor("#FFA2A2");
            case 52:
            case 66:
                return Color.parseColor("#DC7633");
            case 53:
                return Color.parseColor("#5499C7");
            case 54:
                return Color.parseColor("#ABB2B9");
            case 55:
            case 97:
                return Color.parseColor("#82E0AA");
            case 65:
                return Color.parseColor("#FFA2A2");
            case 67:
                return Color.parseColor("#DC7633");
            case 68:
            case 69:
                return Color.parseColor("#5499C7");
            case 78:
            case 85:
            case 91:
                return Color.parseColor("#FFA2A2");
            case 80:
            case 94:
                return Color.parseColor("#DC7633");
            case 81:
                return Color.parseColor("#5499C7");
            case 109:
                return Color.parseColor("#82E0AA");
            case 93:
                return Color.parseColor("#FFA2A2");
            case 95:
                return Color.parseColor("#5499C7");
            case 123:
                return Color.parseColor("#82E0AA");
            case 125:
                return Color.parseColor("#F7DC6F");
            case 139:
                return Color.parseColor("#C39BD3");
            default:
                return Color.parseColor("#ABB2B9");
        }
    }

    /**
     * Masks the tint with 16777215 to keep its low 24 color bits, then ORs in the constant, which
     * supplies the top byte. The background keeps the tint's color but always takes the constant's
     * alpha byte, whatever the tint's own alpha was.
     */
    public int getCardIconBgColor() {
        return 939524096 | (16777215 & getCardIconTintColor());
    }

    /**
     * True only for status 2; a null status throws on unboxing.
     */
    public boolean isMissionFinished() {
        return status == 2;
    }

    /**
     * The test is strictly before the start, so the start instant itself already counts as
     * started. A null argument or a null start date gives false.
     */
    public boolean isPrepare(Date curDate){
        if(curDate != null && startDate != null){
            return curDate.before(startDate);
        }else{
            return false;
        }
    }

    /**
     * The test is strictly after the end, so the end instant itself does not count as ended. A
     * null argument or a null end date gives false.
     */
    public boolean isEnd(Date curDate){
        if(curDate != null && endDate != null) {
            return curDate.after(endDate);
        }else{
            return false;
        }
    }

    /**
     * Unlike isPrepare and isEnd, there is no null guard here. A null curDate throws, and
     * Date.after also throws when registrationDate is null.
     */
    public boolean isStoptoCheck(Date curDate){

        return curDate.after(registrationDate);
    }



    /**
     * Puts the rule string under the "url" key and starts WebViewOnlyActivity from the given
     * context.
     */
    public void toRule(Context mContext){
        Intent intent = new Intent();

        Bundle bundle = new Bundle();
        bundle.putString("url", this.rule);
        intent.putExtras(bundle);
        intent.setClass(mContext, WebViewOnlyActivity.class);
        mContext.startActivity(intent);
    }

    /**
     * Only the mission number comes from missionInfo. Status, stage, distance, calories, duration,
     * score and group come from info, and this object's own fields are never read.
     */
    public String getWebViewUrl(MyMissionInfo missionInfo, MissionInfo info){

        Calendar cal = Calendar.getInstance();
        // The note must be non-null. A note ending in "&"
        // already has a query, so parameters are appended directly. For example, "page?a=1&"
        // becomes "page?a=1&msid=...".
        if(missionInfo.getNote().endsWith("&")){

            return missionInfo.getNote()+ "msid=" + missionInfo.getMissionNo() + "&status=" + info.getStatus()
                    + "&stage=" + info.getStage() + "&dist=" +info.getDistance() + "&kcal=" + info.getCalories()
                    + "&dur=" + info.getDuration() + "&score=" + info.getScore() + "&group=" + info.getGroupNo();
        }else{

            // Otherwise the separator depends on the note: "page" becomes "page?msid=..." and
            // "page?a=1" becomes "page?a=1&msid=...".
            return missionInfo.getNote()+(missionInfo.getNote().contains("?") ? "&" : "?") + "msid=" + missionInfo.getMissionNo() + "&status=" + info.getStatus()
                    + "&stage=" + info.getStage() + "&dist=" +info.getDistance() + "&kcal=" + info.getCalories()
                    + "&dur=" + info.getDuration() + "&score=" + info.getScore() + "&group=" + info.getGroupNo();
        }


    }

    /**
     * Serializes the mission to JSON with dates written as yyyy-MM-dd HH:mm:ss. It passes the JSON
     * under "data" and sets "position" to 0.
     */
    public void toMyMissionActivity(MyMissionInfo missionInfo, int position, Context mContext){

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .create();
        final String result = gson.toJson(missionInfo);

        Intent intent = new Intent();

        Bundle bundle = new Bundle();
        bundle.putString("data", result);
        bundle.putInt("position", 0);

        intent.putExtras(bundle);

        // The screen is chosen in priority order. A class returned by Mission.getMissionActivity
        // wins first, then 67 and 53 go to the BMI photo page. Both codes are also open types, so
        // that test must stay ahead of the isOpenTypeOf branch, or they would open the step
        // screen. Other open types open the step screen, and everything else opens the web mission
        // screen.
        if(Mission.getMissionActivity(missionInfo.getType()) != null) {

            intent.setClass(mContext, Mission.getMissionActivity(missionInfo.getType()));

        }else if(missionInfo.getType() == 67 || missionInfo.getType() == 53){

            intent.setClass(mContext, MissioninfoActivityBMI_PICPage.class);
        }else if(MyMissionInfo.isOpenTypeOf(missionInfo.getType())){

            intent.setClass(mContext, MissioninfoStepActivity.class);

        }else{
            intent.setClass(mContext, MissioninfoActivityWebMission.class);
        }

        mContext.startActivity(intent);
    }


}
