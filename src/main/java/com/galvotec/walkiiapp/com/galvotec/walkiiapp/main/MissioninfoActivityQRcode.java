/*
 * Runs the QR-code scanning screen for one walking mission: it shows a mission web page in a
 * WebView and lets the user scan codes that add progress records to the server. init reads the
 * mission from the intent, then asks for the mission's detail entries, whose reply reaches
 * mHandler_list. In parallel it fetches the account's existing progress records, which always
 * chains on to fetching the mission status. mHandler_mission builds the page URL from that status
 * and sets the SCAN button state on the main thread. A scanned code is matched against the detail
 * entries and checked against existing records before it is posted, after which the records are
 * fetched again.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.dataservice.CodeMappingDataService;
import com.galvotec.walkiiapp.com.dataservice.MissioninfoDetailDataService;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.WalkingInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Network calls run on new worker threads, and their results reach the UI through two Handlers or
 * runOnUiThread; account, token and stored values come from the private "loc_data"
 * SharedPreferences.
 */
public class MissioninfoActivityQRcode extends AppCompatActivity{
    private TextView tv;
    private TextView tv2;
    ProgressBar bar;
    private WebView webview;
    private Button btn;
    private TextView index;
    /**
     * Set once in init from the intent's JSON; its note is the base of the WebView URL and its
     * dates decide whether scanning is offered.
     */
    public MyMissionInfo myMissionInfo;
    private Date nowdate = new Date();
    private ListView lv;
    /**
     * The codes that can be scanned for this mission, filled by mHandler_list on the main thread;
     * while empty, every scan ends with "Data err!!".
     */
    private List<MissionDetail> MissionDetaillist =new ArrayList<MissionDetail>();

