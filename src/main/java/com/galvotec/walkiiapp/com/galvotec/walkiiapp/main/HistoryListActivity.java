/*
 * Shows a list of missions that have already ended, judged against a date fetched from the server
 * rather than the device clock. onCreate sets up the image loader and list view, then init reads
 * the "vendorno" extra and starts a background thread that fetches the server date. That thread
 * then starts one of two mission requests, each on its own thread, and hands the response's
 * "dataList" text to a Handler through a Message Bundle. The handler parses the missions, keeps
 * only the ended ones, and installs a new missionAdapter. The fields sysDate and missionList are
 * written on the network or handler side and read later by the handlers and the click listener.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class HistoryListActivity extends AppCompatActivity {
    DisplayImageOptions options;
    ImageLoader imageLoader = ImageLoader.getInstance();

    private ListView lv;
    /**
     * Every mission that passed a handler's filter is appended here in display order, so the click
     * listener can index it by list position.
     */
    private ArrayList missionList;
    private String sysDate_str;
    private Date sysDate;
    /**
     * Zero selects the request for all missions; any other value is sent as holderSerialNo to the
     * per-holder request.
     */
    private int vendorno=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.list_only_activity);
        getSupportActionBar().hide();
        findView();
        Actionbar();
        init();
    }
    /**
     * Reads the JSON stored under "account" in the "loc_data" preferences and maps it onto an
     * Account with Gson.
     */
    private Account getHost(){
        String host = outputData_String("account");
        Gson gson = new Gson();
        Account account = gson.fromJson(host, Account.class);

        return account;
    }

    /**
     * Returns null when the key has never been stored.
     */
    private String outputData_String(String key) {
        String output = null;
        SharedPreferences pref = getSharedPreferences("loc_data", MODE_PRIVATE);
        output = pref.getString(key, null);
        return output;
    }

    private void init(){
        // getInt yields 0 when the extra is absent, which selects the all-missions request.
        vendorno= getIntent().getExtras().getInt("vendorno");
        missionList=new ArrayList();
        API_getTime();
    }

    private void findView() {

        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, and images are cached both in
        // memory and on disc.
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory()
                .cacheOnDisc()
                .build();
        // These options become the loader defaults; the weak memory cache lets the garbage
        // collector reclaim bitmaps, and FIFO loads images in request order.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();
        imageLoader.init(config);

        RelativeLayout rl=(RelativeLayout)findViewById(R.id.rlbg);
        rl.setBackgroundColor(Color.WHITE);

        lv = (ListView) findViewById(R.id.listView);
        lv.setOnItemClickListener(listener);
    }

    private void Actionbar(){
        Button btn_back = (Button) findViewById(R.id.btn_back);
        final TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(R.string.title_history_mission);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    // Fetches the server time first, then loads the missions that ended before it
    private void API_getTime() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle b = new Bundle();

                String url = getText(R.string.api_sys_time).toString();
                String response = "";
                try {
                    response = HttpUtile.getHtmlByPost(url,"");
                    // The pattern must match the server's "date" text exactly; if parsing or the
                    // request fails, the exception is caught and no mission request starts, so the
                    // list stays empty.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    JSONObject sys = new JSONObject(response);
                    sysDate_str=sys.getString("date");
                    Date date = format.parse(sysDate_str);
                    // sysDate is set before either mission request starts, because both handlers
                    // compare end dates against it.
                    sysDate=date;


                   if(vendorno==0)
                    API_GetMissionNew();
                   else
                    API_GetMissionNew2();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        t.start();
    }

    private void API_GetMissionNew2() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle b = new Bundle();
                // The body is a one-entry JSON object, for example vendorno 5 gives
                // {"holderSerialNo":5}.
                String url = getText(R.string.api_getmissionby_holderaccount).toString();
                String response;
                Gson gson=new Gson();
                HashMap data=new HashMap();

                data.put("holderSerialNo",vendorno);

                String jsonbody= gson.toJson(data);
                try {
                    response = HttpUtile.getHtmlByPost(url,jsonbody);
                    JSONObject jsonString = new JSONObject(response);
                    // A missing "dataList" key throws and is caught; a JSON null value comes back
                    // as the text "null", which the handler checks for.
                    String str = jsonString.getString("dataList");
                    if (response != null) {
                        b.putString("response", str);
                        // The handler was created on the UI thread, so its handleMessage runs
                        // there and may touch the ListView.
                        Message msg = new Message();
                        msg.setData(b);
                        mHandler_missionNew2.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        t.start();
    }
    private void API_GetMissionNew() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle b = new Bundle();
                String url = getText(R.string.api_getallMission).toString();
                String response;
                try {
                    response = HttpUtile.getHtmlByPost(url,"");
                    JSONObject jsonString = new JSONObject(response);
                    String str = jsonString.getString("dataList");
                    if (response != null) {
                        b.putString("response", str);
                        Message msg = new Message();
                        msg.setData(b);
                        mHandler_missionNew.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        t.start();
    }
    private Handler mHandler_missionNew2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            String str = b.getString("response");

            // A "null" dataList leaves the list without an adapter.
            if (str.equalsIgnoreCase("null")) {

            } else {
                try {
                    ArrayList<Mission> missionlist_Account = new ArrayList<Mission>();
                    List<Mission> alluseridlist;
                    // The date pattern must match the Mission date fields in the JSON; a parse
                    // failure is caught and no adapter is set.
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    Type listType = new TypeToken<List<Mission>>() {
                    }.getType();
                    alluseridlist = gson.fromJson(str, listType);

                    // Ended missions that belong to the own list
                    for (Mission e : alluseridlist) {
                        // after is strict: with sysDate 10:00:00, a mission ending 09:59:59 is
                        // kept but one ending exactly 10:00:00 is not; getselfList must also be
                        // true.
                        if(sysDate.after(e.getEndDate())&&e.getselfList()) {
                            missionlist_Account.add(e);
                            // Adding to missionList as well keeps click positions aligned with the
                            // adapter's rows.
                            missionList.add(e);
                        }
                    }
                    // A fresh adapter is built per response instead of updating an existing one.
                    missionAdapter missionadapter = new missionAdapter();
                    missionadapter.setNowDate(sysDate);
                    missionadapter.setMission(missionlist_Account);
                    lv.setAdapter(missionadapter);
                } catch (Exception e) {

                    System.out.println(e.getMessage());

                }
            }
        }
    };

    private Handler mHandler_missionNew = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            String str = b.getString("response");

            if (str.equalsIgnoreCase("null")) {

            } else {
                try {
                    ArrayList<Mission> missionlist_Account = new ArrayList<Mission>();
                    List<Mission> alluseridlist;
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    Type listType = new TypeToken<List<Mission>>() {
                    }.getType();
                    alluseridlist = gson.fromJson(str, listType);

                    // Ended missions whose holder is not serial number 1
                    for (Mission e : alluseridlist) {
                        // Same strict end-date test as the per-holder handler, but missions with
                        // holder serial number 1 are left out.
                        if(sysDate.after(e.getEndDate())&&e.getHolderSerialNo()!=1) {
                            missionlist_Account.add(e);
                            missionList.add(e);
                        }
                    }
                    missionAdapter missionadapter = new missionAdapter();
                    missionadapter.setNowDate(sysDate);
                    missionadapter.setMission(missionlist_Account);
                    lv.setAdapter(missionadapter);
                } catch (Exception e) {
                    Log.d("note", "fail");
                    System.out.println(e.getMessage());

                }
            }
        }
    };

    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id){
            //position - clicked list/grid position
            Mission mission = (Mission)missionList.get(position);
            new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().toJson(mission);

        }
    };
    /**
     * Rows come from the list passed to setMission; setMission must be called before the adapter
     * is attached, because getCount reads that list directly.
     */
    class missionAdapter extends BaseAdapter {
        private ArrayList mission;
        private Date NowDate;

        public void setMission(ArrayList mission) {
            this.mission = mission;
        }

        public void setNowDate(Date newDate) {
            this.NowDate = newDate;
        }

        public missionAdapter() {
            super();
        }
        @Override
        public int getCount() {
            return mission.size();
        }
        @Override
        public Object getItem(int i) {
            // Returns the index itself, not the Mission; getView reads the Mission from the list
            // instead.
            return i;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        public void setImg(HashMap img) {
        }
        /**
         * One listener instance is shared by every row this adapter displays.
         */
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            ViewHolder holder = null;
            // A row layout is inflated and its child views looked up only when no recycled view is
            // given; recycled rows reuse the ViewHolder stored in the tag.
            if (convertView == null) {
                v = getLayoutInflater().inflate(R.layout.list_mission2,
                        parent, false);
                holder = new ViewHolder();

                holder.date = (TextView) v.findViewById(R.id.date);
                holder.org = (TextView) v.findViewById(R.id.org);

                holder.title = (TextView) v.findViewById(R.id.title);
                holder.image = (ImageView) v.findViewById(R.id.image);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }

            Mission mMission = (Mission) mission.get(position);

            holder.title.setText(mMission.getMissionName());
            holder.org.setText(mMission.getOrganizer());

            holder.date.setText(mMission.showStarttoEnd());
            // Loading runs asynchronously with the shared options; passing the row's ImageView
            // lets the loader target the view again when the row is recycled for another mission.
            imageLoader.displayImage(mMission.getMissionImageUrl(), holder.image, options, animateFirstListener);
            return v;

        }

        /**
         * Caches the four child views of a row so getView skips findViewById on recycled rows.
         */
        private class ViewHolder {
            public TextView date;
            public TextView org;

            public TextView title;

            public ImageView image;
        }

    }
}
