/*
 * Shows and edits a user profile (height, weight, gender, name, slogan and avatar) backed by an
 * Account object. init first fills the views from the locally stored account, then starts a
 * background fetch whose result replaces accountinfo on the UI thread. Choosing a gallery image
 * leads through cropping to updateImage, which uploads the bitmap on a worker thread and passes
 * the returned link to mHandler_pic on the main thread; that handler shows the picture and posts
 * the link to the server. Leaving by the back key or the back button calls updateAccount, which
 * sends the edited fields and, on success, stores the account JSON under the key account in the
 * loc_data preferences.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.BitmapCircle;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.InjectionFilter;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.AccountImage;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class UserProfileActivity extends AppCompatActivity {
    /**
     * Request code for the gallery pick; onActivityResult compares against it to route the result
     * to cropping.
     */
    private final static int PHOTO_REQUEST_GALLERY =2;
    private TextView tvHeight,tvWeight,tvId;
    private EditText edName,edIntro;
    /**
     * Starts as the shared singleton, but init replaces it with the locally stored copy, and
     * API_GetAccount may replace it again with the server copy, so holding an older reference
     * elsewhere can point at a stale object.
     */
    private Account accountinfo=Account.getInstance();
    private ImageView imgUser;
    private ToggleButton btnGender;
    private Button btnImg;
    private MyOptionsPickerView singlePicker_h;
    private MyOptionsPickerView singlePicker_w;
    /**
     * Backing lists for the two pickers; a picker's selected index is mapped back to a value
     * through these lists, so their order must match what the pickers were given.
     */
    private ArrayList<Integer> H_items=new ArrayList<Integer>();
    private ArrayList<Integer> w_items=new ArrayList<Integer>();

    /**
     * Prepared in init but never read in the methods shown here; crop output goes to tempFile2 or
     * the library's cache file instead.
     */
    private File tempFile;

    /**
     * Requested together whenever the read permission is missing; the request code passed with
     * them is 1.
     */
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.CAMERA"
    };
    /**
     * Output file for the system crop intent; onActivityResult decodes it when CHOOSE_BIG_PICTURE
     * comes back.
     */
    private File tempFile2;

    /**
     * Request code for the system crop intent, used only by the fallback path in cropPicAcndroid.
     */
    private static final int CHOOSE_BIG_PICTURE =4;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // findView must run before Actionbar and init, because both use the view fields that
        // findView assigns.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.userprofile_activity);

        // Keeps the keyboard closed on entry even though the name and slogan fields are editable.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getSupportActionBar().hide();

        findView();
        Actionbar();
        init();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key saves the edits before finishing and returns true so the default back handling
        // does not run; the upload inside updateAccount runs on its own thread and may finish
        // after the activity is gone.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            updateAccount();
            // Passes the account to syncLocAccount right away, before the server reply from
            // updateAccount has arrived.
            accountinfo.syncLocAccount(accountinfo,this);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void init(){

        // Name is built from the current time to the second, so a later call to getPhotoFileName
        // in the same method can give a different name.
        tempFile2= new File(this.getExternalFilesDir(null).getAbsolutePath(), getPhotoFileName());

        // Views are filled from this local copy first so the screen shows something before the
        // network answer arrives.
        accountinfo=accountinfo.getLocAccount(this);
        // Runs asynchronously; when it succeeds it overwrites the fields set just below, which is
        // why both places set the same views.
        API_GetAccount();

        tvHeight.setText(accountinfo.getHeight()+"");
        tvWeight.setText(accountinfo.getWeight()+"");
        btnGender.setChecked(accountinfo.getGender());
        edName.setText(accountinfo.getName());
        edIntro.setText(accountinfo.getSlogan());
        tvId.setText("ID:"+accountinfo.getSerialNo());
        // A null image URL is skipped inside setUserPic, leaving the default picture set in
        // findView.
        setUserPic(accountinfo.getImage());

        makeFilePath(getExternalFilesDir(null).getAbsolutePath(), getPhotoFileName());
        tempFile = new File(this.getExternalFilesDir(null).getAbsolutePath(), getPhotoFileName());
        verifyStoragePermissions(this);


        btnImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gallery pick; the result arrives in onActivityResult with PHOTO_REQUEST_GALLERY
                // and carries the chosen image's Uri in getData.
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                /* 開啟Pictures畫面Type設定為image */
                intent.setType("image/*");
                /* 使用Intent.ACTION_GET_CONTENT這個Action */
                intent.setAction(Intent.ACTION_GET_CONTENT);
                /* 取得相片後返回本畫面 */
                startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
            }
        });
        // Height choices run from 130 to 299 inclusive, 170 values in all.
        for(int h=130;h<300;h++){
            H_items.add(h);
        }

        // Weight choices run from 20 to 299 inclusive, 280 values in all.
        for(int w=20;w<300;w++){
            w_items.add(w);
        }

        // The picker is built once here and reused each time btn_height is pressed.
        singlePicker_h = new MyOptionsPickerView<>(this);
        singlePicker_h.setPicker(H_items);
        singlePicker_h.setTitle(" ");
        //確认和取消按钮
        singlePicker_h.setCancelButtonText(R.string.btn_cancel);
        singlePicker_h.setSubmitButtonText(R.string.btn_confirm);


        //设置是否循环滚动
        singlePicker_h.setCyclic(false);
        //设置默认选中的单位
        singlePicker_h.setSelectOptions(40);

        singlePicker_h.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {


                // options1 is an index into H_items, not a height; for example index 40 gives 130
                // + 40 = 170.
                accountinfo.setHeight(H_items.get(options1));
                tvHeight.setText( accountinfo.getHeight()+"");
            }
        });

        // The same setup as the height picker, over the weight list.
        singlePicker_w = new MyOptionsPickerView<>(this);
        singlePicker_w.setPicker(w_items);
        singlePicker_w.setTitle(" ");
        //確认和取消按钮
        singlePicker_w.setCancelButtonText(R.string.btn_cancel);
        singlePicker_w.setSubmitButtonText(R.string.btn_confirm);


        //设置是否循环滚动
        singlePicker_w.setCyclic(false);
        //设置默认选中的单位
        singlePicker_w.setSelectOptions(40);

        singlePicker_w.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {


                // Index into w_items; the default index 40 maps to 20 + 40 = 60.
                accountinfo.setWeight(w_items.get(options1));
                tvWeight.setText( accountinfo.getWeight()+"");
            }
        });




        // These buttons are looked up here rather than in findView because only their click
        // handlers are needed.
        Button btn_H =(Button) findViewById(R.id.btn_height);
        Button btn_W =(Button) findViewById(R.id.btn_weight);

        btn_H.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                singlePicker_h.show();

            }
        });

        btn_W.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                singlePicker_w.show();

            }
        });

    }


    /*****************************   檔案處理 *************************************/

    private  String getPhotoFileName() {
        // Produces names of the form IMG_ followed by the date, an underscore and the time of day
        // to the second, with a .jpg suffix; two calls in the same second return the same name.
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }

    /**
     * Makes sure the directory exists, then creates the file only if it is absent; an existing
     * file is left as is.
     */
    private static  File makeFilePath(String filePath, String fileName) {

        makeRootDirectory(filePath);

        File file = null;

        try {

            // The path is joined by plain string concatenation, so filePath must end with a
            // separator for the file to land inside that directory.
            file = new File(filePath + fileName);

            if (!file.exists()) {

                file.createNewFile();

            }

        } catch (Exception e) {

            // On failure the stack trace is printed and whatever file was assigned, possibly null,
            // is returned.
            e.printStackTrace();

        }

        return file;

    }
    /**
     * Creates only the last directory level with mkdir; any failure is swallowed and the caller
     * carries on.
     */
    private static void makeRootDirectory(String filePath) {

        try {

            File file = new File(filePath);

            if (!file.exists()) {

                file.mkdir();

            }

        } catch (Exception e) {

        }

    }


    /**
     * Checks only the read permission, but when it is missing all three entries of
     * PERMISSIONS_STORAGE are requested at once.
     */
    private static void verifyStoragePermissions(Activity activity) {

        try {

            if (ActivityCompat.checkSelfPermission(activity,
                    "android.permission.READ_EXTERNAL_STORAGE" )!= PackageManager.PERMISSION_GRANTED) {

                // The request is asynchronous; the code continues at once without waiting for the
                // user's answer.
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE,
                        1);


            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Sets up the custom title bar, since the support action bar is hidden in onCreate.
     */
    private void Actionbar(){
        Button btnBack=(Button) findViewById(R.id.btn_back);
        TextView tv= (TextView) findViewById(R.id.tv_title);
        tv.setText(R.string.title_profile);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the back key, this path stores the account JSON in preferences directly
                // instead of calling syncLocAccount.
                updateAccount();
                Gson gson=new Gson();
                // Written with the values just set by updateAccount, before its server call has
                // answered.
                inputData_String("account",gson.toJson(accountinfo));
                finish();
            }
        });

    }




    /**
     * Fetches the account by serial number on a background thread and applies it to the UI when
     * the reply parses.
     */
    private void API_GetAccount(){

        new Thread(new Runnable() {
            @Override
            public void run() {

                // The endpoint URL comes from a string resource.
                String url=getText(R.string.api_getAccountbySerialNo).toString();
                Bundle data = new Bundle();
                Gson gson =new Gson();
                HashMap<String, Object> data2 = new HashMap<String , Object>();
                HashMap<String, Object> account = new HashMap<String , Object>();

                // The serial number comes from the account JSON stored under key account, so a
                // previously saved account is needed here; this line sits outside the try block.
                account.put("serialNo",gson.fromJson(outputData_String("account"),Account.class).getSerialNo());

                data2.put("account",account);
                // Request body has the shape {"account":{"serialNo":...},"token":...}.
                data2.put("token",accountinfo.getToken(getApplicationContext()));
                String requestBody=gson.toJson(data2);
                try {
                    //send the HTTP Parameter
                    String s = HttpUtile.getHtmlByPost(url, requestBody);
                    // A reply that is not JSON, or that lacks account, throws here and is caught
                    // below, leaving the local values on screen.
                    JSONObject all = new JSONObject(s);
                    String tmp=all.getString("account");

                    if(s != null)
                    {
                        // Parsed on the worker thread; only the replacement of accountinfo and the
                        // view updates are done on the UI thread.
                        final Account fetched = gson.fromJson(tmp,Account.class);
                        // Replaced and shown on the UI thread, where the edits are made.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The whole object is replaced, so any edits made in the views
                                // before this point are overwritten by the server values.
                                accountinfo = fetched;
                                tvHeight.setText(accountinfo.getHeight()+"");
                                tvWeight.setText(accountinfo.getWeight()+"");
                                btnGender.setChecked(accountinfo.getGender());
                                edName.setText(accountinfo.getName());
                                edIntro.setText(accountinfo.getSlogan());
                            }
                        });

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Copies the edited fields into accountinfo and sends the whole account to the server; the
     * local copy is stored only when the server reports isSuccess.
     */
    private void updateAccount(){

        // The filtered name is computed here again below; this local value is not used.
        String str=new InjectionFilter().filter(edName.getText().toString());
        // Name and slogan go through InjectionFilter before they are stored or sent.
        accountinfo.setName(new InjectionFilter().filter(edName.getText().toString()));
        accountinfo.setSlogan(new InjectionFilter().filter(edIntro.getText().toString()));
        accountinfo.setGender(btnGender.isChecked());

        HashMap<String, Object> data2 = new HashMap<String , Object>();
        // Dates in the account are written in the yyyy-MM-dd'T'HH:mm:ss form for this endpoint,
        // unlike the default Gson used elsewhere.
        Gson gson =new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        data2.put("account",accountinfo);
        data2.put("token",accountinfo.getToken(getApplicationContext()));
        // Serialized on the calling thread before the worker starts, so the body holds the values
        // as they are at this moment.
        final String requestBody=gson.toJson(data2);

        new Thread(new Runnable() {
            @Override
            public void run() {

                String url=getText(R.string.api_update_account).toString();

                try {

                    String s = HttpUtile.getHtmlByPost(url, requestBody);
                    JSONObject all = new JSONObject(s);

                    // Any missing isSuccess field, network error or bad JSON lands in the empty
                    // catch, and nothing is saved or shown.
                    if(all.getBoolean("isSuccess") )
                    {
                        // Reuses the date-formatting Gson, so the stored JSON has the same date
                        // form as the body that was sent.
                        inputData_String("account",gson.toJson(accountinfo));
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Binds the view fields and sets the label texts; it must run before anything that reads those
     * fields.
     */
    private void findView(){
        TextView tvTitle_high =(TextView)findViewById(R.id.index_hight);
        TextView tvTitle_weight =(TextView)findViewById(R.id.index_weight);
        TextView tvTitle_gender=(TextView)findViewById(R.id.index_gender);
        TextView tvTitle_name=(TextView)findViewById(R.id.index_name);
        TextView tvTitle_slogan=(TextView)findViewById(R.id.index_slogan);

        tvHeight =(TextView)findViewById(R.id.ed_height);
        tvWeight =(TextView)findViewById(R.id.ed_weight);
        edName =(EditText)findViewById(R.id.ed_name);

        edIntro =(EditText)findViewById(R.id.ed_slogan);
        tvId =(TextView)findViewById(R.id.id);


        imgUser=(ImageView) findViewById(R.id.img_user);
        // Default picture that stays until setUserPic loads a downloaded image.
        imgUser.setBackgroundResource(R.drawable.pic_nobody_v1);
        btnGender=(ToggleButton)findViewById(R.id.genderswitch);
        btnImg=(Button) findViewById(R.id.imgbtn);



        tvTitle_high.setText(R.string.label_height);
        tvTitle_weight.setText(R.string.label_weight);
        tvTitle_gender.setText(R.string.label_gender);
        tvTitle_name.setText(R.string.label_name);
        tvTitle_slogan.setText(R.string.label_slogan);

    }

    /**
     * Stores a string in the private loc_data preferences with commit, which writes synchronously
     * and blocks the caller until done.
     */
    private void inputData_String(String key,String value) {
        SharedPreferences.Editor editor = getSharedPreferences("loc_data",MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();

        SharedPreferences RFremember2 = getSharedPreferences("loc_data",MODE_PRIVATE);
        RFremember2.edit().putString(key, value).commit();
    }

    public String outputData_String(String key){
        // Returns null when the key has never been stored.
        return  getSharedPreferences("loc_data",MODE_PRIVATE).getString(key,null);
    }

    /********************獲得大頭圖資訊缺一不可********************/
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {


        // The chosen image is always sent to the crop library; only on API levels 19 to 29 does a
        // failure to start it fall back to the system crop intent.
        if (requestCode == PHOTO_REQUEST_GALLERY) {

            if (intent != null) {
                if (Build.VERSION.SDK_INT < 11) { //小於11
                    CropPicWithLib(intent.getData());

                } else if (Build.VERSION.SDK_INT < 19) { //小於19 (4.4)
                    CropPicWithLib(intent.getData());

                } else if (Build.VERSION.SDK_INT < 30) { //大於API 19 (4.4)
                    try {
                        CropPicWithLib(intent.getData());
                    } catch (Exception e) {
                        // Fallback path; its result comes back under CHOOSE_BIG_PICTURE rather
                        // than Crop.REQUEST_CROP.
                        cropPicAcndroid(intent.getData());
                    }

                } else {
                    CropPicWithLib(intent.getData());
                }
            }

        } else if (requestCode == CHOOSE_BIG_PICTURE) {

            if (intent != null) {
                ContentResolver cr = this.getContentResolver();
                Bitmap bitmap = null;

                // The system crop wrote its output to tempFile2, so the file is read here instead
                // of any data in the returned intent.
                Uri mImageCaptureUri = Uri.fromFile(tempFile2);


                if (mImageCaptureUri != null) {
                    try {
                        bitmap =BitmapFactory
                                .decodeStream(cr.openInputStream(mImageCaptureUri));
                        // A failed decode gives a null bitmap, which updateImage reports with a
                        // failure toast.
                        updateImage(bitmap);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }

        }else if (requestCode == Crop.REQUEST_CROP) {
            // The crop library's result is handled even when intent is null; handleCrop checks
            // only the result code.
            handleCrop(resultCode, intent);
        }


        // Called for every request code, after this class's own handling.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void CropPicWithLib(Uri uri){
        // Output goes to a fixed file named cropped in the cache dir, so each crop overwrites the
        // previous one.
        Crop.of(uri, Uri.fromFile(new File(getCacheDir(), "cropped")))
                .asSquare()
                .withMaxSize(600, 600)
                .start(this);

    }



    /**
     * Only RESULT_OK is acted on; a cancelled crop changes nothing.
     */
    public void handleCrop(int resultCode, Intent intent) {

        if (resultCode == Activity.RESULT_OK) {

            updateImage(getBitmapFromUri(this,Crop.getOutput(intent)));

        }
    }

    /**
     * Opens the Uri read-only through the content resolver and decodes it; any failure returns
     * null, and the descriptor is closed in every case.
     */
    public Bitmap getBitmapFromUri(Context context, Uri uri){
        ParcelFileDescriptor parcelFileDescriptor = null;
        Bitmap bm = null;
        try {
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            if (parcelFileDescriptor != null && parcelFileDescriptor.getFileDescriptor() != null){
                bm = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if (parcelFileDescriptor != null){
                try {
                    parcelFileDescriptor.close();
                }catch (IOException e){
                    // ignore
                }
            }
        }
        return bm;
    }


    private  void cropPicAcndroid(Uri uri) {
        // System crop intent asking for a square 300 by 300 JPEG written to tempFile2, with
        // return-data false so no bitmap comes back in the result intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1); // 1:1
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300); // 輸出大小
        intent.putExtra("outputY", 300);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile2));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, CHOOSE_BIG_PICTURE);
        Log.d("info","done");
    }




    /**
     * Encodes the bitmap, uploads it on a worker thread, and posts the returned link to
     * mHandler_pic for the main thread.
     */
    public void updateImage(Bitmap bitmap) {
        if (bitmap == null) {
            show_info(R.string.label_fail);
            return;
        }

        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // For PNG the quality argument is ignored, since PNG is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
        byte[] byteArray = stream.toByteArray();

        // Base64.DEFAULT inserts line breaks into the encoded text.
        final String imageString = new String(Base64.encodeToString(byteArray, Base64.DEFAULT));

        new Thread(new Runnable() {

            String imgkey;

            @Override
            public void run() {

                imgkey=getText(R.string.imgur_key).toString();
                Bundle data = new Bundle();

                try {
                    // Uploads to the image host with the key from resources; the reply is expected
                    // to hold data.link.
                    String callback = HttpUtile.uploadimagetoImgur("https://api.imgur.com/3/upload.json",imgkey,imageString);
                    JSONObject all = new JSONObject(callback);
                    String data2 =all.getString("data");
                    JSONObject all2 = new JSONObject(data2);
                    // Missing data or link throws here, the catch below runs, and no message is
                    // sent, so the avatar stays unchanged.
                    String link =all2.getString("link");

                    if(callback != null){
                        data.putString("response", link);
                    }else{

                        boolean flag=HttpUtile.uploadImageToAWS(byteArray,
                                "20210710" + "/" + "123" + ".png");
                        String response="https:"+"//images.example/"
                                +"20210710" + "/" + "123" + ".png";
                        if(flag){
                            data.putString("response", response);
                        }else{
                            data.putString("response", "null");
                        }

                    }
                    // The Bundle carries the link under response, which mHandler_pic reads.
                    Message message= new Message();
                    message.setData(data);
                    mHandler_pic.sendMessage(message);

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }).start();
    }




    /**
     * Built on the thread that creates the activity, so handleMessage runs on the main thread and
     * may touch views.
     */
    private  Handler mHandler_pic = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            String response=msg.getData().getString("response");


            // The literal text null marks a failed upload.
            if (!response.equalsIgnoreCase("null") ){

                try{
                    setUserPic (response);
                    // The server is told about the new link, and then the local account is updated
                    // to match.
                    API_updateAccountImage(response,accountinfo.getSerialNo());
                    accountinfo.setImage(response);

                } catch (final Exception ex ) {

                }
            }
        }
    };

    /**
     * Downloading is skipped for a null URL; any other string goes to DownloadImageTask.
     */
    private void setUserPic (String url){
        if (url != null){

            new DownloadImageTask(imgUser)
                    .execute(url);
        }
    }

    /**
     * Downloads an image URL off the main thread and puts the rounded bitmap into the given
     * ImageView.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used.
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                // On any error the result stays null and is still passed on to onPostExecute.
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            BitmapCircle bmpc=new BitmapCircle();
            // Runs on the main thread, so the ImageView can be set here.
            bmImage.setImageBitmap(bmpc.toRoundBitmap(result));
        }
    }

    /**
     * Sends {"accountImage":{identification, image}} to the server on a background thread; the
     * reply and any error are ignored.
     */
    private void API_updateAccountImage(final String image, final int identification){

        AccountImage accountImage=new AccountImage();

        accountImage.setIdentification(identification);
        accountImage.setImage(image);

        Gson gson =new Gson();
        HashMap<String, Object> data2 = new HashMap<String , Object>();
        data2.put("accountImage",accountImage);
        final String requestBody=gson.toJson(data2);


        new Thread(new Runnable() {
            @Override
            public void run() {

                String url=getText(R.string.api_updateImag).toString();

                try {
                    //send the HTTP Parameter
                    String s = HttpUtile.getHtmlByPost(url, requestBody);

                } catch (Exception e) {
                }
            }
        }).start();


    }

    /**
     * Posts the account to the verification-code endpoint and forwards the reply's result string
     * to mHandler_getVerification2.
     */
    private void API_getVerificationCode2(final Account account){

        new Thread(new Runnable() {
            @Override
            public void run() {

                String url=getText(R.string.api_get_verificationCode).toString();
                Bundle data = new Bundle();

                Gson gson =new Gson();
                HashMap<String, Object> data2 = new HashMap<String , Object>();
                data2.put("account",account);
                String requestBody=gson.toJson(data2);

                try {
                    //send the HTTP Parameter
                    String s = HttpUtile.getHtmlByPost(url, requestBody);
                    JSONObject all = new JSONObject(s);
                    if(s != null)
                    {
                        // result holds an account JSON string; mHandler_getVerification2 parses it
                        // on the main thread.
                        data.putString("response", all.getString("result"));
                        Message message= new Message();
                        message.setData(data);
                        mHandler_getVerification2.sendMessage(message);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();


    }

    /**
     * Parses the account JSON and opens the code dialog with its password, serial number and
     * identification.
     */
    private  Handler mHandler_getVerification2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            String response=msg.getData().getString("response");


            // A result equal to the text null means no code was sent, and no dialog opens.
            if (!response.equals("null") ){

                try{

                    show_info(R.string.show_password_send);
                    Gson gson=new Gson();
                    Account account=gson.fromJson(response, Account.class);

                    Dialog_Verification_Code2(account.getPassword(),account.getSerialNo(),account.getIdentification());

                } catch (final Exception ex ) {
                    System.out.println(ex.getMessage());
                }
            }
        }
    };

    /**
     * Asks for the code and calls updateAccount only when the typed text equals password, ignoring
     * case.
     */
    private void Dialog_Verification_Code2(final String password,int serialNo,String email){
        final Dialog dialog = new Dialog(UserProfileActivity.this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_input_password);

        final EditText input=(EditText) dialog.findViewById(R.id.input);

        Button btn_confirm=(Button) dialog.findViewById(R.id.button2);
        Button resend=(Button) dialog.findViewById(R.id.resend);
        Button back=(Button) dialog.findViewById(R.id.back);
        TextView title=(TextView) dialog.findViewById(R.id.title);
        title.setText("輸入更新認證碼");
        back.setText(R.string.btn_changeEmailddr);
        back.setVisibility(View.GONE);
        resend.setVisibility(View.GONE);
        btn_confirm.setText(R.string.btn_confirm);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Input of two characters or fewer is rejected before it is compared.
                if(input.getText().toString().length()>2){

                    if(input.getText().toString().equalsIgnoreCase(password)){
                        updateAccount();
                        show_info("完成");
                        dialog.cancel();
                    }else{
                        show_info(R.string.show_password_err);
                    }

                }else{
                    show_info(R.string.show_password_err);
                }

            }
        });
        resend.setText(R.string.btn_resend);
        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Takes a string resource id; the String overload below shows literal text.
     */
    private void show_info(int name){
        Toast.makeText(getApplicationContext(),name, Toast.LENGTH_SHORT).show();
    }

    private void show_info(String name){
        Toast.makeText(getApplicationContext(), name, Toast.LENGTH_SHORT).show();
    }


}
