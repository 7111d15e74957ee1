/*
 * Lets the user attach a food photo and tick items from a mission's detail list, then saves both
 * as an achievement record. The user's mission and the mission arrive as JSON extras. The
 * mission's detail entries become toggle buttons, and their states are kept in a parallel list of
 * booleans. A picked image is cropped to a square, Base64-encoded and uploaded to Imgur on a
 * worker thread; the handler then keeps the returned link and deletehash. Saving packs the ticked
 * items into an int bitmask, asks for confirmation and inserts the achievement; the data returned
 * from that insert drives a mission info detail insert, and the screen closes once that succeeds.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.foodrecord;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.ViewModel.AchievementsViewModel;
import com.galvotec.walkiiapp.com.ViewModel.MissionDetailViewModel;
import com.galvotec.walkiiapp.com.ViewModel.MissionInfoDetailViewModel;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.LogcatInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class MissioninfoActivityFoodRecordEdit extends BaseActivity {
    /**
     * Display size in pixels, read in findView. resizeView scales a 720 by 1280 layout to it, so
     * it must be set before any item buttons are built.
     */
    private int screen_w;

    private int screen_h;
    private AchievementsViewModel achievementsViewModel;
    private MissionInfoDetailViewModel missionInfoDetailViewModel;
    private Button btnCancel;
    private Button btnSave;

    private Button btnAddImg;
    private Button btn_rotate;
    private ImageView ImgPic;
    private ProgressBar ProgressBar;
    /**
     * Bitmask of ticked items, computed when save is pressed; both the achievement insert and the
     * later mission info detail insert read it.
     */
    private int finialdata = 0;
    private MyMissionInfo myMissionInfo;
    /**
     * Link of the last accepted upload. It stays null until one succeeds, and saving is refused
     * while it is null.
     */
    private String imgUrl = null;
    private Bitmap mbitmap = null;
    private String deletehash = "";
    /**
     * Counter stamped on each upload, so the handler can drop any reply that is not from the
     * newest upload.
     */
    private int uploadSeq = 0;

    private MissionDetailViewModel missionDetailViewModel;
    private ArrayList<MissionDetail> missiondetail_list = new ArrayList<>();
    private MissionInfo missionInfo;

    private int MinWordsLimite = 0;
    private int kcal = 0;
    private int position = 0;
    private FrameLayout ItemsListview;
    private ImageView bar;
    GMTTransfer gmt_tool = new GMTTransfer();
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    /**
     * One entry per shown item, in the order the buttons were added; entry i belongs to the button
     * tagged i and records whether it is ticked.
     */
    ArrayList<Boolean> arrayList = new ArrayList<>();

    //imgur的API呼叫處理中
    private Handler mHandler_test = new Handler() {
        // Bound to the looper of the thread that built the activity, which is the main thread, so
        // it may touch views. The worker always puts a "response" string, with the literal "null"
        // marking failure.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Example: two quick rotate taps send uploads 3 and 4; if the reply for 3 arrives
            // after 4 was sent, it is ignored here.
            if (msg.arg1 != uploadSeq) {
                return;
            }
            Bundle bdl = msg.getData();
            String response = bdl.getString("response");
            if(!response.equalsIgnoreCase("null")) {
                try {
                    ProgressBar.setVisibility(View.GONE);

                    imgUrl =response;
                    deletehash = bdl.getString("deletehash");
                    // The preview changes only here, once the upload of the current bitmap has
                    // been accepted.
                    ImgPic.setImageBitmap(mbitmap);
                } catch (Exception e) {

                }
            } else {
                ProgressBar.setVisibility(View.GONE);
                show_info(R.string.label_fail);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foodrecord_edit);

        getSupportActionBar().hide();
        LogcatInfo.logInfo("MissioninfoActivityPicScoreEdit", MissioninfoActivityFoodRecordEdit.class);
        // findView must run first: it sets the screen size and the item container that the
        // detail-list observer registered in initsetting uses.
        findView();
        initsetting();
    }

    /**
     * Expects extras "data" and "data2" holding JSON for the user's mission and the mission.
     * Observers are attached before the fetch so its result is seen.
     */
    private void initsetting() {
        Bundle bundle = this.getIntent().getExtras();
        String data = bundle.getString("data");
        String data2 = bundle.getString("data2");

        this.myMissionInfo = gson.fromJson(data, MyMissionInfo.class);
        this.missionInfo = gson.fromJson(data2, MissionInfo.class);

        missionDetailViewModel = new ViewModelProvider(this).get(MissionDetailViewModel.class);
        achievementsViewModel = new ViewModelProvider(this).get(AchievementsViewModel.class);
        missionInfoDetailViewModel = new ViewModelProvider(this).get(MissionInfoDetailViewModel.class);
        observeViewModel();

        missionDetailViewModel.fetchMissionDetailData(myMissionInfo.getMissionNo(), getToken());
    }

    private void observeViewModel() {
        // On failure the save button is enabled again for a retry; on success it stays disabled,
        // which blocks a second insert.
        achievementsViewModel.getInsertResultData().observe(this, result -> {
            if (result) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        show_info(R.string.title_uploadsuccess);
                    }
                });
            } else {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnSave.setClickable(true);
                        show_info(R.string.label_fail);
                    }
                });
            }
        });

        // Runs when the achievement insert returns its data; builds the matching mission info
        // detail from the same bitmask and that data.
        achievementsViewModel.getInsertNoData().observe(this, List -> {
            MissionInfoDetail missionInfoDetail = new MissionInfoDetail();
            missionInfoDetail.initMissionInfoDetail(myMissionInfo.getMissionNo(), getApplicationContext());
            missionInfoDetail.setDataFoodRecordMission(finialdata, List);

            missionInfoDetailViewModel.insertMissionInfoDetail(missionInfoDetail, getToken());
        });
        // Only a successful detail insert closes the screen; a failed one is not handled here.
        missionInfoDetailViewModel.InsertMissionInfoResult().observe(this, result -> {
            if (result) {
                finish();
            }
        });

        // Builds one toggle button per entry whose category, parsed as an integer, is below 10000;
        // other entries are skipped and take no index. A non-numeric category makes parseInt
        // throw.
        missionDetailViewModel.getMissionDetailList().observe(this, List -> {
            if (List != null) {

                int index = 0;
                for (int i = 0; i < List.size(); i++) {

                    int compare = Integer.parseInt(List.get(i).id.category);

                    if(compare<10000){
                        RadioButton mRadioButton = new RadioButton(this);

                        // Buttons are stacked by top margin in steps of 80 design units. Example
                        // on a 1080 by 1920 screen: index 2 sits at 160 × 1.5 = 240 px, is 1050 by
                        // 120 px, and is 15 px from the left.
                        mRadioButton.setLayoutParams(resizeView(10,index*80,700,80));
                        mRadioButton.setText(List.get(i).desc1);
                        mRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
                        mRadioButton.setTag(index);
                        mRadioButton.setTextColor(Color.rgb(100,100,100));

                        mRadioButton.setChecked(false);

                        arrayList.add(false);
                        // index, not i, is captured so the button, its tag and its list entry
                        // share one position even when entries are skipped.
                        final int finalI = index;
                        mRadioButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                // The list, not the button's own state, decides, so a second tap
                                // clears the tick, which a plain radio button would not do.
                                if (arrayList.get(finalI)) {
                                    mRadioButton.setChecked(false);
                                    arrayList.set(finalI, false);
                                }else {
                                    mRadioButton.setChecked(true);
                                    arrayList.set(finalI, true);
                                }
                            }
                        });
                        ItemsListview.addView(mRadioButton);
                        index++;
                    }
                }
            }
        });
    }

    public String getToken() {
        return tokenHandler.getToke(this);
    }
    public Account getHost() {
        SharedPreferences setting = this.getSharedPreferences("loc_data", Context.MODE_PRIVATE);
        String accountJson = setting.getString("account", null);

        return new Gson().fromJson(accountJson, Account.class);
    }
    private void show_info(int resId){
        Toast.makeText(getApplicationContext(), resId , Toast.LENGTH_SHORT).show();
    }
    private void findView() {
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnAddImg = (Button) findViewById(R.id.pic4);
        ImgPic = (ImageView) findViewById(R.id.pic3);
        btn_rotate = (Button) findViewById(R.id.btn_rotate);
        ItemsListview = (FrameLayout) findViewById(R.id.itemlist);

        bar = (ImageView) findViewById(R.id.bar2);

        /**
         * 以下為調整排版需要使用
         */
        DisplayMetrics dm = new DisplayMetrics();
        // The full display pixel size becomes the scale base for resizeView.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screen_w = dm.widthPixels;
        screen_h = dm.heightPixels;

        btnSave = (Button) findViewById(R.id.btn);

        //設定圖片上方的圓圈圖示為不可見
        ProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
        ProgressBar.setVisibility(View.INVISIBLE);

        btnCancel.setOnClickListener(new View. OnClickListener() {

            @Override
            public void onClick( View v) {
                finish();
            }
        });
        btn_rotate.setOnClickListener(new View. OnClickListener() {

            @Override
            public void onClick( View v) {

                // Each tap turns the current image 90 degrees clockwise and uploads it again under
                // a new sequence number; with no image yet, nothing happens.
                if(mbitmap != null)
                {
                    Bitmap bitmap = rotateBitmap(mbitmap, 90f);
                    updateImage(bitmap);

                }
            }
        });

        btnAddImg.setOnClickListener(new View. OnClickListener() {

            @Override
            public void onClick( View v) {
                // Opens an app that can return an image; the result comes back in onActivityResult
                // under PHOTO_REQUEST_GALLERY.
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
            }
        });


        btnSave.setOnClickListener(new View. OnClickListener() {

            @Override
            public void onClick( View v) {
                // Disabled at once to stop repeated taps; the missing-image exit and every cancel
                // of the dialog turn it back on.
                btnSave.setClickable(false);

                if(imgUrl==null){
                    show_info(R.string.show_data_lack);
                    btnSave.setClickable(true);

                }else {

                    StringBuilder stringBuilder = new StringBuilder();
                    // Walks the list backwards so that item 0 becomes the last, least significant
                    // digit. Example: ticks [true, false, true, false] give "0101" = 5, and an
                    // empty list gives 0. The highest ticked index must stay below 31 for
                    // Integer.parseInt to fit the value in an int; beyond that it throws.
                    for (int i = arrayList.size()-1; i >= 0; i--) {
                        boolean boolean_temp = arrayList.get(i);
                        if (boolean_temp) {
                            stringBuilder.append("1");
                        } else {
                            stringBuilder.append("0");
                        }
                    }

                    String binary_str = stringBuilder.toString();
                    finialdata = binary_str.isEmpty() ? 0 : Integer.parseInt(binary_str, 2);

                    // finialdata is set before the dialog opens because both insert steps read it
                    // later.
                    DialogNotic();
                }
            }
        });
    }
    //上傳
    private void DialogNotic() {
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);

        dialog.setContentView(R.layout.dialog_select_tool);

        Button button_cancel =(Button) dialog.findViewById (R.id.button1);
        Button button_confrim =(Button) dialog.findViewById (R.id.button2);
        TextView textView =(TextView) dialog.findViewById (R.id.title);
        textView.setText(R.string.show_upload_confirm);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);

        button_confrim.setText(R.string.btn_confirm);
        button_confrim.setOnClickListener(new View. OnClickListener() {
            @Override
            public void onClick( View v) {

                    Api_insertAchieve();

                // dismiss, unlike cancel, does not fire the cancel listener, so the save button
                // stays disabled while the insert runs.
                dialog.dismiss();
            }
        });
        button_cancel.setText(R.string.btn_cancel);

        button_cancel.setOnClickListener(new View. OnClickListener() {
            @Override
            public void onClick( View v) {
                btnSave.setClickable(true);
                dialog.cancel();
            }
        });
        // Closing the dialog with the back key or an outside tap turns the save button back on.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                btnSave.setClickable(true);
            }
        });
        dialog.show();
    }

    /**
     * Request codes matched in onActivityResult; each case there must be distinct from the others,
     * including Crop.REQUEST_CROP.
     */
    private static final int PHOTO_REQUEST_GALLERY = 2;// 相簿獲取

    private static final int CROP_IMAGE_REQUEST = 9;//回傳裁剪

    private File tempFile2;

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data) {
        // Three steps share this callback: the gallery pick starts a crop, and each crop library
        // reports back under its own request code.
        switch (requestCode) {
            case CROP_IMAGE_REQUEST:
                handleCropResult(resultCode, data);
                break;
            case PHOTO_REQUEST_GALLERY:
                // data is null when the user leaves the gallery without picking, and then nothing
                // happens.
                if (data!= null ) {

                    // From API 30 only uCrop is used. Below it, an exception while starting uCrop
                    // falls back to the older Crop library, which replies under Crop.REQUEST_CROP.
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                        cropImage(data.getData());//android30以上建議方法。
                    }else {
                        try{
                            cropImage(data.getData());//android30以下建議方法。
                        } catch (Exception e) {
                            CropPicWithLib(data.getData());//淘汰的裁剪方法，做為Android低於30的錯誤處理。
                        }
                    }
                }
                break;
            case Crop.REQUEST_CROP:// 如果是剪切请求
                handleCrop(resultCode, data);
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Crops to a 1:1 square into a fixed cache file, so each crop replaces the previous one; the
     * result returns under CROP_IMAGE_REQUEST.
     */
    private void cropImage(Uri uri) {
        UCrop.Options options = new UCrop.Options();

        options.setCompressionFormat(Bitmap.CompressFormat.PNG);//png保留透明圖層
        options.setCompressionQuality(80);
        options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.ALL,
                UCropActivity.ALL);

        //实现裁剪
        UCrop.of(uri,Uri.fromFile(new File(getCacheDir(), "cropped_image.jpg")))
                .withAspectRatio(1, 1)
                .withOptions(options)
                .start(this, CROP_IMAGE_REQUEST);
    }

    /**
     * Decodes the cropped file at half width and height (inSampleSize 2), so 1200 by 1200 becomes
     * 600 by 600, to cut memory before the PNG and Base64 copies in updateImage. A cancelled crop
     * is ignored, and a failed decode reaches updateImage as null.
     */
    private void handleCropResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            final Uri resultUri = UCrop.getOutput(data);
            if (null != resultUri) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                Bitmap bitmap = BitmapFactory.decodeFile(resultUri.getPath(),options);
                try {
                    updateImage(bitmap);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private Bitmap uriToBitmap(final Uri selectedFileUri) {
        try {
            Bitmap image = BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedFileUri));
            return image;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Square crop, capped at 600 by 600, written to a fixed cache file.
     */
    private void CropPicWithLib(Uri uri) {
        Crop.of(uri,Uri.fromFile(new File(getCacheDir(), "cropped")))
                .asSquare()
                .withMaxSize(600, 600).start(this);
    }

    /**
     * A null bitmap from a failed read reaches updateImage, which shows the failure message.
     */
    public void handleCrop( int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            updateImage(getBitmapFromUri(this,Crop.getOutput(result)));
        }
    }


    /**
     * Reads through a file descriptor opened read-only and closes it in finally; any failure
     * returns null.
     */
    public Bitmap getBitmapFromUri(Context context, Uri uri){
        Bitmap bitmap = null;
        ParcelFileDescriptor pfd = null;
        try {
            pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            if(pfd != null && pfd.getFileDescriptor() != null){
                bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(pfd != null){
                try {
                    pfd.close();
                } catch (IOException e) {
                }
            }
        }
        return bitmap;
    }

    /**
     * createBitmap with the rotation matrix returns a new bitmap whose width and height swap for a
     * 90-degree turn; filtering smooths the result.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * mbitmap is replaced at once, but imgUrl, deletehash and the preview change only when the
     * handler accepts the reply for this upload's sequence number.
     */
    public void updateImage(Bitmap bitmap) {
        if (bitmap == null) {
            show_info(R.string.label_fail);
            return;
        }
        ProgressBar.setVisibility(View.VISIBLE);
        mbitmap=bitmap;

        // Client key read from a string resource and sent with the upload request.
        final String uniqueImgurID = getText(R.string.imgur_key).toString();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
        byte[] bytes = out.toByteArray();
        // The PNG bytes become Base64 text, about four thirds of their size, and that text is what
        // the upload sends.
        final String imageString = new String(Base64.encodeToString(bytes, Base64.DEFAULT));
        // Pre-increment gives each call a fresh number; the handler compares it with the field, so
        // only the newest call's reply is used.
        final int seq = ++uploadSeq;
        // The network call runs off the main thread; its result returns through mHandler_test.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bdl = new Bundle();
                try {

                    String response = HttpUtile.uploadimagetoImgur("https://api.imgur.com/3/upload.json",uniqueImgurID,imageString);
                    // The link and deletehash are read from the "data" object of the response. If
                    // parsing or the request fails, "null" is sent: imgUrl keeps its earlier
                    // value and the progress bar is hidden.
                    if(response != null){
                        String data  = new JSONObject(response).getString("data");
                        String imgur_url  = new JSONObject(data).getString("link");
                        // deletehash is passed to the handler with the link. It is later saved as
                        // the achievement's record.
                        String hash  = new JSONObject(data).getString("deletehash");
                        bdl.putString("response", imgur_url);
                        bdl.putString("deletehash", hash);
                    }else{
                        bdl.putString("response", "null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    bdl.putString("response", "null");
                }
                Message msg = new Message();
                msg.arg1 = seq;
                msg.setData(bdl);
                mHandler_test.sendMessage(msg);
            }
        });
        thread.start();
    }

    /**
     * Builds the achievement from the accepted link, its deletehash and the bitmask, which is
     * stored as both distance and duration, then sends it. Replies arrive through the observers
     * set in observeViewModel.
     */
    private void Api_insertAchieve() {
        Achievements achievements = new Achievements();
        achievements.initAchieve(myMissionInfo.getMissionNo(), getApplicationContext());
        achievements.setImageUrl(imgUrl);
        achievements.setRecord(deletehash);
        achievements.setDistance(finialdata);
        achievements.setDuration(finialdata);
        achievements.setAuthority(true);
        achievementsViewModel.insertAchievement(achievements, getToken());
    }



    /**
     * Maps a position and size on a 720 by 1280 design grid to the screen: x and width scale by
     * screen width, y and height by screen height, and the int casts drop fractions. It needs
     * screen_w and screen_h from findView; without them every value is 0.
     */
    private ViewGroup.LayoutParams resizeView(int new_left, int new_top, int new_w, int new_h) {

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        double mw = 720;
        double mh = 1280;

        double ratewidth = (double) this.screen_w / mw;
        double rateheight = (double) this.screen_h / mh;
        layoutParams.leftMargin = (int) (new_left * ratewidth);
        layoutParams.topMargin = (int) (new_top * rateheight);
        layoutParams.width = (int) (new_w * ratewidth);
        layoutParams.height = (int) (new_h * rateheight);
        return layoutParams;
    }
}
