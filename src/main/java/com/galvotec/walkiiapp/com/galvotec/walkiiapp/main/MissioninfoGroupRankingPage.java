/*
 * Shows the group ranking for the host MissioninfoActivity's mission as a list, and opens a
 * group's detail screen when a row is tapped. Once the view exists, init picks a daily or
 * non-daily flag from main.myMissionInfo, and API_GetGroupingData posts to the group-rank endpoint
 * on a worker thread. The reply's summaryList text reaches mHandler_grouping, which parses it into
 * datalist, writes the user's own group rank into tvrank and installs a listAdapter. The fragment
 * must be attached to a MissioninfoActivity, because init, the handler, the click listener and the
 * adapter all read main.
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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.UnitTrans;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionGroupinfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissioninfoGroupRankingPage extends Fragment {

    /**
     * Host activity, set in onAttach. Its myMissionInfo supplies the mission number, type, daily
     * flag and the user's group number.
     */
    private MissioninfoActivity main;
    /**
     * Mission type copied from main.myMissionInfo in init. listAdapter.getView switches on it
     * modulo 14 to choose which figure and unit each row shows.
     */
    private int type;
    ListView lv;
    private TextView tvrank;
    /**
     * Groups in the order the server returned them. The shown rank, the adapter rows and the click
     * position all index this list.
     */
    private ArrayList<MissionGroupinfo> datalist = new ArrayList<MissionGroupinfo>();
    /**
     * Date pattern used when Date fields of the beans are parsed from or written to JSON.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    /**
     * Created without a Looper, so it runs on the thread that constructs the fragment. The view
     * updates below rely on that being the UI thread.
     */
    private Handler mHandler_grouping = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String responsestr;
            responsestr = msg.getData().getString("response");
            // The worker posts only the summaryList text. A literal "null" in any case means there
            // is nothing to show, and the list is left as it was.
            if (!responsestr.equalsIgnoreCase("null")) {
                try {
                    TypeToken<List<MissionGroupinfo>> typeToken = new TypeToken<List<MissionGroupinfo>>() {
                    };
                    List<MissionGroupinfo> myList = gson.fromJson(responsestr, typeToken.getType());
                    // 1-based position of the current group, which is its rank because the list
                    // keeps the server's order.
                    int i = 0;
                    datalist = new ArrayList<MissionGroupinfo>();
                    ArrayList<Integer> ids = new ArrayList<Integer>();
                    for (MissionGroupinfo mg : myList) {
                        i++;
                        // Only non-daily missions show a group rank. For example, if the user's
                        // group is the third entry, the label ends in ":3". If no entry matches,
                        // the label keeps its layout text.
                        if (mg.GroupNo == main.myMissionInfo.getgroupNo() && !main.myMissionInfo.isDailytype()) {
                            tvrank.setText(getText(R.string.label_group_rank).toString() + ":" + i);
                        }
                        datalist.add(mg);
                    }
                    // A new adapter is built on every reply. It shares datalist, so click
                    // positions map to the same rows the adapter shows.
                    listAdapter adapter = new listAdapter();
                    adapter.setGroup(datalist);
                    lv.setAdapter(adapter);
                    lv.setOnItemClickListener(listener);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    };

    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Both the user's mission and the tapped group are sent as JSON.
            // MissioninfoGroupinfoActivity.init parses them back into a MyMissionInfo and a
            // MissionGroupinfo.
            todetail(gson.toJson(main.myMissionInfo), gson.toJson(datalist.get(position)));
        }
    };

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if any other activity hosts the fragment.
        main = (MissioninfoActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.list_activity_rank, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // findview must run first. It looks up views in the layout inflated by onCreateView, which
        // the handler started by init later fills.
        findview();
        init();
    }


    private void init() {
        //mission type
        type = main.myMissionInfo.getType();
        // Daily missions request with type 1, all others with 0.
        if (main.myMissionInfo.isDailytype()) {
            API_GetGroupingData(main.myMissionInfo.getMissionNo(), 1);
        } else {
            API_GetGroupingData(main.myMissionInfo.getMissionNo(), 0);
        }
    }

    private void findview() {
        tvrank = (TextView) getView().findViewById(R.id.rank);
        lv = (ListView) getView().findViewById(R.id.listView);
    }

    /**
     * The type parameter hides the field of the same name, so the field is not touched here. The
     * URL is read on the calling thread, so the fragment must still be attached.
     */
    public void API_GetGroupingData(final int missionNo, final int type) {
        final String url = getText(R.string.api_getgrouprank).toString();
        final Thread getAsyncHttppost = new Thread(new Runnable() {
            @Override
            public void run() {

                Bundle bundle = new Bundle();
                HashMap<String, Object> map = new HashMap<String, Object>();
                String responsestr = null;
                map.put("type", type);
                map.put("missionNo", missionNo);
                // The request body is a JSON object with a type key holding the 0/1 flag and a
                // missionNo key.
                String json = new Gson().toJson(map);
                try {
                    responsestr = HttpUtile.getHtmlByPost(url, json);
                    JSONObject jb = new JSONObject(responsestr);
                    // Only the summaryList value is posted. A failed request, a reply that is not
                    // JSON or a missing key throws and is caught below, so no message is sent and
                    // the list stays empty.
                    String responsestr1 = jb.getString("summaryList");
                    if (responsestr != null) {
                        bundle.putString("response", responsestr1);
                        Message message = new Message();
                        message.setData(bundle);
                        mHandler_grouping.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }


            }
        });
        getAsyncHttppost.start();
    }

    /**
     * Carries the mission JSON under "data" and the group JSON under "grouping", the keys
     * MissioninfoGroupinfoActivity reads.
     */
    private void todetail(String missiongo, String missiongroup) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", missiongo);
        bundle.putString("grouping", missiongroup);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), MissioninfoGroupinfoActivity.class);

        startActivity(intent);
    }


    /**
     * Binds datalist rows to list_group_rank1. It reads the fragment's type and main fields, so it
     * only works inside this fragment.
     */
    class listAdapter extends BaseAdapter {

        private ArrayList<MissionGroupinfo> listdata;

        /**
         * Keeps the given list by reference. It must be set before the adapter is attached, since
         * getCount reads it directly.
         */
        public void setGroup(ArrayList list) {
            this.listdata = list;
        }

        @Override
        public int getCount() {
            return listdata.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the group. The click listener reads datalist by position
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            MissionGroupinfo missionGroupinfo;
            ViewHolder holder;
            // Rows are recycled, so the child-view lookups happen only when a row is first
            // inflated.
            if (view == null) {


                view = getLayoutInflater().inflate(
                        R.layout.list_group_rank1, parent, false);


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
            missionGroupinfo = listdata.get(position);
            // Rank is the list position plus one; for example, position 0 shows 1.
            holder.tvrank1.setText("" + (position + 1));
            holder.tvname.setText(missionGroupinfo.GroupName);
            holder.tvmember.setVisibility(View.GONE);

            String datastr;
            int calories = missionGroupinfo.calories;

            // Groups thousands and rounds to a whole number. For example, 12345 becomes "12,345"
            // in an English locale.
            DecimalFormat df = new DecimalFormat("#,###");
            // Type modulo 14 picks the figure; for example, type 16 gives 2, which shows calories.
            // 1 and 7 show distance in km, 2 and 8 calories, 3 and 9 the duration field as steps,
            // and 4 to 6 the stage field as times. Any other remainder leaves the data and unit
            // text as they were.
            switch (type % 14) {
                //Distance
                case 1:
                    UnitTrans unitTran = new UnitTrans();
                    // Distance is converted by UnitTrans.MeterToKm and shown in that result's own
                    // string form, without grouping.
                    holder.tvdata.setText(unitTran.MeterToKm(missionGroupinfo.distance)+"");
                    holder.tvunit.setText("(km)");
                    break;
                //Calories
                case 2:
                    datastr = df.format(calories);

                    holder.tvdata.setText(datastr);
                    holder.tvunit.setText("(kcal)");
                    break;
                //Step
                case 3:
                    datastr = df.format(missionGroupinfo.duration);

                    holder.tvdata.setText(datastr);
                    holder.tvunit.setText("(steps)");
                    break;
                //Times
                case 4:
                    datastr = df.format(missionGroupinfo.stage);

                    holder.tvdata.setText(datastr);
                    holder.tvunit.setText("(times)");
                    break;
                case 5:
                    datastr = df.format(missionGroupinfo.stage);
                    holder.tvdata.setText(datastr);
                    holder.tvunit.setText("(times)");
                    break;
                case 6:
                    datastr = df.format(missionGroupinfo.stage);
                    holder.tvdata.setText(datastr);
                    holder.tvunit.setText("(times)");
                    break;
                //Distance
                case 7:
                    holder.tvdata.setText(new UnitTrans().MeterToKm(missionGroupinfo.distance)+"");
                    holder.tvunit.setText("(km)");
                    break;
                //Calories
                case 8:
                    datastr = df.format(calories);
                    holder.tvdata.setText(datastr);
                    holder.tvunit.setText("(kcal)");
                    break;
                //Step
                case 9:
                    datastr = df.format(missionGroupinfo.duration);
                    holder.tvdata.setText(datastr);
                    holder.tvunit.setText("(steps)");
                    break;


            }

            // Both branches set visibility because a recycled row may previously have shown the
            // user's own group.
            if (main.myMissionInfo.getgroupNo() == missionGroupinfo.GroupNo) {
                holder.mark.setVisibility(View.VISIBLE);
            } else {
                holder.mark.setVisibility(View.GONE);
            }


            return view;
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

}
