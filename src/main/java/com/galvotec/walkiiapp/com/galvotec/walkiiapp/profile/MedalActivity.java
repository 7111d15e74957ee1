/*
 * Shows a three-column grid of medals for an account passed in as JSON under the "data" extra,
 * optionally narrowed to one vendor number. onCreate binds the views, wires the back button, then
 * init decodes the extras and starts a background request. The reply comes back on mHandler_medal,
 * which filters the medals into the shared Medallist field, builds an ItemAdapter over it and
 * attaches the click listener. A tap only acts when the shown account's serial number matches the
 * locally stored host account; it then offers, through a confirmation dialog, to make that medal's
 * image the host's profile picture.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile;

import android.app.Dialog;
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
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.dataservice.AccountDataService;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Medal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MedalActivity extends BaseActivity {
    private TextView tvIndex;
    private GridView gvMedalList;
    private ProgressBar progressBar;

    private AccountDataService mAccountDataService=AccountDataService.getInstance();

    /**
     * Stays 0 when no vendor number is passed, which keeps every medal; a positive value keeps
     * only medals whose record string equals that number.
     */
    private int vendorNo=0;

    /**
     * Decoded from the "data" extra in init; its serial number selects which medals are requested
     * and is compared with hostAccount on each tap.
     */
    private Account account;
    /**
     * Replaced in init by the locally stored account; this is the account whose image the dialog
     * changes.
     */
    private Account hostAccount=Account.getInstance();
    /**
     * Filled by mHandler_medal and given to the adapter as the same list, so a grid position
     * indexes directly into it in the click listener.
     */
    private ArrayList Medallist;



    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built in findview and reused for every image the adapter displays.
     */
    DisplayImageOptions options;

    private void Actionbar(){
        Button backButton=(Button) findViewById(R.id.btn_back);
        TextView title=(TextView) findViewById(R.id.tv_title);
        title.setText(R.string.title_medal);

        //監聽返回鈕
        backButton.setOnClickListener(new View.OnClickListener() {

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
        // The layout supplies its own back button and title, which Actionbar sets up.
        getSupportActionBar().hide();
        // findview must run before init, because init shows progressBar and the handler later
        // writes to tvIndex and gvMedalList.
        findview();
        Actionbar();
        init();


    }

    private void init(){
        progressBar.setVisibility(View.VISIBLE);
        int tempNo=0;
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            // A missing "vendorNo" extra gives 0, so no vendor filter is applied.
            tempNo = extras.getInt("vendorNo", 0);
        }
        vendorNo=tempNo;
        String account_str=extras.getString("data");
        Gson gson = new Gson();
        account= gson.fromJson(account_str,  Account.class);

        // Reloads the stored account so the ownership check on tap compares against the current
        // local data.
        hostAccount=hostAccount.getLocAccount(this);
        // The request runs on a worker thread; its result reaches the UI only through
        // mHandler_medal.
        API_GetMedalList(account.getSerialNo());

    }
    private void findview(){
        progressBar=(ProgressBar) findViewById(R.id.progressBar1);
        // Kept hidden until init shows it for the duration of the load.
        progressBar.setVisibility(View.INVISIBLE);

        // Missing or failing image URLs fall back to icon_nouser; RGB_565 uses 2 bytes per pixel
        // instead of the 4 of ARGB_8888.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.icon_nouser)
                .showImageOnFail(R.drawable.icon_nouser)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory().cacheOnDisc().build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                this).defaultDisplayImageOptions(options).memoryCache(
                new WeakMemoryCache()).tasksProcessingOrder(
                QueueProcessingType.FIFO).build();
        // Configures the shared ImageLoader singleton with these options, a weak-reference memory
        // cache and first-in-first-out task order.
        imageLoader.init(config);

        gvMedalList=(GridView) findViewById(R.id.gv);
        gvMedalList.setNumColumns(3);

        tvIndex=(TextView) findViewById(R.id.tvIndex);

    }
    /**
     * setMedalist must be called before the grid asks for items, since getCount reads the list's
     * size.
     */
    class ItemAdapter extends BaseAdapter {
        private ArrayList medallist;
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
        public void setMedalist(ArrayList mList) {
            medallist = mList;
        }

        @Override
        public int getCount() {
            return medallist.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position, not the Medal; the click listener reads the medal from
            // Medallist instead.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;

            // A recycled cell already carries its ViewHolder in its tag, so lookups by id happen
            // only when a cell is first inflated.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.gv_medal, viewGroup, false);
                holder = new ViewHolder();
                holder.medal = (ImageView) view.findViewById(R.id.image);
                holder.name= (TextView) view.findViewById(R.id.text);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Medal data = (Medal) medallist.get(i);

            // A title of "0" (any case) shows a blank label; for example, title "0" displays " "
            // while "Gold" displays "Gold".
            if(data.getTitle().equalsIgnoreCase("0")){
                holder.name.setText(" ");
            }else{
                holder.name.setText(data.getTitle());
            }
            imageLoader.displayImage(data.getImageUrl(), holder.medal, options, animateFirstListener);


            return view;
        }

        private class ViewHolder {
            public ImageView medal;
            public TextView name;
        }

    }

    /**
     * Only the owner of the medals may pick one as a profile image; for anyone else a tap does
     * nothing.
     */
    private AdapterView.OnItemClickListener listener  = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            if(account.getSerialNo()==hostAccount.getSerialNo()){
                Medal data = (Medal) Medallist.get(position);
                Diolgo_changeImg(data.getImageUrl());
            }

        }
    };

    /**
     * Created on the activity's thread, so handleMessage runs there and may update views directly.
     */
    private Handler mHandler_medal = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String result = msg.getData().getString("response");

            // "null" is the sentinel API_GetMedalList sends when there is no usable reply; it
            // shows the empty-state label and stops the spinner.
            if (result.equalsIgnoreCase("null")) {

                tvIndex.setText(R.string.label_no_medal);
                progressBar.setVisibility(View.INVISIBLE);
                return;
            }

            try {
                List<Medal> list;
                // A fresh list on each reply, so the click listener always indexes the list the
                // current adapter shows.
                Medallist= new ArrayList<Medal>();
                // The date pattern lets Gson parse any date fields in Medal written as, for
                // example, "2000-01-01 12:00:00".
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

                list = gson.fromJson(result, new TypeToken<List<Medal>>() {}.getType());


                for (Medal item : list){

                    // With vendorNo 5, only items whose record is "5" are kept and items with a
                    // null record are dropped; with 0 every item is kept.
                    if(vendorNo>0){
                        if(item.getRecord()!=null&&item.getRecord().equalsIgnoreCase(Integer.toString(vendorNo))){
                            Medallist.add(item);
                        }
                    }else{
                        Medallist.add(item);
                    }

                }

                // If filtering removes everything, the label is set but an empty adapter is still
                // attached.
                if(Medallist.size()==0){
                    tvIndex.setText(R.string.label_no_medal);
                }

                ItemAdapter adapter= new ItemAdapter();
                adapter.setMedalist(Medallist);
                gvMedalList.setAdapter(adapter);
                gvMedalList.setOnItemClickListener(listener);

                 progressBar.setVisibility(View.INVISIBLE);

            } catch (Exception e) {
                // Any parse or cast failure falls back to the same empty state as a "null" reply.
                System.out.println(e.getMessage());
                tvIndex.setText(R.string.label_no_medal);
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Posts {"accountSerialNo": id} as JSON and forwards the reply's "dataList" field as a string.
     * If the request or JSON parsing throws, the handler receives "null".
     */
    private void API_GetMedalList(final  int id)
    {
        // The network call runs off the main thread; results are handed back only through
        // mHandler_medal.
        Thread thread = new Thread(new Runnable() {
            public void run(){
                Bundle data = new Bundle();
                Map<String, Object> mapParams = new HashMap<String, Object>();
                mapParams.put("accountSerialNo", id);

                String url = getText(R.string.api_getMedalList).toString();
                // The request body is the single field accountSerialNo, for example
                // {"accountSerialNo":12}.
                String postData = new Gson().toJson(mapParams);

                try {
                    String  result = HttpUtile.getHtmlByPost(url, postData);

                    JSONObject jsonObject = new JSONObject(result);
                    String dataList="dataList";
                    result=jsonObject.getString(dataList);

                    if (result != null) {
                        data.putString("response", result);
                    }else{
                        data.putString("response", "null");
                    }

                    Message msg = new Message();
                    msg.setData(data);
                    mHandler_medal.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                    data.putString("response", "null");
                    Message msg = new Message();
                    msg.setData(data);
                    mHandler_medal.sendMessage(msg);
                }
            }
        });thread.start();
    }

    /**
     * Shows a confirm/cancel dialog; confirming saves the medal URL as the host account's image.
     */
    private void Diolgo_changeImg(final String url) {
        final Dialog dialog = new Dialog(this,R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_select_tool);

        Button btnconfirm = (Button) dialog.findViewById(R.id.button1);
        Button btncalcel=(Button)  dialog.findViewById(R.id.button2);

        TextView title=(TextView) dialog.findViewById(R.id.title);

        title.setText(R.string.show_changeimg);
        btncalcel.setText(R.string.btn_cancel);
        btnconfirm.setText(R.string.btn_confirm);

        btnconfirm.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View arg0) {

                // The server update is sent first, then the in-memory host account and its stored
                // copy are updated with the same URL.
                AccountDataService.updateAccountImage(getApplicationContext(), url, hostAccount.getSerialNo());
                hostAccount.setImage(url);
                hostAccount.syncLocAccount(hostAccount,getApplicationContext());
                dialog.cancel();

            }

        });


        btncalcel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();

            }
        });

        dialog.show();

    }
}
