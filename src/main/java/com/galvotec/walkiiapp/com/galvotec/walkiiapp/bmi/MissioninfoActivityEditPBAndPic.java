/*
 * Collects three numeric readings and a square-cropped picture, then sends them to a server as an
 * achievement followed by a mission detail. A picked image goes through a gallery intent and a
 * crop screen to updateImage, which encodes the image and uploads it on a worker thread;
 * mHandler_test then stores the returned link and delete hash back on the main thread. Submit
 * opens a confirm dialog only once a link exists and all three fields parse. Confirming runs
 * Api_insertAchieve, which passes the new achievement number to API_insertmissioninfodetail. The
 * clickable state of btn works as a guard against a double submit, and failures re-enable it
 * through submitFailed.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.bmi;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;
import com.galvotec.walkiiapp.com.runii.walkii.bean.AchievementsId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class MissioninfoActivityEditPBAndPic extends BaseActivity   {

    GMTTransfer gmt_tool = new GMTTransfer();
    /**
     * Request codes that route results in onActivityResult: one for the UCrop result and one for
     * the gallery pick. The Crop library's result arrives under its own Crop.REQUEST_CROP code.
     */
    private static final int CROP_IMAGE_REQUEST = 9;
    private static final int PHOTO_REQUEST_GALLERY = 2;

    private Button btnAddImg;
    private Button btnCancel;
    private EditText lb_systolic;
    private EditText diastolic;
    private EditText plus;
    private ImageView bar;
    private Button btn;
    /** The stored achievement's number: a retry after a failed detail sends only the detail. */
    private int storedAchieveNo = 0;
    private ImageView ImgPic;
    /**
     * Null means there is no finished upload for the current picture. Submit requires it to be
     * set, each updateImage clears it, and only a matching handler reply fills it.
     */
    private String imgUrl =null;
    /**
     * Holds the newest bitmap given to updateImage. Rotation starts from it, and the handler
     * displays it once its upload answers.
     */
    private Bitmap mbitmap = null;
    /**
     * Delete hash from the latest successful upload, sent in the achievement's record field.
     */
    private  String deletehash = "";
    /**
     * Incremented for each upload, so the handler can tell the newest reply from older ones.
     */
    private int uploadSeq = 0;
    private Button btn_rotate;
    /**
     * The same Gson instance parses the intent extras and serializes both request bodies, so dates
     * use this one pattern in both directions.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private String getToken(){
       return tokenHandler.getToke(this);
    }
    /**
     * The account whose serial number keys the stored achievement.
     */
    private Account getHost(){
        return UserDataHandler.getAccountData(this);
    }

    //extra
    private MyMissionInfo myMissionInfo;
    private MissionInfo missionInfo;
    private ProgressBar ProgressBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bp_pic_edit);
        // Throws a NullPointerException if the activity's theme provides no action bar.
        Objects.requireNonNull(getSupportActionBar()).hide();
        findView();
        initsetting();
    }

    private void findView() {
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnAddImg = (Button)findViewById(R.id.pic4);
        ImgPic = (ImageView) findViewById(R.id.pic3);
        btn_rotate = (Button) findViewById(R.id.btn_rotate);
        lb_systolic = (EditText)findViewById(R.id.lb_systolic);
        diastolic = (EditText) findViewById(R.id.diastolic);
        plus =  (EditText)findViewById(R.id.plus);
        bar = (ImageView)findViewById(R.id.bar2);
        btn = (Button)findViewById(R.id.btn);
        ProgressBar =(ProgressBar) findViewById(R.id.progressBar1);
        // The progress bar is hidden until an upload starts.
        ProgressBar.setVisibility(View.INVISIBLE);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btn_rotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap rotates the current bitmap by 90 degrees and uploads it again, because
                // updateImage replaces mbitmap. Four taps return the image to its first
                // orientation but cost four uploads.
                if(mbitmap != null) {
                    Bitmap rotatedBitmap = rotateBitmap(mbitmap, 90);
                    // Update the ImageView to display the rotated image
                    updateImage(rotatedBitmap);
                }
            }
        });


        btnAddImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // 開啟Pictures畫面Type設定為image
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/*");
                // 使用Intent.ACTION_GET_CONTENT這個Action
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // 取得相片後返回本畫面
                startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
            }
        });


        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the checks so a second tap cannot start a second submit. It is
                // turned back on when data is missing, when the dialog is cancelled, and in
                // submitFailed.
                btn.setClickable(false);
                // imgUrl is non-null only after the newest upload succeeded. With readings "120",
                // "80" and "72.5" the check fails, because the third field must parse as an int.
                if(imgUrl!=null
                        &&!diastolic.getText().toString().isEmpty()
                        &&!lb_systolic.getText().toString().isEmpty()
                        &&!plus.getText().toString().isEmpty()
                        &&readingsParse()
                ){
                    DialogNotic();
                }else {
                    show_info(R.string.show_data_lack);
                    btn.setClickable(true);
                }
            }
        });

    }
    private void initsetting(){
        // The activity must be started with extras. Without them the bundle is null and the next
        // line throws.
        Bundle bundle=this.getIntent().getExtras();
        String extradata = bundle.getString("data");
        String extradata2 = bundle.getString("data2");
        // myMissionInfo supplies the mission number used by both server requests.
        myMissionInfo =  gson.fromJson(extradata, MyMissionInfo.class);
        missionInfo =  gson.fromJson(extradata2, MissionInfo.class);
    }
    /**
     * Float.parseFloat trims surrounding whitespace and accepts forms such as "1e2", but
     * Integer.parseInt accepts neither, so " 72" in the third field fails.
     */
    private boolean readingsParse() {
        try {
            Float.parseFloat(lb_systolic.getText().toString());
            Float.parseFloat(diastolic.getText().toString());
            Integer.parseInt(plus.getText().toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    private void show_info(int ResId){
        Toast toast = Toast.makeText(getApplicationContext(), ResId, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Crop results come back here as well as the gallery pick, so each request code leads to
        // its own handler.
        switch (requestCode) {
            case CROP_IMAGE_REQUEST:
                // 取得剪裁後的圖像
                handleCropResult(resultCode, data);
                break;
            case PHOTO_REQUEST_GALLERY:
                // data is null when the user leaves the picker without choosing anything.
                if (data != null) {
                    // From API 30 on, only UCrop is used. Below that, if starting UCrop throws,
                    // the Crop library is used instead.
                    if (Build.VERSION.SDK_INT>=30){
                        //Android 11以上
                        cropImage(data.getData());
                    }else {
                        // 剪裁原始圖像
                        try {
                            cropImage(data.getData());
                        }catch (Exception e){
                            CropPicWithLib(data.getData());
                        }
                    }
                }
                break;
            case Crop.REQUEST_CROP:
                handleCrop(resultCode, data);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void cropImage(Uri source) {
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
        options.setCompressionQuality(80); // Compression quality, 0-100
        options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.ALL, UCropActivity.ALL);

        // A fixed file in the cache directory, so each crop overwrites the previous output.
        Uri destinationUri = Uri.fromFile(new File(getCacheDir(), "cropped_image.jpg"));

        // Forces a square crop, and the result returns under CROP_IMAGE_REQUEST.
        UCrop.of(source, destinationUri)
                .withAspectRatio(1, 1) // Aspect ratio, e.g., 16:9 for a widescreen crop
                .withOptions(options)
                .start(this, CROP_IMAGE_REQUEST);
    }
    //UCrop Callback
    private void handleCropResult(int resultCode, Intent data) {
        // A cancelled crop leaves the current picture and imgUrl untouched.
        if (resultCode == RESULT_OK) {
            final Uri resultUri = UCrop.getOutput(data);
            Bitmap bm;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Halves each dimension when decoding, so a 1000x1000 crop becomes 500x500, a quarter
            // of the pixels.
            options.inSampleSize = 2; // 儲存品質為原本的二分之一
            if (resultUri != null) {
                // decodeFile returns null for an unreadable file, and updateImage then shows the
                // failure message.
                bm = BitmapFactory.decodeFile(resultUri.getPath(), options);
                try {
                    updateImage(bm);
                } catch (OutOfMemoryError err) {
                    err.printStackTrace();
                }
            }
        }
    }

    //Crop Lib
    private void CropPicWithLib(Uri source) {
        // Writes a square image of at most 600x600 to the "cropped" cache file. The result arrives
        // under Crop.REQUEST_CROP.
        Crop.of(source, Uri.fromFile(new File(getCacheDir(), "cropped")))
                .asSquare()
                .withMaxSize(600, 600)
                .start(this);
    }
    public void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            Uri uri = Crop.getOutput(result);
            // A null bitmap is dropped here without a message, unlike the UCrop path.
            Bitmap selectedImageBitmap = getBitmapFromUri(this, uri);
            if (selectedImageBitmap != null) {
                updateImage(selectedImageBitmap);
            }
        }
    }
    /**
     * Opens the URI read-only, decodes it at full size and always closes the descriptor in
     * finally. Any exception yields null.
     */
    public Bitmap getBitmapFromUri(Context context, Uri uri) {
        Bitmap bitmap = null;
        ParcelFileDescriptor parcelFileDescriptor = null;

        try {
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            if (parcelFileDescriptor != null && parcelFileDescriptor.getFileDescriptor() != null) {
                bitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                }
            }
        }
        return bitmap;
    }
    //Rotate Image
    private static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering smooths the rotated pixels. At 90 degrees a 400x300 bitmap comes back as
        // 300x400.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Stores the bitmap and encodes it on the calling thread, then uploads it on a new thread. The
     * imgUrl is cleared at once, and the ImageView and imgUrl are set only when the newest upload
     * answers. A failed upload hides the progress bar and shows a message.
     */
    public void updateImage(final Bitmap bitmap){
        if (bitmap == null) {
            show_info(R.string.label_fail);
            return;
        }
        ProgressBar.setVisibility(View.VISIBLE);
        mbitmap = bitmap;
        // The sequence number is captured now and sent back with the reply, so the handler can
        // match it against uploadSeq.
        final int seq = ++uploadSeq;
        // Blocks submit until this upload answers, so an older link cannot be stored with a newer
        // picture.
        imgUrl = null;
        String image ="";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG keeps the bitmap lossless. Base64.DEFAULT breaks the encoded text into lines.
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
        byte[] imageBytes = baos.toByteArray();
        image = new String(Base64.encodeToString(imageBytes, Base64.DEFAULT));
        final String imageString = image;
        final  Thread thread = new
                Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The upload credential is read from a string resource.
                        String urlString=getText(R.string.imgur_key).toString();
                        Bundle data = new Bundle();
                        data.putInt("seq", seq);
                        try {
                            String result = HttpUtile.uploadimagetoImgur("https://api.imgur.com/3/upload.json", urlString, imageString);
                            JSONObject jsonObjectSerial = new JSONObject(result);
                            // The response's "data" object carries both "link" and "deletehash". A
                            // missing key throws, which falls to the catch and reports "null".
                            String Imageurlcode = (new JSONObject(jsonObjectSerial.getString("data"))).getString("link");
                            data.putString("deletehash", (new JSONObject(jsonObjectSerial.getString("data"))).getString("deletehash"));
                            String imgurl =Imageurlcode;
                            if (result != null) {
                                data.putString("response",imgurl );
                            }
                            else {
                                data.putString("response", "null");
                            }
                            Message msg = new Message();
                            msg.setData(data);
                            mHandler_test.sendMessage(msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The literal "null" marks failure, and the handler tests for it
                            // case-insensitively. The seq is already in the bundle, so failures
                            // are also matched to their upload.
                            data.putString("response", "null");
                            Message msg = new Message();
                            msg.setData(data);
                            mHandler_test.sendMessage(msg);
                        }
                    }
                });
        thread.start();
    }
    /**
     * Created during activity construction on the main thread, so handleMessage runs there and may
     * touch views.
     */
    private final Handler mHandler_test = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            // Replies from an upload that a newer one has replaced are ignored.
            if (data.getInt("seq") != uploadSeq) {
                return;
            }
            String response = data.getString("response");
            // Every sending path puts "response", so it is never absent here.
            if (!response.equalsIgnoreCase("null")) {
                try {
                    ProgressBar.setVisibility(View.GONE);
                    imgUrl =response;
                    deletehash = data.getString("deletehash");
                    // Shows mbitmap, which is the uploaded bitmap because the sequence check
                    // passed.
                    ImgPic.setImageBitmap(mbitmap);
                }
                catch (Exception e){}
            } else {
                ProgressBar.setVisibility(View.GONE);
                show_info(R.string.label_fail);
            }
        }
    };
    /** A rejected or failed insert: submit works again, so the user can retry, and a failure shows. */
    private final Runnable submitFailed = new Runnable() {
        public void run() {
            btn.setClickable(true);
            show_info(R.string.label_fail);
        }
    };
    //-------------------------------------------------------------
    //                             запросы
    //-------------------------------------------------------------
    private void Api_insertAchieve () {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String Url = getText(R.string.api_insertachieve).toString();
                Map<String, Object> params = new HashMap<>();
                Achievements achievements = new Achievements();
                AchievementsId achievementsId = new AchievementsId();
                achievementsId.setAccountSerialNo(getHost().getSerialNo());
                achievementsId.setTimes(GMTTransfer.setGMTdate(0));
                // The note field carries the three readings joined by commas, for example
                // "120,80,72".
                achievements.initAchieve(myMissionInfo.getMissionNo(),getApplicationContext());
                achievements.setImageUrl(imgUrl);
                // The upload's delete hash travels in the record field.
                achievements.setRecord(deletehash);
                achievements.setNote(lb_systolic.getText().toString()+","
                            +diastolic.getText().toString()+","
                            +plus.getText().toString());
                achievements.setAuthority(true);
                achievements.setType(4);
                params.put("achievements",achievements);
                params.put("token", getToken());
                String jsonString2 = gson.toJson(params);
                try {
                    final String response =HttpUtile.getHtmlByPost(Url,jsonString2);
                    final JSONObject jsonObjectMissionInfo = new JSONObject(response);
                    // A response without "isSuccess" throws and reaches submitFailed through the
                    // catch.
                    if (jsonObjectMissionInfo.getBoolean("isSuccess")) {
                        int achievementNo = new JSONObject(response).getInt("achievementNo");
                        // Remembered so that a retry after a failed detail skips creating a second
                        // achievement.
                        storedAchieveNo = achievementNo;
                        // Runs the detail insert on a further thread, started from this worker
                        // thread.
                        API_insertmissioninfodetail(achievementNo);
                    } else {
                        runOnUiThread(submitFailed);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(submitFailed);
                }
            }
        });
        thread.start();
    }
    private void API_insertmissioninfodetail(final int key){
       final  Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String urlString = getText(R.string.api_updateMissionInfoWalkii).toString();
                MissionInfoDetail missionInfoDetail = new MissionInfoDetail();

                missionInfoDetail.initMissionInfoDetail(myMissionInfo.getMissionNo(),getApplicationContext());
                // The three readings are stored in the distance, calories and duration fields.
                // readingsParse has checked that they parse before the confirm dialog.
                missionInfoDetail.setDistance(Float.parseFloat(lb_systolic.getText().toString()));
                missionInfoDetail.setCalories(Float.parseFloat(diastolic.getText().toString()));
                missionInfoDetail.setDuration(Integer.parseInt(plus.getText().toString()));

                Map<String, Object> params = new HashMap<>();
                params.put("token", getToken());
                params.put("missionInfoDetail", missionInfoDetail);
                String jsonSting = gson.toJson(params);
                try {
                    String response = HttpUtile.getHtmlByPost(urlString, jsonSting);
                    JSONObject jsonObject = new JSONObject(response);
                    // The toast is posted to the UI thread because this code runs on a worker
                    // thread.
                    if (jsonObject.getBoolean("isSuccess")) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                show_info(R.string.title_uploadsuccess);
                            }
                        });
                    }
                    // The activity closes after any parseable response, even when isSuccess is
                    // false. Only an exception keeps it open with submit enabled again.
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(submitFailed);
                }
            }


        });
        thread.start();
    }

    /**
     * Confirmation dialog. Confirm starts the insert chain with the button still disabled, and
     * cancel (the button, the back key or an outside tap) re-enables it.
     */
    private  void  DialogNotic(){
        // Reuses a generic two-button dialog layout, in which button2 confirms and button1
        // cancels.
        final Dialog dialog = new Dialog(MissioninfoActivityEditPBAndPic.this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_select_tool);
        Button btn_cancel_favorite = (Button) dialog.findViewById(R.id.button1);
        Button btn_del_favorite = (Button) dialog.findViewById(R.id.button2);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(R.string.show_upload_confirm);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);

        btn_del_favorite.setText(R.string.btn_confirm);
        btn_del_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A positive storedAchieveNo means the achievement is already stored, so only the
                // detail is sent again.
                if (storedAchieveNo > 0) API_insertmissioninfodetail(storedAchieveNo);
                else Api_insertAchieve();
                // dismiss does not fire the cancel listener, so the submit button stays disabled
                // while the requests run.
                dialog.dismiss();
            }
        });
        btn_cancel_favorite.setText(R.string.btn_cancel);
        btn_cancel_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn.setClickable(true);
                // cancel also fires the cancel listener, which sets clickable again. The repeat is
                // harmless.
                dialog.cancel();
            }
        });
        // Closing the dialog with the back key or an outside tap turns the submit button back on.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                btn.setClickable(true);
            }
        });
        dialog.show();
    }
}
