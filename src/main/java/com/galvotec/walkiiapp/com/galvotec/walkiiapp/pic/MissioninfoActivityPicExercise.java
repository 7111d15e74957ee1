/*
 * Shows a mission as tabs under a title bar holding the mission name. onCreate sets up the
 * FragmentTabHost, and init parses the "data" extra, adds the events and status tabs, and starts a
 * group lookup. A storage read permission check follows. When the lookup returns a non-"null"
 * dataList, mhandl adds a ranking tab. The tab styling is reapplied after every tab addition and
 * every tab switch.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.pic;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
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
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissioninfoActivityPicExercise extends BaseActivity {
    /**
     * Parsed from the "data" extra in init; it supplies the title and the mission number.
     */
    public MyMissionInfo myMissionInfo;
    // 建立GSON物件，轉JSON格式字串用
    Gson gson = new GsonBuilder()
                 .setDateFormat("yyyy-MM-dd HH:mm:ss")
                 .create();

    GMTTransfer gmt_tool = new GMTTransfer();
    private FragmentTabHost fragmentTabHost;

    /**
     * Created on the main thread, so the ranking tab is added on the UI thread. The message
     * carries an empty bundle and only its arrival matters. Since it runs after init has returned,
     * "tab3" always lands after "tab1" and "tab2".
     */
    private Handler mhandl = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);


            fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab3").setIndicator(
                    getText(R.string.tab_ranking).toString()), MissioninfoActivityPicExerciseRanking.class, null);

            updateTab(fragmentTabHost);
            fragmentTabHost.setOnTabChangedListener(listener);

        }
    };

    /**
     * Switches to the chosen tab and restyles all the tabs so the selected look follows the
     * selection.
     */
    private TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            fragmentTabHost.setCurrentTabByTag(tabId);
            updateTab(fragmentTabHost); // 更新tab樣式
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.missioninfo_activity);

        getSupportActionBar().hide();
        findview();
        init();
        verifyStoragePermissions(this);


    }

    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Checks only the read permission. If it is missing, both read and write are requested with
     * request code 1. Exceptions are printed.
     */
    private static void verifyStoragePermissions(Activity activity) {
        try {
            int permission = ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE);

            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        activity,
                        PERMISSIONS_STORAGE,
                        1
                );
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * If the extra is missing or the JSON is bad, the exception is printed and the screen shows no
     * tabs and no title.
     */
    private void init() {



        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();


        String data = bundle.getString("data");
        try {
            myMissionInfo = gson.fromJson(data, MyMissionInfo.class);
            SimpleDateFormat sdFormat =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // 調整Actionbar
            Actionbar(myMissionInfo.getMissionName());




            fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab1").setIndicator(
                     getText(R.string.tab_events).toString()), MissioninfoActivityPicExerciseWeb.class, null);
            fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab2").setIndicator(
                    getText(R.string.tab_status).toString()), MissioninfoActivityPicExerciseImgListtab.class, null);

            // The lookup starts only after the first two tabs exist, and the styling and listener
            // are applied here for them.
            API_GetGroupinfo(myMissionInfo.getMissionNo());
            updateTab(fragmentTabHost);
            fragmentTabHost.setOnTabChangedListener(listener);


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void findview() {

        // FragmentTabHost needs the android.R.id.tabhost id, and setup must run before any addTab.
        // Tab fragments are placed in realtabcontent.
        fragmentTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        fragmentTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
    }

    /**
     * Posts the mission number and reads "dataList". The text "null" adds no ranking tab.
     * Otherwise the list is parsed as GroupInfo; a parse error is printed and no tab is added,
     * while success sends one message to mhandl.
     */
    private void API_GetGroupinfo(final int missionNo)
    {

        Thread thread =new Thread(new Runnable() {
            @Override
            public void run() {


                String url=getText(R.string.api_getgroup).toString();

                HashMap<String,Object> inJSON=new HashMap<String,Object>();
                inJSON.put("missionNo", missionNo);

                String JSONarrayList=gson.toJson(inJSON);
                Bundle bundle=new Bundle();

                try {

                    String  result=HttpUtile.getHtmlByPost(url,JSONarrayList);
                    String dataList = new JSONObject(result).getString("dataList");
                    if(dataList.equalsIgnoreCase("null"))
                    {

                    }
                    else
                    {
                        GsonBuilder builder = new GsonBuilder();
                        Gson gson = builder.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        Type listType= new TypeToken<List<GroupInfo>>(){}.getType();
                        ArrayList<GroupInfo> MissionList = gson.fromJson(dataList, listType);

                        Message msg = new Message();
                        msg.setData(bundle);
                        mhandl.sendMessage(msg);

                    }


                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        thread.start();

    }



    /**
     * Sets the title to the given mission name, and the back button closes the screen.
     */
    private void Actionbar(String str){

        Button btn_back=(Button)findViewById(R.id.btn_back);
        TextView tv_title = (TextView)findViewById(R.id.tv_title);

        tv_title.setText(str);

        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                finish();

            }
        });
    }

    public String getToken()
    {
        String result = tokenHandler.getToke(this);

        return result;
    }

    /**
     * Returns the signed-in user's account from UserDataHandler.
     */
    public Account getHost()
    {
        return UserDataHandler.getAccountData(this);
    }

    /**
     * Delegates the look of every tab to MissionTabStyler.
     */
    private void updateTab(final TabHost tabHost) {
        MissionTabStyler.apply(tabHost);
    }


}
