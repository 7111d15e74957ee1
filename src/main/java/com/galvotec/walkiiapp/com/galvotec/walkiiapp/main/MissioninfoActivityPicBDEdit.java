/*
 * Lets the user attach a cropped photo and enter time, distance and calories to record a finished
 * mission. The two mission objects arrive as JSON extras. A picked image goes to a crop step,
 * which is either the bundled Crop library or the system crop action depending on the SDK level.
 * updateImage uploads the cropped image in the background, and a Handler stores the returned link
 * in imgUrl on the UI thread. Submitting needs that link and values at least as large as the
 * mission targets. It then posts an achievement and, once that succeeds, a mission-detail record
 * holding the surplus, and closes on success.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.FileProvider7;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.RealPathUtil;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;
import com.galvotec.walkiiapp.com.runii.walkii.bean.AchievementsId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetailId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class MissioninfoActivityPicBDEdit extends AppCompatActivity {

    private Button btnCancel;
    /**
     * Crop output file for the system crop path. It is created in initSetting and read back when
     * CHOOSE_BIG_PICTURE returns.
     */
    private File tempFile2;
    /**
     * Request codes that onActivityResult uses to tell a gallery pick from a system-crop result.
     * Crop.REQUEST_CROP is the third case handled there.
     */
    private static final int PHOTO_REQUEST_GALLERY = 2;
    private static final int CHOOSE_BIG_PICTURE = 4;
    private Button btn,btnAddImg;
    /** Set once the achievement is stored: a retry after a failed detail sends only the detail. */
    private boolean achieveStored = false;
    private ImageView ImgPic;
    private ProgressBar ProgressBar;
    /**
     * Link of the uploaded image. It stays null until an upload succeeds, and the submit button
     * refuses to proceed while it is null.
     */
    private String imgUrl = null;
    /**
     * Bitmap held between the start of an upload and the Handler callback, which shows it only
     * after the link arrives.
     */
    private Bitmap mbitmap;
    private EditText edhour,edMin,edSec,edDist,edKcal;
    /**
     * Amounts by which the entered values exceed the mission targets, set in finishEdit and sent
     * by API_insertmissioninfodetail.
     */
    private int gapKcal,gapDist,gapDur;
    /**
     * Delete hash from the last image upload. It is sent as the achievement's record field and
     * stays empty until an upload succeeds.
     */
    private String deletehash = "";

    GMTTransfer gmt_tool = new GMTTransfer();
    private MyMissionInfo myMissionInfo; //傳送過來的(主要用來修改資料)
    private MissionInfo missionInfo; //傳送過來的(主要用來顯示資料)

    //用來坎存成json資料
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bd_uploadpic);
        getSupportActionBar().hide();
        findView();
        initSetting();
    }

    /**
     * Must run after setContentView. It fixes the crop output file name once per activity instance
     * and parses both JSON extras with the shared date-formatted Gson.
     */
    private void initSetting() {
        tempFile2 = new File(getExternalFilesDir(null).getAbsolutePath(), getPhotoFileName());
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        //解析傳送過來的json資料
        String json = bundle.getString("data");
        String json2 = bundle.getString("data2");
        // "data" feeds missionNo and missionName into the requests, while "data2" supplies the
        // distance, calories and duration targets checked in finishEdit.
        myMissionInfo = gson.fromJson(json, MyMissionInfo.class);
        missionInfo = gson.fromJson(json2, MissionInfo.class);

    }
    /**
     * Builds a name of the form IMG_ followed by the date and time digits and ending in .jpg, so
     * each activity instance gets its own crop file.
     */
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }
    /**
     * Both the token and the account JSON come from the private "loc_data" preferences. When the
     * key is absent the token is null.
     */
    public String getToken(){
        return getSharedPreferences("loc_data",
                MODE_PRIVATE).getString("token",null);
    }

    public Account getHost(){
        String gsonRes = getSharedPreferences("loc_data",
                MODE_PRIVATE).getString("account",null);
        Gson gson = new Gson();
        Account acc = gson.fromJson(gsonRes,Account.class);
        return acc;
    }
    private void show_info(int resId){
        Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
    }
    private void show_info(String str){
        Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
    }
    /**
     * Binds the views and attaches the three click handlers. The progress bar starts hidden and is
     * shown only while an upload runs.
     */
    private void findView() {
        btnCancel = findViewById(R.id.btnCancel);
        btnAddImg = findViewById(R.id.pic4);
        ImgPic = findViewById(R.id.pic3);
        edhour = findViewById(R.id.edhour);
        edMin = findViewById(R.id.edmin);
        edSec = findViewById(R.id.edsec);
        edDist = findViewById(R.id.eddist);
        edKcal = findViewById(R.id.edkcal);
        btn = findViewById(R.id.btn);
        ProgressBar = findViewById(R.id.progressBar1);
        ProgressBar.setVisibility(View.INVISIBLE);


        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btnAddImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Grants read access to the returned content URI so the crop step can open it.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//一定要加
                intent.setType("image/*");
                intent.setAction(
                    //下面這個動作是給使用者開啟圖片時用的
                    Intent.ACTION_GET_CONTENT
                );



                startActivityForResult
                (
                intent
                ,
                PHOTO_REQUEST_GALLERY
                );




            }
        });
        // The button is disabled at once to block double submits. Every failure path, both here
        // and in submitFailed, makes it clickable again.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btn.setClickable(false);
                // An uploaded image is required before any field is checked.
                if(imgUrl != null)
                {
                    finishEdit();
                }
                else{


                    btn.setClickable(true);
                    show_info(
                        R.string.show_confirm_fillinalldata
                            );
                }
            }
        });

    }

    /**
     * Checks the form against the mission targets in the order time, calories, distance, and
     * reports the first shortfall. Otherwise it records the surplus and starts the network calls.
     */
    private void finishEdit() {
        int missionDis = missionInfo.getDistance();
        int missionKcal = missionInfo.getCalories();
        int missionDur = missionInfo.getDuration();


        // All five fields must be non-empty. A non-numeric entry would still fail in the parse
        // calls below.
        if(edKcal.getText().toString().length()>0 && edDist.getText().toString().length()>0 && edSec.getText().toString().length()>0
                && edMin.getText().toString().length()>0 && edhour.getText().toString().length()>0
        ){

            // Total seconds, for example 1 h, 2 min and 3 s gives 3600 + 120 + 3 = 3723.
            int durasec =Integer.parseInt(edhour.getText().toString())*3600+Integer.parseInt(edMin.getText().toString())*60+Integer.parseInt(edSec.getText().toString());
            int kcal = Integer.parseInt(edKcal.getText().toString());
            // Distance is typed in kilometres and stored as whole metres, for example 3.5 becomes
            // 3500. The cast truncates, so 0.0005 becomes 0.
            int disKm = (int)(Float.parseFloat(edDist.getText().toString())*1000);

            // Each value must reach its target. Equal values pass, and only a value below the
            // target is rejected.
            if(durasec < missionDur){
                btn.setClickable(true);
                show_info("確認時間是否正確");
            }
            else if(kcal < missionKcal){
                btn.setClickable(true);
                show_info("確認熱量是否正確");
            }
            else if(disKm < missionDis){
                btn.setClickable(true);
                show_info("確認距離是否正確");
            }
            else
            {
                // Surplus over the target, for example 250 kcal entered against a 200 kcal target
                // gives 50.
                gapKcal = kcal-missionKcal;
                gapDur = durasec-missionDur;
                gapDist = disKm-missionDis;
                // After the achievement has been stored once, a retry sends only the detail, so a
                // second achievement is not created.
                if (achieveStored) API_insertmissioninfodetail();
                else Api_insertAchieve(disKm,durasec,kcal);
            }

        }
        else
            {
            btn.setClickable(true);

            show_info(
                    R.string.show_confirm_fillinalldata
            );
        }
    }

    /** A failed submit: the button works again and a failure message is shown. */
    private final Runnable submitFailed = new Runnable() {
        @Override
        public void run() {
            btn.setClickable(true);
            show_info(
                    R.string.show_fail
            );
        }
    };

    /**
     * Runs the POST on a new thread. It builds an Achievements entity of type 4 for the current
     * account and mission, serialises it with the token, and on success chains into the detail
     * request.
     */
    private void Api_insertAchieve(final int dist,final int dur,final int kcal) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                Log.d("DDW","deletehash ="+ deletehash);
                String url = getText(R.string.api_insertachieve).toString();
                HashMap<String, Object> parad = new HashMap<>();
                Achievements achieve = new Achievements();
                AchievementsId achieveId = new AchievementsId();
                achieveId.setAccountSerialNo(getHost().getSerialNo());
                // The time stamp from gmt_tool is part of the achievement id, together with the
                // account serial number.
                achieveId.setTimes(gmt_tool.setGMTdate(0));
                // A number of 0 is sent for the achievement.
                achieve.setAchievementNo(0);
                achieve.setId(achieveId);
                achieve.setAuthority(true);
                achieve.setDistance(dist); //公尺
                achieve.setDuration(dur);
                achieve.setHeart(kcal);
                achieve.setImageUrl(imgUrl);
                achieve.setLocation(null);
                achieve.setMissionNo(myMissionInfo.getMissionNo());
                // The record field carries the upload's delete hash, not route data.
                achieve.setRecord(deletehash);
                // Calories go both into the heart field and, as text, into the note.
                achieve.setNote(Integer.toString(kcal)); //目前使用熱量
                achieve.setTitle(
                        myMissionInfo.getMissionName()
                );
                achieve.setType(4);
                parad.put("achievements", achieve);
                parad.put("token", getToken());
                // Uses the same date format as the shared gson field, so Date fields serialise as
                // yyyy-MM-dd HH:mm:ss.
                String json = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().toJson(parad);
                try {
                    String result = HttpUtile.getHtmlByPost(url, json);
                    JSONObject jObj = new JSONObject(result);
                    boolean ispass = jObj.getBoolean("isSuccess");
                    // The flag is set before the detail request starts, so a failed detail makes
                    // the next submit skip this call. The success toast appears even though the
                    // detail request is still pending.
                    if (ispass) {
                        //加入任務資訊更新
                        achieveStored = true;
                        API_insertmissioninfodetail();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                show_info(
                                        R.string.show_uploadsuccess
                                );
                            }
                        });

                    } else {
                        // A false isSuccess and any exception, including a response that is not
                        // JSON, both end in the same re-enable and failure toast.
                        runOnUiThread(submitFailed);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(submitFailed);
                }

            }
        }).start();
    }

    /**
     * Handles three request codes. A gallery pick is routed to a crop step, a system-crop result
     * is read back from tempFile2, and a library crop result is read from its output URI. Each
     * path ends in updateImage.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PHOTO_REQUEST_GALLERY:
                if(data!=null)
                {
                    // Below API 11 and from Android Q on, the bundled Crop library is used.
                    // Between those levels the system crop action is used.
                    if(Build.VERSION.SDK_INT<
                            11
                    )
                    {
                        CropPicWithLib(data.getData());
                    }
                    else if
                    (
                            Build.VERSION.SDK_INT<
                                    Build.VERSION_CODES.KITKAT
                    )
                    {
                        // Tries to turn the content URI into a file path so the crop action gets a
                        // file URI. If that throws, the original content URI is passed instead.
                        try {
                            String realUrl = FileProvider7.getPath(this,data.getData());
                            realUrl = RealPathUtil.getRealPathFromURI_API19(this,data.getData());
                            File img = new File(realUrl);
                            cropPicAcndroid(Uri.fromFile(img));
                        }
                        catch (Exception e){
                            cropPicAcndroid(data.getData());
                        }
                    }
                    else if
                    (
                            Build.VERSION.SDK_INT<
                                    Build.VERSION_CODES.Q
                    )
                    {
                        try {
                            String realUrl = FileProvider7.getPath(this,data.getData());
                            realUrl = RealPathUtil.getRealPathFromURI_API19(this,data.getData());
                            File img = new File(realUrl);
                            cropPicAcndroid(Uri.fromFile(img));
                        }
                        catch (Exception e){
                            cropPicAcndroid(data.getData());
                        }
                    }
                    else {
                        CropPicWithLib(data.getData());
                    }
                }
                break;
            // The system crop wrote its result to tempFile2, so the file is decoded directly. A
            // null data intent skips the step, even if the file was written.
            case CHOOSE_BIG_PICTURE:
                //裁剪圖片
                if (data != null) {
                    ContentResolver resolver = getContentResolver();
                    Uri originalUri = Uri.fromFile(tempFile2);
                    if (originalUri != null) {
                        Bitmap bitmap = null;
                        try {
                            // Any IOException is only logged, so the user sees no message and the
                            // image stays unchanged.
                            InputStream in = resolver.openInputStream(Uri.fromFile(tempFile2));
                            bitmap = BitmapFactory.decodeStream(in);
                            in.close();

                            updateImage(bitmap);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case Crop.REQUEST_CROP:
                //裁剪圖片
                handleCrop(resultCode, data);
                break;
            default:
                break;
        }


        // Called after the switch so the superclass still receives every result, including codes
        // not handled here.
        super.onActivityResult(requestCode, resultCode, data);

    }
    /**
     * Library crop, square and at most 600×600, written to a fixed "cropped" file in the cache
     * directory. Each crop overwrites the previous one.
     */
    private void CropPicWithLib(Uri data)
    {
        Crop.of(data,Uri.fromFile(new File(this.getCacheDir(),"cropped")))
                .asSquare().withMaxSize(600,600).start(MissioninfoActivityPicBDEdit.this);
    }
    /**
     * A cancelled or failed crop does nothing. Only RESULT_OK reads the output URI and uploads.
     */
    public void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            Bitmap bitmap = getBitmapFromUri(MissioninfoActivityPicBDEdit.this,Crop.getOutput(result));
            updateImage(bitmap);
        }
    }

    /**
     * Opens the URI read-only through the content resolver and decodes it. It returns null if
     * opening or decoding fails, and updateImage then shows the failure toast.
     */
    public Bitmap getBitmapFromUri(Context context, Uri uri) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        Bitmap image = null;
        try {
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri,"r");
            if (parcelFileDescriptor != null && parcelFileDescriptor.getFileDescriptor() != null) {
                image = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The descriptor is closed in every case. A failure to close is ignored, because the
            // bitmap, if any, has already been decoded.
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {}
            }
        }
        return image;
    }
    /**
     * Starts the system crop action with a 1:1 aspect ratio and 600×600 output. The result is
     * written as JPEG to tempFile2 instead of being returned in the intent, which is why
     * CHOOSE_BIG_PICTURE reads the file.
     */
    private void cropPicAcndroid(Uri data) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        //com.android.camera.action.CROP这个action是用来剪裁图片用的.

        if(Build.VERSION.SDK_INT >= 24) {
            // 給目前的Intent加上存取資料的暫時授權
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(data , "image/*");
        intent.putExtra("crop" , "true");  //可裁剪
        intent.putExtra("aspectX", 1); // 控制比例
        intent.putExtra("aspectY", 1);

        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);

        intent.putExtra("scale",  true); //按比例縮放
        intent.putExtra("return-data", false); //不返回圖片
        intent.putExtra("output", Uri.fromFile(tempFile2) );
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        startActivityForResult(intent, CHOOSE_BIG_PICTURE);
        Log.d("info","done");
    }
    /**
     * Encodes the bitmap as Base64 PNG and uploads it on a background thread. On success it sends
     * the image link to mHandler_test, and the Handler sets imgUrl and shows the picture.
     */
    public void updateImage(Bitmap bitmap2) {
        if (bitmap2 == null) {
            show_info(R.string.show_fail);
            return;
        }

        // The progress bar stays visible until either the Handler or the failure path hides it.
        ProgressBar.setVisibility(View.VISIBLE);
        mbitmap = bitmap2;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 80 has no effect on the output.
        bitmap2.compress(Bitmap.CompressFormat.PNG, 80, baos);
        byte[] image = baos.toByteArray();


        // Base64.DEFAULT breaks the output into lines.
        String encodedImage = new String(Base64.encodeToString(image, Base64.DEFAULT));

        new Thread(new Runnable() {
            public void run() {
                String client_id = getText(R.string.imgur_key).toString();
                Bundle b = new Bundle();
                Log.d("info","e");

                try {
                    // The response JSON holds a data object whose link becomes imgUrl and whose
                    // deletehash is kept for the achievement. A missing key throws and takes the
                    // failure path.
                    String response = HttpUtile.uploadimagetoImgur("https://api.imgur.com/3/upload.json", client_id, encodedImage);
                    JSONObject jObj = new JSONObject(response);

                    String dataJson = jObj.getString("data");
                    JSONObject jObj2 = new JSONObject(dataJson);
                    String htmlUrl = jObj2.getString("link");
                    deletehash = new JSONObject(dataJson).getString("deletehash");
                    if (response != null) {
                        b.putString("response", htmlUrl);
                    } else {
                        b.putString("response", "null");
                    }
                    // The result is passed through the Handler so that imgUrl and the views change
                    // on the main thread.
                    Message msg = new Message();
                    msg.setData(b);
                    mHandler_test.sendMessage(msg);

                } catch (Exception e) {
                    // On any failure no message is sent; the progress bar is hidden and imgUrl
                    // keeps its earlier value.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressBar.setVisibility(View.GONE);
                            show_info(
                                    R.string.show_fail
                            );
                        }
                    });
                }
            }
        }).start();
    }
    /**
     * Runs the upload result on the thread that created it, which is the UI thread. It hides the
     * progress bar, stores the link and shows the held bitmap, and the "null" marker is ignored.
     */
    private Handler mHandler_test = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String response = msg.getData().getString("response");
            if (!response.equalsIgnoreCase("null")) {
                try {
                    ProgressBar.setVisibility(View.GONE);
                    imgUrl = response;
                    ImgPic.setImageBitmap(mbitmap);
                } catch (Exception e) {
                }

            }
        }
    };
    /**
     * Sends the surplus time, distance and calories as a MissionInfoDetail with sequence number 0
     * and the current finish time. On success it closes the activity, and otherwise it uses
     * submitFailed.
     */
    private void API_insertmissioninfodetail() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle b = new Bundle();
                String url = getText(R.string.api_updateMissionInfoWalkii).toString();
                MissionInfoDetail missionInfoDetail = new MissionInfoDetail();
                MissionInfoDetailId id = new MissionInfoDetailId();
                id.setAccountSerialNo(getHost().getSerialNo());
                id.setMissionNo(myMissionInfo.getMissionNo());
                id.setSequenceNo(0);
                missionInfoDetail.setFinishTime(gmt_tool.setGMTdate(0));
                missionInfoDetail.setId(id);
                // The gaps are floats here while duration stays an int, to match the
                // MissionInfoDetail setters.
                missionInfoDetail.setCalories((float)gapKcal);
                missionInfoDetail.setDistance((float)gapDist);
                missionInfoDetail.setDuration(gapDur);
                HashMap<String, Object> parad = new HashMap<>();
                parad.put("token", getToken());
                parad.put("missionInfoDetail", missionInfoDetail);
                String json = gson.toJson(parad);
                try {
                    String result = HttpUtile.getHtmlByPost(url, json);
                    JSONObject jObj = new JSONObject(result);
                    boolean ispass = jObj.getBoolean("isSuccess");
                    if (ispass) {
                        // finish() may be called from the worker thread. The activity closes only
                        // after both requests have succeeded.
                        finish();
                    } else {
                        runOnUiThread(submitFailed);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(submitFailed);
                }
            }
        }).start();

    }
}
