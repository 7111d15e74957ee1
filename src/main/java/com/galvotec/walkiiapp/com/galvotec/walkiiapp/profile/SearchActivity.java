/*
 * Runs a two-stage search screen: a submitted query is filtered, then posted first to a
 * mission-name endpoint and then to a vendor-name endpoint, each on its own background thread.
 * Each result goes to a main-thread handler that turns it into SearchInfo rows in the shared
 * datalist, with missions first and groups after. Tapping a row opens the mission screen, or for a
 * vendor either the group screen or, for enterprise vendors, a relationship check that picks
 * between group login and group main. Server time fetched at startup is passed to the mission
 * screen.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile;

import android.content.Intent;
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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener4;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.InjectionFilter;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.runii.walkii.bean.SearchInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Vendor;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.group.GroupLoginActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.group.GroupMainActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.MissionActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class SearchActivity extends BaseActivity {

private ArrayList newslist;
private Date sysDate;
/**
 * Server time text from the "date" field, written by the background thread in API_getTime; it
 * stays null until that request succeeds and is handed to the mission screen as "date".
 */
private String sysDate_str;
/**
 * Filtered text of the latest submitted query; the mission handler reads it to start the group
 * search, so both stages use the same query.
 */
private String str_SearchIndex ="";
/**
 * Rows shared by both handlers, the adapter and the click listener; it is replaced on each submit,
 * and list positions index straight into it because the adapter wraps this same list.
 */
private ArrayList datalist = new ArrayList();
private SearchView searchview;
private ListView lv;
DisplayImageOptions options;
ImageLoader imageLoader = ImageLoader.getInstance();

/**
 * Type tags stored on each SearchInfo; they pick the row label and what a tap opens.
 */
private final static int SEARCH_TYPE_MISSION = 0;
private final static int SEARCH_TYPE_GROUP = 1;

/**
 * Missions open directly with their JSON and the server time. Vendor rows are read back into a
 * Vendor only to get the enterprise flag and number, because enterprise vendors need a
 * relationship lookup before navigating.
 */
private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        SearchInfo target = (SearchInfo) SearchActivity.this.datalist.get(position);
        if (target.getType() == SEARCH_TYPE_MISSION) {
            toMissionActivity(target.getdata(), sysDate_str);
        } else {

            // Same date pattern the handlers used when serializing the row, so the stored JSON
            // parses back the same way.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
            Vendor vendor = gson.fromJson(target.getdata(), Vendor.class);

            if (vendor.isEnterprise()) {
                // Login Page
                API_getRelation(vendor.getVendorNo(), target.getdata(), position);
            } else {
                toGroupActivity(target.getdata(), position);
            }
        }
    }
};
@Override
protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.searchbar);
        getSupportActionBar().hide();
        findview();
        Actionbar();
        // Starts the server time request once the views are wired up.
        init();
        }

private void init(){

    API_getTime();

        }


/**
 * Posts empty params to the system-time endpoint and parses the "date" string with the same
 * pattern used elsewhere; any failure is only printed, leaving the previous time values in place.
 */
