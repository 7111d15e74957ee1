/*
 * Shows a mission's web page in a WebView inside the host MissioninfoActivityPic, and sets a share
 * button and status texts from the mission's state. When the fragment starts and each time it
 * resumes, a worker thread posts the mission number and account serial to the server.
 * mHandler_mission then parses the reply on the UI thread, builds the page URL from the record,
 * loads it and walks a chain of state checks. A settings dialog opens the history and rule pages,
 * and the page's JavaScript can open the coupon screen. A gallery image result is cropped square,
 * decoded and uploaded to Imgur on another thread, and mHandler_test receives the link.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.pic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.dataservice.MissionDataService;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.LogcatInfo;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ServiceTool;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoId;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.CouponActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * findview must run before init or either handler, because every view field used later is assigned
 * there; onActivityCreated keeps that order.
 */
public class MissioninfoWebforPicPage extends Fragment {
    private MissioninfoActivityPic main;
    private WebView mWebview;

    public ServiceTool serviceTool = null;
    private final static int PHOTO_CUT = 3;
    private final static int PHOTO_REQUEST_GALLERY = 2;
    private android.app.Dialog mdialog;
    private Button btn;
    private Button mbtnUPload;
    private String mImgurl = null;
    private ListView lv_Unapproved;
    private TextView tv, tv2, index;
    private ProgressBar mDialogProgressBar;
    private Bitmap mbitmap;

    private String deletehash = "";
    /**
     * The ImageLoader and options fields sit beside the upload state; ImageLoader.getInstance
     * returns a shared singleton rather than a per-fragment loader.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;

    private boolean isPublic = true;

    private MissionDataService missionDataService = new MissionDataService();
    private MissionInfo missionInfo = null;
    GMTTransfer gmt_tool = new GMTTransfer();
    /**
     * Request code for uCrop results, kept apart from PHOTO_REQUEST_GALLERY so onActivityResult
     * can tell a crop result from a gallery pick.
     */
    private static final int CROP_IMAGE_REQUEST = 9;
    /**
     * Parses the server's mission JSON on the UI thread; the date pattern must match the server's
     * timestamp format, or fields such as the finish time fail to parse.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    ProgressBar mbar;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a MissioninfoActivityPic; any other host throws
        // ClassCastException here. Later code reads myMissionInfo, getHost and getToken through
        // this field.
        main = (MissioninfoActivityPic) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.webview4_sync, container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        findview();

        // 初始化事件
        init();

    }

    /**
     * The button stays unclickable until mHandler_mission has checked the mission state, so a tap
     * cannot reach toScoreEdit before the state is known.
     */
    private void init() {
        btn.setClickable(false);
        // The one-per-day flag that mHandler_mission reads later belongs to this same
        // missionDataService instance.
        missionDataService.API_ConfirmPostAndWordsLimite(main.myMissionInfo.getMissionNo(), getActivity());

        LogcatInfo.showinfo("API_GetMissionInfo", this.getClass().getName());
        API_GetMissionInfo(main.myMissionInfo.getMissionNo());

    }

