/*
 * Shows one jogging mission's details on a tabbed screen. It parses the mission JSON passed in the
 * launching intent, puts the mission name in the header and adds events and status tabs. It then
 * requests the mission's group list with the stored token. When that succeeds, the group names are
 * collected into arrayList_teams and a message to mhandl adds a third teams tab. Each tab addition
 * and each tab change reapplies the shared tab styling. Public getters expose the token, the
 * account, and walking data read from the "loc_data" preferences.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.joggingrun;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTabHost;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.base.MissionTabStyler;
import com.galvotec.walkiiapp.com.ViewModel.GroupInfoViewModel;
import com.galvotec.walkiiapp.com.model.GroupInfoModel;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.GroupInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.WalkingInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MissioninfoActivityjoggingv2 extends BaseActivity {
    private FragmentTabHost fragmentTabHost;

    private GroupInfoViewModel mGroupInfoViewModel;

    public Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    public MyMissionInfo myMissionInfo;
    public ArrayList<String>arrayList_teams = new ArrayList<String>();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.missioninfo_activity);
        getSupportActionBar().hide();
        findview();
        this.init();
    }

    private void findview(){
        fragmentTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before any addTab, because tab fragments are placed into
        // R.id.realtabcontent.
        fragmentTabHost.setup(this,getSupportFragmentManager(),R.id.realtabcontent);
    }

    private void init(){
        String _jsonOBK = this.getIntent().getExtras().getString("data");
        try {
            // If the JSON fails to parse, or parses to null, the exception is caught here and the
            // rest is skipped, so no tabs are added and no group request is made.
            myMissionInfo = gson.fromJson(_jsonOBK, MyMissionInfo.class);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Actionbar(myMissionInfo.getMissionName());
            fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab1").setIndicator(getText(R.string.tab_events).toString()),
                    MissioninfoActivityjoggingv2WebPage.class, null);
            fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab2").setIndicator(getText(R.string.tab_status).toString()),
                    MissioninfoActivityjoggingv2StatusPage.class, null);
            // The request is asynchronous, so the teams tab is always added after tab1 and tab2,
            // once mhandl receives its message.
            API_GetGroupinfo(myMissionInfo.getMissionNo());

            updateTab(fragmentTabHost);
            fragmentTabHost.setOnTabChangedListener(listener);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void API_GetGroupinfo(int missionNo) {
        new GroupInfoModel().getGroupInfo(missionNo, getToken(), new GroupInfoModel.Callback<List<GroupInfo>>() {
            @Override
            public void onSuccess(List<GroupInfo> groupInfoList) {
                // The bundle carries no data. The message only signals that arrayList_teams has
                // been filled.
                Bundle _data = new Bundle();
                Gson _gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                new TypeToken<List<GroupInfo>>() {};
                // The list is never cleared, so every successful call appends to any names already
                // stored.
                for (GroupInfo groupInfo : groupInfoList) {
                    arrayList_teams.add(groupInfo.getGroupName());
                }
                Message _msg = new Message();
                _msg.setData(_data);
                // mhandl was built with the no-argument Handler constructor on the activity's main
                // thread, so the tab is added on the UI thread whatever thread runs this callback.
                mhandl.sendMessage(_msg);
            }

            @Override
            public void onFailure(Exception e) {

            }
        });
    }




    public WalkingInfo getWalkinginfo(){
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        // The preference key is the text of a string resource. If nothing is stored under it,
        // fromJson receives null and this returns null.
        WalkingInfo _walkinginfo = gson.fromJson(outputData_String(getText(R.string.walkinginfo).toString()),WalkingInfo.class);
        return _walkinginfo;
    }

    public String getPerHourStep(){
        // Returns the stored string, or null if the key is absent.
        String _value = outputData_String("perhourstep");
        return _value;
    }

    private void Actionbar(String _title){
        Button btn_back = (Button)findViewById(R.id.btn_back);
        TextView tv_title = (TextView)findViewById(R.id.tv_title);
        tv_title.setText(_title);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });



    }

    // Adds the teams tab once the group list has been loaded
    private Handler mhandl = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The third tab is added here, not in init, so it only exists once the group request
            // has succeeded.
            fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab3").setIndicator(getText(R.string.tab_teams).toString()),
                    MissionInfoActivityjoggingv2GroupRankingPage.class, null);
            updateTab(fragmentTabHost);
            // This is the same listener init registered, so restyling still happens on every tab
            // change after the new tab is added.
            fragmentTabHost.setOnTabChangedListener(listener);

        }
    };



    // ========================= FragmentTabHost 選項監聽器 =======================

    private FragmentTabHost.OnTabChangeListener listener = new FragmentTabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            // Selects the tab by tag, then restyles so the indicators reflect the new current tab.
            fragmentTabHost.setCurrentTabByTag(tabId);
            updateTab(fragmentTabHost);
        }
    };

    // ========================= 自定義的 updateTab 函式 ==========================
       public String getToken(){
        return tokenHandler.getToke(this);
    }
    public Account getHost(){
        return UserDataHandler.getAccountData(this);
    }
    private void updateTab(TabHost v) {
        MissionTabStyler.apply(v);
    }

    public String outputData_String(String id) {
        SharedPreferences pref = getSharedPreferences("loc_data", MODE_PRIVATE);
        // Returns null when the key has never been written.
        String re = pref.getString(id,null);
        return re;
    }
    private void show_info(int _str){
        // _str is a string resource id, not literal text.
        Toast.makeText(MissioninfoActivityjoggingv2.this, _str, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
