/*
 * Shows a ranked list of groups for one mission, which arrives as JSON under the "data2" extra.
 * Depending on the mission's group flag, it either fetches a summary list that the server has
 * already ranked, or it first fetches a comma separated list of team names and then per-row counts
 * that it merges and sorts itself. Network calls run on plain threads and pass their JSON text to
 * one of two Handlers. The Handlers parse it, fill the shared datalist and bind a listAdapter. The
 * adapter picks which metric to show from the mission type, and tapping a row opens a group detail
 * screen with the mission and the chosen group as JSON.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import com.galvotec.walkiiapp.com.galvotec.walkiiapp.group.MissioninfoGroupinfoActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.UnitTrans;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.CodeMapping;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionGroupinfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MissioninfoGroupDataActivity extends FragmentActivity {

    ListView lv;
    /**
     * Copy of the mission type, read in init. The adapter uses type % 14 to pick the shown metric,
     * and the count-list sort uses ranges of it to pick the sort key.
     */
    private int type;
    /**
     * Rows currently bound to the list, in display order. The item click listener indexes it by
     * row position, so it must be the same list the adapter was given.
     */
    private ArrayList<MissionGroupinfo> datalist = new ArrayList<MissionGroupinfo>();
    /**
     * Team names keyed by their zero-based position in the code mapping's description1, as a
     * string. The adapter looks names up by GroupNo, so with "A,B,C" a row with GroupNo 1 shows
     * "B". It is filled on a worker thread before API_GetData starts.
     */
    private HashMap<String, String> dataMaplist = new HashMap<String, String>();
    private MyMissionInfo myMissionInfo;
    /**
     * Shows the rank of the user's own group; only the grouping handler sets it.
     */
    private TextView tvrank;
    /**
     * Shared parser for mission and group JSON, with the date pattern those beans are read with.
     * The worker threads build their request bodies with their own default Gson.
     */
    Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_activity_rank);
        // Views are looked up before init starts any request, so lv and tvrank are set by the time
        // a handler writes to them.
        findview();
        init();

    }

    private void init() {

        // Fields such as type, missionNo, groupNo and the group flag all come from this JSON.
        String data = getIntent().getExtras().getString("data2");
        myMissionInfo = gson.fromJson(data,MyMissionInfo.class);
        type = myMissionInfo.getType();

        // Group missions get a summary list that the server has already ranked. Other missions
        // build team rankings from the code mapping plus the count list. Types 46 to 48 send
        // request type 1 and all others send 0, so type 47 sends 1 and type 33 sends 0.
        if(myMissionInfo.isGrouptype()) {
            if (myMissionInfo.getType() > 45 && myMissionInfo.getType() < 49) {
                API_GetGroupingData(myMissionInfo.getMissionNo(),1);
            } else {
                API_GetGroupingData(myMissionInfo.getMissionNo(),0);
            }
        }else{
            API_GetTeamList(myMissionInfo.getMissionNo());

        }
    }

    private void findview() {
        this.tvrank = (TextView) this.findViewById(R.id.rank);
        this.lv = (ListView) this.findViewById(R.id.listView);
        Button btnBack = (Button) findViewById(R.id.btn_back);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(R.string.title_grouprank);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });

    }

    /**
     * Runs on a new thread: posts category 4 with the mission number as code, and reads the
     * "codeMapping" member. A JSON null there reaches the code as the text "null". In that case no
     * names are stored and no ranking request follows, so the list stays empty.
     */
    public void API_GetTeamList(final int missionNO) {

        Thread thread = new Thread(new Runnable() {
            public void run() {

                String url = getText(R.string.api_codemappingList).toString();
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("category", 4);
                map.put("code", missionNO);
                Gson gson = new Gson();
                String json = gson.toJson(map);
                Bundle bundle = new Bundle();
                try {
                    final JSONObject jsonObject = new JSONObject(HttpUtile.getHtmlByPost(url, json));
                    String objlist = jsonObject.getString("codeMapping");
                    HashMap<String, String> map1 = new HashMap<String, String>();
                    if (!objlist.equalsIgnoreCase("null")) {
                        CodeMapping codeMapping = gson.fromJson(objlist, CodeMapping.class);
                        String des1 = codeMapping.getDescription1();
                        // Team names are indexed by their position in the comma separated list
                        int count_des = 0;
                        // For example, "Red,Blue" stores "0" for Red and "1" for Blue.
                        for (String descriptions : des1.split(",")) {
                            dataMaplist.put(Integer.toString(count_des), descriptions);
                            count_des++;
                        }
                        Log.d("DW", "rrr");
                        // The count list is requested only after the names are stored, so the
                        // adapter can resolve them when it renders.
                        API_GetData(myMissionInfo.getMissionNo());
                    }

                } catch (Exception e) {
                    // Failures are only printed, so nothing is posted to a handler and the screen
                    // keeps an empty list.
                    e.printStackTrace();
                }
            }

        });
        thread.start();
    }

    /**
     * Returns the stored token, or null when none has been saved under "loc_data".
     */
    public String getToken() {
        SharedPreferences locs = getSharedPreferences("loc_data",
                Context.MODE_PRIVATE);
        String token = locs.getString("token", null);
        return token;
    }

    /**
     * Parses the saved account JSON. Gson returns null for a null string, so this gives null when
     * no account is stored.
     */
    public Account getHost() {

        SharedPreferences accountpref = getSharedPreferences("loc_data",
                Context.MODE_PRIVATE);
        String accountstr = accountpref.getString("account", null);
        Gson gson = new Gson();
        Account account = gson.fromJson(accountstr, Account.class);
        return account;
    }


    /**
     * Posts request type 10 for the mission and forwards the raw "countList" text to mHandler_list
     * under the key "response". Parsing, merging and sorting happen there on the main thread.
     */
    public void API_GetData(final int missionNo) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Bundle bundle = new Bundle();
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("type", 10);
                map.put("missionNo",missionNo);
                String url =getText(R.string.api_getGroupRank).toString();
                Gson gson = new Gson();
                String json = gson.toJson(map);
                Log.d("DW", json);
                try {
                    String str = HttpUtile.getHtmlByPost(url, json);
                    final JSONObject jsonObject =new JSONObject(str);
                    String objlist = jsonObject.getString("countList");


                    if (str != null) {

                        bundle.putString("response", objlist);
                        Message msg = new Message();
                        msg.setData(bundle);
                        mHandler_list.sendMessage(msg);

                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        });
        thread.start();

    }

    /**
     * Same pattern as API_GetData, but it uses a different endpoint resource and passes the
     * caller's type (0 or 1, chosen in init). It forwards "summaryList" to mHandler_grouping.
     */
    public void API_GetGroupingData(final int missionNo,final int type) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Bundle bundle = new Bundle();
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("type", type);
                map.put("missionNo",missionNo);
                String url = getText(R.string.api_getgrouprank).toString();
                Gson gson = new Gson();
                String json = gson.toJson(map);
                try {
                    String str = HttpUtile.getHtmlByPost(url, json);

                    final JSONObject jsonObject =new JSONObject(str);
                    String objlist = jsonObject.getString("summaryList");


                    if (str != null) {
                        bundle.putString("response", objlist);
                        Message msg = new Message();
                        msg.setData(bundle);
                        mHandler_grouping.sendMessage(msg);

                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        });
        thread.start();
    }
    /**
     * Renders rows from whatever list setGroup received. setGroup must be called before the
     * adapter is attached, because getCount reads that list.
     */
    class listAdapter extends BaseAdapter {
        private class ViewHolder {
            public TextView tvrank1;
            public ImageView mark;
            public TextView tvname;
            public TextView tvdata;
            public TextView tvmember;
            public TextView tvunit;

        }

        private ArrayList<MissionGroupinfo> listdata;

        public void setGroup(ArrayList listdata) {
            this.listdata = listdata;
        }

        @Override
        public int getCount() {
            return listdata.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the row; click handling reads datalist directly.
            return position;

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and looks up child views only for a new row. Recycled rows get the same
            // lookups back from the tag.
            if (convertView == null) {
                LayoutInflater inflator = getLayoutInflater();
                convertView = inflator.inflate(R.layout.list_group_rank1,
                        parent, false);

                holder = new ViewHolder();
                holder.tvrank1 = (TextView) convertView.findViewById(R.id.rank1);
                holder.mark = (ImageView) convertView.findViewById(R.id.mark);
                holder.tvname = (TextView) convertView.findViewById(R.id.name);
                holder.tvdata = (TextView) convertView.findViewById(R.id.data);
                holder.tvmember = (TextView) convertView.findViewById(R.id.member);
                holder.tvunit = (TextView) convertView.findViewById(R.id.unit);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MissionGroupinfo h = listdata.get(position);
            // The rank number is just the 1-based row position, so the list must already be in
            // rank order.
            holder.tvrank1.setText(""+(position+1));

            // Group missions show the server's group name and hide the member count. Team missions
            // resolve the name through dataMaplist and show how many people the merged row holds.
            if(myMissionInfo.isGrouptype()) {
                holder.tvname.setText(h.GroupName);
                holder.tvmember.setVisibility(View.GONE);
            }
            else {
                holder.tvname.setText(dataMaplist.get(Integer.toString(h.GroupNo)));
                holder.tvmember.setText(getText(R.string.label_people).toString()+" : "+h.count);
            }

            UnitTrans unitTrans;
            int kcal= h.calories;
            DecimalFormat myFormatter = new DecimalFormat("#,###");

            // The remainder picks the metric. Remainders 1 and 7 show distance in km, 2 and 8 show
            // calories, and 3 and 9 show duration labelled as steps. Remainders 4 to 6 show stage
            // as times. For example, type 47 gives 47 % 14 = 5 and shows stage, and type 22 gives
            // 8 and shows calories. The "#,###" pattern groups thousands, so 12345 shows as
            // "12,345".
            switch (type % 14) {
                case 1:// 里程
                    unitTrans = new UnitTrans();
                    holder.tvdata.setText(""
                            + unitTrans.MeterToKm(h.distance));
                    holder.tvunit.setText("(km)");
                    break;
                case 2://卡路里
                    holder.tvdata.setText(myFormatter.format(kcal));
                    holder.tvunit.setText("(kcal)");
                    break;
                case 3:// 步驟
                    holder.tvdata.setText(myFormatter.format(h.duration));
                    holder.tvunit.setText("(steps)");
                    break;
                case 4:
                    holder.tvdata.setText(myFormatter.format(h.stage));
                    holder.tvunit.setText("(times)");
                    break;
                case 5:
                    holder.tvdata.setText(myFormatter.format(h.stage));
                    holder.tvunit.setText("(times)");
                    break;
                case 6:
                    holder.tvdata.setText(myFormatter.format(h.stage));
                    holder.tvunit.setText("(times)");
                    break;
                case 7:// 里程
                    unitTrans = new UnitTrans();
                    holder.tvdata.setText(""
                            + unitTrans.MeterToKm(h.distance));
                    holder.tvunit.setText("(km)");
                    break;
                case 8:// 卡路里
                    holder.tvdata.setText(myFormatter.format(kcal));
                    holder.tvunit.setText("(kcal)");
                    break;
                case 9:
                    holder.tvdata.setText(myFormatter.format(h.duration));
                    holder.tvunit.setText("(steps)");
                    break;
                // Remainders 0 and 10 to 13 set neither text, so both views keep whatever they
                // held before.
                default:
                    break;

            }
            // Highlights the row whose GroupNo equals the user's own group number from the
            // mission.
            if(myMissionInfo.getgroupNo() == h.GroupNo)
                holder.mark.setVisibility(View.VISIBLE);
            else
                holder.mark.setVisibility(View.GONE);
            return convertView;
        }
    }

    /**
     * Built with the no-argument constructor while the activity is created, so it runs on the main
     * thread's looper and may touch views. The text "null" means the server sent no count list,
     * and then nothing is bound.
     */
    private Handler mHandler_list = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String result_s = bundle.getString("response");
            if (result_s.equalsIgnoreCase("null")) {
                Log.d("DW", "5opssss!!!");

            } else {
                try {

                    Type listType = new TypeToken<List<MissionGroupinfo>>() {
                    }.getType();

                    List<MissionGroupinfo> datalist_temp = gson.fromJson(result_s, listType);

                    int i = 0;

                    int temp_data1 = 0;
                    int temp_data2 = 0;
                    int temp_data3 = 0;
                    int temp_calories = 0;
                    int temp_finishs = 0;
                    int temp_stage = 0;
                    int temp_GroupNo = 0;

                    String temp_GroupName = "";

                    ArrayList<MissionGroupinfo> listdata = new ArrayList<MissionGroupinfo>();
                    MissionGroupinfo groupdata;

                    // Sum consecutive rows of the same group into one entry per group
                    for (MissionGroupinfo h : datalist_temp) {

                        // The first row seeds the running totals for its group.
                        if (i == 0) {

                            temp_GroupNo = h.GroupNo;

                            temp_data1 = h.distance;

                            temp_data2 = h.duration;

                            temp_data3 = h.count;

                            temp_stage = h.stage;

                            temp_calories = h.calories;

                            temp_GroupName = h.GroupName;
                            if (h.Status == 2) {
                                temp_finishs = h.count;

                            }else{
                                temp_finishs = 0;
                            }

                        } else {
                            if (h.GroupNo == temp_GroupNo) {


                                temp_data1 = temp_data1 + h.distance;
                                temp_data2 = temp_data2 + h.duration;

                                temp_data3 = temp_data3 + h.count;

                                temp_calories = temp_calories + h.calories;

                                temp_stage = temp_stage + h.stage;

                                temp_GroupNo = h.GroupNo;

                                temp_GroupName = h.GroupName;
                                if (h.Status == 2) {
                                    temp_finishs = h.count;

                                }


                            } else {


                                // A new GroupNo closes the previous group: its totals are stored
                                // as one entry, then the totals restart from the current row.
                                groupdata = new MissionGroupinfo();
                                groupdata.GroupNo = temp_GroupNo;
                                groupdata.count = temp_data3;
                                groupdata.distance = temp_data1;
                                groupdata.duration = temp_data2;
                                groupdata.finishs = temp_finishs;
                                groupdata.stage = temp_stage;
                                groupdata.GroupName = temp_GroupName;
                                groupdata.calories = temp_calories;
                                listdata.add(groupdata);

                                temp_data1 = 0;
                                temp_data2 = 0;
                                temp_data3 = 0;
                                temp_calories = 0;
                                temp_finishs = 0;
                                temp_stage = 0;
                                temp_GroupName = "";

                                temp_data1 = temp_data1 + h.distance;
                                temp_data2 = temp_data2 + h.duration;

                                temp_data3 = temp_data3 + h.count;
                                temp_stage = h.stage;
                                temp_calories = temp_calories + h.calories;

                                temp_GroupNo = h.GroupNo;

                                temp_GroupName = h.GroupName;
                                if (h.Status == 2) {
                                    temp_finishs = h.count;

                                }

                            }

                        }

                        i++;

                    }

                    // The loop never closes the last group, so it is stored here.
                    groupdata = new MissionGroupinfo();
                    groupdata.GroupNo = temp_GroupNo;
                    groupdata.count = temp_data3;
                    groupdata.distance = temp_data1;
                    groupdata.duration = temp_data2;
                    groupdata.finishs = temp_finishs;
                    groupdata.stage = temp_stage;

                    groupdata.GroupName = temp_GroupName;
                    groupdata.calories = temp_calories;
                    listdata.add(groupdata);

                    // Sorts in descending order. Types 32 to 34 and 46 to 48 rank by stage and the
                    // rest by duration, so durations 500 and 800 put 800 first. Collections.sort
                    // is stable, so equal values keep their merged order.
                    Collections.sort(listdata, new Comparator<MissionGroupinfo>() {

                        @Override
                        public int compare(MissionGroupinfo lhs,
                                           MissionGroupinfo rhs) {

                            int v1 = 0;
                            int v2 = 0;

                            if(type > 31 && type < 35){
                                v1 = lhs.stage;
                                v2 = rhs.stage;
                            }
                            else if(type > 45 && type < 49){
                                v1 = lhs.stage;
                                v2 = rhs.stage;
                            }else {
                                v1 = lhs.duration;
                                v2 = rhs.duration;
                            }

                            if (v1 > v2) {
                                return -1;
                            } else if (v1 < v2) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }

                    });

                    // datalist and the adapter share the same sorted list, so a click position
                    // maps to the row shown there.
                    MissioninfoGroupDataActivity.this.datalist = listdata;
                    listAdapter adapter = new listAdapter();
                    adapter.setGroup(listdata);
                    lv.setAdapter(adapter);
                    lv.setOnItemClickListener(listener);

                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }

            }
        }
    };

    /**
     * Keeps the server's order as the ranking and does no merging or sorting.
     */
    private Handler mHandler_grouping = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String result_s = bundle.getString("response");
            if (result_s.equalsIgnoreCase("null")) {
            } else {
                try {
                    Type listType = new TypeToken<List<MissionGroupinfo>>() {
                    }.getType();
                    List<MissionGroupinfo> datalist_temp = gson.fromJson(result_s, listType);
                    MissioninfoGroupDataActivity.this.datalist = new ArrayList<MissionGroupinfo>();
                    ArrayList<String> group_o = new ArrayList<String>();
                    int rank = 0;
                    for (MissionGroupinfo h : datalist_temp) {
                        // Rank counts from 1 in server order. If the user's group is absent,
                        // tvrank is left unchanged, and if it appears more than once, the last
                        // match's rank stays shown.
                        rank++;
                        if(h.GroupNo == myMissionInfo.getgroupNo())
                        {
                            MissioninfoGroupDataActivity.this.tvrank.setText(getText(R.string.label_group_rank).toString()+":"+(rank));

                        }
                        MissioninfoGroupDataActivity.this.datalist.add(h);
                    }
                    listAdapter adapter = new listAdapter();
                    adapter.setGroup(MissioninfoGroupDataActivity.this.datalist);
                    lv.setAdapter(adapter);
                    lv.setOnItemClickListener(listener);

                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    };


    /**
     * Opens the group detail screen with the mission JSON under "data" and the selected group's
     * JSON under "grouping".
     */
    private  void todetail(String data, String  grouping)
    {
        Intent intent = new Intent();
        Bundle listbundle_data = new Bundle();
        listbundle_data.putString("data", data);
        listbundle_data.putString("grouping", grouping);

        intent.putExtras(listbundle_data);
        intent.setClass(this, MissioninfoGroupinfoActivity.class);
        startActivity(intent);
    }
    private AdapterView.OnItemClickListener listener =  new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            // Position indexes datalist, which holds the rows in the order they are shown.
            todetail(gson.toJson(myMissionInfo), gson.toJson(datalist.get(position)));
        }
    };
}
