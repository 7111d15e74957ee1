/*
 * Shows a ranked list of participants for one mission and opens a participant's profile when a row
 * is tapped. onCreate builds the views and image loader, then init reads the mission data from the
 * intent extras and starts background requests for group info, the ranking list and, in some
 * cases, the user's own rank. Each worker thread posts its JSON result through a Handler to the
 * main thread. The ranking handler filters entries, works out tied ranks into arrayList_rank and
 * then requests the matching accounts. The account handler builds ItemAdapter from missionInfolist
 * and account_List, which the item click listener also reads.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.joggingrun;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener3;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ServiceTool;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.UnitTrans;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.ProfileActivity;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class MissioninfoActivityjoggingv2RankingPage extends BaseActivity {
    private TextView tv_myrank;
    private TextView text;
    private MissionInfo missionInfo;
    private ArrayList missionInfolist;
    private ArrayList<Integer> arrayList_rank = new ArrayList<Integer>();
    private ListView listView;
    private HashMap account_List;
    private ServiceTool serviceTool = null;
    private ImageView bg;
    private MyMissionInfo myMissionInfo;
    private ProgressBar progressBar;
    private String user_info;

    // Get the Image Loader
    ImageLoader imageLoader = ImageLoader.getInstance();

    // Load and Image
    DisplayImageOptions options;

    /**
     * Uses the same date pattern for parsing and writing JSON, so date fields in the mission data
     * read and write in one format.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    /**
     * Created during field initialisation on the main thread, so handleMessage runs on the UI
     * thread and may touch views while the worker threads only send messages.
     */
    private Handler Handler_missionInfoListRank = new Handler() {// Handler for Api
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String response;
            response = msg.getData().getString("response");

            // The worker puts a real null here when the HTTP call returned nothing, so the user
            // sees the no-data label instead of an empty list.
            if (response == null){
                text.setText(R.string.label_no_data);
                progressBar.setVisibility(android.view.View.INVISIBLE);
                return;
            }

            try {
                // Both lists are rebuilt on every response so a repeated response replaces the
                // earlier data instead of appending to it.
                missionInfolist = new ArrayList<MissionInfo>();

                arrayList_rank = new ArrayList<Integer>();

                List<MissionInfo> list = null;
                List<Integer> serialNo_list = new ArrayList<Integer>();
                Type listType = new TypeToken<List<MissionInfo>>() {}.getType();
                list = gson.fromJson(response, listType);
                Iterator<MissionInfo> i_member = list.iterator();
                int group_count = 0;

                while (i_member.hasNext()) {
                    MissionInfo temp = i_member.next();
                    // Entries with zero duration are dropped completely: they get no row and no
                    // rank, and their account is not requested.
                    if (temp.getDuration() != 0) {
                        serialNo_list.add(temp.getId().getAccountSerialNo());
                        missionInfolist.add(temp);
                        UnitTrans ut = new UnitTrans();
                        // The sort key picked here must match the column that getView displays for
                        // the same order type; unknown codes fall back to duration.
                        int order_type = myMissionInfo.getOrderType();

                        int tempOrderData = 0;
                        switch (order_type) {
                            case ORDERTYPE_NA:
                                tempOrderData = temp.getDuration();
                                break;
                            case ORDERTYPE_STAGE:
                                tempOrderData = temp.getStage();
                                break;
                            case ORDERTYPE_DIST:
                                tempOrderData = temp.getDistance();
                                break;
                            case ORDERTYPE_KCAL:
                                tempOrderData = temp.getCalories();
                                break;
                            case ORDERTYPE_DUR:
                                tempOrderData = temp.getDuration();
                                break;
                            case ORDERTYPE_SCORE:
                                tempOrderData = temp.getScore();
                                break;
                            default:
                                tempOrderData = temp.getDuration();
                                break;
                        }

                        // Ties share the rank of the first entry in the tie, and the next distinct
                        // value jumps to its position plus one. For values 50, 50, 40 this gives
                        // ranks 1, 1, 3. The result depends on the server already returning
                        // entries in ranking order.
                        if (group_count == 0) {
                            initOrder = group_count + 1;
                            arrayList_rank.add(initOrder);
                            initOrderData = tempOrderData;
                        } else {
                            if (initOrderData == tempOrderData) {
                                arrayList_rank.add(initOrder);
                            } else {
                                initOrderData = tempOrderData;
                                initOrder = group_count + 1;
                                arrayList_rank.add(initOrder);
                            }
                        }


                        // Counts only kept entries, so a rank is a position among non-zero
                        // entries, not among all returned entries.
                        group_count++;
                    }
                }

                // With no kept entries the label shows no data, but GetAccount still runs with an
                // empty list and builds an empty adapter.
                if(group_count ==0){
                    text.setText(R.string.label_no_data);
                }else{
                    text.setText(" ");
                }

                // Serial numbers are collected in the same order as missionInfolist, so each row
                // can find its account later.
                GetAccount(serialNo_list); //Get serialno list for resolve profile pic

            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
    };


    /**
     * Runs on the main thread like the ranking handler and only runs after that handler has filled
     * missionInfolist.
     */
    private Handler accountlist = new Handler() {// Handler for Api
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String response;
            response = msg.getData().getString("response");

            if (response == null){
                progressBar.setVisibility(android.view.View.INVISIBLE);
                return;
            }

            try {
                // Keys are the decimal string of the serial number, so any lookup must build its
                // key with the same string form.
                account_List = new HashMap<String, Account>();
                List<Account> list = null;

                Type listType = new TypeToken<List<Account>>() {}.getType();
                list = gson.fromJson(response, listType);
                Iterator<Account> acc_type = list.iterator();

                while (acc_type.hasNext()) {
                    Account temp = acc_type.next();
                    account_List.put(temp.getSerialNo() + "", temp);
                }
                    // The adapter is only created after the accounts arrive, because getView reads
                    // the account for every row.
                    itemAdapter = new ItemAdapter();
                    itemAdapter.setAccount(account_List);
                    itemAdapter.setMissionListA(missionInfolist);
                    listView.setAdapter(itemAdapter);

                    // When the team-name list is still empty, the rows are redrawn once after 1500
                    // ms so getView reads the list again; this is a single retry and does not wait
                    // for the group request to finish.
                    if(serviceTool.getTeamNameList().isEmpty()){
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(itemAdapter != null){
                                    itemAdapter.notifyDataSetChanged();
                                }
                            }
                        }, 1500);
                    }

                    progressBar.setVisibility(android.view.View.INVISIBLE);

            } catch (Exception e) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findview looks up any view ids.
        setContentView(R.layout.missioninfo_ranking_page);
        getSupportActionBar().hide();
        findview();
        init();

    }


    private void init() {
        // Expects extras "data" holding a MyMissionInfo as JSON and "data2" holding a MissionInfo
        // as JSON.
        Bundle bundle = getIntent().getExtras();
        String data_json = bundle.getString("data");
        String data_json2 = bundle.getString("data2");
        myMissionInfo = gson.fromJson(data_json, MyMissionInfo.class);
        missionInfo = gson.fromJson(data_json2, MissionInfo.class);

        serviceTool = new ServiceTool();
        // Group info is fetched for the team names that getView shows under each name.
        serviceTool.API_GetGroupinfo(myMissionInfo.getMissionNo(), this);
        API_GetMissionInfoListwithRank(myMissionInfo.getMissionNo());
        // The user's own rank is requested only when their duration is positive and the mission is
        // not a daily type; otherwise the rank label is hidden and blanked.
        if(myMissionInfo.getDuration()>0 && !myMissionInfo.isDailytype()){
            API_GetMyRank(myMissionInfo.getMissionNo());
        }else{
            tv_myrank.setVisibility(android.view.View.INVISIBLE);
            tv_myrank.setText(" ");
        }
        listView.setOnItemClickListener(listener);
    }

    private void findview(){
        // Empty or failing image URIs show the default avatar. RGB_565 uses two bytes per pixel,
        // half the memory of ARGB_8888, and images are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.pic_nobody_v1)
                .showImageOnFail(R.drawable.pic_nobody_v1)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory().cacheOnDisc().build();

        // Init Image Loader
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                this).defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO).build();
        // Sets up the shared ImageLoader singleton with these options before any row calls
        // displayImage.
        imageLoader.init(config);

        listView = (ListView) findViewById(R.id.listView);

        //Setup listView
        listView.setDivider(null);
        listView.setDividerHeight(0);
        // A transparent selector and cache hint keep tapped or scrolled rows from drawing a
        // coloured highlight.
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setClipToPadding(false);
        listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Converts 55 dp to pixels for the bottom padding; at density 2.0 this is 110 px. With
        // clipToPadding off, the last rows can scroll into this space. The top padding of 5 is in
        // raw pixels.
        int padding = (int) (55 * getResources().getDisplayMetrics().density);
        listView.setPadding(0, 5, 0, padding);

        text = (TextView) findViewById(R.id.text);
        tv_myrank = (TextView) findViewById(R.id.me);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        bg = (ImageView) findViewById(R.id.bg);

        progressBar.setVisibility(android.view.View.INVISIBLE);

        // Gives the list's container an opaque, nearly white background.
        if (listView.getParent() instanceof View) {
            ((View) listView.getParent()).setBackgroundColor(0xfffefefe);
        }

        if (tv_myrank.getParent() instanceof View) {
            View v1 = (View) tv_myrank.getParent();
            // Makes the rank label's container fully transparent and keeps it visible even when
            // the label itself is hidden.
            v1.setBackgroundColor(0x00000000);
            v1.setVisibility(View.VISIBLE);
        }

        // Back button
        Button backbtn = (Button) findViewById(R.id.btn_back);
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText(R.string.label_person_rank);

        backbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }

        });
    }

    // Call Api getRanking List
    private void API_GetMissionInfoListwithRank(final int missioNo) {
        // Network calls run on a separate thread because Android does not allow network access on
        // the main thread.
        Thread t = new Thread(new Runnable() {
            public void run() {
                Bundle bundle = new Bundle();
                String address = getText(R.string.api_getMissionRankList).toString();
                HashMap map = new HashMap();
                map.put("missionNo", missioNo);
                // The request body is JSON with the mission number and a "number" field.
                map.put("number", 500);
                String data = gson.toJson(map);
                String data_result;
                try {
                    String result = HttpUtile.getHtmlByPost(address, data);
                    if(result!=null){
                        JSONObject jb = new JSONObject(result);
                        // Only the "dataList" value is passed on. If that key is missing the
                        // JSONException is caught, no message is sent and the handler never runs.
                        data_result = jb.getString("dataList");
                        bundle.putString("response", data_result);
                    }else{
                        bundle.putString("response", null);
                    }
                    Message message = new Message();
                    message.setData(bundle);
                    Handler_missionInfoListRank.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        t.start();
    }

    //Call Api getAccountList
    private void GetAccount(final List<Integer> list) {
        // Same pattern as the ranking request: post the serial number list, pass on "dataList" and
        // hand it to the accountlist handler.
        Thread t = new Thread(new Runnable() {
            public void run() {
                Bundle bundle = new Bundle();
                String address = getText(R.string.api_getAccountlistby_serialno).toString();
                HashMap map = new HashMap();
                // Gson writes the list as a JSON array under "serialNoList".
                map.put("serialNoList", list);
                String data = gson.toJson(map);
                String data_result;
                try {
                    String result = HttpUtile.getHtmlByPost(address, data);
                    if(result!=null){
                        JSONObject jb = new JSONObject(result);
                        data_result = jb.getString("dataList");
                        bundle.putString("response", data_result);
                    }else{
                        bundle.putString("response", null);
                    }
                    Message message = new Message();
                    message.setData(bundle);
                    accountlist.sendMessage(message);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
        t.start();
    }

    // Call APi get My Rank
    private void API_GetMyRank(final int missioNo){
        // Asks the server for the current user's rank in this mission, identified by the account
        // from getHost.
        Thread t = new Thread(new Runnable() {
            public void run() {
                String address = getText(R.string.api_getranking).toString();
                Bundle bundle = new Bundle();
                HashMap map = new HashMap();
                map.put("missionNo", missioNo);
                map.put("accountSerialNo", getHost().getSerialNo());
                // A local Gson with the same date pattern as the field instance.
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String data = gson.toJson(map);
                try {
                    String result = HttpUtile.getHtmlByPost(address, data);
                    if(result != null){
                        bundle.putString("response", result);
                    }else{
                        // Unlike the other two requests, this one marks a missing result with the
                        // literal text "null", so the handler never gets a null string.
                        bundle.putString("response", "null");
                    }

                    Message message = new Message();
                    message.setData(bundle);

                    Handler_MyRank.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    // Call Api get My Rank Handler
    private Handler Handler_MyRank = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String response = msg.getData().getString("response");

            // Compares against the "null" text written by API_GetMyRank; a real response is parsed
            // as JSON.
            if (response.equalsIgnoreCase("null")) {
                return;
            }
            try {
                JSONObject jb = new JSONObject(response);
                // The rank number is read from the "result" field and shown centred after the
                // localised label.
                int RankNum = jb.getInt("result");
                tv_myrank.setText(getText(R.string.label_myrank).toString() + " " + RankNum);
                tv_myrank.setGravity(Gravity.CENTER);
            } catch (Exception e) {
                System.out.println(e.getMessage());

            }
        }

    };

    private ItemAdapter itemAdapter = null;
    /**
     * Carry the current tie group's value and rank from one loop step to the next; the first kept
     * entry of each response overwrites the starting -999 and 1.
     */
    private int initOrderData = -999;
    private int initOrder = 1;

    /**
     * Both setters must be called before the adapter is attached, since getCount and getView read
     * datalist and account directly; the accountlist handler does this.
     */
    class ItemAdapter extends BaseAdapter {
        private ArrayList datalist;
        private HashMap account;
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener3();

        @Override
        public int getCount() {
            return datalist.size();
        }

        public void setMissionListA(ArrayList l) {
            datalist = l;
        }

        public void setAccount(HashMap s2) {
            account = s2;
        }

        @Override
        public Object getItem(int arg0) {
            // Returns the position rather than the entry, so the click listener reads
            // missionInfolist itself instead of calling getItem.
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Row views are inflated only when there is no recycled view, and the child views are
            // stored in a ViewHolder tag so recycled rows skip the findViewById calls.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_mission_rank_v2,
                        parent, false);
                holder = new ViewHolder();
                holder.pic = (ImageView) convertView.findViewById(R.id.image);
                holder.name = (TextView) convertView.findViewById(R.id.dist);
                holder.dist = (TextView) convertView.findViewById(R.id.dist_1);
                holder.unit = (TextView) convertView.findViewById(R.id.unit);
                holder.rank = (TextView) convertView.findViewById(R.id.rank);
                holder.team = (TextView) convertView.findViewById(R.id.team);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MissionInfo mi = (MissionInfo) datalist.get(position);
            // Builds the lookup key with Integer.toString to match the string keys written by the
            // accountlist handler.
            Account a = (Account) account.get(Integer.toString(mi.getId().getAccountSerialNo()));
            holder.name.setText(a.getName());
            // The team label is reset on every bind because a recycled row may still show the team
            // from its previous entry.
            holder.team.setText("");
            holder.team.setVisibility(View.GONE);

            new UnitTrans().getProgress(myMissionInfo.getTarget(), mi.getDistance(), mi.getCalories(),
                    mi.getDuration(), mi.getStage(), mi.getScore(), myMissionInfo.getType());
            // Groups thousands with commas, so 12345 becomes "12,345".
            DecimalFormat formatter = new DecimalFormat("#,###");
            UnitTrans ut = new UnitTrans();

            String value = "";
            String unit = "";
            int order_type = myMissionInfo.getOrderType();

            switch (order_type) {
                case ORDERTYPE_NA:
                    value = formatter.format((int) mi.getDuration());
                    unit = "";
                    break;
                case ORDERTYPE_STAGE:
                    value = Integer.toString((int) mi.getStage());
                    // Uses "days" only when the stage is above 1, so stage 3 shows "3 days" and
                    // stages 0 or 1 show "day".
                    unit = (int) mi.getStage() > 1 ? "days" : "day";
                    break;
                case ORDERTYPE_DIST:
                    value = formatter.format((int) mi.getDistance() / 60);
                    unit = "min";
                    break;
                case ORDERTYPE_KCAL:
                    value = formatter.format((int) mi.getDuration());
                    unit = "";
                    break;
                case ORDERTYPE_DUR:
                    value = formatter.format((int) mi.getDuration());
                    unit = "";
                    break;
                case ORDERTYPE_SCORE:
                    value = formatter.format((int) mi.getScore());
                    unit = "";
                    break;
                default:
                    value = formatter.format((int) mi.getDuration());
                    unit = "";
                    break;
            }

            // arrayList_rank and datalist were filled in the same loop step, so the same position
            // gives the rank of this entry.
            holder.rank.setText(Integer.toString(arrayList_rank.get(position)));
            String groupName = "";
            // The team name is looked up only when the entry has a group number.
            if(mi.getGroupNo() != null){
                groupName = serviceTool.getTeamNameList().get(mi.getGroupNo());
            }
            // Empty or whitespace-only names leave the team label hidden.
            if(groupName != null && groupName.trim().length() > 0){
                holder.team.setText(groupName);
                holder.team.setVisibility(View.VISIBLE);
            }
            holder.dist.setText(value);
            holder.dist.setTypeface(Typeface.createFromAsset(getAssets(),
                    "fonts/trade.ttf"));
            // An empty unit hides the unit view so the value is not followed by an empty gap;
            // recycled rows are reset either way.
            if (unit.length() > 0) {
                holder.unit.setText(unit);
                holder.unit.setVisibility(View.VISIBLE);
            } else {
                holder.unit.setText("");
                holder.unit.setVisibility(View.GONE);
            }
            imageLoader.displayImage(a.getImage(), holder.pic, options,
                    animateFirstListener);

            return convertView;
        }

        private class ViewHolder {
            public ImageView pic;
            public TextView name;
            public TextView dist;
            public TextView unit;
            public TextView rank;
            public TextView team;
        }
    }

    /**
     * Order type codes compared with myMissionInfo.getOrderType(); both switches map the same
     * codes, and any other value is treated like duration.
     */
    public static final int ORDERTYPE_NA = 0;
    public static final int ORDERTYPE_STAGE = 1;
    public static final int ORDERTYPE_DIST = 2;
    public static final int ORDERTYPE_KCAL = 3;
    public static final int ORDERTYPE_DUR = 4;
    public static final int ORDERTYPE_SCORE = 5;

    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
            // The position indexes missionInfolist, the same list that the adapter shows, so the
            // tapped row and the entry match.
            MissionInfo mi = (MissionInfo) missionInfolist.get(position);
            Account a = (Account) account_List.get(Integer.toString(mi.getId()
                    .getAccountSerialNo()));
            // The tapped participant's Account is turned into JSON and passed to the profile
            // screen under the "data" extra.
            Gson gson = new Gson();
            String gsonString = gson.toJson(a);
            toProfile(gsonString);
        }
    };

    private void toProfile(String s) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", s);
        intent.putExtras(bundle);
        intent.setClass(MissioninfoActivityjoggingv2RankingPage.this,
                ProfileActivity.class);
        startActivity(intent);
    }

    /**
     * Supplies the logged-in user's account, whose serial number identifies the user in the
     * my-rank request.
     */
    private Account getHost() {
        return UserDataHandler.getAccountData(this);
    }

}
