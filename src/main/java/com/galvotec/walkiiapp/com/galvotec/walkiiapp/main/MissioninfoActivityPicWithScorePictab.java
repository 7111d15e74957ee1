/*
 * Shows a mission's submitted pictures as a three-column staggered grid, each with its poster's
 * avatar and name. onActivityCreated runs findview, which sets up the image loaders and finds the
 * views, and then init, which starts API_GetImgList on a worker thread. mHandler_ parses the
 * picture list into the list field and gathers the poster serial numbers, then calls GetAccount.
 * accountlistdata maps the returned accounts by serial number and attaches the adapter. A tap
 * opens MissioninfoActivityPicDetail with the picture, its account and the mission as JSON
 * strings.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener3;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissioninfoActivityPicWithScorePictab extends Fragment {


    private RecyclerView recyclerView;
    private RecyclerViewAdapter adapter;
    private GridView gv;
    private TextView tvIndex;
    private HashMap account_List;
    private List<Achievements> list= new ArrayList<>();

    /*圖片*/
    DisplayImageOptions options;
    /**
     * Set in onAttach by a cast, so this fragment must be hosted by
     * MissioninfoActivityPicWithScore; it supplies myMissionInfo to the worker thread.
     */
    private MissioninfoActivityPicWithScore main;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        main =  (MissioninfoActivityPicWithScore)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tab_imglist, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // findview must run first, because the handlers that init leads to write into tvIndex and
        // recyclerView; getView is available here because onCreateView has already returned.
        findview();
        init();
    }

    private void init(){
        API_GetImgList();
    }

    private void API_GetImgList(){
        /*執行緒*/
        final String URI = getText(R.string.api_getPiclist).toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                HashMap map = new HashMap();
                map.put("missionNo",main.myMissionInfo.getMissionNo());
                map.put("firstResult",0);
                // Asks for up to 500 pictures, starting at index 0.
                map.put("maxResult", 500);
                String jsonPostData = new Gson().toJson(map);
                String response;
                try {
                    response = HttpUtile.getHtmlByPost(URI, jsonPostData);
                    // A null response is turned into the text "null" so the handler shows the
                    // no-data label.
                    if (response != null)
                    {
                        JSONObject jsonObject = new JSONObject(response);
                        // The dataList is passed on as raw JSON text; a JSON null field arrives as
                        // the text "null".
                        bundle.putString("response",jsonObject.getString("dataList"));
                    }
                    else
                    {
                        bundle.putString("response","null");
                    }
                    Message msg = new Message();
                    msg.setData(bundle);
                    // A message is sent only when no exception was thrown. After a parse failure
                    // tvIndex keeps its initial text.
                    mHandler_.sendMessage(msg);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private Handler mHandler_ = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String data = msg.getData().getString("response");
            // Covers both a null HTTP response and a null dataList.
            if (data.equalsIgnoreCase("null"))
            {
                tvIndex.setText(R.string.label_no_data);
            }
            else
            {
                int size = 0;
                try {
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    List<Integer> S = new ArrayList<>();
                    TypeToken<List<Achievements>> Type = new TypeToken<List<Achievements>>() {};
                    // Replaces the fragment-level list, which the adapter built later in
                    // accountlistdata uses.
                    list = gson.fromJson(data,Type.getType());
                    for(Achievements account : (List<Achievements>) gson.fromJson(data,Type.getType())){
                        // Serial numbers are collected in list order, with duplicates kept when
                        // one account posted several pictures.
                        S.add(account.getId().getAccountSerialNo());
                        size++;
                    }
                    // An empty list shows the no-data label, but GetAccount is still called with
                    // an empty list.
                    if (size == 0)
                    {
                        tvIndex.setText(R.string.label_no_data);
                    }
                    GetAccount(S);
                }catch (Exception e){
                    System.out.println(e.getMessage());
                    tvIndex.setText(R.string.label_no_data);
                }
            }
        }
    };

    /**
     * Posts {"serialNoList": [...]} to the api_getAccountlistby_serialno URL and hands the raw
     * dataList to accountlistdata.
     */
    private void GetAccount(final List<Integer> list) {
        /*執行緒*/
        final String URI = getText(R.string.api_getAccountlistby_serialno).toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                HashMap map = new HashMap();
                map.put("serialNoList",list);
                String jsonPostData = gson.toJson(map);
                String response;
                try {
                    response = HttpUtile.getHtmlByPost(URI, jsonPostData);
                    if (response != null)
                    {
                        JSONObject jsonObject = new JSONObject(response);
                        Log.d("DDW",jsonObject.getString("dataList"));
                        bundle.putString("response",jsonObject.getString("dataList"));
                    }
                    else
                    {
                        // A null response reaches accountlistdata as null, and that handler then
                        // builds no adapter.
                        bundle.putString("response",null);
                    }
                    Message msg = new Message();
                    msg.setData(bundle);
                    accountlistdata.sendMessage(msg);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    DisplayImageOptions options2;
    private void findview(){

        // Picture options: noimg stands in for an empty or failed URL, RGB_565 uses 2 bytes per
        // pixel, and IN_SAMPLE_INT downsamples by an integer factor; results are cached in memory
        // and on disk.
        options  = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.noimg)
                .showImageOnFail(R.drawable.noimg)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory()
                .cacheOnDisc()
                .build();

        // Weak references let cached bitmaps be reclaimed under memory pressure, and loads run in
        // FIFO order.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();
        imageLoader.init(config);


        // Avatar options: pic_nobody_v1 stands in when an account has no image or its image fails
        // to load.
        options2  = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.pic_nobody_v1)
                .showImageOnFail(R.drawable.pic_nobody_v1)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory()
                .cacheOnDisc()
                .build();

        ImageLoaderConfiguration config2 = new ImageLoaderConfiguration.Builder(getActivity())
                .defaultDisplayImageOptions(options2)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();
        imageLoader2.init(config);
        tvIndex = (TextView)getView().findViewById(R.id.tvIndex);
        recyclerView = (RecyclerView)getView().findViewById(R.id.recyclerView);
        gv = (GridView)getView().findViewById(R.id.gv);
    }

    /**
     * The detail activity receives three JSON strings, under "data" (the picture), "data2" (the
     * account) and "data3" (the mission).
     */
    private void toDetail(String data,String data2,String mData) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data",data);
        bundle.putString("data2",data2);
        bundle.putString("data3",mData);

        intent.putExtras(bundle);
        intent.setClass(getActivity(), MissioninfoActivityPicDetail.class);
        startActivity(intent);
    }

    /*圖片*/
    ImageLoader imageLoader = ImageLoader.getInstance();
    ImageLoader imageLoader2 = ImageLoader.getInstance();

    /**
     * Binds each Achievements entry to a grid cell, looking up its poster in the account map.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder> {

        private Context context;
        private OnRecyclerViewClickListener listener;
        private List<Achievements> list ;
        /**
         * Keys are account serial numbers written as decimal strings.
         */
        private HashMap account;
        private ImageLoadingListener animateFirstListener3 = new AnimateFirstDisplayListener3();
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
        public RecyclerViewAdapter(Context context, List list, HashMap account) {
            this.context = context;
            this.list = list;
            this.account = account;
        }

        public void setItemClickListener(OnRecyclerViewClickListener listener) {
            this.listener = listener;
        }

        @Override
        public MyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_recyclerview, null);
            final MyViewHolder myViewHolder = new MyViewHolder(itemView);
            // Click handling is attached only to holders created after setItemClickListener; the
            // listener is set right after setAdapter, on the same thread, so it is in place before
            // the first layout pass creates holders.
            if (listener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClickListener(v);
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        listener.onItemLongClickListener(v);
                        // Returning true consumes the long press, so a plain click does not fire
                        // as well.
                        return true;
                    }
                });
            }
            return myViewHolder;
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {

            final Achievements achievements = list.get(position);
            // The key Integer.toString(serial) matches the serialNo + "" keys built in
            // accountlistdata; the lookup gives null when the account was not returned.
            final Account account = (Account) this.account.get(Integer.toString(achievements.getId().getAccountSerialNo()));
            imageLoader.displayImage(achievements.getImageUrl(), holder.imageView, options,animateFirstListener);
            // A null URI for an unknown account makes the loader show the pic_nobody_v1
            // placeholder.
            imageLoader.displayImage(account != null ? account.getImage() : null, holder.pic, options2,animateFirstListener3);
            if (account != null && account.getName() != null)
            {
                holder.name.setText(account.getName());
            }
            else
            {
                holder.name.setText("...");
            }
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The base height is a third of the screen width; for example, 1080 px gives 360 px,
            // and position % 3 == 1 gets 370 px.
            int mHeight = dm.widthPixels / 3;
            int result = position % 3;

            // 每三格中的第二格較高，形成交錯排列
            if (result == 0){
                holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,mHeight));
            }else if (result == 1) {
                holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,mHeight+10));
            }else {
                holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,mHeight));
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Holds a cell's picture, the poster's avatar (pic) and the poster's name.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;
            private ImageView pic;
            private TextView name;
            public MyViewHolder(View view) {
                super(view);
                imageView = (ImageView) view.findViewById(R.id.imageView1);
                pic = (ImageView) view.findViewById(R.id.pic);
                name = (TextView) view.findViewById(R.id.name);
            }
        }
    }

    /**
     * Hands callbacks the clicked item view; the receiver resolves its adapter position.
     */
    public interface OnRecyclerViewClickListener {
        void onItemClickListener(View view);
        void onItemLongClickListener(View view);
    }

    /**
     * Runs on the main thread; it turns the account list into a map and attaches the adapter and
     * the click handler.
     */
    private Handler accountlistdata = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String data = msg.getData().getString("response");
            if (data != null) {
                try {
                    account_List = new HashMap();
                    List<Account> accounts = gson.fromJson(data, new TypeToken<List<Account>>() {
                    }.getType());
                    for (Account account : accounts) {
                        // A duplicate serial number overwrites the earlier entry, so the map keeps
                        // one account per number.
                        account_List.put(account.getSerialNo() + "", account);
                    }
                    adapter = new RecyclerViewAdapter(getContext(), list, account_List);
                    // Three vertical columns; the per-position heights set in onBindViewHolder
                    // give the staggered look.
                    recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
                    recyclerView.setAdapter(adapter);
                    adapter.setItemClickListener(new OnRecyclerViewClickListener() {
                        @Override
                        public void onItemClickListener(View view) {
                            int position = recyclerView.getChildAdapterPosition(view);
                            final Achievements achievementList = list.get(position);
                            // If the account is missing from the map, Gson serialises null, so
                            // "data2" holds the text "null".
                            toDetail(gson.toJson(achievementList),gson.toJson(account_List.get(Integer.toString(achievementList.getId().getAccountSerialNo()))),gson.toJson(main.myMissionInfo));
                        }
                        @Override
                        public void onItemLongClickListener(View view) {

                        }
                    });
                } catch (Exception e) {

                }
            }
        }
    };


}
