/*
 * Holds app-wide static settings: a debug flag, a log tag and a list of package names. Two helpers
 * map the device locale to a language code and test a package name against the list.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import java.util.Locale;

public class ParaData {
    public static boolean isDebug = false;
    public static String TAG = "DW";
    public static String[] bugList = {
            "fitapp.fittofit22",
            "defit.adventuresync.pokewalker",
            "com.fitness.debugger",
            "pedometer.steptracker.calorieburner.stepcounter",
            "com.binarygraft.pokewalk",
            "com.nauman.fakesync",
            "pl.bubson.stepme",
            "com.fitness.debugger.debug",
            "com.davetech.habit",
            "com.kairosvector.pikiewalker",
            "com.jarmsoft.addmysteps"
    };


    /**
     * Returns 0 for any Chinese locale, whatever the country, and 1 for every other language; e.g.
     * zh-TW gives 0 and en-US gives 1.
     */
    public static int getLanguageEnv() {
        int Env = 0;
        Locale l = Locale.getDefault();
        String language = l.getLanguage();
        String country = l.getCountry().toLowerCase();
        if ("zh".equals(language)) {
            if ("cn".equals(country)) {
                Env = 0;
            } else if ("tw".equals(country)) {
                Env = 0;
            }
        } else {
            Env = 1;
        }
        return Env;
    }

    /**
     * Matches whole names ignoring case, so a substring never matches; input must not be null,
     * since equalsIgnoreCase is called on it.
     */
    public static boolean isBugList(String input) {
        boolean rel = false;
        for (int i = 0; i < bugList.length; i++) {
            if (input.equalsIgnoreCase(bugList[i])) {
                rel = true;
            }
        }
        return rel;
    }
}
