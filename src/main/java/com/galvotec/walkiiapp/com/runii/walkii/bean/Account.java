/*
 * Serializable account profile with one static shared instance, reached through getInstance,
 * getLocAccount and toString. getLocAccount replaces that instance with the data UserDataHandler
 * has stored, and syncLocAccount writes an account back as Gson JSON. A separate "loc_data"
 * preferences file holds plain key/value strings. The name and slogan setters pass text through
 * InjectionFilter, and buildDeviceInfo joins a version, the OS release and the model into
 * fbIdentification.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.InjectionFilter;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.io.Serializable;

public class Account implements Serializable {

    private int serialNo;
    private String identification;
    private String fbIdentification;
    private String password;
    private String name;
    private Boolean gender;
    private String image;
    private Integer weight;
    private Integer height;
    private Integer totalDistance;
    private Integer averageDistance;
    private Integer galvotecPower;
    private Integer level;
    private Integer coupleSerialNo;
    private Integer deviceType;
    private String notificationId;
    private Integer estimate;
    private String chartletAuthority;
    private Integer accountStatus;
    private String slogan;
    private Integer interest;

    private String birthday;

    /**
     * isUploadlimitedbypass compares level with this value.
     */
    public static final int Uploadlimited_bypass = 999;

    /**
     * Resets every profile field except serialNo to a fixed default; the no-argument constructor
     * leaves them null instead.
     */
    public void init_Account() {
        this.identification = null;
        this.fbIdentification = null;
        this.password = null;
        this.name = " ";
        this.gender = true;
        this.image = null;
        this.weight = 0;
        this.height = 0;
        this.totalDistance = 0;
        this.averageDistance = 0;
        // Galvotec power starts at 285000, not 0.
        this.galvotecPower = 0 + 285000;
        this.level = 0;
        this.coupleSerialNo = 0;
        this.deviceType = 4;
        this.notificationId = null;
        this.estimate = 0;
        this.chartletAuthority = "000";
        this.accountStatus = 0;
        this.slogan = "";
        this.interest = 0;
        this.birthday = "19001212";
    }

    /**
     * Shared instance behind getInstance, getLocAccount and toString; the instance methods read
     * and replace it too.
     */
    private static Account account = null;


    /**
     * isWalkiiMember compares accountStatus with this value.
     */
    public static final int WalkiiMembser = 999;
    /**
     * Serializes the shared static instance, not this object, and first creates an empty one when
     * none exists; the date format affects only Date fields, and Account declares none.
     */
    public String toString()
    {   if (this.account == null) {
            this.account = new Account();
            return (new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()).toJson(this.account);
        }else
            return (new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()).toJson(this.account);

    }

    /**
     * Creates the shared instance on the first call and returns that same object afterward.
     */
    public static Account getInstance() {
        if (account == null) {
            account = new Account();
        }

        return account;
    }

    //取得使用者通行證
    public String getToken(Context context){
        return tokenHandler.getToke(context);
    }

    //取得使用者資料
    public Account getLocAccount(Context context){
        if(account==null){
            account = new Account();
        }
        if((UserDataHandler.getAccountData(context))!=null) {
            account = UserDataHandler.getAccountData(context);
        }
        return account;

    }
    //存本地
    public void syncLocAccount(Account account, Context context){
       UserDataHandler.saveUserData(new Gson().toJson(account), context);
    }

    /**
     * Stores the caller's JSON text as given, without passing it through Gson.
     */
    public void syncLocAccount_str(String json_account, Context context){
        UserDataHandler.saveUserData(json_account, context);
    }

    /**
     * Returns null when the key has no value in loc_data.
     */
    public String outputData_String(String key, Context context){
        SharedPreferences data = context.getSharedPreferences("loc_data", context.MODE_PRIVATE);
        String data_send =null;
        data_send	=	data.getString(key, data_send);
        return data_send;
    }
    /**
     * Uses commit, which blocks until the value is saved.
     */
    public void inputData_String(String key,String value, Context context){
        SharedPreferences data = context.getSharedPreferences("loc_data", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        editor.putString(key, value);
        editor.commit();
        context.getSharedPreferences("loc_data", context.MODE_PRIVATE).edit().putString(key,value).commit();
    }

    /**
     * level must be non-null, because comparing the Integer with an int constant unboxes it, and
     * unboxing null throws NullPointerException.
     */
    public boolean isUploadlimitedbypass() {
        if (this.level == Account.Uploadlimited_bypass)
            return true;
        else
            return false;
    }

    /**
     * Leaves all object fields null and serialNo at 0; call init_Account to get the defaults.
     */
    public Account() {}

    public Account(int serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * Assigns every field directly, so name and slogan skip the InjectionFilter that setName and
     * setSlogan apply; the interesting argument goes to the interest field.
     */
    public Account(int serialNo, String identification, String fbIdentification, String password, String name, Boolean gender, String image, Integer weight, Integer height, Integer totalDistance, Integer averageDistance, Integer galvotecPower, Integer level, Integer coupleSerialNo, Integer deviceType, String notificationId, Integer estimate, String chartletAuthority, Integer accountStatus,String slogan, Integer interesting, String birthday) {
        this.serialNo = serialNo;
        this.identification = identification;
        this.fbIdentification = fbIdentification;
        this.password = password;
        this.name = name;
        this.gender = gender;
        this.image = image;
        this.weight = weight;
        this.height = height;
        this.totalDistance = totalDistance;
        this.averageDistance = averageDistance;
        this.galvotecPower = galvotecPower;
        this.level = level;
        this.coupleSerialNo = coupleSerialNo;
        this.deviceType = deviceType;
        this.notificationId = notificationId;
        this.estimate = estimate;
        this.chartletAuthority = chartletAuthority;
        this.accountStatus = accountStatus;
        this.slogan = slogan;
        this.interest=interesting;
        this.birthday=birthday;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public int getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(int serialNo) {
        this.serialNo = serialNo;
    }

    public String getIdentification() {
        return identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }

    public String getFbIdentification() {
        return fbIdentification;
    }

    /**
     * buildDeviceInfo caps its result at this length; setFbIdentification applies no limit.
     */
    private static final int FB_IDENTIFICATION_MAX_LENGTH = 45;

    /**
     * Composes a device string of the form "1.0.304,<osVersion>,<model>".
     * Guarantees the result is at most {@value #FB_IDENTIFICATION_MAX_LENGTH} characters.
     */
    public static String buildDeviceInfo() {
        // For example, when the joined text is 50 characters, substring keeps characters 0 to 44
        // and drops the last 5; shorter text is returned as built.
        String info = "1.0.304" + ","
                + android.os.Build.VERSION.RELEASE + ","
                + android.os.Build.MODEL;
        if (info.length() > FB_IDENTIFICATION_MAX_LENGTH) {
            info = info.substring(0, FB_IDENTIFICATION_MAX_LENGTH);
        }
        return info;
    }

    /** Stamp fbIdentification with the current device info. */
    public void stampDeviceInfo() {
        // Overwrites any value set earlier through setFbIdentification.
        this.fbIdentification = buildDeviceInfo();
    }

    public void setFbIdentification(String fbIdentification) {
        this.fbIdentification = fbIdentification;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // The stored name is whatever InjectionFilter.filter returns, so getName may differ from
        // the argument.
        InjectionFilter filter = new InjectionFilter();
        this.name = filter.filter(name);
    }

    public Boolean getGender() {
        return gender;
    }

    public void setGender(Boolean gender) {
        this.gender = gender;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(Integer totalDistance) {
        this.totalDistance = totalDistance;
    }

    public Integer getAverageDistance() {
        return averageDistance;
    }

    public void setAverageDistance(Integer averageDistance) {
        this.averageDistance = averageDistance;
    }

    public Integer getGalvotecPower() {
        return galvotecPower;
    }

    public void setGalvotecPower(Integer galvotecPower) {
        this.galvotecPower = galvotecPower;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Integer getCoupleSerialNo() {
        return coupleSerialNo;
    }

    public void setCoupleSerialNo(Integer coupleSerialNo) {
        this.coupleSerialNo = coupleSerialNo;
    }

    public Integer getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(Integer deviceType) {
        this.deviceType = deviceType;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public Integer getEstimate() {
        return estimate;
    }

    public void setEstimate(Integer estimate) {
        this.estimate = estimate;
    }

    public String getChartletAuthority() {
        return chartletAuthority;
    }

    public void setChartletAuthority(String chartletAuthority) {
        this.chartletAuthority = chartletAuthority;
    }

    public Integer getAccountStatus() {
        return accountStatus;
    }

    public void setAccountStatus(Integer accountStatus) {
        this.accountStatus = accountStatus;
    }

    public String getSlogan() {
        return slogan;
    }

    public void setSlogan(String slogan) {
        // Filters the slogan the same way setName filters the name.
        InjectionFilter filter = new InjectionFilter();
        this.slogan = filter.filter(slogan);
    }

    public Integer getInterest() {
        return interest;
    }

    public void setInterest(Integer interest) {
        this.interest = interest;
    }

    /**
     * accountStatus must be non-null, because the comparison unboxes it; returns true only when it
     * equals WalkiiMembser.
     */
    public boolean isWalkiiMember() {
        if (this.accountStatus == Account.WalkiiMembser)
            return true;
        else
            return false;
    }
}
