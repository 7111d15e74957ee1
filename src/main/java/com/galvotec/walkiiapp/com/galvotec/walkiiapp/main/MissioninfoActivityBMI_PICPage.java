/*
 * Shows one body-measurement mission: a web page built from the mission's note and current
 * progress, plus a dialog where the user picks and crops a photo, uploads it to an image host,
 * enters weight, bone mass and body fat, and submits them. Network calls run on plain background
 * threads and hand results back to main-thread Handlers or runOnUiThread blocks, which update
 * views held in fields. A submit chains two server posts: first an achievement record carrying the
 * image link and the three numbers, then, only if that succeeds, a mission detail record, after
 * which the mission info is fetched again. The dialog's progress bar, preview image and upload
 * button are bound to fields when the upload dialog opens and are read by later callbacks, so that
 * dialog must be open before an image upload starts. A second menu lists past type 4 achievements
 * with their images, or opens the mission rules page.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.dataservice.CodeMappingDataService;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener2;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.FileProvider7;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.LogcatInfo;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.RealPathUtil;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;
import com.galvotec.walkiiapp.com.runii.walkii.bean.AchievementsId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.CodeMapping;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetailId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.WalkingInfo;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Expects the launching intent to carry a "data" extra holding a MyMissionInfo as JSON; init
 * decodes it, and almost every later step reads mission number, name, note or rule from that
 * object.
 */
public class MissioninfoActivityBMI_PICPage extends AppCompatActivity {
    private TextView tv2, tv,index;
    private Button btn, btnFunc;
    ProgressBar bar;
    private TextView tvIndex;
    private ListView lv;
    private File tempFile, tempFile2;
    /**
     * Request codes matched in onActivityResult: the gallery result leads to a crop step, the
     * system crop's file-based result comes back under CHOOSE_BIG_PICTURE, and PHOTO_CUT expects a
     * bitmap inside the result extras.
     */
    private static final int PHOTO_REQUEST_GALLERY = 2;
    private static final int PHOTO_CUT = 3;
    private static final int CHOOSE_BIG_PICTURE = 4;
    /**
     * Last bitmap sent to the image host; kept so mHandler_test can show it as the preview once
     * the link arrives.
     */
    private Bitmap mbitmap = null;
    /**
     * Decoded from the intent in init; supplies the mission number, name, note, rule and the
     * time-window checks isEnd and isPrepare.
     */
    public MyMissionInfo myMissionInfo;
    private Dialog mdialog;
    private ImageView showimg;
    private Button mbtnUPload;
    private ProgressBar mDialogProgressBar;
    /**
     * Overwritten with the current GMT time on each successful mission fetch, and sent as the
     * finish time of the mission detail record.
     */
    private Date nowdate = new Date();
    private List<CodeMapping> codemappinglist = new ArrayList<CodeMapping>();
    /**
     * Latest mission info from the server, or null after a failed fetch.
     */
    private MissionInfo missionInfo = null;
    private CodeMappingDataService codeMappingDataService = new CodeMappingDataService();
    GMTTransfer gmt_tool = new GMTTransfer();
    private WebView webview;
    /**
     * Shared converter; dates are written and read with this pattern, and it is used from both the
     * main thread and worker threads.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private boolean isPassCodeCorrect = false;
    private boolean isPassCodeUsed = true;
    private int missionCode = 0;
    /**
     * Link returned by the image host; stays null until an upload succeeds and is passed unchanged
     * into the achievement record.
     */
    private String mImgUrl = null;
    /**
     * Delete hash from the same upload response, saved as the achievement's record field; empty
     * until an upload succeeds.
     */
    private String mdeletehash = "";
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Display options shared with the history adapter; rebuilt each time the history dialog opens.
     */
    DisplayImageOptions options;

