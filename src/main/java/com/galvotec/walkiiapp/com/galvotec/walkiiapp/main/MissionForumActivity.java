/*
 * Shows and posts messages in the discussion thread of one mission, where each entry is either
 * text or an image link. onCreate binds views, reads the mission from the launching intent and
 * fetches the list on a worker thread; a Handler then parses the JSON into arraylist_Forum and
 * rebinds ItemAdapter on the UI thread. Sending text or a cropped gallery image goes through
 * API_insertMissionForum, whose Handler reloads the list on success. Images are first uploaded to
 * Imgur, and the returned link is posted as a type 1 entry. missionNo, accountinfo,
 * arraylist_Forum and the shared gson instance are state that these threads and handlers all read.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener2;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.BitmapCircle;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.DownloadImageTask;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.FileProvider7;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.InjectionFilter;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.RealPathUtil;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionForum;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionForumId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionForumShow;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class MissionForumActivity extends AppCompatActivity {

    private EditText     input_Msg;
    private ListView     listview_Forum;
    private Button       btn_Send_msg;
    /**
     * Raw list of MissionForumShow rows backing ItemAdapter; each reload replaces it with a new
     * list instead of changing the old one in place.
     */
    private ArrayList arraylist_Forum;
    /**
     * Local account loaded in GetParameter; its serial number identifies the poster in every
     * inserted entry.
     */
    private Account accountinfo;


    private ProgressBar progressbar;


    private Button btnuploadimg;

    /**
     * Both storage permissions are requested together, although verifyStoragePermissions checks
     * only the read one when deciding whether to ask.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Request codes that onActivityResult switches on; the gallery pick is started with 2 and the
     * crop step with 4.
     */
    private static final int PHOTO_REQUEST_GALLERY = 2;
    private static final int PHOTO_CUT = 3;
    private static final int CHOOSE_BIG_PICTURE = 4;



    /**
     * tempFile2 is the crop target: getPic tells the cropper to write there, and the
     * CHOOSE_BIG_PICTURE branch reads it back. tempFile is only deleted, in sentPicToNext. Both
     * names come from getPhotoFileName when the activity is constructed.
     */
    private File tempFile = new File(Environment.getExternalStorageDirectory(), getPhotoFileName());
    private File tempFile2 = new File(Environment.getExternalStorageDirectory(), getPhotoFileName());

    /**
     * Mission whose thread is shown; set once in GetParameter and sent with every list and insert
     * request.
     */
    private int missionNo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature has to be called before setContentView, so the progress feature is
        // requested first and its visibility is set only afterwards.
        this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_forum);
        this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        // Hide actionbar
        getSupportActionBar().hide();

        // findView must run before GetParameter, because GetParameter attaches the send listener
        // to btn_Send_msg and its list request's handler fills listview_Forum.
        findView();

        // Stays hidden until a send or an image upload begins.
        progressbar.setVisibility(View.INVISIBLE);

        verifyStoragePermissions(this);


        GetParameter();

        Actionbar(" ");

    }

    /**
     * 检查权限
     * @param activity
     */
    private static void verifyStoragePermissions(Activity activity) {

        // Only the read permission is checked. If it is missing, the system dialog asks for both
        // entries of PERMISSIONS_STORAGE with request code 1, and any exception from the check is
        // only printed.
        try {
            //检测是否有读的权限
            int permission = ActivityCompat.checkSelfPermission(activity,
                    "android.permission.READ_EXTERNAL_STORAGE");

            if (permission != PackageManager.PERMISSION_GRANTED) {
                // 没有权限，去申请存储权限，会弹出对话框
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE,1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 使用当前系统时间作为上传图片的名称
     *
     * @return
     */
    @SuppressLint("SimpleDateFormat")
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        // The quoted IMG is literal text, so the result has the form IMG_yyyyMMdd_HHmmss.jpg with
        // the current local time filled in.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }

    /**
     * Shared parser and serializer; the pattern sets how Date fields are written and read as text
     * in request and response JSON.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();


    /**
     * Binds the custom title bar that replaces the hidden action bar, and its back button just
     * finishes the activity. onCreate passes a single space, so the title looks empty.
     */
    private void Actionbar(String Name){

        Button btn_back = (Button) findViewById(R.id.btn_back);

        TextView tv = (TextView) findViewById(R.id.tv_title);
        tv.setText(Name);

        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MissionForumActivity.this.finish();
            }
        });

    }

    /**
     * Takes a string resource id, not text, so callers pass R.string constants.
     */
    private void show_info(int string){

        Toast.makeText(getApplicationContext(), string, Toast.LENGTH_SHORT).show();

    }


    private void GetParameter() {


        // Precondition: the launching intent must carry a "data" extra holding a MyMissionInfo as
        // JSON. Only its mission number is kept.
        String get = this.getIntent().getExtras().getString("data");

        accountinfo = new Account().getLocAccount(this);


        MyMissionInfo missoninfo = gson.fromJson(get, MyMissionInfo.class);
        missionNo = missoninfo.getMissionNo();

        // The first load starts right away, before the send listener exists, because the request
        // runs on its own thread.
        API_getMissionForumList();



        btn_Send_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Validation order: empty input shows show_no_msg; a length of 50 or more shows
                // show_msg_toolong, so 49 characters is the longest message accepted.
                if (input_Msg.getText().toString().equalsIgnoreCase("")){
                    show_info(R.string.show_no_msg);
                }else{
                    if(!(input_Msg.getText().toString().length() < 50)){
                        show_info(R.string.show_msg_toolong);
                    }else {

                        // The filtered text, not the raw input, is what gets posted.
                        InjectionFilter in = new InjectionFilter();
                        String outmsg = in.filter(input_Msg.getText().toString());

                        progressbar.setVisibility(View.VISIBLE);
                        API_insertMissionForum(missionNo, outmsg, 0);
                        // The box is cleared at once. If the request throws, the insert handler
                        // puts the text back from the "unsent" extra.
                        input_Msg.setText("");
                    }
                }

            }
        });


    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key is consumed here and finishes the activity through to_main instead of the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            to_main();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }



    public void to_main(){

        MissionForumActivity.this.finish();


    }



