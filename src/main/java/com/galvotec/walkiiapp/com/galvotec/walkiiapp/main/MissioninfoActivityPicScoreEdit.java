/*
 * Lets a user attach a cropped picture, a note and a tag to a mission and submit them together as
 * an achievement. On creation it decodes the mission passed in the intent, requests the mission's
 * detail entries to fill the tag picker, and asks the mission service for word limits. A picked
 * gallery image goes through a crop step. It is then encoded and uploaded to Imgur on a worker
 * thread, and the returned link becomes imgUrl. Submitting checks imgUrl and the note length, asks
 * for confirmation, posts the achievement and then the mission info detail, and closes the screen
 * at the end.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.dataservice.MissionDataService;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ParaData;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MissioninfoActivityPicScoreEdit extends AppCompatActivity {
    /**
     * Options picker for the tag. Its list starts empty and is replaced once mHandler receives the
     * mission detail entries.
     */
    private MyOptionsPickerView tagitemspickerview;
    private Button btnCancel;
    private Button btn;
    private Button btnTag;
    private EditText ednote;
    private ImageView ImgPic;
    private TextView tvTag;
    private TextView tips_note;
    private TextView tips_img;
    private TextView tips_tag;
    /**
     * Parallel to tag_items_name: index i in both lists refers to the same mission detail entry,
     * which is why position can index either one.
     */
    private ArrayList<MissionDetail> tag_items;
    private ArrayList<String> tag_items_name;
    private Button btnAddImg;
    private Bitmap mbitmap;
    /**
     * Output file for the system crop fallback. Its name comes from getPhotoFileName, and it is
     * read back under CHOOSE_BIG_PICTURE.
     */
    private File tempFile2;
    private MissionInfo missionInfo;
    private MyMissionInfo myMissionInfo;
    private ProgressBar ProgressBar;
    private MissionDataService missionDataService = new MissionDataService();
    /**
     * Stays null until an upload succeeds, and the submit button refuses to proceed while it is
     * null.
     */
    private String imgUrl = null;
    /**
     * Filled from the upload response and sent as the achievement's record. It stays empty if no
     * upload has completed.
     */
    private String deletehash = "";
    /**
     * Request codes told apart in onActivityResult. Crop.REQUEST_CROP is the third code handled
     * there.
     */
    private static final int PHOTO_REQUEST_GALLERY = 2;
    private static final int CHOOSE_BIG_PICTURE = 4;
    /**
     * Created during construction on the main thread, so handleMessage runs there and may touch
     * views. It receives the mission detail JSON requested in initsetting.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle dataBundle = msg.getData();

            String jsondata = dataBundle.getString("response");
            // The literal text "null" marks an empty answer, so only other payloads are parsed.
            if (!jsondata.equalsIgnoreCase("null")) {
                try {
                    tag_items = new ArrayList<>();
                    tag_items_name = new ArrayList<>();
                    TypeToken<List<MissionDetail>> list1 = new TypeToken<List<MissionDetail>>() {
                    };
                    // The payload is a JSON array of MissionDetail, read with the field gson and
                    // its yyyy-MM-dd HH:mm:ss date pattern.
                    List<MissionDetail> myAchie = gson.fromJson(jsondata, list1.getType());
                    for (MissionDetail mission_tag : myAchie) {
                        // Entries whose category is any of these four codes are left out of the
                        // picker. Indexes of tag_items therefore need not match positions in the
                        // raw array.
                        if (mission_tag.id.category.equalsIgnoreCase("9990") || mission_tag.id.category.equalsIgnoreCase("9999") || mission_tag.id.category.equalsIgnoreCase("9991") || mission_tag.id.category.equalsIgnoreCase("9992"))
                            continue;
                        tag_items.add(mission_tag);
                        // A language setting of 0 shows desc1 and any other value shows desc2. The
                        // shown string is also what gets submitted as the tag name.
                        if (ParaData.getLanguageEnv() == 0) {
                            tag_items_name.add(mission_tag.desc1);
                        } else {
                            tag_items_name.add(mission_tag.desc2);
                        }
                    }
                    // Preselects the first kept entry. If every entry was filtered out, get(0)
                    // throws, the catch prints the message, and the picker keeps its empty list.
                    kcal = tag_items.get(0).param;
                    tvTag.setText(tag_items_name.get(0));
                    tagitemspickerview.setCyclic(false);
                    tagitemspickerview.setPicker(tag_items_name);
                    tagitemspickerview.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect(int options1, int option2, int options3) {

                            // options1 is the index into tag_items_name, saved so the later submit
                            // uses the same entry. The other two indexes are not used.
                            position = options1;
                            kcal = tag_items.get(position).param;
                            tvTag.setText(tag_items_name.get(position));
                        }
                    });

                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }

        }
    };
    /**
     * Receives the uploaded image link from updateImage's worker. It runs on the main thread, so
     * it can hide the spinner and show the bitmap.
     */
    private Handler mHandler_test = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle dataBundle = msg.getData();

            String jsondata = dataBundle.getString("response");
            if (!jsondata.equalsIgnoreCase("null")) {
                try{
                    ProgressBar.setVisibility(android.view.View.GONE);
                    // Storing the link is what enables the submit step. The preview changes only
                    // after a successful upload, not when the crop finishes.
                    imgUrl = jsondata;
                    ImgPic.setImageBitmap(mbitmap);
                }
                catch (Exception e){

                }
            }

        }
    };
    /**
     * param of the selected tag entry, updated on each selection.
     */
    private int kcal = 0;
    /**
     * Index of the chosen tag, 0 until the user picks one. Both submit requests read it.
     */
    private int position = 0;
    /**
     * Builds a name of IMG_, then the current date and time down to seconds, then .jpg. The quoted
     * IMG is a literal, not pattern letters.
     */
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }

    GMTTransfer gmt_tool = new GMTTransfer();
    /**
     * Shared by the handlers and the mission info detail request. Api_insertAchieve builds its own
     * Gson with the same date pattern.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    /**
     * Returns the saved token, or null when none is stored. Both submit requests put it in their
     * body.
     */
    public String getToken() {
        SharedPreferences sp = getSharedPreferences("loc_data", MODE_PRIVATE);
        String token = sp.getString("token", null);
        return token;
    }

    /**
     * Reads the stored account JSON. When no account is saved the string is null, and Gson returns
     * null for it.
     */
    public Account getHost() {

        SharedPreferences sp = getSharedPreferences("loc_data", MODE_PRIVATE);
        String obj_account = sp.getString("account", null);
        Gson gson = new Gson();
        Account host_account = gson.fromJson(obj_account, Account.class);


        return host_account;
    }

    /**
     * This overload takes a string resource id; the one below takes plain text.
     */
    private void show_info(int msg) {
        Toast toast = Toast.makeText(getApplicationContext(), msg,
                Toast.LENGTH_SHORT);
        toast.show();
    }

    private void show_info(String msg) {
        Toast toast = Toast.makeText(getApplicationContext(), msg,
                Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_edit);
        getSupportActionBar().hide();
        // findView must run before initsetting, because the handlers whose requests start there
        // write to tvTag and the picker.
        findView();
        initsetting();

    }

    /**
     * Requires the starting intent to carry extras with "data" and "data2" holding JSON; bundle is
     * dereferenced without a check.
     */
    private void initsetting() {
        // Only creates the File object in the app's external files dir. Nothing is written until
        // the fallback crop targets it.
        tempFile2 = new File(getExternalFilesDir(null).getAbsolutePath(),
                getPhotoFileName());
        Bundle bundle = this.getIntent().getExtras();
        tag_items = new ArrayList<MissionDetail>();
        tag_items_name = new ArrayList<String>();
        String missioninfoStr = bundle.getString("data");
        String missionStr = bundle.getString("data2");

        // "data" becomes the user's mission record, whose mission number drives every request
        // here. "data2" becomes missionInfo.
        myMissionInfo = gson.fromJson(missioninfoStr,
                MyMissionInfo.class);
        missionInfo = gson.fromJson(missionStr, MissionInfo.class);

        tagitemspickerview = new MyOptionsPickerView(this);
        // Starts with an empty list so the picker can open before the detail request answers.
        tagitemspickerview.setPicker(tag_items_name);
        tagitemspickerview.setTitle(" ");
        tagitemspickerview.setCancelButtonText(R.string.btn_cancel);
        tagitemspickerview.setSubmitButtonText(R.string.btn_confirm);
        // Asynchronous: the result arrives through mHandler, not as a return value.
        MissionDetail.API_GetMissionDetail(myMissionInfo.getMissionNo(), MissioninfoActivityPicScoreEdit.this, mHandler);
        // Word limits are kept in missionDataService, and MinWordsLimite is read when submitting.
        missionDataService.API_ConfirmPostAndWordsLimite(myMissionInfo.getMissionNo(), MissioninfoActivityPicScoreEdit.this);
    }

    private void findView() {

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnAddImg = (Button) findViewById(R.id.pic4);
        ImgPic = (ImageView) findViewById(R.id.pic3);
        btnTag = (Button) findViewById(R.id.btntag);
        tvTag = (TextView) findViewById(R.id.tvtag);
        tvTag.setHint("#tag");

        // The duration field and its label are hidden on this screen.
        final EditText eddur = (EditText) findViewById(R.id.eddur);
        eddur.setVisibility(android.view.View.GONE);
        TextView tips_dur = (TextView) findViewById(R.id.tips_dur);
        tips_dur.setVisibility(android.view.View.GONE);

        ednote = (EditText) findViewById(R.id.ednote);
        btn = (Button) findViewById(R.id.btn);
        ProgressBar = (ProgressBar)findViewById(R.id.progressBar1);
        // INVISIBLE keeps the spinner's space in the layout until an upload starts.
        ProgressBar.setVisibility(android.view.View.INVISIBLE);


        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();

            }

        });
        btnAddImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intentFromGallery = new Intent();
                // Lets the picker app grant read access to the returned content URI, which the
                // crop step must open.
                intentFromGallery.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intentFromGallery.setType("image/*"); // 设置文件类型
                intentFromGallery
                        .setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intentFromGallery,
                        PHOTO_REQUEST_GALLERY);


            }

        });

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Disabled at once so repeated taps cannot start two submissions. Each failing
                // path below, and the dialog's cancel, turn it back on.
                btn.setClickable(false);
                if (imgUrl == null) {
                    show_info(R.string.show_data_correct);
                    btn.setClickable(true);
                } else {
                    // Counts characters: with a limit of 10, a 10-character note passes and a
                    // 9-character one shows the shortfall toast.
                    if (ednote.getText().toString().length() >= missionDataService.MinWordsLimite) {
                        DiologNotic();

                    } else {
                        show_info("字數不足，需要大於" + missionDataService.MinWordsLimite);
                        btn.setClickable(true);
                    }
                }

            }

        });

        btnTag.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tagitemspickerview.show();
            }

        });
    }

    /**
     * Confirmation dialog shown before the upload, since the submitted entry cannot be edited
     * later. Confirm starts the request; cancel restores the button.
     */
    private void DiologNotic() {
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_select_tool);
        Button btn1 = (Button) dialog.findViewById(R.id.button1);
        Button btn2 = (Button) dialog.findViewById(R.id.button2);
        TextView textView = (TextView) dialog
                .findViewById(R.id.title);
        textView.setText("上傳後將無法修改\n請確認是否已完成編輯");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
        btn2.setText(R.string.btn_confirm);
        btn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // dismiss does not fire the cancel listener, so the button stays disabled while
                // the request runs. The request's failure paths re-enable it.
                Api_insertAchieve();
                dialog.dismiss();

            }

        });
        btn1.setText(R.string.btn_cancel);
        btn1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // cancel also fires the cancel listener below, which sets the same flag again.
                btn.setClickable(true);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gallery results go to a crop step first. The cropped image then arrives under
        // Crop.REQUEST_CROP, or under CHOOSE_BIG_PICTURE for the system crop.
        switch (requestCode) {

            case PHOTO_REQUEST_GALLERY:
                if (data != null) {
                    // Every branch uses the crop library. Only from API 19 up to, but not
                    // including, Android R does a thrown exception switch to the system crop
                    // intent.
                    if (Build.VERSION.SDK_INT < 11)
                        CropPicWithLib(data.getData());
                    else if (Build.VERSION.SDK_INT < 19)
                        CropPicWithLib(data.getData());
                    else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        try {
                            CropPicWithLib(data.getData());
                        } catch (Exception e) {
                            cropPicAcndroid(data.getData());
                        }
                    } else {
                        CropPicWithLib(data.getData());
                    }
                }

                break;
            // The system crop wrote its result to tempFile2, so the file is read instead of the
            // returned intent's data.
            case CHOOSE_BIG_PICTURE:
                if (data != null) {
                    ContentResolver resolver = getContentResolver();
                    // 照片的原始资源地址
                    Uri localUri = Uri.fromFile(tempFile2);
                    if (localUri != null) {
                        try {
                            // 使用ContentProvider通过URI获取原始图片
                            InputStream in = resolver.openInputStream(localUri);
                            Bitmap bm;
                            try {
                                bm = BitmapFactory.decodeStream(in);
                            } finally {
                                // Closing in finally frees the stream even when decoding throws.
                                in.close();
                            }


                            // A null bm from an undecodable file is handled in updateImage with a
                            // failure toast.
                            updateImage(bm);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            // Results from the crop library arrive here whether or not the user confirmed;
            // handleCrop checks the result code.
            case Crop.REQUEST_CROP:
                handleCrop(resultCode, data);
                break;


        }

        // super is called for every request code after the local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Crops to a square of at most 600 by 600 pixels, always into the same file named "cropped" in
     * the cache dir.
     */
    private void CropPicWithLib(Uri uri) {
        Crop.of(uri, Uri.fromFile(new File(getCacheDir(), "cropped")))
                .asSquare()
                .withMaxSize(600, 600)
                .start(this);
    }

    /**
     * A cancelled crop returns a code other than RESULT_OK and is ignored, leaving the earlier
     * image and imgUrl as they were.
     */
    public void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            Uri uri = Crop.getOutput(result);
            Bitmap bitmap = getBitmapFromUri(this, uri);
            updateImage(bitmap);

        }
    }

    /**
     * Decodes through a read-only file descriptor from the content resolver. Any failure is
     * printed and yields null, which updateImage reports.
     */
    public Bitmap getBitmapFromUri(Context context, Uri uri) {
        Bitmap bitmap = null;
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {

            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");

            if (parcelFileDescriptor != null && parcelFileDescriptor.getFileDescriptor() != null) {
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            }

        } catch (Exception e) {
            e.printStackTrace();


        } finally {
            // Closed in finally so the descriptor is freed on both success and failure. A close
            // error is ignored.
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                }
            }
        }
        return bitmap;
    }

    /**
     * Fallback that asks the platform crop activity for a 1:1, 600 by 600 JPEG. The image is
     * written to tempFile2 rather than returned as data, and the result comes back as
     * CHOOSE_BIG_PICTURE.
     */
    private void cropPicAcndroid(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
 				/* 设置data和type */
        if (Build.VERSION.SDK_INT >= 24) {
            // From API 24 the receiving app needs explicit read permission for the URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "image/*");
 				/* 设置裁剪处理 */

        intent.putExtra("crop", "true");
               /* 裁剪框比例 */
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
               /* 设置输出文件大小 */
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);

               /* 设置输出文件URI */
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile2));
        intent.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.toString());
               /* 开启Activity -> 回调onActivityResult -> return code -> switch... */


        startActivityForResult(intent, CHOOSE_BIG_PICTURE);
        Log.d("info", "done");
    }

    /**
     * Called on the main thread with the cropped bitmap. It encodes on that thread and leaves only
     * the network call to a worker.
     */
    public void updateImage(Bitmap bitmap) {

        if (bitmap == null) {
            show_info(R.string.show_fail);
            return;
        }
        // The spinner is hidden again by mHandler_test on success, or by the catch below on
        // failure.
        ProgressBar.setVisibility(android.view.View.VISIBLE);
        mbitmap = bitmap;
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 80 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
        byte[] imageBytes = baos.toByteArray();
        // Base64.DEFAULT inserts line breaks into long output; this text is what HttpUtile sends.
        final String imageString = new String(Base64.encodeToString(
                imageBytes, Base64.DEFAULT));
        new Thread(new Runnable() {
            @Override
            public void run() {

                String path = "https://api.imgur.com/3/upload.json";

                // The client key comes from a string resource and is read on the worker thread.
                String clientKey = (getText(R.string.imgur_key)).toString();

                Bundle bundle = new Bundle();


                Log.d("info", "e");
                try {
                    // The response is JSON with a "data" object. Its "link" becomes imgUrl, and
                    // its "deletehash" is kept for the achievement.
                    String response = HttpUtile.uploadimagetoImgur(path, clientKey, imageString);
                    String data = new JSONObject(response).getString("data");
                    String link = new JSONObject(data).getString("link");
                    deletehash = new JSONObject(data).getString("deletehash");
                    if (response != null) {
                        bundle.putString("response", link);
                    } else {
                        bundle.putString("response", "null");
                    }
                    Message msg = new Message();
                    msg.setData(bundle);
                    // Hands the link to the main thread through mHandler_test, since views cannot
                    // be changed from this worker.
                    mHandler_test.sendMessage(msg);


                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure in the call or in the JSON parsing ends here, and imgUrl keeps
                    // its previous value.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressBar.setVisibility(android.view.View.GONE);
                            show_info(R.string.show_fail);
                        }
                    });
                }


            }
        }).start();
    }

    /**
     * Runs on a worker thread and reads ednote, imgUrl, deletehash and position as they are when
     * confirm is pressed.
     */
    private void Api_insertAchieve() {
        new Thread(new Runnable() {

            public void run() {
                // Logs only whether a deletehash is set, not its value.
                Log.d("DDW", "deletehash set =" + !"".equals(deletehash));
                String path = (getText(R.string.api_insertachieve)).toString();
                Map<String, Object> paraMap = new HashMap<String, Object>();
                Achievements a = new Achievements();
                a.initAchieve(myMissionInfo.getMissionNo(), getApplicationContext());
                a.setImageUrl(imgUrl);
                a.setRecord(deletehash);

                if (ednote.getText().toString().length() > 0) {
                    a.setNote(ednote.getText().toString());
                } else {
                    a.setNote("");
                }
                // With no tag entries loaded, zeros and a single-space name are sent as the tag
                // data.
                if (tag_items.size() > 0) {
                    // category is a numeric string parsed with Integer.parseInt. A non-numeric
                    // value throws into the catch below, which re-enables the button.
                    a.setDataWithPicScore(tag_items.get(position).param, Integer.parseInt(tag_items.get(position).id.category), tag_items_name.get(position));
                } else {
                    a.setDataWithPicScore(0, 0, " ");
                }
                paraMap.put("achievements", a);

                paraMap.put("token", getToken());
                GsonBuilder gsonb = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss");
                Gson gson = gsonb.create();

                // The body is a JSON object with the keys "achievements" and "token"; HashMap does
                // not fix their order.
                String jsonParam = gson.toJson(paraMap);
                try {


                    String jsondata = HttpUtile.getHtmlByPost(path, jsonParam);
                    JSONObject responseJsonObj = new JSONObject(jsondata);
                    boolean responseJson = responseJsonObj.getBoolean("isSuccess");
                    if (responseJson) {
                        // The detail update starts only after the server confirms the achievement.
                        // It runs on its own thread and closes the screen when done.
                        API_insertmissioninfodetail();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                show_info(R.string.show_uploadsuccess);


                            }
                        });
                    } else {

                        // On an explicit failure the button is re-enabled so the user can try
                        // again.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btn.setClickable(true);
                                show_info(R.string.show_fail);

                            }
                        });

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btn.setClickable(true);
                            show_info(R.string.show_fail);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Second request of the submit sequence. It sends the selected tag's param and category for
     * the mission, together with the token.
     */
    private void API_insertmissioninfodetail() {
        new Thread(new Runnable() {

            public void run() {
                String path = (getText(R.string.api_updateMissionInfoWalkii)).toString();
                MissionInfoDetail mid = new MissionInfoDetail();
                mid.initMissionInfoDetail(myMissionInfo.getMissionNo(), getApplicationContext());
                // Falls back to zeros, like the achievement request, when no tags were loaded.
                if (tag_items.size() > 0) {
                    mid.setDataPicScoreMIssion(tag_items.get(position).param, Integer.parseInt(tag_items.get(position).id.category));
                } else {
                    mid.setDataPicScoreMIssion(0, 0);
                }
                Map<String, Object> paraMap = new HashMap<String, Object>();
                paraMap.put("token", getToken());
                paraMap.put("missionInfoDetail", mid);
                String jsonParam = gson.toJson(paraMap);
                try {


                    String jsondata = HttpUtile.getHtmlByPost(path, jsonParam);

                    JSONObject responseObj = new JSONObject(jsondata);
                    // the result flag is read but the screen closes either way
                    responseObj.getBoolean("isSuccess");
                    // The screen closes whatever the server answered.
                    MissioninfoActivityPicScoreEdit.this.finish();

                } catch (Exception e) {
                    e.printStackTrace();
                    // On any exception the failure toast is shown and the screen still closes, so
                    // this screen does not send the already saved achievement again.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            show_info(R.string.show_fail);
                            MissioninfoActivityPicScoreEdit.this.finish();
                        }
                    });
                }
            }
        }).start();
    }


}
