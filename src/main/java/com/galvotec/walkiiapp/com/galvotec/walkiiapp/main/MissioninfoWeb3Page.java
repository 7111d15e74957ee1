/*
 * Shows a mission page in a WebView next to a value computed by UnitTrans.getBMI from two numbers
 * the user picks, and saves those numbers back as a mission record. init builds two pickers and
 * starts API_GetMissionInfo, whose background thread posts a request and hands the reply to
 * mHandler_mission. The handler parses the reply into missionInfo, derives myH and myW by dividing
 * distance and calories by ten, builds the page URL, updates tv and decides whether btn is
 * enabled. Confirming a picker writes myW or myH and calls API_insertmissioninfodetail, which
 * posts both values times ten and, on success, fetches the record again so the same handler
 * refreshes the screen. The host activity must be a MissioninfoActivityBMI, which supplies the
 * mission, the account and the token.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.UnitTrans;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetailId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoId;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class MissioninfoWeb3Page extends Fragment {

    private TextView tv;
    private Button btn, btnupload;
    private WebView webview;
    ProgressBar bar;
    private MissioninfoActivityBMI main;
    private MyOptionsPickerView singlePicker_h, singlePicker_w;
    private ArrayList<Integer> H_items = new ArrayList<Integer>();
    private ArrayList<Integer> w_items = new ArrayList<Integer>();
    private ArrayList<String> w_items2 = new ArrayList<String>();
    /**
     * These are the values shown and uploaded. mHandler_mission sets them from the server record
     * (distance/10 and calories/10), and the pickers overwrite them; both stay 0 until the first
     * reply arrives.
     */
    private float myH = 0.0f, myW = 0.0f;
    /**
     * Finish time sent with the next upload; it is replaced by gmt_tool.setGMTdate(0) each time a
     * record is loaded.
     */
    private Date nowdate=new Date();
    /**
     * Last record parsed by mHandler_mission, or null when the server returned none.
     */
    private MissionInfo missionInfo=null;
    GMTTransfer gmt_tool = new GMTTransfer();
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException unless the host is a MissioninfoActivityBMI;
        // background threads later read main for the account, the token and the mission.
        main = (MissioninfoActivityBMI) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.webview3_sync, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // findview must run first, because the request started by init ends in mHandler_mission,
        // which writes to tv, btn and webview.
        findview();
        init();
    }

    private void init() {

        // Whole-number ranges are 20 to 299 for singlePicker_w and 130 to 299 for singlePicker_h;
        // w_items2 holds the tenths ".0" to ".9", used as the second column of both pickers.
        for (int i = 20; i < 300; i++) {
            w_items.add(i);
        }
        for (int i = 130; i < 300; i++) {
            H_items.add(i);
        }
        for (int i = 0; i < 10; i++) {
            w_items2.add("." + i);
        }
        singlePicker_w = new MyOptionsPickerView<>(getActivity());
        singlePicker_w.setPicker(w_items, w_items2, false);
        singlePicker_w.setTitle(" ");
        singlePicker_w.setCancelButtonText(R.string.btn_cancel);
        singlePicker_w.setSubmitButtonText(R.string.btn_confirm);
        singlePicker_w.setCyclic(false);
        //设置默认选中的三级项目
        singlePicker_w.setSelectOptions(0);
        //监听确定选择按钮
        singlePicker_w.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3) {
                //返回的分别是三个级别的选中位置
                int tx = w_items.get(options1);
                // Adds the tenths string, parsed as a float, to the whole part: options1 = 45 and
                // options2 = 3 give 65 + 0.3 = 65.3. This upload passes true, so no gap fields are
                // sent.
                myW = tx+Float.parseFloat(w_items2.get(options2));
                Log.d("DDW", "" + myW);
                API_insertmissioninfodetail(true);
            }
        });

        singlePicker_h = new MyOptionsPickerView<>(getActivity());
        singlePicker_h.setPicker(H_items, w_items2, false);

        singlePicker_h.setTitle(" ");
        singlePicker_h.setCancelButtonText(R.string.btn_cancel);
        singlePicker_h.setSubmitButtonText(R.string.btn_confirm);
        singlePicker_h.setCyclic(false);
        //设置默认选中的三级项目
        singlePicker_h.setSelectOptions(0);
        //监听确定选择按钮
        singlePicker_h.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3) {
                //返回的分别是三个级别的选中位置
                int w = H_items.get(options1);
                // Same derivation for myH: options1 = 40 gives 170, and options2 = 5 adds 0.5 for
                // 170.5. This upload passes false, which adds the gap fields to the request.
                myH =w+ Float.parseFloat(w_items2.get(options2));;
                API_insertmissioninfodetail(false);
            }
        });


        // Loads the current record so that the screen and the starting values come from the
        // server.
        API_GetMissionInfo(main.myMissionInfo.getMissionNo());

    }




    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    /**
     * Created when the fragment is constructed, so it is bound to that thread's Looper and
     * handleMessage runs there, where views may be touched. It expects a "response" string that is
     * either "null" or the mission JSON.
     */
    private Handler mHandler_mission = new Handler()
    {
        public void handleMessage(final Message msg)
        {
            super.handleMessage(msg);

            Bundle data = msg.getData();
            String response = data.getString("response");
            // The literal "null" is what API_GetMissionInfo sends when the request returns nothing
            // or the reply has no missionInfo field.
            if(response.equalsIgnoreCase("null"))
            {
                missionInfo = null;
            }else{

                try
                {


                    MissionInfo  r = gson.fromJson(response,MissionInfo.class);
                    missionInfo =r;
                    // Decides how the query string joins the note URL. A note ending in "&" gets
                    // "uid=" directly; otherwise it gets "&uid=" if it already contains "?", or
                    // "?uid=" if not. For example, a note "page?a=1" becomes "page?a=1&uid=…".
                    String url_last_char = main.myMissionInfo.getNote().endsWith("&") ? "&" : "";
                    String weburl="";
                    Calendar c = Calendar.getInstance();
                    // Reverses the times-ten scaling used by the upload: a stored distance of 1705
                    // gives myH = 170.5.
                    myH = r.getDistance()/10.0f;
                    myW = r.getCalories()/10.0f;
                    if(url_last_char.equalsIgnoreCase("&"))
                    {
                        weburl = main.myMissionInfo.getNote()+"uid="+main.getHost().getSerialNo()+"&msid="+main.myMissionInfo.getMissionNo()+"&token="+main.getToken()+"&status="+r.getStatus()+"&stage="+r.getStage()+"&dist="+r.getDistance()+ "&kcal="+r.getCalories()+"&dur="+r.getDuration()+"&group="+r.getGroupNo();

                    }else {
                        weburl = main.myMissionInfo.getNote()+(main.myMissionInfo.getNote().contains("?")?"&uid=":"?uid=")+main.getHost().getSerialNo()+"&msid="+main.myMissionInfo.getMissionNo()+"&token="+main.getToken()+"&status="+r.getStatus()+"&stage="+r.getStage()+"&dist="+r.getDistance()+ "&kcal="+r.getCalories()+"&dur="+r.getDuration()+"&group="+r.getGroupNo();

                    }
                    // btn is disabled before the steps below; if any of them throws, the catch
                    // leaves it disabled.
                    btn.setEnabled(false);
                    tv.setText(String.format("%.1f", new UnitTrans().getBMI(myH, myW)));
                    nowdate = gmt_tool.setGMTdate(0);
                    webview.loadUrl(weburl);
                    // btn stays disabled only when the record has a finish time on the same day as
                    // now (per gmt_tool.isSameDay) and a non-zero stage. With no finish time, a
                    // different day or stage 0, it is enabled.
                    if(missionInfo.getFinishTime() != null && gmt_tool.isSameDay(c,gmt_tool.showDateFromGMT(missionInfo.getFinishTime()))&&r.getStage()!=0)
                    {
                        btn.setEnabled(false);
                    }else
                    {
                        btn.setEnabled(true);
                    }


                }catch(Exception e)
                {
                    // Parse and view errors are only printed; missionInfo may already hold the new
                    // record by then.
                    System.out.println(e.getMessage());
                }
            }



        }
    };
    private void API_getSystemTime() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = getText(R.string.api_sys_time).toString();
                String postdata = "";
                try {
                    String result = HttpUtile.getHtmlByPost(url, postdata);
                    SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    JSONObject data = new JSONObject(result);// 讀取URL內容

                   String  mdate = data.getString("date");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Runs on its own thread and posts one MissionInfoDetail built from the current myH and myW.
     * When isAddnew is false, distGap, kcalGap and stepGap of 100 are added to the body. Only an
     * isSuccess of true triggers a reload; false leaves the screen as it is, and any exception
     * shows msg_upload_failed.
     */
    private void API_insertmissioninfodetail(final boolean isAddnew) {


        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();

                String url = getText(R.string.api_updateMissionInfoWalkii).toString();

                MissionInfoDetail missionInfoDetail = new MissionInfoDetail();
                MissionInfoDetailId missionInfoDetailId = new MissionInfoDetailId();
                missionInfoDetailId.setAccountSerialNo(main.getHost().getSerialNo());
                missionInfoDetailId.setMissionNo(main.myMissionInfo.getMissionNo());
                // Every upload sends sequence number 0 and duration 0; the mission and the account
                // come from the host activity.
                missionInfoDetailId.setSequenceNo(0);

                // Scales tenths to whole units: myW 65.3 is sent as calories 653.0 and myH 170.5
                // as distance 1705.0, which mHandler_mission later divides back by ten.
                missionInfoDetail.setCalories(myW*10.0f);
                missionInfoDetail.setDistance(myH*10.0f);
                missionInfoDetail.setDuration(0);
                missionInfoDetail.setFinishTime(nowdate);
                missionInfoDetail.setId(missionInfoDetailId);

                HashMap mhashMap = new HashMap();

                if(!isAddnew)
                {
                    mhashMap.put("distGap",100);
                    mhashMap.put("kcalGap",100);
                    mhashMap.put("stepGap",100);
                }

                mhashMap.put("token", main.getToken());
                mhashMap.put("missionInfoDetail", missionInfoDetail);
                String postdata = gson.toJson(mhashMap);
                try {


                    String result = HttpUtile.getHtmlByPost(url, postdata);
                    Log.d("DDW", result);
                    JSONObject resultObject = new JSONObject(result);// 讀取URL內容
                    boolean value = resultObject.getBoolean("isSuccess");
                    if(value)
                    {
                        // Reloading runs the handler again, which recomputes tv from the server's
                        // copy and rechecks btn.
                        API_GetMissionInfo(main.myMissionInfo.getMissionNo());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The Toast is posted to the UI thread because this catch runs on the worker
                    // thread.
                    main.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(main, R.string.msg_upload_failed, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Sends a MissionInfo that holds only its id (mission number and account serial number) under
     * "missionInfo". It forwards the reply's missionInfo field to mHandler_mission; an exception
     * sends no message, so the screen keeps its previous state.
     */
    private void API_GetMissionInfo(final int missionno) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();

                String url = getText(R.string.api_getmissioninfoByid).toString();
                MissionInfo missionInfo = new MissionInfo();
                MissionInfoId missionInfoId = new MissionInfoId();
                missionInfoId.setMissionNo(missionno);
                missionInfoId.setAccountSerialNo(main.getHost().getSerialNo());
                missionInfo.setId(missionInfoId);
                HashMap mhashMap = new HashMap();
                mhashMap.put("missionInfo",missionInfo);
                Gson gson= new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String postdata = gson.toJson(mhashMap);
                try {
                    String result = HttpUtile.getHtmlByPost(url, postdata);
                    if(result != null)// ok
                    {
                        JSONObject resultObject = new JSONObject(result);// 讀取URL內容
                        // optString yields "null" when the field is missing, which matches the
                        // handler's empty case.
                        String challenges_str= resultObject.optString("missionInfo", "null");
                        data.putString("response", challenges_str);
                    }else{ //error
                        data.putString("response", "null");
                    }

                    Message msg = new Message();
                    msg.setData(data);
                    mHandler_mission.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void findview() {
        tv = (TextView) getView().findViewById(R.id.tv);
        btn = (Button) getView().findViewById(R.id.btn);
        btnupload = (Button) getView().findViewById(R.id.btnupload);
        bar = (ProgressBar) getView().findViewById(R.id.myProgressBar);
        webview = (WebView) getView().findViewById(R.id.webview);
        WebSettings settings = webview.getSettings();
        // JavaScript is enabled for the mission page, and a plain WebViewClient keeps link
        // navigation inside this WebView instead of handing it to another app.
        settings.setJavaScriptEnabled(true);//支援JS
        settings.setUseWideViewPort(true); //讓網頁符合手機畫面
        settings.setLoadWithOverviewMode(true);//讓網頁符合手機畫面
        webview.setWebViewClient(new WebViewClient());
        webview.setWebChromeClient(new WebChromeClient(){

            // The bar is hidden at 100 and shown again with the current value for any lower
            // progress, so it reappears for each new load.
            public void onProgressChanged(WebView view, int progress) {
                //加载进度变化
                if (progress == 100) {
                    bar.setVisibility(View.INVISIBLE);
                } else {
                    if (View.INVISIBLE == bar.getVisibility()) {
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(progress);
                }
                super.onProgressChanged(view, progress);
            }
        });

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // btn can only be pressed after mHandler_mission enables it, which happens after
                // init has created singlePicker_w.
                singlePicker_w.show();

            }
        });
        btnupload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Dialog_upload_selector();

            }
        });

        // btn starts disabled until the first record has been loaded and checked.
        btn.setEnabled(false);
    }

    private void show_info(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }



    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Builds a dialog from dialog_uploadselect with btn2 hidden: btn closes the dialog, and btn3
     * opens singlePicker_h and closes the dialog.
     */
    private void Dialog_upload_selector() {


        final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect);


        Button btn = (Button) dialog.findViewById(R.id.btn) ;
        Button btn2 = (Button) dialog.findViewById(R.id.btn2) ;
        Button btn3 = (Button) dialog.findViewById(R.id.btn3) ;
        Button btncheerup = (Button) dialog.findViewById(R.id.btncheerup) ;
        btn2.setVisibility(View.GONE);
        btn3.setText("編輯身高");



        btn .setText(R.string.btn_cancel);
        btn .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();

            }
        });
        btn3 .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                singlePicker_h.show();
                dialog.cancel();
            }
        });

        dialog.show();

    }

}
