/*
 * Shows the medals of one account in a three-column grid and lets the signed-in user make one of
 * their own medals their account image. onCreate binds the views and sets up the image loader,
 * reads the viewed Account from the launching intent, and loads the locally stored signed-in
 * account. It then asks the server for that account's medals on a worker thread. The reply reaches
 * mHandler_medal as a Bundle string, where it is parsed into Medal objects and handed to
 * ItemAdapter. Tapping a medal opens a confirmation dialog only when the viewed account is the
 * signed-in one.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.dataservice.AccountDataService;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Medal;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MedalActivity extends AppCompatActivity {

    private TextView tvIndex;

    private GridView gvMedalList;
    /**
     * Holds Medal objects in server order and is replaced on each successful response. The same
     * instance is handed to the adapter, so a grid position indexes both alike.
     */
    private ArrayList Medallist;

    private ProgressBar progressBar;
    private AccountDataService mAccountDataService = AccountDataService.getInstance();
    /**
     * Replaced in init by the locally stored account. This is the account whose image a confirmed
     * medal tap changes.
     */
    private Account hostAccount = Account.getInstance();

    /**
     * The account whose medals are listed, decoded from the "data" extra.
     */
    private Account account;

    DisplayImageOptions options;
    ImageLoader imageLoader = ImageLoader.getInstance();

    //点击事件
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


            // Taps do nothing while another user's medals are shown. When the viewed and signed-in
            // serial numbers match, the tapped position is read straight from Medallist.
            if (account.getSerialNo() == hostAccount.getSerialNo()) {
                    Medal medal = (Medal) Medallist.get(position);
                    Diolgo_changeImg(medal.getImageUrl());
            }
        }
    };

    /**
     * Wires the layout's own title bar: sets the medal title and makes the back button finish the
     * activity.
     */
    private void Actionbar() {
        Button btnBack = (Button) findViewById(R.id.btn_back);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.title_medal);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medal);
        // The framework action bar is hidden because the layout supplies its own title bar, which
        // Actionbar sets up.
        getSupportActionBar().hide();
        // findview must run before init, because init shows progressBar and the reply handler
        // writes to gvMedalList and tvIndex.
        findview();
        Actionbar();
        init();
    }

    private void init() {
        progressBar.setVisibility(View.VISIBLE);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The "data" extra must hold the viewed Account as JSON. If the intent carries no extras,
        // getExtras returns null and this line throws.
        String data = bundle.getString("data");
        Gson gson = new Gson();
        account = gson.fromJson(data, Account.class);

        // The click listener compares against this locally stored account's serial number.
        hostAccount = hostAccount.getLocAccount(MedalActivity.this);
        API_GetMedalList(account.getSerialNo());
    }

    private void findview() {
        progressBar = findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.INVISIBLE);

        // Images with an empty or failing URL fall back to icon_nouser. RGB_565 and in-sample
        // scaling keep decoded bitmaps small, and images are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.icon_nouser)
                .showImageOnFail(R.drawable.icon_nouser)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory()
                .cacheOnDisc()
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(MedalActivity.this)
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();

        // ImageLoader is a process-wide singleton, configured here with these defaults, a weakly
        // referenced memory cache and first-in-first-out task order.
        imageLoader.init(config);

        gvMedalList = findViewById(R.id.gv);
        gvMedalList.setNumColumns(3);

        tvIndex = findViewById(R.id.tvIndex);
    }

    /**
     * Keeps the network call off the main thread. Each run posts one message to mHandler_medal
     * whose "response" key holds either the dataList JSON text or the string "null".
     */
    private  void API_GetMedalList(final int serialno)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle dataBundle = new Bundle();
                Map gsonMap = new HashMap();
                // The request body is a JSON object with one field; for example, serial 42 gives
                // {"accountSerialNo":42}.
                gsonMap.put("accountSerialNo", serialno);
                String medalurl = MedalActivity.this.getText(R.string.api_getMedalList).toString();
                Gson gson = new Gson();
                String gsonString = gson.toJson(gsonMap);
                // Malformed JSON or a missing dataList key throws here. The handler then receives
                // the string "null", as for a failed request.
                try {
                    String result = HttpUtile.getHtmlByPost(medalurl, gsonString);

                    if (result != null) {
                        JSONObject jsonObject = new JSONObject(result);
                        String json = jsonObject.getString("dataList");
                        dataBundle.putString("response", json);
                    } else {
                        dataBundle.putString("response", "null");
                    }

                    Message msg = new Message();
                    msg.setData(dataBundle);
                    mHandler_medal.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    dataBundle.putString("response", "null");
                    Message msg = new Message();
                    msg.setData(dataBundle);
                    mHandler_medal.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Created without a looper argument, so it is bound to the thread that builds the activity,
     * the main thread. That lets handleMessage touch views.
     */
    private Handler mHandler_medal = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle dataBundle = msg.getData();
            String response = dataBundle.getString("response");

            //a failed request or a null dataList arrives as the string "null"
            if(response.equalsIgnoreCase("null"))
            {
                tvIndex.setText(R.string.label_no_medal);
                progressBar.setVisibility(View.INVISIBLE);
            }
            else
            {
                try {
                    Medallist = new ArrayList();
                    int indexs = 0;
                    // The date format lets Gson parse Medal date fields sent as "yyyy-MM-dd
                    // HH:mm:ss" strings.
                    Gson gson = new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd HH:mm:ss")
                            .create();

                    // The TypeToken keeps the generic List<Medal> type, so Gson builds Medal
                    // objects rather than maps.
                    Type listType = new TypeToken<List<Medal>>() {
                    }.getType();
                    List<Medal> medalList = gson.fromJson(response, listType);

                    // Inserting at a rising index appends, keeping server order: three medals land
                    // at 0, 1 and 2.
                    for (Medal medal : medalList) {
                        Medallist.add(indexs, medal);
                        indexs++;
                    }

                    // An empty array still installs an empty adapter but also shows the no-medal
                    // label.
                    if (Medallist.size() == 0) {
                        tvIndex.setText(R.string.label_no_medal);
                    }
                    ItemAdapter itemA = new ItemAdapter();
                    itemA.setMedalist(Medallist);
                    gvMedalList.setAdapter(itemA);
                    // The listener is attached only after data has loaded, and it indexes the list
                    // just given to the adapter.
                    gvMedalList.setOnItemClickListener(listener);
                    // Every branch hides the progress bar.
                    progressBar.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    // A parse failure shows the same no-medal label as a failed request.
                    System.out.println(e.getMessage());
                    tvIndex.setText(R.string.label_no_medal);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    /**
     * Asks the user to confirm using the medal image at url as the account image. Confirm sends
     * the URL to the data service under the signed-in serial number, then updates and saves the
     * local account. Cancel only closes the dialog.
     */
    private void Diolgo_changeImg(String  url) {

        final String Url = url;
        final Dialog dlg = new Dialog(MedalActivity.this, R.style.TANCStyle);
        dlg.setContentView(R.layout.dialog_select_tool);

        Button cameraButton = (Button) dlg.findViewById(R.id.button1);
        Button albumButton = (Button) dlg.findViewById(R.id.button2);
        TextView tvTitle = dlg.findViewById(R.id.title);

        tvTitle.setText(R.string.show_changeimg);
        // The shared dialog layout is reused: button2 becomes cancel and button1 becomes confirm.
        albumButton.setText(R.string.btn_cancel);
        cameraButton.setText(R.string.btn_confirm);

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAccountDataService.updateAccountImage(getApplicationContext(),
                        Url,hostAccount.getSerialNo());
                // The stored local account gets the same URL, so later reads of it show the new
                // image.
                hostAccount.setImage(Url);
                hostAccount.syncLocAccount(hostAccount,getApplicationContext());
                dlg.cancel();
            }
        });
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.cancel();
            }
        });
        dlg.show();
    }

    /**
     * Binds Medal objects to grid cells, reusing recycled cells through a ViewHolder kept in the
     * view tag.
     */
    class ItemAdapter extends BaseAdapter {
        private ArrayList medallist;
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
        public void setMedalist(ArrayList list) {
            medallist = list;
        }
        public int getCount() {
            return medallist.size();
        }

        public Object getItem(int i) {
            // Returns the position itself, not the Medal, which is why the click listener reads
            // Medallist directly.
            return i;
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int i, View convertView, ViewGroup viewGroup)
        {
            ViewHolder holder;
            if(convertView==null)
            {
                convertView=getLayoutInflater().inflate(R.layout.gv_medal,viewGroup,false);
                holder=new ViewHolder();
                holder.medal = (ImageView)convertView.findViewById(R.id.image);
                holder.name=(TextView)convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            }
            else
            {
                holder=(ViewHolder)convertView.getTag();
            }

            Medal medal = (Medal)medallist.get(i);
            // A title of "0" is shown as a single space. A null title would throw here.
            if(medal.getTitle().equalsIgnoreCase("0"))
            {
                holder.name.setText(" ");
            }
            else
            {
                holder.name.setText(medal.getTitle());
            }
            // Each bind issues a fresh load into the cell's image view, so a recycled cell
            // receives the new medal's image.
            imageLoader.displayImage(medal.getImageUrl(), holder.medal, options, animateFirstListener);

            return convertView;
        }

        private class ViewHolder
        {
            public ImageView medal;
            public TextView name;
        }
    }
}
