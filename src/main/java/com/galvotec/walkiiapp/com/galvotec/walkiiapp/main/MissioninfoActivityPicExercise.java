/*
 * Shows a mission as tabs, taking the mission from the "data" extra and putting its name in the
 * title bar. The events and status tabs are added at once. A background request for the mission's
 * group list decides whether a ranking tab appears: a non-null list sends a message to mhandl,
 * which adds that tab on the main thread. updateTab restyles every tab title after each tab is
 * added and on each tab change. The activity also asks for storage permission after setup.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MissioninfoActivityPicExercise extends AppCompatActivity {


    public MyMissionInfo myMissionInfo;
    private FragmentTabHost fragmentTabHost;
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    GMTTransfer gmt_tool = new GMTTransfer();
    /**
     * Both permissions are requested together whenever read access is missing.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.missioninfo_activity);
        getSupportActionBar().hide();
        // findview has to run before init, because the tab host must be set up before tabs are
        // added to it.
        findview();
        init();
        verifyStoragePermissions(this);


    }


    /**
     * Only READ_EXTERNAL_STORAGE is checked. If it is not granted, read and write are requested
     * together with request code 1.
     */
    private static void verifyStoragePermissions(Activity activity) {
        // Check if we have read permission
        try {
            int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        activity,
                        PERMISSIONS_STORAGE,
                        1
                );
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void init() {
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        String New = bundle.getString("data");

        // Any parse or lookup failure here is only printed, and the screen is left without tabs.
        try {
            myMissionInfo = gson.fromJson(New, MyMissionInfo.class);

            SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");



            Actionbar(myMissionInfo.getMissionName());


            fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab1").setIndicator(getText(R.string.tab_events).toString()), MissioninfoActivityPicExerciseWeb.class, null);
            fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab2").setIndicator(getText(R.string.tab_status).toString()), MissioninfoActivityPicExerciseImgListtab.class, null);
            // The ranking tab is added later, by mhandl, once this request returns a list.
            API_GetGroupinfo(myMissionInfo.getMissionNo());

            updateTab(fragmentTabHost);
            fragmentTabHost.setOnTabChangedListener(listener);



        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates it, which is the main
     * thread during activity construction, so handleMessage can touch the tab host. The message
     * carries no data: its arrival alone adds the ranking tab and reapplies the styling and the
     * listener.
     */
    private Handler mhandl = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab3").setIndicator(getText(R.string.tab_ranking).toString()), MissioninfoActivityPicExerciseRanking.class, null);

            updateTab(fragmentTabHost);
            fragmentTabHost.setOnTabChangedListener(listener);

        }

    };

    private void findview() {

        // The layout must contain android.R.id.tabhost and R.id.realtabcontent. setup connects the
        // fragment tabs to the support fragment manager.
        fragmentTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        fragmentTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

    }

    /**
     * 查詢 groupinfo  人名,  group 人數
     */
    private void API_GetGroupinfo(int missionNo) {
        final int MN = missionNo;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                String url = getText(R.string.api_getgroup).toString();
                Map<String, Object> params = new HashMap<>();
                params.put("missionNo", MN);

                String jsonstring = gson.toJson(params);
                Bundle bundle = new Bundle();
                try {

                    String re = HttpUtile.getHtmlByPost(url, jsonstring);
                    JSONObject json = new JSONObject(re);
                    String jsonarray = json.getString("dataList");
                    // Only a JSON null dataList skips the ranking tab; an empty array still adds
                    // it. The parsed list is not passed on.
                    if (!jsonarray.equalsIgnoreCase("null")) {
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        ArrayList<GroupInfo> list = gson.fromJson(jsonarray, new TypeToken<List<GroupInfo>>() {
                        }.getType());
                        Message mes = new Message();
                        mes.setData(bundle);
                        mhandl.sendMessage(mes);


                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        thread.start();
    }

    private void Actionbar(String label) {

        Button btnleft = (Button) findViewById(R.id.btn_back);
        TextView tvtitle = (TextView) findViewById(R.id.tv_title);

        tvtitle.setText(label);
        btnleft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * get Token
     *
     * @return
     */
    public String getToken() {
        // Token stored under "token" in "loc_data"; null when none is stored.
        SharedPreferences sp = getSharedPreferences("loc_data", MODE_PRIVATE);
        return sp.getString("token", null);
    }

    /**
     * 取得 系統 host
     *
     * @return
     */
    public Account getHost() {
        // The signed-in account, stored as JSON under "account" and parsed with a plain Gson that
        // has no date pattern.
        SharedPreferences sp = getSharedPreferences("loc_data", MODE_PRIVATE);
        String accountgson = sp.getString("account", null);
        Gson gson = new Gson();
        Account account = gson.fromJson(accountgson, Account.class);
        return account;

    }

    /**
     * Selects the tab by its tag and restyles the titles, so the newly selected title turns white.
     */
    private TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            fragmentTabHost.setCurrentTabByTag(tabId);
            updateTab(fragmentTabHost);
        }
    };

    /**
     * Every title gets size 16. For example, with three tabs and tab 1 current, tab 1's title is
     * white, while tabs 0 and 2 are white at alpha 100 of 255, about 39 % opaque.
     */
    private void updateTab(final TabHost tabHost) {
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {

            View v = tabHost.getTabWidget().getChildAt(i);

            // Expects each indicator to hold a TextView with android.R.id.title, as the default
            // indicators created by setIndicator with a string do.
            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextSize(16);

            if (tabHost.getCurrentTab() == i) {//选中
                tv.setTextColor(Color.WHITE);

            } else {
                tv.setTextColor(Color.argb(100, 255, 255, 255));
            }
        }
    }
}
