/*
 * Shows the members of one group within a mission as a list ranked by a mission-chosen metric.
 * onCreate prepares the image loader and list, then init reads the mission and group from the
 * intent and asks the data service for the group's mission entries. Handler_missionInfoList keeps
 * the entries, gathers their account serial numbers and hands them to API_GetAccount, whose
 * background reply reaches the accountlist handler, which maps accounts by serial number and
 * installs ItemAdapter. The shared fields arrayList and account_List must be filled in that order
 * before rows render or a tap opens ProfileActivity.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.group;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import com.galvotec.walkiiapp.com.dataservice.MissioninfoDataService;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener3;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.UnitTrans;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionGroupinfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.ProfileActivity;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissioninfoGroupinfoActivity extends BaseActivity{

    ListView lv;
    DisplayImageOptions options;
    private int type;
    private MissioninfoDataService missioninfoDataService = new MissioninfoDataService();
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    ImageLoader imageLoader =ImageLoader.getInstance();
    private ArrayList<MissionInfo> arrayList;
    private HashMap<Integer, Account> account_List;
    private MyMissionInfo myMissionInfo ;


    /**
     * Created on the main thread with no looper argument, so it runs on the main thread and may
     * touch views; it receives the group's mission-entry JSON under the "response" key.
     */
    private Handler Handler_missionInfoList = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String val = data.getString("response");
            // A response equal to "null" in any letter case leaves the screen as it is, with no
            // list and no label.
            if(val.equalsIgnoreCase("null")){
            }else {
                try {

                    List<Integer> serialno_list = new ArrayList<Integer>();
                    arrayList = new ArrayList<MissionInfo>();

                    GMTTransfer gmt = new GMTTransfer();
                    Type listType = new TypeToken<List<MissionInfo>>() {}.getType();
                    List<MissionInfo> dataList = (List<MissionInfo>) gson.fromJson(val, listType);
                    for (MissionInfo member : dataList) {
                        // Entries without an id are dropped from both lists together, so index i
                        // in arrayList and in serialno_list refer to the same entry and match the
                        // adapter's row positions.
                        if (member.getId() == null) {
                            continue;
                        }
                        serialno_list.add(member.getId().getAccountSerialNo());
                        arrayList.add(member);
                    }
                    // One serial number is sent per kept entry, so an account that appears twice
                    // is requested twice.
                    API_GetAccount(serialno_list);
                } catch (Exception e) {
                    // A malformed response shows the no-data label instead of a list.
                    System.out.println(e.getMessage());
                    ((TextView) findViewById(R.id.tvIndex)).setText(R.string.label_no_data);
                }
            }
        }
    };

    /**
     * These codes are compared with myMissionInfo.getOrderType() in getView to pick which metric
     * and unit each row shows.
     */
    public final static int ORDERTYPE_NA = 0;
    public final static int ORDERTYPE_STAGE = 1;
    public final static int ORDERTYPE_DIST = 2;
    public final static int ORDERTYPE_KCAL = 3;
    public final static int ORDERTYPE_DUR = 4;
    public final static int ORDERTYPE_SCORE = 5;

    private Handler accountlist = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String val = data.getString("response");
            // API_GetAccount sends "null" both when the HTTP call returns nothing and when it
            // throws, so either case ends with the no-data label.
            if(val.equalsIgnoreCase("null")){
                ((TextView) findViewById(R.id.tvIndex)).setText(R.string.label_no_data);
            }else{
                try {
                    TypeToken<List<Account>> listTypeToken = new TypeToken<List<Account>>() {};

                    // Built fresh for each reply; if the reply holds two accounts with the same
                    // serial number, the later one wins.
                    account_List = new HashMap<Integer, Account>();
                    List<Account> accounts = gson.fromJson(val, listTypeToken.getType());
                    for(Account person : accounts) {
                        account_List.put(person.getSerialNo(), person);
                    }

                    // The adapter holds the same arrayList reference, so row position i is
                    // arrayList.get(i), which the click listener relies on.
                    ItemAdapter adapter = new ItemAdapter();
                    adapter.setMissionListA(arrayList);
                    adapter.setAccount(account_List);
                    lv.setAdapter(adapter);
                    lv.setOnItemClickListener(listener);

                } catch (Exception e) {
                    // A parse failure here only prints, so no adapter is set and the list stays
                    // empty.
                    System.out.println(e.getMessage());
                }
            }
        }
    };

    private AdapterView.OnItemClickListener listener = (new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            // position indexes arrayList directly because the adapter shows that list in order.
            MissionInfo a = arrayList.get(position);
            Account b = account_List.get(a.getId().getAccountSerialNo());
            // A plain Gson is used here, so any date fields are written in Gson's default format
            // rather than the yyyy-MM-dd HH:mm:ss pattern of the field gson.
            String data = new Gson().toJson(b);
            toProfile(data);
        }

    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_only_activity);
        // The layout supplies its own title text and back button.
        if (getSupportActionBar() != null) { getSupportActionBar().hide();}
        // findview must run first, because the handlers triggered by init's request use lv,
        // imageLoader and options.
        findview();
        init();


    }

    private void init(){

        // Expects two JSON extras: "data" holding a MyMissionInfo and "grouping" holding a
        // MissionGroupinfo.
        Bundle bundle = getIntent().getExtras();

        String datastring = bundle.getString("data");
        String groupstring = bundle.getString("grouping");

        MissionGroupinfo mgi = gson.fromJson(groupstring, MissionGroupinfo.class);
        myMissionInfo = gson.fromJson(datastring, MyMissionInfo.class);

        TextView tv_tittle = (TextView)findViewById(R.id.tv_title);
        tv_tittle.setText(mgi.GroupName);
        // The mission number and group number select the entries; the reply arrives at
        // Handler_missionInfoList.
        missioninfoDataService.API_GetGroupMissionInfoList(myMissionInfo.getMissionNo(),mgi.GroupNo,this,Handler_missionInfoList);

    }

    private void findview(){

        // pic_nobody_v1 stands in for a missing or failed avatar; RGB_565 uses 2 bytes per pixel
        // instead of ARGB_8888's 4.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.pic_nobody_v1)
                .showImageOnFail(R.drawable.pic_nobody_v1)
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

        lv = (ListView)findViewById(R.id.listView);
        lv.setDivider(null);
        lv.setDividerHeight(0);
        // Transparent selector and cache hint keep taps and scrolling from painting a highlight or
        // background behind the cards.
        lv.setSelector(new ColorDrawable(0x00000000));
        lv.setCacheColorHint(0x00000000);
        lv.setClipToPadding(false);
        // Raw pixel padding, not dp; with clipToPadding off, rows scroll through this top and
        // bottom gap.
        lv.setPadding(0, 5, 0, 5);

        Button back_btn = (Button)findViewById(R.id.btn_back);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Runs the HTTP call off the main thread and returns the result through the accountlist
     * handler, which is on the main thread.
     */
    private void API_GetAccount(final List<Integer> SerialNo_List){

        final Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                Bundle bundle = new Bundle();
                String url = getText(R.string.api_getAccountlistby_serialno).toString();
                String html = null;

                HashMap<String, Object> a = new HashMap<String, Object>();
                // The request body is JSON of the form {"serialNoList":[...]}.
                a.put("serialNoList", SerialNo_List);

                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String string = gson.toJson(a);

                try {

                    html = HttpUtile.getHtmlByPost(url, string);

                    if (html!=null){
                        JSONObject json = new JSONObject(html);
                        // Only the "dataList" field is forwarded; a reply without it throws
                        // JSONException and goes to the catch, which sends "null".
                        String data = json.getString("dataList");
                        bundle.putString("response", data);
                    }else{
                        bundle.putString("response", "null");
                    }
                    Message msg = new Message();
                    msg.setData(bundle);
                    // If anything above throws, a "null" response is sent instead, as for a failed fetch.
                    accountlist.sendMessage(msg);
                }catch (Exception e) {
                    e.printStackTrace();
                    bundle.putString("response", "null");
                    Message msg = new Message();
                    msg.setData(bundle);
                    accountlist.sendMessage(msg);
                }
            }
        });
        thread.start();
    }

    /**
     * Delegates to tokenHandler for the stored token.
     */
    public String getToken(){
        return tokenHandler.getToke(this);
    }

    /**
     * Delegates to UserDataHandler for the signed-in user's account.
     */
    public Account getHost(){
        return UserDataHandler.getAccountData(this);
    }

    /**
     * Rows come from datalist while names and avatars come from accountlist, so both setters must
     * be called before the adapter is attached. getItem returns the position itself, not the
     * entry.
     */
    class ItemAdapter extends BaseAdapter{

        private ArrayList datalist;
        private HashMap<Integer, Account> accountlist;
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener3();

        @Override
        public int getCount() {
            return datalist.size();
        }

        public void setMissionListA(ArrayList Datalist){
            datalist = Datalist;
        }
        public void setAccount(HashMap<Integer, Account> Accountlist){
            accountlist = Accountlist;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A new row is inflated only when there is no recycled view; otherwise the holder
            // stored in its tag is reused.
            if(view == null)
            {
                view = getLayoutInflater().inflate(R.layout.list_mission_rank_v2, viewGroup, false);
                holder = new ViewHolder();
                holder.pic = (ImageView)view.findViewById(R.id.image);
                holder.name = (TextView)view.findViewById(R.id.dist);
                holder.dist = (TextView)view.findViewById(R.id.dist_1);
                holder.unit = (TextView)view.findViewById(R.id.unit);
                holder.rank = (TextView)view.findViewById(R.id.rank);
                holder.team = (TextView)view.findViewById(R.id.team);

                View card = view.findViewById(R.id.card);
                if (card != null) {
                    final float density = getResources().getDisplayMetrics().density;
                    // Converts 14 dp to pixels, e.g. 28 px at density 2.0; only the left padding
                    // changes, the other three sides keep their layout values.
                    int left = (int) (14 * density);
                    int top = card.getPaddingTop();
                    int right = card.getPaddingRight();
                    int bottom = card.getPaddingBottom();
                    card.setPadding(left, top, right, bottom);
                }

                view.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)view.getTag();
            }

            // Rank and team are hidden on every row; only avatar, name, value and unit show.
            holder.rank.setVisibility(View.GONE);
            MissionInfo a = (MissionInfo)datalist.get(i);
            // If the account reply lacked this serial number, b is null: the name is blank and a
            // null image URI shows pic_nobody_v1.
            Account b = accountlist.get(a.getId().getAccountSerialNo());

            holder.name.setText(b != null ? b.getName() : "");

            DecimalFormat df = new DecimalFormat("#,###");
            UnitTrans unitTrans = new UnitTrans();
            String type_name="";
            String value="";
            int ordertype = myMissionInfo.getOrderType();
            // NA and DUR both show getDuration with the steps unit, e.g. 12345 as "12,345". STAGE
            // shows "day" for 1 or less and "days" above. DIST converts the meter count to km with
            // up to two decimals, e.g. 1234.5 as "1,234.5". SCORE sets no unit, and an unlisted
            // order type leaves both value and unit empty.
            switch (ordertype) {
                case ORDERTYPE_NA:
                    value =  df.format((a.getDuration()));
                    type_name = getText(R.string.unit_steps).toString();
                    break;
                case ORDERTYPE_STAGE:
                    value = Integer.toString(a.getStage());
                    type_name = (a.getStage()>1)?"days":"day";
                    break;
                case ORDERTYPE_DIST:
                    value = (new DecimalFormat("#,##0.##")).format(unitTrans.MeterToKm(a.getDistance().intValue()));
                    type_name = "km";
                    break;
                case ORDERTYPE_KCAL:
                    value = df.format(a.getCalories());
                    type_name = "kcal";
                    break;
                case ORDERTYPE_DUR:
                    value = df.format(a.getDuration());
                    type_name = getText(R.string.unit_steps).toString();
                    break;
                case ORDERTYPE_SCORE:
                    value = df.format((a.getScore()));
                    break;
            }
            holder.team.setVisibility(View.GONE);
            holder.dist.setText(value);
            holder.dist.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/trade.ttf"));
            // An empty unit, as with SCORE or an unlisted order type, hides the unit view rather
            // than leaving a blank gap.
            if(type_name.length()>0){
                holder.unit.setText(type_name);
                holder.unit.setVisibility(View.VISIBLE);
            }else{
                holder.unit.setText("");
                holder.unit.setVisibility(View.GONE);}

            imageLoader.displayImage(b != null ? b.getImage() : null, holder.pic, options, animateFirstListener);

            return view;
        }

        /**
         * Holds the six views found once per inflated row so recycled rows skip findViewById.
         */
        private class ViewHolder
        {
            public ImageView pic;
            public TextView name;
            public TextView dist;
            public TextView unit;
            public TextView rank;
            public TextView team;
        }
    }

    /**
     * Hands the tapped account's JSON to ProfileActivity under the "data" key.
     */
    private void toProfile(String json){

        Intent intent  = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", json);
        intent.putExtras(bundle);
        intent.setClass(this, ProfileActivity.class);
        startActivity(intent);
    }
}