private void API_getTime(){
final Runnable runnable = new Runnable() {
    public void run() {
        Bundle bundle = new Bundle();
        String api_android = SearchActivity.this.getText(R.string.api_sys_time).toString();
        String params ="";

        try {

            String result =HttpUtile.getHtmlByPost(api_android,params);

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            JSONObject jsonObject = new JSONObject(result);
            sysDate_str=jsonObject.getString("date");
            Date d = df.parse(sysDate_str);
            sysDate =d;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
};
        new Thread(runnable).start();

        }

/**
 * Sets up the shared ImageLoader singleton with RGB_565 bitmaps, sampled scaling, memory and disk
 * caching, a weak memory cache and FIFO task order, then binds the list and search views.
 */
private void findview(){

    //initialize image
    this.options = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .cacheInMemory()
            .cacheOnDisc()
            .build();
    ImageLoaderConfiguration config = new ImageLoaderConfiguration
            .Builder(this)
            .defaultDisplayImageOptions(options)
            .memoryCache(new WeakMemoryCache())
            .tasksProcessingOrder(QueueProcessingType.FIFO)
            .build();
    imageLoader.init(config);

        lv = (ListView) findViewById(R.id.listView);

    searchview = (SearchView) findViewById(R.id.searchView);
    searchview.setQueryHint(getText(R.string.label_search).toString());
    searchview.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // A new list plus a detached adapter means rows from the previous search are not shown
            // while the new requests run.
            datalist = new ArrayList();
            lv.setAdapter(null);
            // Kept for the chained group search that the mission handler starts later.
            str_SearchIndex=new InjectionFilter().filter(query);
            lv.removeAllViewsInLayout();
            // Filtered queries longer than 30 characters are rejected with a toast and no request
            // is sent; for example a 31-character query only shows "fail".
            if(new InjectionFilter().filter(query).length()>30)
                Toast.makeText(getBaseContext(), "fail", Toast.LENGTH_LONG).show();
            else
                API_SearchMissionName(new InjectionFilter().filter(query));
            return false;

        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // No live search: typing does nothing until the query is submitted.
            return false;
        }
    });
    }

/**
 * Fills the custom title bar with the search title; the back button just finishes this screen.
 */
private void Actionbar() {
        Button btn_back=(Button)findViewById(R.id.btn_back);
        TextView tv_title=(TextView)findViewById(R.id.tv_title);
        tv_title.setText(R.string.btn_search);
        btn_back.setOnClickListener(new View.OnClickListener() {

@Override
public void onClick(View v) {
                finish();
            }
        });
        }

/**
 * Signed-in account from UserDataHandler, used here for its serial number in the relationship
 * request.
 */
private Account getHost(){

        return UserDataHandler.getAccountData(this);
    }

/**
 * Posts {"vendorNo", "accountSerialNo"} and reads "vendorship"; a JSON null or the text null means
 * the account has no relationship, so the login screen opens, otherwise the group screen opens. On
 * any exception it prints and does not navigate.
 */
