/*
 * Shows one mission's details in tabs, built from the mission JSON passed in the intent extra
 * "data" and parsed into myMissionInfo. The first two tabs (web and pictures) are added at once. A
 * worker thread then posts the mission number to the group API, and only a non-"null" dataList
 * leads mhandl, on the main thread, to add the third ranking tab. The destroyed flag and
 * onDestroy's message purge keep that late tab from being added to a finished activity. The tab
 * fragments read myMissionInfo and the helpers that look up the "loc_data" preferences.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTabHost;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.GroupInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.WalkingInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissioninfoActivityPicWithScore extends AppCompatActivity {

    public MyMissionInfo myMissionInfo;
    /**
     * Shared parser for the "yyyy-MM-dd HH:mm:ss" date format that the mission JSON uses.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    GMTTransfer gmt_tool = new GMTTransfer();
    public MissioninfoActivityPicExerciseWeb mMissioninfoActivityPicExerciseWeb = new MissioninfoActivityPicExerciseWeb();
    public ArrayList<String> arrayList_teams = new ArrayList<String>();

    private FragmentTabHost fragmentTabHost;
    /**
     * Set only in onDestroy and checked by mhandl, so a group response that arrives late changes
     * no views.
     */
    private boolean destroyed;
    @Override
    protected void onDestroy() {
        destroyed = true;
        // Drops any queued group-info message so it is not handled after the activity is gone.
        mhandl.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.missioninfo_activity);
        getSupportActionBar().hide();
        // findview must run before init, because init adds tabs to the host that findview sets up.
        findview();
        init();
        verifyStoragePermissions(this);
    }


    /**
     * Read and write storage permissions, requested together.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * Only the read permission is checked; when it is missing, both permissions are requested with
     * request code 1.
     */
    private static void verifyStoragePermissions(Activity activity) {
        try {
            //檢測是否有讀取的權限
            int permission = ActivityCompat.checkSelfPermission(activity,
                    "android.permission.READ_EXTERNAL_STORAGE");
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // 沒有讀取的權限，去申請讀寫的權限，會彈出對話框
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE,1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    private void init(){

        Bundle bundle = getIntent().getExtras();
        // The extras are read outside the try block, so the launching intent must carry a non-null
        // extras bundle.
        String data = bundle.getString("data");
        try {

            // A parse failure jumps to the catch below, and then no title or tabs are set.
            myMissionInfo = gson.fromJson(data,MyMissionInfo.class);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Actionbar(myMissionInfo.getMissionName());

            /*切換分頁(tab1、tab2，tab3 於取得群組資料後加入)*/
            fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab1").setIndicator(getText(R.string.tab_events).toString()),MissioninfoActivityPicWithScoreWebtab.class,null);
            fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab2").setIndicator(getText(R.string.tab_status).toString()),MissioninfoActivityPicWithScorePictab.class,null);
            // Runs asynchronously, so the ranking tab can appear only after this method returns.
            API_GetGroupinfo(myMissionInfo.getMissionNo());

            // Called after the tabs are added, so the current (first) tab's label is drawn white
            // and the others dimmed.
            updateTab(fragmentTabHost);
            fragmentTabHost.setOnTabChangedListener(listener);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Restyles every tab label on each tab switch, so the highlight follows the selection.
     */
    private TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            fragmentTabHost.setCurrentTabByTag(tabId);
            updateTab(fragmentTabHost);
        }
    };

    private void findview(){
        /*分頁切換(fragmentTabHost)*/
        fragmentTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        // setup must come before any addTab; R.id.realtabcontent is the container that holds each
        // tab's fragment.
        fragmentTabHost.setup(MissioninfoActivityPicWithScore.this, getSupportFragmentManager(), R.id.realtabcontent);

    }

    /**
     * Looks up the preference whose key is the walkinginfo string resource and parses it; the
     * result is null when that key is absent.
     */
    public WalkingInfo getWalkinginfo() {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        return  gson.fromJson(outputData_String(getText(R.string.walkinginfo).toString()),WalkingInfo.class);
    }

    private void Actionbar(String Title){
        Button btn_back;
        btn_back = (Button)findViewById(R.id.btn_back);
        TextView Text_title = (TextView)findViewById(R.id.tv_title);
        Text_title.setText(Title);
        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The result is null when no "token" entry is stored.
     */
    public String getToken(){
        SharedPreferences preferences= this.getSharedPreferences("loc_data",Context.MODE_PRIVATE);
        String token=preferences.getString("token",null);
        return token;
    }

    /**
     * The result is null when no "account" entry is stored.
     */
    public Account getHost(){
        SharedPreferences preferences= this.getSharedPreferences("loc_data",Context.MODE_PRIVATE);
        String data=preferences.getString("account",null);
        Gson gson = new Gson();
        Account account = gson.fromJson(data, Account.class);
        return account;
    }


    /**
     * For each tab indicator, the title is set to 16sp; the selected one is opaque white, and the
     * rest use alpha 100 of 255 (about 39% opacity).
     */
    private void updateTab(TabHost tab) {
        for (int i = 0; i < tab.getTabWidget().getChildCount(); i++) {
            tab.getTabWidget().getChildAt(i);
            View view1 = tab.getTabWidget().getChildAt(i);
            TextView tv = (TextView) view1.findViewById(android.R.id.title);
            tv.setTextSize(16);
            if (tab.getCurrentTab() == i) {// 被選中
                tv.setTextColor(Color.WHITE);
            } else {
                tv.setTextColor(Color.argb(100,255,255,255));
            }
        }
    }

    /**
     * Generic lookup in "loc_data" that returns null for a missing key.
     */
    private String outputData_String(String data){
        SharedPreferences preferences=this.getSharedPreferences("loc_data", Context.MODE_PRIVATE);
        String msg=preferences.getString(data,null);
        return msg;
    }

    /**
     * Posts {"missionNo": n} as JSON to the api_getgroup URL on a new thread. A network error or a
     * missing "dataList" field is only printed, and then the ranking tab never appears.
     */
    private void API_GetGroupinfo(int cmissionNo){
        final int missionNo = cmissionNo;
        /*執行緒*/
        new Thread(new Runnable() {
            @Override
            public void run() {
                String URI = getText(R.string.api_getgroup).toString();
                HashMap postData = new HashMap<>();
                postData.put("missionNo", missionNo);
                String jsonPostData = new Gson().toJson(postData);
                String response;
                Bundle bundle = new Bundle();
                try {
                    response = HttpUtile.getHtmlByPost(URI, jsonPostData);
                    JSONObject jsonObject = new JSONObject(response);
                    // org.json yields the text "null" for a JSON null, so a mission without groups
                    // sends no message.
                    if (!jsonObject.getString("dataList").equalsIgnoreCase("null")){
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        ArrayList<GroupInfo> groupInfo = gson.fromJson( jsonObject.getString("dataList"), new TypeToken<List<GroupInfo>>() {}.getType());
                        Message msg = new Message();
                        msg.setData(bundle);
                        // The message carries no data; its arrival alone is the signal to add the
                        // ranking tab.
                        mhandl.sendMessage(msg);
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Created on the main thread with the activity, so handleMessage runs on the UI thread and may
     * touch the tab host.
     */
    private Handler mhandl = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d("DDW","0psss!!!");
            if (destroyed) {
                return;
            }
            // The tag "tab3" places the ranking tab after the two tabs added in init.
            fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab3").setIndicator(getText(R.string.tab_ranking).toString()),MissioninfoActivityPicWithScoreRanktab.class,null);
            updateTab(fragmentTabHost);
            // Registers the listener again after the new tab is added, the same as init does.
            fragmentTabHost.setOnTabChangedListener(listener);
        }
    };
}
