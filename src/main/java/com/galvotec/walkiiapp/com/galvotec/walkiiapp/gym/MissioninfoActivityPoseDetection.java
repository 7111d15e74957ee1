/*
 * Hosts a mission screen built on a FragmentTabHost. onCreate binds the tab host, then init
 * decodes the mission JSON passed in the "data" extra, sets the title and adds an events tab and a
 * status tab. A background thread posts the mission number to the grouping API and signals mhandl
 * only when the reply carries a group list that parses; mhandl then adds a third, teams tab on the
 * main thread. The tab fragments reach back into this activity for myMissionInfo, the token, the
 * account and the stored walking data, so myMissionInfo must be set before they read it. Every tab
 * addition or tab change restyles the host through MissionTabStyler.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.gym;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTabHost;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.base.MissionTabStyler;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.GroupInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.WalkingInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.pic.MissioninfoActivityPicExerciseWeb;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MissioninfoActivityPoseDetection extends BaseActivity {

    /**
     * Request set used by verifyStoragePermissions; all three are asked for together, though only
     * read-storage access is checked first.
     */
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.CAMERA"
    };

    /**
     * Parses dates in the yyyy-MM-dd HH:mm:ss form when init decodes the mission JSON.
     */
    Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();
    GMTTransfer gmt_tool = new GMTTransfer();

    public MissioninfoActivityPicExerciseWeb mMissioninfoActivityPicExerciseWeb = new MissioninfoActivityPicExerciseWeb();

    private FragmentTabHost fragmentTabHost;
    /**
     * Decoded mission, set by init. The tab fragments read it through their host activity, so it
     * stays null if the "data" extra fails to parse.
     */
    public MyMissionInfo myMissionInfo;
    public ArrayList<String> arrayList_teams = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.missioninfo_activity);
        getSupportActionBar().hide();
        // findview must run before init, because init adds tabs to the tab host that findview sets
        // up.
        findview();
        init();
    }

    /**
     * Handles the reply to the request made with code 1 and builds text naming each permission.
     * When two results come back, each permission gets its own line, marked as granted or not;
     * other result counts add nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        StringBuffer sb = new StringBuffer();
        switch (permissions.length) {
            case 1:
                if (permissions[0].equals(Manifest.permission.CAMERA))
                    sb.append("相機權限");
                else
                    sb.append("儲存權限");
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    sb.append("已取得");
                permissions[0].equals(Manifest.permission.CAMERA);
                break;
            case 2:
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(Manifest.permission.CAMERA))
                        sb.append("相機權限");
                    else
                        sb.append("儲存權限");
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                        sb.append("已取得");
                    else
                        sb.append("未取得");
                    if (i < permissions.length - 1)
                        sb.append("\n");
                }
                break;
        }
    }

    /**
     * Checks only read-storage access. If it is missing, asks for all of PERMISSIONS_STORAGE at
     * once with request code 1, and the answer arrives in onRequestPermissionsResult. Errors are
     * printed rather than thrown.
     */
    private static void verifyStoragePermissions(Activity activity) {
        try {
            int permission = ActivityCompat.checkSelfPermission(activity,
                    "android.permission.READ_EXTERNAL_STORAGE");
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        activity,
                        PERMISSIONS_STORAGE,
                        1
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init() {
        // The caller must supply a "data" extra holding MyMissionInfo JSON. Any exception below is
        // caught, so a bad payload leaves the screen with no tabs and may leave myMissionInfo
        // null.
        String jsonstr = getIntent().getExtras().getString("data");
        try {
            myMissionInfo = gson.fromJson(jsonstr, MyMissionInfo.class);
            SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Actionbar(myMissionInfo.getMissionName());
            // The events and status tabs are added at once; the teams tab is added later by
            // mhandl, and only if the group lookup succeeds.
            fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab1").setIndicator(this.getText(R.string.tab_events).toString()), MissioninfoActivityPoseDetectionWebtab.class, null);
            fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab2").setIndicator(this.getText(R.string.tab_status).toString()), MissioninfoActivityPoseDetectionStatusPage.class, null);
            // The lookup runs asynchronously, so the two tabs show right away and the third may
            // appear afterwards.
            API_GetGroupinfo(myMissionInfo.getMissionNo());
            updateTab(fragmentTabHost);
            fragmentTabHost.setOnTabChangedListener(listener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void findview() {
        // setup binds the host to this activity's fragment manager and to the realtabcontent
        // container; addTab cannot be used before this.
        fragmentTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        fragmentTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
    }

    /**
     * Reads the JSON stored under the R.string.walkinginfo key in the "loc_data" preferences and
     * decodes it. When nothing is stored, the lookup yields null and Gson returns null instead of
     * an object.
     */
    public WalkingInfo getWalkinginfo() {
        GsonBuilder builder = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss");
        Gson gson = builder.create();
        return gson.fromJson(outputData_String(getText(R.string.walkinginfo).toString()), WalkingInfo.class);
    }


    /**
     * Created as a field while the activity is built on the main thread, so messages from the
     * lookup thread are handled there, where the tab host may be changed. Each message adds a
     * teams tab and re-applies the style and listener so they cover it.
     */
    private Handler mhandl = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab3").setIndicator(MissioninfoActivityPoseDetection.this.getText(R.string.tab_teams).toString()), MissioninfoActivityPoseDetectionRanktab.class, null);
            updateTab(fragmentTabHost);
            fragmentTabHost.setOnTabChangedListener(listener);
        }
    };

    private void Actionbar(String title) {
        Button btn_back = findViewById(R.id.btn_back);
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(title);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MissioninfoActivityPoseDetection.this.finish();
            }
        });
    }

    public String getToken() {
        return tokenHandler.getToke(this);
    }


    public Account getHost() {
        return UserDataHandler.getAccountData(this);
    }

    /**
     * Called after every tab addition and every tab switch, so the styling covers the current tabs
     * and selection.
     */
    private void updateTab(TabHost tabHost) {
        MissionTabStyler.apply(tabHost);
    }

    private TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {

        public void onTabChanged(String tabId) {
            fragmentTabHost.setCurrentTabByTag(tabId); // 切換 Tab
            updateTab(fragmentTabHost);
        }
    };


    /**
     * Looks up name in the app-private "loc_data" preferences file.
     */
    private String outputData_String(String name) {
        // A missing key yields null, not an empty string.
        SharedPreferences settings = getSharedPreferences("loc_data", MODE_PRIVATE);
        return settings.getString(name, null);
    }

    //Groupping
    private void API_GetGroupinfo(final int missionNo) {
        // The network call runs on a new thread so it does not block the main thread; its result
        // comes back only through mhandl.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = getText(R.string.api_getgroup).toString();
                Map<String, Object> params = new HashMap<>();
                params.put("missionNo", missionNo);
                String str = new Gson().toJson(params);
                Bundle bundle = new Bundle();
                try {
                    String fetchData = HttpUtile.getHtmlByPost(url, str);
                    JSONObject jbj = new JSONObject(fetchData);
                    String dd = jbj.getString("dataList");
                    // org.json returns the text "null" for a JSON null dataList. In that case no
                    // message is sent and no teams tab appears.
                    if (dd.equalsIgnoreCase("null"))
                        return;

                    GsonBuilder gsonBuilder = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss");

                    Gson gson = gsonBuilder.create();

                    TypeToken<List<GroupInfo>> token = new TypeToken<List<GroupInfo>>() {
                    };

                    // A dataList that is not a valid GroupInfo array throws here and skips the
                    // message below, so this parse decides whether the teams tab is added.
                    ArrayList<GroupInfo> signs = gson.fromJson(dd, token.getType());

                    // The message carries an empty bundle; its arrival alone triggers the new tab.
                    Message newMsg = new Message();
                    newMsg.setData(bundle);
                    mhandl.sendMessage(newMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
