/*
 * Lets the user pick two gallery pictures, crop each to a square, upload each to Imgur and then
 * submit a titled spending record against a mission. A pick button sets tag to mark which slot the
 * picture is for. The picture then goes through cropping and onActivityResult to updateImage,
 * which uploads it on a worker thread and passes the returned link to mHandler_test, and the
 * handler fills img_url or img_url2. Submitting needs both links, a title and enough balance. It
 * then posts an achievement, and after that succeeds a mission-detail record; the activity
 * finishes only when the second post succeeds.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.pic;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.FileProvider7;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.RealPathUtil;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;
import com.galvotec.walkiiapp.com.runii.walkii.bean.AchievementsId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetailId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Must be started with intent extras holding "data", the MyMissionInfo as JSON, and "cost", the
 * balance that the chosen amount is checked against.
 */
public class ImgUplaodActivity extends BaseActivity {
    // using for activity request code
    private static final int PHOTO_REQUEST_GALLERY = 2;
    /**
     * PHOTO_CUT results carry the bitmap inline in the "data" extra; CHOOSE_BIG_PICTURE results
     * are read back from tempFile2, where the system crop writes its output.
     */
    private static final int PHOTO_CUT = 3;
    private static final int CHOOSE_BIG_PICTURE = 4;
    /**
     * Both temp files live in the app's external files directory and are named from the current
     * second.
     */
    private File tempFile;
    private File tempFile2;
    private Button img, img2;
    private ImageView uploadimg;
    private ImageView uploadimg2;
    private Button btn, btnCancel;
    /**
     * Filled only by mHandler_test. The first link becomes the achievement's imageUrl and the
     * second its note, and submitting is refused while either is null.
     */
    private String img_url = null;
    private String img_url2 = null;
    private ProgressBar progressBar1;
    private EditText ed1;
    /**
     * 0 routes the next picture to the first slot and 1 to the second; updateImage copies it at
     * upload time.
     */
    private int tag = 0;
    /** Set once the achievement is stored: a retry after a failed detail sends only the detail. */
    private boolean achieveStored = false;
    private Button ed2;
    //選擇器
    private OptionsPickerView singlePicker;
    //選取選項
    private ArrayList<Integer> items = new ArrayList<Integer>();
    /**
     * Parsed in init; its mission number is sent in both submit requests.
     */
    public MyMissionInfo myMissionInfo;
    /**
     * Taken once in init, so the achievement time and the detail finish time are the same value.
     */
    private Date newdate = null;
    /**
     * Starts at 300, the first picker option, so it matches the wheel before any choice is made.
     */
    private int cost = 300;
    /**
     * The balance from the "cost" extra; submitting stops when it is below cost.
     */
    private int finalcost = 0;
    GMTTransfer gmt_tool = new GMTTransfer();
    /**
     * Used for the "data" extra and the achievement body, so dates go both ways in the server's
     * format.
     */
    Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")//序列化為JSON時,將Date設為指定格式
            .create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, or the request throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.dialog_uploadpic2);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        getSupportActionBar().hide();
        // Must run before init, which attaches listeners to the img and img2 buttons assigned
        // here.
        findview();


        // Both names come from the same second, so both files are created with the same timestamp.
        tempFile = new File(getExternalFilesDir(null).getAbsolutePath(), getPhotoFileName());
        tempFile2 = new File(getExternalFilesDir(null).getAbsolutePath(), getPhotoFileName());

        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar1.setVisibility(View.INVISIBLE);
        // Builds 25 amounts in steps of 100: i = 0 gives 300 and i = 24 gives 300 + 2400 = 2700.
        for (int i = 0; i < 25; i++) {
            items.add(300 + 100 * i);
        }
        init();
    }

    /**
     * Produces a literal IMG prefix, an underscore, the date, an underscore, the time to the
     * second and a .jpg suffix.
     */
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }

    private void init() {

        // getExtras and getString are called with no null check, so the launching intent has to
        // carry the extras.
        Bundle bundle2 = getIntent().getExtras();
        String jsonString2 = bundle2.getString("data");
        finalcost = bundle2.getInt("cost");
        myMissionInfo = gson.fromJson(jsonString2, MyMissionInfo.class);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


        ed2 = (Button) findViewById(R.id.ed2);
        //取得現在時間
        newdate = GMTTransfer.setGMTdate(0);


        //選項設定
        //關鍵：建立PickerView
        singlePicker = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // options1 is the wheel index into items, so index 2 sets cost to 500 and shows
                // "500" on the button.
                cost=items.get(options1);
                ed2.setText(cost + "");
            }
        })
                .setCancelText(getText(R.string.btn_cancel).toString())
                .setSubmitText(getText(R.string.btn_confirm).toString())
                .setCyclic(false, false, false)
                .setSelectOptions(0)
                .build();

        //初始化單項選選單
        singlePicker.setPicker(items);
        // The chosen amount is shown on the ed2 button, which opens the picker.
        ed2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                singlePicker.show();
            }
        });
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the picker launches so the picture that comes back is routed to the
                // first slot.
                tag = 0;
                Intent intentFromGallery = new Intent();
                intentFromGallery.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
