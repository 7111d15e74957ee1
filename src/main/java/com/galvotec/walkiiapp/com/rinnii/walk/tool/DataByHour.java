/*
 * Keeps 24 totals indexed by hour of day. initSetting must run once before settingData, which
 * otherwise throws on the empty list, and a second run appends 24 more zeros.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DataByHour {

    public ArrayList<Integer> dataByHour = new ArrayList<>();

    public void initSetting(){
        for(int i =0; i < 24; i++)
            dataByHour.add(0);
    }

    public void settingData(Date startTime, int value){
        Calendar cal = Calendar.getInstance();
        cal.setTime(startTime);
        // The hour is read in the default time zone, so a start of 14:35 adds value to index 14.
        dataByHour.set(cal.get(Calendar.HOUR_OF_DAY), dataByHour.get(cal.get(Calendar.HOUR_OF_DAY)) + value);

    }

    public ArrayList<Integer> getList(){
        return dataByHour;
    }
}
