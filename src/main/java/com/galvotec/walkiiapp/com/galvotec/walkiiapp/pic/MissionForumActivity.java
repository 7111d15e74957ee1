/*
 * Shows one mission's discussion thread as a list and lets the user post either short text or a
 * picked, cropped image into it. onCreate sets up the views and image-loader options, then
 * GetParameter reads the mission number from the launching intent's JSON extra and starts the
 * first list fetch. Network calls run on plain background threads and pass results back through
 * two Handlers: one rebuilds the shared arraylist_Forum and sets a fresh ItemAdapter, the other
 * hides the progress bar and either refetches the list or puts unsent text back. An image post
 * goes from gallery pick to system crop into tempFile2, then a PNG-to-Base64 upload to an image
 * host, then a forum insert of the returned link with type 1.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.pic;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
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
import com.galvotec.walkiiapp.base.BaseActivity;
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
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MissionForumActivity extends BaseActivity {
    private ListView listview_Forum;
    private EditText input_Msg;
    private Button btnuploadimg;
    private ProgressBar progressbar;
    private Button btn_Send_msg;
    /**
     * Raw list of MissionForumShow rows in the order the server returned them. It is replaced, not
     * appended to, on every successful fetch, and ItemAdapter reads it by position.
     */
    private ArrayList arraylist_Forum;
    private Account accountinfo;
    /**
     * Set once in GetParameter from the launch extra, then read by the list fetch, the text post
     * and the image post.
     */
    private int missionNo;

    /**
     * Request codes that onActivityResult switches on. A gallery result leads to a crop launched
     * with CHOOSE_BIG_PICTURE, whose output is read back from tempFile2.
     */
    private static final int PHOTO_REQUEST_GALLERY = 2;
    private static final int PHOTO_CUT = 3;
    private static final int CHOOSE_BIG_PICTURE = 4;

    private File tempFile = new File(Environment.getExternalStorageDirectory(),getPhotoFileName());
    /**
     * Crop output target: getPic tells the crop activity to write here, and the CHOOSE_BIG_PICTURE
     * branch decodes this file rather than the returned intent.
     */
    private File tempFile2 = new File(Environment.getExternalStorageDirectory(),getPhotoFileName());

    /**
     * Both permissions are requested together whenever the read permission is missing.
     */
    private static String[] PERMISSIONS_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" };

    /**
     * getInstance returns one shared loader, so both fields name the same object. Rows choose
     * their placeholder through the options passed to each displayImage call.
     */
    ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
    ImageLoader imageLoader2 = ImageLoader.getInstance(); // Get singleton instance

    DisplayImageOptions options;
    DisplayImageOptions options2;

    /**
     * The date format must match how the "data" extra encodes dates, or fromJson fails on date
     * fields.
     */
    Gson gson = new com.google.gson.GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    /**
     * Order matters: requestFeature has to come before setContentView, and findView has to run
     * before the progress bar is touched and before GetParameter attaches the send listener and
     * starts the fetch.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_forum);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        getSupportActionBar().hide();
        findView();
        progressbar.setVisibility(View.INVISIBLE);
        this.verifyStoragePermissions(this);
        GetParameter();
        Actionbar(" ");
    }

    /**
     * Only the read permission is checked, and the request uses code 1. Any exception is printed
     * and swallowed, so the screen still opens.
     */
    private static void verifyStoragePermissions(Activity activity) {
        try {
            //檢測是否有讀取的權限
            int permission = ActivityCompat.checkSelfPermission(activity,
                    "android.permission.READ_EXTERNAL_STORAGE");
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // 沒有讀取的權限，去申請讀寫的權限，會彈出對話框
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE,1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a name from the current time: the quoted IMG is literal text, then the date and time
     * digits, then ".jpg". Two calls within the same second give the same name.
     */
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }

    /**
     * Sets the header text and makes the back button close the screen.
     */
    private void Actionbar(String title) {
        Button btnBack = (Button) findViewById(R.id.btn_back);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(title);
        btnBack.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                MissionForumActivity.this.finish();
            }
        });
    }

    /**
     * Takes a string resource id, not text, and shows it as a short toast.
     */
    private void show_info(int s) {
        Context context = getApplicationContext();
        CharSequence text = getText(s);
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    /**
     * Expects a "data" extra holding MyMissionInfo as JSON; its missionNo selects the thread for
     * every later call. The send rule: empty input shows a toast, under 50 characters is filtered
     * and posted as type 0, and 50 or more is refused. For example, 49 characters are sent and 50
     * are not.
     */
    private void GetParameter() {
        Bundle bd = getIntent().getExtras();
        String str_missionInfo = bd.getString("data");
        //Get accountinfo
        accountinfo = new Account().getLocAccount(this);
        //Get MissionInfo
        MyMissionInfo missionInfo = gson.fromJson(str_missionInfo,MyMissionInfo.class);
        this.missionNo = missionInfo.getMissionNo();
        API_getMissionForumList();

        btn_Send_msg.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                if(input_Msg.getText().toString().equalsIgnoreCase(""))
                    show_info(R.string.show_no_input);
                else if(input_Msg.getText().toString().length() < 50) {

                    // The filtered text, not the raw input, is what gets posted and what comes
                    // back as "unsent" if the post fails.
                    String result_from_Injection = new InjectionFilter().filter(input_Msg.getText().toString());
                    progressbar.setVisibility(View.VISIBLE);
                    API_insertMissionForum(missionNo,result_from_Injection,0);
                    // The field is cleared at once, before the server answers. The insert handler
                    // refills it on failure.
                    input_Msg.setText("");

                } else
                    show_info(R.string.show_msg_toolong);
            }
        });
    }

    /**
     * Back closes this screen through to_main and returns true, so the default handling does not
     * also run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            to_main();
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    public void to_main() {
        this.finish();
    }

    /**
     * Created on the main thread, so handleMessage runs there and can touch views. The string
     * "null" is a marker that skips the update. A parse failure is printed and leaves the progress
     * bar as it was.
     */
    private Handler getMissionForumList = new Handler(){
        public void handleMessage(Message message){
            super.handleMessage(message);
            Bundle data = message.getData();
            String result = data.getString("response");

            if(result.equals("null")){} else {

                try {
                    // A new list and a new adapter are built on each fetch, so the ListView always
                    // shows the latest full thread.
                    arraylist_Forum = new ArrayList();
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    Type listType = new TypeToken<List<MissionForumShow>>() {}.getType();
                    List<MissionForumShow> posts = gson.fromJson(result, listType);
                    int j = 0;
                    for (final MissionForumShow post : posts) {
                        arraylist_Forum.add(j, post);
                        j++;
                    }
                    ItemAdapter adapter = new ItemAdapter();
                    listview_Forum.setAdapter(adapter);
                    progressbar.setVisibility(View.INVISIBLE);
                } catch (Exception E) {
                    System.out.println(E.getMessage());
                }
            }
        }
    };

    /**
     * Posts {"missionNo": n} to the list endpoint and forwards the "dataList" field as a string to
     * the list handler. If the HTTP call or JSON parsing throws, no message is sent and the list
     * stays unchanged.
     */
    private void API_getMissionForumList(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String APIname = getText(R.string.api_showForum).toString();
                String url = APIname;

                Map<String,Object> jsonParam = new HashMap<String,Object>();
                jsonParam.put("missionNo",missionNo);

                Gson gson = new Gson();
                String parm = gson.toJson(jsonParam);
                Bundle data = new Bundle();
                try {
                    String response = HttpUtile.getHtmlByPost(url, parm);
                    JSONObject jsonObj = new JSONObject(response);
                    String deviceinfo = jsonObj.getString("dataList");
                    if(response != null) {
                        data.putString("response", deviceinfo);
                    } else {
                        data.putString("response", "null");
                    }

                    Message msg = new Message();
                    msg.setData(data);
                    getMissionForumList.sendMessage(msg);
                }catch (Exception e)
                {e.printStackTrace();}
            }
        }).start();
    }

    /**
     * Bundle.getBoolean returns false when "response" is missing or is not a boolean. So a failed
     * post and the empty message from a failed upload both reach the else branch. Only a true
     * result triggers a refetch.
     */
    private Handler insertMissionForum = new Handler(){
        public void handleMessage(Message message){
            super.handleMessage(message);
            Bundle data = message.getData();
            Boolean result = data.getBoolean("response");
            progressbar.setVisibility(View.INVISIBLE);

            if(result){
                API_getMissionForumList();
            }else if(data.getString("unsent") != null){
                input_Msg.setText(data.getString("unsent"));
            }
        }
    };

    /**
     * type 0 means a text message and type 1 an image link, which matches how ItemAdapter renders
     * rows. The sequence number is sent as 0. On any exception a fail message is still sent so the
     * progress bar is hidden.
     */
    private void API_insertMissionForum(final int missioNo, final String msg, final int type){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                String APIname = getText(R.string.api_insertForum).toString();
                String url = APIname;

                MissionForum missionforum = new MissionForum();
                MissionForumId mId = new MissionForumId();

                mId.setMissionNo(missioNo);
                mId.setSequenceNo(0);
                missionforum.setId(mId);
                missionforum.setAccountSerialNo(accountinfo.getSerialNo());
                missionforum.setMessage(msg);
                missionforum.setType(type);
                GMTTransfer gmt = new GMTTransfer();
                // The post time comes from GMTTransfer and is serialized with the same date format
                // as the rest of the payload.
                missionforum.setPostTime(gmt.setGMTdate(0));

                Map<String,Object> jsonParam = new HashMap<String,Object>();
                jsonParam.put("missionForum",missionforum);

                // Uses the same date format as parsing, so postTime is sent as "yyyy-MM-dd
                // HH:mm:ss".
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String parm = gson.toJson(jsonParam);

                try {
                    String response = HttpUtile.getHtmlByPost(url, parm);
                    JSONObject jsonObj = new JSONObject(response);
                    Boolean result = jsonObj.getBoolean("isSuccess");
                    if(response != null) {
                        data.putBoolean("response", result);
                    } else {
                        data.putString("response", "null");
                    }
                    Message msg = new Message();
                    msg.setData(data);
                    insertMissionForum.sendMessage(msg);

                }catch (Exception e)
                {
                    e.printStackTrace();
                    if(type == 0) {
                        data.putString("unsent", msg);
                    }
                    Message failMsg = new Message();
                    failMsg.setData(data);
                    insertMissionForum.sendMessage(failMsg);
                }
            }
        }).start();
    }

    /**
     * Shows a full-size image in a dialog. A null url falls back to a fixed image address. The
     * button only cancels the dialog.
     */
    private void DialogshowPic(String url) {

        Dialog dialog = new Dialog(this,R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_pic);
        ImageView pic = (ImageView) dialog.findViewById(R.id.img);
        Button btndiog = (Button)dialog.findViewById(R.id.btn);

        if(url == null) {
            new DownloadImageTask(pic).execute("https://i.imgur.com/fXtOU97.png");
        } else {
            new DownloadImageTask(pic).execute(url);
        }
        btndiog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               dialog.cancel();
            }
        });
        dialog.show();

    }

    /**
     * Binds the views and builds two option sets: options uses the noimg placeholder for posted
     * pictures, and options2 uses the nobody placeholder for avatars. The upload button opens a
     * content picker limited to images, with the result handled under PHOTO_REQUEST_GALLERY.
     */
    private void findView() {
        btnuploadimg = (Button)findViewById(R.id.img);
        input_Msg = (EditText) findViewById(R.id.msg);
        listview_Forum = (ListView) findViewById(R.id.listView);
        listview_Forum.setDivider(null);
        progressbar = (ProgressBar) findViewById(R.id.progressBar1);

        btn_Send_msg = (Button) findViewById(R.id.send);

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
        imageLoader.init(config);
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

        btnuploadimg.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
            }
        });

    }

    /**
     * resultCode is not checked; each branch acts only when the returned intent is non-null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri uri;
        switch (requestCode) {
            case PHOTO_REQUEST_GALLERY:
                if (data != null) {
                    // First tries to resolve the pick to a real file path and crop from a file
                    // URI. If any step throws, it crops from the picker's own content URI instead.
                    try {
                        FileProvider7.getPath(this,data.getData());
                        String realPath = RealPathUtil.getRealPathFromURI_API19(this, data.getData());
                        File file = new File(realPath);
                        getPic(Uri.fromFile(file));
                    } catch (Exception e) {
                        getPic(data.getData());
                    }
                }
                break;
            case PHOTO_CUT:
                if (data != null) {
                    sentPicToNext(data);
                }
                break;
            case CHOOSE_BIG_PICTURE:
                if (data != null) {
                    // The image is decoded from tempFile2, where getPic asked the crop to write,
                    // and the stream is closed even if decoding throws.
                    ContentResolver cr = this.getContentResolver();
                    uri = Uri.fromFile(tempFile2);
                    if(uri != null) {
                        try {
                            InputStream in = cr.openInputStream(uri);
                            Bitmap bitmap;
                            try {
                                bitmap = BitmapFactory.decodeStream(in);
                            } finally {
                                in.close();
                            }
                            updateImage(bitmap);
                        } catch (IOException e) {
                                e.printStackTrace();
                            }
                    }
                }
                break;
            default:
                break;
        }
        // Called after every branch, including unknown request codes.
        super.onActivityResult(requestCode,resultCode,data);
    }

    /**
     * Asks for a square crop scaled to 600 by 600. With return-data false, the result goes to
     * tempFile2 as JPEG instead of travelling back as a bitmap inside the intent.
     */
    private void getPic(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        intent.putExtra("scale",true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(tempFile2));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent,CHOOSE_BIG_PICTURE);
    }

    /**
     * Reads a bitmap from the "data" extra and uploads it, then deletes tempFile. A missing extras
     * bundle does nothing, and a missing bitmap ends in the fail toast inside updateImage.
     */
    private void sentPicToNext(Intent picdata) {
        Bundle bundle = picdata.getExtras();
        if (bundle != null) {
            Bitmap photo = bundle.getParcelable("data");
            try {
                updateImage(photo);
                tempFile.delete();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * A null bitmap shows the fail toast and stops. Otherwise it encodes on the calling thread and
     * uploads on a new one. On success it reads data.link from the JSON reply and posts it as a
     * type 1 message. Any failure sends an empty message so the insert handler hides the progress
     * bar.
     */
    public void updateImage(Bitmap image){
        if (image == null) {
            show_info(R.string.label_fail);
            return;
        }
        progressbar.setVisibility(View.VISIBLE);
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 80 is ignored by the compressor. Base64.DEFAULT
        // inserts line breaks into the encoded text.
        image.compress(Bitmap.CompressFormat.PNG, 80, bao);
        byte [] ba = bao.toByteArray();
        final String ba1 = new String(Base64.encodeToString(ba, Base64.DEFAULT));
        new Thread(new Runnable() {
            @Override
            public void run() {
                String imgurkey = getText(R.string.imgur_key).toString();
                String url_imgur = "https://api.imgur.com/3/upload.json";
                Bundle data = new Bundle();
                try {
                    String response = HttpUtile.uploadimagetoImgur(url_imgur,imgurkey, ba1);
                    JSONObject jsonforlink = new JSONObject(response);
                    String link = jsonforlink.getString("data");
                    JSONObject jsonObj = new JSONObject(link);
                    link = jsonObj.getString("link");
                    // Starts the forum insert on yet another thread. Its handler then refreshes
                    // the list.
                    API_insertMissionForum(missionNo,link,1);
                } catch (Exception e) {
                    e.printStackTrace();
                    insertMissionForum.sendEmptyMessage(0);
                }
            }
        }).start();
    }


    /**
     * Renders arraylist_Forum and must be recreated after the list is replaced, which the list
     * handler does.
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

        /**
         * Recycles row views through a ViewHolder stored in the view's tag. Because rows are
         * reused, each type branch resets the visibility of the text, picture and button, so state
         * from a previous row does not carry over.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.list_forum, parent, false);
                holder = new ViewHolder();

                holder.username = (TextView) convertView.findViewById(R.id.name);
                holder.usermsg = (TextView) convertView.findViewById(R.id.msg);
                holder.senddate = (TextView) convertView.findViewById(R.id.date);
                holder.userimage = (ImageView) convertView.findViewById(R.id.image);
                holder.pic = (ImageView) convertView.findViewById(R.id.img);
                holder.btnimg = (Button) convertView.findViewById(R.id.btnimg);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            final MissionForumShow m = (MissionForumShow) arraylist_Forum.get(position);
            GMTTransfer go_into = new GMTTransfer();
            final String senddate_show = go_into.showDatewithmmddhhmmss(m.getPostTime());

            holder.username.setText(m.getName());
            holder.senddate.setText(senddate_show);
            // The avatar uses options2 and the fade-once listener, so the round avatar image
            // animates only on its first showing.
            imageLoader2.displayImage(m.getImage(), holder.userimage,options2,animateFirstListener);
            if (m.getType() == 0) {
                holder.usermsg.setText(m.getMessage());
                holder.pic.setVisibility(View.GONE);
                holder.usermsg.setVisibility(View.VISIBLE);
                holder.btnimg.setVisibility(View.GONE);
                holder.btnimg.setClickable(false);
            } else if(m.getType() == 1){
                holder.usermsg.setVisibility(View.GONE);
                holder.pic.setVisibility(View.VISIBLE);
                imageLoader.displayImage(m.getMessage(), holder.pic, options, animateFirstListener2);
                holder.btnimg.setVisibility(View.VISIBLE);
                holder.btnimg.setClickable(true);
                holder.btnimg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogshowPic(m.getMessage());
                    }
                });
            }
            return convertView;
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


    /**
     * Swaps the loaded bitmap for BitmapCircle's toRoundBitmap result. displayedImages is static
     * and synchronized, so all instances share it for the life of the process. The fade runs only
     * the first time a URI appears. The URI is added on every load, so one avatar shown on three
     * rows fades once and is stored three times.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        static final List<String> displayedImages = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view,
                                      final Bitmap bitmap) {
            if (bitmap != null) {
                final ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    imageView.setImageBitmap(new BitmapCircle().toRoundBitmap(bitmap));
                    FadeInBitmapDisplayer.animate(imageView, 500);
                } else {
                    imageView.setImageBitmap(new BitmapCircle().toRoundBitmap(bitmap));
                }
                displayedImages.add(imageUri);
            }
        }
    }

}
