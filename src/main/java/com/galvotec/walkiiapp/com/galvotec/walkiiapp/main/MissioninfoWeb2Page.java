/*
 * Shows a mission's web page and lets the user check in and upload today's fitness totals to the
 * mission server. On each resume after the mission has started, and when fitness read access is
 * granted, it sums today's step count from the fitness history. If the mission starts and ends on
 * one day, it reads the mission's own time span instead. It then fetches the mission state, which
 * drives both the web page's query string and the text or button that showRecord shows. Network
 * calls run on plain threads and hand their responses to Handler fields, which update the views;
 * missionInfo and lastMissioninfodetail are the state they share. A sync sends either a first
 * record or the gaps since the last synced record, then re-runs the mission-state handling.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.DownloadImageTask;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ParaData;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.UnitTrans;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetailId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.StepCalculate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Implements the connection callbacks so the fitness client built in getAllData reports to this
 * fragment; the callbacks only log, except the failure one.
 */
public class MissioninfoWeb2Page extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private WebView webview;
    private Button btn;
    private Button btnLoad;
    private TextView tv1, tv2, index;
    /**
     * Host activity, set in onAttach; its myMissionInfo, token, host serial number, location check
     * and isSync flag are read and written throughout.
     */
    private MissioninfoActivity main;
    /**
     * Fitness read range, set only when the mission starts and ends on the same day; otherwise
     * null, and VerifyDataTask uses today's range.
     */
    private Date startdate, enddate;
    ProgressBar bar;
    /**
     * Latest mission state from the server; showRecord dereferences it, so it must be set before
     * any showRecord call.
     */
    private MissionInfo missionInfo =null;
    /**
     * Last detail record synced today, or null when the next sync must create a first record with
     * sequence 0.
     */
    private MissionInfoDetail lastMissioninfodetail =null;
    private ArrayList<StepCalculate> arrayList =new ArrayList<>();
    private boolean isSameforStartAndEnd= true;
    /**
     * Device totals for the read range; VerifyDataTask replaces it with a fresh instance on each
     * read, so counts do not accumulate across resumes.
     */
    private StepCalculate stepCalculate= new StepCalculate();
    ImageLoader imageLoader = ImageLoader.getInstance();
    GMTTransfer gmt_tool= new GMTTransfer();
    /**
     * Dates in request bodies and parsed responses handled by this instance are written and read
     * with this pattern.
     */
    Gson gson= new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private TextView tvIndex;

    @Override
    public void onAttach(Activity activity) {
        // The host must be a MissioninfoActivity: the cast below throws ClassCastException
        // otherwise, and every later step reads mission data from it.
        super.onAttach(activity);
        //取得MissioninfoActivity的參考
        main = (MissioninfoActivity)activity;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is returned unattached; findview later reaches its children through
        // getView, which only works once this has returned.
        View page = inflater.inflate(R.layout.webview_sync, container, false);
        return page;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //設置事件監聽
        findview();

        // findview must run first, because init sets text and a listener on btn, which findview
        // assigns.
        init();
    }

    private void init() {
        ParaData paradata =new ParaData();
        Log.d(paradata.TAG,"web2");
        // The button starts hidden; showRecord reveals it when there is data to sync or a check-in
        // pending.
        btn.setText(R.string.btn_update);
        btn.setVisibility(View.GONE);

        //set start date and end date
        if (gmt_tool.isSameDay(gmt_tool.showDateFromGMT(main.myMissionInfo.getStartDate()),gmt_tool.showDateFromGMT(main.myMissionInfo.getEndDate()))){
            // Example: a mission running 08:00 to 17:00 on one day reads fitness data for exactly
            // that span, while a multi-day mission leaves the dates null so VerifyDataTask reads
            // today from midnight on.
            isSameforStartAndEnd =true;
            startdate = main.myMissionInfo.getStartDate();
            enddate= main.myMissionInfo.getEndDate();
            Log.d(paradata.TAG,"start and end are the same");
        }else {
            Log.d(paradata.TAG,"start and end are not the same");
            isSameforStartAndEnd =false;
            startdate =null;
            enddate=null;
        }

        // A mission whose location is the text 0,0 needs no location check; any other location
        // must pass locationSetting before uploading. The button is disabled first so a double tap
        // cannot start two uploads; it is enabled again on a location failure here or by
        // syncFailed.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btn.setClickable(false);
                if (!main.myMissionInfo.getLoc().equalsIgnoreCase("0,0")){
                    if (main.locationSetting.isPass()){
                        syncDate(lastMissioninfodetail);
                    }else {
                        Dialog_showText(R.string.show_loc_err);
                        btn.setClickable(true);
                    }
                }
                else {
                    syncDate(lastMissioninfodetail);
                }
            }
        });
    }

    /**
     * Two cases: with no record synced today it builds a first detail (sequence 0, finish time
     * now, source 0) from the device totals and sends no gaps; otherwise it computes the gaps
     * against the last record, overwrites that record with the current totals and sends it as an
     * update.
     */
    private void syncDate(MissionInfoDetail lastMissioninfodetail) {
        if (lastMissioninfodetail ==null){
            MissionInfoDetail missionInfoDetail= new MissionInfoDetail();
            MissionInfoDetailId id= new MissionInfoDetailId();
            id.setAccountSerialNo(main.getHost().getSerialNo());
            id.setMissionNo(main.myMissionInfo.getMissionNo());
            id.setSequenceNo(0);
            missionInfoDetail.setCalories(stepCalculate.getdeviceKcal());
            missionInfoDetail.setDistance(stepCalculate.getdeviceDist());
            // The detail's duration field carries the step count, both here and in every gap
            // computed from it.
            missionInfoDetail.setDuration(stepCalculate.device_step);
            missionInfoDetail.setFinishTime(gmt_tool.setGMTdate(0));
            missionInfoDetail.setId(id);
            missionInfoDetail.setSource(0);
            API_syncMissionInfoDetail(missionInfoDetail,0,0,0,false);
        }else{
            // Example: a last record with distance 1200 and a device distance of 2000 give kmGop
            // 800. The gaps are taken before the setters below overwrite the record, and are
            // truncated to int when passed on.
            float kmGop=(stepCalculate.getdeviceDist()-lastMissioninfodetail.getDistance());
            float kcalGop=(stepCalculate.getdeviceKcal()-lastMissioninfodetail.getCalories());
            float stepGop=((float) stepCalculate.device_step-lastMissioninfodetail.getDuration());
            lastMissioninfodetail.setCalories(stepCalculate.getdeviceKcal());
            lastMissioninfodetail.setDistance(stepCalculate.getdeviceDist());
            lastMissioninfodetail.setDuration(stepCalculate.device_step);
            API_syncMissionInfoDetail(lastMissioninfodetail, (int) kmGop, (int) kcalGop,(int) stepGop,true);
        }
    }

    /**
     * Posts the detail to the update endpoint on a new thread; the gap fields are included only
     * for an update. The response text goes to sync_result, and a thrown exception posts
     * syncFailed to that handler so the failure is shown on its thread.
     */
    private void API_syncMissionInfoDetail(final MissionInfoDetail missionInfoDetail, final int Dist, final int kcal, final int step, final boolean isUpdate) {
        new Thread(new Runnable() {
            @Override
            public void run() {
            // getText needs the fragment to still be attached when this thread runs, otherwise it
            // throws.
            String urlpath = getText(R.string.api_updateMissionInfoWalkii).toString();
            Map<String, Object> rtnMap = new HashMap<String, Object>();
            if (isUpdate){
                rtnMap.put("distGap", Dist);
                rtnMap.put("kcalGap", kcal);
                rtnMap.put("stepGap", step);
            }
            rtnMap.put("missionInfoDetail", missionInfoDetail);
            rtnMap.put("token",main.getToken());
            String json = gson.toJson(rtnMap);
            try {
                String result = HttpUtile.getHtmlByPost(urlpath, json);
                Bundle bundle = new Bundle();
                Message msg = new Message();
                bundle.putString("response", result);
                msg.setData(bundle);
                sync_result.sendMessage(msg);
            } catch (Exception ex) {
                ex.printStackTrace();
                sync_result.post(syncFailed);
            }
            }
        }).start();
    }
    /**
     * Created with the looper of the thread constructing the fragment, like the other Handler
     * fields; its view updates rely on that being the main thread.
     */
    private Handler sync_result= new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                String dataStr = msg.getData().getString("response");
                JSONObject jsonObj = new JSONObject(dataStr);
                boolean isSuccess = jsonObj.getBoolean("isSuccess");
                JSONObject jsonObject= new JSONObject((dataStr));
                String missionInfo1= jsonObject.getString("missionInfo");
                Bundle bundle = new Bundle();
                // On success main.isSync is set, so the later pass through mHandler_mission stops
                // at showRecord(3) unless the mission has ended, not started, finished or stopped
                // check-in.
                if (isSuccess) {
                    show_info(R.string.show_updateSuccess);
                        main.isSync=true;
                        btn.setClickable(false);
                        btn.setVisibility(View.GONE);
                        missionInfo = gson.fromJson(missionInfo1, MissionInfo.class);
                        // Status 2 is the value showRecord treats as finished, so a sync that
                        // completes the mission shows the medal dialog with the mission's trophy
                        // image.
                        if (missionInfo.getStatus() == 2) {
                            Dialog_Medal(main.myMissionInfo.getTrophy());
                        }
                    showRecord(3);
                        bundle.putString("response", missionInfo1);
                        Message msg2 = new Message();
                        msg2.setData(bundle);
                        // Forwarding the new mission JSON reloads the web page with the updated
                        // totals in its query string.
                        mHandler_mission.sendMessage(msg2);
                } else {
                    // A false isSuccess takes the same path as a thrown request.
                    syncFailed.run();
                }
            }  catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /** A sync that failed: a failure message, and the button works again. */
    private final Runnable syncFailed = new Runnable() {
        @Override
        public void run() {
            show_info(R.string.show_checkinfail);
            btn.setClickable(true);
            btn.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Handles mission JSON from API_GetMissionInfo or sync_result. The text null only clears
     * missionInfo. Any other text is stored here and in main.lastMissionInfo, the web page is
     * loaded, and the view state is chosen by a fixed order of checks.
     */
    private Handler mHandler_mission = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String resdata = msg.getData().getString("response");
            if (resdata.equalsIgnoreCase("null")) {
                missionInfo = null;
            } else {
                try {
                    MissionInfo missionInfo_ = gson.fromJson(resdata, MissionInfo.class);
                    missionInfo = missionInfo_;
                    main.lastMissionInfo =missionInfo_;
                    String s = "";
                    // Parameters are appended directly when the note already ends with &.
                    // Otherwise the separator is & if the note has a ? and ? if not. Example: note
                    // page?a=1 gives page?a=1&uid=..., and note page gives page?uid=...
                    if (main.myMissionInfo.getNote().endsWith("&")) {
                        s = main.myMissionInfo.getNote() + "uid=" + main.getHost().getSerialNo() + "&msid=" + main.myMissionInfo.getMissionNo() + "&token=" + main.getToken()+ "&status="+ missionInfo_.getStatus()+ "&stage="+ missionInfo_.getStage()+"&dist="+ missionInfo_.getDistance()+ "&kcal=" + missionInfo_.getCalories()+ "&dur="+ missionInfo_.getDuration() +"&group="+ missionInfo_.getGroupNo();
                    } else {
                        s = main.myMissionInfo.getNote() + (main.myMissionInfo.getNote().contains("?") ? "&uid=" : "?uid=") + main.getHost().getSerialNo() + "&msid=" + main.myMissionInfo.getMissionNo() + "&token=" + main.getToken()+ "&status="+ missionInfo_.getStatus()+ "&stage="+ missionInfo_.getStage()+"&dist="+ missionInfo_.getDistance()+ "&kcal=" + missionInfo_.getCalories()+ "&dur="+ missionInfo_.getDuration() +"&group="+ missionInfo_.getGroupNo();
                    }
                    webview.loadUrl(s);
                    Calendar calendar = Calendar.getInstance();
                    // Order matters: ended, not started, finished (status 2) and stopped check-in
                    // each end the handler before the sync state is looked at, so an ended mission
                    // shows showRecord(5) even after a sync.
                    if (main.myMissionInfo.isEnd(gmt_tool.setGMTdate(0))) {
                        showRecord(5);
                        return;
                    }
                    if (main.myMissionInfo.isPrepare(gmt_tool.setGMTdate(0))) {
                        showRecord(4);
                        return;
                    }
                    if (missionInfo.getStatus() == 2) {
                        showRecord(7);
                        return;
                    }
                    if (missionInfo.getStatus() == 0 && main.myMissionInfo.isStoptoCheck(gmt_tool.setGMTdate(0))) {
                        showRecord(9);
                        return;
                    }
                    // After a successful sync in this activity only the no-new-data text is shown.
                    if (main.isSync) {
                        showRecord(3);
                    } else
                    //是否為同一天
                    if (!gmt_tool.isSameDay(calendar,gmt_tool.showDateFromGMT(missionInfo_.getFinishTime())) || missionInfo_.getStage() ==0) {
                        //prompt to the start with null id detail
                        lastMissioninfodetail = null;
                        // Example: a last finish time of yesterday, or stage 0, shows today's full
                        // device total as unsynced, with no detail to compare against.
                        showRecord(0);
                    } else {
                        //同一天 -> 取得最後一筆紀錄
                        API_GetLastMissionInfoDetail(missionInfo_.getId().getMissionNo());
                    }
                }catch (Exception e){
                    // Any parse or view error is printed only, and the views keep their previous
                    // state.
                    System.out.println(e.getMessage());
                }
            }
        }
    };

    /**
     * Sets which of btn, tv1, index and tv2 are visible from a status code: 0 and 1 show today's
     * total, 2 the unsynced gap, 3 no new data, 4 not started, 5 over, 6 no record, 7 finished and
     * 9 stopped check-in. Other codes only reset the views. The final check overrides all of this
     * with the check-in button while the mission status is 0.
     */
    private void showRecord(int status) {
        btn.setVisibility(View.GONE);
        tv1.setVisibility(View.GONE);
        index.setVisibility(View.GONE);
        tv2.setVisibility(View.VISIBLE);
        btn.setClickable(false);

        if (status == 7) {
            tv2.setText(R.string.index_finished);
        }else if (status== 4) {
            tv2.setText(R.string.index_unstart);
        }else if (status == 9) {
            tv2.setText("停止報到");
        }else if (status == 6) {
            tv2.setText(R.string.label_no_record);
        }else if (status == 5) {
            tv2.setText(R.string.index_over);
        }else if (status == 0 || status== 1 || status == 2) {
            // 0 and 1 show today's device data, 2 shows the gap since the last synced record
            if (status != 2) {
                ParaData paraData= new ParaData();
                Log.d(ParaData.TAG,"here");
            }
            btn.setVisibility(View.VISIBLE);
            tv1.setVisibility(View.VISIBLE);
            index.setVisibility(View.VISIBLE);
            tv2.setVisibility(View.GONE);
            btn.setClickable(true);
            // The mission type modulo 14 picks the metric: 1 distance, 2 calories, 3 steps; for
            // example, type 15 shows distance. Any other remainder leaves tv1 and index with their
            // old text.
            switch (main.myMissionInfo.getType() %14){
                case 1:
                    if (status != 2){
                        index.setText(getText(R.string.index_todaydist).toString());
                        // Distance is truncated to whole meters before MeterToKm formats it.
                        tv1.setText(new UnitTrans().MeterToKm((int) stepCalculate.getdeviceDist()) + " km");
                    }else{
                        // Status 2 is only reached from lastinfo with a non-null record, which
                        // this dereference relies on.
                        float kmGap=(stepCalculate.getdeviceDist()-lastMissioninfodetail.getDistance());
                        index.setText(getText(R.string.index_unsyncdist).toString());
                        tv1.setText( new UnitTrans().MeterToKm((int) kmGap) + " km");
                    }
                    break;
                case 2:
                    if (status != 2){
                        index.setText(getText(R.string.index_todaykcal).toString());
                        tv1.setText( stepCalculate.getdeviceKcal() + " kcal");
                    }else{
                        float kcalGap=(stepCalculate.getdeviceKcal()-lastMissioninfodetail.getCalories());
                        index.setText(getText(R.string.index_unsynckcal).toString());
                        tv1.setText( (int)kcalGap + " kcal");
                    }
                    break;
                case 3:
                    if (status != 2){
                        index.setText(getText(R.string.index_todaystep).toString());
                        tv1.setText(stepCalculate.device_step + " " + getText(R.string.index_step));
                    }else{
                        float stepGap=((float) stepCalculate.device_step-lastMissioninfodetail.getDuration());
                        index.setText(getText(R.string.index_unsyncstep).toString());
                        tv1.setText((int)stepGap + " " + getText(R.string.index_step));
                    }
                    break;
            }
        }else if (status == 3){
            tv2.setText(R.string.index_noNewUnsyncData);
        }

        //尚未報到時顯示定位報到按鈕
        if (missionInfo.getStatus() == 0) {
            btn.setVisibility(View.VISIBLE);
            tv1.setVisibility(View.GONE);
            index.setVisibility(View.GONE);
            tv2.setVisibility(View.GONE);
            btn.setClickable(true);
            btn.setText("定位報到");
            // Replaces the sync listener set in init. While the status is 0, a tap sets it to 1
            // before sending, and checkinFailed sets it back to 0 on failure. Once the status is
            // no longer 0, the same button runs the location check and sync.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btn.setClickable(false);
                    if (missionInfo.getStatus() == 0) {
                        missionInfo.setStatus(1);
                        API_updateMissioninfo(missionInfo);
                    } else if (!main.myMissionInfo.getLoc().equalsIgnoreCase("0,0")) {
                        if (main.locationSetting.isPass()) {
                            syncDate(lastMissioninfodetail);
                        } else {
                            Dialog_showText(R.string.show_loc_err);
                            btn.setClickable(true);
                        }
                    } else {
                        syncDate(lastMissioninfodetail);
                    }
                }
            });
        }
    }

    /**
     * Sends the changed mission on a new thread. On success getAllData re-reads device data and
     * the mission state, which redraws the page. On a false isSuccess or an exception,
     * checkinFailed runs on the UI thread.
     */
    private void API_updateMissioninfo(final MissionInfo missioninfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> rtnMap = new HashMap<String, Object>();
                rtnMap.put("missionInfo", missioninfo);
                rtnMap.put("token",main.getToken());
                String json = gson.toJson(rtnMap);
                try {
                    String result = HttpUtile.getHtmlByPost("", json);
                    JSONObject jsonObj = new JSONObject(result);
                    boolean isSuccess = jsonObj.getBoolean("isSuccess");
                    if (isSuccess) {
                        getAllData();
                    }else {
                        main.runOnUiThread(checkinFailed);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    main.runOnUiThread(checkinFailed);
                }
            }
        }).start();

    }

    /** A failed check-in: the status goes back to not checked in and the button works again. */
    private final Runnable checkinFailed = new Runnable() {
        @Override
        public void run() {
            // With the status back at 0, the next tap retries the check-in instead of syncing.
            missionInfo.setStatus(0);
            btn.setClickable(true);
            show_info(R.string.show_checkinfail);
        }
    };

    //獲取最後一筆資料
    private void API_GetLastMissionInfoDetail(final int missionNo) {
        // Fetches the last detail record for this mission and account. The field is assigned on
        // the worker thread before the message is sent, so lastinfo reads the new value, and the
        // text null clears it. A failed request is printed only, and lastinfo does not run.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                String urlpath = getText(R.string.api_getLastMyMissionInfoDetail)
                        .toString();
                HashMap<String , Object> map= new HashMap<>();
                map.put("missionNo",missionNo);
                map.put("accountSerialNo",main.getHost().getSerialNo());
                String json= gson.toJson(map);
                try {
                    String result = HttpUtile.getHtmlByPost(urlpath, json);
                    JSONObject jsonObj = new JSONObject(result);
                    String missionInfoDetail = jsonObj.getString("missionInfoDetail");
                    if (missionInfoDetail.equalsIgnoreCase("null")) {
                        lastMissioninfodetail = null;
                    } else {
                        lastMissioninfodetail = gson.fromJson(missionInfoDetail,
                                MissionInfoDetail.class);

                    }
                    Message msg = new Message();
                    bundle.putString("response", result);
                    msg.setData(bundle);
                    lastinfo.sendMessage(msg);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Example: a record finished today with duration 4200 and a device_step of 5000 give a gap of
     * 800, so showRecord(2); a device_step of 4200 or fewer gives showRecord(3). A record from an
     * earlier day is dropped, and showRecord(0) shows today's total.
     */
    private Handler lastinfo= new Handler(){
      @Override
      public void handleMessage(Message msg) {
          super.handleMessage(msg);
          try {
              String result = msg.getData().getString("response");
              if (lastMissioninfodetail== null){
                  showRecord(1);
              }else {
                  Calendar calendar = Calendar.getInstance();
                  if (gmt_tool.isSameDay(calendar,gmt_tool.showDateFromGMT(lastMissioninfodetail.getFinishTime()))){
                      if ((stepCalculate.device_step - lastMissioninfodetail.getDuration())<=0){
                          showRecord(3);
                      }
                      else{
                          showRecord(2);
                      }
                  }else {
                      lastMissioninfodetail=null;
                      showRecord(0);
                  }
              }
          }catch (Exception e){
              e.printStackTrace();
          }
        }
    };

    /**
     * Device data is read only when the last signed-in account has read permission for steps,
     * distance and calories. In that case VerifyDataTask requests the mission state itself when it
     * finishes.
     */
    private void getAllData() {
        FitnessOptions fitnessOptions =
                FitnessOptions.builder()
                        .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                        .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
                        .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
                        .build();

        if (GoogleSignIn.hasPermissions(
                GoogleSignIn.getLastSignedInAccount(getActivity()),
                fitnessOptions)) {
            mClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(Fitness.HISTORY_API)
                    .addApi(Fitness.CONFIG_API)
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.read"))
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .useDefaultAccount()
                    .build();
            // connect returns at once; VerifyDataTask then waits up to one minute for the read
            // result.
            mClient.connect();
            new VerifyDataTask().execute();
        } else {
            // Without the fitness permission no device data is read, but the mission's state is
            // still fetched and shown.
            API_GetMissionInfo(main.myMissionInfo.getMissionNo());
        }
    }

    /**
     * Uses getView, so it works only after onCreateView has returned the layout.
     */
    private void findview() {
        bar = (ProgressBar) getView().findViewById(R.id.myProgressBar);
        webview = (WebView) getView().findViewById(R.id.webview);
        tv1 = (TextView) getView().findViewById(R.id.tv);
        tv2 = (TextView) getView().findViewById(R.id.tv2);
        index =(TextView) getView().findViewById(R.id.index);
        WebSettings webSettings = webview.getSettings();

        btnLoad=(Button)getView().findViewById(R.id.btnupload);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);//establecer la configuración, la página para adaptarse al ancho de la pantalla.
        webSettings.setLoadWithOverviewMode(true);//establecer la configuración, la página para adaptarse al ancho de la pantalla
        // Setting a WebViewClient keeps links opening inside this WebView instead of handing them
        // to a browser.
        webview.setWebViewClient(new WebViewClient());
        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress 100 hides the bar; any lower value shows it again and updates it, so
                // each new page load restarts the indicator.
                if(newProgress == 100){
                    bar.setVisibility(View.INVISIBLE);
                }
                else{
                    if(View.INVISIBLE == bar.getVisibility()){
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        // The button stays hidden and unclickable until showRecord decides whether there is
        // something to sync or check in.
        btn=(Button)getView().findViewById(R.id.btn);
        btn.setVisibility(View.GONE);
        btn.setClickable(false);
    }

    private void show_info(int text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before the mission starts there is nothing to count, so only the mission state is
        // fetched; otherwise the device data is read first. This runs on every resume, so
        // returning to the fragment refreshes both.
        if (!main.myMissionInfo.isPrepare(new Date())){
            getAllData();
        Log.d("Dw","onresumed");
        }else {
            API_GetMissionInfo(main.myMissionInfo.getMissionNo());
        }
    }

    /**
     * Looks up the mission for this account by mission number and passes its JSON to
     * mHandler_mission. A thrown request or a missing field is printed only, leaving the views
     * unchanged.
     */
    private void API_GetMissionInfo(final int missionno) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                String urlpath = getText(R.string.api_getmissioninfoByid).toString();

                MissionInfo missionInfo= new MissionInfo();
                MissionInfoId missionInfoId= new MissionInfoId();
                missionInfoId.setMissionNo(missionno);
                missionInfoId.setAccountSerialNo(main.getHost().getSerialNo());
                missionInfo.setId(missionInfoId);
                Map<String, Object> rtnMap = new HashMap<String, Object>();
                rtnMap.put("missionInfo", missionInfo);
                String json = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().toJson(rtnMap);
                try {
                    String result = HttpUtile.getHtmlByPost(urlpath, json);
                    JSONObject jsonObj = new JSONObject(result);
                    String missionInfoJson= jsonObj.getString("missionInfo");
                    if (result != null) {
                        bundle.putString("response", missionInfoJson);
                    } else {
                        bundle.putString("response", "null");
                    }
                    final Message msg = new Message();
                    msg.setData(bundle);
                    mHandler_mission.sendMessage(msg);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("info", "ok");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("info", String.valueOf(i));
    }

    /**
     * Only a failure with a resolution starts the resolution activity, with request code 1; other
     * failures are ignored.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Error while connecting. Try to resolve using the pending intent returned.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(
                        getActivity(), 1);

            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Built in getAllData and used by VerifyDataTask; a new client is built on every call that has
     * permission.
     */
    private GoogleApiClient mClient;
    private class VerifyDataTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... params) {

            // Example: the default range is the current day from 00:00:00 to 23:59:59 local time.
            // Milliseconds keep the current time's value, since only hour, minute and second are
            // set.
            Calendar c= Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY,0);
            c.set(Calendar.MINUTE,0);
            c.set(Calendar.SECOND,0);

            long startTime = c.getTimeInMillis();
            Calendar c1=Calendar.getInstance();
            c1.set(Calendar.HOUR_OF_DAY,23);
            c1.set(Calendar.MINUTE,59);
            c1.set(Calendar.SECOND,59);

            long endTime = c1.getTimeInMillis();

            // A single-day mission replaces that range with its own start and end.
            if(isSameforStartAndEnd){
                startTime=gmt_tool.showDateFromGMT(startdate).getTimeInMillis();
                endTime=gmt_tool.showDateFromGMT(enddate).getTimeInMillis();
            }

            DataReadRequest request = new DataReadRequest.Builder()
                    .read(DataType.TYPE_STEP_COUNT_DELTA)
                    .read(DataType.TYPE_DISTANCE_DELTA)
                    .read(DataType.TYPE_CALORIES_EXPENDED)
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .build();

            // await blocks this background thread for up to one minute.
            DataReadResult dataReadResult =
                    Fitness.HistoryApi.readData(mClient, request)
                            .await(1, TimeUnit.MINUTES);


            DataSet stepData = dataReadResult.getDataSet(DataType.TYPE_STEP_COUNT_DELTA);
            dataReadResult.getDataSet(DataType.TYPE_DISTANCE_DELTA);
            dataReadResult.getDataSet(DataType.TYPE_CALORIES_EXPENDED);

            stepCalculate= new StepCalculate();
            arrayList= new ArrayList<>();
            // Each step point is summed into device_step unless its original data source's stream
            // name contains user_input.
            for (DataPoint dp : stepData.getDataPoints()) {
                for (Field field : dp.getDataType().getFields()) {
                    int mStepCount = dp.getValue(field).asInt();

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                    // manually entered steps are not counted
                    if (!dp.getOriginalDataSource().getStreamName().contains("user_input"))
                        stepCalculate.device_step += mStepCount;
                }
            }
            // The mission state is requested only after device_step is filled, so the counts that
            // showRecord shows come from this read.
            API_GetMissionInfo(main.myMissionInfo.getMissionNo());
            return null;
        }
    }

    //獎牌對話框
    private void Dialog_Medal(String string ){
        // Shows the medal dialog. A null image address falls back to a fixed default image, and
        // DownloadImageTask loads the image into the ImageView asynchronously.
        final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);

        dialog.setContentView(R.layout.dialog_medal);

        TextView content=(TextView)dialog.findViewById(R.id.title);
        ImageView medal =(ImageView)dialog.findViewById(R.id.img);
        Button cancel=(Button)dialog.findViewById(R.id.btn);
        content.setText(R.string.index_great);
        if (string ==null){
            new DownloadImageTask(medal).execute("https://i.imgur.com/TLufHSd.png");
        }else {
            new DownloadImageTask(medal).execute(string);
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.cancel();
            }
        });
        dialog.show();
    }
    private void Dialog_showText(int text) {
        // Plain message dialog with one confirm button that only closes it; used when the location
        // check fails.
        final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);

        dialog.setContentView(R.layout.dialog_msg);

        Button cancel = (Button) dialog.findViewById(R.id.button2);
        TextView content = (TextView) dialog.findViewById(R.id.content);
        content.setText(text);
        cancel.setText(R.string.btn_confirm);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

}
