/*
 * Shows one pose-detection mission as a web page inside a fragment of
 * MissioninfoActivityPoseDetection, and lets the user start a camera exercise or open related
 * screens. onAttach keeps the host activity. onActivityCreated binds the views and sets up the
 * WebView, then sends a confirm request and locks the challenge button. Each onResume asks
 * MissioninfoDataService for the mission's progress, and the reply comes back through mHandler.
 * mHandler parses the reply into missionInfo, loads a URL built from the host mission's note, and
 * turns the challenge button on only while the mission is running. The host's myMissionInfo and
 * the fetched missionInfo are the state shared by every navigation method.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.dataservice.MissionDataService;
import com.galvotec.walkiiapp.com.dataservice.MissioninfoDataService;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;

import java.util.Calendar;
import java.util.Locale;

public class MissioninfoActivityPoseDetectionWebtab extends Fragment {
    /**
     * Set in onAttach by a cast, so this fragment only works when its host is a
     * MissioninfoActivityPoseDetection; otherwise the cast throws.
     */
    private MissioninfoActivityPoseDetection main;

    /**
     * Pose codes passed to CameraActivity under the "type" extra; the exercise dialogs pick one
     * together with a kcal value.
     */
    public static int POSE_TYPE_SQUAT = 0;
    public static int POSE_TYPE_SkaterHops = 1;
    public static int POSE_TYPE_StandingObliqueCrunches = 2;
    public static int POSE_TYPE_BOXING = 3;
    public static int POSE_TYPE_JUMPINGJACK = 4;
    public static int POSE_TYPE_Burpees = 5;

    /**
     * Its API_GetMissionInfo call posts its reply to mHandler, which fills missionInfo.
     */
    private MissioninfoDataService missionInfoDataService = new MissioninfoDataService();
    private WebView webview;
    ProgressBar mProgressbar;
    // Universal ImageLoader
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    private TextView tv, tv2, index;
    private Button btn , btnFunc;
    private MissionDataService missionDataService = new MissionDataService();

    /**
     * Null until mHandler parses a reply, and set back to null when the reply is the text "null";
     * the rank and record screens serialize whatever it holds at click time.
     */
    private MissionInfo missionInfo = null;

    // 時間處理
    GMTTransfer gmt_tool = new GMTTransfer();

    // gson
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    /**
     * Keeps the host activity before any view work, because findview, init and onResume all read
     * main.myMissionInfo.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        main = (MissioninfoActivityPoseDetection) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain every id that findview looks up, including the WebView, the
        // progress bar and both buttons.
        return inflater.inflate(R.layout.webview4_sync, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so getView() is already non-null when findview reads from it.
        super.onActivityCreated(savedInstanceState);
        findview();
        // Must follow findview, because init uses btn, which findview assigns.
        init();
    }

    private void init() {
        // The button stays unclickable until mHandler decides from the mission dates that the
        // challenge is open.
        missionDataService.API_ConfirmPostAndWordsLimite(main.myMissionInfo.getMissionNo(), getActivity());
        btn.setClickable(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches again on every resume, so coming back from the camera, rank or record screen
        // reloads the page and the button state.
        missionInfoDataService.API_GetMissionInfo(main.myMissionInfo.getMissionNo(), main.getHost().getSerialNo(), getActivity(), mHandler);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void findview() {
        // This is the same view as btnFunc; it is hidden here and shown again once its click
        // listener is wired below.
        getView().findViewById(R.id.btnsetting).setVisibility(View.GONE);
        mProgressbar = (ProgressBar) getView().findViewById(R.id.myProgressBar);
        btn = (Button)getView().findViewById(R.id.btn);
        btnFunc = (Button) getView().findViewById(R.id.btnsetting);
        tv = (TextView)getView().findViewById(R.id.tv);
        tv2 = (TextView) getView().findViewById(R.id.tv2);
        // Applies the bundled font to the stage number, which stays hidden until mHandler sets it.
        tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/trade.ttf"));
        index = (TextView)getView().findViewById(R.id.index);
        index.setText("挑戰次數");
        btn.setText("挑戰");
        tv.setVisibility(View.GONE);
        webview = (WebView) getView().findViewById(R.id.webview);
        WebSettings webSettings = webview.getSettings();
        // JavaScript is enabled, and wide viewport plus overview mode make the page fit the screen
        // width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webview.setWebViewClient(new WebViewClient());

        webview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                // Hides the bar when a load finishes; a later load below 100 shows it again before
                // updating the progress.
                if (newProgress == 100) {
                    mProgressbar.setVisibility(View.INVISIBLE);
                } else {
                    if (View.INVISIBLE == mProgressbar.getVisibility()) {
                        mProgressbar.setVisibility(View.VISIBLE);
                    }
                    mProgressbar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        btnFunc.setVisibility(View.VISIBLE);
        btnFunc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog_selector();
            }
        });

    }
    // 跳功能
    private void Dialog_selector() {
        // Reuses the seven-button dialog_uploadselect3 layout, fills four buttons and hides btn5
        // to btn7; each click opens its screen first and then cancels the dialog.
        final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect3);
        //  组件設定
        ((TextView) dialog.findViewById(R.id.title)).setText(R.string.label_funcs);
        ((TextView) dialog.findViewById(R.id.cont)).setText(R.string.label_funcslist);
        Button btn1 = (Button) dialog.findViewById(R.id.btn1);
        Button btn2 = (Button) dialog.findViewById(R.id.btn2);
        Button btn3 = (Button) dialog.findViewById(R.id.btn3);
        Button btn4 = (Button) dialog.findViewById(R.id.btn4);
        Button btn5 = (Button) dialog.findViewById(R.id.btn5);
        Button btn6 = (Button) dialog.findViewById(R.id.btn6);
        Button btn7 = (Button) dialog.findViewById(R.id.btn7);
        btn1.setText(R.string.btn_myrecord);
        btn3.setText(R.string.btn_mission_intro);
        btn2.setText(R.string.btn_p_rank);
        btn4.setText("動作教學");

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tomyrecord();
                dialog.cancel();
            }
        });

        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tomyRank();
                dialog.cancel();
            }
        });

        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host mission's rule value is opened as a URL in WebViewOnlyActivity.
                toWebView(main.myMissionInfo.getRule());
                dialog.cancel();
            }
        });

        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toWebView("https://www.fitapp.example/teaching");
                dialog.cancel();
            }
        });

        btn5.setVisibility(View.GONE);
        btn6.setVisibility(View.GONE);
        btn7.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Offers six exercises for mission type 72; each button sends a fixed kcal-per-repetition
     * value and a pose code, e.g. squat sends 0.42 with POSE_TYPE_SQUAT and burpees send 1.5 with
     * POSE_TYPE_Burpees.
     */
    private void Dialog_Exercise_selector1() {
        final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect3);
        //  组件設定
        ((TextView) dialog.findViewById(R.id.title)).setText("選擇動作");
        ((TextView) dialog.findViewById(R.id.cont)).setText("選擇您現在想要挑戰的動作");
        Button btn1 = (Button) dialog.findViewById(R.id.btn1);
        Button btn2 = (Button) dialog.findViewById(R.id.btn2);
        Button btn3 = (Button) dialog.findViewById(R.id.btn3);
        Button btn4 = (Button) dialog.findViewById(R.id.btn4);
        Button btn5 = (Button) dialog.findViewById(R.id.btn5);
        Button btn6 = (Button) dialog.findViewById(R.id.btn6);
        Button btn7 = (Button) dialog.findViewById(R.id.btn7);
        // Only btn7 is hidden, because all six other buttons carry an exercise.
        btn7.setVisibility(View.GONE);
        btn1.setText("深蹲");
        btn2.setText("開合跳");
        btn3.setText("拳擊");
        btn4.setText("斜側腹展");
        btn5.setText("滑式跳耀");
        btn6.setText("波比跳");

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toScoreEdit(0.42, POSE_TYPE_SQUAT);
                dialog.cancel();
            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toScoreEdit(0.6, POSE_TYPE_JUMPINGJACK);
                dialog.cancel();
            }
        });

        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toScoreEdit(0.2, POSE_TYPE_BOXING);
                dialog.cancel();
            }
        });

        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toScoreEdit(0.15, POSE_TYPE_StandingObliqueCrunches);
                dialog.cancel();
            }
        });

        btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toScoreEdit(0.5, POSE_TYPE_SkaterHops);
                dialog.cancel();
            }
        });

        btn6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toScoreEdit(1.5, POSE_TYPE_Burpees);
                dialog.cancel();
            }
        });

        dialog.show();

    }

    /**
     * Offers four exercises for mission type 86, with the same kcal values per pose as the
     * six-choice dialog; btn5 to btn7 are hidden.
     */
    private void Dialog_Exercise_selector2() {
        final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect3);
        //  组件設定
        ((TextView) dialog.findViewById(R.id.title)).setText("選擇動作");
        ((TextView) dialog.findViewById(R.id.cont)).setText("選擇您現在想要挑戰的動作");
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
        btn1.setText("開合跳");
        btn2.setText("滑式跳耀");
        btn3.setText("拳擊");
        btn4.setText("波比跳");

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toScoreEdit(0.6, POSE_TYPE_JUMPINGJACK);
                dialog.cancel();
            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toScoreEdit(0.5, POSE_TYPE_SkaterHops);
                dialog.cancel();
            }
        });

        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toScoreEdit(0.2, POSE_TYPE_BOXING);
                dialog.cancel();
            }
        });

        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toScoreEdit(1.5, POSE_TYPE_Burpees);
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Sent as the lng URL parameter, and works from the default locale. Any "zh" language returns
     * 0: cn and tw return early, and other countries fall through to the final return 0. Every
     * other language returns 1. For example zh_HK gives 0 and en_US gives 1. The country is
     * lower-cased first, so "TW" matches "tw".
     */
    private int getLanguageEnv() {
        Locale l = Locale.getDefault();
        String language = l.getLanguage();
        String country = l.getCountry().toLowerCase();
        // 中文回傳 0，其他語言回傳 1
        if ("zh".equals(language)) {
            if ("cn".equals(country)) {
                return 0;
            } else if ("tw".equals(country)) {
                return 0;
            }
        } else {
            return 1;
        }
        return 0;
    }

    /**
     * Passes both missions as JSON under "data" and "data2"; if missionInfo is still null, Gson
     * writes the text "null" for data2.
     */
    private void tomyRank() {
        String data = gson.toJson(main.myMissionInfo);
        String data2 = gson.toJson(missionInfo);

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", data);
        bundle.putString("data2", data2);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), MissioninfoRankingPage.class);
        startActivity(intent);
    }

    private void toWebView(String url) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), WebViewOnlyActivity.class);
        startActivity(intent);
    }

    /**
     * CameraActivity receives the kcal per repetition under "kcal", the pose code under "type",
     * and the host mission as JSON under "data".
     */
    private void toScoreEdit(double kcalPerTime, int poseType) {

        String data = gson.toJson(main.myMissionInfo);

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putDouble("kcal", kcalPerTime);
        bundle.putInt("type", poseType);
        bundle.putString("data", data);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), CameraActivity.class);
        startActivity(intent);
    }

    /**
     * Builds the same two extras as tomyRank, but opens MissioninfoBDRecoerdDetail.
     */
    private void tomyrecord() {
        String data = gson.toJson(main.myMissionInfo);
        String data2 = gson.toJson(missionInfo);

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", data);
        bundle.putString("data2", data2);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), MissioninfoBDRecoerdDetail.class);
        startActivity(intent);
    }

    /**
     * Gets the API_GetMissionInfo reply as a string under "response" in the message data, and does
     * all of its UI work here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            String data = b.getString("response");

            // A reply of "null" only clears missionInfo; the page, stage text and button keep
            // whatever state they had.
            if (data.equalsIgnoreCase("null")) {
                missionInfo = null;
            } else {
                try {
                    missionInfo = gson.fromJson(data, MissionInfo.class);
                    String url;
                    // Adds "uid=" to the note with the right separator. A note ending in "&" gets
                    // "uid=" directly, so "a/b?x=1&" becomes "a/b?x=1&uid=". A note that already
                    // holds "?" gets "&uid=", so "a/b?x=1" becomes "a/b?x=1&uid=". Any other note
                    // gets "?uid=", so "a/b" becomes "a/b?uid=".
                    url = main.myMissionInfo.getNote().substring(main.myMissionInfo.getNote().length() - 1).equalsIgnoreCase("&") ? main.myMissionInfo.getNote() + "uid=" : (main.myMissionInfo.getNote().contains("?") ? main.myMissionInfo.getNote() + "&" + "uid=" : main.myMissionInfo.getNote() + "?" + "uid=");
                    // Appends the host serial number, mission number, token and the fetched
                    // progress fields, ending with the language flag from getLanguageEnv.
                    url = url + main.getHost().getSerialNo() + "&msid=" + main.myMissionInfo.getMissionNo() + "&token=" + main.getToken() + "&status=" + missionInfo.getStatus() + "&stage=" + missionInfo.getStage() + "&dist=" + missionInfo.getDistance() + "&kcal=" + missionInfo.getCalories() + "&score=" + missionInfo.getScore() + "&dur=" + missionInfo.getDuration() + "&group=" + missionInfo.getGroupNo() + "&lng=" + getLanguageEnv();

                    Calendar mCalendar = Calendar.getInstance();
                    webview.loadUrl(url);

                    // The stage number and its label are shown only after a reply parses.
                    tv.setText(missionInfo.getStage() + "");
                    tv.setVisibility(View.VISIBLE);
                    index.setVisibility(View.VISIBLE);

                    // The end check comes before the prepare check, and both use
                    // gmt_tool.setGMTdate(0) as the reference date. A finished mission shows the
                    // finished label, one not yet started shows the unstarted label, and only a
                    // running mission gets a visible, clickable button.
                    if (main.myMissionInfo.isEnd(gmt_tool.setGMTdate(0))) {
                        btn.setVisibility(View.GONE);
                        tv2.setText(R.string.index_finished);
                        tv2.setVisibility(View.VISIBLE);
                        btn.setClickable(false);
                    } else {
                        if (main.myMissionInfo.isPrepare(gmt_tool.setGMTdate(0))) {
                            btn.setVisibility(View.GONE);
                            tv2.setVisibility(View.VISIBLE);
                            tv2.setText(R.string.index_unstart);
                            btn.setClickable(false);
                        } else {
                            btn.setVisibility(View.VISIBLE);
                            btn.setClickable(true);
                            btn.setText("挑戰");
                            // The listener is set again on every reply, so it always reads the
                            // current main.myMissionInfo type when clicked.
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Type 72 opens the six-choice dialog and type 86 opens the
                                    // four-choice dialog; for any other type the click does
                                    // nothing.
                                    if (main.myMissionInfo.getType().intValue() == 72) {
                                        Dialog_Exercise_selector1();
                                    }
                                    if (main.myMissionInfo.getType().intValue() == 86) {
                                        Dialog_Exercise_selector2();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Any exception while parsing or building the URL is only printed, so the
                    // screen keeps its earlier state and btn stays as init or the last reply left
                    // it.
                    System.out.println(e.getMessage());
                }
            }
        }
    };


}
