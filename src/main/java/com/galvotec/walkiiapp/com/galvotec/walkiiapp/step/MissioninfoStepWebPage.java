/*
 * Shows a mission's web page and lets the user push today's walking totals to the mission. On
 * resume it fetches server time and the mission record; the record's handler appends account and
 * mission figures to the mission note to form the page address and picks a display state, first
 * fetching the last detail record when something was synced today. The sync button checks the
 * server day and the step limit, then sends a new day record or the gaps against the last one,
 * restoring that record on failure. A function dialog reaches history, ranking, rules, screenshot
 * make-up and team actions; worker threads report back through Handler fields.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.step;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.UnitTrans;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;
import com.galvotec.walkiiapp.com.runii.walkii.bean.AchievementsId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.GroupInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.GroupInfoId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Medal;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetailId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoId;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.ParamaterHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.CouponActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The host must be a MissioninfoStepActivity, because onAttach casts to it and nearly every method
 * reads the mission, account, token and walking totals through that reference.
 */
public class MissioninfoStepWebPage extends Fragment{
    private WebView webview;
    private TextView tv1, tv2, index;
    private Button btn,btnFuncList,btnDate;
    private ImageView uploadimg;
    private Bitmap bitmap;
    ProgressBar WebLoadProgressbar;
    private ProgressBar progressBar1;
    /**
     * Request codes that onActivityResult switches on. The gallery pick, the crop intent and the
     * big-picture crop each come back under their own code, so these values must stay distinct
     * from each other and from the crop library's request code.
     */
    private static final int PHOTO_REQUEST_GALLERY = 2;
    private static final int PHOTO_CUT = 3;
    private static final int CHOOSE_BIG_PICTURE = 4;
    /**
     * Both files sit in the external storage root and take their names when the fragment object is
     * built, not when a picture is taken. tempFile2 is the output target of the system crop intent
     * and is read back under CHOOSE_BIG_PICTURE.
     */
    private File tempFile = new File(Environment.getExternalStorageDirectory(), getPhotoFileName());
    private File tempFile2 = new File(Environment.getExternalStorageDirectory(), getPhotoFileName());
    /**
     * Set in onAttach; anything that runs before attach, or on a worker thread after detach, would
     * find it null.
     */
    private MissioninfoStepActivity main;
    /**
     * The server's running totals for this account and mission, replaced by each mission response
     * and by a successful sync. The sync button adds today's gains to it in place before sending.
     */
    private MissionInfo missionInfo = null;
    /**
     * Today's last detail record as read from the server, or null when nothing was synced today. A
     * worker thread writes it before posting to lastinfo, and the sync button edits it in place;
     * null makes the next sync create a record with sequence 0.
     */
    private MissionInfoDetail lastMissioninfodetail = null;
    /** The last record as the server holds it while a sync is out; a failed sync puts it back. */
    private MissionInfoDetail syncedDetail = null;
    /**
     * The screenshot make-up dialog; uploadresult closes it only when the achievement insert
     * succeeds, so a failure leaves it open for a retry.
     */
    private Dialog dialog = null;
    /**
     * Link returned by the image upload; the make-up submit refuses to send until it is non-null.
     */
    private String img_url = null;
    /**
     * Chosen make-up date as year/month/day, month counted from 1 and no zero padding, so the
     * fifth day of March gives a month part of 3 and a day part of 5.
     */
    private String str_date = null;
    /**
     * Sent as the lng parameter of the page address: 0 for zh-CN or zh-TW, 1 for any other locale.
     */
    private int lng = 0;
    /**
     * Step ceiling for a sync. 40000 applies only until init replaces it with the host's "maxstep"
     * value.
     */
    private int maxsteps = 40000;
    /**
     * A screen opened from the function dialog sets this false so the next onResume skips one
     * mission reload, then the flag goes back to true for later resumes.
     */
    private boolean isRefresh =true;


