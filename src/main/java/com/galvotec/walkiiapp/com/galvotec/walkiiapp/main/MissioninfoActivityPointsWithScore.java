/*
 * Shows one points-based mission in a WebView and lets the user give some of their points to
 * another user. When the activity resumes, API_GetMissionInfo posts a query on a background
 * thread, and mHandler_mission builds the mission page URL on the main thread and loads it. Giving
 * points runs as a chain: API_GetGivePoints, then API_GetMissionInfoDetailList, then
 * point_handler, then Dialog_give_points, then API_ConfirmReciver, then API_insertPointstoOther,
 * and last API_saveGivePointsRecord. The isRefresh flag is shared with onResume so that coming
 * back from a child screen does not reload the page.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Dialog;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetailId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MissioninfoActivityPointsWithScore extends AppCompatActivity{
    private Button btn ;
    private Button btnsetting;
    private TextView tv,index;
    private WebView webview;
    ProgressBar bar;
    /**
     * Replaced in onCreate by the locally stored account. Its serial number and token identify the
     * user in every request and in the page URL.
     */
    private Account account = new Account();
    GMTTransfer gmt_tool = new GMTTransfer();
    /**
     * One Gson instance with the same date pattern as the request bodies. It parses the mission
     * passed in and serializes every request and every extra handed to child screens.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    /**
     * Written into MissionInfoDetail.source. 1 marks the record stored under the recipient. 2
     * marks the record stored under the giver, and those records are subtracted when the spendable
     * balance is worked out.
     */
    private static final int POINTS_FROM_OTHER_USER = 1;
    private static final int POINTS_GIVE_OTHER_USER = 2;
    private static final int EXCHANGE_ITEMS = 0;
    /**
     * Set from the launching intent in init. It must exist before onResume reads its mission
     * number, which the order onCreate then onResume guarantees.
     */
    public MyMissionInfo myMissionInfo;
    private ListView lv ;
    private List<MissionInfoDetail> missioninfodetail_arry = new ArrayList<MissionInfoDetail>();
    private HashMap<String,String> datamapping = new HashMap<>();
    /**
     * When true, onResume reloads the mission page. Click handlers clear it before opening a child
     * screen or the give dialog. The next onResume then skips one reload and sets it back to true.
     */
    private boolean isRefresh = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // findview must run after setContentView, because every lookup in it resolves views of
        // this layout. init needs the views and the account already in place.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview3_sync);
        getSupportActionBar().hide();
        findview();
        this.account = account.getLocAccount(this);

        init();

    }

    @Override
    public void onResume(){
        super.onResume();
        // Fetches fresh mission data on the first resume and on every later resume, except the one
        // right after isRefresh was cleared.
        if(isRefresh)
            API_GetMissionInfo(myMissionInfo.getMissionNo());
        else
            isRefresh = true;
    }

    private void init(){
        // The caller must supply a "data" extra holding a MyMissionInfo as JSON. Without the
        // extras bundle, getExtras returns null and this line throws.
        String data = getIntent().getExtras().getString("data");
        myMissionInfo = gson.fromJson(data,MyMissionInfo.class);
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Actionbar(myMissionInfo.getMissionName());
    }
    private void findview(){
        // Hides the index and tv views, sets up the WebView and its progress bar, and wires the
        // exchange and function-menu buttons.
        bar = findViewById(R.id.myProgressBar);
        btn = findViewById(R.id.btn);
        tv = findViewById(R.id.tv);
        index = findViewById(R.id.index);
        index.setVisibility(View.GONE);
        tv.setVisibility(View.GONE);
        btnsetting = findViewById(R.id.btnupload);
        tv.setTypeface(Typeface.createFromAsset(getAssets(),
                "fonts/trade.ttf"));
        webview = findViewById(R.id.webview);
        WebSettings webSettings = webview.getSettings();
        // JavaScript is enabled because the mission page is a web app that reads its state from
        // the query string built in mHandler_mission.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);/* 設定webview推薦使用的窗口 */
        webSettings.setLoadWithOverviewMode(true);/* 設定webview加載的頁面的模式 */
        webview.setWebViewClient(new WebViewClient());/* 挺設定顯示的web頁面在本頁顯示 */
        /* 挺網頁加載的歷程顯示再進度條哪 */
        webview.setWebChromeClient(new WebChromeClient(){
            // At 100 the bar is hidden. Any lower value shows it again if it was hidden, so a
            // second page load also gets a visible bar.
            public void onProgressChanged(WebView view,int progress) {
                if (progress == 100) {
                    bar.setVisibility(View.INVISIBLE);
                }
                else {
                    if (View.INVISIBLE == bar.getVisibility()){
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(progress);
                }
                super.onProgressChanged(view, progress);
            }
        });

        btn.setText("兌換");
        // This click does not clear isRefresh, so returning from the exchange page reloads the
        // mission page with the new score.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toPointChangePage(gson.toJson(myMissionInfo));
            }
        });
        btnsetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog_selector();
            }
        });


    }
    /**
     * Runs the network call off the main thread and always reports back through mHandler_mission.
     * The "response" key is filled on success and on every exception, so the handler never reads a
     * missing key.
     */
    private void API_GetMissionInfo(int missionno){
        final int mission_no = missionno;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                String url = getText(R.string.api_getmissioninfoByid).toString();
                MissionInfo missionInfo = new MissionInfo();//request api use
                MissionInfoId missionInfoId = new MissionInfoId();//request api use
                missionInfoId.setMissionNo(mission_no);//request api use
                // Reads the serial number again from local storage rather than from the cached
                // account field.
                missionInfoId.setAccountSerialNo(account.getLocAccount(getApplicationContext()).getSerialNo());//request api use
                missionInfo.setId(missionInfoId);//request api use
                Map<String, Object> param = new HashMap<String, Object>();//request api use
                param.put("missionInfo",missionInfo);//request api use
                String data_json = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().toJson(param);//request api use
                try {
                    String responseData = null;//response from API
                    responseData = HttpUtile.getHtmlByPost(url,data_json);
                    JSONObject root = new JSONObject(responseData);
                    // A JSON null under "missionInfo" comes back as the text "null". The handler
                    // treats that the same as a failed request.
                    responseData = root.getString("missionInfo");//response from API
                    if(responseData != null){
                        data.putString("response",responseData);
                    }else{
                        data.putString("response","null");
                    }

                    Message message = new Message();
                    message.setData(data);
                    mHandler_mission.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    data.putString("response","null");
                    Message message = new Message();
                    message.setData(data);
                    mHandler_mission.sendMessage(message);
                }
            }
        }).start();
    }
    /**
     * Created without an explicit Looper, so it runs on the thread that builds the activity, the
     * main thread. That makes it safe to touch the WebView and show toasts here.
     */
    private Handler mHandler_mission = new Handler(){
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String data_json = bundle.getString("response");
            // The worker sends the literal "null" for any failure, so this branch is the only
            // place a connection error is shown to the user.
            if(!data_json.equalsIgnoreCase("null")){
                try{
                    MissionInfo missionInfo = gson.fromJson(data_json,MissionInfo.class);

                    String url="";//cuz some url dont have '?'like that  "&???="
                    // Picks the joiner for uid by looking at the note URL. Example with serial 7:
                    // a note ending in "&" such as "page?a=1&" gives "page?a=1&uid=7". A note
                    // containing "?" such as "page?a=1" gives "page?a=1&uid=7". Plain "page" gives
                    // "page?uid=7". An empty note makes substring throw, which the catch below
                    // only prints.
                    if(myMissionInfo.getNote().substring(myMissionInfo.getNote().length()-1).equalsIgnoreCase("&"))
                        url = myMissionInfo.getNote()+"uid="+account.getSerialNo();
                    else if(myMissionInfo.getNote().contains("?"))
                        url = myMissionInfo.getNote()+"&uid="+account.getSerialNo();
                    else
                        url = myMissionInfo.getNote()+"?uid="+account.getSerialNo();

                    // After uid, every value is appended with "&". The page receives the mission
                    // number, login token and the live status, stage, distance, calories,
                    // duration, score and group from the server response.
                    url = url+"&msid="+myMissionInfo.getMissionNo()+
                            "&token="+account.getToken(getApplicationContext())+
                            "&status="+missionInfo.getStatus()+
                            "&stage="+missionInfo.getStage()+
                            "&dist="+missionInfo.getDistance()+
                            "&kcal="+missionInfo.getCalories()+
                            "&dur="+missionInfo.getDuration()+
                            "&score="+missionInfo.getScore()+
                            "&group="+missionInfo.getGroupNo();
                    webview.loadUrl(url);
                    Calendar ca = Calendar.getInstance();
                }catch (Exception e){
                    System.out.println(e.getMessage());
                }
            }else{
                show_info("連線失敗，請稍後再試");
            }
        }
    };

    private void show_info(String s){
        Toast.makeText(this,s, Toast.LENGTH_SHORT).show();
    }
    /**
     * Uses the custom title bar in the layout, because the support action bar was hidden in
     * onCreate. The back button only finishes this activity.
     */
    private void Actionbar(String s){
        Button btn = findViewById(R.id.btn_back);
        TextView tv = findViewById(R.id.tv_title);
        tv.setText(s);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    /**
     * Opens the given address in WebViewOnlyActivity. Dialog_selector passes the mission's rule
     * field here.
     */
    private void toWebView(String url){
        Intent it = new Intent();
        Bundle data = new Bundle();
        data.putString("url",url);
        it.putExtras(data);
        it.setClass(this,WebViewOnlyActivity.class);
        startActivity(it);
    }
    /**
     * Each toX helper passes the mission as JSON under "data", the same key and shape init reads.
     * The child screens can therefore parse it the same way.
     */
    private void toPointRecord(String data){
        Intent it = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data",data);
        it.putExtras(bundle);
        it.setClass(this,MissioninfoActivityPointsRecordList.class);
        startActivity(it);
    }
    private void toPointGiveRecordList(String data){
        Intent it = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data",data);
        it.putExtras(bundle);
        it.setClass(this,MissioninfoActivityPointsGiveRecordList.class);
        startActivity(it);
    }
    private void toPointChangePage(String data){
        Intent it = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data",data);
        it.putExtras(bundle);
        it.setClass(this,MissioninfoActivityPointsChangeWScore.class);
        startActivity(it);
    }
    /**
     * Builds the function menu. Record, intro and cancel are always available, and the give and
     * received-records entries appear only when the mission type is 82. btn6 is always hidden.
     */
    private void Dialog_selector(){
        final Dialog dialog=new Dialog(this,R.style.TANCStyle);
        // inflate the layout
        dialog.setContentView(R.layout.dialog_uploadselect3);
        TextView title = (TextView)dialog.findViewById(R.id.title);
        title.setText(R.string.label_funcs);

        TextView cont = (TextView)dialog.findViewById(R.id.cont);
        cont.setText(R.string.label_funcslist);

        Button btn1 = (Button)dialog.findViewById(R.id.btn1);
        final Button btn2 = (Button)dialog.findViewById(R.id.btn2);
        Button btn3 = (Button)dialog.findViewById(R.id.btn3);
        Button btn4 = (Button)dialog.findViewById(R.id.btn4);
        Button btn5 = (Button)dialog.findViewById(R.id.btn5);
        Button btn6 = (Button)dialog.findViewById(R.id.btn6);
        btn1.setText("兌換紀錄");

        // For any other type, btn2 and btn3 are hidden and get no listeners, so only btn1, btn4
        // and btn5 respond.
        if(myMissionInfo.getType()==82){
            btn2.setText("贈送紅利P幣");
            btn3.setText("紅利P幣收取紀錄");

            btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starts the give flow by querying the mission numbered one above the current
                    // one. The score of that mission is taken as the total amount that can be
                    // given. isRefresh is cleared so the page does not reload.
                    API_GetGivePoints(myMissionInfo.getMissionNo()+1);
                    isRefresh = false;
                    dialog.cancel();
                }
            });
            btn3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toPointGiveRecordList(gson.toJson(myMissionInfo));
                    isRefresh = false;
                    dialog.cancel();
                }
            });
        }else{
            btn2.setVisibility(View.GONE);
            btn3.setVisibility(View.GONE);
        }

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared before leaving so that returning from the record list keeps the current
                // page instead of reloading it.
                isRefresh = false;
                toPointRecord(gson.toJson(myMissionInfo));
                dialog.cancel();
            }
        });

        btn4.setText(R.string.btn_mission_intro);
        btn6.setVisibility(View.GONE);
        btn5.setText(R.string.btn_cancel);
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isRefresh = false;
                toWebView(myMissionInfo.getRule());
                dialog.cancel();
            }
        });

        btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.show();
    }
    /**
     * Same request shape as API_GetMissionInfo, for the number passed in. The score in the reply
     * seeds the balance for API_GetMissionInfoDetailList. Any failure, including a null reply, is
     * only printed, so the give dialog never opens.
     */
    private void API_GetGivePoints(int missionno){
        final int mission_no = missionno;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                String url = getText(R.string.api_getmissioninfoByid).toString();
                MissionInfo missionInfo = new MissionInfo();//request api use
                MissionInfoId missionInfoId = new MissionInfoId();//request api use
                missionInfoId.setMissionNo(mission_no);//request api use
                missionInfoId.setAccountSerialNo(account.getLocAccount(getApplicationContext()).getSerialNo());//request api use
                missionInfo.setId(missionInfoId);//request api use
                Map<String, Object> param = new HashMap<String, Object>();//request api use
                param.put("missionInfo",missionInfo);//request api use
                String data_json = gson.toJson(param);//request api use
                try {
                    String responseData = null;//response from API
                    responseData = HttpUtile.getHtmlByPost(url,data_json);
                    JSONObject root = new JSONObject(responseData);
                    responseData = root.getString("missionInfo");//response from API
                    MissionInfo missionInfo_done = gson.fromJson(responseData,MissionInfo.class);
                    int mygivepoints = missionInfo_done.getScore();

                    // The detail list is fetched for the current mission number, not the one just
                    // queried. This is where records of earlier gifts live.
                    API_GetMissionInfoDetailList(myMissionInfo.getMissionNo(),mygivepoints);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Works out the spendable balance as the given score minus every earlier gift. Example: score
     * 100 with two source-2 records of distance 30.4 and 19.6 rounds them to 30 and 20, leaving
     * 50. The result goes to point_handler.
     */
    private void API_GetMissionInfoDetailList(int missionNo,int mygivepoints){
        final int my_givepoints = mygivepoints;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("accountSerialNo", account.getSerialNo());
                param.put("missionNo", missionNo);
                String url = getText(R.string.api_getMissionInofDetailList).toString();
                String data2 = gson.toJson(param);
                try {
                    String responseData = null;//response from API
                    responseData = HttpUtile.getHtmlByPost(url,data2);
                    JSONObject root = new JSONObject(responseData);
                    responseData = root.getString("dataList");//response from API
                    int points = my_givepoints;
                    // A "null" list skips the loop, so the full score is sent unchanged. A list
                    // that fails to parse returns with no message, and no dialog appears.
                    if(responseData != null) {
                        if (!responseData.equalsIgnoreCase("null")) {
                            try {
                                List<MissionInfoDetail> missionInfoDetails = gson.fromJson(responseData, new TypeToken<List<MissionInfoDetail>>() {
                                }.getType());
                                // points already given to other users are subtracted
                                for (MissionInfoDetail detail : missionInfoDetails) {
                                    // Only source 2, the giver-side record written by
                                    // API_saveGivePointsRecord, counts. Points received from
                                    // others (source 1) are not added.
                                    if(detail.getSource()==2){
                                        // Gifts store their point count in the distance field as a
                                        // float. Math.round turns it back into an int before
                                        // subtracting.
                                        points -= Math.round(detail.getDistance());
                                    }
                                }
                            } catch (Exception e) {
                                System.out.println(e.getMessage());
                                return;
                            }
                        }
                        Bundle data = new Bundle();
                        data.putInt("points", points);
                        Message message = new Message();
                        message.setData(data);
                        point_handler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }
    /**
     * Brings the balance back to the main thread, because the dialog must be built there. A
     * missing key would read as 0.
     */
    private Handler point_handler = new Handler(){
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            int myPoints = bundle.getInt("points",0);
            Dialog_give_points(myPoints);
        }
    };
    /**
     * Validates the recipient id and the amount against mypoints before any request is sent. Only
     * input that passes leads to API_ConfirmReciver.
     */
    private void Dialog_give_points(final int mypoints){
        final Dialog dialog=new Dialog(this,R.style.TANCStyle);
        // inflate the layout
        dialog.setContentView(R.layout.dialog_point_give);

        Button btn1 = (Button)dialog.findViewById(R.id.button1);
        Button btn2 = (Button)dialog.findViewById(R.id.button2);
        TextView title = dialog.findViewById(R.id.title);
        TextView msg = (TextView)dialog.findViewById(R.id.msg);
        final EditText edid = (EditText)dialog.findViewById(R.id.edid);
        final EditText edpoints = (EditText)dialog.findViewById(R.id.edpoints);
        title.setText("贈送點數");
        msg.setText("你還有"+mypoints+"點可以使用");
        btn1.setText(R.string.btn_cancel);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        btn2.setText(R.string.btn_confirm);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields must be non-empty before either is parsed as an integer.
                if(edid.getText().toString().length()>0 && edpoints.getText().toString().length()>0){
                    if(Integer.parseInt(edid.getText().toString())==account.getSerialNo()){
                        show_info("很抱歉！點數無法贈送給自己");
                    }else if(Integer.parseInt(edpoints.getText().toString()) > mypoints){
                        show_info("點數不足！！！");
                    }else{
                        API_ConfirmReciver(Integer.parseInt(edid.getText().toString()),Integer.parseInt(edpoints.getText().toString()));
                        dialog.cancel();
                    }
                }else{
                    show_info("請輸入資料");
                }
            }
        });
        dialog.show();
    }
    /**
     * Returns the token saved under "token" in the "loc_data" preferences, or null when none is
     * stored. The gift requests send this value, while the page URL uses account.getToken.
     */
    private String getToken(){
        SharedPreferences sp = getSharedPreferences("loc_data",MODE_PRIVATE);
        String token = sp.getString("token",null);
        return token;
    }
    /**
     * Writes the recipient-side record. It is initialised for this mission, then its id is changed
     * to the recipient's serial. It is marked source 1 and stores the amount in distance and the
     * giver's serial in duration.
     */
    private void API_insertPointstoOther(final int userid, final int points){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = getText(R.string.api_updateMissionInfoWalkii).toString();
                MissionInfoDetail missionInfoDetail = new MissionInfoDetail();
                missionInfoDetail.initMissionInfoDetail(myMissionInfo.getMissionNo(),getApplicationContext());
                MissionInfoDetailId id = missionInfoDetail.getId();
                id.setAccountSerialNo(userid);
                missionInfoDetail.setId(id);
                missionInfoDetail.setSource(POINTS_FROM_OTHER_USER);
                missionInfoDetail.setDistance((float)points);
                missionInfoDetail.setDuration(account.getSerialNo());//being give orgin serialno
                Map<String, Object> param = new HashMap<String, Object>();//request api use
                param.put("token",getToken());//request api use
                param.put("missionInfoDetail",missionInfoDetail);//request api use
                String data_json = gson.toJson(param);
                try {
                    String responseData = null;//response from API
                    responseData = HttpUtile.getHtmlByPost(url,data_json);
                    // The giver-side record is written only after the recipient's record succeeds.
                    // A failure here therefore leaves no deduction on the giver's balance.
                    if (new JSONObject(responseData).getBoolean("isSuccess")){
                        //新增成功
                        API_saveGivePointsRecord(userid,points);
                    }else{
                        //新增失敗
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                show_info("送出失敗！！！");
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
     * Writes the giver-side record with the id that initMissionInfoDetail produced, unlike the
     * recipient record. It is marked source 2 and stores the recipient's serial in duration.
     * API_GetMissionInfoDetailList subtracts these records on the next balance check.
     */
    private void API_saveGivePointsRecord(final int userid, final int points){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = getText(R.string.api_updateMissionInfoWalkii).toString();
                MissionInfoDetail missionInfoDetail = new MissionInfoDetail();
                missionInfoDetail.initMissionInfoDetail(myMissionInfo.getMissionNo(),getApplicationContext());
                missionInfoDetail.setSource(POINTS_GIVE_OTHER_USER);
                missionInfoDetail.setDistance((float)points);
                missionInfoDetail.setDuration(userid);//give user id
                Map<String, Object> param = new HashMap<String, Object>();//request api use
                param.put("token",getToken());//request api use
                param.put("missionInfoDetail",missionInfoDetail);//request api use
                String data_json = gson.toJson(param);
                try {
                    String responseData = null;//response from API
                    responseData = HttpUtile.getHtmlByPost(url,data_json);
                    // Only success is reported. A false isSuccess or an exception gives the user
                    // no message.
                    if (new JSONObject(responseData).getBoolean("isSuccess")){
                        //新增成功
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                show_info("已順利送出！！！");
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
     * Checks that the recipient has joined the current mission by asking for their mission info.
     * Only then does it write the transfer. A "null" reply stops the flow with a toast.
     */
    private void API_ConfirmReciver(final int userid,final int points){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                String url = getText(R.string.api_getmissioninfoByid).toString();
                MissionInfo missionInfo = new MissionInfo();//request api use
                MissionInfoId missionInfoId = new MissionInfoId();//request api use
                missionInfoId.setMissionNo(myMissionInfo.getMissionNo());//request api use
                missionInfoId.setAccountSerialNo(userid);//request api use
                missionInfo.setId(missionInfoId);//request api use
                Map<String, Object> param = new HashMap<String, Object>();//request api use
                param.put("missionInfo",missionInfo);//request api use
                String data_json = gson.toJson(param);
                try {
                    String responseData = null;//response from API
                    responseData = HttpUtile.getHtmlByPost(url,data_json);
                    JSONObject root = new JSONObject(responseData);
                    responseData = root.getString("missionInfo");//response from API
                    // If "missionInfo" is absent from the reply, getString throws instead. The
                    // catch below only prints that, so the user sees nothing.
                    if(responseData.equalsIgnoreCase("null")){
                        //User not join the mission
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                show_info("此用戶未參加！");
                            }
                        });
                    }else{
                        API_insertPointstoOther(userid,points);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
