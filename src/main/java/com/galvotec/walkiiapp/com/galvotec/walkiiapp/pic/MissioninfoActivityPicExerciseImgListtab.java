/*
 * Shows the pictures submitted for the host activity's current mission as a three-column grid,
 * each cell with the picture, its uploader's avatar and name, and opens a detail screen when a
 * cell is tapped. Loading runs in two chained network steps. A worker thread fetches the picture
 * list and posts it to mHandler_, which parses it into the list field and starts a second worker
 * to fetch the accounts for the collected serial numbers. That reply goes to accountlistdata,
 * which keys the accounts by serial number and only then builds the adapter, so the grid stays
 * empty until both requests succeed.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.pic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.github.mikephil.charting.charts.LineChart;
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

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissioninfoActivityPicExerciseImgListtab extends Fragment {

    /**
     * Host activity, cast in onAttach. Its myMissionInfo supplies the mission number for the
     * picture request and is passed on to the detail screen. Attaching this fragment to any other
     * activity type throws ClassCastException.
     */
    private MissioninfoActivityPicExercise main;
    /**
     * Pictures to show. It is replaced when the list reply is parsed, and the click handler reads
     * it to map a tapped position back to its item.
     */
    private List<Achievements> list=new ArrayList<Achievements>();
    private TextView tvIndex;
    private GridView gv;
    private RecyclerView recyclerView;
    private RecyclerViewAdapter adapter;
    /**
     * Both fields get the same ImageLoader singleton, so they share one configuration.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    ImageLoader imageLoader2 = ImageLoader.getInstance();
    DisplayImageOptions options;
    DisplayImageOptions options2;
    /**
     * This date format is used both to parse account replies and to serialize items for the detail
     * screen, so dates keep the same text form in both directions.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private LineChart lineChart;
    /**
     * Accounts keyed by serial number as decimal text. Lookups use Integer.toString of the serial
     * so the keys match.
     */
    private HashMap account_List;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        main=(MissioninfoActivityPicExercise)activity;

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_imglist, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // findview runs first because it builds the display options the adapter binds with and
        // finds tvIndex and recyclerView, which both handlers use.
        findview();
        init();
    }

    private void init() {
        API_GetImgList();
    }


    private void API_GetImgList() {
        // The URL is read here on the calling thread, where the fragment is attached and getText
        // can reach resources. The worker only captures the resulting string.
        final String url = getText(R.string.api_getPiclist).toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                HashMap hash = new HashMap();
                hash.put("missionNo",main.myMissionInfo.getMissionNo());
                // Asks for up to 700 pictures starting at offset 0 in a single call. There is no
                // paging, so pictures beyond that count are not fetched.
                hash.put("firstResult",0);
                hash.put("maxResult",700);
                String jsondata = new Gson().toJson(hash);
                try {
                    String mStr = HttpUtile.getHtmlByPost(url,jsondata);
                    // A null reply becomes the literal text "null", which mHandler_ treats as no
                    // data. A reply without dataList throws and, like a network error, is only
                    // logged. In that case no message is sent and the screen stays as it was.
                    if(mStr!=null){
                        String response = new JSONObject(mStr).getString("dataList");
                        data.putString("response",response);
                    }
                    else{
                        data.putString("response","null");
                    }
                    final Message msg = new Message();
                    msg.setData(data);
                    // Hands the JSON array text to mHandler_ so parsing and view updates happen on
                    // the handler's thread, not on this worker.
                    mHandler_.sendMessage(msg);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }

   /**
    * Second stage: receives the uploaders' accounts and builds the grid. The no-argument Handler
    * binds to the looper of the thread that creates the fragment, so this runs there and may touch
    * views.
    */
   private Handler accountlistdata= new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            String succeeddata = b.getString("response");
            if(succeeddata!=null) {
                try {
                    // A fresh map is built for each reply, so accounts from an earlier reply do
                    // not linger.
                    account_List = new HashMap();
                    List<Account> account = gson.fromJson(succeeddata, new TypeToken<List<Account>>() {
                    }.getType());
                    for(Account a: account){
                        account_List.put(a.getSerialNo()+"",a);
                    }

                    // The adapter is given the list parsed by mHandler_. That stage always
                    // finishes first, because it is what starts the account request.
                    adapter = new RecyclerViewAdapter(getContext(), list,account_List);
                    // Three vertical columns. The cell heights are set in onBindViewHolder.
                    recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, OrientationHelper.VERTICAL));

                    recyclerView.setAdapter(adapter);
                    // The listener is set right after setAdapter in the same message, before the
                    // layout pass creates holders. This ordering matters because
                    // onCreateViewHolder wires clicks only when a listener is already present.
                    adapter.setItemClickListener(new OnRecyclerViewClickListener() {
                        @Override
                        public void onItemClickListener(View view) {

                            // Maps the tapped item view back to its adapter position, which
                            // indexes the same list the adapter shows.
                            int pos = recyclerView.getChildAdapterPosition(view);
                            Achievements item = list.get(pos);
                            Account itemaccount=(Account)account_List.get(Integer.toString(item.getId().getAccountSerialNo()));
                            // If the uploader is missing from the map, the account is null, and
                            // Gson writes it as the text null.
                            toDetail( gson.toJson(item),gson.toJson(itemaccount),gson.toJson(main.myMissionInfo));

                        }

                        @Override
                        public void onItemLongClickListener(View view) {

                        }
                    });
                } catch( Exception e ){
                }





            }

        }
    };

    /**
     * First stage: parses the picture array and collects each picture's account serial number for
     * the account request.
     */
    private Handler mHandler_ = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            String succeeddata = b.getString("response");
            // Matches the "null" marker set by the worker. In that case no account request is
            // made.
            if(succeeddata.equalsIgnoreCase("null")) {
                tvIndex.setText(R.string.label_no_data);
                return;
            }

            try {

                int count=0;
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                List<Integer> itemlist = new ArrayList<>();
                Type listType = new TypeToken<List<Achievements>>() {}.getType();
                // The reply is parsed twice: once into the field the adapter later uses, and once
                // to walk the serial numbers. One serial is added per picture, so an uploader with
                // three pictures is sent three times.
                list = gson.fromJson(succeeddata, listType);

                List<Achievements> result =gson.fromJson(succeeddata, listType);
                for(Achievements item: result){
                    itemlist.add(item.getId().getAccountSerialNo());
                    count++;
                }
                // An empty array shows the no-data label but still requests accounts, with an
                // empty serial list.
                if(count==0)
                    tvIndex.setText(R.string.label_no_data);

                GetAccount(itemlist);
            } catch( Exception e ){
                // A malformed picture array is printed and shown as no data, and no account
                // request follows.
                System.out.println(e.getMessage());
                tvIndex.setText(R.string.label_no_data);
            }




        }
    };

    /**
     * Fills each cell from the picture at its position, looking up the uploader in the account map
     * by serial number.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder> {

        private HashMap account;
        private List<Achievements> list;
        private Context context;
        private OnRecyclerViewClickListener listener;
        private ImageLoadingListener animateFirstListener3 = new AnimateFirstDisplayListener3();
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        class MyViewHolder extends RecyclerView.ViewHolder {

            private ImageView pic;
            private TextView name;
            private ImageView imageView;

            public MyViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.imageView1);
                pic = (ImageView) itemView.findViewById(R.id.pic);
                name=(TextView)itemView.findViewById(R.id.name);
            }
        }

        public RecyclerViewAdapter(Context context, List list,HashMap hash) {
            this.context = context;
            // Stores the given list and map themselves, so getItemCount follows the list passed
            // here.
            this.list = list;
            this.account=hash;
        }

        public void setItemClickListener(OnRecyclerViewClickListener listener) {
            this.listener = listener;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            //将item中的布局文件转化成view对象
            View view = LayoutInflater.from(context).inflate(R.layout.item_recyclerview, null);
            // The item is inflated without a parent, so the layout_ attributes on its root are not
            // applied. The picture height is set in code in onBindViewHolder.
            MyViewHolder holder = new MyViewHolder(view);
            if (listener != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClickListener(v);
                    }
                });

                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        listener.onItemLongClickListener(v);
                        // Returning true consumes the long press, so a click is not also
                        // delivered.
                        return true;
                    }
                });
            }
            return holder;
        }

        /**
         * A picture whose account serial number is missing from the account map gets the empty
         * avatar. The name falls back to "..." when the account is missing or has no name.
         */
        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            Achievements photo = list.get(position);
            Account account_data=(Account)account.get(Integer.toString(photo.getId().getAccountSerialNo()));
            //设置图片资源
            imageLoader.displayImage(photo.getImageUrl(), holder.imageView, options,animateFirstListener);
            imageLoader.displayImage(account_data!=null ? account_data.getImage() : null, holder.pic, options2,animateFirstListener3);
            if(account_data!=null && account_data.getName()!=null)
                holder.name.setText(account_data.getName());
            else
                holder.name.setText("...");
            //获取屏幕的宽高：
            DisplayMetrics metric = new DisplayMetrics();
            // The screen width is read on every bind. With a width of 1080 px, each picture is
            // 1080/3 = 360 px tall. Integer division drops the remainder, so 1081 px also gives
            // 360.
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
            int picHeight =0;
            int screenWidth = metric.widthPixels; // 屏幕宽度（像素）
            picHeight =screenWidth/3; //计算每张图片的高度，高度是屏幕宽度的1/3

            // All three column branches set the same full-width, one-third-screen-height params.
            if (position%3 == 0){   //第一列（左侧靠边的列）
                holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, picHeight));
            }else if (position%3 == 1){   //中间列
                holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, picHeight));
            }else{  //第三列（最右测靠边列）
                holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,picHeight));
            }

        }

        //返回总的条目数量
        @Override
        public int getItemCount() {
            return list.size();
        }
    }

    /**
     * 每项的点击与长按监听回调
     */
    public interface OnRecyclerViewClickListener{

        /**
         * The callback receives the item view rather than its position, so the receiver resolves
         * the position through the RecyclerView.
         */
        void onItemClickListener(View view);

        void onItemLongClickListener(View view);
    }

    /**
     * Posts the collected serial numbers to the account endpoint on a worker thread and forwards
     * the dataList text to accountlistdata.
     */
    private void GetAccount(final List<Integer> list) {

        final String url = getText(R.string.api_getAccountlistby_serialno).toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                HashMap hash = new HashMap();
                hash.put("serialNoList",list);
                String jsondata = gson.toJson(hash);
                try {
                    String a = HttpUtile.getHtmlByPost(url,jsondata);
                    String response = new JSONObject(a).getString("dataList");
                    if(a!=null){
                        data.putString("response",response);
                    }
                    else{
                        data.putString("response",null);
                    }
                    final Message msg = new Message();
                    msg.setData(data);
                    accountlistdata.sendMessage(msg);
                }
                catch (Exception e)
                {
                    // Any failure here, including a reply that cannot be parsed, is only logged.
                    // accountlistdata is then never called, and the grid stays empty.
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Passes the picture, its account and the mission as JSON strings under data, data2 and data3
     * to MissioninfoActivityPicDetail, which must read the same keys.
     */
    private void toDetail(String itemachieve,String itemaccount,String mission) {

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data",itemachieve);
        bundle.putString("data2",itemaccount);
        bundle.putString("data3",mission);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), MissioninfoActivityPicDetail.class);
        startActivity(intent);

    }

    private void findview() {
        // Thumbnails decode as RGB_565 (2 bytes per pixel) with an integer downsampling factor and
        // are cached in memory and on disk. The noimg drawable stands in for empty or failed URLs.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.noimg)
                .showImageOnFail(R.drawable.noimg)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory()
                .cacheOnDisc()
                .build();
        ImageLoaderConfiguration imageLoaderConfiguration2 = new ImageLoaderConfiguration.Builder(getActivity()).defaultDisplayImageOptions(options).memoryCache(new WeakMemoryCache()).tasksProcessingOrder(QueueProcessingType.FIFO).build();
        // The loader's default options are the thumbnail ones. Avatar calls pass options2
        // explicitly, so the pic_nobody_v1 placeholder still applies to them.
        imageLoader.init(imageLoaderConfiguration2);

        options2 = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.pic_nobody_v1)
                .showImageOnFail(R.drawable.pic_nobody_v1)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory()
                .cacheOnDisc().build();
        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(getActivity()).defaultDisplayImageOptions(options2).memoryCache(new WeakMemoryCache()).tasksProcessingOrder(QueueProcessingType.FIFO).build();

        imageLoader2.init(imageLoaderConfiguration2);
        // getView is non-null here because onActivityCreated runs after onCreateView has returned
        // the inflated layout.
        tvIndex=(TextView)getView().findViewById(R.id.tvIndex);
        recyclerView=(RecyclerView)getView().findViewById(R.id.recyclerView);
        gv=(GridView)getView().findViewById(R.id.gv);
    }
}
