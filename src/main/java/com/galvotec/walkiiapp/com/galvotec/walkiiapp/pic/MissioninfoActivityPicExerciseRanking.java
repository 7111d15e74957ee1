/*
 * Shows how the groups of a mission rank against each other, inside the hosting exercise activity.
 * When the activity is created, the fragment posts the mission number on a background thread and
 * hands the returned summaryList JSON to a Handler. The Handler parses the list and sorts it in
 * descending order by the metric that the mission's order type picks. It then fills the own-group
 * rank label and binds the sorted list to the ListView. onAttach must run before
 * onActivityCreated, because init, the comparator and the adapter all read main.myMissionInfo.
 * Tapping a row opens the group detail screen with the mission and the chosen group serialized as
 * JSON.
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.UnitTrans;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionGroupinfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.group.MissioninfoGroupinfoActivity;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissioninfoActivityPicExerciseRanking extends Fragment {

    /**
     * Replaced with a new list on each successful response. The adapter and the click listener
     * both index this same sorted list, so a row position maps straight to its group.
     */
    private ArrayList<MissionGroupinfo> datalist = new ArrayList<MissionGroupinfo>();
    ListView lv;
    private TextView tvrank;
    /**
     * Used both to parse the group list and to serialize the extras for the detail screen, so
     * dates in both use this format.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private MissioninfoActivityPicExercise main;

    @Override
    public void onAttach(Activity activity) { // fragment가 활성화 될 때 제일 처음 호출되는 callback

        super.onAttach(activity);

        // The host must be a MissioninfoActivityPicExercise, or this cast throws
        // ClassCastException while the fragment attaches.
        main = (MissioninfoActivityPicExercise) activity;


    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.list_activity_rank, container,
                false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // findview must run first, because init and the response Handler write to tvrank and lv.
        // getView() is only non-null once onCreateView has returned the inflated layout.
        findview();
        init();

    }


    private void findview()
    {
        tvrank = (TextView)getView().findViewById(R.id.rank);
        lv = (ListView)getView().findViewById(R.id.listView);
    }
    private void init()
    {
        // Stage-ordered missions hide the group rank label, and their list rows also show a blank
        // rank.
        if(main.myMissionInfo.getOrderType() == ORDERTYPE_STAGE)
        {
            tvrank.setVisibility(View.GONE);
        }
        API_GetGroupingData(main.myMissionInfo.getMissionNo(),0);

    }
    private Handler mHandler_grouping = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle =msg.getData();
            String result = bundle.getString("response");
            // Android's org.json getString turns a JSON null summaryList into the string "null".
            // In that case the Handler returns early and leaves both the label and the list
            // unchanged.
            if(result.equalsIgnoreCase("null"))
            {
                return;
            }
            try{
                Type object = new TypeToken<List<MissionGroupinfo>>() {
                }.getType();


                List<MissionGroupinfo> list = gson.fromJson(result, object);
                datalist =new ArrayList<MissionGroupinfo>();
                for (MissionGroupinfo data: list)
                {
                        datalist.add(data);

                }
                // Sorts in descending order of the chosen metric. For example, distances 500, 1200
                // and 800 become 1200, 800 and 500. Collections.sort is stable, so groups with
                // equal values keep the order the server sent them in.
                Collections.sort(datalist, new Comparator<MissionGroupinfo>() {
                    @Override
                    public int compare(final MissionGroupinfo object1, final MissionGroupinfo object2) {
                        int rtn = 0;
                        int int_1,int_2;
                        // ORDERTYPE_NA and ORDERTYPE_DUR, and any unknown type, all rank by
                        // duration.
                        switch (main.myMissionInfo.getOrderType())
                        {
                            case ORDERTYPE_NA:
                                int_1 = object1.duration;
                                int_2 = object2.duration;
                                break;
                            case ORDERTYPE_STAGE:
                                int_1 = object1.stage;
                                int_2 = object2.stage;
                                break;
                            case ORDERTYPE_DIST:
                                int_1 = object1.distance;
                                int_2 = object2.distance;
                                break;
                            case ORDERTYPE_KCAL:
                                int_1 = object1.calories;
                                int_2 = object2.calories;
                                break;
                            case ORDERTYPE_DUR:
                                int_1 = object1.duration;
                                int_2 = object2.duration;
                                break;
                            case ORDERTYPE_SCORE:
                                int_1 = object1.score;
                                int_2 = object2.score;
                                break;
                            default:
                                int_1 = object1.duration;
                                int_2 = object2.duration;
                                break;
                        }

                            // Explicit comparisons are used instead of int_2 - int_1, which could
                            // overflow for values far apart.
                            if (int_1 > int_2) {

                                rtn = -1;
                            } else if (int_1 < int_2) {

                                rtn = 1;
                            } else {
                                rtn = 0;
                            }
                        return rtn;
                    }
                });




                // Ranks are 1-based positions in the sorted list, so groups that tie still get
                // different ranks. If the own group sits third, the label reads "<label>:3". If
                // the own group is not in the list, the label keeps its earlier text.
                int rank =0;
                for(int i=0 ; i < datalist.size() ; i++) {
                    rank = rank +1;

                    if(datalist.get(i).GroupNo == main.myMissionInfo.getgroupNo())
                    {
                        // This check uses duration whatever the order type is, so an own group
                        // with zero duration shows the no-data text.
                        if(datalist.get(i).duration >0 )
                        {
                            tvrank.setText(getText(R.string.label_group_rank)+":" + rank);
                        }
                        else
                        {
                            tvrank.setText(R.string.label_no_data);
                        }
                    }
                }

                 // A new adapter is built for each response and holds a reference to datalist, not
                 // a copy.
                 listAdapter adapter = new listAdapter();
                adapter.setGroup(datalist);

                lv.setAdapter(adapter);
                lv.setOnItemClickListener(listener);

            }
            catch (Exception ex)
            {
                System.out.println(ex.getMessage());
                // Any parse or sort failure ends here, for example malformed JSON or an empty
                // result that Gson turns into a null list.
                showLoadError();
            }
        }
    };

    /**
     * Builds a JSON body with the keys type and missionNo and POSTs it to the group-rank URL on a
     * new thread. The response only reaches the UI through mHandler_grouping.
     */
    public void API_GetGroupingData(final int missionNo,final int type)
    {

        Thread thd = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bd = new Bundle();
                final HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("type",type);
                data.put("missionNo",missionNo);
                Gson gson = new Gson();
                String param =gson.toJson(data);
                try {
                    // getText needs the fragment to still be attached. If it is not, the exception
                    // is caught below.
                    String url = getText(R.string.api_getgrouprank).toString();
                    String response = HttpUtile.getHtmlByPost(url, param);
                    // Only the summaryList field is forwarded to the Handler, as a raw JSON string
                    // that the Handler parses into MissionGroupinfo objects.
                    JSONObject jsonObject= new JSONObject(response);
                   String resultlist =  jsonObject.getString("summaryList");

                    if(response !=null)
                    {

                        bd.putString("response", resultlist);
                        Message msg = new Message();
                        msg.setData(bd);
                        // sendMessage moves the result onto the Handler's looper, so the view
                        // updates in handleMessage do not run on this worker thread.
                        mHandler_grouping.sendMessage(msg);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Failures are posted through the same Handler, so showLoadError touches
                    // tvrank on the Handler's thread and not the worker.
                    mHandler_grouping.post(new Runnable() {
                        @Override
                        public void run() {
                            showLoadError();
                        }
                    });
                }
            }
        });
        thd.start();
    }


    /**
     * The toast is only shown while the fragment is attached, but tvrank is written either way.
     */
    private void showLoadError()
    {
        tvrank.setText(R.string.label_no_data);
        if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.label_no_data, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds the child views of one row so that a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {
        public TextView tvrank1;
        public TextView tvname;
        public TextView tvdata;
        public TextView tvmember;
        public TextView tvunit;
        public ImageView mark;
    }

    class listAdapter extends BaseAdapter {
        private ArrayList<MissionGroupinfo> listdata;

        public void setGroup(ArrayList listdata2)
        {

            listdata = listdata2;

        }
        @Override
        public int getCount() {
            return listdata.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the group. The click listener reads the group from
            // datalist itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vHolder = null;
            /*
            * 최초 한번만 findviewbyid
            * 이후 아답터가 보여질때 마다 캐쉬안에있는 정보 불러옴
            * */
            if (convertView == null) {
                // Rows are inflated only when the ListView has no recycled view to offer.
                convertView = getLayoutInflater().inflate(R.layout.list_group_rank1, parent, false);

                vHolder = new ViewHolder();
                vHolder.tvrank1 = (TextView) convertView.findViewById(R.id.rank1);

                vHolder.mark = (ImageView)convertView.findViewById(R.id.mark);
                vHolder.tvname = (TextView) convertView.findViewById(R.id.name);
                vHolder.tvdata = (TextView) convertView.findViewById(R.id.data);
                vHolder.tvmember = (TextView) convertView.findViewById(R.id.member);
                vHolder.tvunit = (TextView) convertView.findViewById(R.id.unit);

                convertView.setTag(vHolder);
            }

            vHolder = (ViewHolder) convertView.getTag();
            MissionGroupinfo data;
            // listview datdapter에 연결되어있는 arraylist
            data = listdata.get(position);
           // Matches the rank that the Handler computes for the label, since both use the same
           // sorted order.
           int rank = position+1;

            if (main.myMissionInfo.getOrderType() == ORDERTYPE_STAGE)
            {
                vHolder.tvrank1.setText(" ");
            }
            else
            {
                vHolder.tvrank1.setText(""+rank);
            }


            vHolder.tvname.setText(data.GroupName);
            vHolder.tvmember.setText(getText(R.string.label_people).toString() + " : " +data.count);

            // Groups thousands with commas, so 12345 shows as "12,345".
            DecimalFormat format = new DecimalFormat("#,###");
            // The typeface is loaded from the assets again each time a row is bound.
            vHolder.tvdata.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/trade.ttf"));

            switch (main.myMissionInfo.getOrderType())
            {
                case ORDERTYPE_NA:
                    vHolder.tvdata.setText(format.format(data.duration));
                    vHolder.tvunit.setText("(steps)");
                    break;
                case ORDERTYPE_STAGE:
                    vHolder.tvdata.setText(format.format(data.stage));
                    vHolder.tvunit.setText("(times)");
                    break;
                case ORDERTYPE_DIST:
                    // Distance goes through UnitTrans.MeterToKm and is shown without the comma
                    // grouping the other metrics get.
                    vHolder.tvdata.setText(""+ new UnitTrans().MeterToKm(data.distance));
                    vHolder.tvunit.setText("(km)");
                    break;
                case ORDERTYPE_KCAL:
                    vHolder.tvdata.setText(format.format(data.calories));
                    vHolder.tvunit.setText("(kcal)");
                    break;
                case ORDERTYPE_DUR:
                    vHolder.tvdata.setText(format.format(data.duration));
                    vHolder.tvunit.setText("(steps)");
                    break;
                case ORDERTYPE_SCORE:
                    vHolder.tvdata.setText(format.format(data.score));
                    vHolder.tvunit.setText(" ");
                    break;
            }
            // The mark marks the row of the user's own group, compared by group number.
            if(main.myMissionInfo.getgroupNo() ==data.GroupNo)
            {
                vHolder.mark.setVisibility(View.VISIBLE);
            }
            else
            {
                vHolder.mark.setVisibility(View.GONE);
            }

            return convertView;
        }


    }

    /**
     * Order type codes compared against getOrderType(). They pick the sort metric, the value shown
     * in each row and its unit. Codes 0 and 4 both use duration, labelled as steps.
     */
    public static final int ORDERTYPE_NA = 0;
    public static final int ORDERTYPE_STAGE = 1;
    public static final int ORDERTYPE_DIST = 2;
    public static final int ORDERTYPE_KCAL = 3;
    public static final int ORDERTYPE_DUR = 4;
    public static final int ORDERTYPE_SCORE = 5;

    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int p, long id) {

            // Position p indexes datalist, which is the list the adapter shows, so the detail
            // screen gets the tapped group.
            todetail(gson.toJson(main.myMissionInfo), gson.toJson(datalist.get(p)));
        }
    };
    /**
     * Passes the mission as JSON under "data" and the selected group as JSON under "grouping" to
     * MissioninfoGroupinfoActivity.
     */
    private void todetail(String mission, String durationObj)
    {
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putString("data",mission);
        b.putString("grouping",durationObj);
        intent.putExtras(b);
        intent.setClass(this.getActivity(), MissioninfoGroupinfoActivity.class);
        startActivity(intent);
    }
}
