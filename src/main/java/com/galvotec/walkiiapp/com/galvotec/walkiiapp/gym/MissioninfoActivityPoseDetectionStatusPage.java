/*
 * Shows who has checked in to the current mission, either today's check-ins from all members or
 * every check-in from the user's friends or team, with the user switching between the two. A first
 * background request fetches the mission records; its handler filters them, sets the heading and
 * starts a second request for the matching accounts. The handler for that second request joins
 * records to accounts by serial number and fills the list, whose rows open a profile screen. Both
 * requests carry a request id, and each handler drops replies whose id is no longer current, so a
 * stale reply cannot overwrite the view after a toggle.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.gym;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener3;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.UnitTrans;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.ProfileActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public  class MissioninfoActivityPoseDetectionStatusPage extends Fragment {
    private Button btnshowfriends ;
    /**
     * Selects the mode: false lists today's check-ins from every member, true lists the friend or
     * team records with no date filter. It is flipped only by the toggle button.
     */
    private boolean isFriend = false ;
    /**
     * Mission records kept for display, in reply order. The adapter and the click listener both
     * index this same list, so row positions match entries here.
     */
    private ArrayList missionInfowithRuntoday;
    /**
     * Accounts from the second request, keyed by account serial number, used to find the name,
     * picture and profile for each record.
     */
    private HashMap account_List2 ;
    private ProgressBar ProgressBar ;
    private ListView listView ;
    private String btnName =" " ;
    private String indexName =" " ;
    private ImageView bar;
    private MissioninfoActivityPoseDetection main ;
    private TextView title ;
    /**
     * Incremented once per mission-list request. Replies tagged with an older value are ignored by
     * both handlers.
     */
    private int requestId = 0 ;

    DisplayImageOptions options ;
    ImageLoader imageLoader = ImageLoader.getInstance();
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    /**
     * A Handler built with no looper binds to the thread that creates the fragment, so this runs
     * on that thread and may touch views. Its input is the "dataList" text of the reply, or the
     * text "null" after a failure.
     */
    private Handler Handler_missionInfoList = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A reply from before the last toggle is dropped here, so a slow earlier request
            // cannot replace the newer list or heading.
            if(msg.arg1 != requestId) return;
            Bundle response = msg.getData();
            String missionInfoList_map = response.getString("response");
            ProgressBar.setVisibility(View.INVISIBLE);
            // On a failed request only friend mode changes the heading; in all-members mode the
            // heading keeps its earlier text.
            if(missionInfoList_map.equalsIgnoreCase("null")){
                if(isFriend)
                    title.setText(R.string.label_no_friend);
            }else{
                try{
                    missionInfowithRuntoday = new ArrayList();
                    List<Integer> accountlist  = new ArrayList<Integer>() ;
                    GMTTransfer transfer = new GMTTransfer() ;
                    TypeToken<List<MissionInfo>> missionInfoList =new TypeToken<List<MissionInfo>>(){} ;
                    List<MissionInfo> test = gson.fromJson(missionInfoList_map,missionInfoList.getType());
                    // Counts every listed check-in; outside friend mode only today's first 501 are kept
                    int num = 0 ;
                    for(MissionInfo missionInfo :test){
                        if(missionInfo.getFinishTime() !=null) {
                            Calendar cal = transfer.showDateFromGMT(missionInfo.getFinishTime());
                            int  today= Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                            int finishday = cal.get(Calendar.DAY_OF_YEAR);

                            // Friend mode keeps every record that has a finish time, whatever its
                            // date, and counts each one.
                            if(isFriend){
                                accountlist.add(missionInfo.getId().getAccountSerialNo());
                                missionInfowithRuntoday.add(missionInfo) ;
                                num++ ;
                            }else{
                                // A record is from today only when both day-of-year and year match
                                // the local clock, so the same date from an earlier year is
                                // excluded. Only records passing this test are counted.
                                if(today == finishday && Calendar.getInstance().get(Calendar.YEAR) == cal.get(Calendar.YEAR)){
                                    if(num<501){
                                        accountlist.add(missionInfo.getId().getAccountSerialNo());
                                        missionInfowithRuntoday.add(missionInfo) ;
                                    }
                                    num++ ;
                                }
                            }

                        }

                    }
                    GMTTransfer transfer2 = new GMTTransfer() ;
                    Date today = transfer2.setGMTdate(0);
                    // With no counted records the heading reports the mission state: preparing is
                    // tested before ended. The account request is skipped, so the list stays
                    // empty.
                    if(num == 0){
                        if(main.myMissionInfo.isPrepare(today)){
                            title.setText(R.string.index_mission_prep);
                        }else if(main.myMissionInfo.isEnd(today)){
                            title.setText(R.string.index_over);
                        }else{
                            title.setText(R.string.index_mission_firstcheckin);
                        }


                    }else{
                        if(main.myMissionInfo.isPrepare(today)){
                            title.setText(R.string.index_mission_prep);
                        }else{
                            // Example: 600 counted check-ins give the over-500 message, while the
                            // list still holds the first 501 records. With 3 check-ins the heading
                            // reads "3 " followed by the members text.
                            if(num>500){
                                title.setText(R.string.index_mission_exceed500);
                            }else{
                                title.setText(num+" "+getText(R.string.index_mission_checkin_members).toString());
                            }
                        }
                        // Only serial numbers of kept records are sent, in list order, so the
                        // account reply covers just the rows shown.
                        API_GetAccount_forRunToday(accountlist);
                    }
                    // In friend mode this replaces whatever heading the count logic set, leaving
                    // the friend or team label.
                    if(isFriend){
                        title.setText(indexName);
                    }
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }



        }
    };
    /**
     * Second stage of loading: turns the account reply into a serial-number map and builds a new
     * adapter over the records from the first stage. Like the first handler, it ignores replies
     * tagged with an old request id.
     */
    private Handler accountlist2  = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.arg1 != requestId) return;
            Bundle response = msg.getData();
            String account_map = response.getString("response");
            if(account_map.equalsIgnoreCase("null")){
                ProgressBar.setVisibility(View.INVISIBLE);
            }else{
                try{
                    List<Account> accountlist = new ArrayList<Account>() ;
                    // A fresh map per reply. If two accounts share a serial number, the later one
                    // overwrites the earlier.
                    account_List2 = new HashMap() ;
                    TypeToken<List<Account>> runhistory =new TypeToken<List<Account>>(){} ;
                    accountlist = gson.fromJson(account_map,runhistory.getType());

                    for (Account a : accountlist){
                        account_List2.put(a.getSerialNo(), a);
                    }
                    // A new adapter is set on each reply instead of updating the old one, so the
                    // rows always match the current record list and map.
                    ItemAdapter2 itemadapter = new ItemAdapter2() ;
                    itemadapter.setMissionListA(missionInfowithRuntoday);
                    itemadapter.setAccount(account_List2);

                    listView.setAdapter(itemadapter);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    };
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        main = (MissioninfoActivityPoseDetection) activity ;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mission_menber_list, container, false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        findView();
        init();
    }
    private void init(){
        API_GetMissionInfoList(main.myMissionInfo.getMissionNo(),isFriend);
        btnshowfriends.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Toggling clears the adapter first, so old rows vanish at once. The new request
                // then increments the request id, and any reply still pending for the old mode is
                // ignored.
                isFriend=!isFriend;

                listView.setAdapter( null );
                API_GetMissionInfoList(main.myMissionInfo.getMissionNo(),isFriend);

                if(isFriend)
                    btnshowfriends.setText(R.string.btn_showall);
                else
                    btnshowfriends.setText(btnName);
            }});
    }

    /**
     * Sets up the shared image loader with a placeholder for both a missing URI and a failed load,
     * then binds the views. The button and heading labels depend on whether the mission is
     * team-based.
     */
    private void findView(){
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.pic_nobody_v1)
                .showImageOnFail(R.drawable.pic_nobody_v1)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory()
                .cacheOnDisc()
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();
        imageLoader.init(config);
        ProgressBar =  (ProgressBar)getView().findViewById(R.id.progressBar1);
        btnshowfriends=(Button) getView().findViewById(R.id.btnfriend);
        listView =(ListView) getView().findViewById(R.id.nowlist);
        listView.setDivider(null);
        bar = (ImageView)getView().findViewById(R.id.bar);
        title = (TextView)getView().findViewById(R.id.title);
        listView.setOnItemClickListener(listener);
        if(main.myMissionInfo.isGrouptype()) {
            btnName = getText(R.string.btn_showteam).toString();
            indexName = getText(R.string.label_myteam).toString();
        }else {
            btnName = getText(R.string.btn_showfriend).toString();
            indexName = getText(R.string.label_my_friend).toString();
        }
        btnshowfriends.setText(btnName);
    }

    /**
     * The endpoint comes from string resources: team info for a group mission or friend status
     * otherwise in friend mode, and the general mission list in all-members mode. The network call
     * runs on a new thread and posts its result back to Handler_missionInfoList.
     */
    private void API_GetMissionInfoList(final int    missioNo, final boolean isFriend) {
        // The id is taken on the calling thread before the worker starts, and the worker's reply
        // carries it in arg1 for the handler to check.
        final int id = ++requestId;
        final String api;
        if(isFriend){
            if(main.myMissionInfo.isGrouptype())
                api = getText(R.string.api_getgroupinfoin_mission).toString();
            else
                api = getText(R.string.api_getfriendstatus).toString();
        }else
            api=getText(R.string.api_getMissioninfolist).toString();
        Thread thread = new Thread(new Runnable() {
            public void run()
            {
                HashMap params = new HashMap();
                params.put("missionNo", missioNo );
                params.put("accountSerialNo", main.getHost().getSerialNo());
                Bundle response = new Bundle();
                // The group number is sent only for friend or team requests.
                if(isFriend){
                    params.put("groupNo", main.myMissionInfo.getgroupNo());
                }

                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String json = gson.toJson(params);
                try
                {
                    String data = HttpUtile.getHtmlByPost(api , json );
                    JSONObject a = new JSONObject(data);
                    // If the reply has no "dataList" key or is not JSON, this throws. The catch
                    // below then sends "null", so the progress bar is hidden and the list
                    // stays as it was.
                    String missionInfoList_map = a.getString("dataList");
                    if(data!=null)
                        response.putString("response", missionInfoList_map);
                    else
                        response.putString("response", "null");
                    Message msg = new Message();
                    msg.arg1 = id;
                    msg.setData(response);
                    Handler_missionInfoList.sendMessage(msg);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    response.putString("response", "null");
                    Message msg = new Message();
                    msg.arg1 = id;
                    msg.setData(response);
                    Handler_missionInfoList.sendMessage(msg);
                }
            }
        });
        thread. start();
    }

    /**
     * Posts the serial numbers as "serialNoList" and sends the "dataList" text to accountlist2. It
     * reuses the current request id without incrementing, so its reply counts as part of the same
     * load. On an exception no message is sent, and the list is not filled.
     */
    private void API_GetAccount_forRunToday(final List accountlist ){
        final int id = requestId;
        final String api=getText(R.string.api_getAccountlistby_serialno).toString();
        Thread thread = new Thread(new Runnable() {
            public void run()
            {
                Bundle response = new Bundle();
                HashMap params = new HashMap();
                params.put("serialNoList",accountlist );
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String json = gson.toJson(params);
                try
                {
                    String data = HttpUtile.getHtmlByPost(api , json );
                    JSONObject a = new JSONObject(data);
                    String account_map = a.getString("dataList");
                    if(data!=null)
                        response.putString("response", account_map);
                    else
                        response.putString("response", "null");
                    Message msg = new Message();
                    msg.arg1 = id;
                    msg.setData(response);
                    accountlist2.sendMessage(msg);
                }

                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        thread. start();
    }
    /**
     * Adapter over the kept mission records, with account details looked up in the serial-number
     * map. Both setters must be called before the adapter is attached, since getCount and getView
     * read those fields directly.
     */
    class ItemAdapter2 extends BaseAdapter {

        @Override
        public int getCount() {
            return ateam.size();
        }
        private ArrayList ateam ;
        private HashMap account ;
        public void setMissionListA(ArrayList ateam){
            this.ateam = ateam ;
        }
        public void setAccount(HashMap account){
            this.account = account ;
        }
        @Override
        public Object getItem(int position) {
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        private  ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener3();

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View v = convertView;
            // Rows are recycled: a new row is inflated and its views are cached in a ViewHolder
            // only when no old row is passed in.
            if (convertView == null) {
                v = getLayoutInflater().inflate(
                        R.layout.list_mission_now, parent, false);
                holder = new ViewHolder();
                holder.pic = (ImageView) v.findViewById(R.id.image);
                holder.name = (TextView) v.findViewById(R.id.name);
                holder.dist = (TextView) v.findViewById(R.id.dist);
                holder.date = (TextView) v.findViewById(R.id.date);
                v.setTag(holder);
            }
            else
                holder = (ViewHolder) v.getTag();
            MissionInfo missionInfo = ( MissionInfo)ateam.get(position);
            // A record with no matching account gives null here. The name then shows a blank
            // space, and the picture falls back to the placeholder.
            Account a = (Account)account.get(missionInfo.getId().getAccountSerialNo());
            try{
                if(a != null && a.getName() !=null)
                    holder.name.setText(a.getName());
                else
                    holder.name.setText(" ");
            }
            catch (Exception e){ }
            holder.name.setTextColor(Color.GRAY);
            UnitTrans trans ;
            String messagevalue = " ";
            trans = new UnitTrans() ;
            trans.getProgress(main.myMissionInfo.getTarget(),missionInfo.getDistance(), missionInfo.getCalories(), missionInfo.getDuration(), missionInfo.getStage(), missionInfo.getScore(), main.myMissionInfo.getType());
            // The mission type picks the value shown on each row. Types in the first group and any
            // unlisted type show calories, the second group shows distance converted to km, and
            // the third group shows the duration field labelled with the steps unit.
            switch (main.myMissionInfo.getType()){
                case 34:
                case 36:
                case 42:
                case 44:
                case 48:
                case 50:
                case 86:
                    messagevalue = missionInfo.getCalories() +" kcal";
                    break ;
                case 35:
                case 43:
                case 49:
                    trans = new UnitTrans() ;
                    messagevalue = trans.MeterToKm(missionInfo.getDistance()) +" km";
                    break;
                case 37:
                case 45:
                case 51:
                    messagevalue = missionInfo.getDuration() +" "+getText(R.string.unit_steps).toString();
                    break;
                case 72:
                    messagevalue = missionInfo.getCalories()  +" kcal";
                    break;
                default:
                    messagevalue = missionInfo.getCalories()  +" kcal";
                    break;
            }

            holder.dist.setText(messagevalue);
            GMTTransfer transfer = new GMTTransfer() ;
            Calendar cal  =transfer.showDateFromGMT(missionInfo.getFinishTime());
            int after_hour =0 ;
            Calendar nowtime= Calendar.getInstance() ;
            // Only hours of the day are compared, and minutes and dates are ignored. Example:
            // finished at 13:50 and now 15:05 gives 2, shown as "2" followed by the hours-ago
            // text. A difference of 0 shows the just-now text, and 1 shows the one-hour text.
            after_hour = nowtime.get(Calendar.HOUR_OF_DAY)-cal.get(Calendar.HOUR_OF_DAY) ;
            if(isFriend){
                holder.date.setText("");
            }else{
                if(after_hour == 0){
                    holder.date.setText(R.string.index_just);
                }else if(after_hour == 1){
                    holder.date.setText(getText(R.string.index_an_hour_age).toString());
                }else{
                    holder.date.setText(after_hour+getText(R.string.index_hour_age).toString());
                }
            }

            // A null URI shows the empty-URI placeholder set in findView, so rows without an
            // account still get a picture.
            imageLoader.displayImage(a != null ? a.getImage() : null, holder.pic, options, animateFirstListener);
            return v;
        }
        private class ViewHolder {
            public TextView name;
            public TextView dist;
            public TextView date;
            public ImageView pic;
        }
    }
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            // The position indexes the same record list the adapter was built from, so the clicked
            // row and the record agree.
            MissionInfo missionInfo = (MissionInfo) missionInfowithRuntoday.get(position);
            Account a = (Account)account_List2.get(missionInfo.getId().getAccountSerialNo());

            // The account is passed to the profile screen as JSON. With no matching account, Gson
            // writes the text "null".
            toProfile(new Gson().toJson(a));

        }
    };

    /**
     * Wraps the JSON under the "data" key and opens the profile activity from the host activity.
     */
    private void toProfile(String json){
        Intent intent = new Intent() ;
        Bundle bundle = new Bundle() ;
        bundle.putString("data", json);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), ProfileActivity.class);
        startActivity(intent);
    }
}
