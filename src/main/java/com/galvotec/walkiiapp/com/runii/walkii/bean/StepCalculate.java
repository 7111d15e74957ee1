/*
 * Mutable step record with public fields that implements StepCalculateProvider. The constructor
 * zeros the device and cloud totals and stamps the current time. Device distance and calories are
 * derived from device_step alone.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import com.galvotec.walkiiapp.data.StepCalculateProvider;

import java.io.Serializable;
import java.util.Date;

/*This javabean data structure is to get step and message of a mission*/
/*該繼承javabean資料結構可儲存及讀取歩數及任務訊息*/
public class StepCalculate implements Serializable, StepCalculateProvider {

    public int device_step;

    public int cloud_step;

    public float cloud_dist;

    public float cloud_kcal;

    public Date date;

    public StepCalculate(){

        device_step = 0;
        cloud_step = 0;
        cloud_dist = 0.0f;
        cloud_kcal = 0.0f;
        date = new Date();
    }

    public float getdeviceDist(){

        // The arithmetic is integer before widening to float: 15 steps give 105/10 = 10, returned
        // as 10.0.
        return device_step * 7 / 10;
    }

    public int getSteps(){
        return device_step;
    }

    public Date getDate(){
        return date;
    }

    public void setDate(Date date){
        this.date = date;
    }

    public  float getdeviceKcal(){

        // steps*7/10 truncates as int first, then float math follows: 1000 steps give 700*35/1000
        // = 24.5.
        return device_step * 7 / 10 * 35.0f / 1000.0f;
    }
}
