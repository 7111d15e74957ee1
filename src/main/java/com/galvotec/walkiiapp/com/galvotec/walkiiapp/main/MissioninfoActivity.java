/*
 * Shows one mission, described by a MyMissionInfo JSON string that the starting intent carries
 * under "data", in a tabbed screen. onCreate loads the layout, findview prepares the
 * FragmentTabHost, and init parses the mission, sets up the title bar, asks ServiceTool about the
 * upload button and starts a location sensor for missions with a location. init then adds the
 * events and status tabs. Group missions get the ranking tab at once; for other missions it is
 * added later by mhandl, but only if a background request finds groups. Dialog_upload_history
 * opens a full-screen list of the user's type-4 achievements, fetched on a worker thread and shown
 * through mHandler_achievement. Account, token and walking data are read from the "loc_data"
 * SharedPreferences.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import com.galvotec.walkiiapp.com.galvotec.walkiiapp.step.MissioninfoStatusPage;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.step.MissioninfoGroupRankingPage;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.pic.MissionForumActivity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTabHost;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener2;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ServiceTool;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.locationSensor;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;
import com.galvotec.walkiiapp.com.runii.walkii.bean.GroupInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.WalkingInfo;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissioninfoActivity extends AppCompatActivity
{
    /**
     * Created in init, which calls API_Uploadbtn with the mission number and this activity.
     */
    public ServiceTool serviceTool = null;
    public boolean isSync = false;
    public MissionInfo lastMissionInfo = null;
    /**
     * Switches to the chosen tab and recolors every tab title so only the selected one is white;
     * init and mhandl register it only after adding their tabs.
     */
    private TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            fragmentTabHost.setCurrentTabByTag(tabId);
            updateTab(fragmentTabHost);
        }
    };
    private FragmentTabHost fragmentTabHost;
    private Button btnForum;

    ListView lv;
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    public locationSensor locationSetting = null;
    private TextView tvIndex;
    /**
     * Uses the same date pattern as the other Gson instances here, so the mission parsed in init
     * reserializes the same way for the upload and forum activities.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    GMTTransfer gmt_tool = new GMTTransfer();
    /**
     * Filled with group names by the worker thread in API_GetGroupinfo; entries are only appended,
     * never cleared.
     */
    public ArrayList<String> arrayList_teams = new ArrayList<String>();
    public MyMissionInfo myMissionInfo;
    private int position;
    /**
     * Built without a Looper argument, so it is bound to the thread that creates the activity, and
     * tab changes happen there rather than on the worker. It only receives a message when
     * API_GetGroupinfo got a non-"null" group list; it then adds the ranking tab, recolors the
     * titles and registers the listener again.
     */
    private Handler mhandl = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d("DDW", "0psss!!!");

            fragmentTabHost.addTab(
                    fragmentTabHost.newTabSpec("tab4").setIndicator(getText(R.string.tab_ranking).toString()),
                    MissioninfoGroupRankingPage.class, null);
            updateTab(fragmentTabHost);
            fragmentTabHost.setOnTabChangedListener(listener);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // findview must run before init, because init adds tabs to the FragmentTabHost that
        // findview sets up.
        setContentView(R.layout.missioninfo_activity);
        getSupportActionBar().hide();
        findview();
        init();
    }

    //======================================================================================func

    private void init()
    {

        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        // The starting intent must carry extras holding the mission JSON under "data" and an int
        // under "position".
        String mission_data = bundle.getString("data");
        position = bundle.getInt("position");
        try{
            // A parse failure, or a missing field used below, throws into the catch at the end,
            // and the remaining steps, including adding the tabs, are skipped.
            myMissionInfo = gson.fromJson(mission_data, MyMissionInfo.class);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Actionbar assigns btnForum and hides it, so it must come before the isOpenForum
            // check, which is the only place that shows the button.
            Actionbar(myMissionInfo.getMissionName());

            serviceTool = new ServiceTool();
            serviceTool.API_Uploadbtn(myMissionInfo.getMissionNo(),MissioninfoActivity.this);

            if(myMissionInfo.isOpenForum())
                btnForum.setVisibility(View.VISIBLE);

            // "0,0" means the mission has no location; any other value starts the sensor and
            // fetches the location by mission number, and onDestroy stops the sensor later.
            if(!myMissionInfo.getLoc().equalsIgnoreCase("0,0"))
            {
                locationSetting = new locationSensor();
                locationSetting.setlocationSensor(this);
                locationSetting.requestUserLocation();
                locationSetting.API_GetLoc(myMissionInfo.getMissionNo());
            }
            fragmentTabHost.addTab(
                    fragmentTabHost.newTabSpec("tab1").setIndicator(getText(R.string.tab_events).toString()),
                    MissioninfoWebPage.class, null);

            fragmentTabHost.addTab(
                    fragmentTabHost.newTabSpec("tab2").setIndicator(getText(R.string.tab_status).toString()),
                    MissioninfoStatusPage.class, null);

            // A non-group mission gets a ranking tab only if the request in API_GetGroupinfo
            // returns groups.
            if (myMissionInfo.isGrouptype()) {
                fragmentTabHost.addTab(
                        fragmentTabHost.newTabSpec("tab4").setIndicator(getText(R.string.tab_ranking).toString()),
                        MissioninfoGroupRankingPage.class, null);
            } else {
                API_GetGroupinfo(myMissionInfo.getMissionNo());
            }
            updateTab(fragmentTabHost);
            fragmentTabHost.setOnTabChangedListener(listener);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts {"missionNo": n} to the api_getgroup URL on a new thread and reads the "dataList"
     * field of the JSON reply. Network or JSON errors are printed, and no ranking tab is added.
     */
    public void API_GetGroupinfo(final int missionNo) {

        Runnable run = new Runnable() {
            @Override
            public void run() {
                String urlApi = getText(R.string.api_getgroup).toString();

                HashMap param = new HashMap();
                param.put("missionNo", missionNo);
                String postData = new Gson().toJson(param);

                String response = "";
                Bundle bundle = new Bundle();
                try {
                    response = HttpUtile.getHtmlByPost(urlApi, postData);
                    JSONObject jobject = new JSONObject(response);
                    String data = jobject.getString("dataList");
                    // JSONObject.getString turns a JSON null into the string "null", so this check
                    // skips missions that have no groups.
                    if (!data.equalsIgnoreCase("null")) {
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        Type listType = new TypeToken<List<GroupInfo>>() {
                        }.getType();

                        List<GroupInfo> relist = gson.fromJson(data, listType);

                        for(GroupInfo itemGroup :  relist){
                            arrayList_teams.add(itemGroup.getGroupName());
                        }
                        // The bundle is empty; the message only signals mhandl to add the ranking
                        // tab.
                        Message msg = new Message();
                        msg.setData(bundle);
                        mhandl.sendMessage(msg);
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        };
        Thread thread = new Thread(run);
        thread.start();
    }

    private void findview()
    {
        // setup must come before any addTab, and the tab fragments are placed in the view with id
        // realtabcontent.
        fragmentTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost) ;
        fragmentTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
    }
    /**
     * Parses the walking data stored as JSON under the key held in R.string.walkinginfo; if
     * nothing is stored, Gson receives null and returns null.
     */
    public WalkingInfo getWalkinginfo()
    {
        String temp = outputData_String(getText(R.string.walkinginfo).toString());
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        return gson.fromJson(temp, WalkingInfo.class);
    }
    /**
     * Sets the title text, makes back finish the activity and wires the forum button, which starts
     * hidden until init decides to show it.
     */
    private void Actionbar(String titleBar){

        Button btnBack = (Button) findViewById(R.id.btn_back);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(titleBar);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnForum = (Button) findViewById(R.id.btn_forum);
        btnForum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toForum();
            }
        });
        btnForum.setVisibility(View.GONE);
    }
    /**
     * Returns null when no token has been saved.
     */
    public String getToken()
    {
        SharedPreferences sharedPreferencesAccount = getSharedPreferences("loc_data", Context.MODE_PRIVATE);

        return sharedPreferencesAccount.getString("token",null);
    }
    /**
     * Parses the stored "account" JSON; returns null when no account is saved, because Gson
     * returns null for a null string.
     */
    public Account getHost(){
        SharedPreferences sharedPreferencesAccount = getSharedPreferences("loc_data", Context.MODE_PRIVATE);

        String compressdata = sharedPreferencesAccount.getString("account",null);
        return new Gson().fromJson(compressdata, Account.class);
    }
    /**
     * Each tab title is set to size 13; the current tab is opaque white and the others are white
     * with alpha 100 out of 255.
     */
    private void updateTab(TabHost tabHost) {
        for(int i=0; i< tabHost.getTabWidget().getChildCount(); i++) { TextView txt =
                (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            txt.setTextSize(13);
            if(tabHost.getCurrentTab() == i) {
                // for selected tab
                txt.setTextColor(Color.WHITE);
            } else {
                // for unselected tab
                txt.setTextColor(Color.argb(100,255,255,255));
            }
        }
    }
    /**
     * Returns null when the key is absent.
     */
    private String outputData_String(String output_key)
    {
        SharedPreferences sharedPreferencesAccount = getSharedPreferences("loc_data", Context.MODE_PRIVATE);
        return sharedPreferencesAccount.getString(output_key,null);
    }
    /**
     * Sets up the ImageLoader singleton with RGB_565, sampled and memory/disc-cached image
     * options, which the adapter later reuses. It binds the dialog's index label and list to the
     * lv and tvIndex fields, then starts the achievement fetch.
     */
    public void Dialog_upload_history(){
        final Dialog dialog = new Dialog(this, R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.list_only_activity);
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory()
                .cacheOnDisc()
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();
        imageLoader.init(config);
        Button btn_back = (Button)dialog.findViewById(R.id.btn_back);
        tvIndex = (TextView)dialog.findViewById(R.id.tvIndex);
        lv = (ListView)dialog.findViewById(R.id.listView);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        // Runs only after lv and tvIndex are assigned, because mHandler_achievement writes to
        // both.
        GetAchievementList();
        dialog.show();
    }

    //==============================================================================api

    private void GetAchievementList(){
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                HashMap param = new HashMap();
                param.put("accountSerialNo", getHost().getSerialNo());
                param.put("missionNo", myMissionInfo.getMissionNo());
                String urlApi = getText(R.string.api_getachievebymsidanduid).toString();
                String postData = new Gson().toJson(param);
                String response;
                try {
                    response = HttpUtile.getHtmlByPost(urlApi, postData);
                    JSONObject jobject = new JSONObject(response);
                    String data = jobject.getString("dataList");
                    // If dataList is JSON null, getString has already produced "null", which the
                    // handler treats as no records.
                    if(response!=null){
                        bundle.putString("response", data);
                    }else{
                        bundle.putString("response", "null");
                    }
                    Message msg = new Message();
                    msg.setData(bundle);
                    mHandler_achievement.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    bundle.putString("response", "null");
                    Message msg = new Message();
                    msg.setData(bundle);
                    mHandler_achievement.sendMessage(msg);
                }
            }
        };
        Thread thread = new Thread(run);
        thread.start();
    }
    /**
     * Runs on the thread that created the activity. It keeps only achievements of type 4, in
     * server order; for example, types [4, 1, 4] give two rows. Parse errors are logged and leave
     * the list as it was.
     */
    private Handler mHandler_achievement = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String response= msg.getData().getString("response");
            if(response.equalsIgnoreCase("null")){
                tvIndex.setText(R.string.label_no_record);
            }else{
                try{
                    achievelist = new ArrayList();
                    Type listType = new TypeToken<List<Achievements>>() {
                    }.getType();
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    List<Achievements> relist = gson.fromJson(response, listType);
                    int i = 0;
                    for(Achievements itemss : relist) {
                        if (itemss.getType() == 4) {
                            // i always equals achievelist.size() here, so this adds at the end of
                            // the list.
                            achievelist.add(i, itemss);
                            i++;
                        }
                    }
                    // The empty adapter is still attached below, so the list stays blank under the
                    // no-record label.
                    if(achievelist.size() == 0){
                        tvIndex.setText(R.string.label_no_record);
                    }

                    news_Adapter adapter = new news_Adapter();
                    adapter.setGroup(achievelist);
                    lv.setAdapter(adapter);
                }catch (Exception e){
                    Log.d("note","fail");
                    System.out.println(e.getMessage());
                }
            }
        }
    };
    /**
     * Replaced with a new list on each parsed response before it is handed to a fresh adapter.
     */
    private ArrayList achievelist = new ArrayList();
    /**
     * Reuses row views through a ViewHolder stored in each row's tag, and fills every row from the
     * Achievements at that position.
     */
    class news_Adapter extends BaseAdapter {
        private ArrayList<Achievements> list;
        private ImageLoadingListener animateFirstListener2 = new AnimateFirstDisplayListener2();


        /**
         * Must be called before the adapter is attached, since getCount and getView read this
         * list.
         */
        public void setGroup(ArrayList list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        /**
         * Returns the position itself, not the Achievements object.
         */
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
            ViewHolder v = null;

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_uploadhistory, parent, false);
                v = new ViewHolder();
                v.image = (ImageView) convertView.findViewById(R.id.image);
                v.status = (TextView) convertView.findViewById(R.id.status);
                v.date = (TextView) convertView.findViewById(R.id.date);
                v.note = (TextView) convertView.findViewById(R.id.note);

                convertView.setTag(v);
            } else {
                v = (ViewHolder) convertView.getTag();
            }

            // A heart value of 9 means uploaded, 2 means failed and shows the server note, and any
            // other value means uploading. Note visibility is set in every branch, because a
            // recycled row may still show a note from its previous item.
            if(list.get(position).getHeart() == 9){
                v.status.setText(R.string.cont_uploaded);
                v.note.setVisibility(View.GONE);
            }else if(list.get(position).getHeart() == 2){
                v.status.setText(R.string.cont_uploaderr);
                v.note.setText(list.get(position).getNote());
                v.note.setVisibility(View.VISIBLE);
            }else{
                v.status.setText(R.string.cont_uploading);
                v.note.setVisibility(View.GONE);
            }

            // The date comes from the times value of the achievement's id, formatted by
            // GMTTransfer.
            v.date.setText(new GMTTransfer().showDatewithyyyymmdd(list.get(position).getId().getTimes()));

            // Uses the options built in Dialog_upload_history, plus a listener that animates an
            // image the first time it is shown.
            imageLoader.displayImage(list.get(position).getImageUrl(), v.image, options, animateFirstListener2);

            return convertView;
        }

        public void setImg(HashMap map)
        {

        }

        private class ViewHolder {
            public ImageView image;
            public TextView status, date, note;
        }
    }
    /**
     * Shows a short toast for a string resource id.
     */
    private void show_info(int msg)
    {
       Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
    }
    /**
     * Serializes the mission back under "data", the same key init reads, and opens the past-date
     * upload screen with it.
     */
    public void toUploaddata(){
        String dataItem = gson.toJson(myMissionInfo);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", dataItem);
        intent.putExtras(bundle);
        intent.setClass(MissioninfoActivity.this, MissioninfoUploadpastDateDataActivity.class);
        startActivity(intent);
    }
    /**
     * Passes the mission to the forum screen the same way toUploaddata does; it is reached only
     * through the forum button.
     */
    private void toForum(){
        String dataItem = gson.toJson(myMissionInfo);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", dataItem);
        intent.putExtras(bundle);
        intent.setClass(MissioninfoActivity.this, MissionForumActivity.class);
        startActivity(intent);

    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // locationSetting is set only when init started a sensor, so missions at "0,0" skip this.
        if(locationSetting!=null)
        {
            locationSetting.stop();
        }
    }

}
