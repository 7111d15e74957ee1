/*
 * Shows a ranking of groups for the host activity's mission, in either a total mode or a
 * per-member average mode. After the view is created, it looks up its views and posts the mission
 * number to a server on a background thread. The reply's "summaryList" goes to one of two
 * Handlers, chosen by the mode at request time. Each Handler parses the rows, sorts them in
 * descending order, builds a rank list that runs in step with the rows, where ties share a rank,
 * sets the own-group rank label and installs a new listAdapter. The button toggles the mode and
 * fetches again, and tapping a row opens the group detail screen.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.joggingrun;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionGroupinfo;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class MissionInfoActivityjoggingv2GroupRankingPage extends Fragment {

    /**
     * Host activity, set in onAttach; its myMissionInfo supplies the mission number, group number,
     * order type and daily flag. The cast throws if the fragment is attached to any other
     * activity.
     */
    private MissioninfoActivityjoggingv2 main;
    /**
     * Rows currently listed; each successful Handler run replaces the whole list, and the click
     * listener indexes into it by position.
     */
    private ArrayList<MissionGroupinfo> datalist = new ArrayList();
    /**
     * Rank for each row, index-aligned with datalist; getView reads it by position, so both lists
     * must come from the same Handler run.
     */
    private ArrayList<Integer> arrayList_rank = new ArrayList<>();
    private TextView tvrank;
    ListView lv;
    /**
     * Used both to parse the server list and to serialise objects for the detail screen.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private Button btn_rank;
    /**
     * Current mode; Handlers drop replies that no longer match it, and getView picks the displayed
     * value from it.
     */
    private int RankType = 0;

    public static final int TYPE_RANK_SUM = 0;
    public static final int TYPE_RANK_AVG = 1;
    public static final int ORDERTYPE_STAGE = 1;


    /**
     * Sort key of the previous row during rank assignment; the row at index 0 always overwrites
     * the -999 start value.
     */
    private int initOrderData = -999;
    private float initOrderDataAvg = -999f;

    /**
     * Rank carried from row to row: an equal key keeps it, a new key jumps to index+1, so keys
     * 5,5,3 give ranks 1,1,3.
     */
    private int initOrder = 1;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        main = (MissioninfoActivityjoggingv2) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.list_activity_rank, container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // findview must run first, because init writes to btn_rank and tvrank.
        findview();

        init();
    }

    /**
     * Starts in total mode; the button text names the mode it would switch to, not the current
     * one.
     */
    private void init(){
        RankType = TYPE_RANK_SUM;
        btn_rank.setText(R.string.btn_show_rank_avg);
        btn_rank.setTextColor(Color.GRAY);

        //自選任務隱藏
        if(main.myMissionInfo.getOrderType() == ORDERTYPE_STAGE)
            tvrank.setVisibility(View.GONE);

        // The request type sent is always 0; only the mode decides which Handler gets the reply.
        API_GetGroupingData(main.myMissionInfo.getMissionNo(),0,RankType);
    }

    private void findview(){
        tvrank = (TextView) getView().findViewById(R.id.rank);
        lv = (ListView) getView().findViewById(R.id.listView);
        btn_rank = (Button) getView().findViewById(R.id.btn_rank);

        btn_rank.setVisibility(View.VISIBLE);
        // RankType changes before the new request, so a reply still in flight for the old mode is
        // discarded by the Handler's mode check.
        btn_rank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RankType == TYPE_RANK_SUM){
                    RankType = TYPE_RANK_AVG;
                    btn_rank.setText(R.string.btn_show_rank_sum);
                }else{
                    RankType = TYPE_RANK_SUM;
                    btn_rank.setText(R.string.btn_show_rank_avg);
                }

                API_GetGroupingData(main.myMissionInfo.getMissionNo(),0,RankType);
            }
        });
    }



    /**
     * getText runs on the calling thread before the worker starts. The worker sends
     * {"type","missionNo"} as JSON. Any exception, for example a reply without summaryList, is
     * only printed, and no message is posted, so the list keeps its previous content.
     */
    private void API_GetGroupingData(final int missionNo, final int type, final int ranktype) {
        final String strUrl = getText(R.string.api_getgrouprank).toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();

                HashMap<String, Object> retMap = new HashMap<String, Object>();
                retMap.put("type", type);
                retMap.put("missionNo", missionNo);

                String retJsonString = new Gson().toJson(retMap);

                String response = null;
                try {
                    response = HttpUtile.getHtmlByPost(strUrl, retJsonString);
                    JSONObject jsonObject = new JSONObject(response);
                    // The summary list is passed on as raw text; a JSON null arrives as the string
                    // "null", which both Handlers test for.
                    String jsonString = jsonObject.getString("summaryList");
                    if (response != null){
                        data.putString("response",jsonString);
                        Message msg = new Message();
                        msg.setData(data);

                        // ranktype is the value captured when the request was made, not the
                        // current field.
                        if (ranktype == TYPE_RANK_SUM)
                            mHandler_grouping.sendMessage(msg);
                        else
                            mHandler_grouping_avg.sendMessage(msg);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Created without an explicit Looper, so it runs on the looper of the thread that builds the
     * fragment; handleMessage touches views directly.
     */
    private Handler mHandler_grouping = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String jsonString = data.getString("response");
            // Skips an empty summary and any reply that arrives after the user has switched to
            // average mode.
            if (jsonString.equalsIgnoreCase("null") || RankType != TYPE_RANK_SUM)
                return;

            Type listType;
            try {
                listType = new TypeToken<List<MissionGroupinfo>>() {}.getType();
                List missionGroupinfoList = gson.fromJson(jsonString, listType);
                arrayList_rank = new ArrayList<>();
                datalist = new ArrayList<>();
                for (Iterator iterator = missionGroupinfoList.iterator(); iterator.hasNext(); ) {
                    datalist.add((MissionGroupinfo) iterator.next());
                }

                // Descending by distance/60 in integer arithmetic, so values 150 and 170 both
                // become 2 and compare as equal.
                Collections.sort(datalist, new Comparator<MissionGroupinfo>() {
                    @Override
                    public int compare(MissionGroupinfo o1, MissionGroupinfo o2) {
                        int tmp1 = o1.distance/60;
                        int tmp2 = o2.distance/60;
                        if(tmp1 > tmp2)
                            return -1;
                        else if(tmp1 < tmp2)
                            return 1;
                        else
                            return 0;
                    }
                });

                // Walks the sorted rows once, adding exactly one rank per row so that
                // arrayList_rank stays as long as datalist.
                for(int i=0;i<datalist.size();i++){
                    int tmp = datalist.get(i).distance/60;

                    if(i==0) {
                        initOrder = i+1;
                        arrayList_rank.add(initOrder);
                        initOrderData = tmp;
                    }else {
                        if (initOrderData == tmp)
                            arrayList_rank.add(initOrder);
                        else {
                            initOrderData = tmp;
                            initOrder = i+1;
                            arrayList_rank.add(initOrder);
                        }
                    }

                    //計算組隊名次
                    if(datalist.get(i).GroupNo == main.myMissionInfo.getgroupNo()){
                        if(datalist.get(i).duration > 0){
                            tvrank.setText(getText(R.string.label_group_rank).toString()+":"+initOrder);
                        }else{
                            tvrank.setText(R.string.label_no_data);
                        }
                    }
                }

                // A fresh adapter is built each time; it reads ranks from the fragment field
                // rather than from its own copy.
                listAdapter adapter = new listAdapter();
                adapter.setGroup(datalist);

                lv.setAdapter(adapter);
                lv.setOnItemClickListener(listener);

            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
        }
    };


    /**
     * Same flow as the total Handler, but it sorts and ranks by the per-member value.
     */
    private Handler mHandler_grouping_avg = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String jsonString = data.getString("response");
            if (jsonString.equalsIgnoreCase("null") || RankType != TYPE_RANK_AVG)
                return;
            // Keeps the previous lists so that the catch block can restore them if parsing,
            // sorting or ranking throws partway through, leaving rows and ranks paired.
            final ArrayList<MissionGroupinfo> oldDatalist = datalist;
            final ArrayList<Integer> oldRankList = arrayList_rank;
            Type listType;
            try {

                arrayList_rank = new ArrayList<>();
                listType = new TypeToken<List<MissionGroupinfo>>() {}.getType();
                List missionDongListinfoList = gson.fromJson(jsonString, listType);
                datalist = new ArrayList<>();
                ArrayList<Float> arrayList = new ArrayList();
                for (Iterator iterator = missionDongListinfoList.iterator(); iterator.hasNext(); ) {
                    datalist.add((MissionGroupinfo) iterator.next());
                }

                // Key is distance/60/count, all in integers: distance 600 with count 3 gives 10/3
                // = 3.
                Collections.sort(datalist, new Comparator<MissionGroupinfo>() {

                    @Override
                    public int compare(MissionGroupinfo o1, MissionGroupinfo o2) {
                        int tmp1 = o1.distance/60/o1.count;
                        int tmp2 = o2.distance/60/o2.count;

                        if(tmp1 > tmp2)
                            return -1;
                        else if(tmp1 < tmp2)
                            return 1;
                        else
                            return 0;
                    }

                });



                for(int i=0;i<datalist.size();i++){
                    // The integer result is widened to float, so the exact equality test against
                    // initOrderDataAvg compares whole numbers.
                    float tmp = datalist.get(i).distance/60/datalist.get(i).count;

                    if(i==0) {
                        initOrder = i+1;
                        arrayList_rank.add(initOrder);
                        initOrderDataAvg = tmp;
                    }else {
                        if (initOrderDataAvg == tmp)
                            arrayList_rank.add(initOrder);
                        else {
                            initOrderDataAvg = tmp;
                            initOrder = i+1;
                            arrayList_rank.add(initOrder);
                        }
                    }

                    //計算組隊名次
                    if(datalist.get(i).GroupNo == main.myMissionInfo.getgroupNo()  && !main.myMissionInfo.isDailytype()){
                        if(datalist.get(i).duration > 0){
                            tvrank.setText(getText(R.string.label_group_rank).toString()+":"+initOrder);
                        }else{
                            tvrank.setText(R.string.label_no_data);
                        }
                    }
                }

                listAdapter adapter = new listAdapter();
                adapter.setGroup(datalist);

                lv.setAdapter(adapter);
                lv.setOnItemClickListener(listener);

            } catch (Exception ex) {
                datalist = oldDatalist;
                arrayList_rank = oldRankList;
                System.out.println(ex.getMessage());
            }
        }
    };

    /**
     * Sends the mission and the tapped group to the detail screen as JSON strings.
     */
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            todetail(gson.toJson(main.myMissionInfo), gson.toJson(datalist.get(position)));
        }
    };

    /**
     * The detail activity receives them under the extras "data" (mission) and "grouping" (group).
     */
    private void todetail(String data, String grouping) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        bundle.putString("data", data);
        bundle.putString("grouping", grouping);

        intent.putExtras(bundle);

        intent.setClass(getActivity(), MissionInfoActivityjoggingv2GroupDetail.class);
        startActivity(intent);
    }


    /**
     * Binds a row from listdata at each position, together with the fragment's arrayList_rank at
     * the same position.
     */
    class listAdapter extends BaseAdapter {

        private ArrayList<MissionGroupinfo> listdata;

        private class ViewHolder {
            public TextView tvrank1, tvname, tvmember, tvdata,tvunit;
            public ImageView mark;
        }

        public void setGroup(ArrayList list) {
            listdata = list;
        }

        @Override
        public int getCount() {
            return listdata.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the row object.
            return position;
        }

        @Override
        public long getItemId(int id) {
            return id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_group_rank1,
                        parent, false);
                viewHolder = new ViewHolder();
                viewHolder.tvrank1 = (TextView) convertView
                        .findViewById(R.id.rank1);
                viewHolder.mark = (ImageView) convertView.findViewById(R.id.mark);
                viewHolder.tvname = (TextView) convertView
                        .findViewById(R.id.name);
                viewHolder.tvdata = (TextView) convertView
                        .findViewById(R.id.data);
                viewHolder.tvmember = (TextView) convertView
                        .findViewById(R.id.member);
                viewHolder.tvunit = (TextView) convertView
                        .findViewById(R.id.unit);
                convertView.setTag(viewHolder);

            } else
                viewHolder = (ViewHolder) convertView.getTag();

            MissionGroupinfo groupingItem = listdata.get(position);
            // Depends on arrayList_rank having at least as many entries as listdata.
            viewHolder.tvrank1.setText(Integer.toString(arrayList_rank.get(position)));

            // The asset font is loaded again on every row bind.
            Typeface mFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/trade.ttf");
            viewHolder.tvdata.setTypeface(mFont);
            viewHolder.tvname.setText(groupingItem.GroupName);
            viewHolder.tvmember.setText(getText(R.string.label_people).toString()+" : "+groupingItem.count);
            int totalCalories = groupingItem.calories;
            int totaldistance = groupingItem.distance;

            // Per-member distance, or 0 when count is 0: distance 900 with count 3 gives 300,
            // which is displayed as 5.
            int tmp = groupingItem.count == 0 ? 0 : totaldistance/groupingItem.count;

            // "#,###" groups thousands, so 12345 prints as 12,345.
            DecimalFormat df = new DecimalFormat("#,###");
            // The value is chosen by the current RankType at bind time.
            if(RankType == TYPE_RANK_SUM) {
                viewHolder.tvdata.setText(df.format(groupingItem.distance/60)+"");
                viewHolder.tvunit.setText("(min)");
            }else{
                viewHolder.tvdata.setText(df.format(tmp/60)+"");
                viewHolder.tvunit.setText("(min)");
            }

            //看是不是自己的隊伍
            if(main.myMissionInfo.getgroupNo() == groupingItem.GroupNo){
                viewHolder.mark.setVisibility(View.VISIBLE);
            }else{
                viewHolder.mark.setVisibility(View.GONE);
            }
            return convertView;
        }

    }

}
