package com.galvotec.walkiiapp.com.runii.walkii.bean;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.Qrcode.MissioninfoActivityQRcode;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.audio.MissioninfoActivityWebAudio;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.audio.MissioninfoActivityWebVideo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.bmi.MissioninfoActivityBodyInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.bmi.MissioninfoActivityFora;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.bmi.MissioninfoActivityInBody;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.foodrecord.MissioninfoActivityFoodRecord;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.goodthings.MissioninfoActivityGoodThings;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.gps.MissioninfoActivityGPScheckin;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.gym.MissioninfoActivityPoseDetection;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.joggingrun.MissioninfoActivityRunAndJogging;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.joggingrun.MissioninfoActivityjoggingv2;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.MissioninfoActivityAllinOne;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.nfc.MissioninfoActivityNfc;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.pic.MissioninfoActivityPic;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.pic.MissioninfoActivityPicExercise;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.points.MissioninfoActivityPointsWithScore;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.questionnaire.MissioninfoActivityQuestionPage;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webview.MissioninfoActivityWebviewEdit;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webview.MissioninfoActivityWebviewMission;

import java.io.Serializable;
import java.util.Date;

/*This javabean data structure is to store a mission as the mission lists return it*/
/**
 * A mission as the catalogue, vendor, group and search lists return it (before the account has
 * joined; the joined form with progress is MyMissionInfo). Gson fills it from the backend JSON with
 * the date pattern "yyyy-MM-dd HH:mm:ss", and the lists hand it on to MissionActivity as JSON in
 * the same pattern. The static part maps a mission type to the screen that runs it and opens the
 * shared edit and history web pages.
 */
public class Mission implements Serializable {

    private int missionNo;

    private String missionName;

    private String missionImageUrl;

    /**
     * List rules read it: 999 marks an auto-sync mission, 1 one shown to admins only, 0 and 5
     * missions shown to everyone.
     */
    private Integer cost;

    private Integer count;

    private Date startDate;

    private Date endDate;

    /**
     * Last moment at which the mission can still be joined; see isStopJoin.
     */
    private Date registrationDate;

    private Integer type;

    private String rule;

    private String note;

    private String organizer;

    private String password;

    private Integer holderSerialNo;

    /**
     * How a type-0 mission forms teams: 0 and 1 by the vendor's mapping number, 3 by the mission's
     * team list, 4 and 5 by free teams (5 with one member). A missing value reads as 0.
     */
    private int groupingType;

    /**
     * True for a mission of a vendor's list that the enterprise tab shows; the others are left out.
     */
    private boolean vendor;

    private boolean search;

    private boolean selfList;

    public Mission() {
    }

    public int getMissionNo() {
        return missionNo;
    }

    public String getMissionName() {
        return missionName;
    }

    public String getMissionImageUrl() {
        return missionImageUrl;
    }

    public Integer getCost() {
        return cost;
    }

