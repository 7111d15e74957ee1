/*
 * Shows one mission inside its host MissioninfoActivity as a WebView page, with a panel under it
 * that shows the user's walking total and a sync button. On each resume API_GetMissionInfo posts
 * to the server on a worker thread. mHandler_mission then builds the page URL from the result and
 * uses showRecord to choose a panel state; in some cases it first fetches the last synced detail,
 * and lastinfo then chooses the state. The sync button sends a MissionInfoDetail to the server,
 * and sync_result sends the returned mission back through mHandler_mission so the page reloads. A
 * menu dialog opens the records, ranking and rules screens, a screenshot make-up flow (gallery,
 * crop, image upload, achievement insert), group cheer-up messages and team renaming. The handlers
 * share missionInfo, lastMissioninfodetail, nowTime and img_url, along with main's myMissionInfo
 * and isSync.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import com.galvotec.walkiiapp.com.galvotec.walkiiapp.step.MissioninfoRankingPage;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.step.MissioninfoMissionInfoDetailPage;
import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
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

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.RealPathUtil;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.UnitTrans;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;
import com.galvotec.walkiiapp.com.runii.walkii.bean.AchievementsId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.GroupInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.GroupInfoId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetailId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoId;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each network call runs on its own Thread and hands its result to a Handler field. Those handlers
 * are built when the fragment is constructed, so their handleMessage bodies run on the main thread
 * and may touch views.
 */
public class MissioninfoWebPage extends Fragment
{
    /*debug*/
    private Button btnLoad;
    /**
     * Caption above tv1, such as today's distance or the unsynced step count; showRecord sets its
     * text.
     */
    private TextView index;
    /**
     * Set in onAttach. Nearly every method reads the mission definition, host account, token and
     * walking totals through it.
     */
    private MissioninfoActivity main;//activity
    /**
     * Page-load progress bar; onProgressChanged hides it at 100 and shows it again for later
     * loads.
     */
    ProgressBar bar;
    private WebView webview;//webnote
    private Button btn,btnDate;
    private TextView tv1,tv2;
    /**
     * Preview in the make-up dialog. It gets the bitmap only after the image host returns a link,
     * so a visible preview means img_url is set.
     */
    private ImageView uploadimg;//对话框中的上传图片
    /**
     * The make-up upload dialog. uploadresult closes it after the achievement is stored; the other
     * dialogs use local variables instead.
     */
    private Dialog dialog = null;//上传界面的对话框
    private ProgressBar progressBar1;
    /**
     * Both temp file names come from getPhotoFileName while the field is set up, before the
     * fragment is attached, so they use the time the fragment was constructed.
     */
    private File tempFile = new File(Environment.getExternalStorageDirectory(), getPhotoFileName());//照片临时档
    /**
     * Output target for the system crop intent, read back in the CHOOSE_BIG_PICTURE branch of
     * onActivityResult.
     */
    private File tempFile2 = new File(Environment.getExternalStorageDirectory(), getPhotoFileName());//照片临时档
    /**
     * The last bitmap given to updateImage; mHandler_test puts it into uploadimg once its upload
     * succeeds.
     */
    private Bitmap bitmap;
    /**
     * Link returned by the image host for the current screenshot. The confirm button refuses to
     * submit while it is null.
     */
    private String img_url = null;
    /**
     * Make-up date as year/month/day with a 1-based month and no zero padding. It is sent as the
     * achievement note.
     */
    private String str_date = null;//存储上传日期
    /**
     * 0 when the device locale is zh-CN or zh-TW, 1 otherwise; it is appended to the page URL as
     * lng.
     */
    private int lng = 0;//语系
    /**
     * Menu actions that open another screen clear this so that returning from that screen skips
     * one reload; onResume then sets it back to true.
     */
    private boolean isRefresh = true;
    /**
     * The user's progress row for this mission as the server returned it. The sync button adds
     * today's values to its totals before sending, and it stays null after a failed load.
     */
    private MissionInfo missionInfo = null;//任务资料
    /**
     * The user's newest synced detail, when it is from today. A background thread writes it before
     * it posts to lastinfo. Null means the next sync creates a fresh detail with sequence 0;
     * non-null means the sync updates this detail and sends the gaps.
     */
    private MissionInfoDetail lastMissioninfodetail = null;//最后一笔任务明细
    /**
     * GMT-based current time from gmt_tool. It is refreshed on each mission load and used both as
     * the sync finish time and for the same-day check against the walking record.
     */
    private Date nowTime =new Date();//现在时间
    GMTTransfer gmt_tool = new GMTTransfer();
    /*json*/
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    //其他方法
    //权限判断，以防报错
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    //进行后台判断
    @Override
    public void onResume() {
        // Resuming reloads the mission so the page and panel show changes made on other screens,
        // unless a menu action cleared isRefresh.
        super.onResume();
        if(isRefresh){
            API_GetMissionInfo(main.myMissionInfo.getMissionNo());
        }else
        {
            isRefresh = true;
        }
    }

