/*
 * Lets the user enter a weight and a height, pick and crop a photo, upload it to Imgur, and then
 * save the entry as an achievement followed by a mission detail record. On start it reads the
 * mission JSON passed in the intent and fills the height field with the distance of the last saved
 * detail for this mission. A picked image is cropped with UCrop, or below API 30 with the Crop
 * library when UCrop fails to start. The cropped image is decoded and uploaded as a Base64 PNG on
 * a worker thread, and a handler keeps the returned link and delete hash only for the newest
 * upload. Saving needs a link and both values in range, and a confirmation dialog starts the
 * achievement insert, whose returned number then drives the detail insert. The save button is
 * switched off during a submit and switched back on by each rejection, cancel or failure path.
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
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONObject;

public class MissioninfoActivityEditWeightAndPic extends BaseActivity {
    GMTTransfer gmt_tool = new GMTTransfer();
    /**
     * Request code for the gallery picker; onActivityResult routes its result to a cropper.
     */
    private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
    private ImageView bar;
    private File tempFile2;
    /**
     * Request code under which UCrop returns, handled by handleCropResult.
     */
    private static final int CROP_IMAGE_REQUEST = 9;
    private Button btnCancel, btn_rotate, btnAddImg, btnAddNew;
    /** The stored achievement's number: a retry after a failed detail sends only the detail. */
    private int storedAchieveNo = 0;
    /**
     * The height field is sent as the detail's distance and the weight as its calories, and the
     * last saved distance is read back into the height field.
     */
    private EditText lb_weight, lb_height;
    private ImageView ImgPic;
    /**
     * Link of the last successful upload; null means no usable image yet, which blocks saving.
     */
    private String imgUrl = null;
    private ProgressBar ProgressBar;
    /**
     * Last bitmap passed to updateImage; rotation works from it even before its upload replies.
     */
    private Bitmap mbitmap = null;
    /**
     * Imgur delete key from the newest successful upload, saved as the achievement's record.
     */
    private String deletehash = "";
    /**
     * Counter stamped on each upload so the handler can drop replies that are out of date.
     */
    private int uploadSeq = 0;
    private MyMissionInfo myMissionInfo;
    private MissionInfo missionInfo;
    /**
     * Date fields are written and read in this pattern for both requests and replies.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bp_weight_edit);
        Objects.requireNonNull(getSupportActionBar()).hide();
        // findView must run before the request, because the reply writes into lb_height, and
        // initsetting must run before it too, because the request reads myMissionInfo.
        findView();
        initsetting();
        API_GetLastMissionInfoDetail(myMissionInfo.getMissionNo()); //檢查是否有上傳過且將最後一筆資料顯示在height欄位
    }

    /**
     * Posts the mission number, token and account serial, and reads the reply's missionInfoDetail
     * field. A value of "null" means nothing was saved before, and the field is then left empty.
     * Otherwise the detail's distance is written into the height field on the UI thread. Network
     * or parse errors are only printed, so the field stays as it was.
     */
    private void API_GetLastMissionInfoDetail(final int missionno) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                HashMap<String, Object> data = new HashMap<>();
                data.put("missionNo", missionno);
                data.put("token", getToken());
                data.put("accountSerialNo", getHost().getSerialNo());
                String jsonData = gson.toJson(data);
                try {
                    String result = HttpUtile.getHtmlByPost(
                            "/missionInfoDetail/getLastMissionInfoDetailListByAccountSerialNoAndMissionNo.do", jsonData);
                    JSONObject jsonObject = new JSONObject(result);
                    String str = jsonObject.getString("missionInfoDetail");
                    if (str.equalsIgnoreCase("null")) {
                        return;
                    }
                    else {
                        final MissionInfoDetail missionInfoDetail = gson.fromJson(str, MissionInfoDetail.class);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lb_height.setText(Float.toString(missionInfoDetail.getDistance())); //距離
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
     * Precondition: the starting intent carries the extras "data" and "data2" as JSON for
     * MyMissionInfo and MissionInfo.
     */
    private void initsetting() {
        Bundle bundle = getIntent().getExtras();
        String missionData = bundle.getString("data");
        String missionInfoData = bundle.getString("data2");
        myMissionInfo = gson.fromJson(missionData, MyMissionInfo.class);
        missionInfo = gson.fromJson(missionInfoData, MissionInfo.class);
    }

    public String getToken() {
        return tokenHandler.getToke(this);
    }

    public Account getHost() {
        return UserDataHandler.getAccountData(this);
    }


    private void show_info(int msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Any text that does not parse returns -1, which falls below every lower bound in the save
     * check, so input such as "abc" is rejected as out of range.
     */
    private static float parseOrNegative(String s) {
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return -1f;
        }
    }

    private void findView() {
        btnCancel = findViewById(R.id.btnCancel);
        btnAddImg = findViewById(R.id.pic4);
        ImgPic = findViewById(R.id.pic3);
        btn_rotate = findViewById(R.id.btn_rotate);
        lb_height = findViewById(R.id.lb_height);
        lb_weight = findViewById(R.id.lb_weight);
        btnAddNew = findViewById(R.id.btn);
        bar = findViewById(R.id.bar2);
        ProgressBar = (ProgressBar) findViewById(R.id.progressBar1);//顯示解析進度
        ProgressBar.setVisibility(View.INVISIBLE); //Hide Elements
        btnCancel.setOnClickListener(new View.OnClickListener() { //取消
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btn_rotate.setOnClickListener(new View.OnClickListener() { //旋轉圖片
            @Override
            public void onClick(View view) {
                if (mbitmap != null) {
                    Bitmap rotatedBitmap = rotateBitmap(mbitmap, 90); //旋转90度
                    updateImage(rotatedBitmap);
                }
            }
        });

        btnAddImg.setOnClickListener(new View.OnClickListener() {    //叫出圖片選擇器
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //讀取權限
                intent.setType("image/*");//選擇圖片
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
            }
        });
        btnAddNew.setOnClickListener(new View.OnClickListener() { //上傳圖片
            @Override
            public void onClick(View view) {
                // The button is disabled at once to block a second submit. Every rejecting path
                // below re-enables it. After confirming, it stays disabled unless the insert
                // fails.
                btnAddNew.setClickable(false);
                // An uploaded image link and both fields are required before the range check runs.
                if ((imgUrl == null) || (lb_weight.getText().toString().isEmpty()) || (lb_height.getText().toString().isEmpty())) {
                    show_info(R.string.show_data_lack);    //請頜寫完整資訊
                    btnAddNew.setClickable(true);
                } else if ((parseOrNegative(lb_weight.getText().toString())<=20.0f) ||(parseOrNegative(lb_weight.getText().toString())>=400.0f) ||
                            (parseOrNegative(lb_height.getText().toString())<=50.0f) || (parseOrNegative(lb_height.getText().toString())>=250.0f)){
                    show_info(R.string.lebel_data_incorrect);
                    btnAddNew.setClickable(true);
                }
                else {

                    DialogNotic();
                }
            }
        });
    }

    /**
     * Receives each upload result from updateImage's worker thread and applies it to the views on
     * the thread that created the activity.
     */
    private final Handler mHandler_test = new Handler() {  //接收回传的图片data
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String response = data.getString("response");
            // Only the reply to the latest upload is used; older replies are ignored.
            if (data.getInt("seq") != uploadSeq) {
                return;
            }
            // "null" is the marker for a missing URL. The progress bar is hidden and imgUrl is
            // cleared in that case, so saving waits for a successful upload.
            if (!response.equalsIgnoreCase("null")) {
                try {
                    ProgressBar.setVisibility(View.GONE);
                    imgUrl = response; //取得图片的url
                    // The preview only shows the new bitmap once its upload succeeds.
                    deletehash = data.getString("deletehash");
                    ImgPic.setImageBitmap(mbitmap);
                } catch (Exception e) {

                }
            } else {
                ProgressBar.setVisibility(View.GONE);
                imgUrl = null;
            }
        }
    };

    /**
     * Confirming starts the achievement insert. Cancelling (the button, the back key or an outside
     * tap) re-enables the save button so the user can edit and submit again.
     */
    private void DialogNotic() {   //確定是否寫入
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_select_tool);
        Button btnCancel = (Button) dialog.findViewById(R.id.button1);
        Button btnConfirm = (Button) dialog.findViewById(R.id.button2);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(R.string.show_upload_confirm); //確定上傳?
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        btnConfirm.setText(R.string.btn_confirm);    //確定

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When an earlier achievement insert succeeded but its detail did not, only the
                // detail is sent again.
                if (storedAchieveNo > 0) API_insertmissioninfodetail(storedAchieveNo);
                else Api_insertAchieve();
                dialog.dismiss();
            }
        });

        btnCancel.setText(R.string.btn_cancel);  //取消
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnAddNew.setClickable(true);
                dialog.cancel();
            }
        });
        // Closing the dialog with the back key or an outside tap turns the save button back on.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                btnAddNew.setClickable(true);
            }
        });
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { //選擇完後會執行這裡

        switch (requestCode) {
            case PHOTO_REQUEST_GALLERY: //選擇圖片的requestCode
                // A null intent, as from a cancelled pick, is ignored.
                if (data != null) {

                        // Below API 30, if starting UCrop throws, the Crop library is used
                        // instead; from API 30 on, only UCrop is tried.
                        if (Build.VERSION.SDK_INT < 30) { // Android 11 (API level 30)
                            try {
                                cropImage(data.getData());
                            }
                            catch (Exception e){
                                    CropPicWithLib(data.getData());
                            }
                        } else {
                            cropImage(data.getData());
                        }
                }
                break;
            case CROP_IMAGE_REQUEST:
                handleCropResult(resultCode,data);
                break;
            case Crop.REQUEST_CROP: //裁切图片的requestCode
                handleCrop(resultCode, data);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts UCrop on the picked image with a fixed 1:1 square and PNG output written to the cache
     * directory, and returns through CROP_IMAGE_REQUEST.
     */
    private void cropImage(Uri imageUri) {
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
        options.setCompressionQuality(80);
        options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.ALL, UCropActivity.ALL);

        // Start UCrop with the options
        UCrop.of(imageUri, Uri.fromFile(new File(getCacheDir(), "cropped_image.jpg"))) // Set the output file
                .withAspectRatio(1, 1) // Set the aspect ratio for cropping (1:1 for square)
                .withOptions(options)  // Set the options
                .start(this, CROP_IMAGE_REQUEST);
    }
    /**
     * Only an OK result with an output URI is loaded; a cancelled crop changes nothing.
     */
    private void handleCropResult(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            Uri resultUri = UCrop.getOutput(result);

            if (resultUri != null) {
                // Load the cropped image from the file
                BitmapFactory.Options options = new BitmapFactory.Options();  //---解决oom问题-----------------------------
                // A sample size of 2 halves each side, so a 1200x1200 crop decodes to 600x600, a
                // quarter of the pixels. A failed decode gives null, which updateImage reports as
                // a failure.
                options.inSampleSize = 2;
                Bitmap croppedBitmap = BitmapFactory.decodeFile(resultUri.getPath(), options);

                try {
                    updateImage(croppedBitmap);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        }
    }
    private Bitmap uriToBitmap(Uri imageUri) {
        try {
            InputStream inputStream = getContentResolver().openInputStream(imageUri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            return bitmap;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Fallback cropper: a square crop capped at 600x600 into the cache file "cropped", whose
     * result comes back under Crop.REQUEST_CROP.
     */
    private void CropPicWithLib(Uri data) {
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
        // 调用外部库的裁剪方法
        Crop.of(data, destination).asSquare().withMaxSize(600, 600).start(MissioninfoActivityEditWeightAndPic.this);
    }
    /**
     * On an OK result, decodes the cropped file and hands it to updateImage, which reports a null
     * bitmap as a failure.
     */
    public void handleCrop(int resultCode, Intent result) {

        if (resultCode == RESULT_OK) {

            Uri resultUri = Crop.getOutput(result);
            Bitmap b = getBitmapFromUri(this, resultUri);
            updateImage(b);

        }
    }

    /**
     * Opens the URI read-only and decodes from its file descriptor. Any error is printed and gives
     * null, and the descriptor is closed in the finally block on every path.
     */
    public Bitmap getBitmapFromUri(Context context, Uri uri) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        Bitmap bitmap = null;
        try {
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            if (parcelFileDescriptor != null) {
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                if (fileDescriptor != null) {
                    bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    // Handle the exception if unable to close the ParcelFileDescriptor
                }
            }
        }
        return bitmap;
    }
    /**
     * Returns a new rotated bitmap with filtering on. A 90 degree turn swaps the sides, so 400x300
     * becomes 300x400.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * A null bitmap only shows a failure message. Otherwise the bitmap is encoded as a Base64 PNG
     * on the calling thread and posted to Imgur on a worker thread. The link and delete hash are
     * taken from the reply's data object. The result and its sequence number go to mHandler_test,
     * with "null" as the response on any error.
     */
    public void updateImage(final Bitmap b) {  //上传imgur，之後再刷新图片data
        if (b == null) {
            show_info(R.string.label_fail);
            return;
        }
        ProgressBar.setVisibility(View.VISIBLE);
        final int seq = ++uploadSeq;
        // The bitmap is kept before uploading so that rotate always works on the most recent
        // image. Each rotation uploads a new image, and only the response to the latest upload
        // sets imgUrl and deletehash.
        mbitmap = b;     //储存图片data
        ByteArrayOutputStream baos = new ByteArrayOutputStream();   //turn to base64
        mbitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
        byte[] imageBytes = baos.toByteArray();
        final String imageString = new String(Base64.encodeToString(imageBytes, Base64.DEFAULT));

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String imgur_key = getText(R.string.imgur_key).toString();
                Bundle b = new Bundle();
                try {
                    String json = HttpUtile.uploadimagetoImgur("https://api.imgur.com/3/upload.json", imgur_key, imageString); //把參數丟到這function去執行,可自訂URL跟變數
                    JSONObject jsonObject = new JSONObject(json);
                    String data = jsonObject.getString("data"); //取得imgur的data
                    JSONObject jsonObject2 = new JSONObject(data);
                    String imgurl = jsonObject2.getString("link"); //取得imgur的image url
                    b.putString("deletehash", jsonObject2.getString("deletehash")); //取得imgur的刪除key
                    if (json != null) {
                        b.putString("response", imgurl);  //回傳圖片的url
                    } else {
                        b.putString("response", "null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    b.putString("response", "null");
                }
                b.putInt("seq", seq);
                Message msg = new Message();
                msg.setData(b);
                mHandler_test.sendMessage(msg);
            }
        });
        thread.start();
    }

    /** A rejected or failed insert: save works again, so the user can retry, and a failure shows. */
    private final Runnable submitFailed = new Runnable() {
        @Override
        public void run() {
            btnAddNew.setClickable(true);
            show_info(R.string.label_fail);
        }
    };

    /**
     * Builds an achievement with the account serial, a time from GMTTransfer, the image link and
     * delete hash, type 4 and authority on. The note holds height, weight and BMI. On isSuccess,
     * the returned achievement number is kept and the detail insert starts; otherwise submitFailed
     * runs.
     */
    private void Api_insertAchieve() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String api_URL = getText(R.string.api_insertachieve).toString();
                HashMap<String, Object> data = new HashMap<>();
                Achievements achievements = new Achievements();
                AchievementsId id = new AchievementsId();
                id.setAccountSerialNo(getHost().getSerialNo());
                id.setTimes(GMTTransfer.setGMTdate(0));
                achievements.initAchieve(myMissionInfo.getMissionNo(), getApplicationContext());
                achievements.setImageUrl(imgUrl); //圖片url
                achievements.setRecord(deletehash); //deletehash
                // BMI is weight over height in metres squared. For example, 70 and 175 give 70 /
                // (1.75 * 1.75) = 70 / 3.0625, about 22.857, so the note reads "175,70,22.857143".
                float bmi = Float.parseFloat(lb_weight.getText().toString()) / ((Float.parseFloat(lb_height.getText().toString())/100) * (Float.parseFloat(lb_height.getText().toString())/100));
                achievements.setNote(lb_height.getText().toString() + "," + lb_weight.getText().toString() + "," + bmi);
                achievements.setAuthority(true);
                achievements.setType(4);
                data.put("achievements", achievements);
                data.put("token", getToken());
                String jsonData = gson.toJson(data);
                try {
                    String result = HttpUtile.getHtmlByPost(api_URL, jsonData);
                    JSONObject jsonObject = new JSONObject(result);
                    Boolean isSuccess = jsonObject.getBoolean("isSuccess");
                    if (isSuccess) {
                        int AchieveNo = jsonObject.getInt("achievementNo"); //取得新增的AchieveNo
                        storedAchieveNo = AchieveNo;
                        API_insertmissioninfodetail(AchieveNo); //新增detail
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

    /**
     * Sends a detail with the height as distance, the weight as calories and a duration of 0. Once
     * a reply parses, the activity closes, and the success toast shows only when isSuccess is
     * true. If the request or the parsing throws, submitFailed runs and the activity stays open,
     * so confirming again resends only this detail.
     */
    private void API_insertmissioninfodetail(final int achieveno) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String api_URL = getText(R.string.api_updateMissionInfoWalkii).toString();
                MissionInfoDetail missionInfoDetail = new MissionInfoDetail();
                missionInfoDetail.initMissionInfoDetail(myMissionInfo.getMissionNo(), getApplicationContext());
                missionInfoDetail.setDistance(Float.parseFloat(lb_height.getText().toString()));
                missionInfoDetail.setCalories(Float.parseFloat(lb_weight.getText().toString()));
                missionInfoDetail.setDuration(0);
                HashMap<String, Object> data = new HashMap<>();
                data.put("token", getToken());
                data.put("missionInfoDetail", missionInfoDetail);
                String jsonData = gson.toJson(data);
                try {
                    String result = HttpUtile.getHtmlByPost(api_URL, jsonData);
                    JSONObject jsonObject = new JSONObject(result);
                    Boolean isSuccess = jsonObject.getBoolean("isSuccess");
                    if (isSuccess) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                show_info(R.string.title_uploadsuccess);   //上傳成功
                            }
                        });
                    }
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(submitFailed);
                }
            }
        });
        thread.start();
    }


}
