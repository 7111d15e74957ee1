/*
 * Shows a ranking of a mission's groups by total calories, marking the user's own group and
 * showing its rank in a header label. onActivityCreated looks up the views, then init requests the
 * group summary for the host's mission with type 0 on a worker thread. The summaryList string
 * arrives at mHandler_grouping, which parses it, fills datalist, sorts it by calories in
 * descending order and binds it to the ListView. Tapping a row opens the group detail screen with
 * the mission info and that row's group as JSON.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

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
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionGroupinfo;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MissioninfoActivityPicExerciseRanking extends Fragment {
    ListView lv;

    private MissioninfoActivityPicExercise main;
    /**
     * Rebuilt on each response; the adapter and the click listener both read this same list, so a
     * row's position maps to the same group in both.
     */
    private ArrayList<MissionGroupinfo> datalist = new ArrayList<MissionGroupinfo>();
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private TextView tvrank;

    /**
     * Receives summaryList from API_GetGroupingData's worker and builds the list on the thread the
     * Handler was created on.
     */
    private Handler mHandler_grouping = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String response = msg.getData().getString("response");
            // Only the literal "null" is treated as no data; anything else is parsed.
            if (!response.equalsIgnoreCase("null")) {
                try {
                    Type groups = new TypeToken<List<MissionGroupinfo>>() {
                    }.getType();
                    List<MissionGroupinfo> gplist = gson.fromJson(response,
                            groups);
                    MissioninfoActivityPicExerciseRanking.this.datalist = new ArrayList<MissionGroupinfo>();
                    // ranking is the 1-based position in the order the server returned, counted
                    // before the local sort below, e.g. the third group in summaryList gets rank
                    // 3.
                    int ranking = 0;


                    List<MissionGroupinfo> missionInfo = new ArrayList<MissionGroupinfo>();
                    for (MissionGroupinfo g : gplist) {
                        ranking++;
                        // The header rank is set only for the user's group and only when the
                        // mission is not a daily one.
                        if ((g.GroupNo == main.myMissionInfo.getgroupNo())
                                && !main.myMissionInfo.isDailytype()) {


                            tvrank.setText(getText(R.string.label_group_rank)
                                    .toString() + ":" + ranking);
                        }

                        datalist.add(g);
                    }

                    // Highest calories first; equal values compare as 0, and Collections.sort is
                    // stable, so ties keep the server order.
                    Collections.sort(datalist, new Comparator<MissionGroupinfo>() {
                        @Override
                        public int compare(MissionGroupinfo F1, MissionGroupinfo F2) {
                            if (F1.calories > F2.calories) {
                                return -1;
                            } else if (F1.calories < F2.calories) {
                                return 1;
                            }
                            return 0;
                        }
                    });





                    // The adapter gets the same list object as datalist, so row positions and
                    // click positions agree.
                    listAdapter listadapter = new listAdapter();
                    listadapter.setGroup(MissioninfoActivityPicExerciseRanking.this.datalist);
                    lv.setAdapter(listadapter);
                    lv.setOnItemClickListener(listener);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    };

    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos,
                                long id) {
            // pos indexes the sorted datalist; the detail screen gets the mission info under data
            // and the group under grouping.
            todetail(gson.toJson(main.myMissionInfo),
                    gson.toJson(datalist.get(pos)));
        }
    };


    /**
     * Runs before onActivityCreated, so main is set before init reads the mission number.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        main = (MissioninfoActivityPicExercise) activity;
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_activity_rank, container, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // findview runs first so tvrank and lv exist before the response handler touches them.
        findview();
        init();
    }


    private void findview() {
        tvrank = (TextView) getView().findViewById(R.id.rank);
        lv = (ListView) getView().findViewById(R.id.listView);
    }

    private void init() {
        API_GetGroupingData(main.myMissionInfo.getMissionNo(), 0);
    }


    /**
     * setGroup must be called before the ListView asks for a count, since listdata starts out
     * null.
     */
    class listAdapter extends BaseAdapter {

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
            // Returns the position itself, not the group; the click listener reads the group from
            // datalist instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Views are inflated and looked up once per new row; recycled rows reuse the holder
            // stored in the tag.
            if (convertView == null) {
                convertView = getLayoutInflater()
                        .inflate(R.layout.list_group_rank1, parent, false);

                holder = new ViewHolder();
                holder.tvrank1 = (TextView) convertView
                        .findViewById(R.id.rank1);

                holder.mark = (ImageView) convertView
                        .findViewById(R.id.mark);

                holder.tvname = (TextView) convertView.findViewById(R.id.name);
                holder.tvdata = (TextView) convertView.findViewById(R.id.data);
                holder.tvmember = (TextView) convertView
                        .findViewById(R.id.member);
                holder.tvunit = (TextView) convertView.findViewById(R.id.unit);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MissionGroupinfo item = listdata.get(position);
            // The displayed rank is position plus one in the sorted list, so it follows calories
            // and can differ from the header rank taken from server order.
            holder.tvrank1.setText((position + 1) + "");
            holder.tvname.setText(item.GroupName);
            holder.tvmember.setText(getText(R.string.label_people)
                    + " : " + item.count);
            // The #,### pattern groups thousands, e.g. 12345 kcal shows as 12,345.
            DecimalFormat formatter = new DecimalFormat("#,###");
            holder.tvdata.setText(formatter.format(item.calories));
            holder.tvunit.setText("(kcal)");

            holder.tvdata
                    .setTypeface(Typeface.createFromAsset(getActivity()
                                    .getAssets(), "fonts/trade.ttf")
                    );

            // The mark shows on the user's own group; GONE hides it without leaving space.
            if (main.myMissionInfo.getgroupNo() == item.GroupNo) {
                holder.mark.setVisibility(View.VISIBLE);
            } else {
                holder.mark.setVisibility(View.GONE);
            }

            return convertView;
        }

        private class ViewHolder {
            public TextView tvrank1;
            public TextView tvname;
            public TextView tvdata;
            public TextView tvmember;
            public TextView tvunit;
            public ImageView mark;

        }


    }

    /**
     * Posts type and missionNo; a message reaches mHandler_grouping only when the response parses
     * and has summaryList, otherwise the exception is printed and the list stays empty.
     */
    public void API_GetGroupingData(final int missionNo, final int type) {
        final String url = getText(R.string.api_getgrouprank).toString();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                Bundle data = new Bundle();
                Map<String, Object> vData = new HashMap<String, Object>();
                vData.put("type", type);
                vData.put("missionNo", missionNo);

                Gson gson = new Gson();
                String postData = gson.toJson(vData);
                try {
                    String response = HttpUtile.getHtmlByPost(url, postData);
                    JSONObject jsonRootObj = new JSONObject(response);
                    String jSoneDataList = jsonRootObj.getString("summaryList");
                    if (response != null) {
                        data.putString("response", jSoneDataList);
                        Message msg = new Message();
                        msg.setData(data);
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
     * Opens MissioninfoGroupinfoActivity with the mission JSON under data and the group JSON under
     * grouping.
     */
    private void todetail(String data, String data2) {
        Intent intent_detailActivity = new Intent();
        Bundle bd = new Bundle();
        bd.putString("data", data);
        bd.putString("grouping", data2);

        intent_detailActivity.putExtras(bd);
        intent_detailActivity.setClass(this.getActivity(), MissioninfoGroupinfoActivity.class);
        startActivity(intent_detailActivity);
    }

}
