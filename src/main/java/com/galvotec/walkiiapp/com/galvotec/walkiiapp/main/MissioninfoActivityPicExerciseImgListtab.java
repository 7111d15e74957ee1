/*
 * Shows a mission's exercise pictures as a three-column grid, where each tile pairs an achievement
 * image with the avatar and name of the account that posted it. The work runs in two network
 * rounds. onActivityCreated sets up the image loaders and views, then fetches the achievement list
 * on a worker thread, and that JSON reaches mHandler_. mHandler_ collects each achievement's
 * account serial number and starts a second fetch, whose result reaches accountlistdata. Only
 * after both rounds is the adapter built, from the field list and a serial-to-Account map, and the
 * host activity kept from onAttach supplies the mission info for the requests and for the detail
 * screen opened on tap.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import java.util.Map;

import org.json.JSONObject;

public class MissioninfoActivityPicExerciseImgListtab extends Fragment {
    private TextView tvIndex;
    private RecyclerView recyclerView;
    private RecyclerViewAdapter adapter;
    /**
     * Achievements parsed from the first response; the adapter and the tap handler both index into
     * this list, so its order is the grid order.
     */
    private List<Achievements> list = new ArrayList<Achievements>();
    private LineChart lineChart;
    /**
     * Maps an account serial number, as a decimal string, to its Account; filled by
     * accountlistdata and read by the adapter and the tap handler with keys built the same way.
     */
    private HashMap account_List;
    private GridView gv;
    /**
     * ImageLoader.getInstance returns the library's single shared loader, so imageLoader and
     * imageLoader2 are one object; the options passed with each display call are what tell
     * achievement pictures and avatars apart.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    ImageLoader imageLoader2 = ImageLoader.getInstance();
    DisplayImageOptions options2;

    /**
     * Host activity cast in onAttach; its myMissionInfo supplies the mission number for the
     * request and the third payload for the detail screen.
     */
    private MissioninfoActivityPicExercise main;
    /**
     * Shared by the account handler, the tap handler and GetAccount; the date pattern governs how
     * Date fields are read and written as JSON.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    // deal with user's information and achivements list
    private Handler mHandler_ = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String response = msg.getData().getString("response");
            // The worker puts the literal string "null" when the HTTP call returned nothing, so
            // this branch means no response at all.
            if (response.equalsIgnoreCase("null")) {
                tvIndex.setText(R.string.label_no_data);

            } else {
                try {
                    Gson gson = new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    List<Integer> imglist = new ArrayList<Integer>();
                    Type type = new TypeToken<List<Achievements>>() {
                    }.getType();
                    // The parsed list replaces the field so the adapter later built in
                    // accountlistdata sees these items; the local list parsed again below is used
                    // only to gather serial numbers.
                    list = gson.fromJson(response, type);
                    Type type2 = new TypeToken<List<Achievements>>() {
                    }.getType();
                    List<Achievements> list = gson.fromJson(response, type2);
                    // j counts achievements; with zero of them the no-data label is shown, yet
                    // GetAccount is still called with the empty serial list.
                    int j = 0;
                    for (Achievements ac : list) {
                        // Serial numbers are collected in list order and repeat when one account
                        // posted several pictures; all of them go out in one batch request.
                        imglist.add(ac.getId().getAccountSerialNo());
                        j++;
                    }
                    if (j == 0) {
                        tvIndex.setText(R.string.label_no_data);
                    }
                    GetAccount(imglist);
                } catch (Exception e) {
                    // Any parse failure, such as a dataList that is not a JSON array of
                    // achievements, falls back to the no-data label.
                    System.out.println(e.getMessage());
                    tvIndex.setText(R.string.label_no_data);
                }
            }
        }
    };
    /**
     * Receives the account batch from GetAccount and is where the grid is finally built, from the
     * field list filled by mHandler_ and the map built here.
     */
    private Handler accountlistdata = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String response = msg.getData().getString("response");
            // A null response is skipped without any message, leaving the grid empty.
            if (response != null) {
                try {
                    account_List = new HashMap();
                    Type type = new TypeToken<List<Account>>() {
                    }.getType();
                    List<Account> list_account = gson.fromJson(response, type);
                    for (Account ac : list_account) {
                        // The key is the serial number plus an empty string, e.g. 42 becomes "42",
                        // matching Integer.toString in onBindViewHolder and the lookup in the tap
                        // handler.
                        account_List.put(ac.getSerialNo() + "", ac);
                    }
                    adapter = new RecyclerViewAdapter(getContext(), list,
                            account_List);
                    // Three columns filled vertically; each cell's height is set in
                    // onBindViewHolder.
                    recyclerView.setLayoutManager(new StaggeredGridLayoutManager(
                            3, LinearLayoutManager.VERTICAL));
                    recyclerView.setAdapter(adapter);
                    adapter.setItemClickListener(new OnRecyclerViewClickListener() {

                        @Override
                        public void onItemClickListener(View v) {
                            // The tapped view's adapter position indexes the field list, which is
                            // the same list the adapter was built from.
                            int position = recyclerView
                                    .getChildAdapterPosition(v);
                            Achievements achievements = list.get(position);

                            // The detail screen gets three JSON strings: the achievement, its
                            // poster's Account (JSON null when the serial has no map entry) and
                            // the mission info.
                            String data = gson.toJson(achievements);
                            String data2 = gson.toJson(account_List
                                    .get(achievements.getId()
                                            .getAccountSerialNo() + ""));
                            String data3 = gson.toJson(main.myMissionInfo);
                            toDetail(data, data2, data3);

                        }

                        @Override
                        public void onItemLongClickListener(View v) {

                        }
                    });

                } catch (Exception e) {
                }
            }

        }
    };

    /**
     * Runs before onActivityCreated, so main is set by the time init sends the first request.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        main = (MissioninfoActivityPicExercise) activity;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_imglist, container, false);

    }

    /**
     * findview must run first: it configures the image loaders and looks up tvIndex and
     * recyclerView, which the handlers use once responses arrive.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findview();
        init();
    }


    private void init() {
        API_GetImgList();

    }


    /**
     * Posts missionNo with firstResult 0 and maxResult 700, so at most 700 pictures are requested,
     * then forwards the response's dataList string to mHandler_.
     */
    private void API_GetImgList() {
        // The URL is read on the calling thread, before the worker starts.
        final String url = getText(R.string.api_getPiclist).toString();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                Map<String, Object> vData = new HashMap<String, Object>();
                vData.put("missionNo", main.myMissionInfo.getMissionNo());
                vData.put("firstResult", 0);
                vData.put("maxResult", 700);

                Gson gson = new Gson();

                String postData = gson.toJson(vData);
                try {
                    String response = HttpUtile.getHtmlByPost(url, postData);
                    // A null response skips JSON parsing and the "null" sentinel is sent instead;
                    // a body without dataList throws into the catch, so no message is sent and the
                    // screen stays unchanged.
                    JSONObject jsonRootObj = response != null ? new JSONObject(response) : null;
                    String jSoneDataList = jsonRootObj != null ? jsonRootObj.getString("dataList") : null;

                    if (response != null)
                        data.putString("response", jSoneDataList);
                    else
                        data.putString("response", "null");

                    Message msg = new Message();
                    msg.setData(data);
                    mHandler_.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Sends every collected serial number as serialNoList in one POST and hands the response's
     * dataList to accountlistdata; if the request or the parse throws, nothing is sent and no grid
     * is built.
     */
    private void GetAccount(final List<Integer> list) {

        final String url = getText(R.string.api_getAccountlistby_serialno)
                .toString();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                Map<String, List<Integer>> vData = new HashMap<String, java.util.List<Integer>>();
                vData.put("serialNoList", list);
                String postData = gson.toJson(vData);
                try {
                    String response = HttpUtile.getHtmlByPost(url, postData);
                    JSONObject jsonRootObj = new JSONObject(response);
                    String jSoneDataList = jsonRootObj.getString("dataList");
                    if (response != null)
                        data.putString("response", jSoneDataList);
                    else
                        data.putString("response", null);
                    Message msg = new Message();
                    msg.setData(data);
                    accountlistdata.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        thread.start();
    }
    /**
     * Callbacks the adapter forwards taps and long presses to; in this screen only the tap does
     * anything.
     */
    public interface OnRecyclerViewClickListener {
        void onItemClickListener(View v);

        void onItemLongClickListener(View v);
    }

    /**
     * 适配器
     */
    public class RecyclerViewAdapter extends
            RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder> {
        private OnRecyclerViewClickListener listener;
        private List<Achievements> list;
        private Context context;
        private HashMap account;
        private ImageLoadingListener animateFirstListener3 = new AnimateFirstDisplayListener3();
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        /**
         * Stores references to the given list and map rather than copies.
         */
        public RecyclerViewAdapter(Context context, List list, HashMap account) {
            this.context = context;
            this.list = list;
            this.account = account;
        }

        public void setItemClickListener(OnRecyclerViewClickListener listener) {
            this.listener = listener;
        }

        // 返回子项View的ViewHolder，相当于ListView适配器中getView()方法中创建view的代码
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(
                    R.layout.item_recyclerview, null);
            MyViewHolder holder = new MyViewHolder(itemView);
            // Listeners are attached only if one was set before this holder was created; holders
            // made earlier get no click handling.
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
                        // Returning true consumes the long press so it does not also count as a
                        // click.
                        return true;
                    }
                });
            }
            return holder;
        }

        // 返回子项View，参考ListView中的返回子项view的代码
        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            Achievements data = list.get(position);
            // An achievement whose account serial has no entry in the map gets a null account. The
            // key is built as the same decimal string used when the map was filled.
            Account accountdata = (Account) this.account.get(Integer
                    .toString(data.getId().getAccountSerialNo()));

            // The achievement picture uses options, so an empty URL or a failed load shows noimg;
            // the avatar uses options2 with pic_nobody_v1, and a missing account passes a null URI
            // to get that placeholder.
            imageLoader.displayImage(data.getImageUrl(), holder.imageView,
                    options, animateFirstListener);
            imageLoader2.displayImage(accountdata != null ? accountdata.getImage() : null, holder.pic,
                    options2, animateFirstListener3);
            if (accountdata != null && accountdata.getName() != null)
                holder.name.setText(accountdata.getName());
            else
                holder.name.setText("...");

            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay()
                    .getMetrics(dm);
            // Each image is as tall as a third of the screen width, e.g. 1080 px gives 360 px,
            // which makes square cells for the three columns; all three column branches below set
            // this same height.
            int square = dm.widthPixels / 3;
            int temp = position % 3;
            if (temp == 0) {
                holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, square));
            } else if (temp == 1) {
                holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, square));
            } else {
                holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, square));
            }

        }

        @Override
        // 子项个数，相当于ListView适配器中getCount()方法返回的值
        public int getItemCount() {
            return list.size();
        }

        /**
         * Holds the achievement image, the poster's avatar and the poster's name, looked up once
         * per inflated item.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;
            private ImageView pic;
            private TextView name;

            public MyViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.imageView1);
                pic = (ImageView) itemView.findViewById(R.id.pic);
                name = (TextView) itemView.findViewById(R.id.name);

            }
        }
    }

    /**
     * Bundles the three JSON strings under data, data2 and data3 and opens
     * MissioninfoActivityPicDetail with them.
     */
    private void toDetail(String data, String data2, String data3) {
        Intent intent_detailActivity = new Intent();
        Bundle bd = new Bundle();
        bd.putString("data", data);
        bd.putString("data2", data2);
        bd.putString("data3", data3);
        intent_detailActivity.putExtras(bd);
        intent_detailActivity.setClass(this.getActivity(), MissioninfoActivityPicDetail.class);
        startActivity(intent_detailActivity);
    }
    private void findview() {
        // Both option sets cache in memory and on disk, decode as RGB_565 and scale down by an
        // integer sample size; they differ only in the placeholder shown for an empty URI or a
        // failed load.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.noimg)
                .showImageOnFail(R.drawable.noimg).bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory()
                .cacheOnDisc().build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getActivity()).defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO).build();
        imageLoader.init(config);

        options2 = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.pic_nobody_v1)
                .showImageOnFail(R.drawable.pic_nobody_v1).bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory()
                .cacheOnDisc().build();
        ImageLoaderConfiguration config2 = new ImageLoaderConfiguration.Builder(
                getActivity()).defaultDisplayImageOptions(options2)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO).build();

        imageLoader2.init(config);
        // getView returns the inflated layout here because onCreateView has already returned by
        // the time onActivityCreated runs.
        tvIndex = (TextView) getView().findViewById(R.id.tvIndex);
        recyclerView = (RecyclerView) getView().findViewById(
                R.id.recyclerView);
        gv = (GridView) getView().findViewById(R.id.gv);
    }


}
