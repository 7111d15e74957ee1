/*
 * Fetches per-group totals for the current mission from a web API, ranks the groups and shows them
 * in a list with the user's own group marked. The button toggles between sum and average mode;
 * each toggle starts a background request whose reply goes to one of two Handlers according to the
 * mode. Each Handler parses the JSON, sorts rows in descending order of the metric chosen by the
 * mission's order type, builds shared tie-aware ranks in arrayList_rank, and installs a fresh
 * listAdapter. The adapter reads that same rank list by position and reads RankType at draw time.
 * A row tap opens the group detail screen with the mission and that group serialized as JSON.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.step;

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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.UnitTrans;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionGroupinfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.group.MissioninfoGroupinfoActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissioninfoGroupRankingPage extends Fragment{
    /**
     * Header label for the user's own group rank; filled by the handlers and hidden in init when
     * ordering by stage.
     */
    private TextView tvrank;
    ListView lv;
    /**
     * Sorted rows as last drawn; the adapter, the ranks list and the click listener all index into
     * it by the same position.
     */
    private ArrayList<MissionGroupinfo> datalist = new ArrayList<>();
    /**
     * Rank number for each row of datalist at the same index, so both lists must be rebuilt
     * together and keep equal length.
     */
    private ArrayList<Integer> arrayList_rank=new ArrayList<>();
    /**
     * Parses reply rows and serializes the mission and group passed to the detail screen; the date
     * pattern applies to any Date fields.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    /**
     * Host activity whose myMissionInfo supplies the mission number, order type, own group number
     * and daily flag read throughout.
     */
    private MissioninfoStepActivity main;
    private Button btn_rank;
    /**
     * Values compared with getOrderType(); in both comparators ORDERTYPE_NA and any other value
     * fall to the default branch and order by duration.
     */
    public static final int ORDERTYPE_NA=0;
    public static final int ORDERTYPE_STAGE=1;
    public static final int ORDERTYPE_DIST=2;
    public static final int ORDERTYPE_KCAL=3;
    public static final int ORDERTYPE_DUR=4;
    public static final int ORDERTYPE_SCORE=5;

   //顯示排名的方式（總和或平均 預設總和）
    private int RankType=0;
    /**
     * RankType holds one of these; TYPE_RANK_SUM is also the only value sent as the request's type
     * field.
     */
    public static final int TYPE_RANK_SUM=0;
    public static final int TYPE_RANK_AVG=1;
    //初始名次
    private int initOrderData=-999;
    /**
     * Float twin of initOrderData for average mode, where per-member values are compared as
     * floats.
     */
    private float initOrderDataAvg=-999;
    /**
     * Rank carried to the next row when values tie; reset to 1 at the first row of every pass.
     */
    private int initOrder=1;
    /**
     * The cast makes this fragment usable only inside MissioninfoStepActivity; any other host
     * throws ClassCastException here.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        main = (MissioninfoStepActivity) activity;
    }
    /**
     * Only inflates the layout; views are looked up later in findview, once getView() can return
     * this root.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view   =   inflater.inflate(R.layout.list_activity_rank, container, false);

        return view;
    }

    /**
     * findview must run before init because init writes to btn_rank and tvrank, and both need the
     * view created in onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
       findview();
       init();
    }

    /**
     * Starts every display in sum mode; the button text names the other mode, which a tap switches
     * to.
     */
    private void init() {
        RankType=TYPE_RANK_SUM;
        btn_rank.setText(R.string.btn_show_rank_avg);
        btn_rank.setTextColor(Color.GRAY);
       // With stage ordering the header stays hidden, though the handlers still write text into
       // it.
       if(main.myMissionInfo.getOrderType()==ORDERTYPE_STAGE){
           tvrank.setVisibility(View.GONE);
       }
        // The first argument of the request is the mission number; ranktype only decides which
        // handler gets the reply.
        API_GetGroupingData(main.myMissionInfo.getMissionNo(),TYPE_RANK_SUM,RankType);
    }

    /**
     * The click listener flips RankType and relabels the button to the opposite mode before
     * requesting fresh data.
     */
    private void findview() {
        tvrank=(TextView)getView().findViewById(R.id.rank);
        lv=(ListView)getView().findViewById(R.id.listView);
        btn_rank =(Button)getView().findViewById(R.id.btn_rank);
        btn_rank.setVisibility(View.VISIBLE);
        btn_rank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


               //平均
                if(RankType==TYPE_RANK_SUM) {
                    RankType = TYPE_RANK_AVG;
                    btn_rank.setText(R.string.btn_show_rank_sum);
                }else{
                    RankType = TYPE_RANK_SUM;
                    btn_rank.setText(R.string.btn_show_rank_avg);
                }

               // Both modes fetch the same server data with type sum; averaging happens client
               // side in mHandler_grouping_avg.
               API_GetGroupingData(main.myMissionInfo.getMissionNo(),TYPE_RANK_SUM,RankType);
            }

        });

    }

    /**
     * Posts {"type", "missionNo"} as JSON on a new thread and hands the summaryList string to a
     * Handler, since network calls cannot run on the UI thread.
     */
    private void API_GetGroupingData( final int missionNo, final int type, final int ranktype) {
        //取得Web API 査詢資事
        final String path = getText(R.string.api_getgrouprank).toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                HashMap<String, Object> sendData = new HashMap<String, Object>();
                sendData.put("type", type);
                sendData.put("missionNo", missionNo);
                Gson gson = new Gson();
                String requestJson = gson.toJson(sendData);
                String result = null;
                try {
                    // A failed request, unparsable JSON or a missing summaryList key throws into
                    // the catch below, and then no message is sent and the list keeps its current
                    // contents.
                    result = HttpUtile.getHtmlByPost(path, requestJson);
                    JSONObject respondsJason =new JSONObject(result);
                    // org.json returns the text "null" for a JSON null value, which the handlers
                    // test for and ignore.
                    String apidata=respondsJason.getString("summaryList");
                    if (result != null) {
                        data.putString("response", apidata);
                        Message msg = new Message();
                        msg.setData(data);
                        // The ranktype captured at call time picks the handler, so a reply is
                        // always processed in the mode that requested it.
                        if(ranktype==TYPE_RANK_SUM) {
                            mHandler_grouping.sendMessage(msg);
                        }else mHandler_grouping_avg.sendMessage(msg);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }


    /**
     * Built with the no-argument Handler constructor, so handleMessage runs on the creating
     * thread's looper and may touch the views.
     */
    private Handler mHandler_grouping = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String jsonstr = data.getString("response");
            // A null summaryList leaves the current list and ranks untouched.
            if(jsonstr.equalsIgnoreCase("null")) return;

            try {
                TypeToken<List<MissionGroupinfo>> tt = new TypeToken<List<MissionGroupinfo>>() {
                };
                List<MissionGroupinfo> info = gson.fromJson(jsonstr, tt.getType());
                arrayList_rank =new ArrayList<>();
                datalist = new ArrayList<>();

                for (MissionGroupinfo cd : info) {
                    datalist.add(cd);
                }
                // Sorts by the order type's metric, largest first; ties compare as 0, and
                // Collections.sort is stable, so tied groups keep their server order.
                Collections.sort(datalist, new Comparator<MissionGroupinfo>() {
                    @Override
                    public int compare(MissionGroupinfo c1, MissionGroupinfo c2) {
                        int score1;
                        int score2;
                        switch(main.myMissionInfo.getOrderType()) {
                            case ORDERTYPE_STAGE:
                                score1 = c1.stage;
                                score2 = c2.stage;
                                break;
                            case ORDERTYPE_DUR:
                                score1 = c1.duration;
                                score2 = c2.duration;
                                break;
                            case ORDERTYPE_DIST:
                                score1 = c1.distance;
                                score2 = c2.distance;
                                break;
                            case ORDERTYPE_KCAL:
                                score1 = c1.calories;
                                score2 = c2.calories;
                                break;
                            case ORDERTYPE_SCORE:
                                score1 = c1.score;
                                score2 = c2.score;
                                break;
                            default:
                                score1 = c1.duration;
                                score2 = c2.duration;
                                break;

                        }
                        // Returning -1 when score1 is larger puts bigger totals nearer the top.
                        if(score1>score2) return -1;
                        if(score1<score2) return 1;
                        else return 0;
                    }
                });

                // Assigns competition ranks: values 500, 300, 300, 100 give ranks 1, 2, 2, 4,
                // because a new value takes its position i+1 instead of the next number.
                for (int i = 0; i < datalist.size(); i++) {
                    int OrderData;
                    switch(main.myMissionInfo.getOrderType()) {
                        case ORDERTYPE_STAGE:
                            OrderData = datalist.get(i).stage;
                            break;
                        case ORDERTYPE_DUR:
                            OrderData = datalist.get(i).duration;
                            break;
                        case ORDERTYPE_DIST:
                            OrderData = datalist.get(i).distance;
                            break;
                        case ORDERTYPE_KCAL:
                            OrderData = datalist.get(i).calories;
                            break;
                        case ORDERTYPE_SCORE:
                            OrderData = datalist.get(i).score;
                            break;
                        default:
                            OrderData = datalist.get(i).duration;
                            break;
                    }
                    // The first row seeds the comparison value, so the -999 start value never
                    // takes part in a comparison.
                    if (i == 0) {
                        initOrder = i+1;
                        arrayList_rank.add(initOrder);
                        initOrderData=OrderData;
                    } else {
                        if (initOrderData == OrderData)
                            arrayList_rank.add(initOrder);
                        else {
                            initOrderData=OrderData;
                            initOrder = i+1;
                            arrayList_rank.add(initOrder);
                        }
                    }
                    // The header shows the own group's rank only when its duration is above zero,
                    // whatever metric the list is ordered by.
                    if(datalist.get(i).GroupNo==main.myMissionInfo.getgroupNo()){
                        if(datalist.get(i).duration>0){
                            tvrank.setText(getText(R.string.label_group_rank).toString()+":"+initOrder);
                        }else
                            tvrank.setText(R.string.label_no_data);
                    }

                }


                // A new adapter per reply makes the list show the new datalist from the top.
                listAdapter adapter = new listAdapter();
                adapter.setGroup(datalist);
                lv.setAdapter(adapter);
                // Re-attached each time, though the listener only reads the datalist field, which
                // already points at the new rows.
                lv.setOnItemClickListener(listener);

            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
        }
    };
    /**
     * Same flow as mHandler_grouping, but it ranks by metric divided by member count.
     */
    private Handler mHandler_grouping_avg = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String jsonstr = data.getString("response");
            // Ignored like in sum mode; the rows shown before stay on screen.
            if(jsonstr.equalsIgnoreCase("null")) return;

            // A reply that fails below puts back the rows and ranks the list is showing.
            final ArrayList<MissionGroupinfo> shownRows = datalist;
            final ArrayList<Integer> shownRanks = arrayList_rank;
            try {
                // Cleared before parsing, so the restore in the catch block is what keeps the
                // adapter's ranks intact on failure.
                arrayList_rank =new ArrayList<>();

                TypeToken<List<MissionGroupinfo>> tt = new TypeToken<List<MissionGroupinfo>>() {
                };
                List<MissionGroupinfo> info = gson.fromJson(jsonstr, tt.getType());
                datalist = new ArrayList<>();
                List<MissionGroupinfo> RankData = new ArrayList<>();
                for (MissionGroupinfo cd : info) {
                    datalist.add(cd);
                }
                // Per-member values use integer division, so 7 steps over 2 members compare as 3.
                Collections.sort(datalist, new Comparator<MissionGroupinfo>() {
                    @Override
                    public int compare(MissionGroupinfo c1, MissionGroupinfo c2) {
                        int score1;
                        int score2;
                        switch(main.myMissionInfo.getOrderType()) {
                            case ORDERTYPE_STAGE:
                                score1 = c1.stage/c1.count;
                                score2 = c2.stage/c2.count;
                                break;
                            case ORDERTYPE_DUR:
                                score1 = c1.duration/c1.count;
                                score2 = c2.duration/c2.count;
                                break;
                            case ORDERTYPE_DIST:
                                score1 = c1.distance/c1.count;
                                score2 = c2.distance/c2.count;
                                break;
                            case ORDERTYPE_KCAL:
                                score1 = c1.calories/c1.count;
                                score2 = c2.calories/c2.count;
                                break;
                            case ORDERTYPE_SCORE:
                                score1 = c1.score/c1.count;
                                score2 = c2.score/c2.count;
                                break;
                            default:
                                score1 = c1.duration/c1.count;
                                score2 = c2.duration/c2.count;
                                break;

                        }
                        if(score1>score2) return -1;
                        if(score1<score2) return 1;
                        else return 0;
                    }
                });

                for (int i = 0; i < datalist.size(); i++) {
                    // Declared float, but each value is computed by int division first: 7/2 stores
                    // 3.0, so groups averaging 3 and 3.5 tie at 3.
                    float OrderData;
                    switch(main.myMissionInfo.getOrderType()) {
                        case ORDERTYPE_STAGE:
                            OrderData = datalist.get(i).stage/datalist.get(i).count;
                            break;
                        case ORDERTYPE_DUR:
                            OrderData = datalist.get(i).duration/datalist.get(i).count;
                            break;
                        case ORDERTYPE_DIST:
                            OrderData = datalist.get(i).distance/datalist.get(i).count;
                            break;
                        case ORDERTYPE_KCAL:
                            OrderData = datalist.get(i).calories/datalist.get(i).count;
                            break;
                        case ORDERTYPE_SCORE:
                            OrderData = datalist.get(i).score/datalist.get(i).count;
                            break;
                        default:
                            OrderData = datalist.get(i).duration/datalist.get(i).count;
                            break;
                    }
                    if (i == 0) {
                        initOrder = i+1;
                        arrayList_rank.add(initOrder);
                        initOrderDataAvg=OrderData;
                    } else {
                        // Exact float equality is enough here because both sides come from
                        // whole-number int division.
                        if (initOrderDataAvg == OrderData)
                            arrayList_rank.add(initOrder);
                        else {
                            initOrderDataAvg=OrderData;
                            initOrder = i+1;
                            arrayList_rank.add(initOrder);
                        }
                    }
                    // In average mode a daily-type mission leaves the header text as it was.
                    if(datalist.get(i).GroupNo==main.myMissionInfo.getgroupNo()&& !main.myMissionInfo.isDailytype()){
                        if(datalist.get(i).duration>0){
                            tvrank.setText(getText(R.string.label_group_rank).toString()+":"+initOrder);
                        }else
                            tvrank.setText(R.string.label_no_data);
                    }

                }

                listAdapter adapter = new listAdapter();
                adapter.setGroup(datalist);
                lv.setAdapter(adapter);
                lv.setOnItemClickListener(listener);

            } catch (Exception ex) {
                datalist = shownRows;
                arrayList_rank = shownRanks;
                System.out.println(ex.getMessage());
            }
        }
    };
    /**
     * The position maps into datalist, which is the same list the current adapter holds.
     */
    private AdapterView.OnItemClickListener listener                =   new AdapterView.OnItemClickListener(){
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            todetail(gson.toJson(main.myMissionInfo),gson.toJson(datalist.get(position)));
        }

    };

    /**
     * Passes the mission and the tapped group as JSON strings under "data" and "grouping" for
     * MissioninfoGroupinfoActivity.
     */
    private void todetail(String json ,String gourpdata) {
        Intent intent = new Intent();
        Bundle data = new Bundle();
        data.putString("data", json);
        data.putString("grouping", gourpdata);
        intent.putExtras(data);
        intent.setClass(getActivity(), MissioninfoGroupinfoActivity.class);
        startActivity(intent);
    }

    /**
     * Draws one row per group using the fragment's shared state: arrayList_rank for the rank and
     * RankType for sum or average text.
     */
    class listAdapter extends BaseAdapter {
        private ArrayList<MissionGroupinfo> listdata;

        /**
         * Keeps the given list itself, so the adapter shows whatever that list holds when getCount
         * and getView run.
         */
        public void setGroup(ArrayList<MissionGroupinfo> list) {
            listdata = list;
        }

        @Override
        public int getCount() {
            return listdata.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the row; callers look rows up in datalist.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View rowView = null;

            if (convertView == null) {
                rowView = getLayoutInflater().inflate(R.layout.list_group_rank1, parent, false);
                holder = new ViewHolder();
                holder.tvrank1 =(TextView) rowView.findViewById(R.id.rank1);
                holder.mark =(ImageView) rowView.findViewById(R.id.mark);
                holder.tvname =(TextView) rowView.findViewById(R.id.name);
                holder.tvdata =(TextView) rowView.findViewById(R.id.data);
                holder.tvmember =(TextView) rowView.findViewById(R.id.member);
                holder.tvunit = (TextView) rowView.findViewById(R.id.unit);
                rowView.setTag(holder);
            } else {
                rowView = convertView;
                holder = (ViewHolder) rowView.getTag();
            }
            MissionGroupinfo sr = listdata.get(position);
            // Reads the shared ranks list, so it must match listdata's order; both are rebuilt in
            // the same handler pass.
            holder.tvrank1.setText(Integer.toString(arrayList_rank.get(position)));
            // Loads the typeface from assets on every row bind.
            holder.tvdata.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/trade.ttf"));
            holder.tvname.setText(sr.GroupName);
            holder.tvmember.setText(getText(R.string.label_people).toString()+ " : "+sr.count);
            // Only the average mode divides by count, so a group without members is drawn in sum
            // mode.
            int calories=sr.calories;
            int avgdist;
            int avgData;
            DecimalFormat df = new DecimalFormat("#,###");
            // Checks RankType at draw time, so every row of one adapter must be drawn in the mode
            // that built its ranks.
            if (RankType == TYPE_RANK_SUM) {
                switch (main.myMissionInfo.getOrderType()) {
                    case ORDERTYPE_STAGE:

                        holder.tvdata.setText(df.format(sr.stage));
                        holder.tvunit.setText("(times)");
                        break;
                    case ORDERTYPE_NA:
                    case ORDERTYPE_DUR:
                        holder.tvdata.setText(df.format(sr.duration));
                        holder.tvunit.setText("(steps)");
                        break;
                    case ORDERTYPE_DIST:
                        // Distance is passed through UnitTrans.MeterToKm and shown as its string
                        // form, without the grouping format.
                        holder.tvdata.setText("" + new UnitTrans().MeterToKm(sr.distance));
                        holder.tvunit.setText("(km)");
                        break;
                    case ORDERTYPE_KCAL:
                        holder.tvdata.setText(df.format(calories));
                        holder.tvunit.setText("(kcal)");
                        break;
                    case ORDERTYPE_SCORE:
                        holder.tvdata.setText(df.format(sr.score));
                        holder.tvunit.setText(" ");
                        break;

                }

            } else {
                // Average text uses the same integer division as the ranking, so the shown value
                // equals the value that was ranked.
                switch (main.myMissionInfo.getOrderType()) {
                    case ORDERTYPE_STAGE:
                        avgData = sr.stage / sr.count;
                        holder.tvdata.setText(df.format(avgData));
                        holder.tvunit.setText("(avg times)");
                        break;
                    case ORDERTYPE_NA:
                    case ORDERTYPE_DUR:
                        avgData = sr.duration / sr.count;
                        holder.tvdata.setText(df.format(avgData));
                        holder.tvunit.setText("(avg steps)");
                        break;
                    case ORDERTYPE_DIST:
                        avgdist = sr.distance / sr.count;
                        holder.tvdata.setText("" + new UnitTrans().MeterToKm(avgdist));
                        holder.tvunit.setText("(avg km)");
                        break;
                    case ORDERTYPE_KCAL:
                        avgData = calories / sr.count;
                        holder.tvdata.setText(df.format(avgData));
                        holder.tvunit.setText("(avg kcal)");
                        break;
                    case ORDERTYPE_SCORE:
                        avgData = sr.score / sr.count;
                        holder.tvdata.setText(df.format(avgData));
                        holder.tvunit.setText(" ");
                        break;
                }
            }
            // Marks the user's own group; the explicit GONE branch clears the mark when a recycled
            // row is reused for another group.
            if(main.myMissionInfo.getgroupNo()==sr.GroupNo){
                holder.mark.setVisibility(View.VISIBLE);
            }
            else{
                holder.mark.setVisibility(View.GONE);
            }

            return rowView;
        }


        private class ViewHolder {
            public TextView tvrank1,tvname,tvdata,tvmember,tvunit;
            public ImageView mark;

        }
    }
}