    /**
     * Current time from the GMT tool, refreshed on resume and before a detail lookup. It becomes
     * the finish time of every synced record and is compared with both the server date and the
     * walking record's date.
     */
    private Date nowTime =  new Date();
    GMTTransfer gmt_tool = new GMTTransfer();
    /**
     * Dates serialise as "yyyy-MM-dd HH:mm:ss", the same pattern api_getSystiem uses to parse the
     * server date, so records and server time share one text form.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();


    /**
     * The server time request runs on its own thread and is not awaited, so sysDate may still be
     * null or hold an older value when the sync button is first pressed; that press then lands in
     * the "time err" branch.
     */
    @Override
    public void onResume() {
        super.onResume();
        api_getSystiem();
        nowTime = gmt_tool.setGMTdate(0);
        // A false flag means a sub-screen was just closed; the page is left as it was and the flag
        // is reset so only that one return skips the reload.
        if(isRefresh)
            API_GetMissionInfo(main.myMissionInfo.getMissionNo());
        else
            isRefresh=true;

    }
    /**
     * The cast fails with ClassCastException if the fragment is hosted by any other activity type.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        main = (MissioninfoStepActivity) activity;
    }

    /**
     * Inflates the layout only; view lookup waits until onActivityCreated, when getView() is
     * available.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.webview_sync,container,false);
    }

    /**
     * findview must run before init, because init styles and reads the buttons and text views that
     * findview looks up; lng must be set before the first mission response builds the page
     * address.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findview();
        if(isLunarSetting()){
            lng = 0;
        }else {
            lng = 1;
        }
        init();
    }

    //定義圖片名稱
    private String getPhotoFileName() {
        // Builds a name of the form IMG_<8-digit date>_<6-digit time>.jpg from the device clock;
        // two calls in the same second return the same name.
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }
    /**
     * Only the exact tags zh-CN and zh-TW count. Other Chinese regions come back from
     * getLanguageEnv as bare "zh" and return false, so such users get lng 1.
     */
    public boolean isLunarSetting() {
        String localLanguage = getLanguageEnv();
        if (localLanguage == null) {
            return false;
        }

        if (localLanguage.trim().equals("zh-CN") ||
                localLanguage.trim().equals("zh-TW")
                ) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Returns a language-country tag only for the four pairs handled below; everything else
     * returns the bare language code. Zh with country HK gives "zh", pt with country BR gives
     * "pt-BR", and en with country US gives "en".
     */
    private String getLanguageEnv() {

        Locale l = Locale.getDefault();
        String language = l.getLanguage();
        // Lower-casing the country lets the checks compare against "cn", "tw", "br" and "pt"
        // whatever case Locale returns.
        String country = l.getCountry().toLowerCase();
        if ("zh".equals(language)) {
            if ("cn".equals(country)) {
                language = "zh-CN";
            } else if ("tw".equals(country)) {
                language = "zh-TW";
            }
        } else if ("pt".equals(language)) {
            if ("br".equals(country)) {
                language = "pt-BR";
            } else if ("pt".equals(country)) {
                language = "pt-PT";
            }
        }

        return language;
    }
    /**
     * Leaves the sync button hidden and unclickable and the status texts hidden until a mission
     * response picks a state through showRecord. It also reads the step ceiling and wires the
     * function list and sync buttons.
     */
    private void init(){
        verifyStoragePermissions(getActivity());
        btn.setText(R.string.btn_check);
        btn.setTextColor(Color.WHITE);
        btn.setClickable(false);
        btn.setVisibility(View.GONE);
        tv1.setVisibility(View.GONE);
        // The total text uses a font from the app assets; loading fails if the asset is absent
        // from the package.
        tv1.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/trade.ttf"));
        tv2.setVisibility(View.GONE);
        index.setVisibility(View.GONE);
        // Integer.parseInt throws NumberFormatException if the host's "maxstep" value is not an
        // int, which would stop init before any listener is attached.
        maxsteps = Integer.parseInt(main.outputData_String("maxstep"));

        btnFuncList.setVisibility(View.VISIBLE);
        btnFuncList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog_selector();
            }
        });

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A sync needs the server date and the device's GMT time to fall on the same day.
                // If the server time has not arrived yet or the device clock is on another day,
                // only "time err" is shown.
                if(sysDate != null && (gmt_tool.isSameDay(gmt_tool.showDateFromGMT(nowTime), gmt_tool.showDateFromGMT(sysDate)))){

                        // Steps above the ceiling block the sync unless the account has the bypass
                        // flag or the holder serial is 11. With a ceiling of 40000 and 41000
                        // steps, the user sees the limit message, and "detail" missions still send
                        // their hourly steps.
                        if ((main.getWalkinginfo().getDuration() > maxsteps)&&(!main.getHost().isUploadlimitedbypass())&&(main.myMissionInfo.getHolderSerialNo()!=11)) {

                            show_info(R.string.btn_dataupload_limited);
                            if(main.myMissionInfo.getLoc().equalsIgnoreCase("detail")&& main.getPerHourStep()!=null) {
                                    API_uploadPerHourStep(main.getPerHourStep());
                            }
                        } else {
                            // The walking totals must also be dated today; yesterday's totals fall
                            // through to the failure message instead of being synced.
                            if(gmt_tool.isSameDay(gmt_tool.showDateFromGMT(nowTime), gmt_tool.showDateFromGMT(main.getWalkinginfo().getId().getTimes()))) {
                                // Disabled before any request so a second tap cannot send the same
                                // day twice; syncFailed or a new state from showRecord turns it
                                // back on.
                                btn.setClickable(false);
                                // A JSON round trip gives an independent copy of the record as the
                                // server holds it, so the in-place edits below do not reach it; a
                                // null record serialises to "null" and comes back as null.
                                syncedDetail = gson.fromJson(gson.toJson(lastMissioninfodetail), MissionInfoDetail.class);
                                // No record today: a new detail with sequence 0 carries today's
                                // full totals, and the same totals are added to the mission's
                                // running sums.
                                if (lastMissioninfodetail == null) {
                                    MissionInfoDetail info = new MissionInfoDetail();
                                    MissionInfoDetailId id = new MissionInfoDetailId();
                                    id.setAccountSerialNo(main.getHost().getSerialNo());
                                    id.setMissionNo(main.myMissionInfo.getMissionNo());
                                    id.setSequenceNo(0);

                                    info.setCalories((float) main.getWalkinginfo().getCalories());
                                    info.setDistance((float) main.getWalkinginfo().getDistance());
                                    info.setDuration(main.getWalkinginfo().getDuration());
                                    info.setFinishTime(nowTime);
                                    info.setId(id);
                                    info.setSource(0);

                                    missionInfo.setDuration(missionInfo.getDuration() + main.getWalkinginfo().getDuration());
                                    missionInfo.setDistance(missionInfo.getDistance() + main.getWalkinginfo().getDistance());
                                    missionInfo.setCalories(missionInfo.getCalories() + main.getWalkinginfo().getCalories());
                                    missionInfo.setFinishTime(nowTime);

                                    // Gaps are zero and isUpdate is false, so the request carries
                                    // no gap fields, only the new detail and the token.
                                    API_syncMissionInfoDetail(info, missionInfo, 0, 0, 0, false);
                                }else if (lastMissioninfodetail.getFinishTime().after(nowTime)){
                                    show_info("time err");
                                }
                                else {

                                    // Gaps are today's totals minus what was last synced. Last
                                    // synced 6000 steps and now 8500 gives a stepGap of 2500, and
                                    // the mission's step sum grows by 2500; the int casts drop
                                    // fractions, so a 1234.7 m gap counts as 1234.
                                    float distGap = main.getWalkinginfo().getDistance() - lastMissioninfodetail.getDistance();
                                    float kcalGap = main.getWalkinginfo().getCalories() - lastMissioninfodetail.getCalories();
                                    float stepGap = main.getWalkinginfo().getDuration() - lastMissioninfodetail.getDuration();


                                    lastMissioninfodetail.setCalories((float) main.getWalkinginfo().getCalories());
                                    lastMissioninfodetail.setDistance((float) main.getWalkinginfo().getDistance());
                                    lastMissioninfodetail.setDuration(main.getWalkinginfo().getDuration());
                                    lastMissioninfodetail.setFinishTime(nowTime);
                                    // The existing record is overwritten with today's totals, the
                                    // new finish time and the current time zone, then sent as an
                                    // update.
                                    lastMissioninfodetail.setTimeZone(new GMTTransfer().getTimeZone());

                                    missionInfo.setDuration(missionInfo.getDuration() + (int) stepGap);
                                    missionInfo.setDistance(missionInfo.getDistance() + (int) distGap);
                                    missionInfo.setCalories(missionInfo.getCalories() + (int) kcalGap);
                                    missionInfo.setFinishTime(nowTime);

                                    // isUpdate true puts distGap, kcalGap and stepGap into the
                                    // request beside the updated record.
                                    API_syncMissionInfoDetail(lastMissioninfodetail, missionInfo, (int) distGap, (int) kcalGap, (int) stepGap, true);
                                }
                                // 上傳每小時明細資訊
                                if(main.myMissionInfo.getLoc().equalsIgnoreCase("detail")||
                                        main.getWalkinginfo().getDuration() >ParamaterHandler.getCheckMax(getActivity()))
                                    API_uploadPerHourStep(main.getPerHourStep());



                            }
                            else {
                                show_info(R.string.label_fail);
                                if (main.myMissionInfo.getLoc().equalsIgnoreCase("detail")) {
                                    API_uploadPerHourStep(main.getPerHourStep());
                                }
                            }
                        }
                }else {
                    show_info("time err");
                }
            }
        });

    }

    /**
     * Posts the hourly step JSON on a new thread and ignores the response; a failure is only
     * printed, so nothing on screen changes.
     */
    public void API_uploadPerHourStep(String gsonPostPHS){//強制上傳
        final String data = gsonPostPHS;
        final String apiName = getText(R.string.saveOrUpdateDtgWalkBatch).toString();
        new Thread(new Runnable() {
            public void run() {                            //建立執行緒
                try {
                    HttpUtile.getHtmlByPost(apiName,data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Asks for this account's record in one mission and hands its "missionInfo" JSON to
     * mHandler_mission. Any network or parse exception sends "null" instead, which the handler
     * turns into a failure message.
     */
    public void API_GetMissionInfo(int missionno) {
        final int missioninfoNo = missionno;
        final String api = getText(R.string.api_getmissioninfoByid).toString();
        new Thread(new Runnable() {
            public void run() {                            //建立執行緒
                Bundle b;
                b = new Bundle();
                MissionInfo info = new MissionInfo();
                MissionInfoId id = new MissionInfoId();
                id.setMissionNo(missioninfoNo);
                id.setAccountSerialNo(main.getHost().getSerialNo());
                info.setId(id);
                // The request body is {"missionInfo": {id: {missionNo, accountSerialNo}}, "token":
                // ...}, built with the shared date format.
                HashMap map = new HashMap<>();
                map.put("missionInfo", info);
                map.put("token", main.getToken());

                String json = gson.toJson(map);

                try {
                    String html = HttpUtile.getHtmlByPost(api, json);
                    JSONObject js = new JSONObject(html);
                    String data2 = js.getString("missionInfo");
                    if (html != null) {
                        b.putString("response", data2);
                        b.putBoolean("response2", true);
                    } else {
                        b.putString("response", "null");
                    }
                    Message msg = new Message();
                    msg.setData(b);
                    mHandler_mission.sendMessage(msg);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    b.putString("response", "null");
                    Message msg = new Message();
                    msg.setData(b);
                    mHandler_mission.sendMessage(msg);
                }
            }
        }).start();

    }
    /**
     * Runs on the thread the fragment was built on. It stores the record in missionInfo and on the
     * host, loads the page, then picks the first matching state in order: ended 5, not started 4,
     * status 2 gives 7, no walking data or data from another day gives 6, already synced this
     * session gives 3; otherwise today's finish time and stage decide.
     */
    private Handler mHandler_mission = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String respone = msg.getData().getString("response");
            msg.getData().getBoolean("response2");
            if (!respone.equalsIgnoreCase("null")) {
                try {
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    MissionInfo info1 = gson.fromJson(respone, MissionInfo.class);
                    missionInfo = info1;
                    main.lastMissionInfo=info1;
                    String str = main.myMissionInfo.getNote();
                    // A note ending in "&" takes the parameters as they are. Otherwise the first
                    // parameter starts with "&" if the note already has a "?", or with "?" if it
                    // does not: a path p becomes p?uid=…, while p?a=1 becomes p?a=1&uid=….
                    String ch = main.myMissionInfo.getNote().endsWith("&") ? "&" : "";
                    if  (ch.equalsIgnoreCase("&")) {
                        str = str + "uid=" + main.getHost().getSerialNo() + "&"
                                + "msid=" + main.myMissionInfo.getMissionNo() + "&"
                                + "token=" + main.getToken() + "&"
                                + "status=" + info1.getStatus() + "&"
                                + "stage=" + info1.getStage() + "&"
                                + "dist=" + info1.getDistance() + "&"
                                + "kcal=" + info1.getCalories() + "&"
                                + "dur=" + info1.getDuration() + "&"
                                + "score=" + info1.getScore() + "&"
                                + "group=" + info1.getGroupNo() + "&"
                                + "lng=" + lng;
                    } else {
                        str = str + (str.contains("?") ? "&uid=" : "?uid=") + main.getHost().getSerialNo() + "&"
                                + "msid=" + main.myMissionInfo.getMissionNo() + "&"
                                + "token=" + main.getToken() + "&"
                                + "status=" + info1.getStatus() + "&"
                                + "stage=" + info1.getStage() + "&"
                                + "dist=" + info1.getDistance() + "&"
                                + "kcal=" + info1.getCalories() + "&"
                                + "dur=" + info1.getDuration() + "&"
                                + "score=" + info1.getScore() + "&"
                                + "group=" + info1.getGroupNo() + "&"
                                + "lng=" + lng;
                    }
                    // Each mission response reloads the page, so the figures in its address always
                    // match the latest server totals, including after a successful sync.
                    webview.loadUrl(str);
                    // Both calendars hold the device's local now and stand for "today" in the day
                    // comparisons below.
                    final Calendar c2 = Calendar.getInstance();
                    final Calendar c3 = Calendar.getInstance();
                    // Ended and not-started are checked against the GMT now before the record's
                    // status, so an ended mission shows "over" even when its status is 2.
                    if(main.myMissionInfo.isEnd(gmt_tool.setGMTdate(0)))
                        showRecord(5);
                    else if(main.myMissionInfo.isPrepare(gmt_tool.setGMTdate(0)))
                        showRecord(4);
                    else if (missionInfo.getStatus() == 2) {
                        showRecord(7);
                    }else if (main.getWalkinginfo() == null || main.getWalkinginfo().getDuration() <= 0)
                        showRecord(6);
                    else if (!gmt_tool.isSameDay(c2, gmt_tool.showDateFromGMT(main.getWalkinginfo().getId().getTimes())))
                        showRecord(6);
                    else if (main.isSync) {
                        showRecord(3);
                    } else {
                        // A finish time today with a non-zero stage means something was already
                        // synced today, so the last detail is fetched and lastinfo decides between
                        // a pending gap and "updated".
                        if (gmt_tool.isSameDay(c3, gmt_tool.showDateFromGMT(info1.getFinishTime())) && info1.getStage() != 0) {
                            nowTime = gmt_tool.setGMTdate(0);
                            API_GetLastMissionInfoDetail(info1.getId().getMissionNo());
                        } else {
                            // A finish time after the local now gives an error toast and leaves
                            // the previous state and buttons as they were.
                            if(gmt_tool.showDateFromGMT(info1.getFinishTime()).after(c2)){
                                show_info("time err!!");
                            }else {
                                // Nothing synced today: the last record is cleared so the next
                                // sync creates a new one, and the full totals are shown.
                                lastMissioninfodetail = null;
                                showRecord(0);
                                nowTime = gmt_tool.setGMTdate(0);
                            }

                        }
                    }


                } catch (Exception ex) {
                    // A parse or view exception is only printed, so the screen keeps whatever
                    // state it had before this response.
                    System.out.println(ex.getMessage());
                }
            } else {
                // A failed read leaves no server totals; a sync started after this would add to a
                // null record.
                missionInfo = null;
                show_info(R.string.show_fail);
            }
        }
    };
    /**
     * Maps a state code to the view: 0 and 1 show the button with today's full total, 2 shows it
     * with the not-yet-synced gap, and 3 to 7 hide it behind a message. Codes outside these leave
     * the views untouched.
     */
    private void showRecord(int i){
        if(i == 7 ){
            btn.setVisibility(View.GONE);
            tv1.setVisibility(View.GONE);
            index.setVisibility(View.GONE);
            tv2.setVisibility(View.VISIBLE);
            btn.setClickable(false);
            tv2.setText(R.string.title_mission_completed);
        }else if(i == 4 ){
            btn.setVisibility(View.GONE);
            tv1.setVisibility(View.GONE);
            index.setVisibility(View.GONE);
            tv2.setVisibility(View.VISIBLE);
            btn.setClickable(false);
            tv2.setText(R.string.index_unstart);
        }else if(i == 6){
            btn.setVisibility(View.GONE);
            tv1.setVisibility(View.GONE);
            index.setVisibility(View.GONE);
            tv2.setVisibility(View.VISIBLE);
            btn.setClickable(false);
            tv2.setText(R.string.label_no_record);
        }
        else if(i == 5){
            btn.setVisibility(View.GONE);
            tv1.setVisibility(View.GONE);
            index.setVisibility(View.GONE);
            tv2.setVisibility(View.VISIBLE);
            btn.setClickable(false);
            tv2.setText(R.string.index_over);
        }else if(i == 0|| i == 1){
            btn.setVisibility(View.VISIBLE);
            tv1.setVisibility(View.VISIBLE);
            index.setVisibility(View.VISIBLE);
            tv2.setVisibility(View.GONE);
            btn.setClickable(true);
            // The mission type modulo 14 picks the metric: 1, 4 and 7 show distance in km, 2, 5
            // and 8 show calories, 3, 6 and 9 show steps. Type 17 gives 3 and shows steps;
            // remainders 0 and 10 to 13 keep whatever text was already there.
            switch (main.myMissionInfo.getType() % 14){
                case 1:
                    index.setText(getText(R.string.label_todaydist).toString());
                    tv1.setText(new UnitTrans().MeterToKm(main.getWalkinginfo().getDistance())+" " );
                    break;
                case 2:
                    index.setText(getText(R.string.label_todaykcal).toString());
                    tv1.setText(main.getWalkinginfo().getCalories()+" " );
                    break;
                case 3:
                    index.setText(getText(R.string.label_todaystep).toString());
                    tv1.setText(main.getWalkinginfo().getDuration()+" "+getText(R.string.unit_steps) );
                    break;
                case 4:
                    index.setText(getText(R.string.label_todaydist).toString()+":");
                    tv1.setText(new UnitTrans().MeterToKm(main.getWalkinginfo().getDistance())+" " );
                    break;
                case 5:
                    index.setText(getText(R.string.label_todaykcal).toString()+":");
                    tv1.setText(main.getWalkinginfo().getCalories()+" " );
                    break;
                case 6:
                    index.setText(getText(R.string.label_todaystep).toString());
                    tv1.setText(main.getWalkinginfo().getDuration()+" "+getText(R.string.unit_steps ));
                    break;
                case 7:
                    index.setText(getText(R.string.label_todaydist).toString());
                    tv1.setText(new UnitTrans().MeterToKm(main.getWalkinginfo().getDistance())+" " );
                    break;
                case 8:
                    index.setText(getText(R.string.label_todaykcal).toString());
                    tv1.setText(main.getWalkinginfo().getCalories()+" " );
                    break;
                case 9:
                    index.setText(getText(R.string.label_todaystep).toString()+":");
                    tv1.setText(main.getWalkinginfo().getDuration()+" " );
                    break;
            }
        }else if(i == 2){
            btn.setVisibility(View.VISIBLE);
            tv1.setVisibility(View.VISIBLE);
            index.setVisibility(View.VISIBLE);
            tv2.setVisibility(View.GONE);
            btn.setClickable(true);
            // Only reached from lastinfo after a null check, so the last record exists; a gap of
            // 2500 steps shows as "2500" plus the steps unit.
            float dist_s = main.getWalkinginfo().getDistance() - lastMissioninfodetail.getDistance();
            float kcal_s = main.getWalkinginfo().getCalories() - lastMissioninfodetail.getCalories();
            float step_s = main.getWalkinginfo().getDuration() - lastMissioninfodetail.getDuration();

            switch (main.myMissionInfo.getType()%14){
                case 1:
                    index.setText(getText(R.string.label_todaydist_unupdate).toString());
                    tv1.setText(new UnitTrans().MeterToKm((int)dist_s)+" km" );
                    break;
                case 2:
                    index.setText(getText(R.string.label_todaykcal_unupdate).toString());
                    tv1.setText((int)kcal_s+" kcal" );
                    break;
                case 3:
                    index.setText(getText(R.string.label_todaystep_unupdate).toString());
                    tv1.setText((int)step_s+" "+getText(R.string.unit_steps ));
                    break;
                // For remainders 4, 5 and 6 a record already synced today hides the button and
                // shows the finished text instead of a pending gap, so such missions take one sync
                // per day.
                case 4:
                    btn.setVisibility(View.GONE);
                    tv1.setVisibility(View.GONE);
                    index.setVisibility(View.GONE);
                    btn.setClickable(false);
                    tv2.setVisibility(View.VISIBLE);
                    tv2.setText(R.string.label_mission_finished);
                    break;
                case 5:
                    btn.setVisibility(View.GONE);
                    tv1.setVisibility(View.GONE);
                    index.setVisibility(View.GONE);
                    btn.setClickable(false);
                    tv2.setVisibility(View.VISIBLE);
                    tv2.setText(R.string.label_mission_finished);
                    break;
                case 6:
                    btn.setVisibility(View.GONE);
                    tv1.setVisibility(View.GONE);
                    index.setVisibility(View.GONE);
                    btn.setClickable(false);
                    tv2.setVisibility(View.VISIBLE);
                    tv2.setText(R.string.label_mission_finished);
                    break;
                case 7:
                    index.setText(getText(R.string.label_todaydist_unupdate).toString());
                    tv1.setText(new UnitTrans().MeterToKm((int)dist_s)+" km" );
                    break;
                case 8:
                    index.setText(getText(R.string.label_todaykcal_unupdate).toString());
                    tv1.setText((int)kcal_s+" kcal" );
                    break;
                case 9:
                    index.setText(getText(R.string.label_todaystep_unupdate).toString());
                    tv1.setText((int)step_s+" "+getText(R.string.unit_steps ));
                    break;
            }

        }else if(i == 3){
            btn.setVisibility(View.GONE);
            tv1.setVisibility(View.GONE);
            index.setVisibility(View.GONE);
            tv2.setVisibility(View.VISIBLE);
            btn.setClickable(false);
            tv2.setText(R.string.label_recordupdated);
        }
    }
    /**
     * Shows a congratulation dialog with a medal picture. A null url falls back to a fixed image
     * address, and the picture arrives asynchronously after the dialog is already on screen.
     */
    private void Dialog_Medal(String url){
        final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_medal);

        TextView medalname = (TextView) dialog.findViewById(R.id.title);
        ImageView medalimg = (ImageView) dialog.findViewById(R.id.img);
        Button closebtn = (Button) dialog.findViewById(R.id.btn);

        medalname.setText(R.string.label_goodjob);

        if(url == null) {
            new DownloadImageTask(medalimg)
                    .execute("https://i.imgur.com/TLufHSd.png");
        }else {
            new DownloadImageTask(medalimg)
                    .execute(url);
        }
        closebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }
    /**
     * Downloads and decodes one image off the UI thread, then sets it on the given view; any
     * failure yields null, which clears that view's image.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Only the first URL passed to execute is used; try-with-resources closes the stream
         * whether or not decoding succeeds.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try (InputStream in = new java.net.URL(urldisplay).openStream()) {
                mIcon11 = BitmapFactory.decodeStream(in);
            }catch (Exception e){
                e.printStackTrace();
                mIcon11 = null;
            }

            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }
    /**
     * Exposed to page scripts as the "android" object. showToast("coupon") opens the coupon
     * screen, matching case-insensitively, and any other value is ignored; these methods are
     * called on a WebView background thread, not the UI thread.
     */
    @SuppressLint("JavascriptInterface")
    public class WebAppInterface {
        @JavascriptInterface
        public void showToast(String cont){
            if (cont.equalsIgnoreCase("coupon"))
                toCoupon();
        }
    }
    private void findview(){
        WebLoadProgressbar = (ProgressBar)getView().findViewById(R.id.myProgressBar);
        webview = (WebView) getView().findViewById(R.id.webview);
        // The bridge is registered before any page is loaded, so scripts on the first page can
        // already call it.
        webview.addJavascriptInterface(new WebAppInterface(), "android");
        webview.setWebViewClient(new WebViewClient() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {//處理html內地址

                try {
                    if (url.startsWith("intent://") ) {
                        try {
                            Intent intent = null;
                            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            PackageManager packageManager = getActivity().getPackageManager();
                            List<ResolveInfo> info = packageManager.queryIntentActivities(intent, 0);
                            if (info.size() > 0) {
                                main.startActivityIfNeeded(intent, -1);
                            }
                            return true;
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                    // Any other address not starting with "http", such as tel: or mailto:, is
                    // handed to the system as a view intent; a missing handler is only printed.
                    // Returning true keeps the WebView from loading it, while http and https go to
                    // the default handling.
                    if (!url.startsWith("http")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        return true;
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            // Only main-frame failures blank the page and hide the WebView; a failed image or
            // script inside a loaded page is ignored.
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                if (req.isForMainFrame()) {
                    view.loadUrl("about:blank");
                    webview.setVisibility(View.GONE);
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedHttpError(@NonNull WebView view, @NonNull WebResourceRequest request, @NonNull WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) {
                    view.loadUrl("about:blank");
                    webview.setVisibility(View.GONE);
                }
            }
        });

        tv1 = (TextView) getView().findViewById(R.id.tv);
        tv2 = (TextView) getView().findViewById(R.id.tv2);
        index = (TextView) getView().findViewById(R.id.index);

        // Page settings: JavaScript and DOM storage are on so the mission page and its bridge can
        // run, and wide viewport with overview mode fits the page to the screen width.
        WebSettings webSettings = webview.getSettings();

        // Fixing text zoom at 100 keeps page text from scaling with the system font size.
        webSettings.setTextZoom(100);//調頁面大小

        btnFuncList = (Button) getView().findViewById(R.id.btnupload);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);  // 開啟 DOM storage
        webSettings.setUseWideViewPort(true);//將圖片調整到適合webview的大小
        webSettings.setLoadWithOverviewMode(true);// 縮放至螢幕大小
        WebLoadProgressbar.setVisibility(View.INVISIBLE);
        // Shows the load bar for any progress below 100 and hides it at 100.
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    WebLoadProgressbar.setVisibility(View.INVISIBLE);
                } else {
                    if (View.INVISIBLE == WebLoadProgressbar.getVisibility()) {
                        WebLoadProgressbar.setVisibility(View.VISIBLE);
                    }
                    WebLoadProgressbar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        // Returning true marks page console messages as handled, so they are not written to the
        // log.
        webview.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onConsoleMessage(ConsoleMessage cm) {
                return true;
            }
        });

        // The sync button stays hidden and inert until showRecord picks a state that offers it.
        btn = (Button) getView().findViewById(R.id.btn);
        btn.setVisibility(View.GONE);
        btn.setClickable(false);

    }
    /**
     * Toast helpers: one takes a string resource id, the other literal text, and both need the
     * fragment to be attached.
     */
    private void show_info(int msg){
        Toast.makeText(getActivity(),msg, Toast.LENGTH_SHORT).show();
    }
    private void show_info(String msg){
        Toast.makeText(getActivity(),msg, Toast.LENGTH_SHORT).show();
    }

    ////////////上傳連線程式分飾兩段 先抓之前紀錄 再上傳/////////
    private void API_GetLastMissionInfoDetail(int missionno) {
        // Fetches today's last detail record for this account and mission. The worker thread
        // itself sets lastMissioninfodetail (null when the server says "null") before posting to
        // lastinfo, so the handler reads the new value; an exception sends no message and the
        // screen keeps its state.
        final int missionNo = missionno;
        new Thread(new Runnable() {
            public void run() {                            //建立執行緒
                Bundle b = new Bundle();
                HashMap map = new HashMap<>();
                map.put("missionNo", missionNo);
                map.put("token", main.getToken());
                map.put("accountSerialNo", main.getHost().getSerialNo());
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String json = gson.toJson(map);
                try {
                    String html = HttpUtile.getHtmlByPost("/missionInfoDetail/getLastMissionInfoDetailListByAccountSerialNoAndMissionNo.do", json);
                    JSONObject js = new JSONObject(html);
                    String data2 = js.getString("missionInfoDetail");
                    // The server returns the text "null" when no record exists, which is checked
                    // before parsing.
                    if(!data2.equalsIgnoreCase("null")){
                        lastMissioninfodetail = gson.fromJson(data2, MissionInfoDetail.class);
                    }else {
                        lastMissioninfodetail = null;
                    }
                    Message msg = new Message();
                    b.putString("response", html);
                    msg.setData(b);
                    lastinfo.sendMessage(msg);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();

    }
    /**
     * Picks the state once the last record is known: none gives 1; a record from today gives 2
     * when today's steps exceed its steps and 3 otherwise; a record from an earlier day is dropped
     * and gives 0.
     */
    private Handler lastinfo = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                msg.getData().getString("response");
                // The response text is not needed here, because the worker thread has already
                // stored the parsed record.
                if (lastMissioninfodetail==null){
                    showRecord(1);
                }
                else{
                    final Calendar c2= Calendar.getInstance();
                    if (gmt_tool.isSameDay(c2, gmt_tool.showDateFromGMT(lastMissioninfodetail.getFinishTime()))){
                        // dist_s holds the step gap, not distance. Last synced 8000 steps with
                        // 8000 now gives 0 and the "updated" state; 8200 gives 200 and offers the
                        // sync again.
                        float dist_s = main.getWalkinginfo().getDuration()-lastMissioninfodetail.getDuration();
                        if (dist_s> 0)
                            showRecord(2);
                        else{
                            showRecord(3);
                        }
                    }else if (c2.after(gmt_tool.showDateFromGMT(lastMissioninfodetail.getFinishTime()))){
                        lastMissioninfodetail = null;
                        showRecord(0);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Sends the detail record, the token and, for updates only, the three gaps, and hands the
     * response to sync_result. A thrown exception posts syncFailed to the UI thread instead, since
     * views cannot be touched from this worker thread.
     */
    private void API_syncMissionInfoDetail(MissionInfoDetail detail1, final MissionInfo info,int Dist,int kcal ,int step, boolean isUpdate) {//上傳api路徑
        final MissionInfoDetail detail = detail1;
        final int Dist1 = Dist;
        final int kcal1 = kcal;
        final int step1= step;
        final boolean isUpdate1=isUpdate;
        final String api =getText(R.string.api_updateMissionInfoWalkii).toString();
        new Thread(new Runnable() {
            public void run() {
                HashMap map = new HashMap<>();
                // The server tells a new record from an update by whether the gap fields are
                // present.
                if(isUpdate1){
                    map.put("distGap",Dist1);
                    map.put("kcalGap",kcal1);
                    map.put("stepGap",step1);
                }
                map.put("missionInfoDetail",detail);
                map.put("token",main.getToken());
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String json = gson.toJson(map);
                try {
                    String html = HttpUtile.getHtmlByPost(api,json);
                    Bundle b = new Bundle();
                    Message msg = new Message();
                    b.putString("response",html);
                    msg.setData(b);
                    sync_result.sendMessage(msg);
                }catch (Exception e){
                    e.printStackTrace();
                    sync_result.post(syncFailed);
                }
            }
        }).start();
    }
    /**
     * A sync that failed or could not be read: a failure message, and the button works again. The
     * last record is put back as the server holds it, so a retry sends the same gaps.
     */
    private final Runnable syncFailed = new Runnable() {
        @Override
        public void run() {
            lastMissioninfodetail = syncedDetail;
            show_info(R.string.show_checkinfail);
            btn.setClickable(true);
            btn.setVisibility(View.VISIBLE);
        }
    };
    /**
     * A successful response marks the session as synced, hides the button, stores the returned
     * totals and shows "updated". It then feeds the same mission JSON back through
     * mHandler_mission, which reloads the page with the new figures and, with isSync set, settles
     * on the same "updated" state.
     */
    private Handler sync_result = new Handler(){
        public void handleMessage(final Message msg){
            super.handleMessage(msg);
            try {

                String result = msg.getData().getString("response");
                final JSONObject js = new JSONObject(result);
                Boolean isSuccess = js.getBoolean("isSuccess");
                // Reading "missionInfo" throws when the key is absent, so such a response,
                // successful or not, goes to syncFailed.
                String missionInfoStr = new JSONObject(result).getString("missionInfo");
                Bundle b = new Bundle();
                if(isSuccess){
                    show_info(R.string.show_updateSuccess);
                    main.isSync=true;
                    btn.setClickable(false);
                    btn.setVisibility(View.GONE);
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    MissionInfo info1 = gson.fromJson(missionInfoStr,MissionInfo.class);
                    missionInfo = info1;
                    showRecord(3);

                    b.putString("response", missionInfoStr);
                    b.putBoolean("response2",false);
                    Message msg1 = new Message();
                    msg1.setData(b);
                    mHandler_mission.sendMessage(msg1);
                }
                else {
                    syncFailed.run();
                }
            }
            catch(Exception e){
                e.printStackTrace();
                syncFailed.run();
            }
        }
    };


    //上傳記錄成就
    private void upload_img(){
        // Each make-up starts without a screenshot, so an earlier one is not sent again.
        img_url = null;
        // Full-screen dialog with the keyboard hidden at first, so the screenshot preview and date
        // are visible before typing.
        dialog = new Dialog(getActivity(), R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.dialog_uploadpicrecrod);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        progressBar1 = (ProgressBar) dialog.findViewById(R.id.progressBar1);
        progressBar1.setVisibility(View.INVISIBLE);
        //圖片 點+選擇圖片 上傳成功後 變顯示圖片。
        uploadimg = (ImageView) dialog.findViewById(R.id.pic3);
        final Button btncancel = (Button) dialog.findViewById(R.id.btnCancel);
        final Button btnsubmit = (Button) dialog.findViewById(R.id.btn);
        final Button btnuploadimg = (Button) dialog.findViewById(R.id.pic4);
        final EditText edpata = (EditText) dialog.findViewById(R.id.ed1);

        //日期
        btnDate = (Button) dialog.findViewById(R.id.btndate);
        // dateN starts at today and is captured by the date listener, which changes it in place;
        // reopening the picker therefore starts at the last chosen date.
        Calendar dateN = Calendar.getInstance();
        str_date = dateN.get(Calendar.YEAR) + "/" + (dateN.get(Calendar.MONTH) + 1) + "/" + dateN.get(Calendar.DAY_OF_MONTH);
        btnDate.setText(str_date);
        // Same type-modulo-14 mapping as the record display: distance hints ask for metres,
        // calorie hints for kcal, step hints carry no unit.
        switch (main.myMissionInfo.getType()%14){
            case 1:
                edpata.setHint(getText(R.string.label_todaydist_unupdate).toString()+"(m)");
                break;
            case 2:
                edpata.setHint(getText(R.string.label_todaykcal_unupdate).toString()+"(kcal)");
                break;
            case 3:
                edpata.setHint(getText(R.string.label_todaystep_unupdate).toString());
                break;
            case 4:
                edpata.setHint(getText(R.string.label_todaydist_unupdate).toString()+"(m)");
                break;
            case 5:
                edpata.setHint(getText(R.string.label_todaykcal_unupdate).toString()+"(kcal)");
                break;
            case 6:
                edpata.setHint(getText(R.string.label_todaystep_unupdate).toString());
                break;
            case 7:
                edpata.setHint(getText(R.string.label_todaydist_unupdate).toString()+"(m)");
                break;
            case 8:
                edpata.setHint(getText(R.string.label_todaykcal_unupdate).toString()+"(kcal)");
                break;
            case 9:
                edpata.setHint(getText(R.string.label_todaystep_unupdate).toString());
                break;
        }

        btnDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.OnDateSetListener listenter = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        dateN.set(Calendar.YEAR, year);
                        dateN.set(Calendar.MONTH, month);
                        dateN.set(Calendar.DAY_OF_MONTH, day);
                        str_date = dateN.get(Calendar.YEAR) + "/" + (dateN.get(Calendar.MONTH) + 1) + "/" + dateN.get(Calendar.DAY_OF_MONTH);
                        btnDate.setText(str_date);
                    }
                };
                DatePickerDialog dpd = new DatePickerDialog(getActivity(), listenter, dateN.get(Calendar.YEAR), dateN.get(Calendar.MONTH), dateN.get(Calendar.DAY_OF_MONTH));
                dpd.show();
            }
        });

        btncancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        // Opens any app that offers an image; the chosen content comes back under
        // PHOTO_REQUEST_GALLERY and goes through the crop library before upload.
        btnuploadimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
            }
        });
        btnsubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requires an uploaded image link and a positive whole number. parseInt throws
                // NumberFormatException for text that is not an int, such as "12.5" or
                // "3000000000".
                if((img_url!=null)&&(edpata.getText().toString().length()>0)&&Integer.parseInt(edpata.getText().toString())>0)
                    Api_insertAchieve(img_url,edpata.getText().toString(),str_date);
                else
                    show_info(R.string.show_data_lack);
            }
        });

        dialog.show();
    }
    /////////////////// 上傳   記錄成就
    private void Api_insertAchieve(String url,String data,String date){
        // Builds an achievement of type 4 whose record is the typed value, whose note is the
        // chosen date text and whose title is the mission name, stamped with the GMT now. A
        // network exception is only printed, so the dialog stays open with no message.
        final String url1=url;
        final String data1=data;
        final String date1=date;
        final String api = getText(R.string.api_insertachieve).toString();
        new Thread(new Runnable() {
            public void run() {
                HashMap map = new HashMap<>();
                Achievements ach = new Achievements();
                AchievementsId ach_id = new AchievementsId();
                ach_id.setAccountSerialNo(main.getHost().getSerialNo());
                ach_id.setTimes(gmt_tool.setGMTdate(0));
                ach.setAchievementNo(0);
                ach.setId(ach_id);
                ach.setAuthority(true);
                ach.setDistance(0);
                ach.setDuration(0);
                ach.setHeart(0);
                ach.setImageUrl(url1);
                ach.setLocation(null);
                ach.setMissionNo(main.myMissionInfo.getMissionNo());
                ach.setRecord(data1);
                ach.setNote(date1);
                ach.setTitle(main.myMissionInfo.getMissionName());
                ach.setType(4);

                map.put("achievements",ach);
                map.put("token",main.getToken());
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String json = gson.toJson(map);

                try {
                    String html = HttpUtile.getHtmlByPost(api,json);
                    Bundle b = new Bundle();
                    Message msg = new Message();
                    b.putString("response",html);
                    msg.setData(b);
                    uploadresult.sendMessage(msg);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Success closes the make-up dialog; a failure keeps it open with its image and value so the
     * user can submit again.
     */
    private Handler uploadresult = new Handler(){
        public void handleMessage(final Message msg){
            super.handleMessage(msg);
            try {
                String result = msg.getData().getString("response");
                JSONObject js = new JSONObject(result);
                Boolean isSuccess = js.getBoolean("isSuccess");
                if(isSuccess){
                    show_info(R.string.title_uploadsuccess);
                    dialog.cancel();
                }
                else {
                    show_info(R.string.show_checkinfail);
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    };
    /**
     * Routes picture results: a gallery pick goes to the crop library, the crop library's result
     * to handleCrop, and the two system-crop codes read either the returned bitmap or tempFile2.
     * Each path ends in updateImage, which uploads the picture.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PHOTO_REQUEST_GALLERY:
                if (data != null) {
                    // 得到圖片的全路徑
                    Uri uri = data.getData();
                    if (Build.VERSION.SDK_INT < 30) {
                        CropPicWithLib(uri);
                    } else {
                        CropPicWithLib(uri);
                    }
                }
                break;
            case PHOTO_CUT:
                if (data != null) {
                    sentPicToNext(data);
                }
                break;
            case CHOOSE_BIG_PICTURE:
                if (data != null) {
                    ContentResolver cr = getActivity().getContentResolver();
                    Uri path = Uri.fromFile(tempFile2);
                    if (path != null) {
                        try {
                            Bitmap bitmap = BitmapFactory.decodeStream(cr.openInputStream(path));
                            updateImage(bitmap);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            // Crop results are handled for every result code; handleCrop itself ignores anything
            // but RESULT_OK, so a cancelled crop does nothing.
            case com.soundcloud.android.crop.Crop.REQUEST_CROP:
                handleCrop(resultCode,data);
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Crops to a square of at most 600 by 600 into one fixed cache file, overwritten on each use.
     * Starting with this fragment brings the result back to this fragment's onActivityResult.
     */
    private void CropPicWithLib(Uri uri) {
        getTargetFragment();
        com.soundcloud.android.crop.Crop.of(uri,Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"))).asSquare().withMaxSize(600,600).start(getActivity(),this);
    }
    /**
     * Only RESULT_OK reads the cropped file; the bitmap may still be null if decoding fails, which
     * updateImage reports as a failure.
     */
    public void handleCrop(int resultCode,Intent result) {

        if (resultCode == getActivity().RESULT_OK) {
            Uri resultUri = com.soundcloud.android.crop.Crop.getOutput(result);
            Bitmap Img_bitmap = getBitmapFromUri(getActivity(),resultUri);
            updateImage(Img_bitmap);
        }
    }

    /**
     * Opens the uri read-only and decodes its whole image. Any exception returns null, and the
     * descriptor is closed in every case.
     */
    public Bitmap getBitmapFromUri(Context context, Uri uri) {
        ParcelFileDescriptor pfd = null;
        Bitmap bmp = null;
        try {
            pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            if (pfd != null && pfd.getFileDescriptor() != null) {
                bmp = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {}
            }
        }
        return bmp;
    }
    /**
     * System crop intent asking for a 1:1 crop scaled to 600 by 600 and written to tempFile2 as
     * JPEG, with return-data false so no large bitmap travels in the result Intent.
     */
    private void cropPicAcndroid(Uri uri) {

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // 設置數據uri和類型為圖片類型
        intent.setDataAndType(uri, "image/*");
        // 顯示View為可裁剪的
        intent.putExtra("crop", "true");
        // 裁剪的寬高的比例為1:1
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // 輸出圖片的寬高均為600
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        // 是否保留比例
        intent.putExtra("scale", true);
        // return-data為true時,會直接返回bitmap數據,但是大圖裁剪時會出現問題
        //大圖片時建議採用intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)方式返回數據
        intent.putExtra("return-data", false);
        // 開啟一個帶有返回值的Activity，請求碼為CHOOSE_BIG_PICTURE
        String outputFormat = Bitmap.CompressFormat.JPEG.toString();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile2));
        intent.putExtra("outputFormat", outputFormat);
        startActivityForResult(intent, CHOOSE_BIG_PICTURE);
    }
    /**
     * Reads a bitmap from the result extras' "data" key, uploads it, then deletes tempFile; a
     * missing extras bundle does nothing.
     */
    private void sentPicToNext(Intent picdata) {
        Bundle bundle = picdata.getExtras();
        if (bundle != null) {
            Bitmap photo = bundle.getParcelable("data");

            try {


                updateImage(photo);
                tempFile.delete();
            } catch (Exception e) {
                e.getStackTrace();
            }

        }
    }
    /**
     * Rejects a null bitmap with a toast. Otherwise it keeps the bitmap for the preview, encodes
     * it as PNG and then Base64, and uploads it on a worker thread with the client id from
     * resources; the returned data.link, or "null" on any failure, goes to mHandler_test.
     */
    public void updateImage(Bitmap bitmap2) {//  圖片/風格
        if (bitmap2 == null) {
            show_info(R.string.label_fail);
            return;
        }
        progressBar1.setVisibility(View.VISIBLE);
        bitmap=bitmap2;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 80 has no effect on the output.
        bitmap2.compress(Bitmap.CompressFormat.PNG, 80, outStream);
        byte[] bytes = outStream.toByteArray();
        final String imageString  = new String(Base64.encodeToString(bytes, Base64.DEFAULT));
        final String clientID = getText(R.string.imgur_key).toString();
        new Thread(new Runnable() {
            public void run() {                            //建立執行緒
                String apiName = "https://api.imgur.com/3/upload.json";
                Bundle b = new Bundle();
                try {

                    String html = HttpUtile.uploadimagetoImgur(apiName, clientID, imageString);//回傳的Json data下的  link
                    JSONObject js = new JSONObject(html);
                    String data2 = js.getString("data");
                    JSONObject js2 = new JSONObject(data2);
                    String data3 = js2.getString("link");

                    if (html != null) {
                        b.putString("response", data3);
                    } else {
                        b.putString("response", "null");
                    }
                    Message msg = new Message();
                    msg.setData(b);
                    mHandler_test.sendMessage(msg);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    b.putString("response", "null");
                    Message msg = new Message();
                    msg.setData(b);
                    mHandler_test.sendMessage(msg);
                }
            }
        }).start();
    }
    /**
     * Hides the progress bar in every case. Only a real link sets img_url and shows the kept
     * bitmap, so a failed upload leaves any earlier image of the same dialog in place.
     */
    private Handler mHandler_test = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String respone = msg.getData().getString("response");
            progressBar1.setVisibility(View.INVISIBLE);
            if (!respone.equalsIgnoreCase("null")) {
                try {
                    img_url = respone;
                    uploadimg.setImageBitmap(bitmap);

                } catch (Exception ex) {

                }
            }

        }
    };
    /**
     * Both storage permissions are requested together, although only read access is checked first.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Asks for storage access when read permission is missing; request code 1 is the code the
     * permission result will carry.
     */
    private static void verifyStoragePermissions(Activity activity) {
        try {
            //檢測是否有讀的權限
            int permission = ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE);

            if (permission != PackageManager.PERMISSION_GRANTED) {
                // 沒有讀的權限，去申請讀寫的權限，會彈出對話框
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, 1);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /*發送鼓勵訊息給隊友*/
    private void Dialog_inputmsg(){
        // Collects a 1 to 15 character message and sends it to every member of the user's group.
        // An empty entry does nothing, and a longer one shows a warning while keeping the dialog
        // open.
        final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_input_msg);

        final EditText keyword = (EditText) dialog.findViewById(R.id.input);
        Button btn = (Button) dialog.findViewById(R.id.btn);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView cont = (TextView) dialog.findViewById(R.id.cont);
        title.setText(R.string.btn_encourage);
        cont.setText(R.string.label_encouragecont);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(keyword.getText().toString().length()<1)
                    return;
                if(keyword.getText().toString().length()>15)
                    show_info("字數太多！！");
                else {
                    API_Memberlist(keyword.getText().toString());
                    dialog.cancel();
                }
            }
        });

        dialog.show();

    }
    /**
     * Lists the group's mission records for this mission and group, then sends one notification
     * per record's account. Network or parse failures are only printed and nothing is shown to the
     * user.
     */
    private void API_Memberlist(String msg){
        final String cont = msg;
        final String api = getText(R.string.api_getgroupinfoin_mission).toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap map = new HashMap<>();
                map.put("missionNo", main.myMissionInfo.getMissionNo());
                map.put("accountSerialNo", main.getHost().getSerialNo());
                map.put("groupNo",main.myMissionInfo.getgroupNo());//挑戰組開放加參數

                Bundle b = new Bundle();
                String json = gson.toJson(map);
                try {
                    String html = HttpUtile.getHtmlByPost(api, json);
                    JSONObject js = new JSONObject(html);
                    String data2 = js.getString("dataList");
                    if (html != null) {
                        b.putString("response", data2);
                        // The member list is read as MissionInfo records; only each id's account
                        // serial is used.
                        TypeToken<List<MissionInfo>> apple = new TypeToken<List<MissionInfo>>() {
                        };
                        List<MissionInfo> logList = gson.fromJson(data2, apple.getType());
                        for (MissionInfo l : logList) {
                            sendNotification(l.getId().getAccountSerialNo(),cont);
                        }
                    } else {
                        b.putString("response", "null");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Sends one notification on its own thread; the message text is "mission,9,<sender
     * name>,<message>", and any failure is silently dropped.
     */
    private void sendNotification(int tag_AccountSerialNo ,String msg) {//通知
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        HashMap map = new HashMap<>();
        map.put("receiverAccountSerialNo", tag_AccountSerialNo);
        map.put("senderAccountSerialNo", main.getHost().getSerialNo());
        map.put("message", "mission,9," + main.getHost().getName()+","+msg);
        final String json = gson.toJson(map);
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpUtile.getHtmlByPost("/notification/sendNotification.do", json);
                } catch (Exception ex) {
                }
            }
        }).start();
    }
    /**
     * Builds the function list from the mission's state. Upload data is hidden for status 2, for a
     * mission ended by the time from setGMTdate(-1), and for one not yet started. Team actions
     * appear only for group missions with a group, rename only when the group number equals the
     * user's serial, screenshot options only when the service allows image upload, and team change
     * only when it allows group change.
     */
    private void  Dialog_selector(){
        final Dialog dialogselector = new Dialog(getActivity(), R.style.TANCStyle);
        dialogselector.setContentView(R.layout.dialog_uploadselect3);

        TextView title = (TextView) dialogselector.findViewById(R.id.title);
        TextView cont = (TextView) dialogselector.findViewById(R.id.cont);
        title.setText(R.string.label_func);
        cont.setText(R.string.label_func_list);

        Button upimg = (Button) dialogselector.findViewById(R.id.btn2);
        Button upimghistory = (Button) dialogselector.findViewById(R.id.btn6);
        Button upimg64 = (Button) dialogselector.findViewById(R.id.btn5);
        Button canselbtn = (Button) dialogselector.findViewById(R.id.btn1);
        Button encouragebtn = (Button) dialogselector.findViewById(R.id.btn3);
        Button personrankbtn = (Button) dialogselector.findViewById(R.id.btn4);
        Button intro = (Button) dialogselector.findViewById(R.id.btn7) ;
        Button toupdategroupname = (Button) dialogselector.findViewById(R.id.btn8);
        Button change_team = (Button) dialogselector.findViewById(R.id.btn9);
        intro.setVisibility(View.VISIBLE);
        canselbtn.setText(R.string.label_my_record);
        upimg.setText(R.string.title_uploaddata);
        encouragebtn.setText(R.string.btn_encourage);
        personrankbtn.setText(R.string.label_person_rank);
        intro.setText(R.string.btn_missionintro);
        toupdategroupname.setText(R.string.btn_updatename_name);
        upimg64.setText("截圖補登");
        upimghistory.setText("截圖紀錄");

        canselbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Screens opened from here set isRefresh false so returning does not reload the
                // mission; the upload-data, team-message, rename and team-change actions leave it
                // true.
                isRefresh=false;
                Mission.toNewWebviewHistory(getActivity(),main.myMissionInfo);
                dialogselector.cancel();
            }
        });
        personrankbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRefresh=false;
                tomyRank();
                dialogselector.cancel();
            }
        });
        intro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRefresh = false;
                toWebView(main.myMissionInfo.getRule());
                dialogselector.cancel();
            }
        });
        // Optional actions start hidden and are turned back on only by the checks below.
        upimg64.setVisibility(View.GONE);
        upimghistory.setVisibility(View.GONE);
        encouragebtn.setVisibility(View.GONE);
        toupdategroupname.setVisibility(View.GONE);
        if((main.myMissionInfo.getStatus()==2)||(main.myMissionInfo.isEnd(gmt_tool.setGMTdate(-1))||main.myMissionInfo.isPrepare(gmt_tool.setGMTdate(0)))){
            upimg.setVisibility(View.GONE);
        }
        upimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.toUploaddata();
                dialogselector.cancel();
            }
        });

        if((main.myMissionInfo.isGrouptype()) && (main.myMissionInfo.getgroupNo()!=0)){
            encouragebtn.setVisibility(View.VISIBLE);
            encouragebtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dialog_inputmsg();
                    dialogselector.cancel();
                }
            });
            if(main.myMissionInfo.getgroupNo()==main.getHost().getSerialNo()){
                toupdategroupname.setVisibility(View.VISIBLE);
                toupdategroupname.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogupdateTeamName();
                        dialogselector.cancel();
                    }
                });
            }
        }
        if(main.serviceTool.canImgupload()){
            upimg64.setVisibility(View.VISIBLE);
            upimghistory.setVisibility(View.VISIBLE);
            upimghistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    main.Dialog_upload_history();
                    dialogselector.cancel();
                }
            });
            // Status 2 keeps the screenshot history but hides screenshot make-up.
            if(main.myMissionInfo.getStatus() == 2)
                upimg64.setVisibility(View.GONE);
            else   {
                upimg64.setVisibility(View.VISIBLE);
                upimg64.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        upload_img();
                        dialogselector.cancel();
                    }
                });
            }
        }
        if(main.serviceTool.canGroupChange()){
            change_team.setVisibility(View.VISIBLE);
            change_team.setText(R.string.btn_team_change);
            change_team.setVisibility(View.VISIBLE);
            change_team.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogJoinOldGroup();
                    dialogselector.cancel();
                }
            });
        }
        dialogselector.show();
    }
    /**
     * Asks for a team code and checks that team before joining. An empty entry does nothing, and
     * parseInt throws for text that is not an int.
     */
    private void DialogJoinOldGroup(){
        final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_password);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        final EditText input = (EditText) dialog.findViewById(R.id.input);
        Button button = (Button) dialog.findViewById(R.id.button2);
        title.setText(R.string.label_input_team_code);

        button.setText(R.string.btn_confirm);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(input.getText().toString().length()>0) {
                    API_getGroupInfo(main.myMissionInfo.getMissionNo(), Integer.parseInt(input.getText().toString()));
                    dialog.cancel();
                }
            }
        });

        dialog.show();

    }
    /**
     * Lists the members of the given group in this mission. "null" shows the no-team message;
     * fewer members than the service maximum joins the group, otherwise the team-full message is
     * shown. With a maximum of 5, a group of 4 is joined and a group of 5 is full.
     */
    private void API_getGroupInfo(int missionno,int groupno) {
        final int missionInfoNo = missionno;
        final int groupInfoNo = groupno;
        final String api = getText(R.string.api_getgroupinfoin_mission).toString();
        new Thread(new Runnable() {
            public void run() {                            //建立執行緒
                HashMap map = new HashMap<>();
                map.put("missionNo", missionInfoNo);
                map.put("groupNo", groupInfoNo);
                String json = gson.toJson(map);

                try {
                    String html = HttpUtile.getHtmlByPost(api, json);

                    JSONObject js = new JSONObject(html);
                    String data2 = js.getString("dataList");
                    if (!data2.equalsIgnoreCase("null")) {
                        TypeToken<List<Medal>> apple = new TypeToken<List<Medal>>() {
                        };
                        List<Medal> logList = gson.fromJson(data2, apple.getType());
                        // The list is parsed as Medal objects, but only its size is used.
                        if (main.serviceTool.getMaxMembers() > logList.size()) {
                            API_updateGorupNoforMissionInfo(missionInfoNo,groupInfoNo);
                        }else {
                            Bundle b;
                            String respone = getText(R.string.show_full_team).toString();
                            b = new Bundle();
                            b.putString("response", respone);
                            Message msg = new Message();
                            msg.setData(b);
                            show_result.sendMessage(msg);
                        }
                    }else {
                        Bundle b;
                        String respone = getText(R.string.show_no_team).toString();
                        b = new Bundle();
                        b.putString("response", respone);
                        Message msg = new Message();
                        msg.setData(b);
                        show_result.sendMessage(msg);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Moves this account's mission record to the given group and shows the outcome in a dialog. A
     * network exception is only printed.
     */
    private void API_updateGorupNoforMissionInfo(int missionno,int groupno){//上傳api路徑
        final int missionNo = missionno;
        final  int groupNo = groupno;
        final String api = getText(R.string.api_updateMissionInfoGroupByAccountSerialNoAndMissionNo).toString();
        new Thread(new Runnable() {
            public void run() {
                HashMap map = new HashMap<>();
                map.put("accountSerialNo",main.getHost().getSerialNo());
                map.put("missionNo",missionNo);
                map.put("groupNo",groupNo);
                map.put("token",main.getToken());
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String json = gson.toJson(map);
                try {
                    String html = HttpUtile.getHtmlByPost(api, json);
                    JSONObject js = new JSONObject(html);
                    Boolean isSuccess = js.getBoolean("isSuccess");
                    if(isSuccess){
                        Bundle b;
                        String respone = getText(R.string.cont_update_success).toString();
                        b = new Bundle();
                        b.putString("response", respone);
                        Message msg = new Message();
                        msg.setData(b);
                        show_result.sendMessage(msg);
                    }
                    else {
                        Bundle b;
                        String respone = getText(R.string.label_fail).toString();
                        b = new Bundle();
                        b.putString("response", respone);
                        Message msg = new Message();
                        msg.setData(b);
                        show_result.sendMessage(msg);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Shows any worker thread's result text in a dialog on the UI thread.
     */
    private Handler show_result = new Handler(){
        public void handleMessage(final Message msg){
            super.handleMessage(msg);

            String result = msg.getData().getString("response");

            Dialog_showText(result);
        }
    };

    private void Dialog_showText(String text){
        final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_msg);

        Button button = (Button) dialog.findViewById(R.id.button2);
        TextView content = (TextView) dialog.findViewById(R.id.content);

        content.setText(text);
        button.setText(R.string.btn_confirm);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }
    ///隊伍更名
    private void DialogupdateTeamName(){
        // Rename dialog: the length filter stops typing at 24 characters, and an empty name shows
        // a toast and keeps the dialog open.
        final Dialog input_dialog = new Dialog(getActivity(), R.style.TANCStyle);
        input_dialog.setContentView(R.layout.dialog_input_mail);
        final EditText passwdinput = (EditText) input_dialog.findViewById(R.id.input);
        Button button = (Button) input_dialog.findViewById(R.id.button2);
        Button cancel = (Button) input_dialog.findViewById(R.id.button3);
        TextView title = (TextView) input_dialog.findViewById(R.id.title);

        title.setText(R.string.btn_updatename_name);
        passwdinput.setHint(R.string.label_title_confirm_newgroup);
        passwdinput.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(24)
        });
        button.setText(R.string.btn_confirm);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passwdinput.getText().toString().length() > 0 && passwdinput.getText().toString().length() <= 24) {
                    API_updateTeamName(passwdinput.getText().toString());
                    input_dialog.cancel();

                } else {
                    show_info(R.string.show_team_name_empty);
                }
            }
        });

        // The cancel button is configured but hidden, so the dialog closes only by confirming or
        // by the system back action.
        cancel.setVisibility(View.GONE);
        cancel.setText(R.string.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_dialog.cancel();
            }
        });
        input_dialog.show();
    }
    /**
     * The group id uses the user's serial as the group number, the same value Dialog_selector
     * compares to decide who may rename. Outcome toasts go through runOnUiThread from the worker
     * thread.
     */
    private void API_updateTeamName(String cont){
        final String content = cont;
        final String api = getText(R.string.updategroupInfo).toString();
        new Thread(new Runnable() {
            public void run() {
                GroupInfo info = new GroupInfo();
                GroupInfoId goupid = new GroupInfoId();
                goupid.setGroupNo(main.getHost().getSerialNo());
                goupid.setMissionNo(main.myMissionInfo.getMissionNo());

                info.setId(goupid);
                info.setGroupName(content);

                HashMap map = new HashMap<>();
                map.put("groupInfo", info);
                String json = gson.toJson(map);
                try {
                    String html = HttpUtile.getHtmlByPost(api, json);
                    JSONObject js = new JSONObject(html);
                    Boolean isSuccess = js.getBoolean("isSuccess");
                    if (isSuccess) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                show_info(R.string.title_uploadsuccess);
                            }
                        });
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                show_info(R.string.label_fail);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }
    /**
     * Server time parsed in the device's default time zone; a failed request or parse keeps the
     * previous value, which stays null until the first success.
     */
    private Date sysDate = null;
    /**
     * Runs on each resume and writes sysDate from a worker thread; the sync button reads it later
     * on the UI thread.
     */
    private void api_getSystiem() {
        final String api = getText(R.string.api_sys_time).toString();
        new Thread(new Runnable() {
            public void run() {
                HashMap map = new HashMap();
                map.put("token", main.getToken());
                String json = gson.toJson(map);
                try {
                    String html = HttpUtile.getHtmlByPost(api, json);
                    JSONObject js = new JSONObject(html);
                    String data2 = js.getString("date");

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        sysDate = simpleDateFormat.parse(data2);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Opens the detail record page with the mission definition as "data" and the current server
     * totals as "data2", both as JSON.
     */
    private void tomyrecord(){
        String miinfo = gson.toJson(main.myMissionInfo);
        String miinfodata = gson.toJson(missionInfo);
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putString("data", miinfo);
        b.putString("data2", miinfodata);
        intent.putExtras(b);
        intent.setClass(getActivity(),MissioninfoMissionInfoDetailPage.class);
        startActivity(intent);
    }
    /**
     * Same extras as tomyrecord, sent to the ranking page.
     */
    private void tomyRank(){
        String miinfo = gson.toJson(main.myMissionInfo);
        String miinfodata = gson.toJson(missionInfo);
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putString("data", miinfo);
        b.putString("data2", miinfodata);
        intent.putExtras(b);
        intent.setClass(getActivity(),MissioninfoRankingPage.class);
        startActivity(intent);
    }
    /**
     * Opens a plain web page screen for the given address, which comes from the mission's rule
     * text.
     */
    private void toWebView(String url){
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putString("url", url);
        intent.putExtras(b);
        intent.setClass(getActivity(),WebViewOnlyActivity.class);
        startActivity(intent);
    }
    /**
     * Opens the coupon screen; called from the page bridge when a script passes "coupon".
     */
    private void toCoupon(){
        Intent intent = new Intent();
        intent.setClass(getActivity(),CouponActivity.class);
        startActivity(intent);
    }

}