    /**
     * Builds a name of the form IMG_yyyyMMdd_HHmmss.jpg from the current time at one-second
     * resolution, so two calls within the same second return the same name.
     */
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview3_sync);

        // The screen uses its own title bar with a back button, filled in by Actionbar.
        getSupportActionBar().hide();

        // findview must run before init: the mission handler started by init writes to tv, tv2,
        // btn and webview, which findview looks up.
        findview();
        init();
    }

    private void init() {
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Needs extras on the starting intent; without any, getExtras returns null and the next
        // line throws.
        Bundle bundle = getIntent().getExtras();
        String data = bundle.getString("data");

        myMissionInfo = gson.fromJson(data, MyMissionInfo.class);

        // Asks the data service for this mission's code mapping list, passing this activity as
        // context.
        codeMappingDataService.API_GetDataList(myMissionInfo.getMissionNo(), this);
        Actionbar(myMissionInfo.getMissionName());
        // Starts the async fetch whose handler builds the page URL, loads it and sets the upload
        // button state.
        API_GetMissionInfo(myMissionInfo.getMissionNo());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Sends the mission number and stored account serial wrapped under the key missionInfo from a
     * worker thread, then forwards the response's missionInfo member as text to mHandler_mission;
     * any exception inside the try, including unreadable JSON or a missing member, is reported as
     * the text "null".
     */
    private void API_GetMissionInfo(int missionno) {
        Thread thread=new Thread(new Runnable() {
            @Override
            public  void  run() {
                Bundle bundle = new Bundle();
                String apilink = getText(R.string.api_getmissioninfoByid).toString();
                MissionInfo missionInfo=new MissionInfo();
                MissionInfoId missionInfoId=new MissionInfoId();
                missionInfoId.setMissionNo(missionno);
                // Assumes an account is stored under loc_data, since getHost's result is
                // dereferenced here.
                missionInfoId.setAccountSerialNo(getHost().getSerialNo());
                missionInfo.setId(missionInfoId);

                Map<String, Object> params = new HashMap<String, Object>();
                params.put("missionInfo",missionInfo);
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String newprofileinfo =gson.toJson(params);
                try {
                    String respon=HttpUtile.getHtmlByPost(apilink,newprofileinfo);
                    String res ="";
                    JSONObject jsonObject = new JSONObject(respon);
                    // Only the missionInfo member is passed on; the handler decodes it into
                    // MissionInfo.
                    res = jsonObject.getString("missionInfo");

                    if (respon!=null)
                    {
                        bundle.putString("response",res);
                    }else
                    {
                        bundle.putString("response","null");
                    }

                    Message msg = new Message();
                    msg.setData(bundle);
                    mHandler_mission.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                    // The literal "null" is the failure marker the handler checks for.
                    bundle.putString("response","null");
                    Message msg = new Message();
                    msg.setData(bundle);
                    mHandler_mission.sendMessage(msg);

                }
            }
        });
        thread.start();
    }
    /**
     * Created as a field while the activity is constructed on the main thread, so messages are
     * handled on the main looper and may touch views.
     */
    private Handler mHandler_mission = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();

            String re = bundle.getString("response");

            // Success path decodes the info, builds and loads the page and sets button state; the
            // failure path clears missionInfo and shows a toast.
            if (!re.equalsIgnoreCase("null")) {

                try {
                    MissionInfo info=gson.fromJson(re,MissionInfo.class);
                    missionInfo=info;
                    String gotomaural="";

                    // Looks at the note's last character; an empty note makes substring throw, and
                    // the catch below only prints the message, so no page loads.
                    String lastString = myMissionInfo.getNote().substring(myMissionInfo.getNote().length() - 1);
                    // A note ending in '&' already ends a query string, so the parameters are
                    // appended directly.
                    if(lastString.equalsIgnoreCase("&"))
                    {
                        // The query carries the account serial, mission number, stored token and
                        // the fetched status, stage, distance, calories, duration and group.
                        gotomaural = myMissionInfo.getNote() + "uid=" + getHost().getSerialNo() + "&msid=" + myMissionInfo.getMissionNo()
                                + "&token=" + getToken()+"&status="+info.getStatus()+"&stage="+info.getStage()+"&dist="+info.getDistance()
                                    +"&kcal="+info.getCalories()+"&dur="+info.getDuration()+ "&group=" +info.getGroupNo();

                    }else
                    {
                        Calendar ca = Calendar.getInstance();

                        // Otherwise the separator depends on the note: one with no '?' gets
                        // '?uid=', one that already has a query gets '&uid=', e.g. 'page?a=1'
                        // becomes 'page?a=1&uid=...'.
                        gotomaural = myMissionInfo.getNote() + (myMissionInfo.getNote().contains("?") ? "&uid=" : "?uid=") + getHost().getSerialNo() + "&msid=" + myMissionInfo.getMissionNo()
                                + "&token=" + getToken()+"&status="+info.getStatus()+"&stage="+info.getStage()+"&dist="+info.getDistance()
                                +"&kcal="+info.getCalories()+"&dur="+info.getDuration()+ "&group=" +info.getGroupNo();
                    }


                    // The stage number is shown in the large counter that uses the bundled font.
                    tv.setText("" +info.getStage());

                    // Remembered as the finish time for the next mission detail upload.
                    nowdate =gmt_tool.setGMTdate(0);
                    webview.loadUrl(gotomaural);

                    // Ended is checked before not-yet-started; only a mission that is neither
                    // keeps the upload button, which opens Dialog_imgupload.
                    if(myMissionInfo.isEnd(gmt_tool.setGMTdate(0)))
                    {
                        tv2.setText(R.string.index_over);
                        btn.setClickable(false);
                        btn.setVisibility(View.GONE);
                    }else
                    {
                        if(myMissionInfo.isPrepare(gmt_tool.setGMTdate(0)))
                        {
                            tv2.setText(R.string.index_mission_prep);
                            btn.setClickable(false);
                            btn.setVisibility(View.GONE);
                        }else
                        {
                            btn.setClickable(true);
                            btn.setText("上傳數據");
                        }
                    }

                } catch (Exception e) {
                    // Any decode or view error is only printed; the views keep their previous
                    // state.
                    System.out.println(e.getMessage());
                }
            } else {
                missionInfo = null;
                show_info(R.string.show_fail);
            }

        }
    };
    private void findview() {

        // Both temp files sit in the app-specific external files directory; getExternalFilesDir
        // returns null when that storage is unavailable, which would throw here. tempFile2 is
        // where the system crop writes its output.
        tempFile = new File(getExternalFilesDir(null).getAbsolutePath(), getPhotoFileName());
        tempFile2 = new File(getExternalFilesDir(null).getAbsolutePath(), getPhotoFileName());
        tv = (TextView) findViewById(R.id.tv);
        tv2 = (TextView) findViewById(R.id.tv2);
        index = (TextView) findViewById(R.id.index);
        index.setText(R.string.label_mission_finish_count);
        Typeface type = Typeface.createFromAsset(this.getAssets(), "fonts/trade.ttf");
        tv.setTypeface(type);
        btn = (Button) findViewById(R.id.btn);
        btnFunc = (Button) findViewById(R.id.btnupload);
        bar = (ProgressBar) findViewById(R.id.myProgressBar);
        this.webview = (WebView) findViewById(R.id.webview);   //建立webview物件
        WebSettings webSettings = webview.getSettings();  //取得webview的設定
        webSettings.setJavaScriptEnabled(true);       //打開JavaScript支援 , 讓網頁設計者可以隨意的使用JavaScript語法

        webSettings.setUseWideViewPort(true);  //將圖片調整到適合 webview 的大小
        webSettings.setLoadWithOverviewMode(true);  //縮放至螢幕的大小

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webview.setWebViewClient(new WebViewClient());  //webview物件要載入一般正常的網頁網址
        // The top progress bar tracks page loading, hides at 100 and is made visible again only
        // when it is currently INVISIBLE.
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    bar.setVisibility(View.INVISIBLE);//不显示
                } else {
                    if (View.INVISIBLE == bar.getVisibility()) {
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(newProgress);//设置进度值
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        // btn opens the measurement and photo dialog; btnFunc opens the function menu.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog_imgupload();
            }
        });
        btnFunc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog_selector();
            }
        });

        // RGB_565 with in-sample scaling keeps list thumbnails small in memory; images are cached
        // both in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory()
                .cacheOnDisc()
                .build();

        // The loader is a process-wide singleton, so this weak memory cache and FIFO task order
        // apply to every user of it.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();

        imageLoader.init(config);

    }

    /* get Host_info */
    public WalkingInfo getWalkinginfo() {
        // Reads the JSON stored in loc_data under the key named by the walkinginfo string
        // resource; returns null when nothing is stored, since Gson maps a null string to null.
        String re = null;
        // get_data
        WalkingInfo newinfo;
        re = outputData_String(getText(R.string.walkinginfo).toString());
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        newinfo = gson.fromJson(re, WalkingInfo.class);

        return newinfo;

    }

    /**
     * Fills the custom title bar and makes its back button finish this activity.
     */
    private void Actionbar(String title) {
        Button btn_back = (Button) findViewById(R.id.btn_back);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(title);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Session token from loc_data, or null if none is saved; it goes into every server post and
     * into the page URL.
     */
    public String getToken() {
        SharedPreferences settings = getSharedPreferences("loc_data", MODE_PRIVATE);
        String token = settings.getString("token", null);
        return token;
    }

    /**
     * Decodes the stored account JSON; returns null when no account is saved, and each caller in
     * this class dereferences the result.
     */
    public Account getHost() {
        String re = null;
        // get_data
        SharedPreferences settings = getSharedPreferences("loc_data", MODE_PRIVATE);
        re = settings.getString("account", null);
        Gson gson = new Gson();
        Account host = gson.fromJson(re, Account.class);
        return host;

    }

    /**
     * Raw string from loc_data under the given key, or null when absent.
     */
    private String outputData_String(String target) {
        String re = null;
        // get_data
        SharedPreferences settings = this.getSharedPreferences("loc_data", MODE_PRIVATE);
        re = settings.getString(target, null);
        return re;
    }

    /**
     * Stores body data in MissionInfoDetail fields: weight goes into calories, body fat into
     * distance, and bone mass times ten, truncated to int, into duration. E.g. a bone mass of 2.57
     * gives (int)25.7 = 25. Its only caller is Api_insertAchieve, after the achievement post
     * succeeds.
     */
    private void API_insertmissioninfodetail(float weight,float bodyfat,float bonewight) {
        Thread thread=new Thread(new Runnable() {
            @Override
            public  void  run() {
                Bundle bundle = new Bundle();
                String apilink = getText(R.string.api_updateMissionInfoWalkii).toString();
                MissionInfoDetail missionInfoDetail=new MissionInfoDetail();
                MissionInfoDetailId missionInfoDetailId=new MissionInfoDetailId();
                missionInfoDetailId.setAccountSerialNo(getHost().getSerialNo());
                missionInfoDetailId.setMissionNo(myMissionInfo.getMissionNo());
                missionInfoDetailId.setSequenceNo(0);

                missionInfoDetail.setCalories(weight);
                missionInfoDetail.setDistance(bodyfat);
                missionInfoDetail.setDuration((int)(bonewight*10));
                // nowdate comes from the last successful mission fetch.
                missionInfoDetail.setFinishTime(nowdate);
                missionInfoDetail.setId(missionInfoDetailId);

                Map<String, Object> params = new HashMap<String, Object>();
                params.put("token",getToken());
                params.put("missionInfoDetail",missionInfoDetail);
                String newprofile=gson.toJson(params);



                try {
                    String result=HttpUtile.getHtmlByPost(apilink,newprofile);
                    // A response that is not JSON or lacks isSuccess throws into the catch below,
                    // which only prints, so the dialog stays open with its upload button disabled.
                    boolean comfirmresult = new JSONObject(result).getBoolean("isSuccess");//抓出success後面的值

                    if (comfirmresult) {
                        // On success the upload button is hidden, the finished-today label is
                        // shown and the dialog closes; then the mission info is fetched again so
                        // the stage and page refresh.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                show_info(R.string.show_uploadsuccess);
                                btn.setClickable(true);
                                btn.setVisibility(View.GONE);
                                tv2.setVisibility(View.VISIBLE);
                                tv2.setText(R.string.index_finished_today);
                                mdialog.cancel();

                            }
                        });
                        // Called on this worker thread; API_GetMissionInfo starts its own thread,
                        // so it returns at once.
                        API_GetMissionInfo(myMissionInfo.getMissionNo());
                    } else {
                        // On a false flag both buttons are re-enabled so the user can submit
                        // again.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                show_info("失敗！！！");
                                btn.setClickable(true);
                                mbtnUPload.setClickable(true);
                            }
                        });

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });
        thread.start();
    }

    /**
     * Each call builds a new dialog and rebinds mdialog, showimg, mbtnUPload and
     * mDialogProgressBar to it; later upload callbacks use whichever dialog was opened last.
     */
    private void  Dialog_imgupload(){
        mdialog = new Dialog(this, R.style.Dialog_Fullscreen);
        mdialog.setContentView(R.layout.dialog_uploadpic_bmi);
        mdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        showimg = (ImageView)mdialog.findViewById(R.id.img);
        Button btnCancel = (Button)mdialog.findViewById(R.id.btnCancel);
        mbtnUPload = (Button)mdialog.findViewById(R.id.btn);
        Button btnimg = (Button)mdialog.findViewById(R.id.btn_img);
        TextView title = (TextView) mdialog.findViewById(R.id.title);
        title.setText(R.string.title_selectoic);

        // The three inputs hold weight, bone mass and body fat; the body fat field has the id
        // ed_body_weight.
        final EditText edWeight= (EditText) mdialog.findViewById(R.id.ed_weight);
        final EditText edBoneWeight= (EditText) mdialog.findViewById(R.id.ed_boneweight);
        final EditText edBodyfat= (EditText) mdialog.findViewById(R.id.ed_body_weight);

        mDialogProgressBar=(ProgressBar)mdialog.findViewById(R.id.progressBar1) ;
        mDialogProgressBar.setVisibility(View.INVISIBLE);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mdialog.cancel();
            }
        });
        // Lets any app that returns an image answer; the result arrives in onActivityResult under
        // PHOTO_REQUEST_GALLERY.
        btnimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


                intent.setType("image/*");//选择图片
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, PHOTO_REQUEST_GALLERY);

            }
        });

        mbtnUPload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so a second tap cannot send a duplicate while the posts run; the
                // failure paths in Api_insertAchieve turn it back on.
                mbtnUPload.setClickable(false);

                try {
                    // Empty or non-numeric text, such as "" or "60,5", makes parseFloat throw
                    // NumberFormatException, handled below. mImgUrl is passed as it is, null when
                    // no image was uploaded.
                    Api_insertAchieve(mImgUrl,Float.parseFloat(edWeight.getText().toString()),Float.parseFloat(edBoneWeight.getText().toString()),Float.parseFloat(edBodyfat.getText().toString()));
                } catch (NumberFormatException e) {
                    mbtnUPload.setClickable(true);
                    show_info(R.string.show_fail);
                }
            }
        });
        mdialog.show();
    }

    /**
     * Two toast helpers: this one takes literal text, the next takes a string resource id.
     */
    private void show_info(String info) {

        Toast.makeText(this, info, Toast.LENGTH_SHORT).show();

    }
    private void show_info(int info) {

        Toast.makeText(this,info, Toast.LENGTH_SHORT).show();

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("DDW", "onActivityResult"  );
        // Gallery result: older systems turn the content URI into a file path and use the system
        // crop action; from API 30 (R) the crop library gets the URI directly.
        if (requestCode == PHOTO_REQUEST_GALLERY)
        {
            if (data != null) {
                // Below API 11, and from API 11 to 18, the path comes from the matching
                // RealPathUtil helper.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

                    String imagePath = RealPathUtil.getRealPathFromURI_BelowAPI11(this, data.getData());
                    cropPicAcndroid(Uri.fromFile(new File(imagePath)));
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

                    String imagePath = RealPathUtil.getRealPathFromURI_API11to18(this, data.getData());
                    cropPicAcndroid(Uri.fromFile(new File(imagePath)));

                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                {
                    try {
                        // The path from FileProvider7 is replaced by the API 19 helper's result;
                        // if resolving or building the file throws, the raw content URI goes to
                        // the crop action instead.
                        String imagePath = FileProvider7.getPath(this, data.getData());

                        imagePath = RealPathUtil.getRealPathFromURI_API19(this, data.getData());
                        cropPicAcndroid(Uri.fromFile(new File(imagePath)));
                    } catch (Exception e) {
                        cropPicAcndroid(data.getData());
                    }

                } else {

                    CropPicWithLib(data.getData());

                }
            }
        }
        // Checked separately from the gallery branch above; neither looks at resultCode, so a
        // non-null data intent is enough to proceed.
        switch (requestCode) {
            case PHOTO_CUT:

                if (data != null) {
                    // PHOTO_CUT expects the cropped bitmap inside the result extras.
                    sentPicToNext(data);
                }
                break;

            //上传大图
            case CHOOSE_BIG_PICTURE:
                // Reads the crop output from tempFile2, where cropPicAcndroid asked the crop app
                // to write, not from data.
                if (data != null) {
                    ContentResolver resolver = this
                            .getContentResolver();

                    Uri uri = Uri.fromFile(tempFile2);
                    if (uri != null) {
                        Bitmap bitmap = null;
                        try {
                            InputStream in = resolver
                                    .openInputStream(Uri.fromFile(tempFile2));
                            try {
                                // decodeStream returns null when the file is not a decodable
                                // image, while API_upLoadImage needs a non-null bitmap.
                                bitmap = BitmapFactory
                                        .decodeStream(in);
                            } finally {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    // ignored
                                }
                            }
                            // The upload starts only after the stream is closed; a missing file
                            // skips it with a printed trace.
                            API_upLoadImage(bitmap);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }

                    }

                }
                break;
        }
        // Result of the crop library started by CropPicWithLib.
        if (requestCode == Crop.REQUEST_CROP)
        {
            handleCrop(resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Crops into a file named cropped in the cache directory, square and at most 600 by 600; the
     * result comes back under Crop.REQUEST_CROP.
     */
    private void CropPicWithLib( Uri inpuri) {

        Uri destinationUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
        Crop.of(inpuri, destinationUri).asSquare().withMaxSize(600,600).start(this);
    }
    /**
     * Only RESULT_OK leads to an upload; a cancelled crop does nothing.
     */
    public void handleCrop(int resultCode, Intent result)
    {
        if (resultCode == RESULT_OK)
        {
            Bitmap bitmap= null;
            bitmap = getBitmapFromUri(this,Crop.getOutput(result));
            API_upLoadImage(bitmap);
        }
    }
    /**
     * Decodes the full image through a read-only file descriptor; returns null on any failure, and
     * the descriptor is closed in every case where it was opened.
     */
    public Bitmap getBitmapFromUri(Context context, Uri uri) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        Bitmap img = null;
        try {
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            if(parcelFileDescriptor != null && parcelFileDescriptor.getFileDescriptor() != null)
                img = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        return img;
    }

    private void cropPicAcndroid(Uri uri)
    {
        // Uses the system crop intent action; the extras ask for a 1:1 crop scaled to 600 by 600,
        // written as JPEG to tempFile2.
        Intent intent = new Intent("com.android.camera.action.CROP");
        // From API 24 the receiving app needs this read grant to open the URI.
        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");    //可裁剪
        //裁剪框的比例，1:1
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        //3.输出的大小
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        intent.putExtra("scale", true);//开启缩放
        // With return-data false the image comes back only through the EXTRA_OUTPUT file, which
        // the CHOOSE_BIG_PICTURE branch reads.
        intent.putExtra("return-data", false);

        intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(tempFile2));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());//输出图片的格式，一般设为jpg就行

        startActivityForResult(intent, CHOOSE_BIG_PICTURE);    //显示后用于上传大图
        Log.d("info", "done");
    }

    //按比例缩放并压缩图片
    public static Bitmap getBitmapFormUri(Activity ac, Uri uri) throws FileNotFoundException, IOException {
        // Two passes over the same URI: the first reads only the bounds, the second decodes with a
        // sample size, so the stream is opened twice.
        InputStream input = ac.getContentResolver().openInputStream(uri);
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;//optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        int originalWidth = onlyBoundsOptions.outWidth;
        int originalHeight = onlyBoundsOptions.outHeight;
        // Bounds of -1 mean the image could not be read, and the caller gets null.
        if ((originalWidth == -1) || (originalHeight == -1))
            return null;
        //图片分辨率以480x800为标准
        float hh = 800f;//这里设置高度为800f
        float ww = 480f;//这里设置宽度为480f
        //缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        int be = 1;//be=1表示不缩放
        // E.g. 3000x2000 is landscape and wider than 480, so be = (int)(3000/480) = 6; 1080x1920
        // gives be = (int)(1920/800) = 2; a square image matches neither branch and keeps be = 1.
        if (originalWidth > originalHeight && originalWidth > ww) {//如果宽度大的话根据宽度固定大小缩放
            be = (int) (originalWidth / ww);
        } else if (originalWidth < originalHeight && originalHeight > hh) {//如果高度高的话根据高度固定大小缩放
            be = (int) (originalHeight / hh);
        }
        if (be <= 0)
            be = 1;
        //比例压缩
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // The decoder rounds a sample size down to a power of two, so be = 6 decodes at one
        // quarter of each side.
        bitmapOptions.inSampleSize = be;//设置缩放比例
        bitmapOptions.inDither = true;//optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        input = ac.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();

        return compressImage(bitmap);//再进行质量压缩
    }

    // 压缩图片的方法
    public static Bitmap compressImage(Bitmap image) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);//质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        int options = 100;
        // The quality sequence is 100, then 100 again, then 90, 80 and so on, because options is
        // lowered only after each re-encode. The size test uses integer division, so 103,330 bytes
        // counts as 100 KB and ends the loop.
        while (baos.toByteArray().length / 1024 > 100) {  //循环判断如果压缩后图片是否大于100kb,大于继续压
            baos.reset();//重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
            options -= 10;//每次都减少10
        }
        // Decodes the compressed bytes into a new Bitmap, so the result carries the JPEG quality
        // loss.
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
        return bitmap;
    }
    /**
     * 自定義的程式，傳到下一張圖片
     *
     * @param picdata
     */
    private void sentPicToNext(Intent picdata) {
        // Takes the bitmap stored under the "data" extra; with no extras nothing happens.
        Bundle bundle = picdata.getExtras();
        if (bundle != null) {
            Bitmap photo = bundle.getParcelable("data");
            try {
                API_upLoadImage(photo);
                // tempFile is deleted once the upload thread has been started, not after the
                // upload finishes.
                tempFile.delete();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }
    /**
     * Must be called on the main thread after Dialog_imgupload, since it shows mDialogProgressBar.
     * Encodes the bitmap as PNG, which is lossless and ignores the quality 80, then Base64 with
     * DEFAULT flags, which insert line breaks, and posts it from a worker thread. The link goes to
     * mHandler_test; the delete hash is stored directly in mdeletehash.
     */
    public void API_upLoadImage(Bitmap bitmap)
    {
        mDialogProgressBar.setVisibility(View.VISIBLE);
        mbitmap=bitmap;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
        byte[] byte_arr = stream.toByteArray();
        String imageString = new String(Base64.encodeToString(byte_arr, Base64.DEFAULT));
        Thread thread = new Thread( new Runnable() {
            @Override
            public void run() {
                // The host's API key comes from a string resource.
                String apikey =getText(R.string.imgur_key).toString();

                String result = "";
                Bundle bundle = new Bundle();
                Log.d("info", "e");
                try {
                    result =HttpUtile.uploadimagetoImgur("https://api.imgur.com/3/upload.json",apikey,imageString);

                    JSONObject jsonObject = new JSONObject(result);
                    String detail = jsonObject.getString("data");
                    JSONObject jsonObject3 = new JSONObject(detail);
                    String getResult = jsonObject3.getString("link");
                    // The delete hash is saved on the worker thread before the handler runs.
                    mdeletehash =jsonObject3.getString("deletehash");
                    LogcatInfo.showinfo(result,getClass().getName());
                    if (result != null) {
                        LogcatInfo.showinfo(getResult,getClass().getName());
                        bundle.putString("response", getResult);
                    } else {
                        bundle.putString("response", "null");
                    }

                    Message msg2 = new Message();
                    msg2.setData(bundle);
                    mHandler_test.sendMessage(msg2);
                } catch (Exception e) {
                    e.printStackTrace();
                    // On any failure the progress bar is hidden and a toast shown; mImgUrl keeps
                    // its previous value.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDialogProgressBar.setVisibility(View.GONE);
                            show_info(R.string.show_fail);
                        }
                    });
                }
            }
        });

        thread.start();

    }
    /**
     * Main-thread receiver for upload results: on a link it hides the progress bar, stores the
     * link for the next submit and shows the uploaded bitmap as preview.
     */
    private  Handler mHandler_test = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String re = bundle.getString("response");
            LogcatInfo.showinfo(re,getClass().getName());
            // A "null" response changes nothing, so the progress bar stays visible.
            if (!re.equalsIgnoreCase("null")) {
                try {
                    mDialogProgressBar.setVisibility(View.GONE);
                    mImgUrl = re;
                    LogcatInfo.showinfo(mImgUrl,getClass().getName());
                    showimg.setImageBitmap(mbitmap);                    //此程式是將檔案放到imageview上去

                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Posts an Achievements record of type 4, the type the history list filters on, with the image
     * link, the delete hash as its record and the measurements as note text, e.g. 60.5f, 2.8f and
     * 22f give "60.5,2.8,22.0". On isSuccess it calls API_insertmissioninfodetail on this same
     * worker thread; otherwise, or on an exception, it re-enables the upload button.
     */
    private void  Api_insertAchieve(final String url, final float weight, final float boneweight, final float bodyfat) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Logs only whether a delete hash is present, not its value.
                Log.d("DDW", "deletehash set =" + (mdeletehash != null && !mdeletehash.isEmpty()));
                String apilink = MissioninfoActivityBMI_PICPage.this.getText(R.string.api_insertachieve).toString();

                Map<String, Object> params = new HashMap<String, Object>();
                Achievements achievements=new Achievements();
                AchievementsId achievementsId=new AchievementsId();
                achievementsId.setAccountSerialNo(getHost().getSerialNo());
                // Timestamp from the same GMT helper call used for nowdate.
                achievementsId.setTimes(gmt_tool.setGMTdate(0));
                achievements.setAchievementNo(0);
                achievements.setId(achievementsId);
                achievements.setAuthority(false);
                achievements.setDistance(0);
                achievements.setDuration(0);
                achievements.setHeart(0);
                achievements.setImageUrl(url);
                achievements.setLocation(null);
                achievements.setMissionNo(myMissionInfo.getMissionNo());
                achievements.setRecord(mdeletehash);
                // The order must match news_Adapter.getView, which reads index 0 as weight, 1 as
                // bone mass and 2 as body fat.
                achievements.setNote(weight+","+boneweight+","+bodyfat);
                achievements.setTitle(myMissionInfo.getMissionName());
                achievements.setType(4);

                params.put("achievements", achievements);
                params.put("token", getToken());
                String profile_info = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().toJson(params);

                try {
                    String respon = HttpUtile.getHtmlByPost(apilink, profile_info);
                    Bundle bundle = new Bundle();
                    JSONObject jsonObject = new JSONObject(respon);
                    boolean comfirmresult = jsonObject.getBoolean("isSuccess");//抓出success後面的值

                    Message msg2 = new Message();
                    if (comfirmresult) {
                        // The arguments follow the callee's parameter order (weight, bodyfat,
                        // bonewight), not this method's.
                        API_insertmissioninfodetail(weight,bodyfat,boneweight);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                show_info(R.string.show_fail);
                                mbtnUPload.setClickable(true);
                            }
                        });

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            show_info(R.string.show_fail);
                            mbtnUPload.setClickable(true);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Menu dialog using the first three of its seven buttons, for history, the mission rules page
     * and cancel; the other four are hidden.
     */
    private void  Dialog_selector(){
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect3);
        TextView title= (TextView) dialog.findViewById(R.id.title);
        title.setText(R.string.label_funcs);
        TextView content= (TextView) dialog.findViewById(R.id.cont);
        content.setText(R.string.label_funcslist);
        Button btn1 = (Button) dialog.findViewById(R.id.btn1);
        Button btn2 = (Button) dialog.findViewById(R.id.btn2);
        Button btn3 = (Button) dialog.findViewById(R.id.btn3);
        Button btn4 = (Button) dialog.findViewById(R.id.btn4);
        Button btn5 = (Button) dialog.findViewById(R.id.btn5);
        Button btn6 = (Button) dialog.findViewById(R.id.btn6);
        Button btn7 = (Button) dialog.findViewById(R.id.btn7);

        btn4.setVisibility(View.GONE);
        btn5.setVisibility(View.GONE);
        btn6.setVisibility(View.GONE);
        btn7.setVisibility(View.GONE);

        btn1.setText(R.string.btn_myrecord);
        btn2.setText(R.string.btn_mission_intro);
        btn3.setText(R.string.btn_cancel);

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog_upload_history();
                dialog.cancel();
            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the mission's rule text as a URL in WebViewOnlyActivity.
                toWebView(myMissionInfo.getRule());
                dialog.cancel();
            }
        });
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }
    /**
     * Full-screen dialog listing past uploads; tvIndex and lv are bound before GetAchievementList
     * starts, because its handler writes to them.
     */
    public void  Dialog_upload_history(){
        final Dialog dialog = new Dialog(this, R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.list_only_activity);

        // Rebuilds the same options and loader configuration that findview sets up.
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory()
                .cacheOnDisc()
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();

        imageLoader.init(config);

        Button back = (Button) dialog.findViewById(R.id.btn_back);
        tvIndex= (TextView) dialog.findViewById(R.id.tvIndex) ;
        lv=(ListView)dialog.findViewById(R.id.listView);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        GetAchievementList();
        dialog.show();
    }
    /**
     * Posts the account serial and mission number, then forwards the response's dataList member as
     * text to mHandler_achievement. If anything throws, no message is sent, so the list stays
     * empty and tvIndex keeps its layout text.
     */
    private void GetAchievementList() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();

                Map<String, Object> params = new HashMap<String, Object>();
                params.put("accountSerialNo",getHost().getSerialNo());
                params.put("missionNo",myMissionInfo.getMissionNo());
                String apilink = getText(R.string.api_getachievebymsidanduid).toString();
                Gson gson = new Gson();
                String json = gson.toJson(params);
                try {
                    String respon = HttpUtile.getHtmlByPost(apilink, json);

                    String res = "";
                    JSONObject jsonObject = new JSONObject(respon);
                    res = jsonObject.getString("dataList");

                    if (respon != null) {
                        bundle.putString("response", res);
                    } else {
                        bundle.putString("response", "null");
                    }

                    Message msg = new Message();
                    msg.setData(bundle);
                    mHandler_achievement.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();

                }

            }
        });
        thread.start();
    }
    /**
     * Raw list of the type 4 achievements shown by the adapter; replaced on each response.
     */
    private ArrayList achievelist = new ArrayList();
    private Handler mHandler_achievement = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String re = bundle.getString("response");

            // A "null" response shows the no-record label and sets no adapter.
            if (re.equalsIgnoreCase("null")) {
                tvIndex.setText(R.string.label_no_record);
            } else {
                try {
                    achievelist = new ArrayList();
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    List<Achievements> temp = gson.fromJson(re, new TypeToken<List<Achievements>>() {
                    }.getType());
                    int index = 0;
                    // Keeps only type 4 records in server order; index always equals the list
                    // size, so each add appends at the end.
                    for (Achievements oitem : temp) {
                        if(oitem.getType()==4)
                        {
                            achievelist.add(index, oitem);
                            index = index + 1;
                        }
                    }
                    // An empty result still gets an empty adapter, so the list clears under the
                    // label.
                    if(achievelist.size()==0)
                    {
                        tvIndex.setText(R.string.label_no_record);
                    }

                    MissioninfoActivityBMI_PICPage.news_Adapter adapter = new MissioninfoActivityBMI_PICPage.news_Adapter();
                    adapter.setGroup(achievelist);

                    lv.setAdapter(adapter);
                } catch (Exception e) {
                    Log.d("note", "fail");
                    System.out.println(e.getMessage());
                }

            }
        }
    };
    /**
     * List adapter over achievements; getItem and getItemId both return the position, and setGroup
     * must be called before the adapter is attached, since getCount reads the list.
     */
    class news_Adapter extends BaseAdapter {
        /**
         * Cached row views, stored as the row's tag so recycled rows skip the findViewById
         * lookups.
         */
        private class ViewHolder {
            public ImageView image;
            public TextView status;
            public TextView note;
            public TextView date;
        }

        private ArrayList<Achievements> list;
        private ImageLoadingListener animateFirstListener2 = new AnimateFirstDisplayListener2();

        public void setGroup(ArrayList list) {
            this.list = list;
        }

        public void setImg(HashMap params) {
        }

        @Override
        public int getCount() {
            return this.list.size();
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
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_uploadhistory, parent, false);
                viewHolder = new ViewHolder();

                viewHolder.image = (ImageView) convertView.findViewById(R.id.image);


                viewHolder.status=convertView.findViewById(R.id.status);

                viewHolder.date=convertView.findViewById(R.id.date);
                viewHolder.note=convertView.findViewById(R.id.note);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Splits the note written by Api_insertAchieve; a note with fewer than three
            // comma-separated parts makes the index reads below throw.
            final  String[] ele=list.get(position).getNote().split("\\,");

            // The status view shows the record date; the date view shows the weight and the note
            // view shows bone mass and body fat, each under a fixed label.
            viewHolder.status.setText(new GMTTransfer().showDatewithyyyymmdd(list.get(position).getId().getTimes()));
            viewHolder.date.setTextColor(Color.GRAY);
            viewHolder.note.setTextColor(Color.GRAY);
            viewHolder.date.setText("體重(kg)"+ele[0]);
            viewHolder.note.setText("骨骼質量："+ele[1]+"\n"+"體脂肪(%)："+ele[2]);


            // Loads the stored image link asynchronously with the shared options, so a recycled
            // row gets the current row's image.
            imageLoader.displayImage(list.get(position).getImageUrl(), viewHolder.image, options, animateFirstListener2);

            return convertView;
        }
    }
    /**
     * Starts WebViewOnlyActivity with the given text under the extra key url.
     */
    private void toWebView(String intexturl) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("url", intexturl);
        intent.putExtras(bundle);
        intent.setClass(MissioninfoActivityBMI_PICPage.this, WebViewOnlyActivity.class);
        MissioninfoActivityBMI_PICPage.this.startActivity(intent);
    }
}