    /**
     * Progress records already saved for this account and mission, replaced from a worker thread
     * each time the list is fetched; compareData reads their durations to reject repeat scans.
     */
    private List<MissionInfoDetail> MissionInfoDetail_list = new ArrayList<MissionInfoDetail>();
    private MissionInfo missionInfo=null;                       //任務狀態
    private CodeMappingDataService codeMappingDataService = new CodeMappingDataService();
    private MissioninfoDetailDataService missioninfoDetailDataService = new MissioninfoDetailDataService();
    GMTTransfer gmt_tool = new GMTTransfer();
    /**
     * Shared parser for the server replies and requests; dates use the same pattern as the server
     * text.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    /**
     * Reset to true at the start of each compareData call and cleared only when a matching code is
     * found.
     */
    private boolean isPassCodeUsed = true;//判斷條碼是否使用
    private MissionDetail missionDetail=null;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview3_sync);
        getSupportActionBar().hide();
        findview();
        init();

    }

    // 初始化
    private void init() {
        // Expects the launching activity to pass the mission as a JSON string under the "data"
        // extra.
        String Str_MyMissionInfo = getIntent().getExtras().getString("data");
        myMissionInfo= gson.fromJson(Str_MyMissionInfo, MyMissionInfo.class);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Actionbar(myMissionInfo.getMissionName());

        // The reply for this request is read by mHandler_list, which takes the JSON text from the
        // message's "response" string.
        MissionDetail.API_GetMissionDetail(myMissionInfo.getMissionNo(),MissioninfoActivityQRcode.this,mHandler_list); //產生itemlist
        // Started alongside the detail request, so the two replies can arrive in either order.
        API_GetMissionInfoDetailList();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /*----------------------------------取得任務狀態----------------------------------*/
    private void API_GetMissionInfoDetailList() {


        new Thread(new Runnable() {
            @Override
            public void run()
            {
                Bundle bundle = new Bundle();
                String result=null;
                HashMap<String, Object> params = new HashMap<String, Object>();
                // The account serial comes from the JSON stored under "account" in loc_data.
                params.put("accountSerialNo",getHost().getSerialNo());
                params.put("missionNo",myMissionInfo.getMissionNo());


                String url = getText(R.string.api_getMissionInofDetailList).toString();
                String jsonStr = new Gson().toJson(params);

                try {
                    result= HttpUtile.getHtmlByPost(url, jsonStr);
                    JSONObject jsonObject = new JSONObject(result);
                    // A JSON null in dataList comes back as the text "null", which the next check
                    // treats as no records and leaves the current list in place.
                    String response=jsonObject.getString("dataList");
                    
                    if(response.equalsIgnoreCase("null")){
                        // Every path, including the catch below, goes on to the status request, so
                        // the page still loads when the record list fails.
                        API_GetMissionInfo();
                    }
                    else
                    {
                        TypeToken<List<MissionInfoDetail>> token = new TypeToken<List<MissionInfoDetail>>(){};
                        // Replaces the whole list from this worker thread; compareData on the main
                        // thread reads whichever list is current.
                        MissionInfoDetail_list = gson.fromJson(response, token.getType());
                        API_GetMissionInfo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            show_info("Data err!!");
                        }
                    });
                    API_GetMissionInfo();
                }

            }
        }).start();
    }

    /**
     * Posts {"missionInfo":{"id":{missionNo, accountSerialNo}}} and forwards the reply's
     * missionInfo text to mHandler_mission.
     */
    private void API_GetMissionInfo()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                String url = getText(R.string.api_getmissioninfoByid).toString();
                MissionInfo params = new MissionInfo();
                String response;
                MissionInfoId id = new MissionInfoId();
                id.setMissionNo(myMissionInfo.getMissionNo());
                id.setAccountSerialNo(getHost().getSerialNo());
                params.setId(id);

                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                hashMap.put("missionInfo",params);
                String json = gson.toJson(hashMap);

                try {
                    response = HttpUtile.getHtmlByPost(url, json);
                    JSONObject jsonObject = new JSONObject(response);
                    response= jsonObject.getString("missionInfo");
                    if (response != null) {
                        bundle.putString("response", response);
                    } else {
                        bundle.putString("response", "null");
                    }
                    Message msg = new Message();
                    msg.setData(bundle);
                    // mHandler_mission was created on the main thread with the activity, so its
                    // handleMessage can touch the views.
                    mHandler_mission.sendMessage(msg);
                } catch (Exception e) {
                    // On a network or parse failure no message is sent, so the page, stage and
                    // button stay as they were.
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Parses the mission detail entries; the text "null" or a parse error leaves MissionDetaillist
     * unchanged, with errors only printed.
     */
    private Handler mHandler_list = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String res = msg.getData().getString("response");
            if (!res.equalsIgnoreCase("null"))
            {
                try
                {
                    TypeToken<List<MissionDetail>>token = new TypeToken<List<MissionDetail>>(){};
                    MissionDetaillist = gson.fromJson(res, token.getType());
                }catch (Exception e)
                {
                    System.out.println(e.getMessage());
                }
            }


        }
    };
    /**
     * Builds and loads the mission page URL, shows the stage, and enables or hides the SCAN button
     * based on the mission dates.
     */
    private Handler mHandler_mission = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String res = msg.getData().getString("response");
            if (!res.equalsIgnoreCase("null")) {
                try {
                    MissionInfo info= gson.fromJson(res, MissionInfo.class);
                    missionInfo=info;
                    // The note's last character picks how parameters are joined: a note ending in
                    // "&" gets them appended directly. An empty note makes substring throw, which
                    // lands in the catch and shows "Data err!!".
                    String url_last=myMissionInfo.getNote().substring(myMissionInfo.getNote().length() - 1);
                    Calendar c = Calendar.getInstance();
                    if (url_last.equalsIgnoreCase("&")) {
                        url_last=myMissionInfo.getNote()+"uid="+getHost().getSerialNo()+"&msid="+myMissionInfo.getMissionNo()+"&token="+
                                getToken()+"&status="+info.getStatus()+"&stage="+info.getStage()+"&dist="+info.getDistance()
                                +"&kcal="+info.getCalories()+"&score="+info.getScore()+"&dur="+info.getDuration()+"&group="+info.getGroupNo()+"&lng="+getLanguageEnv();
                    }else
                    {
                        // Without a trailing "&", the first parameter opens the query with "?" or,
                        // when the note already holds one, joins it with "&"; for example
                        // "page?a=1" becomes "page?a=1&uid=…".
                        url_last=myMissionInfo.getNote()+(myMissionInfo.getNote().contains("?")?"&uid=":"?uid=")+getHost().getSerialNo()+"&msid="+myMissionInfo.getMissionNo()+"&token="+
                                getToken()+"&status="+info.getStatus()+"&stage="+info.getStage()+"&dist="+info.getDistance()
                                +"&kcal="+info.getCalories()+"&score="+info.getScore()+"&dur="+info.getDuration()+"&group="+info.getGroupNo()+"&lng="+getLanguageEnv();
                    }
                    webview.loadUrl(url_last);
                    tv.setText(""+info.getStage());
                    nowdate = gmt_tool.setGMTdate(0);
                    // The end check runs before the preparation check, so a mission that is over
                    // never shows the preparation text; in both cases the button is hidden and
                    // made unclickable.
                    if (myMissionInfo.isEnd(gmt_tool.setGMTdate(0))){
                        tv2.setText(R.string.index_over);
                        btn.setClickable(false);
                        btn.setVisibility(View.GONE);
                    }else if (myMissionInfo.isPrepare(gmt_tool.setGMTdate(0))) {
                        tv2.setText(R.string.index_mission_prep);
                        btn.setClickable(false);
                        btn.setVisibility(View.GONE);
                    }else {
                        tv2.setText(" ");
                        btn.setClickable(true);
                        btn.setText("SCAN");
                    }
                }
                catch (Exception e)
                {
                    System.out.println(e.getMessage());
                    show_info("Data err!!");
                }

            }else
            {
                // A "null" status clears missionInfo and leaves the screen unchanged.
                missionInfo=null;
            }

        }
    };

    // 中文環境回傳 0，其餘回傳 1
    private int getLanguageEnv() {
        Locale l = Locale.getDefault();
        // Only the language decides the result, so both zh_TW and zh_CN give 0, and en_US gives 1;
        // the value goes into the page URL as lng.
        String language = l.getLanguage();
        String country = l.getCountry().toLowerCase();
        if("zh".equals(language)){
            return 0;
        }
        return 1;
    }

    /**
     * Binds the views, sets up the WebView and its progress bar, hides the upload button and wires
     * SCAN to the ZXing scanner.
     */
    private void findview() {
        tv=(TextView)findViewById(R.id.tv);
        tv2=(TextView)findViewById(R.id.tv2);
        index=(TextView)findViewById(R.id.index);
        index.setText(R.string.label_mission_finish_count);
        // Loads the font from the app's assets for the stage number shown in tv.
        tv.setTypeface( Typeface.createFromAsset(getAssets(), "fonts/trade.ttf") );
        btn=(Button) findViewById(R.id.btn);
        Button btnupload=(Button) findViewById(R.id.btnupload);
        bar = (ProgressBar) findViewById(R.id.myProgressBar);
        webview = (WebView) this.findViewById(R.id.webview);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);                     // 設置支援JS
        webSettings.setUseWideViewPort(true);                       // 支援縮放
        webSettings.setLoadWithOverviewMode(true);                  // 設置載入的網頁自適應手機螢幕大小

        webview.setWebViewClient(new WebViewClient());              // 跳轉連結時繼續在WebView內開啟
        // 進度條
        webview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // 根據載入進度更新進度條
                if (progress == 100) {
                    bar.setVisibility(View.INVISIBLE);
                } else  {
                    if (View.INVISIBLE == bar.getVisibility()) {
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(progress);
                }
                super.onProgressChanged(view, progress);
            }
        });
        btnupload.setVisibility(View.GONE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled while the scanner is open; compareData makes it
                // clickable again once a code comes back.
                btn.setClickable(false);
                IntentIntegrator integrator = new IntentIntegrator(MissioninfoActivityQRcode.this);

// Enable specific barcode formats
                integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);

