/*
 * Lets a user attach a cropped photo, an exercise tag, a duration and a note to a mission, then
 * posts them as an achievement and updates the mission's detail record. Startup parses two mission
 * objects from intent extras and requests the mission's detail list, which mHandler turns into tag
 * picker entries and the multiplier kcal. A gallery pick goes through one of two crop routes to
 * updateImage, which uploads the bitmap to Imgur on a worker thread; mHandler_test then stores the
 * returned link in imgUrl and shows the image. A valid submit opens a confirm dialog that starts
 * Api_insertAchieve, whose success starts API_insertmissioninfodetail, which closes the activity.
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
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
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

public class MissioninfoActivityPicExerciseEdit extends AppCompatActivity {

    /**
     * Request codes matched in onActivityResult: this one for the gallery picker result, the next
     * for the system crop action's result.
     */
    private static final int PHOTO_REQUEST_GALLERY = 2;
    private static final int CHOOSE_BIG_PICTURE = 4;
    private Button btnCancel,btnAddImg,btn,btnTag ;
    private ImageView ImgPic;
    private ProgressBar ProgressBar;
    private TextView tvTag,tips_img,tips_tag,tips_note,tips_dur;
    private EditText eddur,ednote;
    /**
     * Holds the bitmap being uploaded so that mHandler_test can display it only after the upload
     * returns a link.
     */
    private Bitmap mbitmap;

    private MissionDataService missionDataService= new MissionDataService();
    private MyMissionInfo myMissionInfo;
    private MissionInfo missionInfo;

    /**
     * Stays null until an upload returns a link; the submit click refuses to continue while it is
     * null.
     */
    private String imgUrl = null;
    /**
     * Filled from the upload reply on the worker thread and sent as the achievement's record
     * field.
     */
    private String deletehash = "";

    private MyOptionsPickerView tagitemspickerview;
    /**
     * Parallel lists rebuilt by mHandler: entry i of tag_items_name is the display name of entry i
     * of tag_items, and position indexes both.
     */
    private ArrayList<MissionDetail> tag_items= new ArrayList<>();
    private ArrayList<String> tag_items_name= new ArrayList<>();
    /**
     * The param of the selected tag; the duration value is multiplied by it to get the calorie
     * figure that is sent.
     */
    private int kcal = 0;
    private int position = 0;
    /**
     * Output file for the system crop action; its name is fixed once in initsetting, so every
     * system crop on this screen overwrites the same file.
     */
    private File tempFile2;

    GMTTransfer gmt_tool = new GMTTransfer();
    /**
     * The same date pattern is used for parsing the intent extras and for serializing the mission
     * detail request.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_edit);
        getSupportActionBar().hide();
        findView();
        initsetting();
    }
    private void initsetting() {
        tempFile2 = new File(getExternalFilesDir(null).getAbsolutePath(), getPhotoFileName());
        Bundle bundle = this.getIntent().getExtras();
        // "data" holds the user's mission record whose mission number drives every request below;
        // "data2" is parsed into missionInfo.
        String myMissionInfoJson = bundle.getString("data");
        String missionInfoJson = bundle.getString("data2");
        myMissionInfo = gson.fromJson(myMissionInfoJson, MyMissionInfo.class);
        missionInfo = gson.fromJson(missionInfoJson, MissionInfo.class);
        // The picker starts with an empty name list; mHandler calls setPicker again once the
        // mission detail list arrives.
        tagitemspickerview = new MyOptionsPickerView(this);
        tagitemspickerview.setPicker(tag_items_name);
        tagitemspickerview.setTitle(" ");
        tagitemspickerview.setCancelButtonText(R.string.btn_cancel);
        tagitemspickerview.setSubmitButtonText(R.string.btn_confirm);
        // mHandler is passed in and receives the reply, which it parses as a list of
        // MissionDetail.
        MissionDetail.API_GetMissionDetail(myMissionInfo.getMissionNo(), MissioninfoActivityPicExerciseEdit.this, mHandler);
        // The submit check later reads missionDataService.MinWordsLimite for the note length.
        missionDataService.API_ConfirmPostAndWordsLimite(myMissionInfo.getMissionNo(), MissioninfoActivityPicExerciseEdit.this);
    }
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        // The quoted IMG is literal text, followed by an underscore, the date digits, an
        // underscore and the time digits; the caller appends nothing beyond the returned ".jpg".
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }
    public String getToken(){
        SharedPreferences sharedPreferences= this.getSharedPreferences("loc_data", Context.MODE_PRIVATE);
        // Returns null when no token has been stored; the value is put into both request bodies as
        // is.
        String tk = sharedPreferences.getString("token", null);
        return tk;
    }
    public Account getHost(){
        SharedPreferences sharedPreferences= this.getSharedPreferences("loc_data", Context.MODE_PRIVATE);
        String host = sharedPreferences.getString("account", null);
        Gson gson = new Gson();
        // Gson returns null for a null JSON string, so an absent account entry yields null.
        Account hostAccount = gson.fromJson(host, Account.class);
        return hostAccount;
    }
    /**
     * The int overload takes a string resource id; both use the application context so the toast
     * does not hold the activity.
     */
    private void show_info(int text){
        Toast toast = Toast.makeText(this.getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.show();
    }
    private void show_info(String text){
        Toast toast = Toast.makeText(this.getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.show();
    }
    private void findView(){
        btnCancel= (Button)findViewById(R.id.btnCancel);
        btnAddImg= (Button)findViewById(R.id.pic4);
        ImgPic= (ImageView) findViewById(R.id.pic3);
        btnTag= (Button)findViewById(R.id.btntag);
        tvTag= (TextView)findViewById(R.id.tvtag);
        tvTag.setHint("#tag");
        eddur= (EditText)findViewById(R.id.eddur);
        ednote= (EditText)findViewById(R.id.ednote);;
        btn= (Button)findViewById(R.id.btn);
        ProgressBar= (ProgressBar)findViewById(R.id.progressBar1);
        // Hidden until an upload starts; updateImage shows it and the upload handlers hide it
        // again.
        ProgressBar.setVisibility(View.INVISIBLE);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MissioninfoActivityPicExerciseEdit.this.finish();
            }
        });
        btnAddImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                intent = new Intent();
                // Asks for any image type through ACTION_GET_CONTENT; the reply arrives under
                // PHOTO_REQUEST_GALLERY.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
            }
        });
        btn.setText(R.string.btn_update);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so repeated taps cannot open several dialogs; each rejection
                // path below turns it back on.
                btn.setClickable(false);
                // Requires an uploaded image link and a non-empty duration before anything else is
                // checked.
                if(imgUrl==null || eddur.getText().toString().length()==0){
                    show_info(R.string.show_data_correct);
                    btn.setClickable(true);
                }else{
                    // Compares the note's character count with the limit; only a shorter note is
                    // rejected, so a note exactly at the limit passes.
                    if(ednote.getText().toString().length() < missionDataService.MinWordsLimite){
                        String MMMS="字數不足，需要大於"+missionDataService.MinWordsLimite;
                        show_info(MMMS);
                        btn.setClickable(true);
                    }else{
                        DiologNotic();
                    }
                }
            }
        });
        btnTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entries come from the last list mHandler set; before that reply the picker has
                // no names.
                tagitemspickerview.show();
            }
        });
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gallery picks are cropped first, and both crop routes end in updateImage, which starts
        // the upload.
        switch (requestCode) {
            case PHOTO_REQUEST_GALLERY:
                // 从相册返回的数据
                if (data != null) {
                    // API levels below 11 and from R onward use the in-app Crop library; 11 to 18
                    // and 19 to 29 resolve a file path and hand a file URI to the system crop
                    // action.
                    if (Build.VERSION.SDK_INT < 11) {
                        CropPicWithLib(data.getData());
                    } else if (Build.VERSION.SDK_INT < 19) {
                        cropPicAcndroid(Uri.fromFile(new File(RealPathUtil.getRealPathFromURI_API11to18(this, data.getData()))));
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        // SDK API19 to API29
                        try {
                            // The returned path is not used; any exception from this or the path
                            // lookup below sends the raw content URI to the system crop action
                            // instead.
                            FileProvider7.getPath(this, data.getData());
                            cropPicAcndroid(Uri.fromFile(new File(RealPathUtil.getRealPathFromURI_API19(this, data.getData()))));
                        } catch (Exception e) {
                            cropPicAcndroid(data.getData());
                        }
                    } else {
                        CropPicWithLib(data.getData());
                    }
                }
                break;
            case CHOOSE_BIG_PICTURE:
                // The system crop is asked not to return data, so the image is read back from
                // tempFile2 rather than from the intent.
                if (data != null) {
                    ContentResolver cr = this.getContentResolver();
                    Uri uchoosenImageUri = Uri.fromFile( tempFile2);
                    if(uchoosenImageUri!=null){
                        try {
                            InputStream in = cr.openInputStream(uchoosenImageUri);
                            Bitmap bitmap = BitmapFactory.decodeStream(in);
                            in.close();
                            // A null bitmap from a failed decode is turned into a failure toast by
                            // updateImage.
                            updateImage(bitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case Crop.REQUEST_CROP:
                // The result code is passed along so handleCrop can skip cancelled crops.
                handleCrop(resultCode, data);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    private void CropPicWithLib(Uri tempuri){
        // Crops into a fixed cache file, square and at most 600 by 600 pixels; the result comes
        // back under Crop.REQUEST_CROP.
        Uri destinationUri = Uri.fromFile(new File(this.getCacheDir(), "cropped"));
        Crop.of(tempuri, destinationUri).asSquare().withMaxSize(600, 600).start(this);
    }
    public void handleCrop(int resultCode, Intent result) {
        // A cancelled crop leaves the current image and imgUrl unchanged.
        if (resultCode == RESULT_OK) {
            Bitmap bmt = getBitmapFromUri(this, Crop.getOutput(result));
            updateImage(bmt);
        }
    }
    /**
     * Decodes the crop output through a read-only file descriptor; any failure, or a descriptor
     * that cannot be opened, gives null.
     */
    public Bitmap getBitmapFromUri(Context context, Uri uri) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        Bitmap image = null;
        try {
            parcelFileDescriptor =
                    context.getContentResolver().openFileDescriptor(uri, "r");
            if (parcelFileDescriptor != null &&
                    parcelFileDescriptor.getFileDescriptor() != null) {
                image = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // The descriptor is closed in every case, including after a decode exception.
            try {
                if (parcelFileDescriptor != null) {
                    parcelFileDescriptor.close();
                }
            } catch (IOException e) {
                // Ignored
            }
        }
        return image;
    }
    private void cropPicAcndroid(Uri uri) {
        // Asks the platform's crop action for a 1:1 crop scaled to 600 by 600, written as JPEG
        // into tempFile2.
        Intent intent = new Intent("com.android.camera.action.CROP");
        // From API 24 the receiving crop app needs the read grant to open the passed URI.
        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        intent.putExtra("scale", true);
        // With return-data false the bitmap is not put in the result intent, which is why
        // CHOOSE_BIG_PICTURE decodes tempFile2.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile( tempFile2));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, CHOOSE_BIG_PICTURE);
        Log.d("info","done");
    }

    //上傳圖片
    public void updateImage(Bitmap bitmap){
        // Both crop paths can produce null here after a failed decode; no upload is started then.
        if (bitmap == null) {
            show_info(R.string.show_fail);
            return;
        }
        ProgressBar.setVisibility(View.VISIBLE);
        // Stored before the upload so that mHandler_test can show this bitmap once the link
        // arrives.
        mbitmap=bitmap;
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 80 is ignored by Android for this format.
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, bs);
        byte[] bytes= bs.toByteArray();
        // Base64.DEFAULT inserts line breaks into the encoded text; the whole string is handed to
        // the upload helper.
        String imageString= new String(Base64.encodeToString(bytes, Base64.DEFAULT));
        // The network call runs off the main thread; results come back through mHandler_test or
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String URL="https://api.imgur.com/3/upload.json";
                // The client id comes from a string resource and is passed to the upload helper
                // with the image.
                String CLIENT_ID = getText(R.string.imgur_key).toString();
                Bundle data = new Bundle();
                Log.d("info","e");
                /**以下顯示response*/
                try {
                    String result=HttpUtile.uploadimagetoImgur(URL,CLIENT_ID,imageString);
                    JSONObject jsonObject = new JSONObject(result);
                    // The reply's data object supplies both the public link and the deletehash
                    // kept for the achievement record.
                    String data1= jsonObject.getString("data");
                    JSONObject json3 = new JSONObject(data1);
                    String link = json3.getString("link");
                    deletehash = json3.getString("deletehash");
                    if(result != null){
                        data.putString("response", link);
                    }else{
                        data.putString("response", "null");
                    }
                    Message mmsg = new Message();
                    mmsg.setData(data);
                    // The link is handed to the main thread because only mHandler_test there
                    // touches the views and imgUrl.
                    mHandler_test.sendMessage(mmsg);
                }catch (Exception e){
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ProgressBar.setVisibility(View.GONE);
                            show_info(R.string.show_fail);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Created as a field, so it is bound to the main thread's looper and its handler runs where
     * views may be changed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String response = bundle.getString("response");
            // The string "null" is treated as no reply and leaves the tag lists unchanged.
            if (!response.equalsIgnoreCase("null")) {
                try {
                    // New lists replace the old ones, and the picker is given the new name list
                    // below, so the two stay in step.
                    tag_items=new ArrayList<>();
                    tag_items_name=new ArrayList<>();
                    TypeToken<List<MissionDetail>> token = new TypeToken<List<MissionDetail>>() {};
                    List<MissionDetail> items = gson.fromJson(response , token.getType());
                    for (MissionDetail data : items) {
                        // Entries whose category is one of these four codes are left out of both
                        // lists.
                        if(!data.id.category.equalsIgnoreCase("9990")
                                && !data.id.category.equalsIgnoreCase("9999")
                                && !data.id.category.equalsIgnoreCase("9991")
                                && !data.id.category.equalsIgnoreCase("9992")){
                            tag_items.add(data);
                            // Language setting 0 shows desc1; any other value shows desc2.
                            if(ParaData.getLanguageEnv()==0){
                                tag_items_name.add(data.desc1);
                            }else{
                                tag_items_name.add(data.desc2);
                            }
                        }
                    }
                    // The first remaining entry is preselected; if the filter leaves nothing,
                    // get(0) throws, the catch prints it, and kcal stays 0 with no tag label.
                    kcal = tag_items.get(0).param;
                    tvTag.setText(tag_items_name.get(0));
                    tagitemspickerview.setCyclic(false);
                    tagitemspickerview.setPicker(tag_items_name);
                    tagitemspickerview.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect(int options1, int option2, int options3) {
                            // options1 indexes both lists; for example, picking the third name
                            // sets position to 2 and kcal to the param of tag_items entry 2.
                            position = options1;
                            kcal = tag_items.get(position).param;
                            tvTag.setText(tag_items_name.get(position));
                        }
                    });
                }catch (Exception e){
                    System.out.println(e.getMessage());
                }
            }
        }
    };
    private Handler mHandler_test = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String response = bundle.getString("response");
            // Only a real link updates the screen; the progress bar, imgUrl and picture change
            // together.
            if (!response.equalsIgnoreCase("null")) {
                try {
                    ProgressBar.setVisibility(View.GONE);
                    // This is the only place imgUrl gets a value, which is what lets the submit
                    // check pass.
                    imgUrl =response;
                    ImgPic.setImageBitmap(mbitmap);
                }catch (Exception e){
                }
            }
        }
    };
    //提示訊息
    private void DiologNotic(){
        // Built for each submit with a warning text that the upload cannot be changed afterwards.
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_select_tool);
        Button btnCancel= (Button) dialog.findViewById(R.id.button1);
        Button btnConfirm= (Button) dialog.findViewById(R.id.button2);
        TextView tvtips= (TextView) dialog.findViewById(R.id.title) ;
        tvtips.setText("上傳後將無法修改\n請確認是否已完成編輯");
        tvtips.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17) ;
        btnConfirm.setText(R.string.btn_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The submit button stays disabled from here on. Only a failed achievement
                // insert turns it back on.
                Api_insertAchieve();
                dialog.dismiss();

            }
        });
        btnCancel.setText(R.string.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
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

    private void Api_insertAchieve(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The duration text is multiplied by 60 for the time and by kcal for the calories;
                // for example "30" with kcal 5 gives time 1800 and kc 150.
                int time = Integer.parseInt(eddur.getText().toString())*60;
                int kc = Integer.parseInt(eddur.getText().toString()) * kcal;
                Log.d("DDW","deletehash ="+deletehash);
                String urlString = getText(R.string.api_insertachieve).toString();
                Map<String,Object> a = new HashMap<String,Object>();
                Achievements achievements = new Achievements();
                // initAchieve fills the fields tied to the mission number; the lines after it set
                // the image link, deletehash, a fixed "0,0" location and the note.
                achievements.initAchieve(myMissionInfo.getMissionNo(),MissioninfoActivityPicExerciseEdit.this.getApplicationContext());
                achievements.setImageUrl(imgUrl);
                achievements.setRecord(deletehash);
                achievements.setLocation("0,0");
                // An empty note is sent as an empty string.
                if(ednote.getText().toString().length()>0){
                    achievements.setNote(ednote.getText().toString());
                }else{
                    achievements.setNote("");
                }
                // Sends the selected tag name, or a single space when no tags were loaded.
                achievements.setDataWithExerciseMission(kc,time,tag_items_name.isEmpty() ? " " : tag_items_name.get(position));
                // The body is a map of the achievement and the token, serialized with the same
                // date pattern as the class field.
                a.put("achievements", achievements);
                a.put("token",getToken());
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String data = gson.toJson(a);
                // the request body carries the token, so only the achievement is logged
                Log.d("DW",gson.toJson(achievements));
                try {
                    String  JSONStr = HttpUtile.getHtmlByPost(urlString,data);
                    // A reply without a boolean isSuccess throws here and is handled like a
                    // failure, turning the submit button back on.
                    boolean isSuccess = new JSONObject(JSONStr).getBoolean("isSuccess");
                    Log.d("DW",JSONStr);
                    if(isSuccess){
                        // Starts the second request on its own thread; the submit button stays
                        // disabled while it runs.
                        API_insertmissioninfodetail();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                show_info(R.string.show_uploadsuccess);
                            }
                        });
                    }else{
                        runOnUiThread(new Runnable() {
                            public void run() {
                                btn.setClickable(true);
                                show_info(R.string.show_fail);
                            }
                        });
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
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
     * Second step of a submit, run only after the achievement was accepted.
     */
    private void API_insertmissioninfodetail(){
        new Thread(new Runnable() {
            public void run() {
                // Recomputes time and calories from the same duration text and kcal, so both
                // requests carry the same numbers.
                int time = Integer.parseInt(eddur.getText().toString())*60;
                int kc = Integer.parseInt(eddur.getText().toString()) * kcal;
                Bundle bundle = new Bundle();
                String urlString = getText(R.string.api_updateMissionInfoWalkii).toString();
                MissionInfoDetail details = new MissionInfoDetail();
                details.initMissionInfoDetail(myMissionInfo.getMissionNo(), MissioninfoActivityPicExerciseEdit.this.getApplicationContext());
                // The picker index itself, not the tag's name or param, is sent with the calories
                // and time.
                details.setExerciseDatatoMissionInfodetail(position,kc,time);
                Map<String, Object> a = new HashMap<String, Object>();
                a.put("token", getToken());
                a.put("missionInfoDetail", details);
                String data = gson.toJson(a);
                try {
                    String JSONStr = HttpUtile.getHtmlByPost(urlString, data);
                    boolean isSuccess = new JSONObject(JSONStr).getBoolean("isSuccess");
                    // The activity closes once the reply parses and has an isSuccess field. A
                    // network or parse exception shows a failure message and then closes it.
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            show_info(R.string.show_fail);
                            // Closes the activity after a failure too, so a submit never returns
                            // to this screen after the achievement was accepted.
                            finish();
                        }
                    });
                }
            }
        }).start();
    }


}