    private void API_GetMissionInfo(final int missionno) {

        // The API address is read here on the calling thread, while the fragment is attached; the
        // worker thread only uses the captured string.
        final String api_getMissionInfo = getText(
                R.string.api_getmissioninfoByid).toString();
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                Bundle latbundle = new Bundle();
                String html = "";
                // The request body is a map with a single "missionInfo" key, holding a MissionInfo
                // whose id carries the mission number and the account serial, serialized by Gson.
                MissionInfo missionInfo = new MissionInfo();
                MissionInfoId missionInfoId = new MissionInfoId();
                missionInfoId.setMissionNo(missionno);
                missionInfoId.setAccountSerialNo(main.getHost().getSerialNo());
                missionInfo.setId(missionInfoId);

                Map<String, Object> params = new HashMap<>();
                params.put("missionInfo", missionInfo);
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String obj = gson.toJson(params);

                try {

                    html = HttpUtile.getHtmlByPost(api_getMissionInfo, obj);
                    JSONObject object = new JSONObject(html);

                    // getString throws if the reply has no "missionInfo" key. The catch below then
                    // swallows the error, so no message is posted and the screen keeps its
                    // previous state. A JSON null value comes back as the text "null", which the
                    // handler treats as no record.
                    html = object.getString("missionInfo");

                    if (html != null) {
                        latbundle.putString("response", html);
                    } else {
                        latbundle.putString("response", "null");
                    }

                    Message msg = new Message();
                    msg.setData(latbundle);
                    // The network call runs off the main thread, so the result goes through the
                    // handler rather than touching views here.
                    mHandler_mission.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * A Handler built with no Looper argument binds to the thread that constructs the fragment.
     * handleMessage therefore runs on that thread, not on the worker, and may update views.
     */
    private Handler mHandler_mission = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle userBundle = msg.getData(); // 代表回傳的內容
            String userId = userBundle.getString("response");
            // A reply can arrive after the fragment is detached; returning early skips view and
            // activity work.
            if (getActivity() == null) {
                return;
            }
            LogcatInfo.showinfo("mHandler_mission", getActivity().getPackageName());

            if (userId.equalsIgnoreCase("null")) {
                missionInfo = null;
            } else {
                try {
                    MissionInfo missionInfo = gson.fromJson(userId, MissionInfo.class);
                    MissioninfoWebforPicPage.this.missionInfo = missionInfo;
                    // The query string is added in one of three ways. A note ending in "&" gets
                    // "uid=" appended directly. Otherwise the code checks for "?": "page?a=1" gets
                    // "&uid=...", and "page" gets "?uid=...". Either way, token, status, stage,
                    // distance, calories, duration, score and group follow as further parameters.
                    String lastChar = main.myMissionInfo.getNote().endsWith("&") ? "&" : "";
                    String url = "";

                    tv.setText(missionInfo.getStage() + "");
                    if (lastChar.equalsIgnoreCase("&")) {
                        url = main.myMissionInfo.getNote() + "uid=" + main.getHost().getSerialNo() + "&msid=" + main.myMissionInfo.getMissionNo() + "&token=" + main.getToken() + "&status=" + missionInfo.getStatus() + "&stage=" + missionInfo.getStage()
                                + "&dist=" + missionInfo.getDistance() + "&kcal=" + missionInfo.getCalories() + "&dur=" + missionInfo.getDuration() + "&score=" + missionInfo.getScore() + "&group=" + missionInfo.getGroupNo();
                    } else {
                        url = main.myMissionInfo.getNote() + (main.myMissionInfo.getNote().contains("?") ? "&uid=" : "?uid=") + main.getHost().getSerialNo() + "&msid=" + main.myMissionInfo.getMissionNo() + "&token=" + main.getToken() + "&status=" + missionInfo.getStatus() + "&stage=" + missionInfo.getStage()
                                + "&dist=" + missionInfo.getDistance() + "&kcal=" + missionInfo.getCalories() + "&dur=" + missionInfo.getDuration() + "&score=" + missionInfo.getScore() + "&group=" + missionInfo.getGroupNo();
                    }

                    mWebview.loadUrl(url);


                    // The state checks run in order, and the first that matches returns. These are
                    // an ended mission, a mission not yet started and a mission marked finished.
                    // Each of these hides the share button and shows a message in tv2 instead.
                    if (main.myMissionInfo.isEnd(gmt_tool.setGMTdate(0))) {
                        btn.setVisibility(View.GONE);
                        index.setVisibility(View.GONE);
                        tv.setVisibility(View.GONE);
                        tv2.setVisibility(View.VISIBLE);
                        btn.setClickable(false);
                        tv2.setText(R.string.title_mission_completed);
                        return;
                    }

                    if (main.myMissionInfo.isPrepare(gmt_tool.setGMTdate(0))) {
                        btn.setVisibility(View.GONE);
                        index.setVisibility(View.GONE);
                        tv.setVisibility(View.GONE);
                        tv2.setVisibility(View.VISIBLE);
                        btn.setClickable(false);
                        tv2.setText(R.string.index_unstart);
                        return;
                    }

                    // Unlike the two checks above, this branch leaves the visibility of index
                    // unchanged.
                    if (main.myMissionInfo.isMissionFinished()) {
                        btn.setVisibility(View.GONE);
                        tv.setVisibility(View.GONE);
                        tv2.setVisibility(View.VISIBLE);
                        tv2.setText(R.string.title_mission_completed);
                        btn.setClickable(false);
                        return;
                    }


                    Calendar calendar = Calendar.getInstance();

                    // For a mission limited to one entry, a finish time on today's date with a
                    // nonzero stage shows "finished" and hides the button. A stage of 0 on the
                    // same day, or a finish time on another day, enables the button. Without the
                    // limit, the button is always enabled. Any exception in this handler is only
                    // printed, so the button stays unclickable.
                    if (missionDataService.isOnlyOnceLimite) {
                        if (missionInfo.getFinishTime() != null && gmt_tool.isSameDay(calendar, gmt_tool.showDateFromGMT(missionInfo.getFinishTime()))) {
                            if (missionInfo.getStage() != 0) {
                                tv2.setVisibility(View.VISIBLE);
                                tv2.setText(R.string.label_mission_finished);
                                btn.setVisibility(View.GONE);
                                btn.setClickable(false);
                                return;
                            } else {
                                tv2.setVisibility(View.GONE);
                                btn.setClickable(true);
                            }

                        } else {
                            tv2.setVisibility(View.GONE);
                            btn.setClickable(true);
                        }
                    } else {
                        tv2.setVisibility(View.GONE);
                        btn.setClickable(true);
                    }
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    };

    /**
     * Gets every view reference and sets up the WebView, its progress bar and both button
     * listeners. The settings button ends up visible with the dialog listener attached.
     */
    private void findview() {

        ((Button) getView().findViewById(R.id.btnsetting)).setVisibility(View.GONE);
        mbar = (ProgressBar) getView().findViewById(R.id.myProgressBar);
        btn = (Button) getView().findViewById(R.id.btn);
        tv = (TextView) getView().findViewById(R.id.tv);
        tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/trade.ttf"));
        tv.setVisibility(View.GONE);
        tv2 = (TextView) getView().findViewById(R.id.tv2);
        index = (TextView) getView().findViewById(R.id.index);
        index.setVisibility(View.GONE);
        mWebview = (WebView) getView().findViewById(R.id.webview);
        Button btnsetting = (Button) getView().findViewById(R.id.btnsetting);
        final WebSettings webSettings = mWebview.getSettings();
        webSettings.setTextZoom(100);
        // JavaScript must be on for the page to call the "android" object added below.
        webSettings.setJavaScriptEnabled(true);
        // 手机支持 DOM Storage
        webSettings.setDomStorageEnabled(true);
        //适應手機螢幕
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // 设置 webView保持在本activity或fragment
        mWebview.setWebViewClient(new WebViewClient());

        // 定义交互工具类，说明JS调用Android的方式
        mWebview.addJavascriptInterface(new WebAppInterface(), "android");

        // Drives mbar from load progress. At 40 it is made visible if hidden and set to 40. At 100
        // it is hidden, and made visible again on the next load.
        mWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                if (newProgress == 100) {
                    mbar.setVisibility(View.INVISIBLE);
                } else {
                    // 加载中
                    if (View.INVISIBLE == mbar.getVisibility()) {
                        // 要把显示设置放在加载中的时候
                        mbar.setVisibility(View.VISIBLE);
                    }
                    mbar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

        });

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toScoreEdit();
            }
        });


