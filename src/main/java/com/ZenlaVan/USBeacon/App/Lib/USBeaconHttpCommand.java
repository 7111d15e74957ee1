/*
 * Builds GET query URLs for the beacon server by appending func and key=value pairs to the base
 * URL given at construction. USBeaconConnection opens the login and update URLs.
 */
package com.ZenlaVan.USBeacon.App.Lib;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds query URLs by string concatenation. _url does not encode values, so an '&', '=' or space in
 * one changes the query unless the caller encodes it first.
 */
public class USBeaconHttpCommand {
    
    String mUrl = "";
    
    public USBeaconHttpCommand(String _url){
        mUrl = _url;
    }
    
    /**
     * For base B, _url("f", "k", "v") gives "B?func=f&k=v". Each longer overload adds one
     * "&key=value" per extra pair.
     */
    protected String _url(String func, String key1, String val1){
        return mUrl + "?func=" + func + "&" + key1 + "=" + val1;
    }
    
    protected String _url(String func, String key1, String val1, String key2, String val2){
        return mUrl + "?func=" + func + "&" + key1 + "=" + val1 + "&" + key2 + "=" + val2;
    }

    protected String _url(String func, String key1, String val1, String key2, String val2, String key3, String val3){
        return mUrl + "?func=" + func + "&" + key1 + "=" + val1 + "&" + key2 + "=" + val2 + "&" + key3 + "=" + val3;
    }

    public String getFBLoginUrl(String _account){
        // The token is inserted as given, without enc.
        return _url("managerLogin", "login_type", "facebook", "account", _account);
    }
    
    public String getEmailLoginUrl(String _account, String _password){
        return _url("managerLogin", "login_type", "normal", "account", enc(_account), "password", enc(_password));
    }

    /**
     * Returns null for null, and concatenation then writes it as the text "null". Every Java
     * platform must support UTF-8, so the catch is not expected to run.
     */
    private static String enc(String s){
        try {
            return s == null ? null : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
    
    public String getUpdateDataUrl(String uuid, long timestamp){
        // The timestamp is written in decimal, so 0 gives "time_stamp=0".
        return _url("getDataquery", "dataquery_uuid", uuid, "time_stamp", "" + timestamp );
    }

    public String getViewedCountUrl(String id, String datetime){
        return _url("addViewdTimes", "id", id, "time", datetime );
    }

    public String getWriteBeaconUrl(String id, String date, String mac){
        // Uses the same func as getViewedCountUrl, but with status and mac keys in place of time.
        return _url("addViewdTimes", "id", id, "status", date, "mac", mac );
    }

}
