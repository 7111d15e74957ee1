/*
 * Shows one mission in three fragment tabs (events, status and record) hosted by a
 * FragmentTabHost. onCreate sets up the host, prepares two JPEG paths in the app's external files
 * directory, then builds the tabs and title from the "data" JSON extra. Finally, it asks for
 * storage permission if read access is missing. The mission, the two files and the preference
 * readers for token, account and walking info are public, so code holding this activity can reach
 * them.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTabHost;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ServiceTool;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.WalkingInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MissioninfoActivityPic extends AppCompatActivity {

    private FragmentTabHost fragmentTabHost;
    public MyMissionInfo myMissionInfo;
    private int position;
    public ServiceTool serviceTool = null;
    public boolean isSync = false;
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    GMTTransfer gmt_tool = new GMTTransfer();
    public File tempFile;
    public File tempFile2;
    /**
     * The quotes make IMG literal text in the pattern; two calls within the same second yield the
     * same name.
     */
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dataFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dataFormat.format(date) + ".jpg";
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.missioninfo_activity);
        getSupportActionBar().hide();
        // Must run before init, which adds tabs to the host that findview sets up.
        findview();
        // Names come from the current time to one second, as IMG_yyyyMMdd_HHmmss.jpg; the second file ends in _2.jpg.
        tempFile = new File(getExternalFilesDir(null).getAbsolutePath(),getPhotoFileName());
        tempFile2 = new File(getExternalFilesDir(null).getAbsolutePath(),getPhotoFileName().replace(".jpg", "_2.jpg"));
        init();
        // The request shows a dialog asynchronously; onCreate does not wait for the answer.
        verifyStoragePermissions(this);
    }
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Only read access is checked, but read and write are requested together, with request code 1.
     */
    private static void verifyStoragePermissions(Activity activity) {

        try {
            //檢測是否有讀的權限
            int permission = ActivityCompat.checkSelfPermission(activity,
                    "android.permission.READ_EXTERNAL_STORAGE");
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // 沒有讀的權限，去申請讀寫的權限，會彈出對話框
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE,1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    private void init() {
        //接收資料

        Bundle bundle = getIntent().getExtras();
        String basketitemdata = bundle.getString("data");
        // Bundle.getInt returns 0 when the extra is absent.
        position = bundle.getInt("position");
        // If the JSON cannot be parsed, the exception is printed and no tabs or title are set.
        try {
            myMissionInfo = gson.fromJson(basketitemdata, MyMissionInfo.class);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Actionbar(myMissionInfo.getMissionName());
            // Each tab is identified by its tag; the host creates the fragment class with null
            // arguments when the tab is first shown.
            fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab1").
                            setIndicator(getText(R.string.tab_events).toString()),
                    MissioninfoWebforPicPage.class, null);
            fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab2").
                            setIndicator(getText(R.string.tab_status).toString()),
                    MissioninfoImgListPage.class, null);
            fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab3").
                            setIndicator(getText(R.string.tab_record).toString()),
                    MissioninfoImgPage.class, null);
            // Applied once after the tabs exist so the first tab starts highlighted.
            updateTab(fragmentTabHost);
            fragmentTabHost.setOnTabChangedListener(listener);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restyles the labels after every tab switch so the highlight follows the selection.
     */
    private FragmentTabHost.OnTabChangeListener listener = new FragmentTabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {

            fragmentTabHost.setCurrentTabByTag(tabId);
            updateTab(fragmentTabHost);
        }
    };
    private void findview(){

        fragmentTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        fragmentTabHost.setup(this,getSupportFragmentManager(),R.id.realtabcontent);
    }
    public WalkingInfo getWalkinginfo(){
        // The preference key itself comes from a string resource; the result is null if nothing is
        // stored under it.
        String data = outputData_String(getText(R.string.walkinginfo).toString());
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        return gson.fromJson(data, WalkingInfo.class);
    }
    private void Actionbar(String titlemessage){
        Button btnBack = (Button) findViewById(R.id.btn_back);
        TextView txtMessage = (TextView)findViewById(R.id.tv_title);
        txtMessage.setText(titlemessage);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    /**
     * Inflates the tab_medal layout and sets its label to the given name.
     */
    private View getViewSetting(String Name) {
        View view = getLayoutInflater().inflate(R.layout.tab_medal, null);
        TextView textView = (TextView) view.findViewById(R.id.label);
        textView.setText(Name);
        return view;
    }
    public String getToken(){
        return getSharedPreferences("loc_data", getApplicationContext().MODE_PRIVATE).getString("token", null);

    }
    public Account getHost(){
        String hoststring = getSharedPreferences("loc_data", getApplicationContext().MODE_PRIVATE).getString("account", null);
        return new Gson().fromJson(hoststring, Account.class);
    }
    /**
     * The current tab's label is opaque white and the others are white at alpha 100 of 255; all
     * labels use text size 16.
     */
    private void updateTab(TabHost tabHost) {
        for(int i=0;i<tabHost.getTabWidget().getChildCount();i++) {
            // Relies on the default tab indicator containing a TextView with android.R.id.title.
            TextView tv = (TextView)tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextSize(16);
            if(tabHost.getCurrentTab()==i){
                tv.setTextColor(Color.WHITE);
            }else{
                tv.setTextColor(Color.argb(100,255,255,255));
            }
        }
    }
    private String outputData_String(String data){
        // Looks up any key in "loc_data", returning null when it is missing.
        return getSharedPreferences("loc_data", getApplicationContext().MODE_PRIVATE).getString(data, null);
    }

}
