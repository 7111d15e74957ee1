/*
 * Shows one mission, passed in as JSON under the "data" extra, in a tab host with an events tab
 * and a status tab, and adds a ranking tab later if the server returns group data for that
 * mission. onCreate binds the tab host before init uses it, then checks storage permission. init
 * parses the mission into myMissionInfo, which the tab fragments read through this activity. It
 * then starts a background POST whose reply reaches the main thread through mhandl. getToken,
 * getHost and getWalkinginfo read the shared "loc_data" preferences, and updateTab restyles the
 * tab titles whenever the selected tab or the set of tabs changes.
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

public class MissioninfoActivityPoseDetection extends AppCompatActivity {
    private FragmentTabHost fragmentTabHost;
    /**
     * Parser for the mission JSON; dates in it must follow the yyyy-MM-dd HH:mm:ss pattern,
     * otherwise parsing throws and init catches the failure.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    GMTTransfer gmt_tool = new GMTTransfer();

    /**
     * Set by init from the launch extras and read by the tab fragments; it stays null if parsing
     * fails.
     */
    public MyMissionInfo myMissionInfo;

    public MissioninfoActivityPicExerciseWeb mMissioninfoActivityPicExerciseWeb = new MissioninfoActivityPicExerciseWeb();

    public ArrayList<String> arrayList_teams = new ArrayList<>();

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

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * All three permissions are requested together under one request code.
     */
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.CAMERA"
    };

    private static void verifyStoragePermissions(Activity activity) {
        // Check if we have read permission
        int permission = 0;
        try {
            // Only READ_EXTERNAL_STORAGE decides whether to prompt; when it is already granted,
            // nothing is requested, including the camera.
            permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        activity,
                        PERMISSIONS_STORAGE,
                        REQUEST_EXTERNAL_STORAGE
                );
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private void init() {
        Bundle bundle = this.getIntent().getExtras();
        // The mission arrives as a JSON string under the "data" key.
        String data = bundle.getString("data");

        try {
            myMissionInfo = gson.fromJson(data, MyMissionInfo.class);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Any failure from here on is caught below, leaving the activity with whatever tabs
            // were already added.
            Actionbar(myMissionInfo.getMissionName());

            fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab1")
                            .setIndicator(getText(R.string.tab_events).toString()),
                    MissioninfoActivityPoseDetectionWebtab.class, null);

            fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab2")
                            .setIndicator(getText(R.string.tab_status).toString()),
                    MissioninfoActivityPoseDetectionStatusPage.class, null);


            // Runs asynchronously, and the ranking tab is appended only when the reply arrives, so
            // it comes after the two tabs added above.
            API_GetGroupinfo(myMissionInfo.getMissionNo());

            // Styles the titles now, while the first tab is current.
            updateTab(fragmentTabHost);
            fragmentTabHost.setOnTabChangedListener(listener);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void findview() {
        fragmentTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        fragmentTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
    }

    public WalkingInfo getWalkinginfo() {
        // Reads walking info JSON stored in preferences under a key taken from a string resource;
        // Gson returns null when nothing is stored.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        String d = outputData_String(getText(R.string.walkinginfo).toString());
        WalkingInfo walkingInfo = gson.fromJson(d, WalkingInfo.class);
        return walkingInfo;
    }

    /**
     * Reapplies the title colours on each tab switch so that only the selected title is fully
     * white.
     */
    private TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            //選取索引標籤
            fragmentTabHost.setCurrentTabByTag(tabId);
            updateTab(fragmentTabHost);
        }
    };

    private void Actionbar(String name) {
        Button leftButton = (Button) this.findViewById(R.id.btn_back);
        TextView edname = (TextView) this.findViewById(R.id.tv_title);
        edname.setText(name);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public String getToken() {

        SharedPreferences preferences = getSharedPreferences("loc_data", Context.MODE_PRIVATE);
        // Null when no token has been saved.
        String token = preferences.getString("token", null);
        return token;
    }

    public Account getHost() {
        SharedPreferences preferences = getSharedPreferences("loc_data", Context.MODE_PRIVATE);
        String useraccount = preferences.getString("account", null);
        Gson gson = new Gson();
        // The account is kept as JSON in preferences, and a missing entry yields a null Account.
        Account host = gson.fromJson(useraccount, Account.class);
        return host;
    }

    /**
     * Walks every tab indicator and sets 16sp text, white for the current tab and white at alpha
     * 100 of 255 for the rest; for example, with three tabs and tab 1 selected, tabs 0 and 2 get
     * the faded colour.
     */
    private void updateTab(final TabHost tabHost) {
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            tabHost.getTabWidget().getChildAt(i);
            // Expects each indicator to hold a TextView with the standard title id.
            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextSize(16);
            if (tabHost.getCurrentTab() == i) {
                tv.setTextColor(Color.WHITE);
            } else {
                tv.setTextColor(Color.argb(100, 255, 255, 255));
            }
        }
    }

    //get data string
    private String outputData_String(String key) {
        SharedPreferences preferences = getSharedPreferences("loc_data", Context.MODE_PRIVATE);
        String data = preferences.getString(key, null);
        return data;
    }

    // 取得隊伍資料
    private void API_GetGroupinfo(int missionNo) {
        // The network call runs off the main thread, and the handler carries the result back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = getText(R.string.api_getgroup).toString();
                String rep;
                HashMap<String, Object> param = new HashMap<String, Object>();
                param.put("missionNo", missionNo);
                Gson gson = new Gson();
                String data = gson.toJson(param);//傳入參數

                Bundle bundle = new Bundle();
                try {
                    String httpback = HttpUtile.getHtmlByPost(url, data);
                    JSONObject json = new JSONObject(httpback);
                    // org.json gives the text "null" for a JSON null, which is why the check below
                    // compares strings.
                    rep = json.getString("dataList");

                    if (!rep.equalsIgnoreCase("null")) {

                        TypeToken<List<GroupInfo>> tt = new TypeToken<List<GroupInfo>>() {
                        };
                        List<GroupInfo> listdata;
                        listdata = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().fromJson(rep, tt.getType());
                        Message message = new Message();
                        message.setData(bundle);
                        // The message carries no data; its arrival alone tells the handler that
                        // groups exist.
                        mhandl.sendMessage(message);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Created on the main thread together with the activity, so handleMessage runs there and may
     * touch views.
     */
    private Handler mhandl = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d("DDW", "0psss!!!");
            // init sends at most one message per activity start, so the ranking tab is added once.
            fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab3")
                            .setIndicator(getText(R.string.tab_ranking).toString()),
                    MissioninfoActivityPoseDetectionRanktab.class, null);


            updateTab(fragmentTabHost);
            // Sets the same listener again after the tab set has changed.
            fragmentTabHost.setOnTabChangedListener(listener);


        }
    };

}
