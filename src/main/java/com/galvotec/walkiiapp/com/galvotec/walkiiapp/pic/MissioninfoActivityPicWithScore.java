/*
 * Shows one mission, parsed from the "data" intent extra as JSON, in a FragmentTabHost that starts
 * with an events tab and a status tab. A ranking tab is added only after a background POST for the
 * mission's groups returns a dataList other than "null". Network calls run on plain threads and
 * hand their results to Handlers, which change views on the main thread. A full-screen dialog
 * lists upload history: it configures the shared image loader, then fetches this account's
 * achievements for the mission and shows those of type 4. findview must run before init, because
 * init adds tabs to the host that findview sets up.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.pic;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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

import androidx.core.app.ActivityCompat;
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
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;
import com.galvotec.walkiiapp.com.runii.walkii.bean.GroupInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.WalkingInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissioninfoActivityPicWithScore extends BaseActivity {
    /**
     * Shares the date pattern used by the other parsers in this class, so MyMissionInfo dates in
     * the intent JSON must use "yyyy-MM-dd HH:mm:ss".
     */
    Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    public MyMissionInfo myMissionInfo;
    GMTTransfer gmt_tool = new GMTTransfer();

    public MissioninfoActivityPicExerciseWeb mMissioninfoActivityPicExerciseWeb = new MissioninfoActivityPicExerciseWeb();

    public ArrayList<String> arrayList_teams = new ArrayList<String>();
    private FragmentTabHost fragmentTabHost;
    /**
     * Runs on every tab switch so the shared styler can restyle the tabs for the new selection.
     */
    private TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {

        @Override
        public void onTabChanged(String tabId) {
            fragmentTabHost.setCurrentTabByTag(tabId);
            updateTab(fragmentTabHost);
        }

    };

    /**
     * Created on the main thread while the activity is built, so its messages are handled there
     * even when they are sent from the group-lookup thread. Only the arrival of a message matters;
     * its data is not read.
     */
    private Handler mhandl = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The group lookup may finish after the user has left, and adding a tab to a destroyed
            // activity's host must be avoided.
            if (isDestroyed()) return;


            // Added after tab1 and tab2, so the ranking tab always sits last.
            fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab3").setIndicator(getText(R.string.tab_ranking).toString()), MissioninfoActivityPicWithScoreRanktab.class, null);
            updateTab(fragmentTabHost);
            fragmentTabHost.setOnTabChangedListener(listener);


        }
    };


    ListView lv;
    ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
    DisplayImageOptions options;
    private TextView tvIndex;
    /**
     * Receives the achievement lookup result from GetAchievementList's thread and fills the
     * dialog's list on the main thread.
     */
    private Handler mHandler_achievement = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String responseresult = msg.getData().getString("response");


            // org.json's getString turns a JSON null into the text "null", and the worker also
            // sends "null" on any failure, so both cases end here.
            if (responseresult.equalsIgnoreCase("null")) {
                //沒有紀錄
                tvIndex.setText(R.string.label_no_record);
            } else {

                try {

                    ArrayList<Achievements> mylist = new ArrayList<Achievements>();

                    GsonBuilder gsonb = new GsonBuilder();
                    gsonb.setDateFormat("yyyy-MM-dd HH:mm:ss");
                    Gson mgson = gsonb.create();
                    List<Achievements> serverGetproperties = mgson.fromJson(responseresult, new TypeToken<List<Achievements>>() {
                    }.getType());
                    // Inserting at index i and then incrementing i appends, so the filtered list
                    // keeps the server's order; for example, types [4, 1, 4] give two items in
                    // their original order.
                    int i = 0;
                    for (Achievements achievements : serverGetproperties) {
                        if (achievements.getType() == 4) {
                            mylist.add(i, achievements);
                            i++;
                        }
                    }

                    // An empty result still builds and sets an empty adapter below, so the list is
                    // cleared while the label shows no record.
                    if (mylist.size() == 0) {
                        tvIndex.setText(R.string.label_no_record);
                    }
                    news_Adapter adapter = new news_Adapter();
                    adapter.setGroup(mylist);
                    lv.setAdapter(adapter);


                } catch (Exception ex) {
                    // A parse failure only prints the message; the list and label keep whatever
                    // they showed before.
                    System.out.println(ex.getMessage());
                }
            }


        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.missioninfo_activity);
        // The default action bar is hidden because Actionbar fills the layout's own title and back
        // button.
        getSupportActionBar().hide();
        findview();
        init();
        verifyStoragePermissions(this);
    }


    /**
     * Both storage permissions are requested together, even though only the read permission is
     * checked.
     */
    private static String[] PERMISSIONS_STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * 检查存储权限，如果没有则请求权限，有则什么都不干
     * @param activity
     */
    private static void verifyStoragePermissions(Activity activity) {
        // Requests the permissions with request code 1 when read access is missing; when it is
        // already granted, nothing happens.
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init() {
        Intent mIntent = getIntent();
        Bundle mBundle = mIntent.getExtras();
        // Holds the mission as JSON; any parse or lookup error below is caught, leaving the screen
        // with whatever tabs were added before the failure.
        String inputdata = mBundle.getString("data");
        try {
             myMissionInfo = gson.fromJson(inputdata, MyMissionInfo.class);
            SimpleDateFormat tr_date = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");


            Actionbar(myMissionInfo.getMissionName());

            fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab1").setIndicator(getText(R.string.tab_events).toString()), MissioninfoActivityPicWithScoreWebtab.class, null);
            fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab2").setIndicator(getText(R.string.tab_status).toString()), MissioninfoActivityPicWithScorePictab.class, null);


            // Starts the background group lookup whose handler later adds the ranking tab.
            API_GetGroupinfo(myMissionInfo.getMissionNo());

            // Styles the first two tabs now; mhandl styles again after adding the third.
            updateTab(fragmentTabHost);
            fragmentTabHost.setOnTabChangedListener(listener);

        } catch (Exception e) {
            e.printStackTrace();


        }
    }


    private void findview() {

        fragmentTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before any addTab; R.id.realtabcontent is the container where the tab
        // fragments are placed.
        fragmentTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

    }


    /**
     * Parses the walking info JSON stored locally under the key named by R.string.walkinginfo;
     * when the key is missing, the stored value is null and Gson returns null for it.
     */
    public WalkingInfo getWalkinginfo() {
        GsonBuilder gsonb = new GsonBuilder();
        gsonb.setDateFormat("yyyy-MM-dd HH:mm:ss");
        Gson mgson = gsonb.create();
        WalkingInfo walking_localdata = mgson.fromJson(outputData_String(getText(R.string.walkinginfo).toString()), WalkingInfo.class);
        return walking_localdata;
    }


    private void Actionbar(String Title) {
        Button btn_back = (Button) findViewById(R.id.btn_back);
        TextView tv = (TextView) findViewById(R.id.tv_title);
        tv.setText(Title);
        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                finish();

            }
        });
    }

    /**
     * These public getters give the token, the signed-in account and the walking info through the
     * shared helpers.
     */
    public String getToken() {
        return tokenHandler.getToke(this);

    }

    public Account getHost() {
        return UserDataHandler.getAccountData(this);
    }

    /**
     * The tab appearance is left entirely to MissionTabStyler; this is called after tabs are added
     * and on each tab change.
     */
    private void updateTab(final TabHost tabhost) {

        MissionTabStyler.apply(tabhost);
    }


    private String outputData_String(String keyname) {
        String strValue = null;
        // Reads from the private "loc_data" preferences and returns null when the key is absent.
        SharedPreferences settings = this.getSharedPreferences("loc_data", MODE_PRIVATE);
        strValue = settings.getString(keyname, null);
        return strValue;
    }

    //取得繞境小隊
    private void API_GetGroupinfo(final int missionNo) {
        // Posts {"missionNo": n} to the group API URL from resources, off the main thread.
        new Thread(new Runnable() {

            @Override
            public void run() {//繞境小隊取得

                String urlString = getText(R.string.api_getgroup).toString();
                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                hashMap.put("missionNo", missionNo);


                Gson mson = new Gson();
                String json = mson.toJson(hashMap);

                Bundle data = new Bundle();


                try {

                    String response = HttpUtile.getHtmlByPost(urlString, json);
                    JSONObject jObject = new JSONObject(response);

                    String responseresult = jObject.getString("dataList");
                    // A "null" dataList sends no message, so the ranking tab is never added.
                    if (responseresult.equalsIgnoreCase("null")) {
                        //沒有紀錄

                    } else {
                        GsonBuilder gsonb = new GsonBuilder();
                        gsonb.setDateFormat("yyyy-MM-dd HH:mm:ss");
                        Gson mgson = gsonb.create();

                        ArrayList<GroupInfo> serverGetproperties = mgson.fromJson(responseresult, new TypeToken<List<GroupInfo>>() {
                        }.getType());

                        // The bundle is empty; the handler treats the message only as a signal
                        // that groups exist.
                        Message msg = new Message();
                        msg.setData(data);

                        mhandl.sendMessage(msg);
                    }


                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    public void Dialog_upload_history() {
        final Dialog dialog = new Dialog(this, R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.list_only_activity);
        // Sets the options field that the adapter's displayImage call uses, so this must run
        // before the list gets items; images are held in memory and on disk as RGB_565.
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
        // The shared ImageLoader singleton is configured each time this dialog opens.
        imageLoader.init(config);


        Button btn_back = (Button) dialog.findViewById(R.id.btn_back);
        // tvIndex and lv point at this dialog's views, so mHandler_achievement writes into the
        // most recently opened dialog.
        tvIndex = (TextView) dialog.findViewById(R.id.tvIndex);
        lv = (ListView) dialog.findViewById(R.id.listView);
        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // The fetch starts before the dialog is shown; its result arrives later through
        // mHandler_achievement.
        GetAchievementList();
        dialog.show();
    }


    private void GetAchievementList() {
        new Thread(new Runnable() {

            @Override
            public void run() {//取得成就

                Bundle data = new Bundle();

                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                // The body pairs the signed-in account's serial number with the current mission
                // number, so myMissionInfo must already be parsed by init.
                hashMap.put("accountSerialNo", getHost().getSerialNo());
                hashMap.put("missionNo", myMissionInfo.getMissionNo());

                String urlString = getText(R.string.api_getachievebymsidanduid).toString();
                Gson mson = new Gson();
                String json = mson.toJson(hashMap);

                try {

                    String response = HttpUtile.getHtmlByPost(urlString, json);
                    JSONObject jObject = new JSONObject(response);


                    String responseresult = jObject.getString("dataList");


                    if (response != null) {
                        // Passes the raw dataList text on; filtering by type happens in the
                        // handler.
                        data.putString("response", responseresult);
                    } else {
                        data.putString("response", "null");
                    }

                    Message msg = new Message();
                    msg.setData(data);
                    mHandler_achievement.sendMessage(msg);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // On any failure the handler still gets a message with "null", so the dialog
                    // shows the no-record label instead of staying blank.
                    data.putString("response", "null");
                    Message msg = new Message();
                    msg.setData(data);
                    mHandler_achievement.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Holds the achievements built by mHandler_achievement; setGroup must be called before the
     * adapter is attached, since getCount reads the list directly.
     */
    class news_Adapter extends BaseAdapter {

        private ArrayList<Achievements> list;
        private ImageLoadingListener animateFirstListener2 = new AnimateFirstDisplayListener2();


        public void setGroup(ArrayList<Achievements> list) {
            this.list = list;
        }

        public void setImg(HashMap imghash) {
        }


        @Override
        public int getCount() {
            return list.size();
        }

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
            ViewHolder holder;

            // Only a newly inflated row gets a new holder; a reused row brings its holder back
            // through the tag set at the end of this method.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.list_uploadhistory, parent, false);

                holder = new ViewHolder();

                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.status = (TextView) convertView.findViewById(R.id.status);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.note = (TextView) convertView.findViewById(R.id.note);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            // A heart value of 9 shows the uploaded status, 2 shows the error status with the
            // achievement's note made visible, and any other value shows uploading with the note
            // hidden. Each branch sets visibility so that reused rows do not keep a note from an
            // earlier item.
            if (list.get(position).getHeart() == 9) {
                holder.status.setText(R.string.cont_uploaded);
                holder.note.setVisibility(View.GONE);
            } else if (list.get(position).getHeart() == 2) {
                holder.status.setText(R.string.cont_uploaderr);
                holder.note.setText(list.get(position).getNote());
                holder.note.setVisibility(View.VISIBLE);
            } else {
                holder.status.setText(R.string.cont_uploading);
                holder.note.setVisibility(View.GONE);
            }
            // The date comes from the achievement id's times value, formatted by GMTTransfer.
            holder.date.setText(new GMTTransfer().showDatewithyyyymmdd(list.get(position).getId().getTimes()));


            // Loads the image asynchronously with the options set in Dialog_upload_history and the
            // first-display listener.
            imageLoader.displayImage(list.get(position).getImageUrl(), holder.image, options, animateFirstListener2);

            // The tag is set on every call, including for reused rows, so the next reuse finds
            // this holder.
            convertView.setTag(holder);

            return convertView;
        }

        private class ViewHolder {


            public TextView status;
            public TextView date;
            public TextView note;
            public ImageView image;

        }
    }


}
