/*
 * Lets the user log an exercise mission entry with a photo, a duration in minutes and a note, and
 * submit it in two server calls. At start it parses two JSON extras and requests the mission's
 * details; mHandler fills the tag lists and the per-minute kcal factor from the reply on the main
 * thread. A picked gallery image is cropped to a 600x600 square, Base64-encoded and uploaded on a
 * worker thread, and mHandler_test then stores the returned link in imgUrl. Submitting needs
 * imgUrl, a duration and a long enough note, then a confirm dialog. The dialog posts an
 * achievement, and only when that succeeds does it post the mission detail update and close.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.pic;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.dataservice.MissionDataService;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.FileProvider7;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ParaData;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.RealPathUtil;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MissioninfoActivityPicExerciseEdit extends BaseActivity {

    /**
     * Request code for the gallery picker. It and CHOOSE_BIG_PICTURE must differ from
     * Crop.REQUEST_CROP, because onActivityResult routes results only by request code.
     */
    private static final int PHOTO_REQUEST_GALLERY = 2;
    private Button btnCancel, btnAddImg, btn,btnTag;
    private ImageView ImgPic;
    private Bitmap mbitmap;
    private ProgressBar ProgressBar;
    private MissionDataService missionDataService =new MissionDataService();
    /**
     * Stays null until an upload succeeds. The submit button treats null as "no image yet".
     */
    private String imgUrl=null;
    /**
     * Filled from the upload response together with the link, and later sent as the achievement's
     * record.
     */
    private String deletehash="";

    private EditText eddur,ednote;
    private TextView tvTag;
    /**
     * tag_items and tag_items_name are parallel lists: index i in one matches index i in the
     * other. mHandler rebuilds both together.
     */
    private ArrayList<MissionDetail> tag_items =new ArrayList<>();
    private ArrayList<String> tag_items_name =new ArrayList<>();
    /**
     * kcal is the calorie factor per minute taken from the first kept tag's param, so it stays 0
     * until the mission details arrive.
     */
    private int kcal =0,position=0;
    private MyMissionInfo myMissionInfo;
    private MissionInfo missionInfo;
    GMTTransfer gmt_tool =new GMTTransfer();
    /**
     * The same date pattern is used to parse the intent extras and, in Api_insertAchieve, to
     * serialize the request.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();



    private TextView tips_dur,tips_tag,tips_img,tips_note;

    /**
     * Target file for the system cropper's output. It is created once per initsetting call, so
     * every pre-API-30 crop in this screen writes to the same file.
     */
    private File tempFile2;
    private static final int CHOOSE_BIG_PICTURE = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // findView must run before initsetting. The mission-detail reply writes to tvTag, so the
        // views must already be bound.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_edit);
        getSupportActionBar().hide();//去除outline

        findView();
        initsetting();
    }

    private void initsetting(){
        // getPhotoFileName gives the file a name resolved to the second, inside the app's external
        // files directory.
        tempFile2 = new File(getExternalFilesDir(null).getAbsolutePath(), getPhotoFileName()); //將要儲存圖片的路徑
        Bundle bundle_up = getIntent().getExtras();
        // Both "data" and "data2" extras must be present JSON. The mission number for both
        // start-up requests comes from the first one.
        String  myprofileJson = bundle_up.getString("data");
        String  myprofileJson2 = bundle_up.getString("data2");
        myMissionInfo = gson.fromJson(myprofileJson, MyMissionInfo.class);
        missionInfo = gson.fromJson(myprofileJson2, MissionInfo.class);
        MissionDetail.API_GetMissionDetail(myMissionInfo.getMissionNo(),MissioninfoActivityPicExerciseEdit.this,mHandler);
        // This request supplies missionDataService.MinWordsLimite, which the submit check compares
        // the note length against.
        missionDataService.API_ConfirmPostAndWordsLimite(myMissionInfo.getMissionNo(),MissioninfoActivityPicExerciseEdit.this);
    }


    /* ****************************************useful small tool ***************************************************************/
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        // The quoted IMG is literal text, so names take the form IMG_yyyyMMdd_HHmmss.jpg.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }
    public String getToken() {
        String mytoken= tokenHandler.getToke(MissioninfoActivityPicExerciseEdit.this);
        return mytoken;
    }
    public Account getHost() {
        return UserDataHandler.getAccountData(MissioninfoActivityPicExerciseEdit.this);
    }
    private void show_info(int mes){
        Toast.makeText(getApplicationContext(),mes,Toast.LENGTH_SHORT).show();
    }
    private void show_info(String mes){
        Toast.makeText(getApplicationContext(),mes,Toast.LENGTH_SHORT).show();
    }
    /* ****************************************setting API***************************************************************/
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String val = data.getString("response");

            // The string "null" is how a failed request is signalled, and it is ignored. Any other
            // reply is parsed as a JSON list.
            if (val.equalsIgnoreCase("null")) {
            } else {
                try {
                    tag_items = new ArrayList<>();
                    tag_items_name = new ArrayList<>();
                    Type MissionDetailTypeList = new TypeToken<List<MissionDetail>>() {}.getType();
                    List<MissionDetail> mylist = gson.fromJson(val, MissionDetailTypeList);
                    for(MissionDetail item:mylist){
                        // Only categories below 900 become tags. A category that is not numeric
                        // throws and ends the whole parse through the catch.
                        if(Integer.parseInt(item.id.category)<900){
                            tag_items.add(item);
                            // A language setting of 0 picks desc1 for the display name, and any
                            // other value picks desc2.
                            if(ParaData.getLanguageEnv()==0)
                                tag_items_name.add(item.desc1);
                            else
                                tag_items_name.add(item.desc2);
                        }
                    }
                    // If no item passed the filter, get(0) throws and the catch prints it. In that
                    // case the lists stay empty, kcal keeps its earlier value and tvTag keeps its
                    // hint.
                    kcal = tag_items.get(0).param;
                    tvTag.setText(tag_items_name.get(0));
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    };
    /**
     * Receives the upload result. Only here does the image appear in ImgPic and imgUrl get set, so
     * a failed upload leaves the old preview and URL in place.
     */
    private Handler mHandler_test = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String val = data.getString("response");

            if (val.equalsIgnoreCase("null")) {
            } else {
                try {
                    ProgressBar.setVisibility(View.GONE);
                    imgUrl=val;
                    ImgPic.setImageBitmap(mbitmap);
                } catch (Exception e) {
                }
            }
        }
    };

    /* ****************************************findview start時的初值設置/click事件***************************************************************/
    private void findView() {
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnAddImg = (Button) findViewById(R.id.pic4);
        ImgPic = (ImageView) findViewById(R.id.pic3);
        btnTag = (Button) findViewById(R.id.btntag);
        tvTag = (TextView) findViewById(R.id.tvtag);
        tvTag.setHint("#tag");
        eddur = (EditText) findViewById(R.id.eddur);
        ednote = (EditText) findViewById(R.id.ednote);

        btn = (Button) findViewById(R.id.btn);
        ProgressBar =  (ProgressBar) findViewById(R.id.progressBar1);
        // The progress bar is INVISIBLE at first, shown while an upload runs, and GONE once it
        // ends.
        ProgressBar.setVisibility(View.INVISIBLE);

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MissioninfoActivityPicExerciseEdit.this.finish();
            }
        });

        btnAddImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
            }
        });

        btn.setText(R.string.btn_check);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button is disabled at once so repeated taps cannot open several dialogs.
                // Every path that stops short of submitting turns it back on.
                btn.setClickable(false);
                if (imgUrl==null || eddur.getText().toString().length() == 0) {
                    show_info(R.string.show_data_lack);
                    btn.setClickable(true);
                }else if(ednote.getText().toString().length()<missionDataService.MinWordsLimite){
                        show_info("字數不足，需要大於"+missionDataService.MinWordsLimite);
                        btn.setClickable(true);
                }else {
                    DiologNotic();
                }
            }
        });
        btnTag.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });
    }

    /* ****************************************拍照相關 ***************************************************************/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PHOTO_REQUEST_GALLERY:
                //打開圖庫，
                if (data != null) {
                    // From API 30 on, the Crop library handles the URI directly. Older systems
                    // first try to turn it into a file path for the system crop intent, and fall
                    // back to the raw URI if that throws.
                    if(Build.VERSION.SDK_INT >= 30){
                        CropPicWithLib(data.getData());
                    }else{
                        /*
                         在android 11(30)之前的android系統能經過路徑再轉裁減處理
                         */
                        try{
                            FileProvider7.getPath(this, data.getData());
                            String FilePath = RealPathUtil.getRealPathFromURI_API19(this, data.getData());

                            cropPicAcndroid(Uri.fromFile(new File(FilePath)));
                        }
                        catch(Exception ex){
                            cropPicAcndroid(data.getData());
                        }
                    }
                }
                break;
            case CHOOSE_BIG_PICTURE:
                // The system cropper was told to write to tempFile2 rather than return data, so
                // the image is read back from that file.
                if(data!=null){
                    ContentResolver contentResolver = getContentResolver();
                    Uri uri = Uri.fromFile(tempFile2);
                    if (uri != null) {
                        try {
                            InputStream in = contentResolver.openInputStream(Uri.fromFile(tempFile2));
                            Bitmap bitmap = BitmapFactory.decodeStream(in);
                            in.close();
                            updateImage(bitmap);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                break;
            case Crop.REQUEST_CROP:
                handleCrop(resultCode, data);
                break;
        }
        // The superclass call runs after every branch, including unknown request codes.
        super.onActivityResult(requestCode, resultCode, data);
    }
    private void CropPicWithLib(Uri data) {

        // The output always goes to the same "cropped" file in the cache directory. Its result
        // comes back through onActivityResult as Crop.REQUEST_CROP.
        Crop.of(data, Uri.fromFile(new File(getCacheDir(), "cropped"))).asSquare().withMaxSize(600, 600).start(this);

    }

    /**
     * A cancelled or failed crop does nothing, and the screen keeps its current image.
     */
    public void handleCrop(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            Bitmap b = getBitmapFromUri(this, Crop.getOutput(result));
            updateImage(b);
        }
    }
    /**
     * Returns null if the descriptor cannot be opened or decoding fails. updateImage turns that
     * null into a failure message. The finally block closes the descriptor after decoding in every
     * case.
     */
    public Bitmap getBitmapFromUri(Context ctx, Uri uri) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = ctx.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = null;
            if (parcelFileDescriptor != null) {
                fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            }
            Bitmap image = null;
            if (fileDescriptor != null) {
                image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            }
            return image;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * The extras ask for a 1:1 crop frame scaled to 600x600. With return-data false, the result is
     * written to tempFile2, which the CHOOSE_BIG_PICTURE branch then reads.
     */
    private void cropPicAcndroid(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");//呼叫Android內建的剪裁器
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);// 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 600);// 輸出圖片大小
        intent.putExtra("outputY", 600);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile2));//將剪切的圖片儲存到自選的目錄
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, CHOOSE_BIG_PICTURE);
    }

    /**
     * A null bitmap only shows a failure message.
     */
    public void updateImage(Bitmap bitmap) {
        if (bitmap == null) {
            show_info(R.string.label_fail);
            return;
        }
        ProgressBar.setVisibility(View.VISIBLE);
        // The bitmap is kept now but shown only when mHandler_test receives a link.
        mbitmap=bitmap;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 80 has no effect on the bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
        byte[] b = baos.toByteArray();
        final String imageString = new String(Base64.encodeToString(b, Base64.DEFAULT));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The upload key is read from resources inside the worker thread.
                String key = getText(R.string.imgur_key).toString();
                Bundle data = new Bundle();
                try {
                    String json = HttpUtile.uploadimagetoImgur("https://api.imgur.com/3/upload.json", key, imageString);
                    JSONObject JObject = new JSONObject(json);
                    String dataBody = JObject.getString("data");
                    JObject = new JSONObject(dataBody);
                    String imgurl = JObject.getString("link");
                    // The upload runs on its own thread because network calls may not run on the
                    // main thread. If any step throws, the progress bar is hidden, a failure message
                    // is shown and imgUrl keeps its earlier value.
                    deletehash = JObject.getString("deletehash");
                    if (json != null) {
                        data.putString("response", imgurl);
                    } else {
                        data.putString("response", "null");
                    }
                    Message newMessage = new Message();
                    newMessage.setData(data);
                    mHandler_test.sendMessage(newMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressBar.setVisibility(View.GONE);
                            show_info(R.string.label_fail);
                        }
                    });
                }

            }
        }).start();

    }

    /* ****************************************dialog相關, http ***************************************************************/
    private void DiologNotic() {
        final Dialog dialog = new Dialog(MissioninfoActivityPicExerciseEdit.this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_select_tool);
        Button button1 = (Button) dialog.findViewById(R.id.button1);
        Button button2 = (Button) dialog.findViewById(R.id.button2);
        TextView titel =(TextView) dialog.findViewById(R.id.title);
        titel.setText("上傳後將無法修改"+'\n'+"請確認是否已完成編輯");
        titel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
        button2.setText(R.string.btn_confirm);
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The request starts before the dialog closes. It runs on its own thread, so the
                // dismiss is not delayed.
                Api_insertAchieve();
                dialog.dismiss();
            }
        });
        button1.setText(R.string.btn_cancel);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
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

    /**
     * Posts a JSON object holding the achievement and the token. Duration minutes become seconds
     * and calories. For example, 30 minutes with kcal 5 gives dur 1800 and kcal2 150.
     */
    private void Api_insertAchieve() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                int dur = Integer.parseInt(eddur.getText().toString())*60;
                int kcal2 = (Integer.parseInt(eddur.getText().toString()))*kcal;
                String pURL = getText(R.string.api_insertachieve).toString();
                Map data = new HashMap();
                Achievements achievements = new Achievements();
                // initAchieve runs before the setters, so the values set afterwards take
                // precedence for those fields.
                achievements.initAchieve(myMissionInfo.getMissionNo(), getApplicationContext());
                achievements.setImageUrl(imgUrl);
                achievements.setRecord(deletehash);
                // A fixed "0,0" location is sent for this entry type.
                achievements.setLocation("0,0");
                if(ednote.getText().toString().length()>0){
                    achievements.setNote(ednote.getText().toString());
                }
                else{
                    achievements.setNote("");
                }
                // The tag name at position is sent, or a single space when there are no tags.
                achievements.setDataWithExerciseMission(kcal2,dur,tag_items_name.isEmpty() ? " " : tag_items_name.get(position));
                data.put("achievements", achievements);
                data.put("token", getToken());
                // This local Gson hides the field but is built with the same date pattern.
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String Jbody = gson.toJson(data);
                try {
                    String databody = HttpUtile.getHtmlByPost(pURL, Jbody);
                    JSONObject JObject = new JSONObject(databody);
                    Boolean joson = JObject.getBoolean("isSuccess");
                    // The detail update starts only after the achievement is accepted. A rejection
                    // or exception turns the submit button back on so the user can retry.
                    if (joson) {
                        API_insertmissioninfodetail();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                show_info(R.string.title_uploadsuccess);
                            }
                        });
                    }
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btn.setClickable(true);
                                show_info(R.string.label_fail);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btn.setClickable(true);
                            show_info(R.string.label_fail);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Second step of a submit, called from Api_insertAchieve's worker thread. It recomputes
     * duration and calories from eddur in the same way and sends the detail together with the
     * token.
     */
    private void API_insertmissioninfodetail() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                int  kcal2 = 0,dur =0;
                Bundle data = new Bundle();

                dur = Integer.parseInt(eddur.getText().toString())*60;
                kcal2 = (Integer.parseInt(eddur.getText().toString()))*kcal;


                String pURL = getText(R.string.api_updateMissionInfoWalkii).toString();
                MissionInfoDetail missionInfoDetail =new MissionInfoDetail();
                missionInfoDetail.initMissionInfoDetail(myMissionInfo.getMissionNo(), getApplicationContext());
                // The tag index passed is position, the same index used for the tag name in the
                // achievement.
                missionInfoDetail.setExerciseDatatoMissionInfodetail(position,kcal2,dur);
                Map sendData = new HashMap();
                sendData.put("token", getToken());
                sendData.put("missionInfoDetail", missionInfoDetail);
                body = gson.toJson(sendData);
                try {
                    String databody = HttpUtile.getHtmlByPost(pURL, body);
                    JSONObject JObject = new JSONObject(databody);
                    Boolean joson = JObject.getBoolean("isSuccess");
                    // The activity closes whether or not the server accepts the detail. An
                    // exception shows a failure message and closes it too.
                    if (joson) {
                        finish();
                    } else {
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            show_info(R.string.label_fail);
                            finish();
                        }
                    });
                }
            }
        }).start();
    }
}
