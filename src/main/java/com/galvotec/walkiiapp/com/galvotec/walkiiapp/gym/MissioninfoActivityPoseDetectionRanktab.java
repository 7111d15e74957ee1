/*
 * Shows the teams ranking tab inside MissioninfoActivityPoseDetection. Once the host activity
 * exists, it posts the mission number to the group-rank API on a background thread. The handler
 * then parses the returned summary list on the main thread, sorts it highest first by the metric
 * that the mission's order type selects, writes the user's group rank to the header and feeds the
 * list adapter. The adapter renders each row with its rank, member count and metric and marks the
 * user's group; tapping a row opens the group detail screen with the mission and that group as
 * JSON. datalist is shared by the adapter and the click listener, so both see the same sorted
 * order.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.gym;

import android.app.Activity;
import android.content.Intent;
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

import androidx.annotation.Nullable;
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

public class MissioninfoActivityPoseDetectionRanktab extends Fragment {
    /**
     * Order-type codes compared with the mission's getOrderType; NA and any unknown code rank by
     * duration.
     */
    public static final int ORDERTYPE_NA = 0;// 0.N/A
    public static final int ORDERTYPE_STAGE = 1;// 1: 關卡數
    public static final int ORDERTYPE_DIST = 2;// 2:距離
    public static final int ORDERTYPE_KCAL = 3;// 3: 卡洛里
    public static final int ORDERTYPE_DUR = 4;
    public static final int ORDERTYPE_SCORE = 5;// 5: 積分

    /**
     * Host activity, assigned in onAttach. Its myMissionInfo supplies the mission number, order
     * type and group number used throughout.
     */
    private MissioninfoActivityPoseDetection main;
    ListView lv;
    private TextView tvrank;

    /**
     * Sorted groups. The handler replaces this list, and the same instance is passed to the
     * adapter and read on click.
     */
    private ArrayList<MissionGroupinfo> datalist = new ArrayList<MissionGroupinfo>();
    Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast ties this fragment to that activity; attaching it to any other host throws
        // ClassCastException.
        main = (MissioninfoActivityPoseDetection) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_activity_rank, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findview();
        init();
    }

    private void findview() {
        tvrank = (TextView) getView().findViewById(R.id.rank);
        lv = (ListView) this.getView().findViewById(R.id.listView);
    }

    private void init() {
        // Ranking type 0 is sent to the API.
        API_GetGroupingData(main.myMissionInfo.getMissionNo(), 0);
    }

    /**
     * Created as a field on the main thread, so the parsing and view updates here run there. It
     * expects the "response" key filled by API_GetGroupingData.
     */
    private Handler mHandler_grouping = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String jsonObj = data.getString("response");


            // A JSON null summaryList arrives as the text "null"; the list and the header are then
            // left unchanged.
            if (jsonObj.equalsIgnoreCase("null"))
                return;
            try {
                TypeToken<List<MissionGroupinfo>> token = new TypeToken<List<MissionGroupinfo>>() {
                };
                List<MissionGroupinfo> data1 = gson.fromJson(jsonObj, token.getType());
                datalist = new ArrayList<MissionGroupinfo>();
                ArrayList<Integer> ranklist = new ArrayList<Integer>();
                for (MissionGroupinfo jobj : data1) {
                    datalist.add(jobj);
                }
                // Sorts highest first. For example, durations 300 and 500 compare as s1=300 and
                // s2=500, which returns 1, so 500 goes first. Comparing rather than subtracting
                // avoids int overflow, and Collections.sort is stable, so equal values keep the
                // server's order.
                Collections.sort(datalist, new Comparator<MissionGroupinfo>() {
                    @Override
                    public int compare(MissionGroupinfo o1, MissionGroupinfo o2) {
                        int s1, s2;
                        switch (main.myMissionInfo.getOrderType()) {
                            case ORDERTYPE_DUR:
                                s1 = o1.duration;
                                s2 = o2.duration;
                                break;

                            case ORDERTYPE_STAGE:
                                s1 = o1.stage;
                                s2 = o2.stage;
                                break;

                            case ORDERTYPE_NA:
                                s1 = o1.duration;
                                s2 = o2.duration;
                                break;

                            case ORDERTYPE_DIST:
                                s1 = o1.distance;
                                s2 = o2.distance;
                                break;

                            case ORDERTYPE_KCAL:
                                s1 = o1.calories;
                                s2 = o2.calories;
                                break;

                            case ORDERTYPE_SCORE:
                                s1 = o1.score;
                                s2 = o2.score;
                                break;
                            default:
                                s1 = o1.duration;
                                s2 = o2.duration;
                                break;
                        }


                        if (s1 > s2)
                            return -1;
                        if (s1 < s2)
                            return 1;
                        return 0;
                    }
                });

                // i is the 1-based position after sorting, so if the user's group is third the
                // header reads the rank label followed by ":3". A group with no calories shows the
                // no-data label whatever the order type. If the group is absent, the header is not
                // touched.
                int i = 0;
                for (MissionGroupinfo obj : datalist) {
                    i++;
                    if (obj.GroupNo == main.myMissionInfo.getgroupNo()) {
                        if (obj.calories > 0) {
                            tvrank.setText(getText(R.string.label_group_rank).toString() + ":" + i);
                        } else {
                            tvrank.setText(R.string.label_no_data);
                        }
                    }
                }

                // A new adapter is built for each response and bound to the same list that the
                // click listener indexes.
                listAdapter adapter = new listAdapter();
                adapter.setGroup(datalist);
                lv.setAdapter(adapter);

                lv.setOnItemClickListener(listener);
            } catch (Exception e) {
                // Any parse or view error is printed, and the list stays as it was.
                System.out.println(e.getMessage());
            }
        }
    };


    /**
     * Posts {"type": rankingtype, "missionNo": missionno} as JSON and passes the reply's
     * summaryList string to mHandler_grouping.
     */
    public void API_GetGroupingData(final int missionno,final int rankingtype) {
        // The URL is resolved before the thread starts, while the fragment is attached and getText
        // has a context.
        final String url = getText(R.string.api_getgrouprank).toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                Map<String, Object> params = new HashMap<>();
                params.put("type", rankingtype);
                params.put("missionNo", missionno);
                String str = new Gson().toJson(params);
                try {
                    String fetchData = HttpUtile.getHtmlByPost(url, str);
                    JSONObject jbj = new JSONObject(fetchData);
                    // getString throws if summaryList is missing; the catch below absorbs it, so
                    // no message is sent.
                    String summaryList = jbj.getString("summaryList");
                    if (fetchData != null) {
                        bundle.putString("response", summaryList);
                        Message newMsg = new Message();
                        newMsg.setData(bundle);
                        mHandler_grouping.sendMessage(newMsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes datalist, which is the adapter's sorted list, so the tapped row and
            // the group sent on match.
            String json_Mission = gson.toJson(main.myMissionInfo);
            String json_grouping = gson.toJson(datalist.get(position));
            todetail(json_Mission, json_grouping);
        }
    };

    /**
     * Puts the mission under the "data" key, the same key the host activity decodes, and the
     * chosen group under "grouping".
     */
    private void todetail(String json_Mission, String json_grouping) {
        Intent it = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", json_Mission);
        bundle.putString("grouping", json_grouping);
        it.putExtras(bundle);
        it.setClass(getActivity(), MissioninfoGroupinfoActivity.class);
        startActivity(it);
    }


    class listAdapter extends BaseAdapter {
        /**
         * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
         */
        private class ViewHolder {

            public TextView tvrank1;
            public ImageView mark;
            public TextView tvname;
            public TextView tvdata;
            public TextView tvmember;
            public TextView tvunit;

        }

        private ArrayList<MissionGroupinfo> listdata;

        public void setGroup(ArrayList<MissionGroupinfo> list) {
            listdata = list;
        }

        @Override
        public int getCount() {
            return listdata.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the index rather than the group; the click listener reads the group from
            // datalist.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are reused, so every field that varies per group is set on each call.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MissioninfoActivityPoseDetectionRanktab.listAdapter.ViewHolder holder;

            if (convertView == null) {

                convertView = getLayoutInflater().inflate(R.layout.list_group_rank1, parent, false);
                holder = new MissioninfoActivityPoseDetectionRanktab.listAdapter.ViewHolder();
                holder.tvrank1 = (TextView) convertView.findViewById(R.id.rank1);
                holder.mark = (ImageView) convertView.findViewById(R.id.mark);
                holder.tvname = (TextView) convertView.findViewById(R.id.name);
                holder.tvdata = (TextView) convertView.findViewById(R.id.data);
                holder.tvmember = (TextView) convertView.findViewById(R.id.member);
                holder.tvunit = (TextView) convertView.findViewById(R.id.unit);
                convertView.setTag(holder);
            } else {
                holder = (MissioninfoActivityPoseDetectionRanktab.listAdapter.ViewHolder) convertView.getTag();
            }

            MissionGroupinfo groupinfo = listdata.get(position);

            // The rank is position + 1 because the list is already sorted.
            holder.tvrank1.setText("" + (position + 1));
            holder.tvname.setText(groupinfo.GroupName);
            holder.tvmember.setText(getText(R.string.label_people).toString() + " : " + groupinfo.count);

            DecimalFormat numberFormat = new DecimalFormat("#,###");
            // Shows the metric the list was sorted by, with thousands separators, so 12345 shows
            // as 12,345. Distance instead goes through UnitTrans.MeterToKm and is shown
            // unformatted. Codes outside 0 to 5 match no case, so the data and unit text keep
            // whatever was set before.
            switch (main.myMissionInfo.getOrderType()) {
                case ORDERTYPE_DUR:
                    holder.tvdata.setText(numberFormat.format(groupinfo.duration));
                    holder.tvunit.setText("(steps)");
                    break;

                case ORDERTYPE_STAGE:
                    holder.tvdata.setText(numberFormat.format(groupinfo.stage));
                    holder.tvunit.setText("(times)");
                    break;

                case ORDERTYPE_NA:
                    holder.tvdata.setText(numberFormat.format(groupinfo.duration));
                    holder.tvunit.setText("(steps)");
                    break;

                case ORDERTYPE_DIST:
                    holder.tvdata.setText("" + new UnitTrans().MeterToKm(groupinfo.distance));
                    holder.tvunit.setText("(km)");
                    break;

                case ORDERTYPE_KCAL:
                    holder.tvdata.setText(numberFormat.format(groupinfo.calories));
                    holder.tvunit.setText("(kcal)");
                    break;

                case ORDERTYPE_SCORE:
                    holder.tvdata.setText(numberFormat.format(groupinfo.score));
                    holder.tvunit.setText(" ");
                    break;

            }

            // The marker is shown or hidden on every call, because a recycled row may carry the
            // previous group's state.
            if (main.myMissionInfo.getgroupNo() == groupinfo.GroupNo) {
                holder.mark.setVisibility(View.VISIBLE);
            } else {
                holder.mark.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}
