/*
 * Lists the members of one mission group, with each member's result and picture, and opens a
 * member's profile on tap. init reads the mission and group JSON from the "data" and "grouping"
 * extras and asks MissioninfoDataService for the group's MissionInfo list, which arrives at
 * Handler_missionInfoList. That handler stores the entries in arrayList and sends their account
 * serial numbers to API_GetAccount, whose reply reaches accountlist. Only accountlist builds the
 * serial-number-to-Account map and installs the ItemAdapter, so the list stays empty until both
 * requests succeed. arrayList and account_List are shared by the adapter and the click listener.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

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
import com.galvotec.walkiiapp.com.dataservice.MissioninfoDataService;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener3;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.UnitTrans;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionGroupinfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissioninfoGroupinfoActivity extends FragmentActivity {

    /**
     * Issues the member-list request; its results come back through Handler_missionInfoList.
     */
    private MissioninfoDataService missioninfoDataService = new MissioninfoDataService();
    ListView lv;
    DisplayImageOptions options;
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    /**
     * Shared ImageLoader singleton, configured in findview.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Member results in server order, minus entries with no id. Row and click positions index this
     * list.
     */
    private ArrayList<MissionInfo> arrayList;
    /**
     * Accounts keyed by serial number, filled from the API_GetAccount reply. Rows look members up
     * here by the account serial number in their id.
     */
    private HashMap<Integer, Account> account_List;
    private int type;
    /**
     * The viewer's mission, parsed from the "data" extra. Its type decides which figure each row
     * shows.
     */
    private MyMissionInfo myMissionInfo;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_only_activity);
        findview();
        // findview runs first so lv exists before either handler sets its adapter.
        init();
    }

    private void init() {

        // Both extras must be present, as MissioninfoGroupRankingPage.todetail sends them;
        // otherwise the lines below throw.
        Bundle extras = getIntent().getExtras();
        String missiongo = extras.getString("data");
        String groupingStr = extras.getString("grouping");
        MissionGroupinfo  mg = gson.fromJson(groupingStr,MissionGroupinfo.class);
        myMissionInfo = gson.fromJson(missiongo,MyMissionInfo.class);
        ((TextView) findViewById(R.id.tv_title)).setText(mg.GroupName);
        // The mission number comes from the passed mission and the group number from the passed
        // group. The reply is handled by Handler_missionInfoList.
        missioninfoDataService.API_GetGroupMissionInfoList(myMissionInfo.getMissionNo(),mg.GroupNo, this,
                Handler_missionInfoList);
    }


    private void findview() {
        // Empty URIs and failed loads show pic_nobody_v1. RGB_565 stores 2 bytes per pixel instead
        // of 4 for ARGB_8888, and images are cached in memory and on disc.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.pic_nobody_v1)
                .showImageOnFail(R.drawable.pic_nobody_v1)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory()
                .cacheOnDisc()
                .build();

        // Makes these options the defaults of the shared ImageLoader, with a weakly referenced
        // memory cache and first-in-first-out task order.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();
        imageLoader.init(config);

        lv = (ListView) findViewById(R.id.listView);
        ((Button) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Runs on a new thread and posts only the "dataList" value of the reply. An exception or an
     * empty reply posts "null" instead.
     */
    private void API_GetAccount(final List<Integer> list) {
        final Thread getAsyncHttppost = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();

                String url = getText(R.string.api_getAccountlistby_serialno).toString();
                String responsestr = null;

                HashMap<String, Object> map = new HashMap<String, Object>();
                // The body is a JSON object whose serialNoList holds the ids in arrayList order.
                // Duplicate ids are sent as they are.
                map.put("serialNoList", list);
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String json = gson.toJson(map);

                try {
                    responsestr = HttpUtile.getHtmlByPost(url, json);
                    if (responsestr != null) {
                        JSONObject jb = new JSONObject(responsestr);
                        String jsonArray = jb.getString("dataList");
                        bundle.putString("response", jsonArray);

                    } else {
                        bundle.putString("response", "null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    bundle.putString("response", "null");
                }
                Message message = new Message();
                message.setData(bundle);
                // A message is sent in every case, so accountlist either builds the list or shows
                // the load error.
                accountlist.sendMessage(message);


            }
        });
        getAsyncHttppost.start();
    }

    /**
     * Created without a Looper, as is accountlist, so both run on the thread that constructs the
     * activity and may update its views.
     */
    private Handler Handler_missionInfoList = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String responsestr;
            responsestr = msg.getData().getString("response");
            // A literal "null" reply shows nothing and no toast. Parse failures show the load
            // error.
            if (!responsestr.equalsIgnoreCase("null")) {


                try {
                    Log.d("DW", responsestr);
                    List<Integer> ids = new ArrayList<Integer>();
                    TypeToken<List<MissionInfo>> typeToken = new TypeToken<List<MissionInfo>>() {
                    };
                    arrayList = new ArrayList<MissionInfo>();
                    GMTTransfer gmt = new GMTTransfer();
                    List<MissionInfo> myList = gson.fromJson(responsestr, typeToken.getType());

                    for (MissionInfo mymi : myList) {
                        // Entries without an id are dropped from both lists, so ids and arrayList
                        // stay the same length and order.
                        if (mymi.getId() == null) {
                            continue;
                        }
                        ids.add(mymi.getId().getAccountSerialNo());
                        arrayList.add(mymi);
                    }

                    // The account request starts only after arrayList is complete, because
                    // accountlist hands arrayList to the adapter.
                    API_GetAccount(ids);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    showLoadError();
                }


            }

        }

    };
    private Handler accountlist = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String responsestr;
            responsestr = msg.getData().getString("response");
            // A "null" reply, whether from a failed request or an empty body, shows the load error
            // instead of the list.
            if (!responsestr.equalsIgnoreCase("null")) {
                try {

                    account_List = new HashMap<Integer, Account>();
                    TypeToken<List<Account>> typeToken = new TypeToken<List<Account>>() {
                    };
                    List<Account> myList = gson.fromJson(responsestr, typeToken.getType());

                    // A later account with the same serial number replaces an earlier one.
                    for (Account ac : myList) {
                        account_List.put(ac.getSerialNo(), ac);
                    }

                    // The adapter receives the shared arrayList and map by reference, so the click
                    // listener sees the same rows.
                    ItemAdapter adapter2 = new ItemAdapter();
                    adapter2.setMissionListA(arrayList);
                    adapter2.setAccount(account_List);
                    lv.setAdapter(adapter2);
                    lv.setOnItemClickListener(listener);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    Log.d("DDW", e.getMessage().toString());
                }

            } else {
                showLoadError();
            }
        }
    };

    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The position indexes arrayList, the same list the adapter shows, so it names the
            // tapped member.
            MissionInfo mi = arrayList.get(position);
            // The account is null if the server did not return it; Gson then writes "null" as the
            // profile JSON.
            Account ac = account_List.get(mi.getId().getAccountSerialNo());


            String profile = new Gson().toJson(ac);
            toProfile(profile);
        }
    };


    /**
     * Binds arrayList rows to list_mission_rank2 and looks up each member's account by serial
     * number. It reads myMissionInfo, options and imageLoader from the activity.
     */
    class ItemAdapter extends BaseAdapter {
        private ArrayList datalist;
        private HashMap<Integer, Account> accountlist;
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener3();

        @Override
        public int getCount() {
            return datalist.size();
        }

        /**
         * Stores the list by reference. Both setters must be called before the adapter is
         * attached.
         */
        public void setMissionListA(ArrayList addautlist) {
            this.datalist = addautlist;
        }

        public void setAccount(HashMap map) {
            this.accountlist = map;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the MissionInfo. The click listener reads arrayList
            // itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            ImageView pic;
            ImageView bar;
            TextView name;
            TextView dist;
            TextView rank;
            TextView team;
        }

        @Override

        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            MissionInfo missionInfo;

            // Child views are found only when a row is first inflated and are reused through the
            // holder afterwards.
            if (view == null) {
                view = getLayoutInflater()
                        .inflate(R.layout.list_mission_rank2, parent, false);


                holder = new ViewHolder();
                holder.pic = (ImageView) view.findViewById(R.id.image);
                holder.bar = (ImageView) view.findViewById(R.id.bar);
                holder.name = (TextView) view.findViewById(R.id.dist);
                holder.dist = (TextView) view.findViewById(R.id.dist_1);
                holder.rank = (TextView) view.findViewById(R.id.rank);
                holder.team = (TextView) view.findViewById(R.id.team);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.rank.setVisibility(View.GONE);
            missionInfo = (MissionInfo) datalist.get(position);
            // Every entry here has a non-null id, because Handler_missionInfoList dropped the
            // others. The account itself may be absent, and the name then shows empty.
            Account ac = accountlist.get(missionInfo.getId().getAccountSerialNo());
            holder.name.setText(ac != null ? ac.getName() : "");
            String datastr;

            DecimalFormat df = new DecimalFormat("#,###");
            UnitTrans unitTran = new UnitTrans();
            // Type modulo 14 picks the figure; for example, type 15 gives 1, which shows distance.
            // 1 and 7 show distance, 2 and 8 calories, 3 and 9 the duration field as steps, and 11
            // and 12 the score. Any other remainder shows the stage field as days.
            switch (myMissionInfo.getType() % 14) {
                //Distance
                case 1:
                    // Distance is truncated to whole meters before conversion; for example, 1234.9
                    // becomes 1234.
                    datastr = unitTran.MeterToKm(missionInfo.getDistance().intValue()) + " km";
                    holder.dist.setText(datastr);
                    break;
                //Calories
                case 2:

                    datastr = df.format(missionInfo.getCalories()) + " kal";
                    holder.dist.setText(datastr);
                    break;
                //Step
                case 3:
                    datastr = df.format(missionInfo.getDuration()) + " "+getText(R.string.index_step).toString();
                    holder.dist.setText(datastr);
                    break;
                //Distance
                case 7:
                    datastr = unitTran.MeterToKm(missionInfo.getDistance().intValue()) + " km";
                    holder.dist.setText(datastr);
                    break;
                //Calories
                case 8:

                    datastr = df.format(missionInfo.getCalories()) + " kal";
                    holder.dist.setText(datastr);
                    break;
                //Step
                case 9:
                    datastr = df.format(missionInfo.getDuration())   + " "+getText(R.string.index_step).toString();
                    holder.dist.setText(datastr);
                    break;
                //Score
                case 11:
                    datastr = df.format(missionInfo.getScore());
                    holder.dist.setText(datastr);
                    break;
                case 12:
                    datastr = df.format(missionInfo.getScore());
                    holder.dist.setText(datastr);
                    break;
                default:
                    // Plural only above 1: stage 3 gives "3 days", while 1 gives "1 day" and 0
                    // gives "0 day".
                    if (missionInfo.getStage() > 1) {
                        datastr = missionInfo.getStage() + " days";
                    } else {
                        datastr = missionInfo.getStage() + " day";
                    }
                    holder.dist.setText(datastr);
                    break;
            }


            holder.team.setVisibility(View.GONE);
            // The font is loaded from assets again for every row bound.
            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/trade.ttf");
            holder.dist.setTypeface(tf);
            // A missing account passes a null URI, which the options show as pic_nobody_v1.
            imageLoader.displayImage(ac != null ? ac.getImage() : null, holder.pic, options, animateFirstListener);


            return view;
        }

    }

    /**
     * Reads the "token" entry of the private "loc_data" preferences.
     */
    public String getToken() {
        // Returns null if no token was ever stored.
        SharedPreferences settings = getSharedPreferences("loc_data", MODE_PRIVATE);
        String token = settings.getString("token", null);
        return token;
    }

    /**
     * Parses the "account" entry of "loc_data" as an Account. With no stored entry, Gson is given
     * null and returns null.
     */
    public Account getHost() {
        SharedPreferences settings = getSharedPreferences("loc_data", MODE_PRIVATE);
        String objstr = settings.getString("account", null);
        Gson gson = new Gson();
        Account host = gson.fromJson(objstr, Account.class);
        return host;
    }

    /**
     * Starts ProfileActivity with the account JSON under the "data" extra.
     */
    private void toProfile(String profile) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", profile);
        intent.putExtras(bundle);
        intent.setClass(this, ProfileActivity.class);

        startActivity(intent);
    }

    private void showLoadError() {
        Toast.makeText(this, "Unable to load the group members", Toast.LENGTH_SHORT).show();
    }

}