    //oncreat
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than MissioninfoActivity.
        main = (MissioninfoActivity) activity; // 設定主頁
        // MissioninfoActivity to MissioninfoWebPage
    }

    //绑定加载布局
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout must contain every id that findview looks up (webview, tv, tv2, index, btn,
        // btnupload, myProgressBar).
        return inflater.inflate(R.layout.webview_sync, container, false);
    }

    //视图加载完毕
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // findview needs getView(), which is only available after onCreateView. init uses those
        // views, so this order must stay.
        findview();
        // Sets an initial nowTime. The mission handler replaces it again before the sync button
        // can be used.
        nowTime = gmt_tool.setGMTdate(0);
        //WEBVIEW 语系
        if(this.isLunarSetting())
        {
            lng = 0;
        }else
        {
            lng = 1;
        }
        //初始化
        init();
    }

    private String getPhotoFileName() {
        // Builds a name like IMG_ plus an 8-digit date, an underscore, a 6-digit time and .jpg.
        // The quoted 'IMG' is a literal, and the resolution is one second.
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }
    //判断语系，换网页语言（后台）
    public boolean isLunarSetting() {
        // Only an exact zh-CN or zh-TW from getLanguageEnv counts. A zh locale with country HK
        // returns plain "zh", so it gives false and the page gets lng=1.
        String languageStr = getLanguageEnv();
        if (languageStr != null
                && (languageStr.trim().equals("zh-CN") || languageStr.trim()
                .equals("zh-TW")))
            return true;
        return false;
    }
    //获取系统语言
    private String getLanguageEnv() {

        // Returns the bare language code unless it is zh with country cn or tw, or pt with country
        // br or pt, which become region tags. The country is lowercased first, so "CN" matches
        // "cn".
        Locale l = Locale.getDefault();
        String language = l.getLanguage();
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

    //基础功能初始化
    private void init()
    {
        // Asks for storage access at startup because the make-up flow later reads gallery images
        // and crop output files.
        this.verifyStoragePermissions(super.getActivity());
        btn.setText(R.string.btn_update);
        // The sync button stays hidden and inert until showRecord picks state 0, 1 or 2.
        btn.setClickable(false);
        btn.setVisibility(View.GONE);
        tv1.setVisibility(View.GONE);
        // Loads the font from the app's assets for the total shown in tv1; createFromAsset throws
        // if the file is missing.
        Typeface tf=Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/trade.ttf");
        tv1.setTypeface(tf);
        tv2.setVisibility(View.GONE);
        index.setVisibility(View.GONE);
        btnLoad.setVisibility(View.VISIBLE);
        // The upload button here opens the feature menu, not an upload.
        btnLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog_selector();
            }
        });
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Syncs only when the walking record's day matches nowTime's day; a walking record
                // from another day shows a failure toast and sends nothing.
                if (!gmt_tool.isSameDay(gmt_tool.showDateFromGMT(nowTime),gmt_tool.showDateFromGMT(main.getWalkinginfo().getId().getTimes())))
                {
                    show_info(R.string.show_fail);
                }else {
                    // Blocks double submission while the request is in flight. The failure
                    // branches of sync_result and API_syncMissionInfoDetail make it clickable
                    // again.
                    btn.setClickable(false);
                    // First detail of the day: it gets sequence 0, source 0 and the full walking
                    // totals, and those totals are also added to the mission totals.
                    if (lastMissioninfodetail == null) {//直接增加第一笔
                        MissionInfoDetail missionInfoDetail = new MissionInfoDetail();
                        MissionInfoDetailId missionInfoDetailId = new MissionInfoDetailId();
                        missionInfoDetailId.setAccountSerialNo(main.getHost().getSerialNo()); //自己
                        missionInfoDetailId.setMissionNo(main.myMissionInfo.getMissionNo());
                        missionInfoDetailId.setSequenceNo(0);
                        missionInfoDetail.setCalories((float) main.getWalkinginfo().getCalories());
                        missionInfoDetail.setDistance((float) main.getWalkinginfo().getDistance());
                        missionInfoDetail.setDuration(main.getWalkinginfo().getDuration());
                        missionInfoDetail.setFinishTime(nowTime);
                        missionInfoDetail.setId(missionInfoDetailId);
                        missionInfoDetail.setSource(0);//0=walkii
                        // Worked example: mission duration 1000 plus today's duration 300 gives
                        // 1300. Distance and calories are summed the same way, and the finish time
                        // becomes nowTime.
                        missionInfo.setDuration(missionInfo.getDuration() + main.getWalkinginfo().getDuration());
                        missionInfo.setDistance(missionInfo.getDistance() + main.getWalkinginfo().getDistance());
                        missionInfo.setCalories(missionInfo.getCalories() + main.getWalkinginfo().getCalories());//更新整个数据最后更新时间
                        missionInfo.setFinishTime(nowTime);
                        API_syncMissionInfoDetail(missionInfoDetail, missionInfo, 0,0,0,false);//直接新增第一笔记录
                    } else {
                        // Later sync the same day: only the growth since the last detail is added.
                        // Example: last detail distance 2000 and today 3500 give test1 = 1500. The
                        // detail is then overwritten with today's full totals.
                        float test1 = (main.getWalkinginfo().getDistance() - (float) lastMissioninfodetail.getDistance());//add for mission distance
                        float test2 = (main.getWalkinginfo().getCalories() - (float) lastMissioninfodetail.getCalories());//add for missoon calories
                        float test3 = (main.getWalkinginfo().getDuration() - lastMissioninfodetail.getDuration());
                        lastMissioninfodetail.setCalories((float) main.getWalkinginfo().getCalories());
                        lastMissioninfodetail.setDistance((float) main.getWalkinginfo().getDistance());
                        lastMissioninfodetail.setDuration(main.getWalkinginfo().getDuration());
                        lastMissioninfodetail.setFinishTime(nowTime);
                        // The int casts drop fractions, so a gap of 12.7 adds 12 to the mission
                        // total and is sent as 12.
                        missionInfo.setDuration(missionInfo.getDuration() + (int) test3);
                        missionInfo.setDistance(missionInfo.getDistance() + (int) test1);
                        missionInfo.setCalories(missionInfo.getCalories() + (int) test2);//更新整个数据最后更新时间
                        missionInfo.setFinishTime(nowTime);
                        // isUpdate true makes the request include distGap, kcalGap and stepGap
                        // next to the overwritten detail.
                        API_syncMissionInfoDetail(lastMissioninfodetail, missionInfo, (int) test1, (int) test2, (int) test3, true);
                    }
                }
            }
        });
    }
    //api 中的method
    /*
   get missoon //取回活动资料
    */
    public void API_GetMissionInfo(final int missionno) {
        // getText needs the fragment to be attached, so the address is resolved on the calling
        // thread before the worker starts.
        final String apiaddress1 = getText(R.string.api_getmissioninfoByid).toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                // Query sample with only its id set: mission number plus the host's account serial
                // number.
                MissionInfo samplemissioninfo = new MissionInfo();//范例资料
                MissionInfoId missionInfoId = new MissionInfoId();
                missionInfoId.setMissionNo(missionno);
                missionInfoId.setAccountSerialNo(main.getHost().getSerialNo());
                samplemissioninfo.setId(missionInfoId);
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("missionInfo", samplemissioninfo);//换成json 设定值
                param.put("token", main.getToken());
                String parameter = gson.toJson(param);
                try {
                    // Any failure, including a missing missionInfo key that makes getString throw,
                    // sends the text "null", which the handler shows as a failure.
                    String resData = HttpUtile.getHtmlByPost(apiaddress1, parameter);
                    org.json.JSONObject jObj = new org.json.JSONObject((resData));
                    String missionInfoData = jObj.getString("missionInfo");
                    if (resData != null) {
                        data.putString("response", missionInfoData);
                        data.putBoolean("response2",true);
                    } else {
                        data.putString("response", "null");
                    }
                    Message m = new Message();
                    m.setData(data);
                    mHandler_mission.sendMessage(m);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    data.putString("response", "null");
                    Message m = new Message();
                    m.setData(data);
                    mHandler_mission.sendMessage(m);
                }
            }
        }).start();
    }
    /**
     * A Handler built without a Looper binds to the constructing thread's looper. Here that is the
     * main thread, so this body may update views.
     */
    private Handler mHandler_mission = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String valueString = msg.getData().getString("response");
            boolean valueDate = msg.getData().getBoolean("response2");
            //判断是否是第一次载入
            if (valueString.equalsIgnoreCase("null")) {
                //错误处理
                missionInfo = null;
                show_info(R.string.show_fail);
            } else {
                try {
                    // The parsed progress is also stored in main.lastMissionInfo so other parts of
                    // the activity can read the newest copy.
                    MissionInfo missionInfo_tmp =  gson.fromJson(valueString, MissionInfo.class);
                    missionInfo = missionInfo_tmp;
                    main.lastMissionInfo = missionInfo_tmp;
                    String temp_str ="";
                    // The page URL is the mission note plus query parameters. A note ending in &
                    // gets them appended directly; otherwise ? or & is chosen by whether the note
                    // already has a ?. Example: "page" becomes "page?uid=…", "page?a=1" becomes
                    // "page?a=1&uid=…" and "page?a=1&" becomes "page?a=1&uid=…".
                    if (main.myMissionInfo.getNote().endsWith("&"))//判断与
                    {
                        temp_str=main.myMissionInfo.getNote()+"uid="+main.getHost().getSerialNo()+ "&msid="+ main.myMissionInfo.getMissionNo()+"&token="+main.getToken()+"&status="+missionInfo_tmp.getStatus()+ "&stage="+missionInfo_tmp.getStage()+"&dist="+missionInfo_tmp.getDistance()+"&kcal="+missionInfo_tmp.getCalories()+"&dur="+missionInfo_tmp.getDuration()+"&score="+missionInfo_tmp.getScore()+"&group="+missionInfo_tmp.getGroupNo()+"&lng="+lng;
                    }else
                    {
                        temp_str=main.myMissionInfo.getNote()+(main.myMissionInfo.getNote().contains("?")?"&uid=":"?uid=")+main.getHost().getSerialNo()+ "&msid="+ main.myMissionInfo.getMissionNo()+"&token="+main.getToken()+"&status="+missionInfo_tmp.getStatus()+ "&stage="+missionInfo_tmp.getStage()+"&dist="+missionInfo_tmp.getDistance()+"&kcal="+missionInfo_tmp.getCalories()+"&dur="+missionInfo_tmp.getDuration()+"&score="+missionInfo_tmp.getScore()+"&group="+missionInfo_tmp.getGroupNo()+"&lng="+lng;
                    }
                    webview.loadUrl(temp_str);
                    // Holds the device's local date, which the same-day checks below compare
                    // against the GMT-converted record times.
                    final Calendar nowcalendar = Calendar.getInstance();

                    // States are tested in this order: ended (5), not started (4), medal taken
                    // with status 2 (7), no walking data or duration ≤ 0 (6), walking record not
                    // from today (6), already synced this session (3), then today's sync path.
                    if (main.myMissionInfo.isEnd(gmt_tool.setGMTdate(0)))
                    {
                        showRecord(5);
                    }else if (main.myMissionInfo.isPrepare(gmt_tool.setGMTdate(0)))
                    {
                        showRecord(4);
                    }
                    else {
                        if (missionInfo.getStatus() == 2) {
                            showRecord(7);//拿完奖章
                        } else if (main.getWalkinginfo() == null || main.getWalkinginfo().getDuration() <= 0)    //走路曲线是否都是0,没有资料
                        {
                            showRecord(6);//没有记录
                        } else if (!gmt_tool.isSameDay(nowcalendar, gmt_tool.showDateFromGMT(main.getWalkinginfo().getId().getTimes()))) {//历史记录//减少呼叫//该天记录是不是最后一笔
                            showRecord(6);//历史记录
                        } else if (main.isSync) {
                            showRecord(3);//资料都已经同步了(更新，或前面已经点击过同步按钮，此功能只是为排除同步时重复，若有第一笔就不在乎历史或最后一天的资料)
                        } else {
                            // If the mission's last finish time is not today or its stage is 0,
                            // nothing was synced today: the detail is cleared and state 0 shows
                            // the full day. Otherwise the last detail is fetched and lastinfo
                            // decides.
                            if (!gmt_tool.isSameDay(nowcalendar, gmt_tool.showDateFromGMT(missionInfo.getFinishTime()))|| missionInfo.getStage() == 0) {  //今天还没有资料//走路当天和missoon当天是否为不同
                                lastMissioninfodetail = null;
                                showRecord(0);//初始化
                                nowTime = gmt_tool.setGMTdate(0);
                            } else
                            {//有最後紀錄，可能是最後一筆歷史紀錄
                                nowTime = gmt_tool.setGMTdate(0);
                                // nowTime was refreshed just before this, so the sync button uses
                                // a fresh timestamp whichever branch runs.
                                API_GetLastMissionInfoDetail(missionInfo.getId().getMissionNo());
                            }
                        }
                    }
                } catch (Exception ex) {
                    System.out.println(ex.getMessage());
                }
            }
        }
    };

    /**
     * Panel states: 0 and 1 show today's full total with the button; 2 shows the unsynced gap; 3
     * means nothing new to sync; 4 not started; 5 ended; 6 no record; 7 medal earned. Any other
     * value leaves the views unchanged.
     */
    private void showRecord(final int x)
    {
        if (x == 0||x == 1) {//今天的资料
            btn.setVisibility(View.VISIBLE);
            tv1.setVisibility(View.VISIBLE);
            index.setVisibility(View.VISIBLE);
            tv2.setVisibility(View.GONE);
            btn.setClickable(true);
            // Type modulo 14 picks the metric. Remainders 1, 4 and 7 show distance, 2, 5 and 8
            // calories, 3, 6 and 9 duration as steps. For example, type 15 becomes 1 and shows
            // distance. Remainders 0 and 10 to 13 set no text, but the button stays visible.
            switch (main.myMissionInfo.getType() % 14) {
                case 1:
                    index.setText(getText(R.string.index_todaydist).toString());
                    // Distance is kept in meters and converted for display with a km suffix.
                    tv1.setText(new UnitTrans().MeterToKm(main.getWalkinginfo().getDistance()) + " km");
                    break;
                case 2:
                    index.setText(getText(R.string.index_todaykcal).toString());
                    tv1.setText(main.getWalkinginfo().getCalories() + " kcal");
                    break;
                case 3:
                    index.setText(getText(R.string.index_todaystep).toString());
                    tv1.setText(main.getWalkinginfo().getDuration() + " " + getText(R.string.index_step));
                    break;
                case 4:
                    index.setText(getText(R.string.index_todaydist).toString() + ":");
                    tv1.setText(new UnitTrans().MeterToKm(main.getWalkinginfo().getDistance()) + " km");
                    break;
                case 5:
                    index.setText(getText(R.string.index_todaykcal).toString() + ":");
                    tv1.setText(main.getWalkinginfo().getCalories() + " kcal");
                    break;
                case 6:
                    index.setText(getText(R.string.index_todaystep).toString());
                    tv1.setText(main.getWalkinginfo().getDuration() + " " + getText(R.string.index_step));
                    break;
                case 7:
                    index.setText(getText(R.string.index_todaydist).toString());
                    tv1.setText(new UnitTrans().MeterToKm(main.getWalkinginfo().getDistance()) + " km");
                    break;
                case 8:
                    index.setText(getText(R.string.index_todaykcal).toString());
                    tv1.setText(main.getWalkinginfo().getCalories() + " kcal");
                    break;
                case 9:
                    index.setText(getText(R.string.index_todaystep).toString()+":");
                    tv1.setText(main.getWalkinginfo().getDuration() + " " + getText(R.string.index_step));
                    break;
                default:
                    break;
            }
        } else if (x == 2) {//最後一天的資料//已进行过资料，同时是同一天记录
            btn.setVisibility(View.VISIBLE);
            tv1.setVisibility(View.VISIBLE);
            index.setVisibility(View.VISIBLE);
            btn.setClickable(true);
            tv2.setVisibility(View.GONE);
            // Gaps against the last synced detail; they match the values the sync button sends.
            // State 2 is reached only from lastinfo after it has checked that
            // lastMissioninfodetail is non-null.
            float test1 = (main.getWalkinginfo().getDistance() - (float) lastMissioninfodetail.getDistance());//add for mission steps
            float test2 = (main.getWalkinginfo().getCalories() - (float) lastMissioninfodetail.getCalories());//add for mission steps
            float test3 = (main.getWalkinginfo().getDuration() - lastMissioninfodetail.getDuration());//add for mission steps
            switch (main.myMissionInfo.getType() % 14) {
                case 1:
                    index.setText(getText(R.string.index_unsyncdist).toString());
                    tv1.setText(new UnitTrans().MeterToKm((int) test1) + " km");
                    break;
                case 2:
                    index.setText(getText(R.string.index_unsynckcal).toString());
                    tv1.setText((int) test2 + " kcal");
                    break;
                case 3:
                    index.setText(getText(R.string.index_unsyncstep).toString());
                    tv1.setText((int) test3 + " " + getText(R.string.index_step));
                    break;
                case 4:
                    // For remainders 4, 5 and 6, an existing detail from today hides the button
                    // and shows the finished-today text instead of the gap.
                    btn.setVisibility(View.GONE);
                    tv1.setVisibility(View.GONE);
                    index.setVisibility(View.GONE);
                    btn.setClickable(false);
                    tv2.setVisibility(View.VISIBLE);
                    tv2.setText(R.string.index_finished_today);
                    break;
                case 5:
                    btn.setVisibility(View.GONE);
                    tv1.setVisibility(View.GONE);
                    index.setVisibility(View.GONE);
                    btn.setClickable(false);
                    tv2.setVisibility(View.VISIBLE);
                    tv2.setText(R.string.index_finished_today);
                    break;
                case 6:
                    btn.setVisibility(View.GONE);
                    tv1.setVisibility(View.GONE);
                    index.setVisibility(View.GONE);
                    btn.setClickable(false);
                    tv2.setVisibility(View.VISIBLE);
                    tv2.setText(R.string.index_finished_today);
                    break;
                case 7:
                    index.setText(getText(R.string.index_unsyncdist).toString());
                    tv1.setText(new UnitTrans().MeterToKm((int) test1) + " km");
                    break;
                case 8:
                    index.setText(getText(R.string.index_unsynckcal).toString());
                    tv1.setText((int) test2 + " kcal");
                    break;
                case 9:
                    index.setText(getText(R.string.index_unsyncstep).toString());
                    tv1.setText((int) test3 + " " + getText(R.string.index_step));
                    break;
                default:
                    break;
            }
        } else if (x == 6) {
            //没有记录或最新的记录不是今天
            //隐藏按钮
            btn.setVisibility(View.GONE);
            // Covers both no walking data and a walking record from an earlier day; the button is
            // hidden so no sync can start.
            tv1.setVisibility(View.GONE);
            index.setVisibility(View.GONE);
            tv2.setVisibility(View.VISIBLE);
            btn.setClickable(false);
            tv2.setText(R.string.label_no_record);
        } else if (x == 7) {
            //已拿奖章
            btn.setVisibility(View.GONE);
            tv1.setVisibility(View.GONE);
            index.setVisibility(View.GONE);
            tv2.setVisibility(View.VISIBLE);
            btn.setClickable(false);
            tv2.setText(R.string.index_finished);
        } else if (x == 5) {
            //已经结束
            btn.setVisibility(View.GONE);
            tv1.setVisibility(View.GONE);
            index.setVisibility(View.GONE);
            tv2.setVisibility(View.VISIBLE);
            btn.setClickable(false);
            tv2.setText(R.string.index_over);
        }else if (x == 4) {
            //尚未开始
            btn.setVisibility(View.GONE);
            tv1.setVisibility(View.GONE);
            index.setVisibility(View.GONE);
            tv2.setVisibility(View.VISIBLE);
            btn.setClickable(false);
            tv2.setText(R.string.index_unstart);
        } else if (x == 3) {
            //新纪录检查//同步无资料
            btn.setVisibility(View.GONE);
            tv1.setVisibility(View.GONE);
            index.setVisibility(View.GONE);
            tv2.setVisibility(View.VISIBLE);
            btn.setClickable(false);
            tv2.setText(R.string.index_noNewUnsyncData);
        }
    }

    /*
    取回最后一笔明细后决定显示内容
     */
    private Handler lastinfo = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                String valueString = msg.getData().getString("response");
                // The worker thread sets lastMissioninfodetail before it sends this message, so
                // the read here sees that write. A null means the user has no detail yet, and
                // state 1 shows today's full total.
                if(lastMissioninfodetail == null){
                    //初始化
                    showRecord(1);
                }else
                {
                    //最后一笔资料是不是今天,决定今天或最后一笔记录或初始化
                    Calendar nowcalendar = Calendar.getInstance();
                    // Example: a detail finished today with duration 5000 and a walking duration
                    // of 5200 leaves 200 > 0, so state 2 shows the 200-step gap. With a walking
                    // duration of 5000 the gap is 0 and state 3 shows nothing new.
                    if (gmt_tool.isSameDay(nowcalendar,gmt_tool.showDateFromGMT(lastMissioninfodetail.getFinishTime())))
                    {
                        if (main.getWalkinginfo().getDuration()- lastMissioninfodetail.getDuration()<=0) {//已经同步了
                            showRecord(3);
                        }else
                        {
                            //今天还有未同步的记录
                            showRecord(2);
                        }
                    }else {
                        //初始化
                        lastMissioninfodetail = null;
                        showRecord(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /*
  取回同步結果并总结
   */
    private Handler sync_result = new Handler() {
        public void handleMessage(Message msg) {
            // On isSuccess the returned mission replaces missionInfo and main.isSync is set. The
            // same JSON is then sent through mHandler_mission, which reloads the page and picks
            // state 3 unless the ended, not-started, medal or no-record checks apply first.
            super.handleMessage(msg);
            try {
                String valueString2 = msg.getData().getString("response");
                org.json.JSONObject jObj = new org.json.JSONObject(valueString2);
                boolean isSuccess = jObj.getBoolean("isSuccess");
                String missionInfoJson = jObj.getString("missionInfo");
                Bundle b = new Bundle();
                if (isSuccess) {
                    //更新成功,直接读取,并改变UI
                    show_info(R.string.show_updateSuccess);
                    main.isSync = true;
                    btn.setClickable(false);
                    btn.setVisibility(View.GONE);
                    MissionInfo missionInfo_tmp = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().fromJson(missionInfoJson, MissionInfo.class);
                    missionInfo = missionInfo_tmp;
                    showRecord(3);
                    //用新的任务资料重新载入
                    b.putString("response", missionInfoJson);
                    b.putBoolean("response2",false);
                    Message m = new Message();
                    m.setData(b);
                    mHandler_mission.sendMessage(m);
                } else {
                    //更新失败
                    show_info(R.string.show_checkinfail);
                    // A rejected sync lets the user try again. A JSON parse failure only prints
                    // the stack trace and leaves the button disabled.
                    btn.setClickable(true);
                    btn.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    /*
    显示奖章
     */
    private void Dialog_Medal(String url)
    {
        // Shows a medal image in a dialog; a null url falls back to the default image address.
        final Dialog dialog = new Dialog(super.getActivity(), R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_medal);
        TextView tv = (TextView)dialog.findViewById(R.id.title);
        ImageView imageV = (ImageView)dialog.findViewById(R.id.img);
        Button btnclose = (Button) dialog.findViewById(R.id.btn);
        tv.setText(R.string.index_great);
        if (url == null) {
            new DownloadImageTask(imageV)
                    .execute("https://i.imgur.com/TLufHSd.png");
        } else {
            new DownloadImageTask(imageV)
                    .execute(url);
        }
        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();

    }
    /**
     * Downloads a bitmap off the main thread and sets it on the target ImageView when done. A
     * failed download passes null, which clears the image.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage)
        {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls)
        {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            // try-with-resources closes the URL stream even when decoding throws.
            try (InputStream in = new URL(urldisplay).openStream())
            {
                mIcon11 = BitmapFactory.decodeStream(in);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return mIcon11;
        }
        //获取网络图片//network
        protected void onPostExecute(Bitmap result)
        {
            bmImage.setImageBitmap(result);
        }
    }
    //ui反馈
    private void findview()
    {
        // Every lookup goes through getView(), so this works only once onCreateView has returned a
        // view.
        bar = (ProgressBar)super.getView().findViewById(R.id.myProgressBar);
        webview = (WebView)super.getView().findViewById(R.id.webview);
        tv1 = (TextView)super.getView().findViewById(R.id.tv);
        tv2 = (TextView)super.getView().findViewById(R.id.tv2);
        index = (TextView)super.getView().findViewById(R.id.index);
        WebSettings webSettings = webview.getSettings();
        btnLoad = (Button)super.getView().findViewById(R.id.btnupload);
        // The mission page needs JavaScript. The wide viewport together with overview mode scales
        // the page to the WebView's width.
        webSettings.setJavaScriptEnabled(true);//开启javascript
        webSettings.setUseWideViewPort(true);
        //缩放
        webSettings.setLoadWithOverviewMode(true);
        // Setting a WebViewClient keeps link clicks inside this WebView instead of handing them to
        // an outside browser.
        webview.setWebViewClient(new WebViewClient());
        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Hides the bar at 100 and shows it again at the next partial progress, so the bar
                // tracks reloads as well.
                if (newProgress == 100) {
                    bar.setVisibility(View.INVISIBLE);
                } else {
                    if (View.INVISIBLE == bar.getVisibility()) {
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
            public boolean onConsoleMessage(ConsoleMessage cm)
            {
                Log.d("MyApplication", cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId());
                // Returning true marks the console message as handled after it is written to the
                // debug log.
                return true;
            }
        });
        btn = (Button)super.getView().findViewById(R.id.btn);
        btn.setVisibility(View.GONE);
        btn.setClickable(false);
    }

    private void show_info(int x)
    {
        // Toasts need an attached activity; both overloads use the fragment's activity.
        Toast.makeText(super.getActivity(), x, Toast.LENGTH_SHORT).show();
    }

    private void show_info(String x)
    {
        Toast.makeText(super.getActivity(), x, Toast.LENGTH_SHORT).show();
    }

    /**
     * Examples: "12" gives true, "0" and "-3" give false, "abc" gives false, and "99999999999"
     * overflows int, throws NumberFormatException and gives false.
     */
    private static boolean isPositiveInt(String s)
    {
        try {
            return Integer.parseInt(s) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }


    /*
   取回该用户此任务最后一笔同步资料
    */
    private void API_GetLastMissionInfoDetail(final int missionno) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                // The endpoint is a relative path, unlike the other calls, which read their
                // address from string resources.
                final String apiaddress1 = "/missionInfoDetail/getLastMissionInfoDetailListByAccountSerialNoAndMissionNo.do";
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("missionNo", missionno);
                param.put("token", main.getToken());
                param.put("accountSerialNo", main.getHost().getSerialNo());
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String parameter = gson.toJson(param);
                try {
                    // A missing missionInfoDetail key or bad JSON throws into the catch, which
                    // posts nothing, so lastinfo does not run and the panel keeps its previous
                    // state.
                    String resData = HttpUtile.getHtmlByPost(apiaddress1, parameter);
                    org.json.JSONObject jObj = new org.json.JSONObject((resData));
                    String lastmissioninfodetail = jObj.getString("missionInfoDetail");
                    // The server sends the text "null" when the user has no detail yet for this
                    // mission; that is stored as a Java null, which lastinfo shows as state 1.
                    if (lastmissioninfodetail.equalsIgnoreCase("null")) {
                        lastMissioninfodetail = null;
                    } else {
                        lastMissioninfodetail = gson.fromJson(lastmissioninfodetail, MissionInfoDetail.class);
                    }
                    Message m= new Message();
                    data.putString("response", resData);
                    m.setData(data);
                    lastinfo.sendMessage(m);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }
    /*
    同步资料至服务器
     */
    private void API_syncMissionInfoDetail(final MissionInfoDetail missionInfoDetail,final MissionInfo missionInfo,final int dist,final int kcal,final int step,final boolean isUpdate) {//代理计数同步
        // The address is resolved before the thread starts because getText needs the attached
        // fragment.
        final String apiaddress = getText(R.string.api_updateMissionInfoWalkii).toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> param = new HashMap<String, Object>();
                // Gap fields are sent only when updating an existing detail; a first detail is
                // sent without them.
                if (isUpdate){
                    param.put("distGap",dist );
                    param.put("kcalGap", kcal);
                    param.put("stepGap", step);
                }
                param.put("missionInfoDetail", missionInfoDetail);
                param.put("token",main.getToken());
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String parameter = gson.toJson(param);
                try {
                    String resData = HttpUtile.getHtmlByPost(apiaddress, parameter);
                    Bundle b = new Bundle();
                    Message m = new Message();
                    b.putString("response", resData);
                    m.setData(b);
                    sync_result.sendMessage(m);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Posting to sync_result's handler runs this recovery on the main thread,
                    // where the toast and the button change are allowed.
                    sync_result.post(new Runnable() {
                        @Override
                        public void run() {
                            show_info(R.string.show_checkinfail);
                            btn.setClickable(true);
                        }
                    });
                }
            }
        }).start();
    }
    //上传照片
    private void upload_img()
    {
        //初始化
        // Each make-up starts without a screenshot, so an earlier one is not sent again.
        img_url = null;
        // Full-screen dialog. The field keeps it so uploadresult can close it after a successful
        // insert.
        dialog = new Dialog(super.getActivity(), R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.dialog_uploadpicrecrod);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        progressBar1 = (ProgressBar)dialog.findViewById(R.id.progressBar1);
        progressBar1.setVisibility(View.INVISIBLE);
        uploadimg = (ImageView)dialog.findViewById(R.id.pic3);
        final Button btnClose = (Button) dialog.findViewById(R.id.btnCancel);
        Button btnupload = (Button)dialog.findViewById(R.id.btn);
        Button btnp = (Button)dialog.findViewById(R.id.pic4);
        final EditText edpara = (EditText)dialog.findViewById(R.id.ed1);
        btnDate = (Button)dialog.findViewById(R.id.btndate);
        //設定date
        final Calendar calendar2 = Calendar.getInstance();
        // The month is 0-based in Calendar, so index 2 is shown as 3; the day is not zero-padded.
        str_date=calendar2.get(Calendar.YEAR)+"/"+(calendar2.get(Calendar.MONTH)+1)+"/"+calendar2.get(Calendar.DATE);
        btnDate.setText(str_date);
        // The entry hint follows the same modulo-14 grouping as showRecord, with a unit of meters
        // for distance types, kcal for calorie types and none for step types.
        switch(main.myMissionInfo.getType() % 14)
                 {
                     case 1:edpara.setHint(getText(R.string.index_unsyncdist).toString()+"(m)");break;
                     case 2:edpara.setHint(getText(R.string.index_unsynckcal).toString()+"(kcal)");break;
                     case 3:edpara.setHint(getText(R.string.index_unsyncstep).toString());break;
                     case 4:edpara.setHint(getText(R.string.index_unsyncdist).toString()+"(m)");break;
                     case 5:edpara.setHint(getText(R.string.index_unsynckcal).toString()+"(kcal)");break;
                     case 6:edpara.setHint(getText(R.string.index_unsyncstep).toString());break;
                     case 7:edpara.setHint(getText(R.string.index_unsyncdist).toString()+"(m)");break;
                     case 8:edpara.setHint(getText(R.string.index_unsynckcal).toString()+"(kcal)");break;
                     case 9:edpara.setHint(getText(R.string.index_unsyncstep).toString());break;
                     default: break;
                 }
        btnDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at calendar2's date, and picking writes back to calendar2, so
                // reopening starts from the last choice.
                DatePickerDialog mypicker = new DatePickerDialog(getActivity()
                        , new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        calendar2.set(Calendar.YEAR, year);
                        calendar2.set(Calendar.MONTH, monthOfYear);
                        calendar2.set(Calendar.DATE, dayOfMonth);
                        str_date=calendar2.get(Calendar.YEAR)+"/"+(calendar2.get(Calendar.MONTH)+1)+"/"+calendar2.get(Calendar.DATE);
                        btnDate.setText(str_date);

                    }

                }, calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2
                        .get(Calendar.DATE));
                mypicker.show();
            }
        });
        //定义对话框中的button单击事件,不包含上传
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    dialog.cancel();
                }
        });
        //上传图片,从手机中挑选照片
        btnp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery result comes back to onActivityResult under PHOTO_REQUEST_GALLERY,
                // which starts the crop and then the upload.
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
            }
        });
        //确定上传按钮
        btnupload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submits only when a screenshot link exists and the entry parses to a positive
                // int. The record is sent as typed and the chosen date is sent as the note.
                if (img_url != null && (edpara.getText().toString().length())>0 && isPositiveInt(edpara.getText().toString())) {
                    Api_insertAchieve(img_url,edpara.getText().toString(),str_date);
                } else {
                    show_info(R.string.show_data_correct);
                }
            }
        });
        dialog.show();
    }

    //上传图片后连接后台
    private void Api_insertAchieve(final String url,final String record,final String note) {
        // Builds an achievement of type 4 with zeroed distance, duration and heart, an
        // achievementNo of 0, the mission number and name, and a GMT time for its id. The server's
        // reply goes to uploadresult; a network exception posts nothing.
        final String apiaddress1 = getText(R.string.api_insertachieve).toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> param = new HashMap<String, Object>();
                Achievements achivetmp = new Achievements();
                AchievementsId achievementsId_tmp = new AchievementsId();
                achievementsId_tmp.setAccountSerialNo(main.getHost().getSerialNo());
                achievementsId_tmp.setTimes(gmt_tool.setGMTdate(0));
                achivetmp.setAchievementNo(0);
                achivetmp.setId(achievementsId_tmp);
                achivetmp.setAuthority(false);
                achivetmp.setDistance(0);
                achivetmp.setDuration(0);
                achivetmp.setHeart(0);
                achivetmp.setImageUrl(url);
                achivetmp.setLocation(null);
                achivetmp.setMissionNo(main.myMissionInfo.getMissionNo());
                achivetmp.setRecord(record);
                achivetmp.setNote(note);//设定日期
                achivetmp.setTitle(main.myMissionInfo.getMissionName());
                achivetmp.setType(4);
                param.put("achievements", achivetmp);
                param.put("token", main.getToken());
                String parameter = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().toJson(param);
                try {
                    String resData = HttpUtile.getHtmlByPost(apiaddress1, parameter);
                    Bundle b = new Bundle();
                    Message m = new Message();
                    b.putString("response", resData);
                    m.setData(b);
                    uploadresult.sendMessage(m);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }
   /*
   要显示的上传结果
   */
    private Handler uploadresult = new Handler() {
        // A success toast also closes the make-up dialog; on failure the dialog stays open so the
        // user can retry.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                String valueString2 = msg.getData().getString("response");
                org.json.JSONObject jObj = new org.json.JSONObject(valueString2);
                boolean issuccess = jObj.getBoolean("isSuccess");
                if (issuccess) {
                    show_info(R.string.show_uploadsuccess);
                    dialog.cancel();
                } else
                    show_info(R.string.show_checkinfail);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    //相册选照、裁剪 方法
    //请求识别码
    private static final int CHOOSE_BIG_PICTURE = 4;
    private static final int PHOTO_REQUEST_GALLERY = 2;//从相册中选择
    private static final int PHOTO_CUT = 3;//结果
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The gallery result is routed by SDK level. Below 11 and from 11 to 18 the URI is
        // resolved to a file path for the system crop intent, whose result comes back as
        // CHOOSE_BIG_PICTURE. From 19 on the crop library is used, and its result comes back as
        // Crop.REQUEST_CROP.
        switch (requestCode) {
            case PHOTO_REQUEST_GALLERY:
                if (data != null) {
                    //分版本作处理
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    {
                        String path = RealPathUtil.getRealPathFromURI_BelowAPI11(getActivity(),data.getData());
                        Uri texturi = Uri.fromFile(new File(path));
                        cropPicAcndroid(texturi);
                    }else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        String path = RealPathUtil.getRealPathFromURI_API11to18(getActivity(),data.getData());
                        Uri texturi = Uri.fromFile(new File(path));
                        cropPicAcndroid(texturi);
                    }else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
                        CropPicWithLib(data.getData());

                    }else
                    {
                        CropPicWithLib(data.getData());
                    }
                }
                break;
            case PHOTO_CUT:
                // 从剪切图片返回的数据
                if (data != null) {
                    sentPicToNext(data);
                }
                break;
            case CHOOSE_BIG_PICTURE:
                // The system crop writes its output to tempFile2, so the image is read from that
                // file rather than from the returned intent.
                if (data != null) {
                    ContentResolver cr = this.getActivity().getContentResolver();
                    Uri texturi2 = Uri.fromFile(tempFile2);
                    if (texturi2 != null) {
                        Bitmap bmp = null;
                        try {
                            InputStream is = cr.openInputStream(texturi2);
                            try {
                                bmp = BitmapFactory.decodeStream(is);
                            } finally {
                                is.close();
                            }
                              // Every decoded image goes through updateImage, which uploads it and
                              // sets img_url.
                              updateImage(bmp);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case Crop.REQUEST_CROP:
                // Only this branch checks resultCode; the other branches rely on data being
                // non-null.
                handleCrop(resultCode, data);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    // 图片裁切依赖第三方crop工具
    private void CropPicWithLib( Uri texturi)//裁剪为正方形
    {
        Fragment dataFragment = getTargetFragment();
        // Crops to a square of at most 600×600 into a fixed cache file, which is overwritten on
        // each crop. Passing this fragment routes the result to its onActivityResult.
        Crop.of(texturi, Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"))).asSquare().withMaxSize(600,600).start(getActivity(),this);
    }
    public void handleCrop(int resultCode, Intent data) {
        // A cancelled crop changes nothing, so any earlier screenshot and img_url remain.
        if (resultCode == Activity.RESULT_OK) {
            updateImage(getBitmapFromUri(getActivity(),Crop.getOutput(data)));
        }
    }
    /**
     * Returns null if the URI cannot be opened or decoded; the descriptor is closed in finally on
     * every path.
     */
    public Bitmap getBitmapFromUri(Context context,Uri textUri) {
        Bitmap bitmap = null;
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(textUri, "r");
            if (parcelFileDescriptor != null && parcelFileDescriptor.getFileDescriptor() != null) {
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) { }
            }
        }
        return bitmap;
    }
    //系统裁切
    private void cropPicAcndroid(Uri uri) {
        // Asks the system crop activity for a 1:1 crop scaled to 600×600, written as JPEG to
        // tempFile2 (return-data false) instead of being returned in the intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("output", Uri.fromFile(tempFile2));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, CHOOSE_BIG_PICTURE);
        Log.d("info" ,"done");
    }
    private void sentPicToNext(Intent picdata) {
        // Reads a bitmap returned inline under the "data" extra and then removes tempFile.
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
    //普遍调用图片
     public void updateImage(Bitmap photo) {
            // A null bitmap from any crop path shows a failure toast and stops before any upload.
            if (photo == null) {
                show_info(R.string.show_fail);
                return;
            }
            progressBar1.setVisibility(View.VISIBLE);
            bitmap = photo;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The PNG format ignores the quality argument, so the 80 has no effect. The bytes are
            // Base64-encoded for the image host's upload body.
            photo.compress(Bitmap.CompressFormat.PNG, 80, baos);
            byte[] img = baos.toByteArray();
            final String ImageString = new String(Base64.encodeToString(img, Base64.DEFAULT));
            // The upload key is read from string resources on the main thread before the worker
            // starts.
            final String key = getText(R.string.imgur_key).toString();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Bundle b = new Bundle();
                            try {
                                        String resData_img = HttpUtile.uploadimagetoImgur("https://api.imgur.com/3/upload.json",key, ImageString);
                                        org.json.JSONObject jObj = new org.json.JSONObject(resData_img);
                                        // The link is read from the data object of the host's JSON
                                        // reply; a missing key throws into the catch, which hides
                                        // the progress bar and shows a failure toast.
                                        String imgResult = jObj.getString("data");
                                        org.json.JSONObject jObj2 = new org.json.JSONObject(imgResult);
                                        String link_img = jObj2.getString("link");
                                        if (resData_img != null) {
                                            b.putString("response", link_img);
                                        } else {
                                            b.putString("response", "null");
                                        }
                                        Message m = new Message();
                                        m.setData(b);
                                        mHandler_test.sendMessage(m);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                mHandler_test.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar1.setVisibility(View.GONE);
                                        show_info(R.string.show_fail);
                                    }
                                });
                            }
                        }
                    }).start();
    }

    private Handler mHandler_test = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Success sets img_url, which enables the confirm button, and shows the uploaded
            // bitmap as the preview.
            String valueString = msg.getData().getString("response");
            if (valueString.equalsIgnoreCase("null")) {

            } else {
                try {
                    progressBar1.setVisibility(View.GONE);
                    img_url = valueString;
                    uploadimg.setImageBitmap(bitmap);
                } catch (Exception ex) {
                }
            }
        }
    };

    //debug权限
    private static void verifyStoragePermissions(Activity activity) {
        try {
            //检测是否有读的权限
            int permission = ActivityCompat.checkSelfPermission(activity,
                    "android.permission.READ_EXTERNAL_STORAGE");
            // Only the read permission is checked; if it is missing, both permissions are
            // requested with request code 1, and nothing here handles the result.
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // 没有读的权限，去申请权限，会弹出对话框
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE,1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //输入鼓励讯息
    private void Dialog_inputmsg()
    {
        final Dialog dialog = new Dialog(super.getActivity(), R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_input_msg);
        final EditText ed_msg = (EditText)dialog.findViewById(R.id.input);
       final Button btnbgm = (Button) dialog.findViewById(R.id.btn);
        btnbgm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input does nothing; over 15 characters shows a toast; 1 to 15 characters
                // are sent to the group and close the dialog.
                if ((ed_msg.getText().toString().length() >= 1) )
                {
                    if ((ed_msg.getText().toString().length() > 15))
                    {
                        //太长了
                        show_info("字數太多！！");
                    } else {
                        API_Memberlist(ed_msg.getText().toString());
                        dialog.cancel();
                    }
                }
            }
        });
        dialog.show();
    }
    /*
    取的这同一组的使用者
     */
    private void API_Memberlist(final String message) {
        // Fetches the mission rows of everyone in the user's group and sends the cheer-up message
        // to each account serial in the list.
        final String apiaddress1 = getText(R.string.api_getgroupinfoin_mission).toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("missionNo", main.myMissionInfo.getMissionNo());
                param.put("accountSerialNo", main.getHost().getSerialNo());
                param.put("groupNo", main.myMissionInfo.getgroupNo());
                Bundle data = new Bundle();
                String parameter = gson.toJson(param);
                try {
                    String resData = HttpUtile.getHtmlByPost(apiaddress1, parameter);
                    org.json.JSONObject jObj = new org.json.JSONObject((resData));
                    String grouplist = jObj.getString("dataList");
                    if (resData != null) {
                        data.putString("response", grouplist);
                        // TypeToken keeps the List element type so that Gson builds MissionInfo
                        // objects rather than maps.
                        Type type = new TypeToken<List<MissionInfo>>() {}.getType();
                        List<MissionInfo> eList = gson.fromJson(grouplist, type);
                        for(MissionInfo r:eList)
                        {
                            sendNotification(r.getId().getAccountSerialNo(),message);
                        }
                    } else {
                        data.putString("response", "null");
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }
    //发送推送訊息
    private void sendNotification(final int serialno,String c)
    {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("receiverAccountSerialNo", serialno);
        params.put("senderAccountSerialNo", main.getHost().getSerialNo());
        // The message is comma-separated: the mission prefix, code 9, the sender's name, then the
        // text. Sender N with text "go" gives "mission,9,N,go".
        String message = "mission,9,"+ main.getHost().getName()+","+c;//9=cheer up函数
        params.put("message", message);
        final String json_locer = gson.toJson(params);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Fire-and-forget: the reply is not read, and a failure only writes a log
                    // entry.
                    String re_rid = HttpUtile.getHtmlByPost("/notification/sendNotification.do",json_locer);
                } catch (Exception ex) {
                    Log.d("note","FAIL");
                }
            }
        }).start();
    }
    ///debug choose dialog
    private void Dialog_selector()
    {
        //初始化

        final Dialog dialog = new Dialog(super.getActivity(), R.style.TANCStyle);
        // Builds the feature menu. Record, ranking and rules always show, and each clears
        // isRefresh because it opens another screen. The other buttons appear depending on the
        // mission state, the group and whether image upload is allowed.
        dialog.setContentView(R.layout.dialog_uploadselect3);
        TextView vtitle = (TextView)dialog.findViewById(R.id.title);
        TextView vcont = (TextView)dialog.findViewById(R.id.cont);
        final Button btn1 = (Button) dialog.findViewById(R.id.btn1);
        final Button btn2 = (Button) dialog.findViewById(R.id.btn2);
        final Button btn3 = (Button) dialog.findViewById(R.id.btn3);
        final Button btn4 = (Button) dialog.findViewById(R.id.btn4);
        final Button btn5 = (Button) dialog.findViewById(R.id.btn5);
        final Button btn6 = (Button) dialog.findViewById(R.id.btn6);
        final Button btn7 = (Button) dialog.findViewById(R.id.btn7);
        final Button btn8 = (Button) dialog.findViewById(R.id.btn8);
        btn7.setVisibility(View.VISIBLE);
        vtitle.setText(R.string.label_funcs);
        vcont.setText(R.string.label_funcslist);
        btn1.setText(R.string.btn_myrecord);
        btn2.setText(R.string.btn_uploadrecord);
        btn3.setText(R.string.btn_cheerup);
        btn4.setText(R.string.btn_p_rank);
        btn7.setText(R.string.btn_mission_intro);
        btn8.setText(R.string.btn_updateteamname);
        btn5.setText("截圖補登");
        btn6.setText("截圖紀錄");
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRefresh=false;
                tomyrecord();
                dialog.cancel();
            }
        });
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRefresh=false;
                tomyRank();
                dialog.cancel();
            }
        });
        btn7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRefresh=false;
                toWebView(main.myMissionInfo.getRule());
                dialog.cancel();
            }
        });
        btn5.setVisibility(View.GONE);
        btn6.setVisibility(View.GONE);
        btn3.setVisibility(View.GONE);
        btn8.setVisibility(View.GONE);
        //隐藏補登資料
        if(main.myMissionInfo.getStatus() != 2)
        {
            if (!main.myMissionInfo.isEnd(gmt_tool.setGMTdate(0)))
            {
                //還沒開始跟已結束都不顯示補登資料
                if (main.myMissionInfo.isPrepare(gmt_tool.setGMTdate(0)))
                {
                    btn2.setVisibility(View.GONE);
                }
            }else btn2.setVisibility(View.GONE);//已结束
        }else
            btn2.setVisibility(View.GONE);//拿卡不显示
        //补登资料
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.toUploaddata();
                dialog.cancel();
            }
        });
        //鼓勵訊息
        if (main.myMissionInfo.isGrouptype())
        {
            btn3.setVisibility(View.VISIBLE);
            btn3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dialog_inputmsg();
                    dialog.cancel();
                }
            });
            if (main.myMissionInfo.getgroupNo()== main.getHost().getSerialNo())//团队的帐号与登入的使用者相同,可以改团队名
            {
                btn8.setVisibility(View.VISIBLE);
                btn8.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogupdateTeamName();
                        dialog.cancel();
                    }
                });
            }
        }
        // Screenshot history and screenshot make-up appear only when main's serviceTool allows
        // image upload; make-up is hidden again once the medal is taken.
        if (main.serviceTool.canImgupload())
        {
            btn5.setVisibility(View.VISIBLE);
            btn6.setVisibility(View.VISIBLE);
            btn6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    main.Dialog_upload_history();//浏览图片记录
                    dialog.cancel();
                }
            });
            if (main.myMissionInfo.getStatus() == 2)btn5.setVisibility(View.GONE);
            else {
                btn5.setVisibility(View.VISIBLE);
                btn5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        upload_img();
                        dialog.cancel();
                    }
                });
            }

        }
        dialog.show();
    }
    //update team name
    private void DialogupdateTeamName()
    {
        // Renaming accepts 1 to 14 characters (strictly under 15); other lengths leave the dialog
        // open with no message.
        final Dialog dialog = new Dialog(super.getActivity(), R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_input_mail);
        final EditText ed_msg = (EditText) dialog.findViewById(R.id.input);
        final Button btncp = (Button) dialog.findViewById(R.id.button2);
        final Button btncc = (Button) dialog.findViewById(R.id.button3);
        TextView tv = (TextView)dialog.findViewById(R.id.title);
        tv.setText(R.string.label_cont_confirm_newgroup);
        ed_msg.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        ed_msg.setHint(R.string.label_title_confirm_newgroup);
        btncp.setText(R.string.btn_confirm);
        btncp.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 if (ed_msg.getText().toString().length() > 0&& ed_msg.getText().toString().length() < 15) {
                                                     API_updateTeamName(ed_msg.getText().toString());
                                                     dialog.cancel();
                                                 }
                                             }
                                         });
        btncc.setText(R.string.btn_cancel);
        btncc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        dialog.cancel();
                    }
                });
        dialog.show();
    }
    private void API_updateTeamName(final String x) {
        final String url= getText(R.string.updategroupInfo).toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                GroupInfo gr_tmp= new GroupInfo();
                GroupInfoId gr_id = new GroupInfoId();
                // The group id uses the host's serial number as the group number, matching the
                // owner check that shows the rename button.
                gr_id.setGroupNo(main.getHost().getSerialNo());
                gr_id.setMissionNo(main.myMissionInfo.getMissionNo());
                gr_tmp.setId(gr_id);
                gr_tmp.setGroupName(x);
                Map<String,Object> param = new HashMap<String,Object>();
                param.put("groupInfo",gr_tmp);
                String parameter = gson.toJson(param);
                try {
                    String resData = HttpUtile.getHtmlByPost(url, parameter);
                    org.json.JSONObject jObj = new org.json.JSONObject((resData));
                    boolean issuccess = jObj.getBoolean("isSuccess");
                    if(issuccess)
                    {
                         // The worker thread cannot show a toast itself, so both outcomes go
                         // through runOnUiThread. An exception, such as a bad reply, shows
                         // nothing.
                         getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                show_info(R.string.show_uploadsuccess);
                            }
                        });

                    }else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                show_info(R.string.show_fail);
                            }
                        });
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        }).start();
    }
    /*
   進入我的紀錄
    */
    private void tomyrecord()
    {
        // Passes the mission definition as "data" and the user's progress as "data2" in JSON. If
        // the load failed, missionInfo is null and Gson writes the text "null".
        String test = gson.toJson(main.myMissionInfo);
        String test2 = gson.toJson(missionInfo);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", test);
        bundle.putString("data2", test2);
        intent.putExtras(bundle);
        intent.setClass(super.getActivity(), MissioninfoMissionInfoDetailPage.class);
        startActivity(intent);
    }
    /*
    進入排行
     */
    private void tomyRank()
    {
        // Sends the same two extras as tomyrecord, so the ranking screen gets both the definition
        // and the progress.
        String test = gson.toJson(main.myMissionInfo);
        String test2 = gson.toJson(missionInfo);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", test);
        bundle.putString("data2",test2);
        intent.putExtras(bundle);
        intent.setClass(super.getActivity(), MissioninfoRankingPage.class);
        startActivity(intent);
    }
    /*
    進入rule WEBVIEW
     */
    private void toWebView(String url)
    {
        // Opens the rule address from the mission definition in a separate WebView activity under
        // the "url" extra.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("url",url);
        intent.putExtras(bundle);
        intent.setClass(super.getActivity(), WebViewOnlyActivity.class);
        startActivity(intent);
    }
}
