/*
 * Collects fixed HTTPS page addresses, mostly as one edit page and one history page per feature,
 * plus a few history-only entries and one main page. Every value is a compile-time String
 * constant, so javac copies its text into each class that reads it. After changing a value here,
 * those classes must be recompiled too, or they keep the old text. The class has no fields besides
 * these constants and no methods.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import java.io.Serializable;

public class funcWebUrl implements Serializable {
    //BMI
    public static final String WEIGHT_EDIT = "https://www.healthportal.example/test/func/bmi_edit.html";
    /**
     * Within each pair, the edit and history addresses differ only in their file name, ending in
     * _edit or _history. The groups below follow the same pattern.
     */
    public static final String WEIGHT_HISTORY = "https://www.healthportal.example/test/func/bmi_history.html";

    //BP
    public static final String BP_EDIT = "https://www.healthportal.example/test/func/blood_pressure_edit.html";
    public static final String BP_HISTORY = "https://www.healthportal.example/test/func/blood_pressure_history.html";

    //Breathe
    public static final String BREATHE_EDIT = "https://www.healthportal.example/test/func/breathe_edit.html";
    public static final String BREATHE_HISTORY = "https://www.healthportal.example/test/func/breathe_history.html";

    //GoodThing
    public static final String GOOD_THING_EDIT = "https://www.healthportal.example/test/func/goodthing_edit.html";
    public static final String GOOD_THING_HISTORY = "https://www.healthportal.example/test/func/goodthing_history.html";

    //PicTag
    public static final String PIC_TAG_EDIT = "https://www.healthportal.example/test/func/pic_tag_edit.html";
    public static final String PIC_TAG_HISTORY = "https://www.healthportal.example/test/func/pic_tag_history.html";

    //Video
    public static final String VIDEO_EDIT = "https://www.healthportal.example/test/func/video_edit.html";
    public static final String VIDEO_HISTORY = "https://www.healthportal.example/test/func/video_history.html";

    //PODCAST
    public static final String PODCAST_EDIT = "https://www.healthportal.example/test/func/podcast_edit.html";
    public static final String PODCAST_HISTORY = "https://www.healthportal.example/test/func/podcast_history.html";

    //FOOD
    public static final String FOOD_CHECK_LIST_EDIT = "https://www.healthportal.example/test/func/food_checklist_edit.html";
    public static final String FOOD_CHECK_LIST_HISTORY = "https://www.healthportal.example/test/func/food_checklist_history.html";

    //FOOD AI
    public static final String FOOD_AI_EDIT = "https://www.healthportal.example/test/func/food_ai_edit.html";
    public static final String FOOD_AI_HISTORY = "https://www.healthportal.example/test/func/food_ai_history.html";

    //WATER
    public static final String WATER_EDIT = "https://www.healthportal.example/test/func/water_edit.html";
    /**
     * Each address spells out the full host and path prefix itself, so moving to another host
     * means editing every constant in this class.
     */
    public static final String WATER_HISTORY = "https://www.healthportal.example/test/func/water_history.html";

    //JOGGING
    public static final String JOGGING_HISTORY = "https://www.healthportal.example/test/func/jogging_history.html";

    //STEP
    public static final String STEP_HISTORY = "https://www.healthportal.example/test/func/step_history.html";

    //DYNAMIC
    public static final String DYNAMIC_EDIT = "https://www.healthportal.example/test/func/dynamic_edit.html";
    public static final String DYNAMIC_HISTORY = "https://www.healthportal.example/test/func/dynamic_history.html";

    /**
     * From here on, most entries define only a history page, without a matching edit constant.
     */
    public static final String RUN_HISTORY = "https://www.healthportal.example/test/func/run_history.html";
    public static final String INBODY_HISTORY = "https://www.healthportal.example/test/func/inbody_history.html";
    public static final String GPS_HISTORY = "https://www.healthportal.example/test/func/gps_history.html";

    //inbody
    public static final String INBODY_URL = "https://www.healthportal.example/test/func/inbody_main.html";
    
    public static final String GYM_HISTORY = "https://www.healthportal.example/test/func/gym_history.html";
    public static final String NFC_HISTORY = "https://www.healthportal.example/test/func/nfc_history.html";
    /**
     * Gym, NFC and QR code entries each define only a history page.
     */
    public static final String QRCODE_HISTORY = "https://www.healthportal.example/test/func/qrcode_history.html";
}
