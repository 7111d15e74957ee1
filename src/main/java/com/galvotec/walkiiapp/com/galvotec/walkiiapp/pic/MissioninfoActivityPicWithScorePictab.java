/*
 * Shows a mission's achievement images in a three-column staggered grid, each with the submitter's
 * avatar and name, and opens a detail screen on tap. After the host activity attaches,
 * onActivityCreated calls findview to set up the image loader and views, then init posts the
 * mission's picture-list request on a worker thread. mHandler_ parses the reply into the shared
 * list and collects each entry's account serial for a second request in GetAccount.
 * accountlistdata then builds a serial-to-Account map and the adapter, and each callback shows the
 * no-data label on any failure.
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

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MissioninfoActivityPicWithScorePictab extends Fragment {
    /**
     * Set in onAttach; the cast means the host activity must be a MissioninfoActivityPicWithScore,
     * and its myMissionInfo supplies the mission number and the detail screen's mission JSON.
     */
    private MissioninfoActivityPicWithScore main;
    private RecyclerViewAdapter adapter;
    /**
     * Keys are account serial numbers as decimal strings, values are Account objects; rebuilt on
     * each account response.
     */
    private HashMap account_List;
    private RecyclerView recyclerView;
    private TextView tvIndex;
    /**
     * Replaced by the parsed list in mHandler_; the adapter holds this same object, so click
     * positions index it directly.
     */
    private List<Achievements> list = new ArrayList<Achievements>();
    private GridView gv;

    DisplayImageOptions options;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host activity of another type makes this cast throw while the fragment attaches.
        main = (MissioninfoActivityPicWithScore) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.tab_imglist, container, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // findview runs first so tvIndex, recyclerView and the image loader exist before any
        // response handler or adapter touches them.
        findview();
        init();
    }

    private void init() {
        API_GetImgList();
    }

    private void API_GetImgList() {
        // The URL is read on the calling thread, before the worker starts.
        final String url = getText(R.string.api_getPiclist).toString();
        new Thread(new Runnable() {
            public void run() {
                String response = null;
                JSONObject data;

                Bundle data_response = new Bundle();
                Map parameters = new HashMap();
                // Requests at most 500 items starting at offset 0; entries beyond that are never
                // fetched.
                parameters.put("missionNo", main.myMissionInfo.getMissionNo());
                parameters.put("firstResult", 0);
                parameters.put("maxResult", 500);
                String jsonRequest = new Gson().toJson(parameters);

                try {

                    // A null response or any exception below sends the literal string "null",
                    // which mHandler_ treats as no data, so the UI always receives exactly one
                    // message.
                    response = HttpUtile.getHtmlByPost(url, jsonRequest);
                    if (response != null) {
                        data = new JSONObject(response);
                        data_response.putString("response", data.getString("dataList"));
                    } else {
                        data_response.putString("response",
                                "null");
                    }
                    Message msg = new Message();
                    msg.setData(data_response);
                    mHandler_.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                    data_response.putString("response", "null");
                    Message msg = new Message();
                    msg.setData(data_response);
                    mHandler_.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Shared by accountlistdata, GetAccount and the click handler; it serializes and parses dates
     * as "yyyy-MM-dd HH:mm:ss".
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    /**
     * Created with the no-argument Handler constructor, so messages run on the thread that
     * constructed the fragment, not on the worker.
     */
    private Handler mHandler_ = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String response = msg.getData().getString("response");
            // The check ignores case, so "NULL" from the worker also counts as no data.
            if (response.equalsIgnoreCase("null")) {
                tvIndex.setText(R.string.label_no_data);
            } else {
                try {
                    Gson gson = new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    int count = 0;
                    List<Integer> accountsn = new ArrayList<Integer>();
                    Type collectionType = new TypeToken<List<Achievements>>() {
                    }.getType();
                    // The response is parsed twice: this result feeds the adapter and click
                    // handler, and the loop's copy only supplies serials, so count ends equal to
                    // the list size.
                    list = gson.fromJson(response, collectionType);
                    for (Achievements s : (List<Achievements>) gson.fromJson(
                            response, collectionType)) {
                        // Serials keep order and duplicates, e.g. three images by accounts 7, 7
                        // and 9 give accountsn [7, 7, 9] and count 3.
                        accountsn.add(s.getId().getAccountSerialNo());
                        count = count + 1;
                    }
                    // An empty list shows the no-data label but still falls through to GetAccount
                    // with an empty serial list.
                    if (count == 0) {
                        tvIndex.setText(R.string.label_no_data);
                    }
                    GetAccount(accountsn);

                } catch (Exception e) {
                    // A parse failure leaves whatever list already holds and stops the chain
                    // before the account request.
                    System.out.println(e.getMessage());
                    tvIndex.setText(R.string.label_no_data);

                }

            }

        }
    };
    private Handler accountlistdata = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String response = msg.getData().getString("response");
            // Null when the account request returned nothing or threw, since an empty message
            // carries no response key.
            if (response != null) {
                try {
                    List<Account> gr = new ArrayList<Account>();
                    Type collectionType = new TypeToken<List<Account>>() {
                    }.getType();
                    // Duplicate serials in the reply overwrite earlier entries, so the last
                    // Account for a serial wins.
                    account_List = new HashMap();
                    for (Account s : gr = gson.fromJson(response,
                            collectionType)) {
                        account_List.put("" + s.getSerialNo(), s);
                    }
                    adapter = new RecyclerViewAdapter(getContext(), list,
                            account_List);
                    // Three vertical columns; each cell's image height is set in onBindViewHolder.
                    recyclerView
                            .setLayoutManager(new StaggeredGridLayoutManager(3,
                                    StaggeredGridLayoutManager.VERTICAL));
                    recyclerView.setAdapter(adapter);
                    // Click handlers are wired in onCreateViewHolder only when a listener is
                    // already set, so holders created before this call stay unclickable.
                    adapter.setItemClickListener(new OnRecyclerViewClickListener() {
                        @Override
                        public void onItemLongClickListener(View view) {

                        }

                        @Override
                        public void onItemClickListener(View view) {
                            // Maps the tapped item view back to its adapter position, which
                            // indexes the same list the adapter binds from.
                            int itemPosition = recyclerView
                                    .getChildAdapterPosition(view);
                            Achievements a = list.get(itemPosition);
                            // Looks up the key the same way the map was filled, as the serial's
                            // decimal string; a missing serial yields null, serialized as JSON
                            // null.
                            Account aaa = (Account) account_List.get(Integer
                                    .toString(a.getId().getAccountSerialNo()));
                            toDetail(gson.toJson(a), gson.toJson(aaa),gson.toJson(main.myMissionInfo));
                        }

                    });

                } catch (Exception e) {
                    tvIndex.setText(R.string.label_no_data);
                }
            } else {
                tvIndex.setText(R.string.label_no_data);
            }
        }
    };

    /**
     * The parameter shadows the list field; it holds account serials, not achievements.
     */
    private void GetAccount(final List<Integer> list) {
        new Thread(new Runnable() {
            public void run() {
                String response = null;
                JSONObject data;

                Bundle data_response = new Bundle();
                Map parameters = new HashMap();
                parameters.put("serialNoList", list);
                // Sends the serials as {"serialNoList": [...]} using the shared gson.
                String jsonRequest = gson.toJson(parameters);
                try {
                    String url = getText(R.string.api_getAccountlistby_serialno)
                            .toString();

                    response = HttpUtile.getHtmlByPost(url, jsonRequest);

                    if (response != null) {
                        data = new JSONObject(response);
                        data_response.putString("response", data.getString("dataList"));
                    } else {
                        // A null response makes accountlistdata skip building the grid and show the
                        // no-data text.
                        data_response.putString("response", null);
                    }
                    Message msg = new Message();
                    msg.setData(data_response);
                    accountlistdata.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                    // Message.getData lazily creates an empty Bundle, so getString returns null
                    // and accountlistdata shows the no-data label.
                    accountlistdata.sendMessage(new Message());
                }
            }
        }).start();
    }

    /**
     * Extras "data", "data2" and "data3" carry the achievement, account and mission JSON in that
     * order.
     */
    private void toDetail(String position,String account,String mission) {

        Intent intent = new Intent();
        Bundle data = new Bundle();
        data.putString("data", position);
        data.putString("data2", account);
        data.putString("data3", mission);
        intent.putExtras(data);
        intent.setClass(getActivity(),
                MissioninfoActivityPicDetail.class);
        startActivity(intent);

    }

    DisplayImageOptions options2;

    ImageLoader imageLoader = ImageLoader.getInstance();
    ImageLoader imageLoader2 = ImageLoader.getInstance();

    private void findview() {
        // Options for the achievement image: the noimg drawable for empty or failed loads, RGB_565
        // bitmaps downsampled by an integer factor, cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.noimg)
                .showImageOnFail(R.drawable.noimg)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory()
                .cacheOnDisc().build();

        // A weak-reference memory cache lets the garbage collector drop cached bitmaps under
        // pressure; FIFO loads images in request order.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getActivity()).defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO).build();
        imageLoader.init(config);

        // Pic
        options2 = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.pic_nobody_v1)
                .showImageOnFail(R.drawable.pic_nobody_v1)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory()
                .cacheOnDisc().build();

        new ImageLoaderConfiguration.Builder(
                getActivity()).defaultDisplayImageOptions(options2)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO).build();
        imageLoader2.init(config);

        // These lookups need getView(), so findview can only run after onCreateView has returned
        // the layout.
        tvIndex = (TextView) getView().findViewById(R.id.tvIndex);

        recyclerView = (RecyclerView) getView()
                .findViewById(R.id.recyclerView);
        gv = (GridView) getView().findViewById(R.id.gv);
    }

    /**
     * Binds the fragment's achievement list and account map to grid cells; it reads the outer
     * fragment's image loaders and options.
     */
    public class RecyclerViewAdapter extends
            RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder> {
        private List<Achievements> list;
        private Context context;
        private HashMap account;
        /**
         * The first listener animates avatars, the second animates achievement images.
         */
        private ImageLoadingListener animateFirstListener3 = new AnimateFirstDisplayListener3();
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        public RecyclerViewAdapter(Context context, List<Achievements> list,
                HashMap account) {
            this.context = context;
            this.list = list;
            this.account = account;
        }

        private OnRecyclerViewClickListener listener;

        public void setItemClickListener(OnRecyclerViewClickListener listener) {
            this.listener = listener;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            View v = LayoutInflater.from(context).inflate(
                    R.layout.item_recyclerview, null);
            MyViewHolder holder = new MyViewHolder(v);
            if (listener != null) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemClickListener(view);
                    }
                });
                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        listener.onItemLongClickListener(view);
                        // Returning true consumes the long press, so no click fires after it.
                        return true;
                    }
                });
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            Achievements a = list.get(position);
            // An account serial missing from the map leaves aaa null, which shows the empty avatar
            // and "...".
            Account aaa = (Account) account.get(Integer
                    .toString(a.getId().getAccountSerialNo()));
            imageLoader.displayImage(a.getImageUrl(), holder.imageView,
                    options, animateFirstListener);
            // options2 is passed on every avatar call, so avatars get the pic_nobody_v1
            // placeholder whatever defaults the loader was initialized with; a null URL also takes
            // that placeholder.
            imageLoader.displayImage(aaa != null ? aaa.getImage() : null, holder.pic,
                    options2, animateFirstListener3);
            if (aaa != null && aaa.getName() != null) {
                holder.name.setText(aaa.getName());
            } else {
                holder.name.setText("...");
            }

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay()
                    .getMetrics(metrics);
            // Integer division gives each image a height of a third of the screen width, e.g. a
            // 1080-pixel-wide display gives 360-pixel-high images.
            int screenWidth = metrics.widthPixels / 3;
            // All three branches set the same height, so every cell's image has that height
            // whatever its column.
            if (position % 3 == 0) {
                LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, screenWidth);
                holder.imageView.setLayoutParams(para);
            } else if (position % 3 == 1) {
                LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, screenWidth);
                holder.imageView.setLayoutParams(para);
            } else {
                LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, screenWidth);
                holder.imageView.setLayoutParams(para);
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            /**
             * imageView holds the achievement image and pic the submitter's avatar.
             */
            private ImageView imageView,pic;
            private TextView name;
            public MyViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView
                        .findViewById(R.id.imageView1);
                pic = (ImageView) itemView.findViewById(R.id.pic);
                name = (TextView) itemView.findViewById(R.id.name);

            }
        }

    }

    /**
     * Callbacks receive the tapped item view; the receiver finds the position itself.
     */
    public interface OnRecyclerViewClickListener {
        void onItemClickListener(View view);

        void onItemLongClickListener(View view);
    }
}
