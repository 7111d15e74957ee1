package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Vendor;

/**
 * Parameters kept in the "loc_data" preferences, the file tokenHandler and UserDataHandler use.
 * MainActivity saves the server's code mapping values here (category 1: code "010" the daily step
 * cap, code "011" the step count above which the hourly steps are uploaded too); the other values
 * are the Google Fit switch, the enterprise vendor and whether Garmin is connected. The keys are
 * the ones the screens read directly as well: "maxstep" (text), "vendor" (Vendor JSON) and
 * "garmin" (1 when connected).
 */
public class ParamaterHandler {

    /**
     * The cap the step screens use until the server has sent one.
     */
    private static final int DEFAULT_MAX_STEP = 40000;

    private static final String PREFS = "loc_data";
    private static final String KEY_MAX_STEP = "maxstep";
    private static final String KEY_CHECK_MAX_STEP = "checkmaxstep";
    private static final String KEY_GOOGLE_FIT = "googlefit";
    private static final String KEY_VENDOR = "vendor";
    private static final String KEY_GARMIN = "garmin";

    public static void saveMaxStep(String maxStep, Context context) {
        putString(KEY_MAX_STEP, maxStep, context);
    }

    /**
     * DEFAULT_MAX_STEP when nothing or no whole number is stored.
     */
    public static int getMaxsteps(Context context) {
        return getInt(KEY_MAX_STEP, DEFAULT_MAX_STEP, context);
    }

    public static void saveCheckMaxStep(String checkMax, Context context) {
        putString(KEY_CHECK_MAX_STEP, checkMax, context);
    }

    /**
     * Without a value from the server a day's steps need the hourly upload only above the daily
     * cap.
     */
    public static int getCheckMax(Context context) {
        return getInt(KEY_CHECK_MAX_STEP, getMaxsteps(context), context);
    }

    /**
     * "1" when Google Fit was connected, "0" when the user chose not to use it.
     */
    public static void googlefitswitch(String status, Context context) {
        putString(KEY_GOOGLE_FIT, status, context);
    }

    /**
     * Steps come from Google Fit only after it was switched on; otherwise from Health Connect.
     */
    public static boolean getGoogleStatus(Context context) {
        return "1".equals(getString(KEY_GOOGLE_FIT, context));
    }

    public static void saveVendorInfo(String vendorJson, Context context) {
        putString(KEY_VENDOR, vendorJson, context);
    }

    /**
     * The enterprise vendor the account belongs to, or null when none is stored (or it was
     * cleared on leaving) or the stored JSON cannot be read.
     */
    public static Vendor getVendorInfo(Context context) {
        try {
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
            return gson.fromJson(getString(KEY_VENDOR, context), Vendor.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stores 1 when the Garmin account is authorised, else 0.
     */
    public static void saveGarminCheck(Boolean authorized, Context context) {
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_GARMIN, Boolean.TRUE.equals(authorized) ? 1 : 0).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void putString(String key, String value, Context context) {
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getString(String key, Context context) {
        try {
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static int getInt(String key, int defaultValue, Context context) {
        String value = getString(key, context);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

}