private void API_getRelation(final int vendorNo, final String data,final int position){
final Runnable runnable = new Runnable() {
    public void run() {

        Bundle bundle = new Bundle();
        String api_android = SearchActivity.this.getText(R.string.api_getVendorshipbySerialNo).toString();
        HashMap temp = new HashMap();
        String params ="";
        temp.put("vendorNo",vendorNo);
        temp.put("accountSerialNo",getHost().getSerialNo());

        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        params=gson.toJson(temp);

        try {

            String result =HttpUtile.getHtmlByPost(api_android,params);

            JSONObject jsonObject = new JSONObject(result);
            String isHost=jsonObject.getString("vendorship");

            if(isHost.equalsIgnoreCase("null")){
                //No login
                toGroupLoginActivity(data,position);
            }else{
                //Login
                toGroupActivity(data,position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
};
        new Thread(runnable).start();
        }

/**
 * Posts {"missionName": ...} and passes the "dataList" field as a string to the mission handler.
 * Any exception, such as a network, parse or missing-key error, goes straight to the group search,
 * so groups can still appear when mission search fails.
 */
private void API_SearchMissionName(final String missionName){
final Runnable runnable = new Runnable() {
    public void run() {

        Bundle bundle = new Bundle();
        HashMap temp =new HashMap();
        temp.put("missionName",missionName);

        String api_android = getText(R.string.api_search_missionName).toString();
        String params ="";
        Gson gson = new Gson();
        params= gson.toJson(temp);

        try {

            String result =HttpUtile.getHtmlByPost(api_android,params);

                JSONObject jsonObject = new JSONObject(result);
                String response=jsonObject.getString("dataList");
                if(result != null){
                    bundle.putString("response", response);
                    Message msg = new Message();
                    msg.setData(bundle);
                    SearchActivity.this.mHandler_missions.sendMessage(msg);
                }
        } catch (Exception e) {
            e.printStackTrace();
            API_SearchGroupList(missionName);
        }
    }
};
        new Thread(runnable).start();

        }

/**
 * Created while the activity is constructed on the main thread, so handleMessage runs there and
 * may touch the list view. A "null" response skips straight to the group search.
 */
private Handler mHandler_missions = new Handler() {
        public void handleMessage(Message msg) {
        super.handleMessage(msg);
                    String response =msg.getData().getString("response");
                    if(response.equalsIgnoreCase("null")){
                    API_SearchGroupList(str_SearchIndex);
                    }else {
                        try {
                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                            // Each mission becomes a row tagged as a mission and carrying its
                            // re-serialized JSON, which the click listener later passes on.
                            List<Mission> temp = gson.fromJson(response, new TypeToken<List<Mission>>() {}.getType());
                            Iterator<Mission> iter = temp.iterator();

                            int count = 0;
                            while (iter.hasNext()) {
                                Mission ev = iter.next();
                                SearchInfo search_temp = new SearchInfo();
                                search_temp.setImageurl(ev.getMissionImageUrl());
                                search_temp.setName(ev.getMissionName());
                                search_temp.setSerialno(ev.getMissionNo());
                                search_temp.setType(SEARCH_TYPE_MISSION);
                                search_temp.setdata(gson.toJson(ev));

                                datalist.add(search_temp);
                                count = count + 1;
                            }
                            // The adapter is only set when missions were found; the group search
                            // below starts either way.
                            if(count > 0){
                                missionAdapter adapter = new missionAdapter();
                                adapter.setMission(datalist);
                                lv.setAdapter(adapter);
                                lv.setOnItemClickListener(listener);
                            }
                            API_SearchGroupList(str_SearchIndex);
                        }catch(Exception e){
                        System.out.println(e.getMessage());
                        }
                    }
        }
        };

/**
 * Same request pattern as the mission search, with vendorName and the vendor endpoint; errors are
 * only printed and nothing follows them.
 */
private void API_SearchGroupList(final String vendorName){
final Runnable runnable = new Runnable() {
    public void run() {

        Bundle bundle = new Bundle();
        HashMap temp =new HashMap();
        temp.put("vendorName",vendorName);

        String api_android = getText(R.string.api_search_vendorName).toString();
        String params ="";
        Gson gson = new Gson();
        params= gson.toJson(temp);

        try {
            String result =HttpUtile.getHtmlByPost(api_android,params);

            JSONObject jsonObject = new JSONObject(result);
            String response=jsonObject.getString("dataList");
            if(result != null){
                bundle.putString("response", response);
                Message msg = new Message();
                msg.setData(bundle);
                SearchActivity.this.mHandler_group.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
};
        new Thread(runnable).start();

        }

/**
 * Appends vendor rows after the mission rows. For example, with two missions listed and vendors
 * A(no 5), B(type 10), C(no 5), A is added, B is skipped and C is dropped as a duplicate, giving
 * three rows.
 */
private Handler mHandler_group = new Handler() {
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        String response =msg.getData().getString("response");
        if(!response.equalsIgnoreCase("null")){
            try {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                List<Vendor> temp = gson.fromJson(response, new TypeToken<List<Vendor>>() {
                }.getType());
                Iterator<Vendor> iter = temp.iterator();
                // serial numbers of groups already listed, to avoid duplicates
                HashSet serialSet = new HashSet();
                // Collects numbers of group rows already listed so that a vendor number appears
                // only once.
                ArrayList<SearchInfo> searchlist = SearchActivity.this.datalist;
                for (SearchInfo search_temp : searchlist) {
                    if(search_temp.getType() == SEARCH_TYPE_GROUP)
                        serialSet.add(search_temp.getSerialno());
                }

                int count = 0;
                while (iter.hasNext()) {
                    Vendor ev = iter.next();
                    SearchInfo search_temp = new SearchInfo();
                    // Vendors of type 10 never become rows.
                    if(ev.getType().intValue() == 10)
                        continue;
                    // HashSet.add returns false for a number already seen, which filters
                    // duplicates both against earlier rows and within this response.
                    if(serialSet.add(ev.getVendorNo())){
                        search_temp.setImageurl(ev.getBannerUrl());
                        search_temp.setName(ev.getName());
                        search_temp.setSerialno(ev.getVendorNo());
                        search_temp.setType(SEARCH_TYPE_GROUP);
                        search_temp.setdata(gson.toJson(ev));
                        SearchActivity.this.datalist.add(search_temp);
                        count = count + 1;
                    }
                }
                // The adapter is rebuilt over the whole datalist only when something new was
                // added; otherwise the mission adapter stays as it was.
                if(count > 0){
                    missionAdapter adapter = new missionAdapter();
                    adapter.setMission(SearchActivity.this.datalist);
                    SearchActivity.this.lv.setAdapter(adapter);
                    SearchActivity.this.lv.setOnItemClickListener(listener);
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
    }
};


/**
 * Shows SearchInfo rows from the list handed to setMission; it keeps that reference rather than a
 * copy, so it reads the activity's datalist directly.
 */
class missionAdapter extends BaseAdapter {
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener4();
    private ArrayList list;
    private Date NowDate;



    public void setMission(ArrayList ar){
        list = ar;
    }
    public void setImg(HashMap mgs){

    }
    public void setNowDate(Date NowDate){

        this.NowDate =NowDate;
    }
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    private class ViewHolder{
        public TextView name;
        public TextView date;
        public TextView count;
        public ImageView image;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are inflated and looked up only when there is no recycled view; the holder is kept
        // in the tag for reuse.
        if (convertView == null) {
            convertView=getLayoutInflater().inflate(R.layout.list_mission, parent,false);


            holder = new ViewHolder();

            holder.name = (TextView) convertView.findViewById(R.id.text);
            holder.count = (TextView) convertView.findViewById(R.id.count);
            holder.date=(TextView) convertView.findViewById(R.id.text2);
            holder.image = (ImageView) convertView.findViewById(R.id.image);

            // set image size
            DisplayMetrics dm = new DisplayMetrics();
            SearchActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidthPixels = dm.widthPixels;
            ViewGroup.LayoutParams params = holder.image.getLayoutParams();
            params.width = screenWidthPixels;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            holder.image.setLayoutParams(params);
            holder.image.setMaxWidth(screenWidthPixels);
            holder.image.setMaxHeight((int) (screenWidthPixels * 0.37));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            SearchInfo search_temp = (SearchInfo) list.get(position);
            // Label text comes from the row type; the date field is always cleared, so a recycled
            // view shows no leftover text.
            if(search_temp.getType() == SEARCH_TYPE_MISSION)
                holder.count.setText(R.string.label_mission);
            else
                holder.count.setText(R.string.label_typegroup);
            holder.date.setText("");
            holder.name.setText(search_temp.getName());
            // Uses the display options built in findview, with the listener animating each image
            // the first time it appears.
            imageLoader.displayImage(search_temp.getImageurl(), holder.image, options, animateFirstListener);

            return convertView;
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
}

/**
 * Passes the mission JSON as "data" and the server time as "date", which is null if the time
 * request has not succeeded yet.
 */
private void toMissionActivity(String data, String date){
        Intent intent = new Intent ();
        Bundle b=new Bundle();
            b.putString("data", data);
        //toMissionActivity
        b.putString("date", date);
        intent.putExtras(b);
        intent.setClass(SearchActivity.this, MissionActivity.class);
        startActivity(intent);

        }

/**
 * Passes only the vendor JSON as "data"; the position argument is not forwarded.
 */
private void toGroupActivity(String data, int position){
        Intent intent = new Intent ();
        Bundle b=new Bundle();
        b.putString("data",data);

        //toGroupActivity
        intent.putExtras(b);
        intent.setClass(SearchActivity.this, GroupMainActivity.class);
        startActivity(intent);
        }

/**
 * Passes the vendor JSON as "data" and the tapped list position as "position" to the group login
 * screen.
 */
private void toGroupLoginActivity(String data,int position){
        Intent intent = new Intent ();
        Bundle b=new Bundle();
        b.putString("data",data);
        b.putInt("position", position);
        intent.putExtras(b);
        intent.setClass(SearchActivity.this, GroupLoginActivity.class);
        startActivity(intent);
        }
}
