/*
 * Searches missions and vendors by a typed query and shows both kinds of result in one ListView.
 * On submit, the filtered query goes to the mission search on a background thread, whose reply
 * handler adds mission rows and then starts the vendor search; the vendor reply handler adds
 * vendor rows to the same list. Both handlers are created on the main thread and share datalist,
 * which each submit replaces. Tapping a row opens a mission screen, a group screen, or, for
 * enterprise vendors, a relation lookup that picks the group or group login screen. Server time is
 * fetched once at startup and passed to the mission screen.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.InjectionFilter;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.runii.walkii.bean.SearchInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Vendor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {

    private ListView lv;
    private SearchView searchview;
    /**
     * Holds SearchInfo rows in arrival order, missions first and then vendors; the adapter is
     * given this same list object, so a row's position is also its index here.
     */
    private ArrayList datalist = new ArrayList();
    /**
     * Filtered text of the last submit, kept so the handlers can start the vendor search with the
     * same query.
     */
    private String str_SearchIndex = "";
    DisplayImageOptions options;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Written by the API_getTime thread; stays null until the server reply is parsed, and stays
     * null for good if that request fails.
     */
    private Date sysDate;
    private String sysDate_str;
    /**
     * Type tags stored in SearchInfo; the click listener and the adapter treat any value other
     * than SEARCH_TYPE_MISSION as a vendor.
     */
    private static final int SEARCH_TYPE_MISSION = 0 ;
    private static final int SEARCH_TYPE_GROUP = 1 ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findview and Actionbar look up views; init then starts the
        // server time request.
        setContentView(R.layout.searchbar);
        getSupportActionBar().hide();
        findview();
        Actionbar();
        init();
    }

    private void init()
    {
        API_getTime();
    }

    private void API_getTime()
    {

        // The network call runs off the main thread; its results go straight into fields that are
        // read later when a mission row is clicked, with no handler involved.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                String api_get_missions = getText(R.string.api_sys_time).toString();
                try {
                    String result = HttpUtile.getHtmlByPost(api_get_missions, "");
                    // The server's "date" value must match this pattern; a network, JSON or parse
                    // failure is only printed, leaving both time fields unchanged.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    JSONObject jsonObject = new JSONObject(result);
                    sysDate_str = jsonObject.getString("date");
                    Date systemDate = sdf.parse(sysDate_str);
                    sysDate = systemDate;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    private void findview()
    {
        // Shared by every row image: RGB_565 uses two bytes per pixel instead of four, and images
        // are cached both in memory and on disc.
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory()
                .cacheOnDisc()
                .build();

        // Create global configuration and initialize ImageLoader with this configuration
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();
        // ImageLoader is a process-wide singleton, and this configuration is passed to it each
        // time the activity is created.
        imageLoader.init(config);
        lv = (ListView)findViewById(R.id.listView);
        searchview = (SearchView)findViewById(R.id.searchView);
        searchview.setQueryHint(getText(R.string.label_search).toString());
        searchview.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String arg0) {
                // A new list per submit keeps the previous query's rows out of the new results;
                // the old adapter and its views are dropped as well.
                datalist = new ArrayList();
                lv.setAdapter(null);
                str_SearchIndex = new InjectionFilter().filter(arg0);
                lv.removeAllViewsInLayout();

                // The length is checked after filtering: a 31-character result shows a toast and
                // no search runs, while 30 characters are accepted.
                if (new InjectionFilter().filter(arg0).length() > 30)
                {
                    Toast.makeText(getBaseContext(), "fail", Toast.LENGTH_LONG).show();
                }
                else
                {
                    API_SearchMissionName(new InjectionFilter().filter(arg0));
                }

                // Returning false lets the SearchView carry out its own default submit handling as
                // well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String arg0) {
                return false;
            }
        });
    }

    private void Actionbar()
    {
        Button btn_back = (Button) findViewById(R.id.btn_back);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(R.string.title_search);

        btn_back.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Reads the account stored as JSON under "account" in "loc_data"; if nothing is stored, Gson
     * gets null text and returns null.
     */
    private Account getHost()
    {
        SharedPreferences a = getSharedPreferences("loc_data",
                Activity.MODE_PRIVATE);
        String data=a.getString("account", null);
        Account account=new Gson().fromJson(data, Account.class);
        return account;
    }

    /**
     * Asks the server whether the current account has a vendorship with this vendor, then starts
     * either the group login screen or the group screen with the vendor JSON.
     */
    private void API_getRelation(final int vendorNo, final  String data, final int position){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                String api_get_missions = getText(R.string.api_getVendorshipbySerialNo).toString();
                Map<String, Object> jsonMap = new HashMap<String, Object>();
                jsonMap.put("vendorNo", vendorNo);
                jsonMap.put("accountSerialNo", getHost().getSerialNo());
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String json = gson.toJson(jsonMap);
                try {
                    String result = HttpUtile.getHtmlByPost(api_get_missions, json);
                    JSONObject jsonObject = new JSONObject(result);
                    String string = jsonObject.getString("vendorship");
                    // getString returns the text "null" both for a JSON null and for a literal
                    // "null" string, and either one counts as no vendorship.
                    if (string.equalsIgnoreCase("null")){
                        toGroupLoginActivity(data, position);
                    } else {
                        toGroupActivity(data, position);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Posts the raw "dataList" text to mHandler_missions. On a network or JSON failure the group
     * search still runs.
     */
    private void API_SearchMissionName(final String name)
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                Map<String, Object> jsonMap = new HashMap<String, Object>();
                jsonMap.put("missionName", name);
                String api_search_missionName = getText(R.string.api_search_missionName).toString();
                String json = new Gson().toJson(jsonMap);
                try {
                    String response = HttpUtile.getHtmlByPost(api_search_missionName, json);
                    JSONObject jsonObject = new JSONObject(response);
                    String string = jsonObject.getString("dataList");
                    if (response != null) {
                        bundle.putString("response", string);
                        // The message carries only the Bundle; mHandler_missions handles it on the
                        // main thread, where the ListView may be changed.
                        android.os.Message msg = new android.os.Message();
                        msg.setData(bundle);
                        mHandler_missions.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    API_SearchGroupList(name);
                }

            }
        });
        thread.start();
    }

    /**
     * Sends the same request shape as the mission search, keyed by "vendorName", and posts the
     * reply to mHandler_group; failures are only printed, so any mission rows already shown
     * remain.
     */
    private void API_SearchGroupList(final String name)
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                Map<String, Object> jsonMap = new HashMap<String, Object>();
                jsonMap.put("vendorName", name);
                String api_search_vendorName = getText(R.string.api_search_vendorName).toString();
                String json = new Gson().toJson(jsonMap);
                try {
                    String response = HttpUtile.getHtmlByPost(api_search_vendorName, json);
                    JSONObject jsonObject = new JSONObject(response);
                    String string = jsonObject.getString("dataList");
                    if (response != null) {
                        bundle.putString("response", string);
                        android.os.Message msg = new android.os.Message();
                        msg.setData(bundle);
                        mHandler_group.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }


    /**
     * Starts MissionActivity with the mission JSON under "data" and the server time text under
     * "date", which is null if the time request has not succeeded.
     */
    private void toMissionActivity(String str, String date)
    {

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", str);
        bundle.putString("date", date);
        intent.putExtras(bundle);

        intent.setClass(SearchActivity.this, MissionActivity.class);
        startActivity(intent);
    }
    /**
     * Starts GroupMainActivity with only the vendor JSON under "data".
     */
    private void toGroupActivity(String str, int position)
    {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", str);
        intent.putExtras(bundle);

        intent.setClass(SearchActivity.this, GroupMainActivity.class);
        startActivity(intent);
    }

    /**
     * Starts GroupLoginActivity with the vendor JSON and the tapped row index under "position".
     */
    private void toGroupLoginActivity(String str, int position){
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", str);
        bundle.putInt("position", position);
        intent.putExtras(bundle);
        intent.setClass(SearchActivity.this, GroupLoginActivity.class);
        startActivity(intent);
    }

    /**
     * arg2 is the tapped row position, which indexes datalist directly because the adapter shows
     * that same list. Vendor rows are parsed back from their stored JSON using the same date
     * format they were written with.
     */
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            SearchInfo info = (SearchInfo) datalist.get(arg2);
            if (info.getType() == SEARCH_TYPE_MISSION) {
                // if mission
                toMissionActivity(info.getdata(), sysDate_str);
            } else {
                // if vendor
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                Vendor vendor = gson.fromJson(info.getdata(), Vendor.class);
                if (vendor.isEnterprise()) {
                    // if enterprise
                    API_getRelation(vendor.getVendorNo(), info.getdata(), arg2);
                } else {
                    // if individual
                    toGroupActivity(info.getdata(), arg2);
                }
            }
        }



    };

    /**
     * Handles the mission reply on the main thread. The text "null" means no missions, so it goes
     * straight to the vendor search. Otherwise each Mission becomes a SearchInfo row that keeps
     * the mission's JSON for the click handler, and the vendor search starts only after these rows
     * are added, so missions come first. For example, three missions take indices 0 to 2 and
     * vendors start at 3. A parse failure is printed, and then no vendor search runs.
     */
    private Handler mHandler_missions = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            String response = msg.getData().getString("response");
            if (response.equalsIgnoreCase("null")) {
                API_SearchGroupList(str_SearchIndex);
            } else {
                try {
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    List<Mission> missions = gson.fromJson(response,new TypeToken<List<Mission>>(){}.getType());
                    int iCount = 0;
                    for(Mission mission :missions){
                        SearchInfo info = new SearchInfo();
                        info.setImageurl(mission.getMissionImageUrl());
                        info.setName(mission.getMissionName());
                        info.setSerialno(mission.getMissionNo());
                        info.setType(SEARCH_TYPE_MISSION);
                        info.setdata(gson.toJson(mission));
                        datalist.add(info);
                        iCount++;
                    }

                    // An empty array such as "[]" adds no rows and leaves the list without an
                    // adapter until vendor results arrive.
                    if(iCount > 0)
                    {
                        missionAdapter adapter = new missionAdapter();
                        adapter.setMission(datalist);
                        lv.setAdapter(adapter);
                        lv.setOnItemClickListener(listener);
                    }

                    API_SearchGroupList(str_SearchIndex);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    };

    /**
     * Handles the vendor reply on the main thread by adding vendor rows after any mission rows.
     * For example, two missions followed by four vendors put vendors at positions 2 to 5. A new
     * adapter over the same datalist replaces the one built for missions alone. A "null" reply
     * ends the search and leaves the mission rows as they are.
     */
    private Handler mHandler_group = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            String response = msg.getData().getString("response");
            if (response.equalsIgnoreCase("null")) {
                return;
            }
            try {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                List<Vendor> vendors = gson.fromJson(response, new TypeToken<List<Vendor>>() {}.getType());
                int iCount = 0;
                for (Vendor vendor : vendors) {
                    SearchInfo info = new SearchInfo();
                    info.setImageurl(vendor.getBannerUrl());
                    info.setName(vendor.getName());
                    info.setSerialno(vendor.getVendorNo());
                    info.setType(SEARCH_TYPE_GROUP);
                    info.setdata(gson.toJson(vendor));
                    datalist.add(info);
                    iCount++;
                }

                if(iCount > 0)
                {
                    missionAdapter adapter = new missionAdapter();
                    adapter.setMission(datalist);
                    lv.setAdapter(adapter);
                    lv.setOnItemClickListener(listener);
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
    };

    /**
     * Adapter that holds a reference to the list passed in, not a copy, so setMission must be
     * called before it is attached, because getCount reads list.size(). getItem returns the
     * position itself, and the click listener reads datalist instead.
     */
    class missionAdapter extends BaseAdapter{
        private ArrayList list;
        private Date NowDate;
        private ImageLoadingListener animateFirstListener= new AnimateFirstDisplayListener4();


        public void setMission(ArrayList mission)
        {
            this.list = mission;
        }

        public void setNowDate(Date NowDate)
        {
            this.NowDate = NowDate;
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
            // A row layout is inflated only when no recycled view is passed in, and its child
            // views are cached in a ViewHolder tag. The image is sized to the screen width with a
            // maximum height of 0.37 times the width; for a 1080-pixel screen that is (int)399.6,
            // which is 399.
            if(convertView ==  null)
            {
                convertView = getLayoutInflater().inflate(R.layout.list_mission, parent, false);
                holder = new ViewHolder();
                holder.name = (TextView)convertView.findViewById(R.id.text);
                holder.count = (TextView)convertView.findViewById(R.id.count);
                holder.date = (TextView)convertView.findViewById(R.id.text2);
                holder.image = (ImageView)convertView.findViewById(R.id.image);
                DisplayMetrics  dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                ViewGroup.LayoutParams para = holder.image.getLayoutParams();
                para.width = width;
                para.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.image.setLayoutParams(para);
                holder.image.setMaxWidth(width);
                holder.image.setMaxHeight((int)(width*0.37));
                convertView.setTag(holder);
            }
            else{
                holder = (ViewHolder) convertView.getTag();
            }
            SearchInfo info = (SearchInfo) list.get(position);
            // The second text line shows a mission or vendor label chosen by the row's type tag.
            if(info.getType() == SEARCH_TYPE_MISSION) {
                holder.count.setText(R.string.label_mission);
            } else {
                holder.count.setText(R.string.label_vendor);
            }
            // The date line is set to empty for both row types.
            holder.date.setText("");
            holder.name.setText(info.getName());
            // Loads through the shared singleton with the shared options, so a recycled ImageView
            // is pointed at the new row's URL each time it is bound.
            imageLoader.displayImage(info.getImageurl(), holder.image, options, animateFirstListener);
            return convertView;
        }

        public void setImg(HashMap map){

        }


        /**
         * Cached child views of one row layout, stored as the row view's tag.
         */
        private class ViewHolder
        {
            public TextView count;
            public TextView name;
            public TextView date;
            public ImageView image;
        }

    }

}
