/*
 * Shows the members of the host activity's mission in a list. By default it lists today's
 * check-ins; a toggle button switches to friends or group members. onActivityCreated runs findView
 * to bind views and configure the shared ImageLoader, then init starts a background request for
 * mission entries. Its reply reaches Handler_missionInfoList, which filters the entries, sets the
 * title and fetches the matching accounts through API_GetAccount_forRunToday. That reply reaches
 * accountlist2, which builds ItemAdapter2 from the kept entries and the account map. The isFriend
 * flag, the entry list and the account map are shared by the handlers, the adapter and the click
 * listener.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissioninfoStatusPage extends Fragment {
    /**
     * Entries kept by the mission-list handler, in display order; adapter rows and click positions
     * index into this list.
     */
    private  ArrayList missionInfowithRuntoday;
    /**
     * Accounts keyed by account serial number, rebuilt on every account reply and read by the
     * adapter and the click listener.
     */
    private  HashMap account_List2;
    private ListView listView ;
    private Button btnshowfriends;
    private MissioninfoActivity main;
    private ProgressBar ProgressBar;
    private TextView title;
    /**
     * Current mode; each request carries the mode it was sent in, so replies for the other mode
     * can be told apart.
     */
    private boolean isFriend=false;
    private String btnName=" ";
    /**
     * btnName and indexName are chosen in findView from the mission's group type and reused when
     * the toggle returns or the friend title is shown.
     */
    private String indexName=" ";    private ImageView bar;

    DisplayImageOptions options;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Uses the same date pattern as the request bodies built in the worker threads.
     */
    Gson gson= new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MissioninfoActivity or this cast throws; main supplies myMissionInfo
        // and the host account used in requests.
        main=(MissioninfoActivity)activity;
    }



    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mission_menber_list,container , false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // findView must run first, because init uses btnshowfriends and listView, which it
        // assigns.
        findView();
        init();
    }
    private void init() {
        API_GetMissionInfoList(main.myMissionInfo.getMissionNo(),isFriend);
        btnshowfriends.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
               isFriend= !isFriend;
                // Clearing the adapter hides the old mode's rows while the new request runs.
                listView.setAdapter(null);
               API_GetMissionInfoList(main.myMissionInfo.getMissionNo(),isFriend);
                // The label names the mode a further press switches to, so in friend mode it
                // offers "show all".
                if(isFriend){
                    btnshowfriends.setText(R.string.btn_showall);
                }else{
                    btnshowfriends.setText(btnName);}
            }
        });

    }
    private void findView() {
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.pic_nobody_v1)
                .showImageOnFail(R.drawable.pic_nobody_v1)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory().cacheOnDisc()
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getActivity()).defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO).build();
        // Configures the ImageLoader singleton with the options above, so displayImage in the
        // adapter falls back to pic_nobody_v1 on empty or failed URIs.
        imageLoader.init(config);

        ProgressBar=(ProgressBar)getView().findViewById(R.id.progressBar1);
        btnshowfriends=(Button)getView().findViewById(R.id.btnfriend);
        listView=(ListView)getView().findViewById(R.id.nowlist);
        listView.setDivider(null);
        bar=(ImageView)getView().findViewById(R.id.bar);
        title=(TextView)getView().findViewById(R.id.title);
        listView.setOnItemClickListener(listener);
        // Group missions get group wording for the button and the friend-mode title; other
        // missions get friend wording.
        if(main.myMissionInfo.isGrouptype()){
            btnName=getText(R.string.btn_showGroup).toString();
            indexName=getText(R.string.label_my_group).toString();
        }else{
            btnName=getText(R.string.btn_showfrined).toString();
            indexName=getText(R.string.label_my_friend).toString();
        }
        btnshowfriends.setText(btnName);

    }

    /**
     * Built with the looper of the thread creating the fragment, so handleMessage runs there and
     * may update views, unlike the worker threads.
     */
    private Handler Handler_missionInfoList = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String json;
            Bundle data = msg.getData();
            // Replies for the other mode are dropped. For example, a request is sent with false,
            // the user toggles to true, and the false reply arrives and is ignored.
            if (data.getBoolean("isFriend") != isFriend) return;
            json = data.getString("response");
            ProgressBar.setVisibility(ProgressBar.INVISIBLE);
            // "null" is the sentinel the worker sends when the request or parsing fails. Only
            // friend mode changes the title in that case.
            if (json.equalsIgnoreCase("null")) {
                if (isFriend){
                    title.setText(R.string.label_nofrined_join);}
            }
            else {
                try {
                    // Rebuilt for each reply so its positions match the adapter built later from
                    // it.
                    missionInfowithRuntoday=new ArrayList();
                    int i=0;
                    List list1 = new ArrayList();
                    GMTTransfer gt =new GMTTransfer();
                    TypeToken<List<MissionInfo>> tt = new TypeToken<List<MissionInfo>>() {};
                    List<MissionInfo> MissionList = gson.fromJson(json, tt.getType());
                    for(MissionInfo item:MissionList){
                        // Entries without a finish time are skipped in both modes.
                        if(item.getFinishTime()!= null){
                            // Only the day-of-year fields of the finish time and the current
                            // calendar are compared.
                            int gtday =gt.showDateFromGMT(item.getFinishTime()).get(Calendar.DAY_OF_YEAR);
                            Calendar cal2 = Calendar.getInstance();
                            int Nday=cal2.get(Calendar.DAY_OF_YEAR);
                            // friends are all listed; otherwise only today's check-ins count
                            if(isFriend){
                                list1.add(item.getId().getAccountSerialNo());
                                missionInfowithRuntoday.add(item);
                                // i counts kept entries and always equals list1's size.
                                i++;
                            }else{
                            if(Nday==gtday){
                                list1.add(item.getId().getAccountSerialNo());
                                missionInfowithRuntoday.add(item);
                                i++;
                            }}
                        }
                    }
                    GMTTransfer gmt = new GMTTransfer();
                    // This date is what the mission's isPrepare and isEnd checks below are
                    // evaluated against.
                    Date nowDate_gmt=gmt.setGMTdate(0);

                    // With nothing kept, the title reports the mission phase (preparing, over, or
                    // waiting for a first check-in), and no account request is made.
                    if(i==0){
                        if (main.myMissionInfo.isPrepare(nowDate_gmt)){
                            title.setText(R.string.index_mission_prep);
                        }else if(main.myMissionInfo.isEnd(nowDate_gmt)){

                            title.setText(R.string.index_over);
                        }else{
                            title.setText(R.string.index_mission_firstcheckin);
                        }

                    }else{
                        // Preparing takes priority over the count. Above 500 a fixed message
                        // replaces it; otherwise, e.g. i = 12 gives "12" followed by the members
                        // label.
                        if (main.myMissionInfo.isPrepare(nowDate_gmt)){
                            title.setText(R.string.index_mission_prep);
                        }else if(i> 500){
                            title.setText(R.string.index_mission_execeed500);

                        }
                        else{
                            title.setText(  i+getText(R.string.index_mission_checkin_members).toString());
                        }
                        // Sends the serial numbers of every kept entry; the list appears only once
                        // that reply arrives.
                        API_GetAccount_forRunToday(list1);

                    }
                    // In friend mode the friend or group label overrides any title set above.
                    if(isFriend){
                        title.setText(indexName);
                    }
                }catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }}};

            /**
             * Posts the serial numbers as "serialNoList" and forwards the reply's "dataList" to
             * accountlist2. On failure nothing is sent, so no adapter is set.
             */
            private void API_GetAccount_forRunToday(final List<Integer> list){
                final String hosturl = getText(R.string.api_getAccountlistby_serialno).toString();
                new Thread(new Runnable() {
                    public void run() {

                        Bundle data = new Bundle();

                        String json = "";
                        HashMap<String, Object> post = new HashMap<String, Object>();
                        post.put("serialNoList", list);
                        GsonBuilder gsonb = new GsonBuilder();
                        Gson mGson = gsonb.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        json = mGson.toJson(post);
                        try {
                            json = HttpUtile.getHtmlByPost(hosturl, json);

                            JSONObject jobj1 = new JSONObject(json);

                            json = jobj1.getString("dataList");



                            if (json != null) {
                                data.putString("response", json);
                            } else {
                                data.putString("response", "null");
                            }

                            Message msg = new Message();
                            msg.setData(data);
                            // Delivered to the handler's thread, where the adapter is built.
                            accountlist2.sendMessage(msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }).start();
            }


    private Handler accountlist2= new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            // Unlike the mission-list handler, this carries no mode tag, so it always builds an
            // adapter from the current entry list.
            String json = data.getString("response");


            if (json.equalsIgnoreCase("null")) {
                ProgressBar.setVisibility(ProgressBar.INVISIBLE);

            } else {
                try {
                    account_List2=new HashMap();
                    TypeToken<List<Account>> atag1 = new TypeToken<List<Account>>() {};
                    List<Account> List1 = gson.fromJson(json, atag1.getType());
                    // Several accounts with one serial number leave only the last in the map.
                    for (Account a:List1) {
                        account_List2.put(a.getSerialNo(), a);}

                    ItemAdapter2 adapter= new ItemAdapter2();
                    // The adapter holds the same list and map objects as the fragment, not copies.
                    adapter.setMissionListA(missionInfowithRuntoday);
                    adapter.setAccount(account_List2);
                    listView.setAdapter(adapter);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }

        }

    };
    private  AdapterView.OnItemClickListener listener =new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View v, int   position, long id)
        {
            // Positions match the entry list because the adapter shows that list in order; the
            // account is found by the entry's serial number.
            MissionInfo mis=(MissionInfo)missionInfowithRuntoday.get(position);
            Account acc=(Account)account_List2.get(mis.getId().getAccountSerialNo());
            toProfile(new Gson().toJson(acc));

        }};

    /**
     * Friend mode uses the group endpoint for group missions and the friend endpoint otherwise;
     * the default mode uses the mission-list endpoint. The isFriend parameter is the mode at call
     * time, not the field.
     */
    private void API_GetMissionInfoList(final int missioNo,final boolean isFriend) {
        final String hosturl ;
        if(isFriend) {
            if(main.myMissionInfo.isGrouptype()){
                hosturl = getText(R.string.api_getgroupinfoin_mission).toString();
            }else{
                hosturl =getText(R.string.api_getfriendstatus).toString();
            }
        }
        else
        {
            hosturl=getText(R.string.api_getMissioninfolist).toString();
        }
        new Thread(new Runnable() {
            public void run() {
                Bundle data = new Bundle();
                // Tag read by Handler_missionInfoList to drop replies for a mode no longer shown.
                data.putBoolean("isFriend", isFriend);

                String json = "";
                HashMap<String, Object> post = new HashMap<String, Object>();

                post.put("missionNo", missioNo);
                // Identifies the signed-in user; groupNo is added only in friend mode.
                post.put("accountSerialNo",main.getHost().getSerialNo());
                if(isFriend) {
                post.put("groupNo",main.myMissionInfo.getgroupNo());}
                GsonBuilder gsonb=new GsonBuilder();
                Gson mGson = gsonb.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                json = mGson.toJson(post);
                try {
                    json = HttpUtile.getHtmlByPost(hosturl, json);
                    JSONObject jobj1 = new JSONObject(json);

                    // getString throws if dataList is absent, which leads to the catch below.
                    json = jobj1.getString("dataList");


                    if (json != null) {
                        data.putString("response", json);
                    } else {
                        data.putString("response", "null");
                    }

                    // A failed request or missing dataList throws before this point and is sent
                    // below as an empty response.
                    Message msg = new Message();
                    msg.setData(data);
                    Handler_missionInfoList.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Sending "null" lets the handler hide the progress bar and, in friend mode,
                    // show the no-friends title.
                    data.putString("response", "null");
                    Message msg = new Message();
                    msg.setData(data);
                    Handler_missionInfoList.sendMessage(msg);
                }
            }

        }).start();
    }



    /**
     * Passes the account as JSON under the "data" key to ProfileActivity.
     */
    private void toProfile(String acc) {    	Intent in =new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", acc);
        in.putExtras(bundle);
        in.setClass(getActivity(), ProfileActivity.class);
        startActivity(in);    }
    /**
     * Rows come from the entry list; names and images come from the account map. Both setters must
     * run before the adapter is attached, because getCount and getView read them.
     */
    class ItemAdapter2 extends BaseAdapter {
        private ArrayList ateam;
        private HashMap account;


        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener3();
        @Override
        public int getCount() {

            return ateam.size();
        }

        public void setMissionListA(ArrayList arrayList) {
            ateam=arrayList;
        }

        public void setAccount(HashMap acc) {
            account=acc;
        }

        @Override
        public Object getItem(int position) {

            // Returns the position, not the entry; the click listener reads the entry list
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Recycled rows reuse their ViewHolder instead of searching the layout again.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_mission_now, parent, false);
                holder = new ViewHolder();
                holder.pic = (ImageView) convertView.findViewById(R.id.image);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.dist = (TextView) convertView.findViewById(R.id.dist);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MissionInfo m = (MissionInfo) ateam.get(position);
            Account acc=(Account)account.get(m.getId().getAccountSerialNo());


            // With no matching account, acc is null and the exception is swallowed, so the name is
            // not set in this call.
            try{

                if (acc.getName() != null) {
                    holder.name.setText(acc.getName());
                } else {
                    holder.name.setText(" ");
                }
            }catch(Exception e){}

            holder.name.setTextColor(Color.GRAY);
            // The progress percentage from UnitTrans is capped at 100 for display.
            int per=new UnitTrans().getProgress(main.myMissionInfo.getTarget(), m.getDistance(), m.getCalories(), m.getDuration(), m.getStage() ,m.getScore(),main.myMissionInfo.getType());
            if(per>100)per=100;

            UnitTrans unit = new UnitTrans();
            String cont="";
            // distance, calorie and step mission types show the raw value; others show progress
            switch   (main.myMissionInfo.getType()){
                case  35:cont=unit.MeterToKm(m.getDistance())  +" km" ;break;
                case  36:cont=m.getCalories()  +" kcal" ;break;
                // The step count comes from the entry's duration field.
                case  37:cont=m.getDuration()  + " " +getText(R.string.index_step).toString();break;
                case  43:cont=unit.MeterToKm(m.getDistance())  +" km" ;break;
                case  44:cont=m.getCalories()  +" kcal" ;break;
                case  45:cont=m.getDuration()  + " " +getText(R.string.index_step).toString();break;
                case  49:cont=unit.MeterToKm(m.getDistance())  +" km" ;break;
                case  50:cont=m.getCalories()  +" kcal" ;break;
                case  51:cont=m.getDuration()  + " " +getText(R.string.index_step).toString();break;
                default:
                    cont=getText(R.string.label_progress).toString()+"："+per+" %";break;
            }
            holder.dist.setText(cont);


            GMTTransfer gt =new GMTTransfer();

            // Hours since check-in come from the difference of HOUR_OF_DAY values alone. A finish
            // at 9 viewed at 12 gives 3, so the text is "3" plus the hours-ago label; 0 shows
            // "just now" wording and 1 a singular form.
            int gtday =gt.showDateFromGMT(m.getFinishTime()).get(Calendar.HOUR_OF_DAY);

            Calendar cal2 = Calendar.getInstance();
            int Nday=cal2.get(Calendar.HOUR_OF_DAY);
            int deltime=Nday - gtday;
            // Friend-mode entries may be from other days, so no elapsed time is shown for them.
            if(isFriend){
                holder.date.setText("");
            }else{
                if (deltime == 0) {
                    holder.date.setText(R.string.index_just);
                } else if (deltime == 1) {
                    holder.date.setText(getText(R.string.index_an_hour_age).toString());
                } else {

                        holder.date.setText(""+ deltime +getText(R.string.index_hour_age).toString());
                   }
                }
            // A missing account passes a null URI, which the display options show as the
            // placeholder image.
            imageLoader.displayImage(acc != null ? acc.getImage() : null, holder.pic, options, animateFirstListener);
            return convertView;
        }

        /**
         * Child views found once per inflated row and stored in its tag.
         */
        private class ViewHolder {
            public ImageView pic;
            public TextView name;
            public TextView dist;
            public TextView date;
        }



    }
}
