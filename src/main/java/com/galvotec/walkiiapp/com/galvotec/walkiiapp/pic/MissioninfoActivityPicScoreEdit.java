/*
 * Lets the user attach a cropped picture, an optional note and a chosen tag to a mission, then
 * submits them as an achievement. On start it reads the mission JSON passed in the launching
 * intent, builds the tag picker and starts two lookups: one delivers the tag list to mHandler, and
 * the other, on a worker thread, sets the minimum note length. A picture goes from the gallery to
 * a crop screen and then to updateImage, which encodes and uploads it on a worker thread and hands
 * the returned link to mHandler_test. Submitting checks for that link and the note length, asks
 * for confirmation, then posts the achievement and, on success, a mission detail record carrying
 * the new achievement number, after which the activity closes.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.pic;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.LogcatInfo;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ParaData;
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
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps the state that links the steps: the picked bitmap, its upload link and delete hash, and
 * the tag choice that the submit posts read.
 */
public class MissioninfoActivityPicScoreEdit extends BaseActivity {

    /**
     * Request code for the gallery pick; onActivityResult sends its result on to cropping.
     */
    private static final int PHOTO_REQUEST_GALLERY = 2;
    /**
     * Request code for the first crop screen, whose result goes to handleCropResult; the square
     * cropper's result arrives under Crop.REQUEST_CROP instead.
     */
    private static final int CROP_IMAGE_REQUEST = 9;
    private TextView lb_wordscount, tvTag, tips_item;
    private EditText ednote;
    private ImageView bar, ImgPic;
    private Button btnCancel, btnTag, btnAddImg, btn, btn_rotate;
    private ProgressBar ProgressBar;
    private TextView tv_letters;
    /**
     * Stays null until an upload returns a link; the submit button refuses to go on while it is
     * null.
     */
    private String imgUrl = null;
    /**
     * Last bitmap given to updateImage; rotation starts from it, so each tap turns the current
     * image another 90 degrees.
     */
    private Bitmap mbitmap = null;
    /**
     * Set from the upload response and sent as the achievement's record field.
     */
    private String deletehash = "";
    private MissionInfo missionInfo;
    private MyMissionInfo myMissionInfo;
    private OptionsPickerView tagitemspickerview;
    /**
     * tag_items and tag_items_name are kept index-aligned: entry i of the names list is the
     * display text of entry i of the details list, which the picker callback and both submit posts
     * rely on.
     */
    private ArrayList<MissionDetail> tag_items = new ArrayList<>();
    private ArrayList<String> tag_items_name = new ArrayList<>();
    /**
     * MinWordsLimite is 0 until the server value arrives, so any note passes before then; position
     * is the picker index, 0 by default, and kcal follows the param of the chosen tag.
     */
    private int  MinWordsLimite=0,kcal=0,position=0;

    /**
     * Shared parser for the intent extras, the tag list and the mission detail post, using this
     * date pattern both ways.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    /**
     * Created on the main thread, so handleMessage runs there; it receives the mission detail list
     * under the key response, and the literal text null means none arrived and hides the tag row.
     */
    private Handler mHandler =new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle getBundle=msg.getData();
            String response=getBundle.getString("response");
            if(response.equalsIgnoreCase("null")) {
                tvTag.setVisibility(View.GONE);
                tips_item.setVisibility(View.GONE);
                bar.setVisibility(View.GONE);
            }
            else

