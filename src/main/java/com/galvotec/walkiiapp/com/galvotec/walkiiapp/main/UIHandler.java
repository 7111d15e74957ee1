/*
 * Declares key names for values carried in messages and keeps the running activity passed at
 * construction; handleMessage does nothing with incoming messages.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.os.Handler;
import android.os.Message;

import com.galvotec.walkiiapp.com.galvotec.walkiiapp.joggingrun.MissioninfoActivityRunning;

public class UIHandler extends Handler {
    public static final String KCAL = "kcal";
    public static final String PACE = "pace";
    public static final String LOC = "loc";
    public static final String DIST = "DIST";
    public static final String TSEC = "tsec";

    private MissioninfoActivityRunning mActivity;

    public UIHandler(MissioninfoActivityRunning service){
        mActivity = service;
    }

    @Override
    public void handleMessage(Message msg) {
    }
}
