/*
 * Shows a ranked list of groups for one mission inside the host activity, which must be a
 * MissioninfoActivityPicWithScore because its myMissionInfo supplies the mission number, the order
 * type and the user's own group number. After the view exists, init starts API_GetGroupingData on
 * a background thread. That thread posts the response's summaryList to mHandler_grouping. The
 * handler parses the list, sorts it high to low by the metric the order type picks, sets the
 * own-rank label and installs a listAdapter over the sorted list. Tapping a row sends the mission
 * and that group, both as JSON, to MissioninfoGroupinfoActivity.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.pic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import java.util.Map;

import org.json.JSONObject;

public class MissioninfoActivityPicWithScoreRanktab extends Fragment {

    /**
     * Replaced by each parsed response. The click listener indexes into this same list by
     * position, so it lines up with the rows the adapter shows.
     */
    private ArrayList<MissionGroupinfo> datalist = new ArrayList<>();
    /**
     * Used both to parse the rank response and to serialize the mission and group for the detail
     * screen, so dates use this one pattern both ways.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();


    /**
     * Compared with main.myMissionInfo.getOrderType() in three places: the sort comparator,
     * getView's value column, and the rank-label visibility in init.
     */
    public static final int ORDERTYPE_NA = 0;
    public static final int ORDERTYPE_STAGE = 1;
    public static final int ORDERTYPE_DIST = 2;
    public static final int ORDERTYPE_KCAL = 3;
    public static final int ORDERTYPE_DUR = 4;
    public static final int ORDERTYPE_SCORE = 5;

    /**
     * Set in onAttach by a cast, which throws ClassCastException if the fragment is hosted by any
     * other activity type.
     */
    private MissioninfoActivityPicWithScore main;
    private TextView tvrank;
    ListView lv;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        main = (MissioninfoActivityPicWithScore) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_activity_rank, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // findview must run first, because init reads tvrank and the handler it triggers writes to
        // lv.
        findview();
        init();
    }


    private void findview() {
        tvrank = getView().findViewById(R.id.rank);
        lv = getView().findViewById(R.id.listView);
    }

    private void init() {
        // Stage ordering hides the own-rank label; getView also blanks the rank column for it.
        if (main.myMissionInfo.getOrderType() == ORDERTYPE_STAGE)
            tvrank.setVisibility(View.GONE);
        API_GetGroupingData(main.myMissionInfo.getMissionNo(), 0);


    }

    /**
     * 取得運動資料
     */
    private Handler mHandler_grouping = new Handler() {
        // The Handler was created without a Looper, so it is bound to the thread that built the
        // fragment, and the view updates here run on that thread rather than on the network
        // thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String content = bundle.getString("response");

            // A JSON null in summaryList comes through as the text "null". In that case the method
            // returns and leaves any earlier list on screen.
            if (content.equalsIgnoreCase("null")) {
                return;
            } else {
                try {
                    TypeToken<List<MissionGroupinfo>> token = new TypeToken<List<MissionGroupinfo>>() {
                    };
                    // Malformed JSON throws here and lands in the catch below, so the screen keeps
                    // its previous state.
                    List<MissionGroupinfo> missionlist = gson.fromJson(content, token.getType());

                    //字串處理，並加入club集合(ArrayList)
                    //======排序取得名次
                    datalist = new ArrayList<>();
                    for (MissionGroupinfo group : missionlist) {
                        datalist.add(group);
                    }

                    // Sorts in descending order of the chosen metric. For example, scores 5, 9 and
                    // 7 under ORDERTYPE_SCORE become 9, 7, 5. ORDERTYPE_NA and any unknown type
                    // sort by duration.
                    Collections.sort(datalist, new Comparator<MissionGroupinfo>() {
                        public int compare(MissionGroupinfo o1, MissionGroupinfo o2) {
                            int o1data = 0;
                            int o2data = 0;

                            switch (main.myMissionInfo.getOrderType()) {
                                case ORDERTYPE_STAGE:
                                    o1data = o1.stage;
                                    o2data = o2.stage;
                                    break;
                                case ORDERTYPE_KCAL:
                                    o1data = o1.calories;
                                    o2data = o2.calories;
                                    break;
                                case ORDERTYPE_DUR:
                                    o1data = o1.duration;
                                    o2data = o2.duration;
                                    break;
                                case ORDERTYPE_DIST:
                                    o1data = o1.distance;
                                    o2data = o2.distance;
                                    break;
                                case ORDERTYPE_SCORE:
                                    o1data = o1.score;
                                    o2data = o2.score;
                                    break;
                                case ORDERTYPE_NA:
                                default:
                                    o1data = o1.duration;
                                    o2data = o2.duration;
                                    break;
                            }


                            if (o1data > o2data)
                                return -1;
                            if (o1data < o2data)
                                return 1;
                            // Equal values compare as 0. Collections.sort is stable, so tied
                            // groups keep the server's order and still get different positions.
                            return 0;
                        }
                    });


                    // The rank is the 1-based position after sorting, matching the number getView
                    // shows in each row. Ties are not shared: two groups with the same value get
                    // ranks 1 and 2.
                    int rank = 0;
                    for (int i = 0; i < datalist.size(); i++) {
                        rank+=1;
                        // 找到club與自己相符的項目 秀出名次
                        if (datalist.get(i).GroupNo == main.myMissionInfo.getgroupNo()) {

                            // Whether the rank or the no-data text appears depends on duration,
                            // whatever order type was used to sort.
                            if(datalist.get(i).duration > 0)
                            tvrank.setText(getResources().getText(R.string.label_group_rank).toString() + ":" + rank);
                            else
                                tvrank.setText(R.string.label_no_data);

                        }

                    }


                    // A new adapter is built for each response, and the listener is attached again
                    // along with it.
                    listAdapter ada = new listAdapter();
                    ada.setGroup(datalist);
                    lv.setAdapter(ada);
                    lv.setOnItemClickListener(listener);

                } catch (Exception ex) {
                    System.out.println(ex.getMessage());
                }

            }


        }

    };




    /**
     * Called from init with type 0. The request body is a JSON object with keys type and
     * missionNo, for example type 0 with missionNo 12.
     */
    public void API_GetGroupingData(final int missionNo, final int type) {
        // Network work runs off the main thread. The result is posted to mHandler_grouping, which
        // does the UI updates.
        // getResources is called here on the calling thread, while the fragment is attached.
        final String api = getResources().getText(R.string.api_getgrouprank).toString();
        new Thread(new Runnable() {
            public void run() {
                Bundle data = new Bundle();
                String response = null;

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("type", type);

                map.put("missionNo", missionNo);

                String json = new Gson().toJson(map);

                try {
                    response = HttpUtile.getHtmlByPost(api, json);
                    JSONObject jsonobj = null;
                    String result = "";

                    jsonobj = new JSONObject(response);
                    // Only the summaryList field is passed on, as a string. If the field is
                    // missing, getString throws JSONException and nothing is posted.
                    result = jsonobj.getString("summaryList");


                    if (response != null) {
                        data.putString("response", result);
                        Message msg = new Message();
                        msg.setData(data);
                        mHandler_grouping.sendMessage(msg);
                    }
                } catch (Exception err) {
                    // Network and parse failures are only printed, so the list and label keep
                    // whatever they showed before.
                    err.printStackTrace();
                }
            }

        }).start();
    }

    /**
     * Item監聽 -- ListView
     */
    private ListView.OnItemClickListener listener = new ListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes datalist, which is the same list the adapter reads, so the row
            // tapped and the group sent match.
            todetail(gson.toJson(main.myMissionInfo), gson.toJson(datalist.get(position)));
        }


    };

    /**
     * Adapater -- ListView
     */
    class listAdapter extends BaseAdapter {
        /**
         * Holds the same list object as datalist and is never copied.
         */
        private ArrayList<MissionGroupinfo> listdata;

        public void setGroup(ArrayList list) {
            listdata = list;
        }


        @Override
        public int getCount() {
            return listdata.size();
        }


        @Override
        public Object getItem(int position) {

            // Returns the position boxed as an Integer, not the group. The click listener reads
            // datalist directly instead.
            return position;
        }


        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder {
            public TextView tvrank1;
            public ImageView mark;
            public TextView tvname;
            public TextView tvdata;
            public TextView tvmember;
            public TextView tvunit;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            // Rows are inflated only when no recycled view is offered. The ViewHolder stored in
            // the tag saves repeating the six findViewById lookups.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.list_group_rank1, parent, false);

                holder = new ViewHolder();
                holder.tvrank1 = (TextView) view.findViewById(R.id.rank1);
                holder.mark = (ImageView) view.findViewById(R.id.mark);
                holder.tvname = (TextView) view.findViewById(R.id.name);
                holder.tvdata = (TextView) view.findViewById(R.id.data);
                holder.tvmember = (TextView) view.findViewById(R.id.member);
                holder.tvunit = (TextView) view.findViewById(R.id.unit);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();

            }

            MissionGroupinfo missionInfo;
            missionInfo = listdata.get(position);
            // The 1-based row number, matching the rank computed in the handler. Stage ordering
            // shows a blank instead.
            int pos = position + 1;

            if (main.myMissionInfo.getOrderType() == ORDERTYPE_STAGE) {
                holder.tvrank1.setText(" ");
            } else {
                holder.tvrank1.setText(pos + "");
            }

            holder.tvname.setText(missionInfo.GroupName);
            holder.tvmember.setText(getResources().getText(R.string.label_people).toString() + " : " + missionInfo.count);

            DecimalFormat df = new DecimalFormat("#,###");
            // The font is loaded from assets on every getView call, once per row bound.
            holder.tvdata.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/trade.ttf"));
            switch (main.myMissionInfo.getOrderType()) {
                case ORDERTYPE_STAGE:
                    holder.tvdata.setText(df.format(missionInfo.stage));
                    holder.tvunit.setText("(times)");
                    break;
                case ORDERTYPE_DIST:
                    // Distance is converted from meters to km through UnitTrans before display.
                    // The other metrics are formatted with thousands separators by df.
                    UnitTrans unitTrans = new UnitTrans();
                    holder.tvdata.setText("" + unitTrans.MeterToKm(missionInfo.distance));
                    holder.tvunit.setText("(km)");
                    break;
                case ORDERTYPE_KCAL:
                    holder.tvdata.setText(df.format(missionInfo.calories));
                    holder.tvunit.setText("(kcal)");
                    break;
                case ORDERTYPE_DUR:
                    holder.tvdata.setText(df.format(missionInfo.duration));
                    holder.tvunit.setText("(steps)");
                    break;
                case ORDERTYPE_SCORE:
                    holder.tvdata.setText(df.format(missionInfo.score));
                    holder.tvunit.setText(" ");
                    break;
                // After setting the text, this case falls through into default's break, so it
                // shows the same steps figure as ORDERTYPE_DUR.
                case ORDERTYPE_NA:
                    holder.tvdata.setText(df.format(missionInfo.duration));
                    holder.tvunit.setText("(steps)");
                default:
                    break;

            }


            // Both branches set the visibility, so a recycled row never carries the own-group mark
            // over from an earlier position.
            if (main.myMissionInfo.getgroupNo() == missionInfo.GroupNo) {
                holder.mark.setVisibility(View.VISIBLE);
            } else {
                holder.mark.setVisibility(View.GONE);
            }
            return view;
        }


    }


    /**
     * 轉到活動群組成績info
     */
    private void todetail(String mission, String grouping) {
        // The detail screen gets two JSON strings: the mission under the key data and the tapped
        // group under the key grouping.
        Intent it = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", mission);
        bundle.putString("grouping", grouping);

        it.putExtras(bundle);
        it.setClass(getActivity(), MissioninfoGroupinfoActivity.class);
        startActivity(it);
    }
}
