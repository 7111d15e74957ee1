/*
 * A fragment of the pose-detection mission screen that shows the mission's web page in a WebView
 * and launches camera-based pose challenges. The host activity supplies myMissionInfo, the host
 * serial number and the token, which feed every request and intent. init starts two service calls
 * whose replies arrive on two Handlers. mHandler_gettargetlist fills postAtive and
 * excutionTimesSetting, which the pose menus and the combo builder read. mHandler builds the page
 * URL and decides whether the challenge button works. A picked pose passes through a demo/start
 * dialog and a version dialog, then reaches a camera activity with calories, type and target in
 * the extras.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.gym;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.dataservice.MissionDataService;
import com.galvotec.walkiiapp.com.dataservice.MissioninfoDataService;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.SystemDateControl;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.CouponActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.step.MissioninfoRankingPage;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MissioninfoActivityPoseDetectionWebtab extends Fragment {


    /**
     * Challenge button. The target-list handler makes it clickable, and mHandler gives it a click
     * listener only while the mission is running.
     */
    private Button btn;
    /**
     * Host activity cast in onAttach. It is the source of myMissionInfo, the host serial number
     * and the token used below.
     */
    private MissioninfoActivityPoseDetection main;
    private TextView index, tv, tv2;
    private Button btnFunc;
    private WebView webview;

    /**
     * Ten flags, indexed by pose type. True means the pose is offered in the full pose list and in
     * the combo builder.
     */
    private ArrayList<Boolean> postAtive = new ArrayList<Boolean>();
    /**
     * Target count per pose type, parallel to postAtive. Each defaults to 20 and is replaced by
     * the param of the matching mission detail.
     */
    private ArrayList<Integer> excutionTimesSetting = new ArrayList<Integer>();
    /**
     * Pose types 0 to 9. They index POSE_KCAL, POSE_NAME_RES, postAtive, excutionTimesSetting and
     * the demo id table, so all five must keep the same order.
     */
    public static int POSE_TYPE_SQUAT = 0;
    public static int POSE_TYPE_SkaterHops = 1;
    public static int POSE_TYPE_StandingObliqueCrunches = 2;
    public static int POSE_TYPE_BOXING = 3;
    public static int POSE_TYPE_JUMPINGJACK = 4;
    public static int POSE_TYPE_Burpees = 5;
    public static int POSE_TYPE_Windmill = 6;
    public static int POSE_TYPE_Fly = 7;
    public static int POSE_TYPE_lungSquat = 8;
    public static int POSE_TYPE_kneekick = 9;

    /**
     * Calories per pose type. The combo path reads this array, but the single-pose menus pass the
     * same values as literals, so a change here must be made in both places.
     */
    private final double[] POSE_KCAL = {
        0.42,   // squat
        0.5,    // skater hops
        0.15,   // standing oblique crunches
        0.2,    // boxing
        0.6,    // jumping jack
        1.5,    // Burpees
        0.3,    // Windmill
        0.1,    // Fly
        0.35,   // lungSquat
        0.34    // kneekick
    };

    /**
     * Display name resource per pose type, read through poseName.
     */
    private final int[] POSE_NAME_RES = {
        R.string.pd_squat,
        R.string.pd_SkaterHops,
        R.string.pd_StandingObliqueCrunches,
        R.string.pd_boxing,
        R.string.pd_jumpingjack,
        R.string.pd_Burpees,
        R.string.pd_Windmill,
        R.string.pd_Fly,
        R.string.pd_lungSquat,
        R.string.pd_kneekick
    };

    /**
     * Pose types picked for a combo, in order. -1 marks a random slot that startCombo resolves
     * later.
     */
    private ArrayList<Integer> comboBuilder = new ArrayList<Integer>();

    /**
     * Its api_getSystiem is called on each resume. Its sysDate is compared with the device date
     * before a challenge may start.
     */
    private SystemDateControl mSystemDateControl = new SystemDateControl();

    /**
     * Mission details from the server. Dialog_Exercise_selector2 reads it by list position; the
     * target-list handler maps it by category.
     */
    private List<MissionDetail> pose_target_list = new ArrayList<MissionDetail>();
    private MissioninfoDataService missionInfoDataService = new MissioninfoDataService();
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    ProgressBar mProgressbar;

    private MissionDataService missionDataService = new MissionDataService();
    /**
     * Last parsed mission status, or null after a "null" reply. It is serialized for the ranking
     * page.
     */
    private com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo missionInfo = null;
    GMTTransfer gmt_tool = new GMTTransfer();
    /**
     * Shared parser and serializer. Its date format applies to both the mission info it reads and
     * the JSON it puts in intents.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the fragment is attached to any other activity, since every
        // later step relies on main.
        main = (MissioninfoActivityPoseDetection) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.webview4_sync, container, false);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // findview must run before init, because init touches btn and getActivity; both need the
        // view that onCreateView inflated.
        findview();
        init();
    }

    private void init() {
        // The reply to this call is not handled in this fragment.
        missionDataService.API_ConfirmPostAndWordsLimite(main.myMissionInfo.getMissionNo(), getActivity());
        // The reply goes to mHandler_gettargetlist, which rebuilds the pose flags and targets and
        // then makes btn clickable.
        MissionDetail.API_GetMissionDetail(main.myMissionInfo.getMissionNo(), getActivity(), mHandler_gettargetlist);
        // Keeps the button dead until the target list has arrived.
        btn.setClickable(false);

        // Exactly ten entries, one per pose type, so later set and get calls on indexes 0 to 9
        // stay in range. All start true, so if the detail reply is "null" or fails to parse, every
        // pose stays offered.
        postAtive.add(true);
        postAtive.add(true);
        postAtive.add(true);
        postAtive.add(true);
        postAtive.add(true);
        postAtive.add(true);
        postAtive.add(true);
        postAtive.add(true);
        postAtive.add(true);
        postAtive.add(true);

        // Default target of 20 for each of the ten poses. It is used when the server lists no
        // detail for a category.
        excutionTimesSetting.add(20);
        excutionTimesSetting.add(20);
        excutionTimesSetting.add(20);
        excutionTimesSetting.add(20);
        excutionTimesSetting.add(20);
        excutionTimesSetting.add(20);
        excutionTimesSetting.add(20);
        excutionTimesSetting.add(20);
        excutionTimesSetting.add(20);
        excutionTimesSetting.add(20);

        // Three cases. If both permissions are missing, both are requested with code 100. If only
        // the camera is missing, the settings dialog opens and the camera is requested twice. If
        // only storage is missing, storage alone is requested. When both are granted, nothing
        // happens.
        boolean cameraGranted = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean storageGranted = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        //if no permission request permission
        if (!cameraGranted && !storageGranted) {
            String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            requestPermissions(perms, 100);
        } else if (!cameraGranted) {
            // With only the camera missing, the request goes once through the activity with code 1
            // and once through the fragment with code 100, alongside the settings dialog.
            String[] perms = {Manifest.permission.CAMERA};
            DialogCameraSetting();
            ActivityCompat.requestPermissions(getActivity(), perms, 1);
            requestPermissions(perms, 100);
        } else if (!storageGranted) {
            String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            requestPermissions(perms, 100);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches mission status on every resume, so the page URL and the button state follow
        // progress made in the camera screens. The reply lands in mHandler.
        MissioninfoDataService.API_GetMissionInfo(main.myMissionInfo.getMissionNo(), main.getHost().getSerialNo(), getActivity(), mHandler);
        // Refreshes the server date that the challenge click compares with the device date.
        mSystemDateControl.api_getSystiem();
    }

    private void show_info(String info) {
        Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
    }

    private void findview() {
        // btnSetting and btnFunc both look up R.id.btnsetting. The view is hidden here and made
        // visible again further down with the menu listener, so it ends up shown.
        Button btnSetting = (Button) getView().findViewById(R.id.btnsetting);
        btnSetting.setVisibility(View.GONE);

        mProgressbar = (ProgressBar) getView().findViewById(R.id.myProgressBar);
        btn = (Button) getView().findViewById(R.id.btn);
        btnFunc = (Button) getView().findViewById(R.id.btnsetting);
        tv = (TextView) getView().findViewById(R.id.tv);
        tv2 = (TextView) getView().findViewById(R.id.tv2);
        tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/trade.ttf"));
        index = (TextView) getView().findViewById(R.id.index);
        index.setText(R.string.label_challenges_count);
        btn.setText(R.string.btn_challenge);
        btn.setClickable(false);
        // tv stays hidden, and mHandler later sets it INVISIBLE as well, so the stage text it
        // receives is never shown.
        tv.setVisibility(View.GONE);

        webview = (WebView) getView().findViewById(R.id.webview);
        WebSettings settings = webview.getSettings();
        settings.setTextZoom(100);
        // JavaScript must be on for the page to reach the "android" bridge registered below.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to another app.
        webview.setWebViewClient(new WebViewClient());
        // Exposes WebAppInterface to page scripts as "android". Only methods annotated with
        // JavascriptInterface can be called from the page.
        webview.addJavascriptInterface(new WebAppInterface(), "android");

        webview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // At 100 the bar is hidden. Below that it is shown again if hidden and moved to
                // the new value, so a later page load brings it back.
                if (progress == 100) {
                    mProgressbar.setVisibility(View.INVISIBLE);
                } else {
                    if (View.INVISIBLE == mProgressbar.getVisibility()) {
                        mProgressbar.setVisibility(View.VISIBLE);
                    }
                    mProgressbar.setProgress(progress);
                }
                super.onProgressChanged(view, progress);
            }
        });

        btnFunc.setVisibility(View.VISIBLE);
        btnFunc.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Dialog_selector();
            }
        });
    }

    private void Dialog_selector() {
        // Function menu built on the seven-button dialog_uploadselect3 layout. Four buttons are
        // used (history, personal rank, mission rules, demonstration page) and the other three are
        // hidden.
        final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect3);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(R.string.label_func);
        TextView cont = (TextView) dialog.findViewById(R.id.cont);
        cont.setText(R.string.label_func_list);
        Button btn1 = (Button) dialog.findViewById(R.id.btn1);
        Button btn2 = (Button) dialog.findViewById(R.id.btn2);
        Button btn3 = (Button) dialog.findViewById(R.id.btn3);
        Button btn4 = (Button) dialog.findViewById(R.id.btn4);
        Button btn5 = (Button) dialog.findViewById(R.id.btn5);
        Button btn6 = (Button) dialog.findViewById(R.id.btn6);
        Button btn7 = (Button) dialog.findViewById(R.id.btn7);
        btn1.setText(R.string.label_my_record);
        btn3.setText(R.string.btn_missionintro);
        btn2.setText(R.string.label_person_rank);
        btn4.setText(R.string.lebel_demonstration); //demo
        btn1.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Mission.toNewWebviewHistory(getActivity(), main.myMissionInfo);
                dialog.cancel();
            }
        });
        btn2.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                tomyRank();
                dialog.cancel();
            }
        });
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mission's rule field is opened as a URL in WebViewOnlyActivity.
                toWebView(main.myMissionInfo.getRule());
                dialog.cancel();
            }
        });
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The demonstration button always opens this fixed page, whatever the mission.
                toWebView("https://www.app-events.example/events/55/event_pages/355/");
                dialog.cancel();
            }
        });
        btn5.setVisibility(View.GONE);
        btn6.setVisibility(View.GONE);
        btn7.setVisibility(View.GONE);
        dialog.show();
    }

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo mission_info = null;
            String responseData = msg.getData().getString("response");
            // A literal "null" reply clears missionInfo and leaves the page, the button and the
            // labels as they were.
            if (responseData.equalsIgnoreCase("null")) {
                missionInfo = null;
            } else {
                //take the data
                try {
                    // The parsed status is kept in missionInfo for the ranking page and also
                    // supplies the query values below.
                    mission_info = gson.fromJson(responseData, com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo.class);
                    missionInfo = mission_info;
                    String append = "";
                    // When the note ends with "&", the query string is already open, so only
                    // "uid=" is appended; a note with a query string gets "&uid=", otherwise
                    // "?uid=" starts one. For example, a note ending "?a=1&" becomes
                    // "?a=1&uid=<serial>". An empty or null note throws here, and the catch below
                    // swallows it, so no page loads and the button keeps its previous state.
                    if (main.myMissionInfo.getNote().endsWith("&")) {
                        append = "uid=";
                    } else if (main.myMissionInfo.getNote().contains("?")) {
                        append = "&uid=";
                    } else {
                        append = "?uid=";
                    }

                    // For a note "page" with no '?', the result is
                    // "page?uid=S&msid=M&token=T&status=…&lng=L", where S is the host serial
                    // number and L comes from getLanguageEnv. The values are joined as plain text
                    // with no URL encoding.
                    String Url_buttom = main.myMissionInfo.getNote()
                            + append + main.getHost().getSerialNo()
                            + "&msid=" + main.myMissionInfo.getMissionNo()
                            + "&token=" + main.getToken()
                            + "&status=" + mission_info.getStatus()
                            + "&stage=" + mission_info.getStage()
                            + "&dist=" + mission_info.getDistance()
                            + "&kcal=" + mission_info.getCalories()
                            + "&score=" + mission_info.getScore()
                            + "&dur=" + mission_info.getDuration()
                            + "&group=" + mission_info.getGroupNo()
                            + "&lng=" + getLanguageEnv();

                    Calendar.getInstance();
                    webview.loadUrl(Url_buttom);

                    // tv and index are hidden right after being set, so the stage does not appear
                    // on screen.
                    tv.setText(mission_info.getStage() + "");
                    tv.setVisibility(View.INVISIBLE);
                    index.setVisibility(View.INVISIBLE);


                    // The checks run in order and the first match wins: ended by date, not yet
                    // started by date, finished by the user, otherwise active. Each of the first
                    // three hides the button and shows a message in tv2.
                    if (main.myMissionInfo.isEnd(gmt_tool.setGMTdate(0))) {//已結束
                        btn.setVisibility(View.GONE);
                        tv2.setText(R.string.title_mission_completed);
                        tv2.setVisibility(View.VISIBLE);

                        btn.setClickable(false);
                    } else if (main.myMissionInfo.isPrepare(gmt_tool.setGMTdate(0))) {//還沒開始
                        btn.setVisibility(View.GONE);
                        tv2.setVisibility(View.VISIBLE);
                        tv2.setText(R.string.index_unstart);
                        btn.setClickable(false);
                    } else if (main.myMissionInfo.isMissionFinished()) {
                        btn.setVisibility(View.GONE);
                        tv2.setVisibility(View.VISIBLE);
                        tv2.setText(R.string.title_mission_completed);
                        btn.setClickable(false);
                    } else {
                        btn.setVisibility(View.VISIBLE);
                        btn.setClickable(true);
                        btn.setText(R.string.btn_challenge);
                        // A new listener replaces the old one on each status reply, so one click
                        // always runs one check.
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                // A challenge starts only when the server date is known and falls
                                // on the same day as the device date. Otherwise it shows "time
                                // err". Type 72 and 78 open the full pose list, type 86 opens the
                                // four-pose menu, and any other type does nothing.
                                if (mSystemDateControl.sysDate != null && gmt_tool.isSameDay(gmt_tool.showDateFromGMT(gmt_tool.setGMTdate(0)), gmt_tool.showDateFromGMT(mSystemDateControl.sysDate))) {
                                    if (main.myMissionInfo.getType() == 72) {
                                        Dialog_Exercise_selector3();
                                    }
                                    if (main.myMissionInfo.getType() == 86) {
                                        Dialog_Exercise_selector2();
                                    }
                                    if (main.myMissionInfo.getType() == 78) {
                                        Dialog_Exercise_selector3();
                                    }
                                } else {
                                    show_info("time err");
                                }
                            }
                        });
                        btn.setTextColor(Color.WHITE);
                    }
                } catch (
                        Exception e) {
                    // Any parse or URL-building exception is only printed. The button keeps
                    // whatever state and listener it had.
                    System.out.println(e.getMessage());
                }
            }
        }
    };
    private Handler mHandler_gettargetlist = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String responseData = msg.getData().getString("response");
            if (responseData.equalsIgnoreCase("null")) {
                // A "null" reply empties the list but leaves postAtive and excutionTimesSetting as
                // they were, all true and 20 by default.
                pose_target_list = new ArrayList<MissionDetail>();
            } else {
                //take the data
                try {
                    pose_target_list = new ArrayList<MissionDetail>();
                    Type listType = new TypeToken<List<MissionDetail>>() {
                    }.getType();
                    pose_target_list = gson.fromJson(responseData, listType);
                    // All ten flags are cleared first, so only categories named in the reply are
                    // offered. If fromJson throws, this loop never runs and the defaults stay.
                    for (int i = 0; i < 10; i++) postAtive.set(i, false);
                    for (int i = 0; i < pose_target_list.size(); i++) {
                        // Categories are 1-based strings. For example, "3" gives index 2, so
                        // standing oblique crunches is enabled with that detail's param as its
                        // target. Values outside 1 to 10 are skipped. For a repeated category, the
                        // last param wins. A non-numeric category throws and stops the loop,
                        // leaving the flags set so far.
                        int category = Integer.parseInt(pose_target_list.get(i).id.category) - 1;
                        if (category >= 0 && category <= 9) {
                            postAtive.set(category, true);
                            excutionTimesSetting.set(category, pose_target_list.get(i).param);
                        }
                    }
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
            // Runs after success, a "null" reply or a failed parse alike, so the button always
            // becomes clickable once this reply arrives.
            btn.setClickable(true);
        }
    };

    /**
     * Fixed four-pose menu for mission type 86. It ignores postAtive, so all four poses always
     * show.
     */
    private void Dialog_Exercise_selector2() {
        final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect3);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(R.string.titel_choose_pose);
        TextView cont = (TextView) dialog.findViewById(R.id.cont);
        cont.setText(R.string.cont_choose_pose);
        Button btn1 = (Button) dialog.findViewById(R.id.btn1);
        Button btn2 = (Button) dialog.findViewById(R.id.btn2);
        Button btn3 = (Button) dialog.findViewById(R.id.btn3);
        Button btn4 = (Button) dialog.findViewById(R.id.btn4);
        Button btn5 = (Button) dialog.findViewById(R.id.btn5);
        Button btn6 = (Button) dialog.findViewById(R.id.btn6);
        Button btn7 = (Button) dialog.findViewById(R.id.btn7);
        btn5.setVisibility(View.GONE);
        btn6.setVisibility(View.GONE);
        btn7.setVisibility(View.GONE);

        // The calorie literals passed below equal the POSE_KCAL entries for these types, and the
        // fallback target 20 equals the default in excutionTimesSetting.
        btn1.setText(R.string.pd_SkaterHops);
        btn2.setText(R.string.pd_boxing);
        btn3.setText(R.string.pd_jumpingjack);
        btn4.setText(R.string.pd_Burpees);

        btn1.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // This dialog checks that the list holds each position before reading positions 0..3
                // of the server list, in list order rather than by category.
                if (pose_target_list.size() != 0) {
                    DialogDemo(0.5, POSE_TYPE_SkaterHops, pose_target_list.get(0).param);
                } else {
                    DialogDemo(0.5, POSE_TYPE_SkaterHops, 20);
                }
                dialog.cancel();
            }
        });
        btn2.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (pose_target_list.size() > 1) {
                    DialogDemo(0.2, POSE_TYPE_BOXING, pose_target_list.get(1).param);
                } else {
                    DialogDemo(0.2, POSE_TYPE_BOXING, 20);
                }
                dialog.cancel();
            }
        });
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pose_target_list.size() > 2) {
                    DialogDemo(0.6, POSE_TYPE_JUMPINGJACK, pose_target_list.get(2).param);
                } else {
                    DialogDemo(0.6, POSE_TYPE_JUMPINGJACK, 20);
                }
                dialog.cancel();
            }
        });
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pose_target_list.size() > 3) {
                    DialogDemo(1.5, POSE_TYPE_Burpees, pose_target_list.get(3).param);
                } else {
                    DialogDemo(1.5, POSE_TYPE_Burpees, 20);
                }
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Full pose list for mission types 72 and 78. It shows one button per pose type and adds a
     * combo entry when the layout provides one.
     */
    private void Dialog_Exercise_selector3() {
        final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_poselist);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(R.string.titel_choose_pose);
        TextView cont = (TextView) dialog.findViewById(R.id.cont);
        cont.setText(R.string.cont_choose_pose);
        Button btn1 = (Button) dialog.findViewById(R.id.btn1);
        Button btn2 = (Button) dialog.findViewById(R.id.btn2);
        Button btn3 = (Button) dialog.findViewById(R.id.btn3);
        Button btn4 = (Button) dialog.findViewById(R.id.btn4);
        Button btn5 = (Button) dialog.findViewById(R.id.btn5);
        Button btn6 = (Button) dialog.findViewById(R.id.btn6);
        Button btn7 = (Button) dialog.findViewById(R.id.btn7);
        Button btn8 = (Button) dialog.findViewById(R.id.btn8);
        Button btn9 = (Button) dialog.findViewById(R.id.btn9);
        Button btn10 = (Button) dialog.findViewById(R.id.btn10);
        Button btnCombo = (Button) dialog.findViewById(R.id.btnCombo);

        // If dialog_poselist has no btnCombo, the combo option is simply not offered.
        if (btnCombo != null) {
            btnCombo.setText(R.string.combo_free);
            btnCombo.setOnClickListener(v -> {
                dialog.cancel();
                startComboBuilder();
            });
        }

        btn1.setText(R.string.pd_squat);
        btn2.setText(R.string.pd_SkaterHops);
        btn3.setText(R.string.pd_StandingObliqueCrunches);
        btn4.setText(R.string.pd_boxing);
        btn5.setText(R.string.pd_jumpingjack);
        btn6.setText(R.string.pd_Burpees);
        btn7.setText(R.string.pd_Windmill);
        btn8.setText(R.string.pd_Fly);
        btn9.setText(R.string.pd_lungSquat);
        btn10.setText(R.string.pd_kneekick);

        // Poses whose flag is false are hidden. If all ten are false, only the combo entry, when
        // present, remains.
        if (!postAtive.get(0)) btn1.setVisibility(View.GONE);
        if (!postAtive.get(1)) btn2.setVisibility(View.GONE);
        if (!postAtive.get(2)) btn3.setVisibility(View.GONE);
        if (!postAtive.get(3)) btn4.setVisibility(View.GONE);
        if (!postAtive.get(4)) btn5.setVisibility(View.GONE);
        if (!postAtive.get(5)) btn6.setVisibility(View.GONE);
        if (!postAtive.get(6)) btn7.setVisibility(View.GONE);
        if (!postAtive.get(7)) btn8.setVisibility(View.GONE);
        if (!postAtive.get(8)) btn9.setVisibility(View.GONE);
        if (!postAtive.get(9)) btn10.setVisibility(View.GONE);

        btn1.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Each button passes its pose's calorie literal (equal to POSE_KCAL at the same
                // index) and the target stored at the same index in excutionTimesSetting.
                DialogDemo(0.42, POSE_TYPE_SQUAT, excutionTimesSetting.get(0));
                dialog.cancel();
            }
        });
        btn2.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DialogDemo(0.5, POSE_TYPE_SkaterHops, excutionTimesSetting.get(1));
                dialog.cancel();
            }
        });
        btn3.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DialogDemo(0.15, POSE_TYPE_StandingObliqueCrunches, excutionTimesSetting.get(2));
                dialog.cancel();
            }
        });
        btn4.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DialogDemo(0.2, POSE_TYPE_BOXING, excutionTimesSetting.get(3));
                dialog.cancel();
            }
        });
        btn5.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DialogDemo(0.6, POSE_TYPE_JUMPINGJACK, excutionTimesSetting.get(4));
                dialog.cancel();
            }
        });
        btn6.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DialogDemo(1.5, POSE_TYPE_Burpees, excutionTimesSetting.get(5));
                dialog.cancel();
            }
        });
        btn7.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DialogDemo(0.3, POSE_TYPE_Windmill, excutionTimesSetting.get(6));
                dialog.cancel();
            }
        });
        btn8.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DialogDemo(0.1, POSE_TYPE_Fly, excutionTimesSetting.get(7));
                dialog.cancel();
            }
        });
        btn9.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DialogDemo(0.35, POSE_TYPE_lungSquat, excutionTimesSetting.get(8));
                dialog.cancel();
            }
        });
        btn10.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DialogDemo(0.34, POSE_TYPE_kneekick, excutionTimesSetting.get(9));
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Second step for a single pose. "Demo" opens the demo page for the type. "Start" moves to the
     * version choice, carrying kcal, type and target unchanged.
     */
    private void DialogDemo(final double kcal, final int type, final int target) {
        final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_select_tool);
        Button btn1 = (Button) dialog.findViewById(R.id.button1);
        Button btn2 = (Button) dialog.findViewById(R.id.button2);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(R.string.tips_challengenow);
        btn1.setText(R.string.btn_demo);
        btn2.setText(R.string.btn_start);
        btn1.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                toWebViewDemo(type);
                dialog.cancel();
            }
        });

        btn2.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DialogPoseVersion(kcal, type, target);
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Version choice for a single pose. The first button (old version) leads to Camera2Activity
     * and the second (new version) to Camera3Activity, both with the same extras.
     */
    private void DialogPoseVersion(final double kcal, final int type, final int target) {
        final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_select_tool);
        Button btn1 = (Button) dialog.findViewById(R.id.button1);
        Button btn2 = (Button) dialog.findViewById(R.id.button2);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText("選擇版本挑戰");
        btn1.setText("舊版本");
        btn2.setText("新版本");
        btn1.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                toPDexcutionOld(kcal, type, target);
                dialog.cancel();
            }
        });
        btn2.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                toPDexcutionNew(kcal, type, target);
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Shown when only the camera permission is missing. One button closes it; the other opens this
     * app's detail page in system settings.
     */
    private void DialogCameraSetting() {
        final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_select_tool);
        Button btn1 = (Button) dialog.findViewById(R.id.button1);
        Button btn2 = (Button) dialog.findViewById(R.id.button2);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText("未取得相機權限，請開啟權限");
        btn1.setText("下次再說");
        btn2.setText("前往設定");
        btn1.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.cancel();
            }
        });
        btn2.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getActivity().getPackageName()));
                startActivity(intent);
                dialog.cancel();
            }
        });
        dialog.show();
    }

    //language 0 = zh  , 1 = other
    private int getLanguageEnv() {
        // Every zh locale returns 0 whatever its country, so zh-CN, zh-TW and zh-HK all give 0,
        // and en-US gives 1. The value is sent as the lng query parameter.
        Locale l = Locale.getDefault();
        String language = l.getLanguage();
        String country = l.getCountry().toLowerCase();

        if ("zh".equals(language)) {
            if ("cn".equals(country)) {
                return 0;
            } else if ("tw".equals(country)) {
                return 0;
            }
            return 0;
        }
        return 1;
    }

    private void tomyRank() {
        // data2 becomes the JSON text "null" when no status has been parsed yet.
        String data = gson.toJson(main.myMissionInfo);
        String data2 = gson.toJson(missionInfo);
        Intent intent = new Intent();
        Bundle mBundle = new Bundle();
        mBundle.putString("data", data);
        mBundle.putString("data2", data2);
        intent.putExtras(mBundle);
        intent.setClass(getActivity(), MissioninfoRankingPage.class);
        startActivity(intent);
    }

    private void toWebViewDemo(int type) {
        // Ten video ids indexed by pose type, in the same order as the POSE_TYPE constants. A type
        // outside 0 to 9 would throw ArrayIndexOutOfBoundsException; every caller passes one of
        // the constants.
        String[] ytLink = {
                "22iVRa3nSF8",
                "ujlxcdsueH8",
                "JEbxyfT1xPI",
                "mWUaWFw0kJ0",
                "H54xMhjzpGw",
                "aPoGudsG1zg",
                "vsNjQ_apjVI",
                "vbd5-xghcXg",
                "RsHVQHPLaHM",
                "jDoNPSTb1VY"
        };

        Intent intent = new Intent();
        Bundle mBundle = new Bundle();
        mBundle.putString("url", "https://www.app-media.example/test/func/yt_player.html?yt=" + ytLink[type]);
        intent.putExtras(mBundle);
        intent.setClass(getActivity(), WebViewOnlyActivity.class);
        startActivity(intent);
    }

    private void toWebView(String url) {
        Intent intent = new Intent();
        Bundle mBundle = new Bundle();
        // WebViewOnlyActivity receives the URL as given under the "url" key.
        mBundle.putString("url", url);
        intent.putExtras(mBundle);
        intent.setClass(getActivity(), WebViewOnlyActivity.class);
        startActivity(intent);
    }

    private void toPDexcution(double kcal, int type, int target) {
        String data = gson.toJson(main.myMissionInfo);
        Intent intent = new Intent();
        Bundle mBundle = new Bundle();
        mBundle.putDouble("kcal", kcal);
        mBundle.putInt("type", type);
        mBundle.putInt("target", target);
        mBundle.putString("data", data);
        intent.putExtras(mBundle);
        intent.setClass(getActivity(), CameraActivity.class);
        startActivity(intent);
    }

    /**
     * Same extras and keys as toPDexcutionNew; only the target activity differs.
     */
    private void toPDexcutionOld(double kcal, int type, int target) {
        String data = gson.toJson(main.myMissionInfo);
        Intent intent = new Intent();
        Bundle mBundle = new Bundle();
        mBundle.putDouble("kcal", kcal);
        mBundle.putInt("type", type);
        mBundle.putInt("target", target);
        mBundle.putString("data", data);
        intent.putExtras(mBundle);
        intent.setClass(getActivity(), Camera2Activity.class);
        startActivity(intent);
    }

    private String poseName(int type) {
        // Types outside 0 to 9 get the random label. The combo builder also checks for -1 itself
        // before calling this.
        if (type >= 0 && type <= 9) return getString(POSE_NAME_RES[type]);
        return getString(R.string.combo_random_name);
    }

    private void startComboBuilder() {
        // A fresh list each time, so picks from a cancelled combo are dropped.
        comboBuilder = new ArrayList<Integer>();
        Dialog_ComboBuilder();
    }

    /**
     * 組合挑戰選單，與 Dialog_Exercise_selector3 雷同，多了「隨機」按鈕，
     * 點一個動作就把 type 加入 comboBuilder，到 5 個自動開始 camera3。
     */
    private void Dialog_ComboBuilder() {
        // After each pick, this dialog is closed and built again rather than updated. It therefore
        // always opens with between 0 and 4 picks, because the fifth pick starts the combo
        // instead.
        final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_combo_builder);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView cont = (TextView) dialog.findViewById(R.id.cont);
        LinearLayout container = (LinearLayout) dialog.findViewById(R.id.combo_container);

        int n = comboBuilder.size();
        // The title shows how many poses are picked so far.
        title.setText(getString(R.string.combo_pick_title, n));

        // For example, picks [0, -1, 3] are listed as squat, the random label and boxing, joined
        // by the ideographic comma.
        StringBuilder sb = new StringBuilder(getString(R.string.combo_current));
        for (int i = 0; i < comboBuilder.size(); i++) {
            int t = comboBuilder.get(i);
            sb.append(t < 0 ? getString(R.string.combo_random_name) : poseName(t));
            if (i < comboBuilder.size() - 1) sb.append("、");
        }
        cont.setText(sb.toString());

        boolean anyActive = false;
        for (int i = 0; i < 10; i++) {
            if (postAtive.get(i)) {
                anyActive = true;
                break;
            }
        }

        // Random is offered only while fewer than five are picked and at least one pose is active,
        // so startCombo normally has a pose to draw from.
        if (n < 5 && anyActive) {
            addComboButton(container, getString(R.string.combo_random), v -> {
                comboBuilder.add(-1);
                dialog.cancel();
                if (comboBuilder.size() == 5) {
                    startCombo();
                } else {
                    Dialog_ComboBuilder();
                }
            });
        }

        // Starting early needs at least two picks, matching the two-item minimum in startCombo.
        if (n >= 2) {
            addComboButton(container, getString(R.string.combo_start, n), v -> {
                dialog.cancel();
                startCombo();
            });
        }

        for (int i = 0; i < 10; i++) {
            if (!postAtive.get(i)) continue;
            // A copy of i is captured so each lambda adds its own pose type.
            int type = i;
            addComboButton(container, poseName(i), v -> {
                comboBuilder.add(type);
                dialog.cancel();
                if (comboBuilder.size() == 5) {
                    startCombo();
                } else {
                    Dialog_ComboBuilder();
                }
            });
        }

        // Cancel only closes the dialog. The picks stay until startComboBuilder resets them.
        addComboButton(container, getString(R.string.btn_cancel), v -> dialog.cancel());

        dialog.show();
    }

    private void addComboButton(LinearLayout container, String label, View.OnClickListener listener) {
        // Sizes are in dp, converted to pixels. At density 2.0, the button is 400 by 80 px with a
        // 16 px top margin.
        float scale = getResources().getDisplayMetrics().density;
        Button btn = new Button(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (int) (200 * scale), (int) (40 * scale));
        params.topMargin = (int) (8 * scale);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        btn.setLayoutParams(params);
        btn.setBackgroundResource(R.drawable.btn_select);
        btn.setTextColor(getResources().getColor(R.color.colorPrimary));
        btn.setText(label);
        btn.setAllCaps(false);
        btn.setOnClickListener(listener);
        container.addView(btn);
    }

    private void startCombo() {
        // Only active poses can fill random slots.
        ArrayList<Integer> activePool = new ArrayList<Integer>();
        for (int i = 0; i < 10; i++) {
            if (postAtive.get(i)) activePool.add(i);
        }
        java.util.Random rng = new java.util.Random();

        ArrayList<ComboItem> items = new ArrayList<ComboItem>();
        // Each random slot is drawn independently, so repeats are possible. With picks [3, -1, -1]
        // and active poses {0, 3, 4}, the result might be [3, 0, 3]. If no pose is active, a
        // random slot falls back to squat. Each item takes its target and calories from the tables
        // at the resolved index.
        for (int t : comboBuilder) {
            int resolved = t;
            if (resolved < 0) {
                if (activePool.isEmpty()) {
                    resolved = 0;
                } else {
                    resolved = activePool.get(rng.nextInt(activePool.size()));
                }
            }
            items.add(new ComboItem(resolved, excutionTimesSetting.get(resolved),
                    POSE_KCAL[resolved]));
        }

        // Fewer than two items launches nothing, with no message.
        if (items.size() < 2) return;
        toPDexcutionCombo(items);
    }

    private void toPDexcutionCombo(ArrayList<ComboItem> combo) {
        String comboJson = gson.toJson(combo);
        String data = gson.toJson(main.myMissionInfo);
        // The first item's calories, type and target also go in the single-pose keys, so the
        // receiver finds the same keys as in the single-pose launch alongside the full "combo"
        // list and mode "combo".
        ComboItem first = combo.get(0);
        Intent intent = new Intent();
        Bundle mBundle = new Bundle();
        mBundle.putString("combo", comboJson);
        mBundle.putString("mode", "combo");
        mBundle.putDouble("kcal", first.calories);
        mBundle.putInt("type", first.type);
        mBundle.putInt("target", first.target);
        mBundle.putString("data", data);
        intent.putExtras(mBundle);
        intent.setClass(getActivity(), Camera3Activity.class);
        startActivity(intent);
    }

    private void toPDexcutionNew(double kcal, int type, int target) {
        String data = gson.toJson(main.myMissionInfo);
        Intent intent = new Intent();
        Bundle mBundle = new Bundle();
        mBundle.putDouble("kcal", kcal);
        mBundle.putInt("type", type);
        mBundle.putInt("target", target);
        mBundle.putString("data", data);
        intent.putExtras(mBundle);
        intent.setClass(getActivity(), Camera3Activity.class);
        startActivity(intent);
    }

    private void toCoupon() {
        // Guarded because the call arrives through a posted runnable, after which the fragment may
        // no longer be attached.
        if (getActivity() == null) return;
        Intent intent = new Intent();
        intent.setClass(getActivity(), CouponActivity.class);
        startActivity(intent);
    }

    /**
     * Page-to-app bridge. Despite its name, showToast shows no toast. It acts only on the command
     * "coupon", trimmed and case-insensitive, and ignores every other message. Bridge calls do not
     * arrive on the UI thread, so the coupon screen is opened through runOnUiThread.
     */
    public class WebAppInterface {
        @JavascriptInterface
        public void showToast(String message) {
            if (message == null) return;
            final String cmd = message.trim();
            FragmentActivity act = getActivity();
            if (act == null) return;
            if ("coupon".equalsIgnoreCase(cmd)) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toCoupon();
                    }
                });
            }
        }
    }
}
