/*
 * Shows a mission's groups ranked by score in a list, inside the host
 * MissioninfoActivityPicWithScore. After the view is built, init posts the mission number to the
 * group-rank API on a background thread. The reply's summaryList travels in a Message to
 * mHandler_grouping, which parses it into datalist and sorts it by score. It also sets the user's
 * own group rank label and binds datalist to listAdapter. Tapping a row serializes the host's
 * mission and the chosen group to JSON and opens MissioninfoGroupinfoActivity.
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

public class MissioninfoActivityPicWithScoreRanktab extends Fragment {
    /**
     * Host activity, set in onAttach; its myMissionInfo supplies the mission number and the user's
     * group number.
     */
    private MissioninfoActivityPicWithScore main;
    private TextView tvrank;
    ListView lv;
    /**
     * Replaced on each response and shared by reference with the adapter and the click listener,
     * so a row position maps straight to an entry here.
     */
    private ArrayList<MissionGroupinfo> datalist = new ArrayList<MissionGroupinfo>();
    Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast means this fragment can only be attached to a MissioninfoActivityPicWithScore;
        // any other host throws ClassCastException.
        main = (MissioninfoActivityPicWithScore) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_activity_rank, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // By this point onCreateView has returned, so getView() is non-null and the lookups in
        // findview succeed; init needs those views, so findview must run first.
        findview();
        init();
    }

    private void findview(){
        tvrank=(TextView)getView().findViewById(R.id.rank);
        lv=(ListView)getView().findViewById(R.id.listView);

    }

    private void init(){
        // Type 0 is the only request type this fragment sends.
        API_GetGroupingData(main.myMissionInfo.getMissionNo(),0);
    }

    /////////////////////////////////API Group start/////////////////////////////////////////////////

    public void API_GetGroupingData(final int missionNo,final int type) {
        // Resolved on the calling thread before the worker starts, which needs the fragment to
        // still be attached.
        final String url = getText(R.string.api_getgrouprank).toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                String groupData = "null";
                HashMap<Object, Object> params= new HashMap<Object, Object>();
                params.put("type",type);
                params.put("missionNo",missionNo);

                Gson gson = new Gson();
                // The request body is a JSON object with type and missionNo, for example
                // {"type":0,"missionNo":12}.
                String jsonStr = gson.toJson(params);

                try{
                    groupData = HttpUtile.getHtmlByPost(url, jsonStr);

                    JSONObject jsonObj=null;
                    jsonObj = new JSONObject(groupData);
                    // getString throws if summaryList is absent, so a reply without it ends in the
                    // catch below and no message is sent.
                    groupData=jsonObj.getString("summaryList");

                    if(groupData!=null){
                        data.putString("response",groupData);
                        Message msg = new Message();
                        msg.setData(data);
                        // The handler was built on the main thread when the fragment was
                        // constructed, so the reply is parsed and bound to views on the UI thread.
                        mHandler_grouping.sendMessage(msg);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Receives the raw summaryList JSON array text; the text null, in any letter case, is treated
     * as no data and leaves the list untouched.
     */
    private Handler mHandler_grouping = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String groupData = data.getString("response");
            if(groupData.equalsIgnoreCase("null")==false){
                try {
                    TypeToken<List<MissionGroupinfo>> token = new TypeToken<List<MissionGroupinfo>>() {};
                    List<MissionGroupinfo> missions=gson.fromJson(groupData, token.getType());
                    datalist=new ArrayList();
                    ArrayList<MissionGroupinfo> listdata=new ArrayList<>();
                    // counter is the 1-based position of each group in the order the server
                    // returned, taken before the sort below.
                    int counter=0;
                    for(MissionGroupinfo e:missions){
                        counter++;


                        // The rank label is set only for the user's own group and only for
                        // missions that are not daily-type; otherwise tvrank keeps its layout
                        // text.
                        if(e.GroupNo==main.myMissionInfo.getgroupNo() && main.myMissionInfo.isDailytype()==false)
                            tvrank.setText(getText(R.string.label_group_rank).toString()+":"+counter);

                        datalist.add(e);
                    }

                    // Sorts by score from high to low; equal scores compare as 0, and
                    // Collections.sort is stable, so ties keep the server order. For example
                    // scores 5, 9, 9 become 9, 9, 5.
                    Collections.sort(datalist, new Comparator<MissionGroupinfo>() {
                        @Override
                        public int compare(MissionGroupinfo it1, MissionGroupinfo it2) {
                            if (it1.score > it2.score)
                                return -1;
                            else if (it1.score < it2.score)
                                return 1;
                            else {
                                return 0;
                            }
                        }
                    });

                    listAdapter lva=new listAdapter();
                    lva.setGroup(datalist);
                    lv.setAdapter(lva);
                    lv.setOnItemClickListener(listener);


                }catch (Exception e){
                    System.out.println(e.getMessage());
                }

            }
        }
    };

    /////////////////////////////////API Group end////////////////////////////////////////////////////
    private AdapterView.OnItemClickListener listener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Uses datalist.get(position) directly, because getItem returns only the position
            // rather than the group.
            todetail(gson.toJson(main.myMissionInfo),gson.toJson(datalist.get(position)));
        }
    };
    /**
     * Starts the group detail screen with the mission JSON under "data" and the selected group's
     * JSON under "grouping".
     */
    private void todetail(String json,String json2){
        Intent intent = new Intent ();
        Bundle bundle = new Bundle();
        bundle.putString("data" ,json);
        bundle.putString("grouping" ,json2);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), MissioninfoGroupinfoActivity.class);;
        startActivity(intent);
    }
    ////////////////////////////////////Adapter///////////////////////////////////////////////////
    class listAdapter extends BaseAdapter {
        private class ViewHolder {
            public TextView tvname;
            public TextView tvdata;

            public TextView tvunit;
            public TextView tvrank1;
            public ImageView mark;
            public TextView tvmember;
        }
        /**
         * Holds the same list object given to setGroup, not a copy, so it follows the sorted order
         * of datalist.
         */
        private ArrayList<MissionGroupinfo> listdata;

        public void setGroup(ArrayList ld){
            listdata=ld;
        }
        @Override
        public int getCount() {
            return listdata.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the group object.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder=null;
            // Inflates and caches the child views only for a new row; a recycled row reuses the
            // ViewHolder stored in its tag.
            if(convertView==null){
                convertView=getLayoutInflater().inflate(
                        R.layout.list_group_rank1, parent, false);

                holder = new ViewHolder();

                holder.tvrank1=(TextView)convertView.findViewById(R.id.rank1);
                holder.mark=(ImageView)convertView.findViewById(R.id.mark);
                holder.tvname=(TextView)convertView.findViewById(R.id.name);
                holder.tvdata=(TextView)convertView.findViewById(R.id.data);
                holder.tvmember=(TextView)convertView.findViewById(R.id.member);
                holder.tvunit=(TextView)convertView.findViewById(R.id.unit);

                convertView.setTag(holder);
            }
            else
                holder=(ViewHolder)convertView.getTag();

            final MissionGroupinfo mi=listdata.get(position);
            // Displayed rank is position + 1, so the top-scored row shows 1.
            holder.tvrank1.setText(position+1+"");
            holder.tvname.setText(mi.GroupName);
            holder.tvmember.setText(getText(R.string.label_people).toString()+" : "+mi.count);
            // Groups thousands without decimals, for example a score of 12345 shows as 12,345.
            DecimalFormat myFormatter = new DecimalFormat("#,###");
            holder.tvdata.setText(myFormatter.format(mi.score));
            holder.tvunit.setText("(score)");

            // Both branches are needed because rows are recycled: a row that showed the mark for
            // the user's group must hide it when it is rebound to another group.
            if(main.myMissionInfo.getgroupNo()==mi.GroupNo){
                holder.mark.setVisibility(View.VISIBLE);
            }else{
                holder.mark.setVisibility(View.GONE);
            }

            return convertView;
        }


    }

    //////////////////////////////////Adapter///////////////////////////////////////////////////

}