        btn.setText(R.string.btn_share);
        btn.setTextColor(Color.WHITE);
        btnsetting.setVisibility(View.VISIBLE);
        btnsetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog_selector();
            }
        });

    }

    private void toScoreEdit() {
        // Opens the score editing page for the current mission; onResume then reloads the mission
        // state when the user comes back.
        Mission.toNewWebviewEdit(getActivity(), main.myMissionInfo);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Runs on every return to the foreground, so the page and button state reflect changes
        // made on screens opened from here.
        API_GetMissionInfo(main.myMissionInfo.getMissionNo());

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A gallery pick goes to uCrop. Below Android 11, an exception there falls back to the
        // Crop library; from Android 11 on, the exception is not caught. The two croppers report
        // under different request codes, handled by handleCropResult and handleCrop.
        switch (requestCode) {
            case PHOTO_REQUEST_GALLERY:
                if (data != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        try {
                            cropImage(data.getData());
                        } catch (Exception e) {
                            CropPicWithLib(data.getData());
                        }
                    } else {
                        cropImage(data.getData());
                    }

                }
                break;
            case CROP_IMAGE_REQUEST:
                handleCropResult(resultCode, data);
                break;
            case Crop.REQUEST_CROP:
                handleCrop(resultCode, data);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Crops to a square of at most 600 by 600 pixels and writes to a cache file named "cropped",
     * overwritten on each crop. The result comes back to this fragment under Crop.REQUEST_CROP.
     */
    private void CropPicWithLib(Uri uri) {
        this.getTargetFragment();
        Crop.of(uri, Uri.fromFile(new File(getActivity().getCacheDir(), "cropped")))
                .asSquare().withMaxSize(600, 600).start(getActivity(), this);
    }

    /**
     * The crop is fixed at a 1:1 ratio and written to a cache file that each crop overwrites. The
     * gesture arguments set which gestures each of uCrop's three tabs allows.
     */
    private void cropImage(Uri data) {
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
        options.setCompressionQuality(80);  // 图片质量

        options.setAllowedGestures(
                UCropActivity.SCALE,
                UCropActivity.ALL,
                UCropActivity.ALL);

        UCrop.of(data, Uri.fromFile(new File(getActivity().getCacheDir(), "cropped_image.jpg")))
                .withAspectRatio(1, 1)
                .withOptions(options)
                .start(getActivity(), this, CROP_IMAGE_REQUEST);
    }

    /**
     * Only RESULT_OK with an output URI goes on to upload; a cancelled crop does nothing.
     */
    private void handleCropResult(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            final Uri resultUri = UCrop.getOutput(result);
            if (null != resultUri) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                // The decoder keeps every second pixel in each direction, so a 1200 by 1200 crop
                // decodes to 600 by 600, a quarter of the memory. A failed decode gives null,
                // which updateImage reports as a failure toast.
                options.inSampleSize = 2;

                Bitmap bitmap = BitmapFactory.decodeFile(resultUri.getPath(),options);
                updateImage(bitmap);
            }
        }
    }

    private Bitmap uriToBitmap(Uri uri) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(uri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @SuppressWarnings("deprecation")
    public void handleCrop(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            // The Crop library's output URI is decoded through a file descriptor; a null bitmap
            // from any failure becomes the failure toast in updateImage.
            updateImage(getBitmapFromUri(getActivity(), Crop.getOutput(result)));
        }
    }


    //根据URI获取图片
    public Bitmap getBitmapFromUri(Context activity, Uri cropped) {
        // Opens the URI read-only and decodes it, and closes the descriptor in finally even if
        // decoding throws. Any error returns null instead of throwing.
        Bitmap bitmap = null;
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = activity.getContentResolver().openFileDescriptor(cropped, "r");
            if (parcelFileDescriptor != null && parcelFileDescriptor.getFileDescriptor() != null) {
                bitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (parcelFileDescriptor != null)
                    parcelFileDescriptor.close();
            } catch (IOException e) {
            }
        }
        return bitmap;
    }

    /**
     * Rejects a null bitmap with a toast. Otherwise it encodes the bitmap as Base64 PNG text and
     * uploads it on a worker thread. The bitmap is kept in mbitmap, so it can be shown once the
     * link arrives.
     */
    public void updateImage(Bitmap bmp) {
        if (bmp == null) {
            show_info(R.string.show_fail);
            return;
        }
        if (mDialogProgressBar != null) {
            mDialogProgressBar.setVisibility(View.VISIBLE);
        }
        mbitmap = bmp;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 80 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 80, baos);
        byte[] b = baos.toByteArray();

        final String imageString = new String(
                Base64.encodeToString(b, Base64.DEFAULT));
        // The key is read here on the calling thread, while the fragment is attached, and captured
        // for the worker.
        final String imgurkey = getText(R.string.imgur_key).toString();
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                Bundle latbundle = new Bundle();
                String url = "https://api.imgur.com/3/upload.json";
                String html = "";
                try {
                    html = HttpUtile.uploadimagetoImgur(url, imgurkey, imageString);
                    JSONObject object = new JSONObject(html);
                    // The upload reply nests the image link and deletehash inside a "data" object.
                    // A missing key throws, the exception is printed and no message is sent.
                    html = object.getString("data");
                    object = new JSONObject(html);
                    html = object.getString("link");

                    deletehash = object.getString("deletehash");

                    if (html != null) {
                        latbundle.putString("response", html);
                    } else {
                        latbundle.putString("response", "null");
                    }

                    Message msg = new Message();
                    msg.setData(latbundle);
                    mHandler_test.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        t.start();
    }

    /**
     * Bound to the constructing thread like mHandler_mission. On a real link it hides the dialog
     * progress bar, stores the link in mImgurl and shows the uploaded bitmap. A "null" reply
     * changes nothing.
     */
    private Handler mHandler_test = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle userBundle = msg.getData(); // 代表回傳的內容
            String userId = userBundle.getString("response");

            if (!userId.equalsIgnoreCase("null")) {
                try {
                    if (mDialogProgressBar != null) {
                        mDialogProgressBar.setVisibility(View.GONE);
                    }
                    mImgurl = userId;

                    if (uploadimg != null) {
                        uploadimg.setImageBitmap(mbitmap);
                    }
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * The two overloads take a string resource id or literal text; both show a short toast.
     */
    private void show_info(int info) {
        Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
    }

    private void show_info(String info) {
        Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
    }

    private ImageView uploadimg;

    /**
     * Builds the function dialog from the dialog_uploadselect3 layout and uses three of its seven
     * buttons: btn1 opens the mission history, btn2 opens the mission rule page and btn4 closes
     * the dialog. btn3, btn5, btn6 and btn7 are hidden. Each action also cancels the dialog.
     */
    private void Dialog_selector() {
        final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect3);
        ((TextView) dialog.findViewById(R.id.title)).setText(R.string.label_func);
        ((TextView) dialog.findViewById(R.id.cont)).setText(R.string.label_func_list);
        Button btnrecord = (Button) dialog.findViewById(R.id.btn1);
        Button btnlogout = (Button) dialog.findViewById(R.id.btn2);
        Button btn3 = (Button) dialog.findViewById(R.id.btn3);
        Button btncancel = (Button) dialog.findViewById(R.id.btn4);
        Button btnsetting = (Button) dialog.findViewById(R.id.btn5);
        Button btn6 = (Button) dialog.findViewById(R.id.btn6);
        Button btn7 = (Button) dialog.findViewById(R.id.btn7);

        btnrecord.setText(R.string.label_my_record);
        btnlogout.setText(R.string.btn_missionintro);
        btncancel.setText(R.string.btn_cancel);

        btnrecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Mission.toNewWebviewHistory(getActivity(), main.myMissionInfo);
                dialog.cancel();
            }
        });

        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        btnlogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                toWebView(main.myMissionInfo.getRule());
                dialog.cancel();
            }
        });

        btn3.setVisibility(View.GONE);
        btnsetting.setVisibility(View.GONE);
        btn6.setVisibility(View.GONE);
        btn7.setVisibility(View.GONE);

        dialog.show();
    }

    private void toPichistory() {
        Mission.toNewWebviewHistory(getActivity(), main.myMissionInfo);
    }

    /**
     * Passes the URL under the "url" extra, which WebViewOnlyActivity reads to show the page on
     * its own screen.
     */
    private void toWebView(String url) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), WebViewOnlyActivity.class);
        startActivity(intent);
    }

    private void toCoupon() {
        // Returns without action if the fragment is detached, since an Intent needs a Context.
        if (getActivity() == null) return;
        Intent intent = new Intent();
        intent.setClass(getActivity(), CouponActivity.class);
        startActivity(intent);
    }

    /**
     * Exposed to the page's JavaScript as the "android" object. Only methods marked
     * JavascriptInterface can be called from the page, and showToast is the only one.
     */
    public class WebAppInterface {
        @JavascriptInterface
        public void showToast(String msg) {
            if (msg == null) {
                return;
            }
            msg = msg.trim();

            final FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            // After trimming, only "coupon" in any letter case does anything: it opens the coupon
            // screen. Any other text, despite the method name, shows no toast.
            if ("coupon".equalsIgnoreCase(msg)) {
                // JavaScript bridge callbacks are not guaranteed to run on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toCoupon();
                    }
                });
            }
        }


    }

}
