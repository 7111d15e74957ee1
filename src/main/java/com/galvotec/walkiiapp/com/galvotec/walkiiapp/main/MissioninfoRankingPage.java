/*
 * Shows a mission leaderboard: the activity takes the user's mission and a mission entry as JSON
 * extras, then fetches the ranking list, the matching accounts and, in some cases, the user's own
 * rank over HTTP on background threads. Each worker thread puts its result in a Bundle under
 * "response" and sends it to a Handler whose handleMessage runs on the main thread, where the
 * views are updated. The calls run in a fixed order: the ranking handler fills missionInfolist and
 * arrayList_rank and then starts the account fetch, and only the account handler builds
 * ItemAdapter and attaches it to the list. Tapping a row opens ProfileActivity with that row's
 * account serialized as JSON.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener3;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ServiceTool;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.UnitTrans;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class MissioninfoRankingPage extends AppCompatActivity {
    private ImageView bg;
    private ListView listView;
    private TextView text;
    private TextView tv_myrank;
    private ProgressBar progressBar;
    /**
     * Entries with nonzero distance in the order the server returned them; index i here is also
     * row i of the list and index i of arrayList_rank.
     */
    private ArrayList missionInfolist;
    /**
     * Accounts keyed by serial number written as a decimal string, so lookups must use
     * Integer.toString of the serial number rather than the Integer itself.
     */
    private HashMap account_List;
    private String user_info;
    private ServiceTool serviceTool = null;
    private MissionInfo missionInfo;
    private MyMissionInfo myMissionInfo;
    /**
     * Display rank per kept entry, where tied stages share a number; replaced with a new list each
     * time a ranking response is handled.
     */
    private ArrayList<Integer> arrayList_rank = new ArrayList<>();
    DisplayImageOptions options;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Shared by the worker threads and the handlers for both request bodies and response parsing;
     * the date pattern applies to any Date fields in the beans.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.missioninfo_ranking_page);
        getSupportActionBar().hide();
        // findview must run first because init touches tv_myrank and listView, which stay null
        // until findViewById has been called.
        findview();
        init();
    }
    private void init() {
        Bundle bundle = this.getIntent().getExtras();
        // "data" carries the user's MyMissionInfo and "data2" a MissionInfo, both as JSON; a
        // missing extra makes the parsed object null and the next call fails.
        String data = bundle.getString("data");
        String data2 = bundle.getString("data2");
        myMissionInfo = gson.fromJson(data, MyMissionInfo.class);
        missionInfo = gson.fromJson(data2, MissionInfo.class);
        serviceTool = new ServiceTool();
        // The serviceTool instance is kept in a field because getView later reads its team list to
        // label rows.
        serviceTool.API_GetGroupinfo(myMissionInfo.getMissionNo(),MissioninfoRankingPage.this);
        API_GetMissionInfoListwithRank(myMissionInfo.getMissionNo());
        // The personal rank is only requested for missions with a positive duration that are not
        // daily; in every other case the label is hidden and blanked so no stale text shows.
        if(myMissionInfo.getDuration()>0 && !myMissionInfo.isDailytype())
            API_GetMyRank(myMissionInfo.getMissionNo());
        else {
            tv_myrank.setVisibility(View.INVISIBLE);
            tv_myrank.setText(" ");
        }
        listView.setOnItemClickListener(listener);
    }
    private void findview(){
        // Rows with no image URI or a failed load show the placeholder picture; RGB_565 and
        // in-sample scaling keep decoded avatars small, and both memory and disc caching are on.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.pic_nobody_v1)
                .showImageOnFail(R.drawable.pic_nobody_v1)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory()
                .cacheOnDisc()
                .build();
        // Weakly held memory cache and first-in-first-out task order, so avatars load in the order
        // rows request them.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                this).defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();
        // Initializes the shared ImageLoader instance before any row calls displayImage on the
        // imageLoader field.
        ImageLoader.getInstance().init(config);
        listView = (ListView) findViewById(R.id.listView);
        listView.setDivider(null);
        text = (TextView) findViewById(R.id.text);
        tv_myrank = (TextView) findViewById(R.id.me);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        bg = (ImageView) findViewById(R.id.bg);
        progressBar.setVisibility(View.INVISIBLE);
        Button b_back = (Button) findViewById(R.id.btn_back);
        TextView title =(TextView)findViewById(R.id.tv_title);
        title.setText(R.string.btn_p_rank);
        b_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    /**
     * Requests at most 500 ranked entries. The "dataList" array is passed on as a JSON string. If
     * the request or parsing throws, the trace is printed and a message without a response is
     * sent, so the no-data label is shown.
     */
    private void API_GetMissionInfoListwithRank(final int missionNo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                String url =getText(R.string.api_getMissionRankList).toString();
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("missionNo", missionNo);
                map.put("number",500);
                String json = gson.toJson(map);
                try {
                    String data = HttpUtile.getHtmlByPost(url, json);
                    String dataList = (new JSONObject(data)).getString("dataList");
                    if (data != null) {
                        bundle.putString("response", dataList);
                    } else {
                        bundle.putString("response", null);
                    }
                    Message msg = new Message();
                    msg.setData(bundle);
                    Handler_missionInfoListRank.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Handler_missionInfoListRank.sendMessage(new Message());
                }
            }
        }).start();
    }
    /**
     * Created on the main thread while the activity is built, so handleMessage runs there and may
     * change views.
     */
    private Handler Handler_missionInfoListRank = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String data = bundle.getString("response");
            // A missing "response" key also lands here, because the exception path sends an empty
            // Message with no Bundle data.
            if(data == null) {
                text.setText(R.string.label_no_data);
                progressBar.setVisibility(View.INVISIBLE);
            }else {
                try {
                    int i = 0;
                    int j = 0;
                    // Fresh lists for every response, so a repeated message does not append to the
                    // previous ranking.
                    missionInfolist = new  ArrayList<MissionInfo> ();
                    arrayList_rank = new ArrayList<Integer> ();
                    List<Integer> accountSerialNos = new ArrayList<>();

                    Type listType = new TypeToken<List<MissionInfo>>() {}.getType();
                    List<MissionInfo> list = gson.fromJson(data, listType);
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        MissionInfo info = (MissionInfo) it.next();
                        // Zero-distance entries are dropped; i counts only the kept ones, so
                        // missionInfolist.get(i) is the entry just added.
                        if (info.getDistance() != 0) {
                            accountSerialNos.add(info.getId().getAccountSerialNo());
                            missionInfolist.add(info);
                            // entries with the same stage as the previous one share its rank
                            if(i==0)
                                arrayList_rank.add(j+1);
                            else {
                                if (Objects.equals(((MissionInfo) missionInfolist.get(i)).getStage(), ((MissionInfo) missionInfolist.get(i-1)).getStage())){
                                    arrayList_rank.add(j+1);
                                }
                                else {
                                    // j marks the index of the first entry of the current stage
                                    // group; for stages 5, 5, 3 the ranks come out 1, 1, 3, since
                                    // the third entry sets j to 2.
                                    j=i;
                                    arrayList_rank.add(j+1);
                                }
                            }
                            i++;
                        }
                    }
                    // i equals the number of kept entries, so the no-data label shows when every
                    // entry had zero distance.
                    if (i == 0)
                        text.setText(R.string.label_no_data);
                    else
                        text.setText(" ");
                    // Serial numbers are gathered in the same order as missionInfolist, and the
                    // account request is sent only after that list is complete.
                    GetAccount(accountSerialNos);
                } catch (Exception e) { System.out.println(e.getMessage()); }
            }
        }
    };
    private void GetAccount(final List<Integer> serialNoList) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                String url = getText(R.string.api_getAccountlistby_serialno).toString();
                HashMap<String, Object> map = new HashMap<String, Object>();
                // The whole serial number list is sent in one request, so one response covers
                // every row.
                map.put("serialNoList", serialNoList);
                String json = gson.toJson(map);
                try {
                    String data = HttpUtile.getHtmlByPost(url,json);
                    String dataList = (new JSONObject(data)).getString("dataList");
                    if (data != null) {
                        bundle.putString("response", dataList);
                    } else {
                        bundle.putString("response", null);
                    }
                    Message msg = new Message();
                    msg.setData(bundle);
                    accountlist.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    private Handler accountlist = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String data = bundle.getString("response");
            // With no response the list stays without an adapter, so no rows show and no clicks
            // can reach the listener.
            if(data == null)
                progressBar.setVisibility(View.INVISIBLE);
            else {
                try {
                    account_List =  new HashMap<> ();
                    Type type = new TypeToken<List<Account>>() {}.getType();
                    List<Account> list = gson.fromJson(data,type);
                    // A duplicate serial number in the response replaces the earlier account under
                    // the same key.
                    for(Account account : list)
                        account_List.put(account.getSerialNo()+"",account);
                    // The adapter holds the same map and list objects as the activity, so rows and
                    // clicks read the same data.
                    ItemAdapter adapter = new ItemAdapter();
                    adapter.setAccount(account_List);
                    adapter.setMissionListA(missionInfolist);
                    listView.setAdapter(adapter);
                    progressBar.setVisibility(View.INVISIBLE);
                } catch (Exception e) { }
            }
        }
    };
    /**
     * Sends the mission number and the stored user's serial number; the reply's "result" field is
     * shown as the user's rank.
     */
    private void API_GetMyRank(final int missionNo){
        new Thread(new Runnable() {
            @Override
            public void run() {
                //build url
                String url = getText(R.string.api_getranking).toString();
                //setup data
                Bundle bundle = new Bundle();
                HashMap<String, Object> map = new HashMap<String, Object>();

                map.put("missionNo", missionNo);
                // getHost parses the "account" JSON saved in the "loc_data" preferences; if
                // nothing is saved it yields null and the thread throws before any request is
                // made.
                map.put("accountSerialNo", getHost().getSerialNo());
                GsonBuilder builder = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss");
                Gson gson = builder.create();
                String json = gson.toJson(map);

                try {
                    String data = HttpUtile.getHtmlByPost(url, json);
                    if (data != null) {
                        bundle.putString("response", data);
                    } else {
                        // A null reply becomes the literal string "null" so the handler can test
                        // it with equalsIgnoreCase without a null check.
                        bundle.putString("response", "null");
                    }
                    //handler message
                    Message msg = new Message();
                    msg.setData(bundle);
                    Handler_MyRank.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    private Handler Handler_MyRank = new Handler(){
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String data = bundle.getString("response");
            // Only the "result" integer is read; if parsing fails the label keeps whatever text it
            // had.
            if(!data.equalsIgnoreCase("null"))
                try {
                    int resultCode = (new JSONObject(data)).getInt("result");
                    tv_myrank.setText(getText(R.string.label_myrank).toString() + " : " + resultCode);
                    tv_myrank.setGravity(Gravity.CENTER);
                }catch (Exception e){System.out.println(e.getMessage());}
        }
    };
    /**
     * Position indexes missionInfolist directly, since the adapter's getItem returns only the
     * position, not the entry.
     */
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MissionInfo missionInfo = (MissionInfo) missionInfolist.get(position);
            // The key is built the same way as when account_List was filled, so a row's serial
            // number finds its account.
            Account account = (Account) account_List.get(Integer.toString(missionInfo.getId().getAccountSerialNo()));
            String json = new Gson().toJson(account);
            toProfile(json);
        }
    };
    /**
     * ProfileActivity gets the account JSON under the extra "data".
     */
    private void toProfile(String account){
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", account);
        intent.putExtras(bundle);
        intent.setClass(MissioninfoRankingPage.this, ProfileActivity.class);
        startActivity(intent);
    }
    private String getToken(){
        SharedPreferences pre = getSharedPreferences("loc_data", MODE_PRIVATE);
        return pre.getString("token", null);
    }
    private Account getHost(){
        SharedPreferences pre = getSharedPreferences("loc_data", MODE_PRIVATE);
        String json = pre.getString("account", null);
        Gson gson = new Gson();
        return gson.fromJson(json, Account.class);
    }
    /**
     * Renders one row per kept ranking entry; both setters must be called before the adapter is
     * attached, since getCount and getView read datalist and account.
     */
    class ItemAdapter extends BaseAdapter {
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener3();
        private ArrayList datalist;
        private HashMap account;
        @Override
        public int getCount() {
            return datalist.size();
        }
        public void setMissionListA (ArrayList list){
            this.datalist=list;
        }
        public void setAccount(HashMap account){
            this.account=account;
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
        public View getView(int position, View convertview, ViewGroup viewGroup) {
            ViewHolder holder;
            // Rows are inflated only when no recycled view is passed in; recycled rows reuse the
            // ViewHolder stored in the tag, so every field below is set again on each call.
            if(convertview == null) {
                convertview = getLayoutInflater().inflate(R.layout.list_mission_rank, viewGroup, false);
                holder = new ViewHolder();
                holder.pic = (ImageView)convertview.findViewById(R.id.image);
                holder.bar = (ImageView)convertview.findViewById(R.id.bar);
                holder.name = (TextView)convertview.findViewById(R.id.dist);
                holder.dist = (TextView)convertview.findViewById(R.id.dist_1);
                holder.rank = (TextView)convertview.findViewById(R.id.rank);
                holder.team = (TextView)convertview.findViewById(R.id.team);
                convertview.setTag(holder);
            } else {
                holder = (ViewHolder)convertview.getTag();
            }
            // Daily missions show tied ranks from arrayList_rank, used only when it has one rank
            // per row; otherwise the rank is the row position plus one, so position 0 shows 1.
            if(myMissionInfo.isDailytype()) {
                if (arrayList_rank.size()==datalist.size())
                    holder.rank.setText(Integer.toString(arrayList_rank.get(position)));
                else
                    holder.rank.setText(" ");
            }
            else {
                holder.rank.setText(Integer.toString(position + 1));
            }
            MissionInfo missionInfo =(MissionInfo) datalist.get(position);
            // Each row's account is looked up by its serial number string; a row whose account is
            // missing from the map has no member to read a name from.
            Account member = (Account)account.get(Integer.toString(missionInfo.getId().getAccountSerialNo()));
            holder.name.setText(member.getName());
            holder.team.setText(" ");
            UnitTrans un = new UnitTrans();
            String value="";
            un.getProgress(myMissionInfo.getTarget(),missionInfo.getDistance(),missionInfo.getCalories(),missionInfo.getDuration(),missionInfo.getStage(),missionInfo.getScore(),myMissionInfo.getType());
            NumberFormat myformatter = new DecimalFormat("#,###");
            UnitTrans trans = new UnitTrans();

            // The remainder selects the value shown, so type 15 gives 1 and shows distance in km,
            // and type 16 gives 2 and shows calories; remainders with no case show the stage count
            // with "day" or "days".
            switch (myMissionInfo.getType() % 14) {
                default:
                    if(missionInfo.getStage()>1)
                        value=missionInfo.getStage()+" days";
                    else
                        value=missionInfo.getStage()+" day";
                    break;
                case 1:
                    value=trans.MeterToKm(missionInfo.getDistance())+" km";
                    break;
                case 2:
                    value=myformatter.format(missionInfo.getCalories())+" kal";
                    break;
                case 3:
                    // This branch takes the duration field as the count shown beside the step
                    // label.
                    value=myformatter.format(missionInfo.getDuration())+" "+getText(R.string.index_step).toString();
                    break;
                case 7:
                    value=trans.MeterToKm(missionInfo.getDistance())+" km";
                    break;
                case 8:
                    value=myformatter.format(missionInfo.getCalories())+" kal";
                    break;
                case 9:
                    value=myformatter.format(missionInfo.getDuration())+" "+getText(R.string.index_step).toString();
                    break;
            }
            // Team names are filled in only when the mission is not group type and the serviceTool
            // team list is non-empty, looked up by the entry's group number; otherwise the blank
            // set above stays.
            if(!myMissionInfo.isGrouptype()) {
                if (serviceTool.getTeamList().size() > 0)
                    holder.team.setText((CharSequence) serviceTool.getTeamList().get(missionInfo.getGroupNo()));
            }
            holder.dist.setText(value);
            // The value text uses the font loaded from the app assets under fonts/trade.ttf.
            Typeface face = Typeface.createFromAsset(getAssets(), "fonts/trade.ttf");
            holder.dist.setTypeface(face);

            // Avatars load through the shared ImageLoader with this activity's options, so an
            // empty image URI shows the placeholder.
            imageLoader.displayImage(member.getImage(), holder.pic, options, animateFirstListener);
            return convertview;
        }
        private class ViewHolder {
            public ImageView pic;
            public ImageView bar;
            public TextView name;
            public TextView team;
            public TextView dist;
            public TextView rank;
        }
    }
}
