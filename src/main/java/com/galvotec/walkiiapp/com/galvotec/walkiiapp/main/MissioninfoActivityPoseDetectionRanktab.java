/*
 * Ranking tab fragment that lists a mission's groups by calories. After the host activity is
 * created, init posts the mission number with type 0 on a background thread and passes the
 * "summaryList" string to mHandler_grouping on the main thread. The handler parses the groups,
 * sets the label for the user's group rank, sorts the groups by calories from highest to lowest
 * and binds them to the list through listAdapter. Tapping a row opens the group detail screen with
 * the mission and that group as JSON. The fragment relies on its host being
 * MissioninfoActivityPoseDetection with myMissionInfo already set.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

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

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionGroupinfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissioninfoActivityPoseDetectionRanktab extends Fragment {
    /**
     * Host activity, cast in onAttach; attaching to any other activity type throws
     * ClassCastException.
     */
    private MissioninfoActivityPoseDetection main;
    private TextView tvrank;
    ListView lv;

    /**
     * Replaced on each server reply and read by the click listener, so list positions index into
     * the sorted order.
     */
    private ArrayList<MissionGroupinfo> datalist = new ArrayList<MissionGroupinfo>();
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        main = (MissioninfoActivityPoseDetection) act;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // No root is attached here; the fragment manager adds the view to the tab content
        // container.
        return inflater.inflate(R.layout.list_activity_rank, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views exist by now, so findview can look them up before init starts the request.
        findview();
        init();
    }

    private void findview() {
        tvrank = (TextView) getView().findViewById(R.id.rank);
        lv = (ListView) getView().findViewById(R.id.listView);
    }

    private void init() {
        // Type 0 is the only ranking type this tab asks for.
        API_GetGroupingData(main.myMissionInfo.getMissionNo(), 0);
    }


    /**
     * Both arguments are final because the worker thread reads them.
     */
    public void API_GetGroupingData(final int missionNo, final int type) {

        final String urlpath = getText(R.string.api_getgrouprank).toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                String rep;
                HashMap<String, Object> param;
                param = new HashMap<String, Object>();
                param.put("type", type);
                param.put("missionNo", missionNo);

                Gson gson = new Gson();
                String data = gson.toJson(param);

                try {
                    String httpback = HttpUtile.getHtmlByPost(urlpath, data);
                    JSONObject json = new JSONObject(httpback);
                    // A reply without summaryList throws here and is only logged, leaving the list
                    // unchanged; a JSON null yields the text "null", which the handler checks for.
                    rep = json.getString("summaryList");
                    if (httpback != null) {
                        bundle.putString("response", rep);

                        Message message = new Message();
                        message.setData(bundle);
                        // Hands the raw list JSON to the main thread, since views can only be
                        // changed there.
                        mHandler_grouping.sendMessage(message);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Adapter over the sorted groups; setGroup must be called before the list asks for a count.
     */
    class listAdapter extends BaseAdapter {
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
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            if (convertView == null) {

                convertView = getLayoutInflater().inflate(R.layout.list_group_rank1, parent, false);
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

            MissionGroupinfo groupdata = listdata.get(position);

            // Rank is the row position plus one, so row 0 shows 1, following the calorie order
            // after sorting.
            holder.tvrank1.setText("" + (position + 1));
            holder.tvname.setText(groupdata.GroupName);
            holder.tvmember.setText(getText(R.string.label_people).toString() + " : " + groupdata.count);

            // Shows whole numbers with thousands separators, for example 1234567 as 1,234,567.
            DecimalFormat df = new DecimalFormat("#,###");
            holder.tvdata.setText(df.format(groupdata.calories));
            holder.tvunit.setText("(kcal)");

            // Marks the row of the user's own group; views are recycled, so the mark is hidden
            // explicitly on every other row.
            if (main.myMissionInfo.getgroupNo() == groupdata.GroupNo) {
                holder.mark.setVisibility(View.VISIBLE);
            } else {
                holder.mark.setVisibility(View.GONE);

            }
            return convertView;
        }

        private class ViewHolder {
            public TextView tvrank1;
            public ImageView mark;
            public TextView tvname;
            public TextView tvdata;
            public TextView tvmember;
            public TextView tvunit;
        }
    }

    private Handler mHandler_grouping = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            Bundle bundle = msg.getData();

            int count = 0;
            String response = bundle.getString("response");

            // A JSON null summary leaves the previous list untouched.
            if (!response.equalsIgnoreCase("null")) {
                try {
                    TypeToken<List<MissionGroupinfo>> tt = new TypeToken<List<MissionGroupinfo>>() {
                    };
                    List<MissionGroupinfo> listdata1 = gson.fromJson(response, tt.getType());
                    datalist = new ArrayList<MissionGroupinfo>();
                    ArrayList<MissionGroupinfo> arrayList = new ArrayList<MissionGroupinfo>();
                    count = 0;
                    // count is the position in server order, taken before sorting, so the rank
                    // label can differ from the rank shown on the row in the sorted list.
                    for (MissionGroupinfo item : listdata1) {
                        count += 1;

                        // The label is set only for the user's group, and only when the mission is
                        // not a daily type.
                        if (item.GroupNo == main.myMissionInfo.getgroupNo() && !main.myMissionInfo.isDailytype()) {
                            tvrank.setText(getText(R.string.label_group_rank).toString() + ":" + count);
                        }
                        datalist.add(item);
                    }

                    // Highest calories first
                    Collections.sort(datalist, new Comparator<MissionGroupinfo>() {
                        // Equal calories return 0, and Collections.sort is stable, so ties keep
                        // their server order.
                        public int compare(MissionGroupinfo p1, MissionGroupinfo p2) {
                            if (p1.calories > p2.calories)
                                return -1;
                            if (p1.calories < p2.calories)
                                return 1;
                            else
                                return 0;
                        }
                    });


                    // A new adapter is built for each reply instead of refilling the old one.
                    listAdapter adapter = new listAdapter();
                    adapter.setGroup(datalist);
                    lv.setAdapter(adapter);
                    lv.setOnItemClickListener(listener);
                } catch (Exception ex) {
                    System.out.println(ex.getMessage());
                }
            }
        }
    };

    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long resid) {
            // Both the mission and the tapped group are sent to the detail screen as JSON strings.
            String missionData = gson.toJson(main.myMissionInfo);
            String groupdata = gson.toJson(datalist.get(position));

            todetail(missionData, groupdata);

        }
    };

    private void todetail(String data, String grouping) {

        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putString("data", data);
        extras.putString("grouping", grouping);
        intent.putExtras(extras);
        // The detail activity receives the mission under "data" and the group under "grouping".
        intent.setClass(getActivity(), MissioninfoGroupinfoActivity.class);
        startActivity(intent);

    }
}