            {
                try {
                    // Fresh lists replace the old ones, so a repeated response does not add
                    // duplicate tags.
                    tag_items = new ArrayList<>();
                    tag_items_name = new ArrayList<>();
                    TypeToken<List<MissionDetail>> typeToken = new TypeToken<List<MissionDetail>>() {
                    };
                    List<MissionDetail> missionDetails = gson.fromJson(response, typeToken.getType());
                    for (MissionDetail missionDetail : missionDetails) {
                        // Only details whose category parses below 900 become tags, e.g. category
                        // 12 is kept and 9999 is left out; a non-numeric category throws and ends
                        // the loop in the catch below.
                        if (Integer.parseInt(missionDetail.id.category) < 900) {
                            tag_items.add(missionDetail);
                            // Language setting 0 shows desc1, any other value shows desc2.
                            if (ParaData.getLanguageEnv() == 0) {
                                tag_items_name.add(missionDetail.desc1);
                            } else {
                                tag_items_name.add(missionDetail.desc2);
                            }
                        }
                    }

                    if (tag_items.size() > 0) {
                        tvTag.setVisibility(View.VISIBLE);
                        tips_item.setVisibility(View.VISIBLE);
                        bar.setVisibility(View.VISIBLE);
                    } else {
                        tvTag.setVisibility(View.GONE);
                        tips_item.setVisibility(View.GONE);
                        bar.setVisibility(View.GONE);
                    }
                    // With an empty list get(0) throws into the catch below, so the label and
                    // picker keep their old state while the row stays hidden; otherwise the first
                    // tag becomes the default choice.
                    kcal = tag_items.get(0).param;
                    tvTag.setText(tag_items_name.get(0));
                    // The picker is given the new list object, since it was built with the earlier
                    // empty one.
                    tagitemspickerview.setPicker(tag_items_name);
                }
                catch (Exception e){ System.out.println(e.getMessage());}
            }
        }
    };


    /**
     * findView must run before initsetting, because the picker callback and both handlers write
     * into the views it looks up.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_edit);
        getSupportActionBar().hide();
        LogcatInfo.logInfo("MissioninfoActivityPicScoreEdit",
                MissioninfoActivityPicScoreEdit.class);
        findView();
        initsetting();

    }

    private void initsetting() {
        // Requires extras data and data2 holding JSON of a MyMissionInfo and a MissionInfo.
        Bundle bundle=this.getIntent().getExtras();
        String jsonmyMission = bundle.getString("data");
        String jsonmissionInfo = bundle.getString("data2");
        myMissionInfo = gson.fromJson(jsonmyMission, MyMissionInfo.class);
        missionInfo = gson.fromJson(jsonmissionInfo, MissionInfo.class);
        // Picking a tag updates position, kcal and the tag label together, keeping them in step
        // for the submit posts.
        tagitemspickerview = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                position=options1;
                kcal=tag_items.get(position).param;
                tvTag.setText(tag_items_name.get(position));
            }
        }).setCancelText(getText(R.string.btn_cancel).toString())
                .setSubmitText(getText(R.string.btn_confirm).toString())

                .setCyclic(false, false, false)
                .setSelectOptions(0)
                .build();
        tagitemspickerview.setPicker(tag_items_name);


        // The tag list is fetched by the user's mission number and comes back through mHandler;
        // the word limit is fetched by the mission info's own number.
        MissionDetail.API_GetMissionDetail(myMissionInfo.getMissionNo(), this,mHandler);
        API_ConfirmPostAndWordsLimite(missionInfo.getId().getMissionNo());

    }

    public String getToken() {
        String token = tokenHandler.getToke(this);
        return token;
    }

    /**
     * Reads the stored account JSON; when nothing is stored the string is null and Gson returns
     * null for it.
     */
    public Account getHost() {
        SharedPreferences perf = getSharedPreferences("loc_data",
                Context.MODE_PRIVATE);
        String jsonDataInfo = perf.getString("account", null);
        Account account = new Gson().fromJson(jsonDataInfo, Account.class);
        return account;
    }

    /**
     * Takes a string resource id, not text.
     */
    private void show_info(int i) {
        Toast.makeText(getApplicationContext(), i, Toast.LENGTH_SHORT).show();
    }

    private void findView(){
        btnCancel =findViewById(R.id.btnCancel);
        btnAddImg=findViewById(R.id.pic4);
        ImgPic=(ImageView) findViewById(R.id.pic3);
        btn_rotate=(Button)findViewById(R.id.btn_rotate);
        lb_wordscount =findViewById(R.id.lb_wordscount);
        btnTag =findViewById(R.id.btntag);
        tvTag=findViewById(R.id.tvtag);
        tips_item=findViewById(R.id.tips_item);
        tvTag.setHint("#tag");
        tv_letters =findViewById(R.id.letters);
        tv_letters.setVisibility(View.GONE);
        bar=findViewById(R.id.bar2);

        // The duration field and its tip are not used by this screen and are hidden.
        final EditText eddur =findViewById(R.id.eddur);
        eddur.setVisibility(View.GONE);
        final TextView tips_dur=findViewById(R.id.tips_dur);
        tips_dur.setVisibility(View.GONE);
        ednote=findViewById(R.id.ednote);
        btn =findViewById(R.id.btn);
        ProgressBar =findViewById(R.id.progressBar1);
        ProgressBar.setVisibility(View.INVISIBLE);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        btn_rotate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Rotation only acts once an image exists; the rotated bitmap goes through
                // updateImage, so it becomes the new mbitmap and is uploaded again.
                if(mbitmap!=null){
                    Bitmap bitmap=rotateBitmap(mbitmap, 90);
                    updateImage(bitmap);
                }

            }
        });
        btnAddImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens any app that returns an image; the result comes back under
                // PHOTO_REQUEST_GALLERY.
                Intent photoPickerIntent = new Intent();
                photoPickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                photoPickerIntent.setType("image/*");
                photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(photoPickerIntent, PHOTO_REQUEST_GALLERY);
            }
        });
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button is disabled first so a double tap cannot start two submissions; each
                // refusal turns it back on, while the confirm path leaves it off until the dialog
                // or the post resolves.
                btn.setClickable(false);
                if(imgUrl==null){
                    show_info(R.string.show_data_lack);
                    btn.setClickable(true);
                }
                else if(ednote.getText().toString().replaceAll("\\s+", "").length()<MinWordsLimite) {
                    show_info(R.string.show_wordseditlimite);
                    btn.setClickable(true);
                }
                else {
                    DialogNotic();
                }
            }
        });
        btnTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tagitemspickerview.show();
            }
        });
        ednote.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The counter shows non-whitespace characters over 200, e.g. hi there shows 7/200;
                // it only displays the count and does not stop longer input.
                int length=charSequence.toString().replaceAll("\\s+", "").length();
                lb_wordscount.setText(length+"/200");

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }
    /**
     * Reuses a generic two-button layout: button2 is labelled confirm and starts the upload,
     * button1 is labelled cancel.
     */
    private void DialogNotic() {
        final Dialog dialog =new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_select_tool);
        Button b_upload=dialog.findViewById(R.id.button1);
        Button b_cancel=dialog.findViewById(R.id.button2);
        TextView title =dialog.findViewById(R.id.title);
        title.setText(R.string.show_upload_confirm);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
        b_cancel.setText(R.string.btn_confirm);
        b_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed rather than cancelled, so the cancel listener does not
                // run and the submit button stays off while the post runs.
                Api_insertAchieve();
                dialog.dismiss();
            }
        });
        b_upload.setText(R.string.btn_cancel);
        b_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btn.setClickable(true);
                // Cancelling also fires the cancel listener, which turns the button on again as
                // well.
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
     * Sends each result to its handler by request code, then passes it on to the superclass.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PHOTO_REQUEST_GALLERY:
                // A cancelled pick gives null data, and nothing happens.
                if (data != null) {
                    // Below API 30, a failure to launch the first cropper falls back to the square
                    // cropper; from API 30 on no fallback is tried.
                    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R) {
                        try {
                            beginCrop(data.getData());
                        } catch (Exception e) {
                            CropPicWithLib(data.getData());
                        }
                    }
                    else{
                        beginCrop(data.getData());
                    }
                }
                break;
            case CROP_IMAGE_REQUEST:
                handleCropResult(resultCode,data);
                break;
            case Crop.REQUEST_CROP:
                handleCrop(resultCode, data);
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Crops to a single cache file that each crop overwrites; the output is PNG, and the three
     * gesture settings are scale on the first tab and all gestures on the other two.
     */
    private void beginCrop(Uri sourceUri) {
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
        options.setCompressionQuality(80);
        options.setAllowedGestures(UCropActivity.SCALE,
                UCropActivity.ALL, UCropActivity.ALL);

        UCrop.of(sourceUri, Uri.fromFile(new File(getCacheDir(), "cropped_image.jpg")))
                .withOptions(options)
                .start(this,CROP_IMAGE_REQUEST);
    }

    /**
     * A cancelled crop leaves the current image as it is. inSampleSize 2 halves width and height,
     * e.g. 2000x1500 decodes to 1000x750, a quarter of the pixels.
     */
    private void handleCropResult(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            final Uri resultUri = UCrop.getOutput(result);
            if (null != resultUri) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize =2;
                Bitmap bitmap = BitmapFactory.decodeFile(resultUri.getPath(), options);
                try {
                    updateImage(bitmap);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Square crop capped at 600 by 600 pixels; its result comes back to onActivityResult under
     * Crop.REQUEST_CROP.
     */
    private void CropPicWithLib(Uri sourceUri) {
        Crop.of(sourceUri, Uri.fromFile(new File(getCacheDir(), "cropped")))
                .asSquare()
                .withMaxSize(600, 600)
                .start(this);
    }



    /**
     * A failed decode gives null, which updateImage reports as a failure.
     */
    public void handleCrop( int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            Uri resultUri = Crop.getOutput(result);
            Bitmap bitmap = getBitmapFromUri(this, resultUri);
            updateImage(bitmap);
        }
    }

    /**
     * Returns null on any open or decode failure; the descriptor is closed in finally whether
     * decoding worked or not.
     */
    public Bitmap getBitmapFromUri(Context context, Uri uri) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        Bitmap bitmap = null;
        try {
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            if(parcelFileDescriptor != null && parcelFileDescriptor.getFileDescriptor() != null) {
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException ignored) {
                }
            }

        }
        return bitmap;
    }

    /**
     * Creates a new bitmap with filtering on; a 90 degree turn swaps the sides, e.g. 800x600
     * becomes 600x800.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, float rotationAngleDegree){
        Matrix matrix=new Matrix();
        matrix.postRotate(rotationAngleDegree);
        Bitmap rotatedBitmap=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
        return rotatedBitmap;
    }

    /**
     * Stores the bitmap, PNG-encodes and Base64-encodes it, and uploads it on a worker thread. The
     * preview and imgUrl change only when mHandler_test receives the link, so on failure the
     * earlier link is kept.
     */
    public void updateImage(Bitmap bitmap){
        if(bitmap==null){
            show_info(R.string.label_fail);
            return;
        }
        this.ProgressBar.setVisibility(View.VISIBLE);
            // mbitmap changes before the upload, so rotation works on the newest image even if its
            // upload fails.
            mbitmap=bitmap;
            int quality=80;
               ByteArrayOutputStream baos = new ByteArrayOutputStream();
               // PNG is lossless, so the quality value of 80 has no effect on the bytes.
               bitmap.compress(Bitmap.CompressFormat.PNG,quality, baos);
               byte[] imagebyte = baos.toByteArray();
               String imageString = new String(Base64.encodeToString(imagebyte, Base64.DEFAULT));
               new Thread(new Runnable() {
               @Override
               public void run() {
                   String clientId = getText(R.string.imgur_key).toString();
                   Bundle b=new Bundle();
                   try {
                       String responsejson = HttpUtile.uploadimagetoImgur("https://api.imgur.com/3/upload.json",clientId, imageString);
                       JSONObject object = new JSONObject(responsejson);
                       // The link and the delete hash both come from the data object of the
                       // response; deletehash is written here on the worker thread and read later
                       // by the submit post.
                       String JSONData= object.getString("data");
                       String jsondata2=new JSONObject(JSONData).getString("link");
                       deletehash=new JSONObject(JSONData).getString("deletehash");
                       if (responsejson != null) {
                           b.putString("response", jsondata2);
                       } else {
                           b.putString("response", "null");
                       }

                       Message msg=new Message();
                       msg.setData(b);
                       // Handing the message to mHandler_test moves the result back to the main
                       // thread before any view is touched.
                       mHandler_test.sendMessage(msg);
                   } catch (Exception e) {
                       e.printStackTrace();
                       // On any failure the spinner is hidden and a failure message shown; the
                       // preview and imgUrl stay as they were.
                       runOnUiThread(new Runnable() {
                           public void run() {
                               ProgressBar.setVisibility(View.GONE);
                               show_info(R.string.label_fail);
                           }
                       });
                   }
               }
               }).start();

    }

    /**
     * Created on the main thread; it stores the link as imgUrl, hides the spinner and shows the
     * bitmap that was uploaded.
     */
    private Handler mHandler_test =new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle getBundle=msg.getData();
            String response=getBundle.getString("response");
            if(!response.equalsIgnoreCase("null")) {
                try {
                    ProgressBar.setVisibility(View.GONE);
                    imgUrl= response;
                    ImgPic.setImageBitmap(mbitmap);
                }
                catch (Exception e){}
            }
        }
    };

    /**
     * Posts the achievement with the token on a worker thread; when isSuccess is true it reads
     * achievementNo, starts the mission detail post and shows success, and otherwise it turns the
     * submit button back on and shows a failure.
     */
    private void Api_insertAchieve(){
        new Thread(new Runnable() {

            @Override
            public void run() {
                String url=getText(R.string.api_insertachieve).toString();
                Map<String,Object> map=new HashMap<>();
                Achievements achievements=new Achievements();
                achievements.initAchieve(myMissionInfo.getMissionNo(),getApplicationContext());
                achievements.setImageUrl(imgUrl);
                achievements.setRecord(deletehash);
                // An empty note is sent as an empty string.
                if(ednote.getText().toString().length()>0){
                    achievements.setNote(ednote.getText().toString());
                }
                else{
                    achievements.setNote("");
                }
                // With tags, the chosen tag's param, numeric category and label are sent; with
                // none, zeros and a single space.
                if (tag_items.size()>0){
                    achievements.setDataWithPicScore(tag_items.get(position).param,Integer.parseInt(tag_items.get(position).id.category),tag_items_name.get(position));
                }
                else{
                    achievements.setDataWithPicScore(0,0," ");
                }
                achievements.setAuthority(true);
                map.put("achievements", achievements);
                map.put("token", getToken());
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd HH:mm:ss")
                        .create();
                String jsonData = gson.toJson(map);
                try {
                    String responseData = HttpUtile.getHtmlByPost(url, jsonData);
                    boolean flage = new JSONObject(responseData).getBoolean("isSuccess");
                    if (flage) {
                        int achievementNo=new JSONObject(responseData).getInt("achievementNo");
                        // The detail post runs on its own thread, so the success message can
                        // appear before it ends; that thread is what closes the activity.
                        API_insertmissioninfodetail(achievementNo);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                show_info(R.string.title_uploadsuccess);

                            }
                        });

                    }
                    else{
                        runOnUiThread(new Runnable() {
                            public void run() {
                                btn.setClickable(true);
                                show_info(R.string.label_fail);
                            }
                        });

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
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
     * Links the mission detail record to the achievement number from the first post, using the
     * same tag choice, or zeros when there are no tags.
     */
    private void API_insertmissioninfodetail(final int achieveNo){
        new Thread(new Runnable() {

            @Override
            public void run() {
                String url=getText(R.string.api_updateMissionInfoWalkii).toString();
                MissionInfoDetail missionInfoDetail=new MissionInfoDetail();
                missionInfoDetail.initMissionInfoDetail(myMissionInfo.getMissionNo(),getApplicationContext());
                if (tag_items.size()>0){
                    missionInfoDetail.setDataPicScoreMIssion(tag_items.get(position).param,Integer.parseInt(tag_items.get(position).id.category),achieveNo);
                }
                else{
                    missionInfoDetail.setDataPicScoreMIssion(0,0,achieveNo);
                }
                HashMap map = new HashMap();
                map.put("token", getToken());
                map.put("missionInfoDetail", missionInfoDetail);
                String jsonData = gson.toJson(map);
                try {
                    HttpUtile.getHtmlByPost(url, jsonData);
                    // The activity closes once the post returns, whatever the server body says. If it
                    // throws, a failure message is shown and the activity closes as well.
                    finish();

                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            show_info(R.string.label_fail);
                            finish();
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Posts the mission number as JSON and reads the dataList array. MinWordsLimite is written
     * here on a worker thread and read by the submit click on the main thread, so a click before
     * the reply sees 0.
     */
    private void API_ConfirmPostAndWordsLimite(final int MissionNo){
        new Thread(new Runnable() {

            @Override
            public void run() {
                String url=getText(R.string.getmissionDetail).toString();
                Map<String,Integer> maptest=new HashMap<>();
                maptest.put("missionNo",MissionNo);
                String jsondata= new Gson().toJson(maptest);
                Bundle b=new Bundle();
                try {
                    String jsonstr=HttpUtile.getHtmlByPost(url, jsondata);
                    String jsondata2=new JSONObject(jsonstr).getString("dataList");
                    Gson gson=new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    if (jsonstr != null) {
                        TypeToken<List<MissionDetail>> typeToken = new TypeToken<List<MissionDetail>>() {};
                        List<MissionDetail> missionDetails = gson.fromJson(jsondata2, typeToken.getType());
                        for(MissionDetail missionDetail:missionDetails){
                            // category 9999 carries the minimum word count of the note
                            if(missionDetail.id.category.equalsIgnoreCase("9999")){
                                MinWordsLimite=missionDetail.param;
                                // The hint shows only for a positive limit, e.g. a limit of 20
                                // reads as the least label, 20, then the letter label.
                                if(MinWordsLimite>0){
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            tv_letters.setVisibility(View.VISIBLE);
                                            tv_letters.setText(getText(R.string.label_least).toString()+" "+MinWordsLimite+" "+getText(R.string.label_letter).toString());
                                        }
                                    });
                                }

                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure leaves the limit at 0 and the hint hidden, so notes of any
                    // length pass.
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
