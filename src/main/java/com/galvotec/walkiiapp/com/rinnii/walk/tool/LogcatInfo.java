/*
 * Offers two static logging methods whose bodies are empty, so calls have no effect.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

public class LogcatInfo {

    public static void logInfo(String msg, Class<?> classname) {
    }

    public static void showinfo(String header, String msg) {
    }

}
