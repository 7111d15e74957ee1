package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds the server's current GMT date, so that screens can refuse an upload when the phone's
 * date has been moved away from the real one. api_getSystiem asks the server again; until the
 * first answer arrives sysDate is null.
 */
public class SystemDateControl {

    /**
     * The server time "yyyy-MM-dd HH:mm:ss" (GMT) read in the default zone, the same way
     * GMTTransfer.setGMTdate(0) holds the phone's GMT time, so the two compare directly.
     */
    public volatile Date sysDate = null;

    /**
     * Posts to account/getNowDateInGMT on a worker thread and stores the answer in sysDate. A
     * failed request or an unreadable answer keeps the previous value.
     */
    public void api_getSystiem() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = HttpUtile.getHtmlByPost(ApiPath.SYS_TIME, "");
                    JSONObject json = new JSONObject(response);
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sysDate = format.parse(json.getString("date"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