// Customize scanner UI
                integrator.setPrompt("Scan");
                // Camera 0 is the first camera the device lists.
                integrator.setCameraId(0);
                integrator.setBeepEnabled(false);
                integrator.setBarcodeImageEnabled(false);

// Lock the scanner orientation
                integrator.setOrientationLocked(true);

// Initiate the barcode number reading
                integrator.initiateScan();

            }
        });
    }


    /**
     * Reads the JSON stored in loc_data under the key named by the walkinginfo string resource and
     * parses it with the same date pattern as gson.
     */
    public WalkingInfo getWalkinginfo()
    {
        Gson gson_walkinfo = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        String Str_TrackPoint  = outputData_String(getText(R.string.walkinginfo).toString());
        WalkingInfo info = gson_walkinfo.fromJson(Str_TrackPoint, WalkingInfo.class);
        return info;
    }
    //Actionbar 共用
    private void Actionbar(String msg) {
        // The back button closes this activity; the title shows the mission name passed by init.
        Button bt_back=(Button)findViewById(R.id.btn_back);
        TextView tv =(TextView)findViewById(R.id.tv_title);
        tv.setText(msg);
        bt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * Returns null when no token has been stored; the value is sent in the page URL and in the
     * update request.
     */
    public String getToken()
    {
        String token = null;
        SharedPreferences pref = getSharedPreferences("loc_data", MODE_PRIVATE);
        token  = pref.getString("token",null);
        return token;
    }

    /**
     * Parses the account JSON stored in loc_data; its serial number identifies the user in every
     * request here.
     */
    public Account getHost()
    {
        Gson gson = new Gson();
        String Str_Host = null;
        Account account = null;

        SharedPreferences pref = getSharedPreferences("loc_data",MODE_PRIVATE);
        Str_Host  = pref.getString("account",null);
        account = gson.fromJson(Str_Host, Account.class);

        return account;
    }

    //讀取outputData
    private String outputData_String(String string)
    {
        String Str_out= null;
        SharedPreferences pref = getSharedPreferences("loc_data", MODE_PRIVATE);
        Str_out  = pref.getString(string,null);
        return Str_out;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {


        // parseActivityResult returns null for results that did not come from the scanner, and
        // those go to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            // Null contents mean the user left the scanner without reading a code.
            if (result.getContents() == null) {
                Toast.makeText(this, "You cancelled the scanning", Toast.LENGTH_SHORT).show();
            } else {
                String get_code= result.getContents();

                compareData(get_code);

            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
    //比較資料
    private void compareData(String code)
    {
        // Clears the previous scan's match and used flag so each scan is judged on its own.
        missionDetail=null;
        isPassCodeUsed =true;
        btn.setClickable(true);

        if (MissionDetaillist.size()==0)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    show_info("Data err!!");
                }
            });
            return;
        }
        // Matching on desc1 ignores case, and the loop does not stop early, so when several
        // entries share a code the last one wins.
        for (int i=0; i<MissionDetaillist.size();i++)
        {
            if (code.equalsIgnoreCase(MissionDetaillist.get(i).desc1))
            {
                missionDetail= MissionDetaillist.get(i);
            }
        }

        if (missionDetail!=null)
        {
            isPassCodeUsed=false;
            // With no saved records there is nothing to repeat, so the code is posted straight
            // away.
            if (MissionInfoDetail_list.size()==0){

                API_insertmissioninfodetail(missionDetail);
                return;
            }
            for (int i=0; i<MissionInfoDetail_list.size();i++)
            {
                // A code counts as used when its param equals the duration of any saved record;
                // for example, param 3 with saved durations 1 and 3 is rejected as "Already
                // used!!!".
                if (missionDetail.param== MissionInfoDetail_list.get(i).getDuration())
                {
                    isPassCodeUsed=true;
                }
            }

            if (!isPassCodeUsed) {
                API_insertmissioninfodetail(missionDetail);
            }else
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        show_info("Already used!!!");
                    }
                });
            }
        }else
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    show_info("No data!!!");
                }
            });
        }
    }
    //更新解碼的資料
    private void API_insertmissioninfodetail(MissionDetail missionDetail) {


        // Posts the scan as a MissionInfoDetail with zero calories and distance and the entry's
        // param as duration, the same field compareData checks to reject repeats.
        new Thread(new Runnable() {
            @Override
            public void run() {
                    Bundle bundle = new Bundle();
                    String url = getText(R.string.api_updateMissionInfoWalkii).toString();



                    MissionInfoDetail params = new MissionInfoDetail();
                    // initMissionInfoDetail fills the record's mission and account data from the
                    // mission number and application context.
                    params.initMissionInfoDetail(myMissionInfo.getMissionNo(),getApplicationContext());
                    params.setCalories(Float.valueOf(0));
                    params.setDistance(Float.valueOf(0));
                    params.setDuration(missionDetail.param);
                    HashMap<String, Object> hashMap = new HashMap<String, Object>();
                    hashMap.put("token", getToken());
                    hashMap.put("missionInfoDetail", params);
                    String json = gson.toJson(hashMap);

                    try {
                        String response = HttpUtile.getHtmlByPost(url, json);
                        JSONObject jsonObject = new JSONObject(response);
                        // On success the entry's desc2 text is shown and the records are fetched
                        // again, so the next scan sees this one as used.
                        if (jsonObject.getBoolean("isSuccess")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    show_info(missionDetail.desc2);
                                    btn.setClickable(true);
                                }
                            });
                            API_GetMissionInfoDetailList();

                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    show_info("失敗！！！");
                                    btn.setClickable(true);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                show_info("失敗！！！");
                                btn.setClickable(true);
                            }
                        });
                        // The records and status are also refreshed after an exception, so the
                        // list matches whatever the server holds.
                        API_GetMissionInfoDetailList();
                    }

            }
        }).start();

    }

    /**
     * Toasts must be shown on the main thread, which is why worker-thread callers wrap this call
     * in runOnUiThread.
     */
    private void show_info(String text)
    {
        Toast.makeText(MissioninfoActivityQRcode.this, text, Toast.LENGTH_SHORT).show();
    }

}
