/*
 * Runs a one-question quiz for a mission. The "data" extra holds a MyMissionInfo in JSON, which
 * gives the title and the mission number. MissionDetail.API_GetMissionDetail fetches the answer
 * options and delivers them to mHandler_list, which stores them in list, remembers the option with
 * param 1 as the correct answer, and fills the ListView through infoList. Tapping an option opens
 * a confirmation dialog. Confirming posts the choice from a worker thread and at once shows a
 * result dialog; closing that dialog, by button or back key, finishes the activity.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.questionnaire;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.StepCalculate;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MissioninfoActivityQuestionList extends BaseActivity {
    private ListView lv;
    private Button btnmore;
    private MyMissionInfo myMissionInfo;
    private List<MissionDetail> list;
    /**
     * The option whose param is 1. It stays null when no option has that value, and then the
     * result dialog shows no answer text.
     */
    private MissionDetail ans = null;
    private ArrayList<StepCalculate> dataarray = new ArrayList<>();

    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    GMTTransfer gmt_tool = new GMTTransfer();


    /**
     * Runs on the main thread that created it, so it may set the adapter. A reply of the literal
     * "null" is ignored and leaves the list empty.
     */
    private Handler mHandler_list = new Handler() {
        @Override
        public void handleMessage(Message mesg) {
            super.handleMessage(mesg);
            Bundle b = mesg.getData();
            String sResponse = b.getString("response");

            if (sResponse.equalsIgnoreCase("null"))
                return;

            try {
                TypeToken<List<MissionDetail>> token = new TypeToken<List<MissionDetail>>() {
                };
                // If parsing throws, the catch only prints, no adapter is attached and list keeps
                // its earlier value.
                list = gson.fromJson(sResponse, token.getType());

                // the entry with param 1 is the correct answer
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).param == 1) {
                        ans = list.get(i);
                    }
                }


                infoList infolist = new infoList();
                infolist.setGroup(list);
                // The click listener is attached only after list is filled, because onItemClick
                // reads list by position.
                lv.setOnItemClickListener(listener);
                lv.setAdapter(infolist);
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
    };
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            MissionDetail mission = list.get(position);
            // The option's param goes on as the answer flag, so 1 means a right answer and any
            // other value a wrong one.
            Diolgo_confirmAswer(mission.desc1, mission.param, position);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videolist_activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        findview();
        init();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void init() {
        Bundle bundle = this.getIntent().getExtras();
        // The intent must carry a "data" extra holding a MyMissionInfo in JSON.
        String missioninfo = bundle.getString("data");


        myMissionInfo = gson.fromJson(missioninfo, MyMissionInfo.class);

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(myMissionInfo.getMissionName());

        // The reply arrives later through mHandler_list, and until then the list shows nothing.
        MissionDetail.API_GetMissionDetail(myMissionInfo.getMissionNo(), this, mHandler_list);

    }

    private void findview() {
        Button btnback = (Button) findViewById(R.id.btn_back);
        lv = (ListView) findViewById(R.id.listView);
        btnmore = (Button) findViewById(R.id.btnmore);
        // The more button is hidden and the header text becomes the select-answer prompt.
        btnmore.setVisibility(View.GONE);
        TextView tv = (TextView) findViewById(R.id.my_record);
        tv.setText(R.string.title_select_ans);
        btnback.setOnClickListener(b_back);
    }

    public String getToken() {

        return tokenHandler.getToke(this);
    }

    public Account getHost() {
        return UserDataHandler.getAccountData(this);
    }

    private View.OnClickListener b_back = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            MissioninfoActivityQuestionList.this.finish();
        }
    };


    /**
     * Adapter over a raw List of MissionDetail. setGroup must run before the adapter is attached,
     * because getCount reads list directly. getItem returns the position, not the element.
     */
    class infoList extends BaseAdapter {
        private List list;

        public void setGroup(List list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int arg0) {
            return arg0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            final ViewHolder myviewHolder;

            // Rows are inflated once and then reused, and the ViewHolder in the tag saves repeated
            // findViewById calls.
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.list_anslist, parent, false);
                myviewHolder = new ViewHolder();
                myviewHolder.status = (TextView) v.findViewById(R.id.status);
                myviewHolder.name = (TextView) v.findViewById(R.id.name);

                v.setTag(myviewHolder);
            } else {
                myviewHolder = (ViewHolder) v.getTag();
            }
            MissionDetail mission = (MissionDetail) list.get(position);
            myviewHolder.name.setText(mission.desc1);

            // Set on every bind so that a reused row never shows its status view.
            myviewHolder.status.setVisibility(View.GONE);
            return v;
        }

        private class ViewHolder {

            public TextView status;
            public TextView name;

        }
    }

    private void Diolgo_confirmAswer(String msg, final int real_ans, final int position) {
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_select_tool);
        final Button cancel = (Button) dialog.findViewById(R.id.button1);
        final Button ok = (Button) dialog.findViewById(R.id.button2);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        // The title is the localized prefix, a newline and the chosen option's text.
        title.setText(getText(R.string.msg_title_your_ans).toString() + "\n" + msg);

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabling the button on the first tap stops a quick second tap from posting the
                // answer twice before the dialog closes.
                ok.setClickable(false);
                API_insertmissioninfodetail(position, real_ans);
                // The result dialog opens without waiting for the post, so it shows whatever the
                // network outcome.
                Diolgo_finish(real_ans);
                dialog.cancel();
            }
        });
        dialog.show();
    }


    private void Diolgo_finish(int type) {
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_msg);
        Button ok = (Button) dialog.findViewById(R.id.button2);
        TextView content = (TextView) dialog.findViewById(R.id.content);
        TextView desc = (TextView) dialog.findViewById(R.id.desc);

        // Only a param of 1 counts as right; any other value shows the wrong-answer text.
        if (type == 1) {
            content.setText(R.string.msg_right_ans);
        } else {
            content.setText(R.string.msg_wrong_ans);
        }

        if (ans != null) {
            // Puts a fixed Chinese label meaning "the answer is" in front of the correct option's
            // text.
            desc.setText("答案是" + ans.desc1);
        }


        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                MissioninfoActivityQuestionList.this.finish();
            }
        });
        // Back closes both the dialog and the activity, and outside touches are disabled below, so
        // the dialog cannot be dismissed while leaving the quiz open.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.cancel();
                    MissioninfoActivityQuestionList.this.finish();
                    return true;
                }
                return false;

            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    /**
     * The parameters named status and reward receive the chosen position and the answer flag from
     * the confirm dialog.
     */
    private void API_insertmissioninfodetail(final int status, final int reward) {
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                String url = getText(R.string.api_updateMissionInfoWalkii).toString();

                // the chosen position and the answer flag travel in the distance and duration fields
                MissionInfoDetail mMissionInfoDetail = new MissionInfoDetail();
                mMissionInfoDetail.initMissionInfoDetail(myMissionInfo.getMissionNo(), getApplicationContext());
                mMissionInfoDetail.setDistance(status);
                mMissionInfoDetail.setDuration(reward);

                Map<String, Object> params = new HashMap<>();

                params.put("missionInfoDetail", mMissionInfoDetail);
                params.put("token", getToken());
                // A local Gson with the same date pattern as the field is used here.
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String gpsjson = gson.toJson(params);
                try {
                    // The reply is ignored; a failed post is only printed, and the result dialog
                    // is already showing.
                    HttpUtile.getHtmlByPost(url, gpsjson);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
        mThread.start();
    }
}