// ============== api--- MissionForum 顯示留言
    private void API_getMissionForumList() {
        // Network work runs off the UI thread, and the result is handed to getMissionForumList as
        // a Bundle so that only the UI thread touches the views.
        new Thread(new Runnable() {
            public void run() {
                String url = getText(R.string.api_showForum).toString();



                // The request body is {"missionNo": n}, serialized through gson.
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("missionNo", missionNo);
                String data = gson.toJson(map);


                Bundle bundle = new Bundle();
                try {
                    String res = HttpUtile.getHtmlByPost(url, data);

                    JSONObject jsonObj = new JSONObject(res);

                    // Only the "dataList" field is forwarded, as raw JSON text under "response";
                    // the string "null" is the marker the handler checks for.
                    res = jsonObj.getString("dataList");
                    if (res != null) {
                        bundle.putString("response", res);
                    } else {
                        bundle.putString("response", "null");
                    }

                    Message msg = new Message();
                    msg.setData(bundle);
                    getMissionForumList.sendMessage(msg);

                } catch (Exception e) {
                    // On any failure no message is sent, so the list keeps its previous contents.
                    e.printStackTrace();
                }

            }

        }).start();

    }

    /**
     * Created during activity construction on the main thread, so handleMessage runs on the UI
     * thread.
     */
    private Handler getMissionForumList = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String retVal = bundle.getString("response");

            if (!retVal.equals("null")) {
                try {
                    // A fresh list on each load, so rows from an earlier load never linger.
                    // Entries keep the server's order because each is added at the next index.
                    arraylist_Forum = new ArrayList();

                    List<MissionForumShow> mission_list = gson.fromJson(retVal, new TypeToken<List<MissionForumShow>>() {
                    }.getType());

                    int i = 0;
                    for (MissionForumShow forum : mission_list) {
                        arraylist_Forum.add(i, forum);
                        i++;
                    }
                    // A new adapter is bound on every reload instead of notifying the old one.
                    ItemAdapter adapter = new ItemAdapter();
                    listview_Forum.setAdapter(adapter);

                    progressbar.setVisibility(View.INVISIBLE);

                } catch (Exception e) {
                    // Parse errors are only printed, and the previously bound adapter stays in
                    // place.
                    System.out.println(e.getMessage()); // process error
                }
            }

        }
    };







