/*
 * Shows one exercise mission's progress and log, and lets the user record or edit exercise
 * entries. Loading starts with a background request for the server time, then that same worker
 * thread fires two more requests, one for the mission's totals and one for its detail list. Each
 * returns its JSON text through its own Handler, which updates the progress bar, the add button
 * and the list. The dialog computes calories from the host's weight, the chosen activity and the
 * minutes entered, then posts the change and re-fetches so the handlers redraw. The thread and the
 * handlers share missioninfo, now, now_date and missiondetiallist.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.CirclePgBar2;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetailId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoId;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissioninfoExcercisePage extends Fragment{
    private Calendar now;
    private CirclePgBar2 circlePgBar;
    private MissionInfo missioninfo;
    private Date now_date;
    /**
     * Set in onAttach and read by almost every request, because it supplies the current mission,
     * the host account (serial number and weight) and the token.
     */
    private MissioninfoActivity main;
    /**
     * Holds the dialog opened most recently. The insert thread closes it through this field after
     * posting, so a new dialog replaces the reference.
     */
    private Dialog dialog;
    /**
     * Replaced on each list load and handed to the adapter by reference. The item click listener
     * indexes into it, so its order must match the rows shown.
     */
    private ArrayList missiondetiallist = new ArrayList();
    private ListView lv;
    private Button btnAdd,btnDone;
    private WebView webview;
    /**
     * intItem is the spinner position last reported. It is used both to look up the calorie factor
     * and as the value stored in an entry's distance field. intKcal is the truncated calorie
     * figure for the current submission.
     */
    private int intItem,intKcal;
    /**
     * Parallel to floatArrayitem: both hold ten entries, and the same index picks an activity's
     * label and its factor. A stored activity index must be below 10 to map to a label here.
     */
    final String[] StrArrayitem= {
            "快走","慢跑運動","單車運動","登山健行","游泳運動"
            ,"球類運動","瑜珈","有氧舞蹈","室內健身房","跑步機"};
    /**
     * Per-activity factor. Calories are host weight × factor × minutes, so the factor is scaled
     * per unit of weight per minute.
     */
    final float[] floatArrayitem= { 0.074f,0.15f,0.082f,0.08f,0.23f
            ,0.039f,0.05f, 0.08f,0.011f, 0.15f};

    /**
     * The cast throws ClassCastException if the fragment is attached to any other activity type.
     * Every later use of main depends on this assignment.
     */
    public void onAttach(Activity a){
        super.onAttach(a);
        main=(MissioninfoActivity)a;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View v =inflater.inflate(R.layout.missioninfo_excercise_page,container,false);
        return v;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Views are looked up before init starts loading, because the handlers write to lv,
        // circlePgBar and btnAdd without null checks.
        findview();
        init();
    }
    private void init(){
        API_getSystemTime();
    }
    private void findview(){
        lv=(ListView) getView().findViewById(R.id.listView);
        circlePgBar=(CirclePgBar2) getView().findViewById(R.id.circle);
        // Placeholder progress shown until the mission handler sets its own value.
        circlePgBar.setmProgress(20);
        btnAdd=(Button) getView().findViewById(R.id.add);
    }
    private void show_info(String text){
        Toast.makeText(getActivity(),text,Toast.LENGTH_SHORT).show();
    }
    private void show_info(int text){
        Toast.makeText(getActivity(),text,Toast.LENGTH_SHORT).show();
    }
    /**
     * Runs on the server-time worker thread after now and now_date are assigned. The two requests
     * then run in parallel, and neither handler waits for the other.
     */
    private void getparemeter(){
        API_GetMissionInfo();
        API_GetMissionInfoDetailList(main.myMissionInfo.getMissionNo());
    }
    /**
     * A null m opens the dialog for a new entry. A non-null m edits that existing entry and reuses
     * its activity and duration as defaults.
     */
    private void Dialog_EditExercise(final MissionInfoDetail m){
        dialog=new Dialog(getActivity(),R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_editexercise);
        final Spinner spinner=(Spinner)dialog.findViewById(R.id.Spinner);
        final EditText edDur=(EditText)dialog.findViewById(R.id.duration);
        btnDone=(Button)dialog.findViewById(R.id.btn);
        btnDone.setText(R.string.btn_confirm);
        TextView tv1=(TextView)dialog.findViewById(R.id.tv1);
        spinner.setAdapter(new ArrayAdapter(getActivity(),android.R.layout.simple_spinner_dropdown_item,StrArrayitem));
        // intItem is a fragment field, so it keeps its value between dialogs until the spinner
        // reports a new position.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?>adapterView, View view,int i, long l) {
                intItem=i;
            }
            @Override
            public void onNothingSelected(AdapterView<?>  parent){}
        });
        if(m==null){
            tv1.setText("紀錄今日運動");
        }else{
            tv1.setText("修改運動紀錄");
            // The distance field of an entry carries the activity index. Only values under 10 are
            // valid positions to preselect in the spinner.
            if(m.getDistance()<10)
                spinner.setSelection((int)m.getDistance().floatValue());
            // Durations are stored in seconds and shown in minutes, with integer division: 2700
            // shows as 45, and 2750 also shows as 45.
            edDur.setText(Integer.toString(m.getDuration()/60));
        }
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled at once to block repeated taps while the entry is
                // handled. It is re-enabled when the text is not a whole number, or when an
                // entry is under the 30-minute minimum.
                btnDone.setClickable(false);
                int dur;
                try {
                    dur=Integer.parseInt(edDur.getText().toString());
                } catch (NumberFormatException e) {
                    btnDone.setClickable(true);
                    return;
                }
                // For example, weight 60 with index 1 (factor 0.15) and 40 minutes gives 60 × 0.15
                // × 40 = 360 kcal, which becomes intKcal 360 after truncation toward zero.
                float kcal=main.getHost().getWeight()*floatArrayitem[intItem]*dur;
                intKcal=(int) kcal;
                // New entries need at least 30 minutes. The local mission totals are then
                // advanced: stage +1, calories added, and minutes × 60 added as seconds. Both the
                // detail insert and the totals update are posted, and the dialog stays open until
                // the insert thread closes it.
                if(m==null) {
                    if (dur >= 30) {
                        btnDone.setClickable(false);
                        missioninfo.setStage(missioninfo.getStage() + 1);
                        missioninfo.setDistance(intItem);
                        missioninfo.setCalories(missioninfo.getCalories() + intKcal);
                        missioninfo.setDuration(missioninfo.getDuration() + 60 * dur);
                        missioninfo.setFinishTime(new GMTTransfer().setGMTdate(0));
                        // Stores the activity index as a float in the distance field, with the
                        // current time as the finish time and the duration in seconds, for example
                        // 40 minutes as 2400.
                        API_insertmissioninfodetail(intItem * 1.0f, new GMTTransfer().setGMTdate(0), intKcal, 60 * dur);
                        API_updateMissionInfo(missioninfo);
                    } else {
                        show_info("未達三十分鐘標準，繼續努力");
                        btnDone.setClickable(true);
                    }
                }
                else{
                    // An edit only rewrites this entry and posts it. The mission totals (stage,
                    // calories, duration) are left unchanged, and the dialog closes at once
                    // instead of after the post.
                    if((dur >=30)){
                        m.setDistance((float)intItem);
                        m.setCalories((float)intKcal);
                        m.setDuration(dur*60);
                        API_updatemissioninfodetail(m);
                        dialog.cancel();
                    } else {
                        show_info("未達三十分鐘標準，繼續努力");
                        btnDone.setClickable(true);
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * This is the start of the load chain. The server time must be known before mission state is
     * fetched, because the handlers compare against now_date and now. Mission info and the detail
     * list are requested after it has parsed, or after the device clock is used when it fails.
     */
    private void API_getSystemTime(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The URL comes from a string resource, so it is resolved on this worker thread
                // before the request.
                String api=getText(R.string.api_sys_time).toString();
                try {
                    String out = HttpUtile.getHtmlByPost(api, "");
                    SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // The reply's "date" field must match the yyyy-MM-dd HH:mm:ss pattern. Any
                    // failure in the request, the JSON or the parse falls to the catch block,
                    // which uses the device clock instead.
                    now_date = ft.parse(new JSONObject(out).getString("date"));
                    now = new GMTTransfer().showDateFromGMT(now_date);
                    Log.d("info", "sys");
                } catch (Exception e) {
                    e.printStackTrace();
                    now_date = new GMTTransfer().setGMTdate(0);
                    now = new GMTTransfer().showDateFromGMT(now_date);
                }
                // Called after both branches, so mission loading always follows, with now set
                // either from the server or from the local clock.
                getparemeter();
            }
        }).start();
    }
    /**
     * Sends a MissionInfo whose only set part is its composite id (mission number and account
     * serial number), wrapped under "missionInfo". The Gson date format matches the one the
     * handler parses with.
     */
    private void API_GetMissionInfo(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle b = new Bundle();
                String api = getText(R.string.api_getmissioninfoByid).toString();
                MissionInfo missionInfo= new MissionInfo();
                MissionInfoId id=new MissionInfoId();
                id.setMissionNo(main.myMissionInfo.getMissionNo());
                id.setAccountSerialNo(main.getHost().getSerialNo());
                missionInfo.setId(id);
                HashMap map = new HashMap();
                map.put("missionInfo", missionInfo);
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String parameter = gson.toJson(map);
                String out =null;
                try {
                    out = HttpUtile.getHtmlByPost(api, parameter);
                    // Only the "missionInfo" member is forwarded, as raw JSON text. Any exception
                    // is printed and swallowed, so the handler is never called and the screen
                    // keeps its previous state.
                    String str = new JSONObject(out).getString("missionInfo");
                    if (out != null ){
                        b.putString("response",str);
                        android.os.Message msg = new android.os.Message();
                        msg.setData(b);
                        mHandler_mission.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }
    /**
     * The no-argument Handler is bound to the looper of the thread that creates the fragment, so
     * handleMessage runs there and not on the request thread.
     */
    private Handler mHandler_mission=new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            Bundle b=msg.getData();
            String response=b.getString("response");
            // The server's literal "null" text means there is no record, and the whole update is
            // skipped. Parse or view errors are silently ignored by the empty catch.
            if(!response.equalsIgnoreCase("null")){
                try {
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    MissionInfo info=gson.fromJson(response,MissionInfo.class);
                    missioninfo =info;
                    // Stage counts completed entries, and target is the number required. Reaching
                    // or passing the target sets progress to 100.
                    if(missioninfo.getStage()<main.myMissionInfo.getTarget()){
                        // Logs the integer percentage: stage 3 of target 10 gives 3 × 100 / 10 =
                        // 30.
                        Log.d("info","get"+missioninfo.getStage()*100/main.myMissionInfo.getTarget());

                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                circlePgBar.setmProgress(10);
                            }
                        });


                    }
                    else
                        circlePgBar.setmProgress(100);
                    // The checks run in order and the first match wins: mission ended, not yet
                    // started, no entries yet, already logged today, otherwise open. The first two
                    // compare against now_date, so the time request must finish first.
                    if(main.myMissionInfo.isEnd(now_date)) {
                        btnAdd.setText(R.string.index_over);
                        btnAdd.setTextColor(Color.GRAY);
                        btnAdd.setClickable(false);
                    }
                    else if(main.myMissionInfo.isPrepare(now_date)){
                        btnAdd.setText(R.string.index_mission_prep);
                        btnAdd.setTextColor(Color.GRAY);
                        btnAdd.setClickable(false);
                    }
                    else if(info.getStage()==0){
                        btnAdd.setText(R.string.btn_add);
                        btnAdd.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Dialog_EditExercise(null);
                            }
                        });
                    }
                    else if(now.get(Calendar.DAY_OF_YEAR)==(new GMTTransfer().showDateFromGMT(info.getFinishTime())).get(Calendar.DAY_OF_YEAR)
                            && now.get(Calendar.YEAR)==(new GMTTransfer().showDateFromGMT(info.getFinishTime())).get(Calendar.YEAR)){
                        // Replaces any earlier listener with one that does nothing, so only one
                        // entry can be added per day. After a submission, the totals update
                        // re-fetches mission info, this branch matches, and the button locks.
                        btnAdd.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        });
                        btnAdd.setText(R.string.index_finish_today);
                    }
                    else{
                        btnAdd.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Dialog_EditExercise(null);
                            }
                        });
                    }
                }catch(Exception e){

                }
            }
        }
    };

    /**
     * The body is a flat map of the account serial number and the mission number, serialized with
     * a default Gson because it holds no dates.
     */
    private void API_GetMissionInfoDetailList(final int missionno){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle b = new Bundle();
                HashMap map = new HashMap();
                map.put("accountSerialNo", main.getHost().getSerialNo());
                map.put("missionNo", missionno);
                String api = getText(R.string.api_getMissionInofDetailList).toString();
                Gson gson = new Gson();
                String parameter = gson.toJson(map);
                String out =null;
                try {
                    out = HttpUtile.getHtmlByPost(api, parameter);
                    // Only the "dataList" member is forwarded. A failure is printed, and the list
                    // keeps its earlier contents.
                    String str = new JSONObject(out).getString("dataList");
                    if (out != null ){
                        b.putString("response",str);
                        Message msg = new Message();
                        msg.setData(b);
                        mHandler_list.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }
    /**
     * Rebuilds the list from each reply: the JSON array is parsed into entries, copied into a
     * fresh list, and set on a new adapter. The click listener is attached here.
     */
    private Handler mHandler_list = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b=msg.getData();
            String response = b.getString("response");

            if(!response.equalsIgnoreCase("null")){
                try{
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    List<MissionInfoDetail> dataList =gson.fromJson(response, new TypeToken<List<MissionInfoDetail>>(){}.getType());
                    // A new list is created on each load, and the adapter receives this same
                    // reference. Row i in the view is therefore always missiondetiallist.get(i)
                    // for the click listener.
                    missiondetiallist=new ArrayList();
                    int n=0;
                    for(MissionInfoDetail mInfo:dataList){
                        missiondetiallist.add(mInfo);
                        n++;
                    }
                    Log.d("info","n="+n);
                    infoList adapter = new infoList();
                    adapter.setGroup(missiondetiallist);
                    lv.setOnItemClickListener(listener);
                    lv.setAdapter(adapter);
                }catch(Exception e){
                  System.out.println(e.getMessage());
                }
            }
        }
    };
    /**
     * Builds a new entry keyed by account, mission and sequence number 0, along with the token.
     * After the post it closes the dialog and reloads the detail list.
     */
    private void API_insertmissioninfodetail(final float distance,final Date fT,final float kcal,final int duration) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle b = new Bundle();
                String parameter = "";
                MissionInfoDetail m=new MissionInfoDetail();
                MissionInfoDetailId id=new MissionInfoDetailId();
                id.setAccountSerialNo(main.getHost().getSerialNo());
                id.setMissionNo(main.myMissionInfo.getMissionNo());
                id.setSequenceNo(0);
                m.setCalories(kcal);
                m.setDistance(distance);
                m.setDuration(duration);
                m.setFinishTime(fT);
                m.setId(id);
                HashMap map = new HashMap();
                map.put("missionInfoDetail", m);
                map.put("token", main.getToken());
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                parameter = gson.toJson(map);
                try {
                    String url = "";
                    String out = HttpUtile.getHtmlByPost(url, parameter);
                    dialog.cancel();
                    API_GetMissionInfoDetailList(main.myMissionInfo.getMissionNo());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Posts the updated mission totals with the token and then re-fetches mission info, so the
     * mission handler recomputes the progress and the add button's state.
     */
    private void API_updateMissionInfo(final MissionInfo m) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle b = new Bundle();
                String parameter = "";
                HashMap map = new HashMap();
                map.put("missionInfo", m);
                map.put("token", main.getToken());
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                parameter = gson.toJson(map);
                try {
                    String url = "";
                    String out = HttpUtile.getHtmlByPost(url, parameter);
                    // A reply without "isSuccess", or one that is not JSON, throws. The catch then
                    // skips the re-fetch, and the button is not re-evaluated.
                    boolean issuccess =new JSONObject((out)).getBoolean("isSuccess");
                    if(issuccess){
                        missioninfo.getStage();
                        main.myMissionInfo.getTarget();
                    }
                    API_GetMissionInfo();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Posts the edited entry with the token, then reloads the detail list so the row shows the new
     * activity, minutes and calories.
     */
    private void API_updatemissioninfodetail(final MissionInfoDetail m) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle b = new Bundle();
                String parameter = "";
                HashMap map = new HashMap();
                map.put("missionInfoDetail", m);
                map.put("token", main.getToken());
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                parameter = gson.toJson(map);
                try {
                    String url = "";
                    String out = HttpUtile.getHtmlByPost(url, parameter);
                    API_GetMissionInfoDetailList(main.myMissionInfo.getMissionNo());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Opens the edit dialog for the tapped row, found by its position in the list that backs the
     * adapter.
     */
    private AdapterView.OnItemClickListener listener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            MissionInfoDetail m=(MissionInfoDetail)missiondetiallist.get(i);
            Dialog_EditExercise(m);
        }
    };
    /**
     * List adapter over the mission's entries. Each row shows the activity label, the minutes and
     * calories, and the finish date.
     */
    class infoList extends BaseAdapter{
        private ArrayList group;
        public void setGroup(ArrayList list){
            group=list;
        }

        @Override
        public int getCount() {
            return group.size();
        }
        @Override
        public Object getItem(int i) {
            return i;
        }
        @Override
        public long getItemId(int i) {
            return i;
        }
        @Override
        public View getView(int i, View convertview,  ViewGroup viewGroup) {
            ViewHolder holder;
            View v= convertview;
            // Rows are inflated only when no recycled view is offered. The holder stored in the
            // tag avoids repeating the view lookups on reuse.
            if(convertview == null){
                v = getLayoutInflater().inflate(R.layout.list_exercise_info,viewGroup,false);
                holder = new ViewHolder();
                //定義ViewHolder物件
                holder.cont=(TextView)v.findViewById(R.id.title);
                holder.date=(TextView) v.findViewById(R.id.date);
                holder.index=(TextView) v.findViewById(R.id.index);
                v.setTag(holder);
            }else
            {
                holder = (ViewHolder)v.getTag();
            }
            MissionInfoDetail m=(MissionInfoDetail)group.get(i);
            // The distance field is read back as the activity index, duration seconds become whole
            // minutes, and calories are truncated. For example 359.9 kcal shows as 359.
            int itemindex=(int)m.getDistance().floatValue();
            int duration=m.getDuration()/60;
            int kcal=(int)m.getCalories().floatValue();
            // Indexes under 10 show their label from StrArrayitem. Any larger value shows a fixed
            // label instead, so the array is never read out of range for large values.
            if(m.getDistance()<10)
                holder.cont .setText(StrArrayitem[itemindex]);
            else
                holder.cont .setText("跑步快走");
            holder.index.setText("運動時間 :"+duration+"，消耗熱量 :"+kcal+" kcal");
            // The finish time is formatted as a date only, using the GMTTransfer helper.
            holder.date.setText(new GMTTransfer().showDatewithyyyymmdd(m.getFinishTime()));
            return v;
        }

        private class ViewHolder{
            public TextView cont;
            public TextView date;
            public TextView index;
        }
    }


}
