/*
 * Shows the missions that are still open at the server's current time and opens the chosen one in
 * MissionActivity. onCreate first configures the shared ImageLoader, the list view and the back
 * button. It then starts a worker thread that fetches the server time. Only after that succeeds
 * does a second thread fetch every mission and post the JSON to mHandler_missionNew, which runs on
 * the main thread. The handler filters the missions by end date and holder, fills both missionList
 * and a new adapter, and tapping a row serializes the mission and passes it on together with the
 * raw server-time string.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener4;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class NewMissionListActivity extends AppCompatActivity {
    private ListView lv ;
    private ArrayList missionList;

    private Date sysDate;
    private String sysDate_str;
    DisplayImageOptions options;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Looks up the tapped row in missionList, which the handler fills in the same order as the
     * adapter's list, so a list position maps to the same mission.
     */
    private AdapterView.OnItemClickListener listener =new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Mission mission = (Mission)missionList.get(position);
            // Uses the same date pattern that handleMessage parsed with, so MissionActivity can
            // read the dates back from the JSON.
            Gson gson= new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd HH:mm:ss")
                    .create();
            String data = gson.toJson(mission);
            toMissionActivity(data,sysDate_str);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // findView must run before init, because the handler later calls lv.setAdapter and the
        // adapter draws images with options; both are assigned there.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_only_activity);
        getSupportActionBar().hide();
        findView();
        Actionbar();
        init();
    }

    /**
     * Rebuilds the stored Account from the JSON kept under "account"; outputData_String returns
     * null when that key was never written.
     */
    private Account getHost(){
        Gson gson= new Gson();
        String account =  outputData_String("account");
        return gson.fromJson(account,Account.class);
    }

    /**
     * Reads a string from the private "loc_data" preferences file, returning null as the default
     * when the key is absent.
     */
    private String outputData_String(String _key){
        SharedPreferences share;
        share = getSharedPreferences("loc_data", MODE_PRIVATE);
        String data = share.getString(_key,null);
        return data;
    }

    private void init(){
        // missionList is created before the fetch starts, so the handler can append to it and the
        // click listener never sees a null list.
        missionList =  new ArrayList();
        API_getTime();

    }

    private void findView(){
        // RGB_565 stores two bytes per pixel instead of four, and IN_SAMPLE_INT downsamples large
        // images by a whole-number factor to save memory.
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory()
                .cacheOnDisc()
                .build();

        ImageLoaderConfiguration dconfig = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();
        // Initializes the process-wide ImageLoader singleton with these defaults and a
        // weak-reference memory cache that serves requests in FIFO order.
        imageLoader.init(dconfig);
        RelativeLayout rl = (RelativeLayout)findViewById(R.id.rlbg);
        rl.setBackgroundColor(Color.WHITE);

        lv = (ListView)findViewById(R.id.listView);
        lv.setOnItemClickListener(listener);
    }
    private void Actionbar(){
        Button back = (Button)findViewById(R.id.btn_back);
        TextView title = (TextView)findViewById(R.id.tv_title);
        title.setText(R.string.title_mission);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    /**
     * Fetches the server time, then loads the mission list.
     **/
    private void API_getTime(){
        // Network calls run on a separate thread because Android throws
        // NetworkOnMainThreadException for network access on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                Date date = null;
                String urlstr = getText(R.string.api_sys_time).toString();
                try {
                    String strRet;
                    strRet = HttpUtile.getHtmlByPost(urlstr,"");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    JSONObject jObj = new JSONObject(strRet);
                    // The raw string is kept for the intent extra, and the parsed Date is kept for
                    // comparing end dates in the handler.
                    sysDate_str = jObj.getString("date");
                    date = sdf.parse(sysDate_str);
                    sysDate = date;
                    // Chaining the mission load here ensures sysDate is set before the handler
                    // reads it. Any network, JSON or date-parse failure skips the load, and the
                    // list stays empty.
                    API_GetMissionNew();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Loads all missions and passes the "dataList" JSON to mHandler_missionNew.
     **/
    private void API_GetMissionNew(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();

                String urlstr = getText(R.string.api_getallMission).toString();
                try {
                    String strRet;
                    strRet = HttpUtile.getHtmlByPost(urlstr,"");
                    JSONObject jObj = new JSONObject(strRet);
                    // Only the "dataList" array text travels on, as a Bundle string, so the JSON
                    // is parsed on the main thread.
                    String dataList = jObj.getString("dataList");
                    if(strRet != null){
                        bundle.putString("response",dataList);
                        Message message = new Message();
                        message.setData(bundle);
                        // The handler was created with the activity on the main thread and is
                        // bound to that Looper, so handleMessage can safely touch lv.
                        mHandler_missionNew.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    //API狀態
    private Handler mHandler_missionNew = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String response = msg.getData().getString("response");
            // A JSON null under "dataList" comes back from getString as the text "null", so
            // parsing is skipped in that case.
            if(!response.equalsIgnoreCase("null")){
                try {
                    ArrayList mission = new ArrayList();
                    Gson gson= new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd HH:mm:ss")
                            .create();
                    List<Mission> missions = gson.fromJson(response,new TypeToken<List<Mission>>(){}.getType());
                    for (Mission m:missions){
                        // Keeps a mission unless the server time is after its end date, so a
                        // mission ending exactly at the server time is still shown.
                        if(!sysDate.after(m.getEndDate())){
                            if(m.getHolderSerialNo() != 1){
                                // Both lists receive the same missions in the same order, keeping
                                // adapter positions and click positions aligned.
                                mission.add(m);
                                missionList.add(m);
                            }
                        }
                    }

                    // A fresh adapter is built for each response. Its mission list must be set
                    // before setAdapter, because getCount reads it immediately.
                    missionAdapter a = new missionAdapter();
                    a.setNowDate(sysDate);
                    a.setMission(mission);
                    lv.setAdapter(a);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    };
    /**
     * Binds the filtered missions to list_mission rows, each showing the title, join count, date
     * range and a banner image.
     */
    class missionAdapter extends BaseAdapter{
        private ArrayList mission ;
        private Date     NowDate ;
        public void setMission(ArrayList mission) {
            this.mission = mission;
        }
        public void setNowDate(Date NowDate) {
            this.NowDate = NowDate;
        }
        @Override
        public int getCount() {
            return mission.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
        public void setImg(HashMap img){
        }
        @Override
        public View getView(int position, View convertView, ViewGroup viewgroup) {
            ViewHolder holder;
            // Row views are inflated once and their children cached in a ViewHolder tag, so
            // recycled rows skip the findViewById calls.
            if(convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_mission, viewgroup, false);
                holder = new ViewHolder();
                holder.name     = (TextView)  convertView.findViewById(R.id.text);//標題
                holder.count    = (TextView)  convertView.findViewById(R.id.count);
                holder.date     = (TextView)  convertView.findViewById(R.id.text2);
                holder.image    = (ImageView) convertView.findViewById(R.id.image);
                // Sizes the banner to the full screen width and caps its height at 37% of it. For
                // example, a 1080 px screen gives 1080 * 0.37 = 399.6, which the int cast
                // truncates to 399 px.
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                ViewGroup.LayoutParams para = holder.image.getLayoutParams();
                para.width = width;
                para.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.image.setLayoutParams(para);
                holder.image.setMaxWidth(width);
                holder.image.setMaxHeight((int)(width*0.37));

                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            Mission p = (Mission) mission.get(position);
            holder.count.setText(getText(R.string.label_joins).toString()+" : "+p.getCount());
            holder.name.setText(p.getMissionName());
            holder.date.setText(p.showStarttoEnd());
            // Loads the image asynchronously into the recycled ImageView, and the listener handles
            // the first-display effect.
            imageLoader.displayImage(p.getMissionImageUrl(), holder.image, options, animateFirstListener);
            return convertView;
        }
        private class ViewHolder {
            public TextView name;
            public TextView date;
            public TextView count;
            public ImageView image;
        }
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener4();
    }

    /**
     * Hands the mission JSON under "data" and the server-time text under "date" to
     * MissionActivity.
     */
    private void toMissionActivity(String data,String date){
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data",data);
        bundle.putString("date",date);
        intent.putExtras(bundle);
        intent.setClass(this,MissionActivity.class);
        startActivity(intent);
    }
}