// 设置文件类型
                intentFromGallery.setType("image/*");
                intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
                // Both pick buttons use the same request code, so tag is the only thing telling
                // the two slots apart.
                startActivityForResult(intentFromGallery, PHOTO_REQUEST_GALLERY);
            }

        });
        img2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the returned picture to the second slot.
                tag = 1;
                Intent intentFromGallery = new Intent();
                intentFromGallery.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
// 设置文件类型
                intentFromGallery.setType("image/*");
                intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intentFromGallery, PHOTO_REQUEST_GALLERY);
            }

        });


    }

    private void findview() {
        uploadimg = (ImageView) findViewById(R.id.pic3);
        uploadimg2 = (ImageView) findViewById(R.id.imgpic2);

        btn = (Button) findViewById(R.id.btn);
        img = (Button) findViewById(R.id.pic4);
        img2 = (Button) findViewById(R.id.btnpic2);

        ed1 = (EditText) findViewById(R.id.ed1);
        btnCancel = (Button) findViewById(R.id.btnCancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: both uploads done, a non-empty title, then enough balance;
                // each failure only shows a toast.
                if (img_url != null && img_url2 != null) {

                    if (ed1.getText().toString().length() == 0) {
                        show_info("輸入項目名稱");
                    } else {
                        // For example, with a balance of 500 and 700 chosen, 500 < 700, so the
                        // submit is refused.
                        if (finalcost < cost) {
                            show_info("餘額不足");
                        } else {
                            // Disabling the button keeps a second tap from sending a duplicate
                            // achievement. It is enabled again only when a request fails.
                            btn.setEnabled(false);
                            //做一些基本界線判斷,就上傳
                            if (achieveStored) API_insertmissioninfodetail();
                            else Api_insertAchieve();
                        }
                    }
                } else {
                    show_info("請編輯照片");
                }
            }
        });
    }

    /**
     * Runs the network call off the UI thread. On success it chains into the detail request; on a
     * false flag or any exception it posts submitFailed.
     */
    private void Api_insertAchieve() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String API_NAME = getText(R.string.api_insertachieve).toString();

                Map<String, Object> params = new HashMap<String, Object>();
                Achievements achievements = new Achievements();
                AchievementsId achievementsId = new AchievementsId();
                // The account serial number and newdate together form the achievement key.
                achievementsId.setAccountSerialNo(getHost().getSerialNo());
                achievementsId.setTimes(newdate);
                achievements.setAchievementNo(0);
                achievements.setId(achievementsId);
                achievements.setAuthority(false);
                achievements.setDistance(0);
                // The chosen amount is sent in the duration field.
                achievements.setDuration(cost);

                achievements.setHeart(0);
                achievements.setImageUrl(img_url);
                achievements.setLocation(null);
                achievements.setMissionNo(myMissionInfo.getMissionNo());
                achievements.setRecord("");
                // The second picture's link travels in the note field.
                achievements.setNote(img_url2);
                achievements.setTitle(ed1.getText().toString());
                achievements.setType(4);

                params.put("achievements", achievements);
                // The token is sent beside the object, and both are serialized with the activity's
                // date format.
                params.put("token", getToken());

                String json = "";
                json = gson.toJson(params);
                String responsejsonData;

                try {
                    responsejsonData = HttpUtile.getHtmlByPost(API_NAME, json);
                    JSONObject jsresult = new JSONObject(responsejsonData);
                    // getBoolean throws when "isSuccess" is absent or not a boolean; the catch
                    // then treats it as a failure.
                    String status = jsresult.getBoolean("isSuccess") + "";

                    if (status.equalsIgnoreCase("true")) {

                        achieveStored = true;
                        // Starts the detail request on a new thread of its own; this thread ends
                        // after the call.
                        API_insertmissioninfodetail();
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

    /** A failed submit: the button works again and a failure message is shown. */
    private final Runnable submitFailed = new Runnable() {
        @Override
        public void run() {
            btn.setEnabled(true);
            show_info(getText(R.string.show_fail).toString());
        }
    };

    /**
     * Posts the mission-detail record that deducts the chosen amount. finish runs only when the
     * reply says isSuccess; otherwise submitFailed reenables the button, and because achieveStored
     * is set the next tap retries only this request.
     */
    private void API_insertmissioninfodetail() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle b = new Bundle();
                // This request goes to a different API name resource than the achievement.
                String API_NAME = getText(R.string.api_updateMissionInfoWalkii).toString();
                //設定基本資料
                MissionInfoDetail missionInfoDetail = new MissionInfoDetail();
                MissionInfoDetailId missionInfoDetailId = new MissionInfoDetailId();
                missionInfoDetailId.setAccountSerialNo(getHost().getSerialNo());
                missionInfoDetailId.setMissionNo(myMissionInfo.getMissionNo());
                // The sequence number is sent as 0 for every record made here.
                missionInfoDetailId.setSequenceNo(0);
                missionInfoDetail.setCalories(0F);
                missionInfoDetail.setDistance(0F);
                // Negated amount: with 700 chosen, -700 is sent as the duration.
                missionInfoDetail.setDuration(cost * (-1));
                missionInfoDetail.setSource(0);
                missionInfoDetail.setFinishTime(newdate);
                missionInfoDetail.setId(missionInfoDetailId);
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("missionInfoDetail", missionInfoDetail);
                params.put("token", getToken());
                String json = "";
                // Builds a Gson with the same date pattern as the field, so finishTime matches the
                // achievement time format.
                json = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd HH:mm:ss")//序列化為JSON時,將Date設為指定格式
                        .create().toJson(params);


                String responsejsonData;

                try {
                    responsejsonData = HttpUtile.getHtmlByPost(API_NAME, json);
                    JSONObject jsresult = new JSONObject(responsejsonData);
                    // The activity closes only when the detail is stored.
                    if (jsresult.getBoolean("isSuccess")) {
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

    /**
     * Both helpers read per-device data through the shared handlers, each time they are called.
     */
    public String getToken() {
        return tokenHandler.getToke(this);
    }

    public Account getHost() {
        return UserDataHandler.getAccountData(this);
    }

    /**
     * Reads a string from the private "loc_data" preferences and returns null when the key is
     * absent.
     */
    private String outputData_String(String key) {
        SharedPreferences outData = getSharedPreferences("loc_data", Activity.MODE_PRIVATE);
        String result = outData.getString(key, null);
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case PHOTO_REQUEST_GALLERY:
                // 從相簿返回的照片進行裁切
                if (intent != null) {
                    // Below Android 11 the file path is resolved and the system crop action is
                    // used, falling back to the raw content URI if resolving throws. From Android
                    // 11 on, the crop library is used.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        try {
                            FileProvider7.getPath(this, intent.getData());
                            String filePath = RealPathUtil.getRealPathFromURI_API19(this, intent.getData());
                            cropPicAcndroid(Uri.fromFile(new File(filePath)));
                        } catch (Exception e) {
                            cropPicAcndroid(intent.getData());
                        }
                    } else {
                        CropPicWithLib(intent.getData());
                    }

                }
                break;

            case PHOTO_CUT:
                // The inline-data crop result path; nothing is done when no intent is returned.
                if (intent != null)
                    sentPicToNext(intent);
                break;
            case CHOOSE_BIG_PICTURE:
                if (intent != null) {
                    ContentResolver resolver = this.getContentResolver();
                    if (Uri.fromFile(tempFile2)!=null) {
                        try {
                            Uri originalUri = Uri.fromFile(tempFile2);        //获得图片的uri
                            // Decodes the crop output written to tempFile2. A file that cannot be
                            // decoded gives null, which updateImage reports as a failure.
                            Bitmap originalBitmap = BitmapFactory.decodeStream(resolver.openInputStream(originalUri));        //显得到bitmap图片
                                updateImage(originalBitmap);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                }
                break;
            // The crop library's own request code; its result goes to handleCrop.
            case Crop.REQUEST_CROP:
                handleCrop(resultCode, intent);
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void CropPicWithLib(Uri uri) {
        // Writes to a fixed "cropped" file in the cache dir, overwritten on each crop, as a square
        // of at most 600 by 600.
        Crop.of(uri, Uri.fromFile(new File(getCacheDir(), "cropped"))).asSquare().withMaxSize(600,600).start(this);
    }

    public void handleCrop(int resultCode, Intent result) {
        // Only an OK result is handled; a cancelled crop leaves both slots unchanged.
        if (resultCode == RESULT_OK) {
            updateImage(getBitmapFromUri(ImgUplaodActivity.this, Crop.getOutput(result)));
        }
    }

    /**
     * Returns null on any failure, including an unreadable URI or an undecodable file; the
     * descriptor is closed in finally either way.
     */
    public Bitmap getBitmapFromUri(Context context, Uri uri) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = context.getContentResolver()
                    .openFileDescriptor(uri, "r");
            Bitmap bitmap = null;
            if (null != parcelFileDescriptor && null != parcelFileDescriptor.getFileDescriptor()) {
                bitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor
                        .getFileDescriptor());
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != parcelFileDescriptor) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }


    private void cropPicAcndroid(Uri uri) {
        // Asks the system cropper for a 1:1 crop at 600 by 600. With return-data false the image
        // is written to tempFile2 rather than returned in the extras.
        Intent intent = new Intent("com.android.camera.action.CROP");

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile2));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());


        startActivityForResult(intent, CHOOSE_BIG_PICTURE);
    }

    /**
     * Decodes in two passes, first for the bounds only and then with a sample size. For example,
     * 2000 by 1000 gives be = (int)(2000 / 480) = 4, which decodes to about 500 by 250. A square
     * image matches neither branch and keeps be = 1.
     */
    public static Bitmap getBitmapFormUri(Activity ac, Uri uri) throws FileNotFoundException, IOException {
        InputStream input = ac.getContentResolver().openInputStream(uri);
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;//optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        int originalWidth = onlyBoundsOptions.outWidth;
        int originalHeight = onlyBoundsOptions.outHeight;
        // BitmapFactory reports -1 dimensions when the stream could not be read as an image.
        if ((originalWidth == -1) || (originalHeight == -1))
            return null;
        //图片分辨率以480x800为标准
        float hh = 800f;//这里设置高度为800f
        float ww = 480f;//这里设置宽度为480f
        //缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        int be = 1;//be=1表示不缩放
        if (originalWidth > originalHeight && originalWidth > ww) {//如果宽度大的话根据宽度固定大小缩放
            be = (int) (originalWidth / ww);
        } else if (originalWidth < originalHeight && originalHeight > hh) {//如果高度高的话根据高度固定大小缩放
            be = (int) (originalHeight / hh);
        }
        // Guards against be being 0, which cannot happen after the size checks but keeps
        // inSampleSize at least 1.
        if (be <= 0)
            be = 1;
        //比例压缩
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = be;//设置缩放比例
        bitmapOptions.inDither = true;//optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        input = ac.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        return compressImage(bitmap);//再进行质量压缩
    }

    /**
     * Lowers the JPEG quality from 100 in steps of 10 until the integer kilobyte count is no more
     * than 100. Because of the integer division, 103423 bytes / 1024 = 100 already stops the loop.
     * The first pass inside the loop uses quality 100 again.
     */
    public static Bitmap compressImage(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);//质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        int options = 100;
        while (baos.toByteArray().length / 1024 > 100) {    //循环判断如果压缩后图片是否大于100kb,大于继续压缩
            baos.reset();//重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
            options -= 10;
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
        return bitmap;
    }

    /**
     * Same system crop request as cropPicAcndroid, but at 500 by 500, and also read back through
     * CHOOSE_BIG_PICTURE.
     */
    private void getPic(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 500);
        intent.putExtra("outputY", 500);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile2));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, CHOOSE_BIG_PICTURE);
    }

    /**
     * Takes the bitmap from the "data" extra, uploads it and then deletes tempFile; a result with
     * no extras is ignored.
     */
    private void sentPicToNext(Intent picdata) {

        Bundle bundle = picdata.getExtras();
        if (bundle != null) {
            Bitmap photo = bundle.getParcelable("data");
            //将Bitmap 显示在对应的ImageView上
            try {
                updateImage(photo);
                tempFile.delete();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * 上傳圖片
     */
    private void updateImage(final Bitmap bmp) {
        // A null bitmap from any decode path ends here with a failure toast and no upload.
        if (bmp == null) {
            show_info(getText(R.string.show_fail).toString());
            return;
        }
        progressBar1.setVisibility(View.VISIBLE);
        // The reply carries the slot picked for this picture and the picture itself, so a reply
        // that comes back after the other button was pressed still lands in its own slot.
        final int slot = tag;
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 80 has no effect on the bytes.
        bmp.compress(Bitmap.CompressFormat.PNG, 80, bao);
        byte[] ba = bao.toByteArray();
        final String imageString = new String(Base64.encodeToString(ba, Base64.DEFAULT));
        new Thread(new Runnable() {
            @Override
            public void run() {
                //客戶金鑰
                String Client_key = getText(R.string.imgur_key).toString();
                String url = "https://api.imgur.com/3/upload.json";
                Bundle b = new Bundle();
                try {
                    String url2 = HttpUtile.uploadimagetoImgur(url, Client_key, imageString);
                    // The reply is expected to hold a "data" object with a "link" string. Any
                    // parse failure or missing key goes to uploadFailed and leaves the slot
                    // unchanged.
                    String data = new JSONObject(url2).getString("data");

                    String response2 = new JSONObject(data).getString("link");

                    if (url2 != null) {
                        b.putString("response", response2);  // 掛上一個叫 "response"的參數
                    } else {
                        b.putString("response", "null");
                    }
                    // The message carries the link in its bundle, the slot in arg1 and the bitmap
                    // in obj, so the handler needs no shared state to place it.
                    Message msg = new Message();
                    msg.setData(b);
                    msg.arg1 = slot;
                    msg.obj = bmp;

                    mHandler_test.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(uploadFailed);
                }
            }
        }).start();

    }

    /** A failed upload: the spinner stops and a failure message is shown. */
    private final Runnable uploadFailed = new Runnable() {
        @Override
        public void run() {
            progressBar1.setVisibility(View.GONE);
            show_info(getText(R.string.show_fail).toString());
        }
    };

    /**
     * Created during activity construction on the main thread, so handleMessage runs on the UI
     * thread and can update views.
     */
    private Handler mHandler_test = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String response = msg.getData().getString("response");
            // "null" is the string marker for a missing link; such a message changes nothing, not
            // even the progress bar.
            if (!response.equalsIgnoreCase("null")) {
                try {
                    progressBar1.setVisibility(View.GONE);
                    // Slot 0 fills the first link and preview, and any other value fills the
                    // second.
                    if (msg.arg1 == 0) {
                        img_url = response;
                        uploadimg.setImageBitmap((Bitmap) msg.obj);
                    } else {
                        img_url2 = response;
                        uploadimg2.setImageBitmap((Bitmap) msg.obj);
                    }

                } catch (Exception e) {

                }
            }

        }
    };

    /**
     * Shows a short toast; it is called only from the UI thread.
     */
    private void show_info(String string) {
        Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
    }
}
