/*
 * Shows one mission's web page and lets the user read a Bluetooth meter and upload the reading as
 * the mission's latest result. Start-up parses the mission from the intent, asks for Bluetooth and
 * location access, and sets up two ViewModels whose observers form a chain: fetching the last
 * stored result leads to loading the mission, which reloads the page and sets the measure button.
 * A measure tap shows a blocking dialog, polls scan results once a second, and lists matching
 * devices. It then connects, reads the newest record and posts it on a background thread, which
 * restarts the chain. A gallery crop-and-upload path and a function menu reuse the same dialog
 * layout.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.bmi;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.ViewModel.MissionInfoDetailViewModel;
import com.galvotec.walkiiapp.com.ViewModel.MissionInfoViewModel;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.BluetoothUtils;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ImgHandler;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.LogcatInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;
import com.galvotec.walkiiapp.com.runii.walkii.bean.AchievementsId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetailId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.CouponActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;
import com.soundcloud.android.crop.Crop;
import com.taidoc.pclinklibrary.meter.record.AbstractRecord;
import com.taidoc.pclinklibrary.meter.record.BloodPressureRecord;
import com.taidoc.pclinklibrary.meter.record.WeightScaleRecord;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MissioninfoActivityFora extends BaseActivity {

    private ListView lv;
    private int myGender = 0;
    private ProgressBar mDialogProgressBar;
    private TextView tv;
    private Button mbtnUPload, btnMeasure, btnfunc;
    /**
     * Parsed from the intent's "data" extra in init. Its mission number, type and dates drive
     * every request, the device-name filter and the button state, so it must be set before
     * onResume runs.
     */
    public MyMissionInfo myMissionInfo;
    ProgressBar bar;
    /**
     * Latest stored result for this mission, or null when none was found or the fetch failed.
     * connect_device uploads a reading only if it is newer than this record's finish time, and
     * uploads without a time check when this is null.
     */
    private MissionInfoDetail lastMissioninfodetail = null;
    private Date nowdate = new Date();
    /**
     * Mission state from the server, set by the observer before updateUIWithMissionInfo reads its
     * status.
     */
    private MissionInfo mMissionInfo = null;
    /**
     * When true, onResume refetches the last result and reloads the page. The rules button clears
     * it, so the return from the rules screen skips one refresh, and that skipped onResume sets it
     * back to true.
     */
    private boolean isRenew = true;
    GMTTransfer gmt_tool = new GMTTransfer();
    private WebView webview;
    private MissionInfoViewModel mMissionInfoViewModel;
    private MissionInfoDetailViewModel mMissionInfoDetailViewModel;
    /**
     * The same date pattern reads the mission JSON from the intent and writes dates into the
     * upload bodies.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private Dialog mdialog;
    private ImageView showimg;
    private Bitmap mbitmap;
    /* 請求識別碼 */
    private static final int CHOOSE_BIG_PICTURE = 4;
    private static final int PHOTO_REQUEST_GALLERY = 2;
    private static final int PHOTO_CUT = 3;
    /**
     * Request code given to UCrop and matched in onActivityResult to receive the cropped image.
     */
    private static final int CROP_IMAGE_REQUEST = 9;

    private File tempFile;
    private File tempFile2;

    BluetoothUtils bluetoothUtils = new BluetoothUtils(this);
    /**
     * The only request code that onRequestPermissionsResult checks.
     */
    private static final int REQUEST_CODE_BLUETOOTH_CONNECT = 1;// 連線權限
    /**
     * Used only on the pre-S path in init, where the enable prompt is started for a result. A
     * non-OK answer opens the Bluetooth settings screen.
     */
    private static final int REQUEST_ENABLE_BT = 5; // 開啟藍芽
    /**
     * Devices whose name matched the mission type during the current search. scan_device replaces
     * it with a new list each time.
     */
    private ArrayList data_infolist = new ArrayList<>();
    /**
     * Count of one-second polls in the current search, reset by scan_device.
     */
    private int times = 0;
    /**
     * Holds the blocking progress dialog from alertView_showinfo_only, so the polling and reading
     * callbacks can close it. Other dialogs use locals of the same name.
     */
    private Dialog dialog = null;

    /**
     * Image link and delete hash returned by the image upload. Api_insertAchieve sends the delete
     * hash as the achievement's record.
     */
    private String mImgUrl = null;
    private String mdeletehash = "";

    /**
     * Built with the no-argument constructor in a field initializer, so it binds to the main
     * thread's looper and handleMessage may touch views.
     */
    private Handler mHandler_img = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The upload reply is read from the "response" key of the message bundle. The literal
            // text "null", in any case, marks a failed upload and leaves the stored link and hash
            // unchanged.
            String imgurl = msg.getData().getString("response");
            LogcatInfo.showinfo(imgurl, this.getClass().getName());

            if (!imgurl.equalsIgnoreCase("null")) {

                try {
                    mdeletehash = msg.getData().getString("mdeletehash");
                    mImgUrl = imgurl;
                    // Shows the bitmap that onActivityResult stored in mbitmap before starting the
                    // upload. Any exception here is ignored.
                    showimg.setImageBitmap(mbitmap);

                } catch (Exception e) {
                }
            }

        }
    };

    /**
     * Toast from a string resource id. The String overload near the end of the class takes literal
     * text.
     */
    private void show_info(int resid) {
        Toast.makeText(this, resid, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs right after onCreate, so with isRenew starting true this is the
        // screen's first load. The chain continues in the observers set up in observeViewModel.
        if (isRenew) {
            mMissionInfoDetailViewModel.lastMissionInfoDetail(myMissionInfo.getMissionNo(), getToken(), getHost().getSerialNo());
            return;

        } else {
            // Reached only after the rules screen cleared the flag. Flipping it back means the
            // next resume refreshes again.
            isRenew = !isRenew;
        }
    }

    /**
     * Session token sent with every request and appended to the page URL.
     */
    private String getToken() {
        return tokenHandler.getToke(this);
    }

    /**
     * Account whose serial number keys every request and each uploaded result.
     */
    private Account getHost() {
        return UserDataHandler.getAccountData(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview3_sync);
        getSupportActionBar().hide();

        // findview must run first, because init attaches a listener to btnMeasure, which findview
        // looks up.
        findview();
        init();
    }


    private void findview() {
        // R.id.tv is hidden here, while the status text field tv is bound to R.id.tv2 in
        // initWebview.
        findViewById(R.id.tv).setVisibility(View.GONE);
        findViewById(R.id.index).setVisibility(View.GONE);
        btnMeasure = (Button) findViewById(R.id.btn);
        btnfunc = (Button) findViewById(R.id.btnupload);
        bar = (ProgressBar) findViewById(R.id.myProgressBar);
        initWebview();
        btnfunc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog_funcs();
            }
        });
        // The measure button stays disabled until updateUIWithMissionInfo finds the mission
        // running.
        btnMeasure.setEnabled(false);
        btnMeasure.setText(R.string.btn_connect);
    }

    private void initWebview() {
        webview = (WebView) this.findViewById(R.id.webview);
        tv = (TextView) findViewById(R.id.tv2);

        WebSettings webSettings = webview.getSettings();
        webSettings.setTextZoom(100);
        // JavaScript must be enabled for the page to reach the "android" interface registered
        // below.
        webSettings.setJavaScriptEnabled(true);//允许使用js
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true); //并且提供自适应屏幕

        webSettings.setLoadWithOverviewMode( true );
        // Setting a WebViewClient makes links load inside this WebView instead of being handed to
        // another app.
        webview.setWebViewClient(new WebViewClient());


        WebAppInterface nativeInterface = new WebAppInterface();
        webview.addJavascriptInterface(nativeInterface, "android");

        webview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress 100 hides the bar. Any lower value shows the bar again if it is hidden
                // and updates it, so a later navigation also shows progress.
                if (newProgress == 100) {
                    //网页加载完毕,关闭ProssDialog
                    bar.setVisibility(View.INVISIBLE);
                } else {
                    if (View.INVISIBLE == bar.getVisibility()) {
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

    }

    public class WebAppInterface {
        @JavascriptInterface
        public void showToast(String toast) {
            // Only the text "coupon", trimmed and in any case, does something; other values are
            // ignored. The call arrives on a WebView background thread, so the screen change is
            // posted to the UI thread.
            if (toast != null && "coupon".equalsIgnoreCase(toast.trim())){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toCoupon();
                    }
                });
            }
        }
    }
    private void init() {
        // The "data" extra must hold the mission as JSON. With no extras bundle, getExtras returns
        // null and this line throws during onCreate.
        String missionstr = getIntent().getExtras().getString("data");
        myMissionInfo = gson.fromJson(missionstr, MyMissionInfo.class);

        Button mBtn_back = (Button) findViewById(R.id.btn_back);
        TextView mTv_title = (TextView) findViewById(R.id.tv_title);
        mTv_title.setText(myMissionInfo.getMissionName());

        mBtn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // 先檢查權限
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S){
            // From API level S on, scanning needs the runtime BLUETOOTH_SCAN permission. If it is
            // missing, four permissions are requested together under request code 2, and the
            // enable and location prompts are skipped this time.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT,android.Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION}, 2);
            } else {
                final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // On this path the enable prompt is started without a result, so the
                    // REQUEST_ENABLE_BT case in onActivityResult never sees its answer.
                    startActivity(intent);
                }
                LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                    // Location services that are off send the user to the system location
                    // settings. The check covers only the GPS provider.
                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // 導向定位設定頁面
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            }

            // Location is requested here only when scan permission was not just requested above,
            // since that request already includes it.
            if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_DENIED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN}, 2);

            }

        }else {
            // Below API level S, scanning depends on fine location. When it is missing, only the
            // request is made and the prompts below are skipped.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN}, 2);

            }else {

                final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Started for a result, so onActivityResult can open Bluetooth settings if the
                    // user declines.
                    startActivityForResult(intent, REQUEST_ENABLE_BT);
                }

                LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        // 導向定位設定頁面
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }


            }
        }

        // 掃描
        btnMeasure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // scan_device expects the UI thread, because it shows the blocking dialog and
                // schedules polls on a Handler created there.
                scan_device();

            }
        });

        //初始化ViewModel
        mMissionInfoViewModel = new ViewModelProvider(this).get(MissionInfoViewModel.class);
        mMissionInfoDetailViewModel = new ViewModelProvider(this).get(MissionInfoDetailViewModel.class);
        observeViewModel();

    }

    private void observeViewModel() {
        LogcatInfo.logInfo("observeViewModel", MissioninfoActivityFora.class);
        // LiveData observers tied to this activity fire only while it is at least started.
        mMissionInfoViewModel.getMissionInfoLiveData().observe(this, missionInfo -> {
            if (missionInfo != null) {
                this.mMissionInfo = missionInfo;
                updateUIWithMissionInfo(missionInfo);
            }
        });

        // Errors from loading the mission are ignored, leaving the page and buttons as they were.
        mMissionInfoViewModel.getErrorLiveData().observe(this, errorString -> {
        });


        // Success side of the last-result fetch. The found record is kept for the newer-than
        // check, then the mission itself is loaded.
        mMissionInfoDetailViewModel.getLastMissionInfoDetailLiveData().observe(this, lastMissionInfoDetail -> {
            //到這邊一定是有找過 現在要在找未完的數據
            LogcatInfo.logInfo("updateUIWithMissionInfoLastDetail", MissioninfoActivityFora.class);
            this.lastMissioninfodetail = lastMissionInfoDetail;

            mMissionInfoViewModel.loadMissionInfo(myMissionInfo.getMissionNo(),getToken(),getHost().getSerialNo());
        });

        mMissionInfoDetailViewModel.getErrorLiveData().observe(this, errorString -> {
            //到這邊表整個app整體從後端找的結果是沒找到!!
            //有兩種可能，一種是這個任務還沒挑戰過 一種是後端錯誤（網路錯誤也是）
            //讓程式在走一次...最後就能判斷是哪一種
            this.lastMissioninfodetail = null;
            mMissionInfoViewModel.loadMissionInfo(myMissionInfo.getMissionNo(),getToken(),getHost().getSerialNo());

        });
        // Result of insertMissionInfoDetail from the photo path. On success the chain is restarted
        // so the page shows the new record.
        mMissionInfoDetailViewModel.InsertMissionInfoResult().observe(this, insertResult -> {
            //insertResult will be true if insertMissionInfo success
            if (insertResult) {
                show_info(R.string.title_uploadsuccess);
                //改變ui
                mdialog.cancel();
                //重最後一筆成績開始
                mMissionInfoDetailViewModel.lastMissionInfoDetail(myMissionInfo.getMissionNo(),getToken(),getHost().getSerialNo());

            } else {
                //update 失敗
                show_info(R.string.label_fail);
            }
        });
    }



    private void updateUIWithMissionInfo(MissionInfo info) {
        LogcatInfo.logInfo("updateUIWithMissionInfo", MissioninfoActivityFora.class);
        try {
            Calendar cal = Calendar.getInstance();
            // The mission page URL gets the account serial number and the session token appended
            // as uid and token query parameters.
            String url = myMissionInfo.getWebViewUrl(myMissionInfo, info) + "&uid=" + getHost().getSerialNo() + "&token=" + getToken();

            nowdate = GMTTransfer.setGMTdate(0);

            webview.loadUrl(url);

            //判斷是哪一種

            btnMeasure.setEnabled(false);
            btnfunc.setVisibility(View.VISIBLE);


            // Order matters: an ended mission wins over one not yet started, and both win over the
            // server status. Only when none applies is measuring enabled. Each date check takes a
            // fresh GMT date.
            if (myMissionInfo.isEnd(GMTTransfer.setGMTdate(0))){
                //超過結束日期
                tv.setText(R.string.index_over);
                btnMeasure.setVisibility(View.INVISIBLE);

            } else if (myMissionInfo.isPrepare(GMTTransfer.setGMTdate(0))) {
                tv.setText(R.string.index_mission_prep);

                //這邊是任務尚未開始
                //未開始  報到與上傳在未開始是看不見的
                btnMeasure.setVisibility(View.INVISIBLE);
            } else if (mMissionInfo.getStatus() == 2) {
                // 這邊是任務已經完成
                btnMeasure.setVisibility(View.INVISIBLE);
                tv.setText(R.string.title_mission_completed);
                btnMeasure.setClickable(false);
            }else {

                //任務還在進行中
                btnMeasure.setEnabled(true);

            }
        } catch (Exception e) {
            // Any exception only prints its message to standard output, leaving the screen partly
            // updated.
            System.out.println(e.getMessage());
        }

    }

    /**
     * Starts a device search. It shows the non-cancelable search dialog, starts scanning, resets
     * the match list and poll count, and schedules the first poll one second later.
     */
    private void scan_device(){

        // Called from the click handler on the UI thread, runOnUiThread runs this at once, so the
        // dialog field is set before any poll can cancel it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertView_showinfo_only(getString(R.string.lb_search_device).toString(), getString(R.string.msg_search_device).toString());
            }
        });

        bluetoothUtils.scanDevice();
        data_infolist = new ArrayList<BluetoothDevice>();
        times = 0;
        get_mac_Addr();

    }

    // 每秒檢查一次掃描結果，超過次數即停止
    private void get_mac_Addr(){

        // Each poll posts one runnable on a new main-thread Handler. If nothing matched, it calls
        // get_mac_Addr again to schedule the next poll, so polls never overlap.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                String fora = "FORA W600";

                // Type 80 is the weight-scale mission and 66 the blood-pressure mission, as
                // connect_device shows. Any other type keeps the weight-scale name.
                if (myMissionInfo.getType()==80)
                    fora = "FORA W600";
                else if (myMissionInfo.getType()==66)
                    fora = "FORA P30 PLUS";

                List<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
                list = bluetoothUtils.getSearchedDevices();

                for (int i = 0; i < list.size(); i++) {

                    // From API level S on, reading a device name needs BLUETOOTH_CONNECT. Without
                    // it the poll returns before rescheduling, so no further polls run.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
                            ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // need to request permission
                        return;
                    }

                    // Devices with no advertised name are skipped, and names are compared ignoring
                    // case.
                    if (list.get(i).getName()!=null){
                        // The blood-pressure mission accepts two model names; the weight mission
                        // accepts exactly one.
                        if (fora.equalsIgnoreCase("FORA P30 PLUS")) {

                            // 血壓量測可使用 FORA P1000 (舊款) 或 FORA P30 PLUS (新機種)
                            if ((list.get(i).getName()!=null && list.get(i).getName().equalsIgnoreCase("FORA P30 PLUS"))
                                    || (list.get(i).getName()!=null && list.get(i).getName().equalsIgnoreCase("FORA P1000")))
                                data_infolist.add(list.get(i));
                        }
                        else {
                            if  (list.get(i).getName()!=null && list.get(i).getName().equalsIgnoreCase(fora)){

                                data_infolist.add(list.get(i));
                            }
                        }

                    }


                }

                // On the first poll with a match, the device list is shown, the scan is stopped
                // and the search dialog is closed. Every match from that poll is offered.
                if (data_infolist.size()>0){
                    alertView_Fora_SeletDevice(data_infolist);
                    bluetoothUtils.stopscanDevice();
                    dialog.cancel();
                }else {

                    // Example: the polls at times 0 through 15 find nothing and increment it. The
                    // poll at times 16, about 17 seconds after the scan starts, stops the scan and
                    // reports that no device was found.
                    if (times>15){
                        bluetoothUtils.stopscanDevice();
                        dialog.cancel();

                        alertView_info(getText(R.string.label_fail).toString(),
                                getText(R.string.msg_no_device).toString());
                    }
                    else{
                        times=times+1;
                        get_mac_Addr();
                    }

                }

            }
        };
        handler.postDelayed(runnable,1000);

    }

    /**
     * Connects to the chosen address, shows a blocking progress dialog, and checks the link once
     * after 4000 ms. There is no retry, so a connection slower than that ends in the failure
     * dialog.
     */
    private void connect_device(String mac_addr){

        bluetoothUtils.connectDevice(mac_addr);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertView_showinfo_only("讀取數據",  "尋找數據並同步上傳中...");
            }
        });
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {

                if (bluetoothUtils.isConnected()){

                    // Only the first returned record is used. It is cast to a weight or
                    // blood-pressure record by mission type, so the meter must match the mission.
                    List<AbstractRecord> records = bluetoothUtils.getRecordsFromMeter(10);


                    if (records.size() > 0) {

                        if (myMissionInfo.getType()==80){
                            // Weight is sent as calories, body fat as distance, and the meter's
                            // off-fat value as duration, truncated to int. infoList reads them
                            // back from the same fields.
                            float  weight = (float)((WeightScaleRecord) records.get(0)).getWeight();
                            int duration = (int)((WeightScaleRecord) records.get(0)).getOffFat();
                            float bodyFat= (float)((WeightScaleRecord) records.get(0)).getBf();
                            // The dialog field now holds the reading dialog shown above, which is
                            // closed before the upload or the no-new-data message.
                            dialog.cancel();
                            Date measure_date = ((WeightScaleRecord) records.get(0)).getMeasureTime();
                            // 只上傳比最後一筆成績更新的量測
                            if (lastMissioninfodetail!=null){
                                // The stored finish time is GMT, so the measurement's local time
                                // is converted before comparing. A reading equal to or older than
                                // the last result is not sent.
                                if (lastMissioninfodetail.getFinishTime().before(gmt_tool.getDateLocToGMT(measure_date))){

                                    API_ForaWeightData(weight,bodyFat,duration,measure_date);
                                }

                                else {
                                    bluetoothUtils.disconnectDevice();
                                    alertView_info("沒有新數據", "沒有找到新量測的數據");
                                }
                            }
                            else {


                                // With no stored result, for example on the first measurement or
                                // after the fetch failed, the reading is uploaded without a time
                                // check.
                                API_ForaWeightData(weight,bodyFat,duration,measure_date);
                            }

                        }
                        else  if (myMissionInfo.getType()==66){
                            // Systolic goes to distance, diastolic to calories and pulse to
                            // duration in API_ForaBloodpressureData. infoList shows them as
                            // distance/calories in mmHg.
                            float  Sys = (float)((BloodPressureRecord) records.get(0)).getSystolicValue();
                            float Dia = (float)((BloodPressureRecord) records.get(0)).getDiastolicValue();
                            int Pul = (int)((BloodPressureRecord) records.get(0)).getPulseValue();
                            Date date = ((BloodPressureRecord) records.get(0)).getMeasureTime();
                            dialog.cancel();

                            // 只上傳比最後一筆成績更新的量測
                            if (lastMissioninfodetail!=null){
                                if (lastMissioninfodetail.getFinishTime().before(gmt_tool.getDateLocToGMT(date))){
                                    bluetoothUtils.disconnectDevice();
                                    API_ForaBloodpressureData(Sys,Dia,Pul,date);
                                }
                                else {
                                    bluetoothUtils.disconnectDevice();
                                    alertView_info("沒有新數據", "沒有找到新量測的數據");
                                }
                            }
                            else {
                                bluetoothUtils.disconnectDevice();
                                API_ForaBloodpressureData(Sys,Dia,Pul,date);
                            }
                        }


                    }
                    else if (records.size() == 0 ) {
                        // An empty record list closes the dialog, drops the link, and reports that
                        // the meter held no data.
                        dialog.cancel();
                        bluetoothUtils.disconnectDevice();
                        alertView_info("沒有數據", "沒有找到量測的數據");

                    }
                }
                else {
                    // The link was not up when checked, so the dialog closes, the link is dropped
                    // and a connection-failure message appears.
                    dialog.cancel();
                    bluetoothUtils.disconnectDevice();
                    alertView_info("錯誤！！", "本次連線失敗！");
                }

            }
        };

        handler.postDelayed(runnable,4000);

    }

    /**
     * Disconnects the meter, then posts the weight result on a background thread so the network
     * call stays off the UI thread.
     */
    private void API_ForaWeightData(final float weight,final float bodyfat,final int duration,final Date  date) {
        bluetoothUtils.disconnectDevice();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Bundle bundle = new Bundle();
                String api_url = getText(R.string.api_updateMissionInfoWalkii).toString()
                        ;
                // Sequence number and source are both 0 here, while the photo path in
                // API_Pic_insertmissioninfodetail uses source 2. The finish time is the
                // measurement time converted to GMT, the same value compared in connect_device.
                MissionInfoDetail missionInfoDetail = new MissionInfoDetail();
                MissionInfoDetailId missionInfoDetailId = new MissionInfoDetailId();
                missionInfoDetailId.setAccountSerialNo(getHost().getSerialNo());
                missionInfoDetailId.setMissionNo(myMissionInfo.getMissionNo());
                missionInfoDetailId.setSequenceNo(0);
                missionInfoDetail.setCalories(weight);
                missionInfoDetail.setDistance(bodyfat);
                missionInfoDetail.setDuration(duration);
                missionInfoDetail.setFinishTime(gmt_tool.getDateLocToGMT(date));
                missionInfoDetail.setId(missionInfoDetailId);
                missionInfoDetail.setSource(0);

                // The body is a JSON object with "token" and "missionInfoDetail" keys, with dates
                // written in the activity's Gson pattern.
                Map<String, Object> paras = new HashMap<>();
                paras.put("token", getToken());
                paras.put("missionInfoDetail", missionInfoDetail);

                String jsonString = gson.toJson(paras);

                String response;
                try {
                    response = HttpUtile.getHtmlByPost(api_url, jsonString);
                    JSONObject jsonobj = new JSONObject(response);
                    // Only isSuccess true does anything: a toast, then a refresh of the last
                    // result, which reloads the page through the observers. A false value shows
                    // nothing, and a network or parse failure only prints its stack trace.
                    Boolean checklogin = jsonobj.getBoolean("isSuccess");
                    if (checklogin == true) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                show_info(R.string.title_uploadsuccess);
                            }
                        });
                        mMissionInfoDetailViewModel.lastMissionInfoDetail(myMissionInfo.getMissionNo(), getToken(), getHost().getSerialNo());

                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        thread.start();
    }


    /**
     * Same flow as API_ForaWeightData, but with the blood-pressure values.
     */
    private void API_ForaBloodpressureData(final float Sys,final float Dia,final int Pulse,final Date  date) {
        bluetoothUtils.disconnectDevice();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Bundle bundle = new Bundle();
                String api_url = getText(R.string.api_updateMissionInfoWalkii).toString()
                        ;
                MissionInfoDetail missionInfoDetail = new MissionInfoDetail();
                MissionInfoDetailId missionInfoDetailId = new MissionInfoDetailId();
                missionInfoDetailId.setAccountSerialNo(getHost().getSerialNo());
                missionInfoDetailId.setMissionNo(myMissionInfo.getMissionNo());
                missionInfoDetailId.setSequenceNo(0);
                // Diastolic is stored as calories and systolic as distance, the pairing infoList
                // uses when it shows systolic/diastolic.
                missionInfoDetail.setCalories(Dia);
                missionInfoDetail.setDistance(Sys);
                missionInfoDetail.setDuration(Pulse);
                missionInfoDetail.setFinishTime(gmt_tool.getDateLocToGMT(date));
                missionInfoDetail.setId(missionInfoDetailId);
                missionInfoDetail.setSource(0);




                Map<String, Object> paras = new HashMap<>();
                paras.put("token", getToken());
                paras.put("missionInfoDetail", missionInfoDetail);

                String jsonString = gson.toJson(paras);

                String response;
                try {
                    response = HttpUtile.getHtmlByPost(api_url, jsonString);
                    JSONObject jsonobj = new JSONObject(response);
                    Boolean checklogin = jsonobj.getBoolean("isSuccess");
                    if (checklogin == true) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                show_info(R.string.title_uploadsuccess);
                            }
                        });
                        mMissionInfoDetailViewModel.lastMissionInfoDetail(myMissionInfo.getMissionNo(), getToken(), getHost().getSerialNo());

                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        thread.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled. The requests made in init use code 2, so their results
        // reach only the base class.
        if (requestCode == REQUEST_CODE_BLUETOOTH_CONNECT) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permission denied, can't use Bluetooth.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Lists MissionInfoDetail records. setGroup must be called before the adapter is attached,
     * since getCount reads the list's size. getItem returns the position, not the record.
     */
    class infoList extends BaseAdapter {
        private List list;

        public void setGroup(List group) {
            list = group;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its looked-up TextViews in its tag, so findViewById runs only
            // when a row is first inflated.
            ViewHolder viewHolder;
            if( convertView == null )
            {
                convertView = getLayoutInflater().inflate(R.layout.list_bodyinfo_cell, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.data1 = (TextView) convertView.findViewById(R.id.data1);
                viewHolder.data2 = (TextView) convertView.findViewById(R.id.data2);
                viewHolder.data1_unit = (TextView) convertView.findViewById(R.id.data1_unit);
                viewHolder.data2_unit = (TextView) convertView.findViewById(R.id.data2_unit);
                viewHolder.date = (TextView) convertView.findViewById(R.id.date);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            MissionInfoDetail tmpData = (MissionInfoDetail) list.get(position);

            // Example for type 66: distance 121.6, calories 79.4 and duration 72 show "122/79"
            // mmHg and "72" bpm, since Math.round rounds to the nearest whole number.
            if (myMissionInfo.getType() == 66) {
                viewHolder.data1.setText(Math.round(tmpData.getDistance()) + "/" + Math.round(tmpData.getCalories()));
                viewHolder.data2.setText(Math.round(tmpData.getDuration()) + "");

                viewHolder.data1_unit.setText("mmHg");
                viewHolder.data2_unit.setText("bpm");

            } else {
                // Other types show calories in kg and distance in %, one decimal each in the
                // default locale. For example, 68.24 and 22 show "68.2" and "22.0".
                viewHolder.data1.setText(String.format("%.1f",tmpData.getCalories()));
                viewHolder.data2.setText(String.format("%.1f",tmpData.getDistance()));

                viewHolder.data1_unit.setText("kg");
                viewHolder.data2_unit.setText("%");


            }

            // A new GMTTransfer formats each row's finish time as a year-month-day date.
            viewHolder.date.setText(new GMTTransfer().showDatewithyyyymmdd(tmpData.getFinishTime()));

            return convertView;
        }

        private class ViewHolder {
            public TextView data1;
            public TextView data2, data1_unit, data2_unit, date;
        }
    }


    /*
        info Dialog
     */
    private void Dialog_funcs() {
        // Every dialog in this class reuses the dialog_uploadselect3 layout with its six buttons
        // and hides those it does not need.
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect3);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(R.string.label_func);
        TextView cont = (TextView) dialog.findViewById(R.id.cont);
        cont.setText(R.string.label_func_list);
        Button btn1 = (Button) dialog.findViewById(R.id.btn1);
        Button btn2 = (Button) dialog.findViewById(R.id.btn2);
        Button btn3 = (Button) dialog.findViewById(R.id.btn3);
        Button btn4 = (Button) dialog.findViewById(R.id.btn4);
        Button btn5 = (Button) dialog.findViewById(R.id.btn5);
        Button btn6 = (Button) dialog.findViewById(R.id.btn6);
        btn5.setVisibility(View.GONE);
        btn6.setVisibility(View.GONE);
        // Manual entry on btn3 is offered only when the mission's loc value equals "pic", ignoring
        // case.
        if (!myMissionInfo.getLoc().equalsIgnoreCase("pic")){
            btn3.setVisibility(View.GONE);
        }

        btn1.setText(R.string.label_my_record);
        btn2.setText(R.string.btn_missionintro);
        btn3.setText(R.string.btn_aamanually);
        btn4.setText(R.string.btn_cancel);

        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both handled mission types open the same edit page. For any other type the menu
                // just closes.
                if (myMissionInfo.getType()==66)
                    Mission.toNewWebviewEdit(MissioninfoActivityFora.this, myMissionInfo);
                else  if (myMissionInfo.getType()==80)
                    Mission.toNewWebviewEdit(MissioninfoActivityFora.this, myMissionInfo);
                dialog.cancel();
            }
        });

        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });


        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myMissionInfo.toRule(MissioninfoActivityFora.this);
                // Cleared so the resume after the rules screen does not refetch and reload the
                // page.
                isRenew=false;
                dialog.cancel();
            }
        });

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Types 66 and 80 open the same history page; other types only close the menu.
                if (myMissionInfo.getType()==66)
                    Mission.toNewWebviewHistory(MissioninfoActivityFora.this, myMissionInfo);
                else  if (myMissionInfo.getType()==80)
                    Mission.toNewWebviewHistory(MissioninfoActivityFora.this, myMissionInfo);
                dialog.cancel();
            }
        });

        dialog.show();
    }
    /*
        select_device Dialog
     */
    private void alertView_Fora_SeletDevice( List<BluetoothDevice> deviceList) {

        // Lists up to six found devices, one per button labelled with its address; devices past
        // the sixth are not shown. Each button connects to its device and closes this dialog.
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect3);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(R.string.lb_select_device);
        TextView cont = (TextView) dialog.findViewById(R.id.cont);
        cont.setText(R.string.msg_select_device);
        Button btn1 = (Button) dialog.findViewById(R.id.btn1);
        Button btn2 = (Button) dialog.findViewById(R.id.btn2);
        Button btn3 = (Button) dialog.findViewById(R.id.btn3);
        Button btn4 = (Button) dialog.findViewById(R.id.btn4);
        Button btn5 = (Button) dialog.findViewById(R.id.btn5);
        Button btn6 = (Button) dialog.findViewById(R.id.btn6);
        btn1.setVisibility(View.GONE);
        btn2.setVisibility(View.GONE);
        btn3.setVisibility(View.GONE);
        btn4.setVisibility(View.GONE);
        btn5.setVisibility(View.GONE);
        btn6.setVisibility(View.GONE);

        final int len = deviceList.size();
        if (len>0) {
            btn1.setVisibility(View.VISIBLE);
            btn1.setText(deviceList.get(0).getAddress());
            btn1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    connect_device(deviceList.get(0).getAddress());
                    dialog.cancel();
                }
            });
        }
        if (len>1) {
            btn2.setVisibility(View.VISIBLE);
            btn2.setText(deviceList.get(1).getAddress());
            btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    connect_device(deviceList.get(1).getAddress());
                    dialog.cancel();
                }
            });
        }
        if (len>2) {
            btn3.setVisibility(View.VISIBLE);
            btn3.setText(deviceList.get(2).getAddress());
            btn3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    connect_device(deviceList.get(2).getAddress());
                    dialog.cancel();
                }
            });
        }
        if (len>3) {
            btn4.setVisibility(View.VISIBLE);
            btn4.setText(deviceList.get(3).getAddress());
            btn4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    connect_device(deviceList.get(3).getAddress());
                    dialog.cancel();
                }
            });
        }
        if (len>4) {
            btn5.setVisibility(View.VISIBLE);
            btn5.setText(deviceList.get(4).getAddress());
            btn5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    connect_device(deviceList.get(4).getAddress());
                    dialog.cancel();
                }
            });
        }
        if (len>5) {
            btn6.setVisibility(View.VISIBLE);
            btn6.setText(deviceList.get(5).getAddress());
            btn6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    connect_device(deviceList.get(5).getAddress());
                    dialog.cancel();
                }
            });
        }


        dialog.show();


    }



    private void alertView_info(String title,String msg) {

        // Message dialog whose single confirm button only closes it.
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect3);

        TextView titletv = (TextView) dialog.findViewById(R.id.title);
        titletv.setText(title);
        TextView cont = (TextView) dialog.findViewById(R.id.cont);
        cont.setText(msg);
        Button btn1 = (Button) dialog.findViewById(R.id.btn1);
        Button btn2 = (Button) dialog.findViewById(R.id.btn2);
        Button btn3 = (Button) dialog.findViewById(R.id.btn3);
        Button btn4 = (Button) dialog.findViewById(R.id.btn4);
        Button btn5 = (Button) dialog.findViewById(R.id.btn5);
        Button btn6 = (Button) dialog.findViewById(R.id.btn6);
        btn1.setVisibility(View.VISIBLE);
        btn2.setVisibility(View.GONE);
        btn3.setVisibility(View.GONE);
        btn4.setVisibility(View.GONE);
        btn5.setVisibility(View.GONE);
        btn6.setVisibility(View.GONE);


        btn1.setText(R.string.btn_confirm);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });





        dialog.show();
    }

    private void alertView_showinfo_only(String titleS, String content_S) {
        // Shows a message with no buttons that back and outside taps cannot close. It is stored in
        // the dialog field, replacing any earlier one, so callers close it through that field.
        dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect3);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(titleS);
        TextView cont = (TextView) dialog.findViewById(R.id.cont);
        cont.setText(content_S);
        Button btn1 = (Button) dialog.findViewById(R.id.btn1);
        Button btn2 = (Button) dialog.findViewById(R.id.btn2);
        Button btn3 = (Button) dialog.findViewById(R.id.btn3);
        Button btn4 = (Button) dialog.findViewById(R.id.btn4);
        Button btn5 = (Button) dialog.findViewById(R.id.btn5);
        Button btn6 = (Button) dialog.findViewById(R.id.btn6);
        btn1.setVisibility(View.GONE);
        btn2.setVisibility(View.GONE);
        btn3.setVisibility(View.GONE);
        btn4.setVisibility(View.GONE);
        btn5.setVisibility(View.GONE);
        btn6.setVisibility(View.GONE);

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false); // 返回鍵不會關閉對話框

        dialog.show();

    }

    /**
     * 跳轉webViewOnly頁面
     * @param url
     */
    private void toWebView(String url){
        // Opens WebViewOnlyActivity with the page address in the "url" extra.
        Intent intent = new Intent();
        Bundle it_data = new Bundle();
        it_data.putString("url",url);
        intent.putExtras(it_data);
        intent.setClass(MissioninfoActivityFora.this, WebViewOnlyActivity.class);
        startActivity(intent);
    }

    /**
     * Posts a photo achievement and, if that succeeds, records the three values as a mission
     * result. url is the uploaded image link.
     */
    private void Api_insertAchieve(final String url, final float diatolic,final float sgd,final float Pulse) {
        Thread thread = new Thread(new Runnable() {
            public void run() {

                String api_url = getText(R.string.api_insertachieve).toString();

                Map<String, Object> paras = new HashMap<String, Object>();

                Achievements achievements = new Achievements();
                AchievementsId achievementsId = new AchievementsId();

                achievementsId.setAccountSerialNo(getHost().getSerialNo());
                // The achievement's key is the account serial number plus the current GMT time.
                achievementsId.setTimes(gmt_tool.setGMTdate(0));

                achievements.setAchievementNo(0);
                achievements.setId(achievementsId);
                achievements.setAuthority(true);
                achievements.setDistance(0);
                achievements.setDuration(0);
                achievements.setHeart(0);
                achievements.setImageUrl(url);
                achievements.setLocation(null);

                achievements.setMissionNo(myMissionInfo.getMissionNo());
                achievements.setRecord(mdeletehash);
                // The three readings are joined as floats, so 80, 120 and 72 give the note
                // "80.0,120.0,72.0".
                achievements.setNote(diatolic + ","+ sgd + ","+ Pulse );
                achievements.setTitle(myMissionInfo.getMissionName());
                // 照片任務
                achievements.setType(4);

                paras.put("achievements", achievements);
                paras.put("token", getToken());
                // A local Gson with the same date pattern shadows the field here.
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String jsonString = gson.toJson(paras);

                try {
                    String response = HttpUtile.getHtmlByPost(api_url, jsonString);
                    Bundle bundle = new Bundle();
                    Message message = new Message();
                    JSONObject jsonobj = new JSONObject(response);
                    Boolean checklogin = jsonobj.getBoolean("isSuccess");
                    // Success chains straight into API_Pic_insertmissioninfodetail on this
                    // background thread. Failure shows a toast and sets the upload button
                    // clickable on the UI thread. Exceptions are only printed.
                    if (checklogin == true) {

                        API_Pic_insertmissioninfodetail(diatolic,sgd,(int)Pulse);


                    } else {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                show_info(R.string.label_fail);
                                mbtnUPload.setClickable(true);
                            }
                        });

                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        thread.start();
    }

    /**
     * Builds a result with source 2 and the current GMT time, then hands it to the ViewModel. The
     * InsertMissionInfoResult observer reports the outcome and refreshes the page.
     */
    private void API_Pic_insertmissioninfodetail(final float diatolic,final  float sgd,final int Pulse){
        bluetoothUtils.disconnectDevice();
        MissionInfoDetail missionInfoDetail = new MissionInfoDetail();
        MissionInfoDetailId missionInfoDetailId = new MissionInfoDetailId();
        missionInfoDetailId.setAccountSerialNo(getHost().getSerialNo());
        missionInfoDetailId.setMissionNo(myMissionInfo.getMissionNo());
        missionInfoDetailId.setSequenceNo(0);

        // For type 80 the first argument goes to calories and the second to distance. For other
        // types the order is reversed.
        if (myMissionInfo.getType()==80){
            missionInfoDetail.setCalories(diatolic);
            missionInfoDetail.setDistance(sgd);
        }
        else{
            missionInfoDetail.setCalories(sgd);
            missionInfoDetail.setDistance(diatolic);
        }

        missionInfoDetail.setDuration(Pulse);
        // Unlike the meter uploads, the finish time is the moment of upload, not a measurement
        // time.
        missionInfoDetail.setFinishTime(gmt_tool.setGMTdate(0));
        missionInfoDetail.setId(missionInfoDetailId);
        // 照片任務
        missionInfoDetail.setSource(2);

        mMissionInfoDetailViewModel.insertMissionInfoDetail(missionInfoDetail, getToken());

    }

    /**
     * Toast with literal text; the other overload takes a resource id.
     */
    private void show_info(final String info) {
        Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the gallery pick, the Bluetooth enable prompt, the UCrop result and the Crop
        // library's own code. Other codes only reach the base class call at the end.
        switch (requestCode) {

            case PHOTO_REQUEST_GALLERY:
                if (data != null) {

                    // Below API 30, a UCrop launch that throws falls back to the Crop library.
                    // That library makes a square crop no larger than 600 by 600 and replies under
                    // Crop.REQUEST_CROP. From API 30 on, only UCrop is used.
                    if (Build.VERSION.SDK_INT < 30) {

                        try {
                            // Square 1:1 crop saved as PNG at quality 80 to cropped_image.jpg in
                            // the cache directory. The result comes back under CROP_IMAGE_REQUEST.
                            UCrop.Options options = new UCrop.Options();
                            options.setCompressionFormat(Bitmap.CompressFormat.PNG);
                            options.setCompressionQuality(80);
                            options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.ALL, UCropActivity.ALL);
// 传入原图,裁图后存储的地址两个参数构造uCrop
                            Uri imageUri = data.getData();



                            UCrop.of(imageUri, Uri.fromFile(new File(getCacheDir(), "cropped_image.jpg")))
                                    .withAspectRatio(1, 1)
                                    .withOptions(options)
                                    .start(MissioninfoActivityFora.this, CROP_IMAGE_REQUEST);

                        } catch (Exception e) {
                            Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
                            Crop.of(data.getData(), destination).asSquare().withMaxSize(600, 600).start(MissioninfoActivityFora.this);
                        }

                    } else {


                        UCrop.Options options = new UCrop.Options();
                        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
                        options.setCompressionQuality(80);
                        options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.ALL, UCropActivity.ALL);
// 传入原图,裁图后存储的地址两个参数构造uCrop
                        Uri imageUri = data.getData();
                        UCrop.of(imageUri, Uri.fromFile(new File(getCacheDir(), "cropped_image.jpg")))
                                .withAspectRatio(1, 1)
                                .withOptions(options)
                                .start(MissioninfoActivityFora.this, CROP_IMAGE_REQUEST);



                    }

                }

                break;
            // Any result other than RESULT_OK, cancel included, opens the Bluetooth settings
            // page.
            case REQUEST_ENABLE_BT:
                //Bluetooth open or not
                if(resultCode!=RESULT_OK){
                    //Bluetooth not open
                    Intent enableBTIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivity(enableBTIntent);
                }
                break;
            case CROP_IMAGE_REQUEST:
                // Only RESULT_OK with an output URI goes on; cancel and error results are ignored.
                if (resultCode != RESULT_CANCELED) {
                    if(resultCode == RESULT_OK) {
                        Uri resultUri = UCrop.getOutput(data);
                        if (resultUri != null) {

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // inSampleSize 2 halves width and height, so a 1080 by 1080 crop
                            // decodes to 540 by 540, a quarter of the pixels.
                            options.inSampleSize = 2;
                            Bitmap b = BitmapFactory.decodeFile(resultUri.getPath(),options);

                            try {

                                // Kept so mHandler_img can show it when the upload reply arrives.
                                mbitmap = b;

                                ImgHandler.API_upLoadImage(MissioninfoActivityFora.this, b, mHandler_img);
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;

            case Crop.REQUEST_CROP:


                if (resultCode == Activity.RESULT_OK)
                {
                    mbitmap = ImgHandler.getBitmapFromUri(MissioninfoActivityFora.this, Crop.getOutput(data));

                    ImgHandler.API_upLoadImage(MissioninfoActivityFora.this, mbitmap, mHandler_img);



                }
                break;
        }
        // The base class sees every result after the cases above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the coupon screen. The page reaches it through WebAppInterface.
     */
    private void toCoupon(){
        Intent intent = new Intent();

        intent.setClass(MissioninfoActivityFora.this, CouponActivity.class);
        startActivity(intent);
    }
}
