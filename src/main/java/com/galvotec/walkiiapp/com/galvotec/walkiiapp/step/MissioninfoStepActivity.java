/*
 * Shows one mission's detail screen from the mission JSON passed in the "data" extra: it sets the
 * title bar, asks ServiceTool for upload and group data, shows the forum button only for
 * open-forum missions, and builds the tab pages. Group missions get the team-ranking tab at once;
 * other missions get it later, from a background request whose result reaches the main thread
 * through mhandl. Dialog_upload_history opens a full-screen list of the user's type-4
 * achievements, fetched on a worker thread, handed to mHandler_achievement and drawn by
 * news_Adapter with the shared ImageLoader. The small getters expose the token, the account and
 * values stored in the "loc_data" preferences.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.step;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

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
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.base.MissionTabStyler;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener2;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ServiceTool;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;
import com.galvotec.walkiiapp.com.runii.walkii.bean.GroupInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.WalkingInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.MissioninfoUploadpastDateDataActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.pic.MissionForumActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissioninfoStepActivity extends BaseActivity {

    //android card tab
    private FragmentTabHost fragmentTabHost;

    private TextView tvIndex;
    ListView lv;

    DisplayImageOptions options;

    public ServiceTool serviceTool = null;


    public boolean isSync = false;


    public MissionInfo lastMissionInfo = null;
    private Button btnForum;

    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * The date pattern must match the one used to write the "data" extra, because this instance
     * both parses it in init and re-serializes it for toUploaddata and toForum.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    GMTTransfer gmt_tool = new GMTTransfer();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.missioninfo_activity);
        // The activity builds its own title bar in Actionbar, so the support action bar is hidden.
        getSupportActionBar().hide();
        // findview must run before init, because init adds tabs to the host that findview sets up.
        findview();
        init();

    }


    private int position;

    private void init() {

        final Bundle mBundle;
        String s;
        Intent intent = getIntent();
        mBundle = intent.getExtras();
        s = mBundle.getString("data");
        position = mBundle.getInt("position");
        try {

            // Any parse failure here drops into the catch below, leaving the screen without a
            // title or tabs.
            myMissionInfo = gson.fromJson(s, MyMissionInfo.class);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


            //  actionbar
            Actionbar(myMissionInfo.getMissionName());

            serviceTool = new ServiceTool();
            // Called for every mission, before any tab exists; only the group-specific calls below
            // depend on grouptype.
            serviceTool.API_Uploadbtn(myMissionInfo.getMissionNo(),this);


            //check grouptype
            if(myMissionInfo.isGrouptype()){
                serviceTool.API_GetTeamMaxMembers(myMissionInfo.getMissionNo(),this);
                serviceTool.API_groupChange(myMissionInfo.getMissionNo(),this);
            }


            //check openForum
            if(myMissionInfo.isOpenForum()){
                // Actionbar has already hidden this button, so it becomes visible only for
                // open-forum missions.
                btnForum.setVisibility(View.VISIBLE);
            }


            myMissionInfo.getLoc().equalsIgnoreCase("0,0");

            // The tab tags double as the ids passed to setCurrentTabByTag in the tab-change
            // listener.
            fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab1").setIndicator(getText(R.string.tab_events)
                    .toString()), MissioninfoStepWebPage.class, null);


            //add status tab
            fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab2").setIndicator(getText(R.string.tab_status)
                    .toString()), MissioninfoStatusPage.class, null);

            // Group missions show team ranking immediately; for the others the tab is added by
            // mhandl only if the server reports teams for the mission.
            if (myMissionInfo.isGrouptype()) {
                //add team ranking tab
                fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab4").setIndicator(getText(R.string.tab_teams)
                        .toString()), MissioninfoGroupRankingPage.class, null);

            } else {
                //check is team exist


                API_GetGroupinfo(myMissionInfo.getMissionNo());


            }


            // Styling runs after all synchronous tabs exist; mhandl styles again when it adds its
            // late tab.
            updateTab(fragmentTabHost);

            // The listener restyles on every switch, so the selected and unselected look stays
            // current.
            fragmentTabHost.setOnTabChangedListener(listener);


        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public ArrayList<String> arrayList_teams = new ArrayList<String>();

    /**
     * Posts {"missionNo": n} to the group endpoint on a new thread and reads the "dataList" field.
     * A literal "null" there means no teams, so no message is sent and no team tab appears.
     * Otherwise each group name is appended to arrayList_teams and an empty message wakes mhandl.
     * Network or JSON errors are only printed, which also leaves the tab out.
     */
    public void API_GetGroupinfo(final int missionNo) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                String url = getText(R.string.api_getgroup).toString();
                HashMap data = new HashMap();
                data.put("missionNo", missionNo);
                String jsonStr = new Gson().toJson(data);

                Bundle messageBundle = new Bundle();
                try {
                    String response = HttpUtile.getHtmlByPost(url, jsonStr);

                    String result = "";

                    JSONObject json = new JSONObject(response);
                    result = json.getString("dataList");

                    if (result.equalsIgnoreCase("null")) {


                    } else {
                        ArrayList<GroupInfo> groupInfos;

                        groupInfos = new GsonBuilder()
                                .setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                                .fromJson(result, new TypeToken<List<GroupInfo>>() {
                                }.getType());


                        // Names are appended, not replaced, so a second call adds them again after
                        // the first set.
                        for (GroupInfo groupInfo : groupInfos) {
                            arrayList_teams.add(groupInfo.getGroupName());
                        }


                        // Only the fact that a message arrives matters; the bundle is empty and
                        // mhandl never reads it.
                        Message completed = new Message();
                        completed.setData(messageBundle);
                        mhandl.sendMessage(completed);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Created as a field during activity construction, so it runs on the main thread, where adding
     * tabs is allowed.
     */
    private Handler mhandl = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            //add group ranking tab
            fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab4").setIndicator(getText(R.string.tab_teams)
                    .toString()), MissioninfoGroupRankingPage.class, null);

            updateTab(fragmentTabHost);

            // Set again after the late tab so the restyling listener stays attached.
            fragmentTabHost.setOnTabChangedListener(listener);

        }
    };

    public MyMissionInfo myMissionInfo;


    private void findview() {
        fragmentTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        fragmentTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
    }


    /**
     * Parses the walking record stored under the key named by the walkinginfo string resource.
     * When nothing is stored, outputData_String returns null and Gson returns null for a null
     * string, so callers can get null.
     */
    public WalkingInfo getWalkinginfo() {
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd HH:mm:ss");
        Gson gson = builder.create();
        WalkingInfo walkingInfo = gson.fromJson(outputData_String(getText(R.string.walkinginfo).toString()), WalkingInfo.class); //convert json string to bean
        return walkingInfo;

    }

    public String getPerHourStep() {

        // Returns the raw stored string, or null if the "perhourstep" key was never written.
        return outputData_String("perhourstep");

    }

    /**
     * Besides setting the title, this wires the back and forum buttons and hides the forum button;
     * init relies on that default and shows it only for open-forum missions.
     */
    private void Actionbar(String title) {
        Button backbtn = (Button) findViewById(R.id.btn_back);
        TextView tv = (TextView) findViewById(R.id.tv_title);

        tv.setText(title);

        backbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        btnForum = (Button) findViewById(R.id.btn_forum);

        btnForum.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                toForum();

            }
        });

        btnForum.setVisibility(View.GONE);
    }

    //OnTabChangeListener
    private TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {

        public void onTabChanged(String tabId) {
            // Switches to the tab named by its tag, then restyles all tabs through updateTab.
            fragmentTabHost.setCurrentTabByTag(tabId);
            updateTab(fragmentTabHost);
        }
    };

    public String getToken() {
        return tokenHandler.getToke(this);
    }

    public Account getHost() {
        return UserDataHandler.getAccountData(this);
    }

    private void updateTab(TabHost tabHost) {
        MissionTabStyler.apply(tabHost);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Every stored value read by this activity comes from the private "loc_data" file; a missing
     * key yields null.
     */
    public String outputData_String(String para) {
        SharedPreferences sp = getSharedPreferences("loc_data", Context.MODE_PRIVATE);
        return sp.getString(para, null);
    }








    /**
     * Each call builds a new dialog, reconfigures the shared ImageLoader and starts a new fetch.
     * options is stored in a field because news_Adapter.getView passes it to displayImage. tvIndex
     * and lv are assigned before GetAchievementList starts, so the handler can fill them when the
     * response arrives.
     */
    public void Dialog_upload_history() {

        final Dialog dialog = new Dialog(MissioninfoStepActivity.this, R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.list_only_activity);

        //init Imageloader
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory().cacheOnDisc()
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                this)
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();

        imageLoader.init(config);

        //actionbar
        Button backbtn = (Button) dialog.findViewById(R.id.btn_back);
        tvIndex = (TextView) dialog.findViewById(R.id.tvIndex);


        lv = (ListView) dialog.findViewById(R.id.listView);
        //back button
        backbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();

            }
        });


        // The fetch runs on a worker thread; the dialog is shown right away and the list fills in
        // once mHandler_achievement receives the result.
        GetAchievementList();


        dialog.show();


    }

    /**
     * Receives the "dataList" text from GetAchievementList. The string "null" means no data and
     * only sets the no-record label. Otherwise the JSON array is parsed and only type-4 entries
     * are kept. Parse errors are printed and leave the list unchanged.
     */
    private Handler mHandler_achievement = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);


            Bundle b = msg.getData();
            String response = b.getString("response");

            if (response.equalsIgnoreCase("null")) {
                tvIndex.setText(R.string.label_no_record);


            } else {
                try {
                    // Replaced on every response, so reopening the dialog never mixes old and new
                    // rows.
                    achievelist = new ArrayList<Achievements>();

                    Gson gson = null;

                    gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();


                    List<Achievements> achievementslist = gson.fromJson(response, new TypeToken<List<Achievements>>() {
                    }.getType());


                    //filter type == 4
                    int i =0;
                    // i always equals the count kept so far, so add(i, ...) appends in server
                    // order; for types [4, 1, 4] the list holds the two type-4 entries at indexes
                    // 0 and 1.
                    for(Achievements achievements: achievementslist){

                        if(achievements.getType() == 4){
                            achievelist.add(i,achievements);

                            i++;
                        }


                    }


                    // The label marks an empty result, but the adapter is still set, so the list
                    // simply shows no rows.
                    if (achievelist.size() == 0) {
                        tvIndex.setText(R.string.label_no_record);


                    }


                    news_Adapter adapter = new news_Adapter(); // 連結接Adatper

                    adapter.setGroup(achievelist);
                    lv.setAdapter(adapter);


                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }

            }


        }
    };

    /**
     * Posts the account serial number and mission number as JSON, then forwards the "dataList"
     * text to mHandler_achievement. A JSON null in dataList arrives as the string "null", which
     * the handler treats as no record. Exceptions are printed and no message is sent, so the
     * dialog keeps its initial state.
     */
    private void GetAchievementList() {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                Bundle messageBundle = new Bundle();
                HashMap data = new HashMap();
                // getHost reads the stored account here on the worker thread; the request body
                // needs its serial number.
                data.put("accountSerialNo", getHost().getSerialNo());
                data.put("missionNo", myMissionInfo.getMissionNo());

                String url = getText(R.string.api_getachievebymsidanduid).toString();
                Gson gson = new Gson();
                String jsonStr = gson.toJson(data);
                try {
                    String response = HttpUtile.getHtmlByPost(url, jsonStr);
                    String result = "";

                    JSONObject json = new JSONObject(response);
                    result = json.getString("dataList");

                    if (response != null)
                        messageBundle.putString("response", result);
                    else
                        messageBundle.putString("response", "null");
                    Message completed = new Message();
                    completed.setData(messageBundle);
                    mHandler_achievement.sendMessage(completed);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();

    }


    private void show_info(int id) {
        // Takes a string resource id, not text, and shows it as a short toast.
        Toast t = Toast.makeText(this, id, Toast.LENGTH_SHORT);
        t.show();

    }


    /**
     * Raw type; it holds Achievements objects, which is what news_Adapter.setGroup expects.
     */
    private ArrayList achievelist = new ArrayList();

    /**
     * Passes the current mission on as JSON under the same "data" key this activity reads, so the
     * next screen can parse it the same way.
     */
    public void toUploaddata(){
        String json = gson.toJson(myMissionInfo);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", json);
        intent.putExtras(bundle);
        intent.setClass(this, MissioninfoUploadpastDateDataActivity.class);
        startActivity(intent);

    }

    /**
     * Same hand-off as toUploaddata, but opens the mission forum screen.
     */
    private void toForum(){
        String json = gson.toJson(myMissionInfo);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", json);
        intent.putExtras(bundle);
        intent.setClass(this, MissionForumActivity.class);
        startActivity(intent);

    }


    /**
     * Draws one upload-history row per achievement. setGroup must be called before the adapter is
     * attached, because getCount reads the list directly.
     */
    class news_Adapter extends BaseAdapter {
        private ArrayList<Achievements> list;
        private ImageLoadingListener animateFirstListener2 = new AnimateFirstDisplayListener2();

        public void setGroup(ArrayList list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        // 回傳指定物件
        @Override
        public Object getItem(int position) {
            return position;
        }

        // 回傳view id
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The ViewHolder cached in the row's tag avoids repeating findViewById when the
            // ListView recycles a row.
            ViewHolder holder;

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_uploadhistory, parent, false);
                holder = new ViewHolder();
                // 對holder進行處理
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.status = (TextView) convertView.findViewById(R.id.status);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.note = (TextView) convertView.findViewById(R.id.note);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // 對view進行處理

            // 9: uploaded, 2: upload error, otherwise uploading
            if (list.get(position).getHeart() == 9) {

                holder.status.setText(R.string.cont_uploaded);
                // Each branch sets note visibility explicitly, because a recycled row may still
                // show the note from an earlier error row.
                holder.note.setVisibility(View.GONE);
            } else if (list.get(position).getHeart() == 2) {
                holder.status.setText(R.string.cont_uploaderr);
                holder.note.setText(list.get(position).getNote());
                holder.note.setVisibility(View.VISIBLE);
            } else {
                holder.status.setText(R.string.cont_uploading);
                holder.note.setVisibility(View.GONE);
            }
            GMTTransfer gmt_tool = new GMTTransfer();
            // The row date comes from the achievement id's time value, formatted by GMTTransfer.
            holder.date.setText(gmt_tool.showDatewithyyyymmdd(list.get(position).getId().getTimes()));


            // options is the field set in Dialog_upload_history, so the dialog must be built
            // before any row is drawn.
            imageLoader.displayImage(list.get(position).getImageUrl(), holder.image, options, animateFirstListener2);
            return convertView;
        }

        public void setImg(HashMap img) {
        }

        private class ViewHolder {
            public ImageView image;
            public TextView status;
            public TextView date;
            public TextView note;
        }

    }



}