    /**
     * The number of accounts that joined; null when the list left it out.
     */
    public Integer getCount() {
        return count;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Integer getType() {
        return type;
    }

    public String getRule() {
        return rule;
    }

    public String getNote() {
        return note;
    }

    public String getOrganizer() {
        return organizer;
    }

    public String getPassword() {
        return password;
    }

    public Integer getHolderSerialNo() {
        return holderSerialNo;
    }

    public int getGroupingType() {
        return groupingType;
    }

    public boolean getVendor() {
        return vendor;
    }

    public boolean getsearch() {
        return search;
    }

    public boolean getselfList() {
        return selfList;
    }

    /**
     * Returns an empty string when either date is missing, as MyMissionInfo does.
     */
    public String showStarttoEnd() {
        if (startDate != null && endDate != null) {
            GMTTransfer gmt = new GMTTransfer();
            return gmt.showDatewithyyyymmdd(startDate) + " ~ " + gmt.showDatewithyyyymmdd(endDate);
        } else {
            return "";
        }
    }

    /**
     * Strictly after the end date; a mission with no end date never ends.
     */
    public boolean isEnd(Date curDate) {
        if (curDate != null && endDate != null) {
            return curDate.after(endDate);
        } else {
            return false;
        }
    }

    /**
     * Joining stops strictly after the registration date; with no registration date a running
     * mission can be joined until it ends.
     */
    public boolean isStopJoin(Date curDate) {
        if (curDate != null && registrationDate != null) {
            return curDate.after(registrationDate);
        } else {
            return false;
        }
    }

    /**
     * The same team types as MyMissionInfo.isGrouptype. type must not be null.
     */
    public boolean isGrouptype() {
        MyMissionInfo info = new MyMissionInfo();
        info.setType(type);
        return info.isGrouptype();
    }

    /**
     * A mission without a password, or with an empty one, is joined without asking.
     */
    public boolean isHavePassword() {
        return password != null && password.length() > 0;
    }

    /**
     * The screen that runs a mission of this type, or null for the types the callers route
     * themselves: 53 and 67 go to MissioninfoActivityBMI_PICPage, the other open types (steps and
     * team steps among them) to MissioninfoStepActivity, everything else to
     * MissioninfoActivityWebMission. Each case follows the type checks inside its screen. Types 41
     * and 83 are the ordered and free video lessons (QuestionPage handles them the same way, the
     * video screen is theirs), 124 (breathing) opens QuestionPage, which starts the meditation.
     */
    public static Class<?> getMissionActivity(int type) {
        switch (type) {
            case 29:
            case 35:
            case 93:
                return MissioninfoActivityRunAndJogging.class;
            case 85:
            case 91:
                return MissioninfoActivityjoggingv2.class;
            case 38:
            case 52:
                return MissioninfoActivityBodyInfo.class;
            case 66:
            case 80:
                return MissioninfoActivityFora.class;
            case 94:
                return MissioninfoActivityInBody.class;
            case 55:
            case 97:
                return MissioninfoActivityQRcode.class;
            case 153:
                return MissioninfoActivityNfc.class;
            case 64:
            case 72:
            case 78:
            case 86:
                return MissioninfoActivityPoseDetection.class;
            case 109:
            case 123:
                return MissioninfoActivityGPScheckin.class;
            case 42:
            case 69:
            case 81:
            case 95:
            case 98:
            case 124:
                return MissioninfoActivityQuestionPage.class;
            case 41:
            case 83:
                return MissioninfoActivityWebVideo.class;
            case 125:
                return MissioninfoActivityWebAudio.class;
            case 139:
                return MissioninfoActivityGoodThings.class;
            case 40:
            case 82:
                return MissioninfoActivityFoodRecord.class;
            case 39:
                return MissioninfoActivityPic.class;
            case 68:
                return MissioninfoActivityPicExercise.class;
            case 54:
                return MissioninfoActivityPointsWithScore.class;
            case 84:
            case 108:
                return MissioninfoActivityWebviewMission.class;
            case 96:
            case 110:
                return MissioninfoActivityAllinOne.class;
            default:
                return null;
        }
    }

    /**
     * Opens the web page where an entry of this mission's kind is made (funcWebUrl *_EDIT).
     */
    public static void toNewWebviewEdit(Context context, MyMissionInfo myMissionInfo) {
        toWebviewEdit(context, myMissionInfo, getEditUrl(myMissionInfo.getType()));
    }

    /**
     * Opens the web page listing the account's entries of this mission's kind (funcWebUrl
     * *_HISTORY).
     */
    public static void toNewWebviewHistory(Context context, MyMissionInfo myMissionInfo) {
        toWebviewEdit(context, myMissionInfo, getHistoryUrl(myMissionInfo.getType()));
    }

    /**
     * Kinds without an edit page of their own use the dynamic one.
     */
    static String getEditUrl(int type) {
        switch (type) {
            case 38:
            case 80:
                return funcWebUrl.WEIGHT_EDIT;
            case 52:
            case 66:
                return funcWebUrl.BP_EDIT;
            case 124:
                return funcWebUrl.BREATHE_EDIT;
            case 139:
                return funcWebUrl.GOOD_THING_EDIT;
            case 39:
            case 68:
                return funcWebUrl.PIC_TAG_EDIT;
            case 41:
            case 83:
            case 108:
                return funcWebUrl.VIDEO_EDIT;
            case 125:
                return funcWebUrl.PODCAST_EDIT;
            case 40:
                return funcWebUrl.FOOD_CHECK_LIST_EDIT;
            case 82:
                return funcWebUrl.FOOD_AI_EDIT;
            case 84:
                return funcWebUrl.WATER_EDIT;
            default:
                return funcWebUrl.DYNAMIC_EDIT;
        }
    }

    /**
     * Kinds without a history page of their own use the step history when they run on the step
     * screen (open types), else the dynamic one.
     */
    static String getHistoryUrl(int type) {
        switch (type) {
            case 38:
            case 80:
                return funcWebUrl.WEIGHT_HISTORY;
            case 52:
            case 66:
                return funcWebUrl.BP_HISTORY;
            case 124:
                return funcWebUrl.BREATHE_HISTORY;
            case 139:
                return funcWebUrl.GOOD_THING_HISTORY;
            case 39:
            case 68:
                return funcWebUrl.PIC_TAG_HISTORY;
            case 41:
            case 83:
            case 108:
                return funcWebUrl.VIDEO_HISTORY;
            case 125:
                return funcWebUrl.PODCAST_HISTORY;
            case 40:
                return funcWebUrl.FOOD_CHECK_LIST_HISTORY;
            case 82:
                return funcWebUrl.FOOD_AI_HISTORY;
            case 84:
                return funcWebUrl.WATER_HISTORY;
            case 85:
            case 91:
            case 93:
                return funcWebUrl.JOGGING_HISTORY;
            case 29:
            case 35:
                return funcWebUrl.RUN_HISTORY;
            case 94:
                return funcWebUrl.INBODY_HISTORY;
            case 109:
            case 123:
                return funcWebUrl.GPS_HISTORY;
            case 64:
            case 72:
            case 78:
            case 86:
                return funcWebUrl.GYM_HISTORY;
            case 153:
                return funcWebUrl.NFC_HISTORY;
            case 55:
            case 97:
                return funcWebUrl.QRCODE_HISTORY;
            default:
                return MyMissionInfo.isOpenTypeOf(type) ? funcWebUrl.STEP_HISTORY : funcWebUrl.DYNAMIC_HISTORY;
        }
    }

    /**
     * The page gets the address as "url" and the mission as "mymissioninfo", the extras the
     * mission screens give MissioninfoActivityWebviewEdit themselves. No FLAG_ACTIVITY_NEW_TASK is
     * set, so context must be an Activity.
     */
    private static void toWebviewEdit(Context context, MyMissionInfo myMissionInfo, String url) {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("mymissioninfo", gson.toJson(myMissionInfo));
        intent.putExtras(bundle);
        intent.setClass(context, MissioninfoActivityWebviewEdit.class);
        context.startActivity(intent);
    }

}
