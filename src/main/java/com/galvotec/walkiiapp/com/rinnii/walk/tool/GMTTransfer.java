/*
 * Converts, formats and compares dates, mostly by shifting an instant by the device zone's raw
 * offset or by a given hour count and then reading calendar fields in the device zone. The setGMT*
 * builders copy the current GMT calendar fields into a device-zone calendar, giving a Date whose
 * local fields show GMT wall-clock time. Most show* formatters add the raw offset back before
 * formatting, so pairing the two yields device wall-clock text. confirmGMTCurrentDate compares
 * that GMT-as-local value with a server time on a worker thread and reports through a Handler. No
 * instance state is kept; every method works only from its arguments and the clock.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.galvotec.walkiiapp.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

// convert GMT
public class GMTTransfer {
    /**
     * Treats timeMs as a count of seconds and formats it as zero-padded hours:minutes:seconds,
     * with hours unbounded; for example 3725 gives 01:02:05 and 90000 gives 25:00:00.
     */
    public static String stringForTime(int timeMs) {


        final long totalSeconds = (long) timeMs;

        final long seconds = totalSeconds % 60;
        final long minutes = totalSeconds / 60 % 60;
        final long hours = totalSeconds / 3600;

        // A new Formatter per call keeps this static method free of shared state.
        final Formatter mFormatter = new Formatter();
        return mFormatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString();
    }

    public static String stringSectoMinTime(float timeMs) {
        // The int cast binds before the division, so the fraction is dropped first and the result
        // is the minutes within the hour: 3725.9 becomes 3725, then 62, then "2".
        final String mintue = Integer.toString( (int) timeMs / 60 % 60);
        return mintue;
    }

    /**
     * Formats in the device's default zone and locale; an invalid pattern makes the
     * SimpleDateFormat constructor throw IllegalArgumentException.
     */
    public String showDate(String DateFormat, Date date){
        SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormat);
        String datetime = dateFormat.format(date);
        return datetime;
    }
    /**
     * Returns the device zone's current offset from GMT in whole hours, including any
     * daylight-saving shift in effect now; integer division truncates toward zero, so +5:30 gives
     * 5 and -3:30 gives -3.
     */
    public int getTimeZone(){

        java.util.TimeZone defaultTimeZone = java.util.TimeZone.getDefault();
        int gmtOffset = defaultTimeZone.getOffset(System.currentTimeMillis());
        int gmtMillisecondsHours = gmtOffset / (60 * 60 * 1000) ;
        TimeZone timezone = Calendar.getInstance().getTimeZone();
        java.util.TimeZone.getTimeZone(timezone.getID()).getRawOffset();
        return gmtMillisecondsHours;
    }

    /**
     * Builds a device-zone Date whose year, day of year, hour and minute are those of GMT now,
     * with day added to the day of year; seconds and milliseconds stay at the device's current
     * values. Calendar is lenient by default, so day 365 plus 1 in a 365-day year rolls into day 1
     * of the next year, and negative values roll back.
     */
    public static Date setGMTdate(int day) {

        Calendar mCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        int mDay = mCalendar.get(Calendar.DAY_OF_YEAR) + day;
        int mYear = mCalendar.get(Calendar.YEAR);
        Calendar newCal = Calendar.getInstance();
        // The GMT year is copied because near the turn of the year it can differ from the device's
        // local year.
        newCal.set(Calendar.YEAR,mYear);
        newCal.set(Calendar.DAY_OF_YEAR,mDay);
        newCal.set(Calendar.HOUR_OF_DAY, mCalendar.get(Calendar.HOUR_OF_DAY));
        newCal.set(Calendar.MINUTE, mCalendar.get(Calendar.MINUTE));

        return newCal.getTime();
    }

    /**
     * Same as setGMTdate, but the minute is pinned to 20 and the second to 0, so results within
     * one GMT hour share the same minute and second; milliseconds still come from the current
     * time.
     */
    public Date setGMTdatefoeWalkinginfo(int day) {

        Calendar mCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        int mDay = mCalendar.get(Calendar.DAY_OF_YEAR) + day;
        int mYear = mCalendar.get(Calendar.YEAR);
        Calendar newCal = Calendar.getInstance();
        newCal.set(Calendar.YEAR,mYear);
        newCal.set(Calendar.DAY_OF_YEAR,mDay);
        newCal.set(Calendar.HOUR_OF_DAY, mCalendar.get(Calendar.HOUR_OF_DAY));
        newCal.set(Calendar.MINUTE, 20);
        newCal.set(Calendar.SECOND, 0);

        return newCal.getTime();
    }

    /**
     * Uses only the device zone: shifts today's day of year by day and keeps the current hour and
     * minute. The year is not set, so newCal keeps the current local year and leniency carries any
     * overflow into the adjacent year.
     */
    public  Date setGMTdateWithoutGMTtransfer(int day) {

        Calendar mCalendar = Calendar.getInstance();
        int mDay = mCalendar.get(Calendar.DAY_OF_YEAR) + day;
        Calendar newCal = Calendar.getInstance();
        newCal.set(Calendar.DAY_OF_YEAR,mDay);
        newCal.set(Calendar.HOUR_OF_DAY, mCalendar.get(Calendar.HOUR_OF_DAY));
        newCal.set(Calendar.MINUTE, mCalendar.get(Calendar.MINUTE));

        return  newCal.getTime();
    }

    /**
     * Checks the device clock against a server asynchronously. A device-zone Date carrying GMT's
     * current date and hour is captured on the calling thread. A new thread then posts to the API
     * URL from string resources, parses the JSON "date" field and sends the handler a Message
     * whose Bundle holds diffInHours and isShiftHours. On any exception only a stack trace is
     * printed and no message is sent, so callers must not wait for a reply.
     */
    public void confirmGMTCurrentDate(Context context, Handler handler) {
        final Context mcontext = context;
        final Handler mhandler = handler;
        Calendar mCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        final int mDay = mCalendar.get(Calendar.DAY_OF_YEAR);
        final int mYear = mCalendar.get(Calendar.YEAR);
        Calendar newCal = Calendar.getInstance();
        newCal.set(Calendar.YEAR,mYear);
        newCal.set(Calendar.DAY_OF_YEAR,mDay);
        newCal.set(Calendar.HOUR_OF_DAY, mCalendar.get(Calendar.HOUR_OF_DAY));
        // Minutes, seconds and milliseconds are not set, so they come from the device's current
        // time; only year, day and hour mirror GMT.
        final  Date locGTMCuurentDate  = newCal.getTime();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                String url = mcontext.getText(R.string.api_sys_time).toString();

                try {
                    String html = HttpUtile.getHtmlByPost(url,"");
                    JSONObject timedata = new JSONObject(html);
                    String gmtDatestring = timedata.getString("date");
                    // The server string is parsed in the device's default zone, matching how
                    // locGTMCuurentDate holds GMT fields as device-zone values, so the two
                    // instants are comparable.
                    SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date gmtDateOfsrv = format1.parse(gmtDatestring);
                    long diff = gmtDateOfsrv.getTime() - locGTMCuurentDate.getTime();
                    long diffHours = Math.abs(diff);
                    // toHours truncates the absolute gap: 3 h 59 min gives 3 and isShiftHours
                    // false, while exactly 4 h gives 4 and true.
                    long diffInHours = TimeUnit.MILLISECONDS.toHours(diffHours );
                    Bundle data = new Bundle();
                    data.putBoolean("isShiftHours", diffInHours > 3 );
                    data.putLong("diffInHours" , diffInHours);
                    Message msg = new Message();
                    msg.setData(data);
                    // Sent from the worker thread; the handler processes the message on its own
                    // looper's thread.
                    mhandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    return ;
                }
            }
        });

        t.start();
    }

    /**
     * Adds the given number of whole hours to the instant and returns a device-zone Calendar for
     * the result; for example 8 adds 28,800,000 ms. The product stays int through 8 * 3600 = 28800
     * and becomes long only at the 1000L factor.
     */
    public Calendar showDateFromGMTWithTimeZone(Date date,int TimeZone) {
        Calendar c=Calendar.getInstance();  //建立時間物件
        c.setTime(date);  //設定時間為存入的時間
        Calendar locCalendar = Calendar.getInstance();
        TimeZone timezone = locCalendar.getTimeZone();

        long millis =
                c.getTime().getTime() + ((TimeZone * 3600 * 1000L));

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis) ;

        return calendar;
    }

    /**
     * Adds the device zone's raw offset, which excludes daylight saving, to the instant. If date
     * holds GMT fields in the device zone, as setGMTdate builds, the returned Calendar's fields
     * then read as device wall-clock time; in a +8 zone, 02:00 becomes 10:00.
     */
    public Calendar showDateFromGMT(Date date) {
        Calendar c=Calendar.getInstance();  //建立時間物件
        c.setTime(date);  //設定時間為存入的時間
        Calendar locCalendar = Calendar.getInstance();
        TimeZone timezone = locCalendar.getTimeZone();
        TimeZone tz = java.util.TimeZone.getTimeZone(timezone.getID());
        long gmtMillliseconds = tz.getRawOffset();

        long millis = c.getTime().getTime() + gmtMillliseconds;

        Calendar calendar = Calendar.getInstance(tz);
        calendar.setTimeInMillis(millis) ;

        return calendar;
    }

    /**
     * Same shift as showDateFromGMT, but returns the shifted instant as a Date, whose fields
     * depend on the zone the caller reads them in.
     */
    public Date setDateFromGMTdate(Date date) {
        Calendar c=Calendar.getInstance();  //建立時間物件
        c.setTime(date);  //設定時間為存入的時間
        Calendar locCalendar = Calendar.getInstance();
        TimeZone timezone = locCalendar.getTimeZone();
        TimeZone tz = java.util.TimeZone.getTimeZone(timezone.getID());
        long gmtMillliseconds = tz.getRawOffset();

        long millis = c.getTime().getTime() + gmtMillliseconds;

        Calendar calendar = Calendar.getInstance(tz);
        calendar.setTimeInMillis(millis) ;

        return calendar.getTime();
    }

    /**
     * Goes the other way: subtracts the full offset at that instant, daylight saving included, so
     * in a +8 zone a device 10:00 yields a Date that reads 02:00 in the device zone.
     */
    public Date getDateLocToGMT(Date loc) {
        int gmtOffset = java.util.TimeZone.getDefault().getOffset(loc.getTime());
        return new Date(loc.getTime() - gmtOffset);
    }

    /**
     * Shifts by the given hours instead of the device's raw offset, then reads fields in the
     * device zone, giving yyyy/MM/dd; the year is not padded.
     */
    public String showDatewithyyyymmddWithTimeZon(Date date, int timeZone) {
        Calendar c=Calendar.getInstance();  //建立時間物件
        c.setTime(date);  //設定時間為存入的時間
        Calendar locCalendar = Calendar.getInstance();
        TimeZone timezone = locCalendar.getTimeZone();


        long millis = c.getTime().getTime() + ((timeZone * 3600 * 1000L));

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone.getID()));
        calendar.setTimeInMillis(millis) ;

        int mday = calendar.get(calendar.DAY_OF_MONTH);
        int mmonth = calendar.get(calendar.MONTH) + 1;
        int myear = calendar.get(calendar.YEAR);
        // Padding is done by hand: month 6 and day 8 produce "/06" and "/08", while 12 and 25 stay
        // as they are.
        String wmonth = (mmonth < 10) ? myear + "/0" + mmonth : myear + "/" + mmonth;
        wmonth = (mday < 10) ? wmonth + "/0" + mday : wmonth + "/" + mday;
        return wmonth;
    }
    /**
     * Like showDatewithyyyymmddWithTimeZon, but appends zero-padded hour, minute and second as "
     * HH:mm:ss", with the hour on a 0-23 scale.
     */
    public String showDatewithyyyymmddhhmmss_WithTimeZon(Date date, int timeZone) {
        Calendar c=Calendar.getInstance();  //建立時間物件
        c.setTime(date);  //設定時間為存入的時間
        Calendar locCalendar = Calendar.getInstance();
        TimeZone timezone = locCalendar.getTimeZone();

        long millis = c.getTime().getTime() + ((timeZone * 3600 * 1000L));

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone.getID()));
        calendar.setTimeInMillis(millis) ;

        int m_Day = calendar.get(calendar.DAY_OF_MONTH);
        int m_Month = calendar.get(calendar.MONTH) + 1;
        int m_Year = calendar.get(calendar.YEAR);
        int m_Hour = calendar.get(calendar.HOUR_OF_DAY);
        int m_Min = calendar.get(calendar.MINUTE);
        int m_Second = calendar.get(calendar.SECOND);

        String w_date_str = (m_Month < 10) ? m_Year + "/0" + m_Month : m_Year + "/" + m_Month;
        w_date_str = (m_Day < 10) ? w_date_str + "/0" + m_Day : w_date_str + "/" + m_Day;
        w_date_str = (m_Hour < 10) ? w_date_str + " 0" + m_Hour : w_date_str + " " + m_Hour;
        w_date_str = (m_Min < 10) ? w_date_str + ":0" + m_Min : w_date_str + ":" + m_Min;
        w_date_str = (m_Second < 10) ? w_date_str + ":0" + m_Second : w_date_str + ":" + m_Second;

        return w_date_str;
    }
    /**
     * Applies the device raw-offset shift, as showDateFromGMT does, and formats the result as
     * yyyy/MM/dd.
     */
    public String showDatewithyyyymmdd(Date date) {
        Calendar c=Calendar.getInstance();  //建立時間物件
        c.setTime(date);  //設定時間為存入的時間
        Calendar locCalendar = Calendar.getInstance();
        TimeZone timezone = locCalendar.getTimeZone();
        TimeZone tz = java.util.TimeZone.getTimeZone(timezone.getID());
        long gmtMillliseconds = tz.getRawOffset();

        long millis = c.getTime().getTime() + gmtMillliseconds;

        Calendar calendar = Calendar.getInstance(tz);
        calendar.setTimeInMillis(millis) ;

        int mday = calendar.get(calendar.DAY_OF_MONTH);
        int mmonth = calendar.get(calendar.MONTH) + 1;
        int myear = calendar.get(calendar.YEAR);
        String wmonth = (mmonth < 10) ? myear + "/0" + mmonth : myear + "/" + mmonth;
        wmonth = (mday < 10) ? wmonth + "/0" + mday : wmonth + "/" + mday;
        return wmonth;
    }

    /**
     * No offset is added here: fields are read straight from the device zone, which suits dates
     * already in local time.
     */
    public String showDatewithyyyymmdd_loc(Date date) {
        Calendar c=Calendar.getInstance();  //建立時間物件
        c.setTime(date);  //設定時間為存入的時間
        int mday = c.get(c.DAY_OF_MONTH);
        int mmonth = c.get(c.MONTH) + 1;
        int myear = c.get(Calendar.YEAR);
        String wmonth = (mmonth < 10) ? myear + "/0" + mmonth : myear + "/" + mmonth;
        wmonth = (mday < 10) ? wmonth + "/0" + mday : wmonth + "/" + mday;
        return wmonth;
    }
    /**
     * Same shift as showDatewithyyyymmdd but without separators, so month 6 and day 8 give the
     * year followed by "0608".
     */
    public String showDatewithyyyymmdd_onlynumber(Date date) {
        Calendar c=Calendar.getInstance();  //建立時間物件
        c.setTime(date);  //設定時間為存入的時間
        Calendar locCalendar = Calendar.getInstance();
        TimeZone timezone = locCalendar.getTimeZone();
        TimeZone tz = java.util.TimeZone.getTimeZone(timezone.getID());
        long gmtMillliseconds = tz.getRawOffset();

        long millis = c.getTime().getTime() + gmtMillliseconds;

        Calendar calendar = Calendar.getInstance(tz);
        calendar.setTimeInMillis(millis) ;
        int mday = calendar.get(calendar.DAY_OF_MONTH);
        int mmonth = calendar.get(calendar.MONTH) + 1;
        int myear = calendar.get(calendar.YEAR);
        String w_date;
        w_date = (mmonth < 10) ? "" + myear + "0" + mmonth : "" + myear + mmonth;
        w_date = (mday < 10) ? "" + w_date + "0" + mday : "" + w_date + mday;
        return w_date;
    }
    /**
     * Device raw-offset shift, then yyyy/MM/dd HH:mm:ss on a 24-hour clock.
     */
    public String showDatewithyyyymmddhhmmss(Date date) {
        //2021/06/18 13:25:00
        Calendar c=Calendar.getInstance();  //建立時間物件
        c.setTime(date);  //設定時間為存入的時間
        Calendar locCalendar = Calendar.getInstance();
        TimeZone timezone = locCalendar.getTimeZone();
        TimeZone tz = java.util.TimeZone.getTimeZone(timezone.getID());
        long gmtMillliseconds = tz.getRawOffset();

        long millis = c.getTime().getTime() + gmtMillliseconds;

        Calendar calendar = Calendar.getInstance(tz);
        calendar.setTimeInMillis(millis) ;

        int m_Day = calendar.get(calendar.DAY_OF_MONTH);
        int m_Month = calendar.get(calendar.MONTH) + 1;
        int m_Year = calendar.get(calendar.YEAR);
        int m_Hour = calendar.get(calendar.HOUR_OF_DAY);
        int m_Min = calendar.get(calendar.MINUTE);
        int m_Second = calendar.get(calendar.SECOND);

        String w_date_str = (m_Month < 10) ? m_Year + "/0" + m_Month : m_Year + "/" + m_Month;
        w_date_str = (m_Day < 10) ? w_date_str + "/0" + m_Day : w_date_str + "/" + m_Day;
        w_date_str = (m_Hour < 10) ? w_date_str + " 0" + m_Hour : w_date_str + " " + m_Hour;
        w_date_str = (m_Min < 10) ? w_date_str + ":0" + m_Min : w_date_str + ":" + m_Min;
        w_date_str = (m_Second < 10) ? w_date_str + ":0" + m_Second : w_date_str + ":" + m_Second;

        return w_date_str;
    }
    /**
     * Same as showDatewithyyyymmddhhmmss without the year, giving MM/dd HH:mm:ss.
     */
    public String showDatewithmmddhhmmss(Date date) {
        //06/18 13:25:40
        Calendar c=Calendar.getInstance();  //建立時間物件
        c.setTime(date);  //設定時間為存入的時間
        Calendar locCalendar = Calendar.getInstance();
        TimeZone timezone = locCalendar.getTimeZone();
        TimeZone tz = java.util.TimeZone.getTimeZone(timezone.getID());
        long gmtMillliseconds = tz.getRawOffset();

        long millis = c.getTime().getTime() + gmtMillliseconds;

        Calendar calendar = Calendar.getInstance(tz);
        calendar.setTimeInMillis(millis) ;

        int m_Day = calendar.get(calendar.DAY_OF_MONTH);
        int m_Month = calendar.get(calendar.MONTH) + 1;
        int m_Year = calendar.get(calendar.YEAR);
        int m_Hour = calendar.get(calendar.HOUR_OF_DAY);
        int m_Min = calendar.get(calendar.MINUTE);
        int m_Second = calendar.get(calendar.SECOND);

        String w_date_str = (m_Month < 10) ? "0" + m_Month  : "" + m_Month;
        w_date_str = (m_Day < 10) ? w_date_str + "/0" + m_Day : w_date_str + "/" + m_Day;
        w_date_str = (m_Hour < 10) ? w_date_str + " 0" + m_Hour : w_date_str + " " + m_Hour;
        w_date_str = (m_Min < 10) ? w_date_str + ":0" + m_Min : w_date_str + ":" + m_Min;
        w_date_str = (m_Second < 10) ? w_date_str + ":0" + m_Second : w_date_str + ":" + m_Second;

        return w_date_str;
    }
    /**
     * Device raw-offset shift, formatted as MM/dd.
     */
    public String showDatewithmmdd(Date date) {
        //06/18
        Calendar c=Calendar.getInstance();  //建立時間物件
        c.setTime(date);  //設定時間為存入的時間
        Calendar locCalendar = Calendar.getInstance();
        TimeZone timezone = locCalendar.getTimeZone();
        TimeZone tz = java.util.TimeZone.getTimeZone(timezone.getID());
        long gmtMillliseconds = tz.getRawOffset();

        long millis = c.getTime().getTime() + gmtMillliseconds;

        Calendar calendar = Calendar.getInstance(tz);
        calendar.setTimeInMillis(millis) ;

        int m_Day = calendar.get(calendar.DAY_OF_MONTH);
        int m_Month = calendar.get(calendar.MONTH) + 1;
        int m_Year = calendar.get(calendar.YEAR);


        String w_date_str = (m_Month < 10) ? "0" + m_Month  + "/" : m_Month  + "/";
        w_date_str = (m_Day < 10) ? w_date_str + "0" + m_Day : w_date_str +  m_Day;

        return w_date_str;
    }
    /**
     * Device raw-offset shift, formatted as yyyy/MM.
     */
    public String showDatewithyyyymm(Date date) {
        //2021/06
        Calendar c=Calendar.getInstance();  //建立時間物件
        c.setTime(date);  //設定時間為存入的時間
        Calendar locCalendar = Calendar.getInstance();
        TimeZone timezone = locCalendar.getTimeZone();
        TimeZone tz = java.util.TimeZone.getTimeZone(timezone.getID());
        long gmtMillliseconds = tz.getRawOffset();

        long millis = c.getTime().getTime() + gmtMillliseconds;

        Calendar calendar = Calendar.getInstance(tz);
        calendar.setTimeInMillis(millis) ;

        int m_Day = calendar.get(calendar.DAY_OF_MONTH);
        int m_Month = calendar.get(calendar.MONTH) + 1;
        int m_Year = calendar.get(calendar.YEAR);

        String w_date_str = (m_Month < 10) ? m_Year + "/0" + m_Month : m_Year + "/" + m_Month;

        return w_date_str;
    }
    /**
     * Device raw-offset shift, formatted as MM/dd HH:mm without seconds.
     */
    public String showDatewithmmddhhmm(Date date) {
        //06/18 13:25
        Calendar c=Calendar.getInstance();  //建立時間物件
        c.setTime(date);  //設定時間為存入的時間
        Calendar locCalendar = Calendar.getInstance();
        TimeZone timezone = locCalendar.getTimeZone();
        TimeZone tz = java.util.TimeZone.getTimeZone(timezone.getID());
        long gmtMillliseconds = tz.getRawOffset();

        long millis = c.getTime().getTime() + gmtMillliseconds;

        Calendar calendar = Calendar.getInstance(tz);
        calendar.setTimeInMillis(millis) ;

        int m_Day = calendar.get(calendar.DAY_OF_MONTH);
        int m_Month = calendar.get(calendar.MONTH) + 1;
        int m_Year = calendar.get(calendar.YEAR);
        int m_Hour = calendar.get(calendar.HOUR_OF_DAY);
        int m_Min = calendar.get(calendar.MINUTE);
        int m_Second = calendar.get(calendar.SECOND);

        String w_date_str = (m_Month < 10) ? "0" + m_Month  : "" + m_Month;
        w_date_str = (m_Day < 10) ? w_date_str + "/0" + m_Day : w_date_str + "/" + m_Day;
        w_date_str = (m_Hour < 10) ? w_date_str + " 0" + m_Hour : w_date_str + " " + m_Hour;
        w_date_str = (m_Min < 10) ? w_date_str + ":0" + m_Min : w_date_str + ":" + m_Min;

        return w_date_str;
    }
    /**
     * Converts both Dates to device-zone calendars and defers to isSameDay, so two instants match
     * when they fall on the same local calendar day; a null argument throws
     * IllegalArgumentException.
     */
    public boolean isSameDayLocOnly(Date date1, Date date2) {
        if(date1 == null || date2 == null) {
            throw new IllegalArgumentException("The date must not be null");
        } else {

            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(date1);
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(date2);
            return this.isSameDay(cal1, cal2);
        }
    }
    /**
     * Compares year, month and day of year, each read in its own calendar's zone, so calendars set
     * to different zones are compared by their own local fields.
     */
    public  boolean isSameDay(Calendar cal1, Calendar cal2) {
        if(cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The date must not be null");
        } else {
            return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
        }
    }
    /**
     * Like isSameDayLocOnly, but through isSamehor it also requires the same device-zone hour of
     * day.
     */
    public boolean isSameHourLocOnly(Date date1, Date date2) {
        if(date1 == null || date2 == null) {
            throw new IllegalArgumentException("The date must not be null");
        } else {

            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(date1);
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(date2);
            return this.isSamehor(cal1, cal2);
        }
    }
    /**
     * Adds HOUR_OF_DAY to the isSameDay checks, so 10:05 and 10:55 on the same day match but 10:59
     * and 11:00 do not.
     */
    public  boolean isSamehor(Calendar cal1, Calendar cal2) {
        if(cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The date must not be null");
        } else {
            return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                    cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                    cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) &&
                    cal1.get(Calendar.HOUR_OF_DAY)==cal2.get(Calendar.HOUR_OF_DAY) ;
        }
    }
}