// ============== api--- MissionForum_insert 增加留言
    private void API_insertMissionForum(final int missioNo, final String msg, final int type) {
        // Builds a MissionForum entry (text when type is 0, an image link when type is 1), posts
        // it wrapped as {"missionForum": ...}, and reports the server's isSuccess flag to
        // insertMissionForum.
        new Thread(new Runnable() {
            public void run() {
                Bundle bundle = new Bundle();
                String url = getText(R.string.api_insertForum).toString();

                //insert data


                MissionForum mfdata = new MissionForum();
                MissionForumId mfid = new MissionForumId();
                mfid.setMissionNo(missioNo);
                //Storepk
                mfid.setSequenceNo(0);
                mfdata.setId(mfid);
                mfdata.setAccountSerialNo(accountinfo.getSerialNo());
                // Message format string

                mfdata.setMessage(msg);
                //type  0 : msg / 1 : img
                mfdata.setType(type);
                GMTTransfer gmt = new GMTTransfer();
                mfdata.setPostTime(gmt.setGMTdate(0));


                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("missionForum", mfdata);

                String data = gson.toJson(map);


                try {
                    String res = HttpUtile.getHtmlByPost(url, data);

                    JSONObject jsonObj = new JSONObject(res);

                    // A missing or non-boolean isSuccess throws, which ends up in the catch below
                    // as a failed send.
                    Boolean isSuccess = jsonObj.getBoolean("isSuccess");

                    if (res != null) {
                        bundle.putBoolean("response", isSuccess);
                    } else {
                        bundle.putString("response", "null");
                    }

                    Message msg = new Message();
                    msg.setData(bundle);
                    insertMissionForum.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                    // The msg used here is the String parameter, because the Message of the same
                    // name exists only inside the try block. Only text posts are restored; an
                    // image link is never put into the input box.
                    if (type == 0) {
                        bundle.putString("unsent", msg);
                    }
                    Message failMsg = new Message();
                    failMsg.setData(bundle);
                    // A message is sent on failure too, so the handler hides the progress bar in
                    // both outcomes.
                    insertMissionForum.sendMessage(failMsg);
                }

            }

        }).start();

    }
    /**
     * getBoolean yields false when "response" is absent. That is the case for failure bundles and
     * for the empty message from updateImage, so these only hide the progress bar and, for text,
     * restore the unsent input.
     */
    private Handler insertMissionForum = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            Boolean retVal = bundle.getBoolean("response");
            progressbar.setVisibility(View.INVISIBLE);
            if (retVal) {
                // On success the whole thread is reloaded; the new entry is not appended locally.
                API_getMissionForumList();
            } else if (bundle.getString("unsent") != null) {
                input_Msg.setText(bundle.getString("unsent"));
            }

        }
    };




    /**
     * Full-size viewer for an image entry. It loads the URL asynchronously into the dialog's
     * ImageView and falls back to a fixed image address when given null.
     */
    private void DialogshowPic(String tempURL) {
        final Dialog dialog = new Dialog(MissionForumActivity.this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_pic);


        ImageView img = (ImageView) dialog.findViewById(R.id.img);
        Button btn = (Button) dialog.findViewById(R.id.btn);

        if(tempURL == null ){
            DownloadImageTask downloadTask = new DownloadImageTask(img);
            downloadTask.execute("https://i.imgur.com/fXtOU97.png");
        }
        else{
            DownloadImageTask downloadTask = new DownloadImageTask(img);
            downloadTask.execute(tempURL);
        }


        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();

    }





    // imgur setting
    DisplayImageOptions options;
    DisplayImageOptions options2;
    /**
     * imageLoader draws posted images with options, and imageLoader2 draws avatars with options2;
     * findView configures both.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    ImageLoader imageLoader2 = ImageLoader.getInstance();

    /**
     * Binds one row per MissionForumShow; getItem returns the position, not the entry.
     */
    class ItemAdapter extends BaseAdapter {

        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
        private ImageLoadingListener animateFirstListener2 = new AnimateFirstDisplayListener2();

        public int getCount() {
            return arraylist_Forum.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }




        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            // Rows are recycled through a ViewHolder stored as the view tag, so the type branches
            // below reset the visibility and clickability left by an earlier use of the row.
            if(v == null) {
                v = getLayoutInflater().inflate(R.layout.list_forum, parent, false);
                holder = new ViewHolder();

                holder.username = (TextView) v.findViewById(R.id.name);
                holder.usermsg = (TextView) v.findViewById(R.id.msg);
                holder.senddate = (TextView) v.findViewById(R.id.date);
                holder.userimage = (ImageView) v.findViewById(R.id.image);

                holder.pic = (ImageView) v.findViewById(R.id.img);
                holder.btnimg = (Button) v.findViewById(R.id.btnimg);
                v.setTag(holder);
            }
            else {
                holder = (ViewHolder)v.getTag();
            }
            final MissionForumShow m = (MissionForumShow)arraylist_Forum.get(position);

            GMTTransfer gmt = new GMTTransfer();
            // postTime is formatted by GMTTransfer for the date label.
            String dateSt = gmt.showDatewithmmddhhmmss(m.getPostTime());

            holder.username.setText(m.getName());
            holder.senddate.setText(dateSt);


            //UserImgload
            imageLoader2.displayImage(m.getImage(), holder.userimage, options2, animateFirstListener);

            // Type 0 is text: the message is shown and the picture and zoom button are hidden.
            // Type 1 treats the message field as an image URL, loads it into pic, and makes the
            // button open DialogshowPic with that URL.
            if(m.getType() == 0){
                holder.usermsg.setText(m.getMessage());
                holder.pic.setVisibility(View.GONE);
                holder.usermsg.setVisibility(View.VISIBLE);

                holder.btnimg.setVisibility(View.GONE);
                holder.btnimg.setClickable(false);
            }
            else if(m.getType() == 1){
                holder.usermsg.setVisibility(View.GONE);
                holder.pic.setVisibility(View.VISIBLE);
                imageLoader.displayImage(m.getMessage(), holder.pic, options, animateFirstListener2);


                holder.btnimg.setVisibility(View.VISIBLE);
                holder.btnimg.setClickable(true);
                // m is final, so the listener captures this row's entry; a new listener replaces
                // the one from the row's previous use.
                holder.btnimg.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        DialogshowPic(m.getMessage());
                    }
                });

            }

            return v;

        }

        private class ViewHolder {
            public TextView username;
            public TextView usermsg;
            public TextView senddate;
            public ImageView userimage;
            public ImageView pic;
            public Button btnimg;
        }
    }

    private void findView() {

        // The upload button has id img in the activity layout, separate from the img view inside
        // each row.
        btnuploadimg = (Button)this.findViewById(R.id.img);
        input_Msg = (EditText)this.findViewById(R.id.msg);

        listview_Forum = (ListView)this.findViewById(R.id.listView);
        listview_Forum.setDivider(null);

        progressbar = (ProgressBar)this.findViewById(R.id.progressBar1);

        btn_Send_msg   = (Button)this.findViewById(R.id.send);
        // | setting of img loader
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.noimg)
                .showImageForEmptyUri(R.drawable.noimg)
                .showImageOnFail(R.drawable.noimg)
                .cacheInMemory()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheOnDisc()
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();
        // findView runs in every onCreate, so init is called again each time the activity is
        // created.
        imageLoader.init(config);

        // Avatar options mirror the ones above, with pic_nobody_v1 as the placeholder.
        options2 = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.pic_nobody_v1)
                .showImageForEmptyUri(R.drawable.pic_nobody_v1)
                .showImageOnFail(R.drawable.pic_nobody_v1)
                .cacheInMemory()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheOnDisc()
                .build();

        ImageLoaderConfiguration config2 = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options2)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();
        imageLoader2.init(config2);


        // Opens a content picker for images. The choice returns to onActivityResult with
        // PHOTO_REQUEST_GALLERY, which starts the pick, crop and upload chain.
        btnuploadimg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 激活系统图库，选择一张图片
                Intent intent = new Intent();
                // 开启Pictures画面Type设定为image
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/*");
                //使用Intent.ACTION_GET_CONTENT这个Action
                intent.setAction(Intent.ACTION_GET_CONTENT); //取得相片后返回本画面
                startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
            }
        });



    }



    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Flow: PHOTO_REQUEST_GALLERY resolves the picked Uri to a file path by API level and
        // passes it to getPic. The crop then returns as CHOOSE_BIG_PICTURE, whose output file is
        // decoded and uploaded. resultCode is not consulted, and a null data intent skips each
        // branch.
        switch (requestCode) {
            case PHOTO_REQUEST_GALLERY:
                if (data != null) {
                    if (Build.VERSION.SDK_INT < 11) {
                        String path = RealPathUtil.getRealPathFromURI_BelowAPI11(this, data.getData());
                        getPic(Uri.fromFile(new File(path)));

                    } else if (Build.VERSION.SDK_INT < 19) {
                        String path = RealPathUtil.getRealPathFromURI_API11to18(this, data.getData());
                        getPic(Uri.fromFile(new File(path)));

                    } else {
                        // SDK >= 19 (KitKat)
                        try {
                            FileProvider7.getPath(this, data.getData());
                            String path = RealPathUtil.getRealPathFromURI_API19(this, data.getData());
                            getPic(Uri.fromFile(new File(path)));
                        } catch (Exception e) {
                            Log.d("info", e.toString());
                            // If path resolution throws on API 19 and above, the original content
                            // Uri is handed to the cropper instead.
                            getPic(data.getData());

                        }

                    }
                }
                break;
            case PHOTO_CUT:
                if (data != null) {
                    sentPicToNext(data);
                }
                break;
            case CHOOSE_BIG_PICTURE:
                Log.d("info", "donoooe");
                if (data != null) {
                    // The bitmap is read from tempFile2, where getPic told the cropper to write,
                    // not from the returned intent.
                    ContentResolver cr = this.getContentResolver();
                    if (Uri.fromFile(tempFile2) != null) {

                        try {
                            InputStream in = cr.openInputStream(Uri.fromFile(tempFile2));
                            Bitmap bitmap;
                            try {
                                bitmap = BitmapFactory.decodeStream(in);
                            } finally {
                                // The stream is closed in finally even if decoding throws. A null
                                // bitmap from an undecodable file ends in updateImage's failure
                                // toast.
                                in.close();
                            }
                            updateImage(bitmap);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }



    /*
     * 对图片进行裁剪，并接裁剪的图片 ,图片会存到本地 裁剪后图片尺寸600*600
     */
    private void getPic(Uri uri) {
        // Asks a crop activity for a square 600x600 JPEG. Because return-data is false, the result
        // is written to tempFile2 instead of coming back in the intent extras.
        Intent intent = new Intent("com.android.camera.action.CROP");
        // From API 24 on, the read grant lets the crop app open the Uri passed to it.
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
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile2));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, CHOOSE_BIG_PICTURE);
        Log.d("info", "done");
    }

    /*
     * 提取裁剪之后的图片数据，并上传
     */

    private void sentPicToNext(Intent picdata) {
        // Reads a bitmap returned inline under the "data" extra, uploads it, then deletes
        // tempFile.
        Bundle bundle = picdata.getExtras();
        if (bundle != null) {
            Bitmap photo = bundle.getParcelable("data");
            try{
                updateImage(photo);
                tempFile.delete();

            } catch (Exception e) {
                e.getStackTrace();
            }

        }
    }


    // imgur Api

    public void updateImage(Bitmap bitmap) {
        // A null bitmap, such as from a failed decode, shows label_fail and stops, so the progress
        // bar never appears.
        if (bitmap == null) {
            show_info(R.string.label_fail);
            return;
        }
        progressbar.setVisibility(View.VISIBLE);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 80 is ignored. The bytes are Base64-encoded on
        // the UI thread before the upload thread starts.
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
        byte[] imageBytes = baos.toByteArray();
        final String imageString = new String(Base64.encodeToString(imageBytes, Base64.DEFAULT));

        new Thread(new Runnable() {
            public void run() {

                // The client id is read from resources on the worker thread.
                String client_id = getText(R.string.imgur_key).toString();


                Bundle bundle = new Bundle();
                Log.d("info","e");

                try {
                    String android_url = "https://api.imgur.com/3/upload.json";
                    // The response is parsed as {"data": {"link": ...}}, and the link becomes the
                    // message of a type 1 entry. API_insertMissionForum starts its own thread, and
                    // its handler hides the progress bar and reloads the list.
                    String res = HttpUtile.uploadimagetoImgur(android_url, client_id, imageString);

                    JSONObject jsonObj = new JSONObject(res);
                    JSONObject jsonObj2 = new JSONObject(jsonObj.getString("data"));
                    String imgurl = jsonObj2.getString("link");

                    API_insertMissionForum(missionNo, imgurl, 1);

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any upload or parse failure sends an empty message, so insertMissionForum
                    // hides the progress bar.
                    insertMissionForum.sendEmptyMessage(0);
                }

            }

        }).start();
    }



    /**
     * Avatar listener: every loaded bitmap is drawn as a circle through BitmapCircle, and only a
     * URI not already recorded fades in over 500 ms.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so it is shared by every instance and survives adapter and activity recreation;
         * the synchronized wrapper serializes each add and contains call.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    imageView.setImageBitmap(new BitmapCircle().toRoundBitmap(loadedImage));
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                } else {
                    imageView.setImageBitmap(new BitmapCircle().toRoundBitmap(loadedImage));
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
