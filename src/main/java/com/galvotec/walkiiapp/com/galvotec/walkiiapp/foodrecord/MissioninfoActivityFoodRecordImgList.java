/*
 * This fragment shows a three-column staggered grid of achievement photos for the host activity's
 * mission. Each cell also shows the picture and name of the account that posted the photo. After
 * the views and image loader are set up, it observes two activity-scoped ViewModels and then
 * requests the mission's achievements. Each non-empty achievements result triggers a request for
 * the matching accounts. Each account result builds a map keyed by serial number and a new adapter
 * over the stored list. Tapping a cell serializes the achievement, its account and the mission to
 * JSON and opens the picture detail activity.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.foodrecord;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.ViewModel.AccountViewModel;
import com.galvotec.walkiiapp.com.ViewModel.AchievementsViewModel;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener3;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.pic.MissioninfoActivityPicDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MissioninfoActivityFoodRecordImgList extends Fragment {
    /**
     * Host activity, set in onAttach; it supplies the token, the host account and myMissionInfo
     * for requests and detail navigation.
     */
    private MissioninfoActivityFoodRecord main;
    private RecyclerViewAdapter adapter;
    /**
     * Replaced by every non-empty achievements result; the adapter and the click handler both
     * index into it by adapter position.
     */
    private List<Achievements> AchievementsList = new ArrayList<Achievements>();
    private TextView tvIndex;
    private RecyclerView recyclerView;
    private GridView gv;
    DisplayImageOptions options,options2;
    /**
     * ImageLoader.getInstance returns the library singleton, so imageLoader and imageLoader2 refer
     * to one shared loader.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    ImageLoader imageLoader2 = ImageLoader.getInstance();
    /**
     * The date format applies to Date fields when achievements, accounts and the mission are
     * serialized for the detail screen.
     */
    Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();
    /**
     * Maps account serial numbers, as decimal strings, to Account objects; it is rebuilt on each
     * account result.
     */
    private HashMap account_List;
    private AchievementsViewModel achievementsViewModel;
    private AccountViewModel accountViewModel;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if this fragment is attached to any other activity
        // type.
        main = (MissioninfoActivityFoodRecord) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tab_imglist, container, false);
        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs first because the observers and init rely on tvIndex, recyclerView and the
        // configured image loader.
        findview();
        // Both ViewModels are scoped to the activity, so other fragments of the same activity
        // share their data. The observers use the fragment's view lifecycle owner, so they are
        // removed when this fragment's view is destroyed.
        achievementsViewModel = new ViewModelProvider(getActivity()).get(AchievementsViewModel.class);
        accountViewModel = new ViewModelProvider(getActivity()).get(AccountViewModel.class);
        // Observers are attached before init starts the achievements request.
        observeViewModel();
        init();
    }
    private void observeViewModel() {
        achievementsViewModel.AchievementsListWithMissionNoData()
                .observe(getViewLifecycleOwner(), data -> {
                    // With an empty result no account request is made, so the grid keeps whatever
                    // adapter it already had.
                    if (data.size() == 0){
                        tvIndex.setText(R.string.label_no_data);
                    }
                    else {
                        // Serial numbers are collected in list order, one per achievement,
                        // including repeats when one account posted several photos.
                        List<Integer> list = new ArrayList<>();
                        int c = 0;
                        // Stored before the account request so the account observer can pair these
                        // achievements with the accounts that come back.
                        AchievementsList = data;
                        for (Achievements i : data) {
                                c++;
                                list.add(i.getId().getAccountSerialNo());
                        }
                        if (c == 0){
                            tvIndex.setText(R.string.label_no_data);
                        }
                        else {
                            // A blank string clears an earlier no-data or failure message.
                            tvIndex.setText(" ");

                            // The result arrives through AccountInfoListData, which the second
                            // observer below handles.
                            accountViewModel.getAccountListWithIDList(list,main.getToken());
                        }

                    }
                });

        accountViewModel.AccountInfoListData()
                .observe(getViewLifecycleOwner(), data -> {
                    try {

                        // Integer serials become string keys, e.g. 42 becomes "42", matching the
                        // Integer.toString lookups in the click handler and in onBindViewHolder.
                        account_List = new HashMap();
                        for(Account a : data){
                            account_List.put(a.getSerialNo()+"",a);
                        }

                        adapter = new RecyclerViewAdapter(getContext(), AchievementsList,account_List);
                        // A new adapter and layout manager are installed on every account result:
                        // three columns, scrolling vertically.
                        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3,StaggeredGridLayoutManager.VERTICAL));
                        recyclerView.setAdapter(adapter);

                        // onCreateViewHolder wires clicks only when a listener is already set;
                        // here it is set right after setAdapter, in the same main-thread callback,
                        // before the layout pass creates holders.
                        adapter.setItemClickListener(new OnRecyclerViewClickListener() {
                            @Override
                            public void onItemClickListener(View itemView) {
                                // Maps the tapped cell back to its index in AchievementsList.
                                int position = recyclerView.getChildAdapterPosition(itemView);
                                Achievements details = AchievementsList.get(position);
                                // Sends three JSON strings: the achievement, its posting account
                                // found by string serial key, and the host's current mission.
                                toDetail(gson.toJson(details),
                                        gson.toJson(account_List.get(Integer.toString(details.getId().getAccountSerialNo()))),
                                        gson.toJson(main.myMissionInfo));
                            }

                            @Override
                            public void onItemLongClickListener(View itemView) {
                            }
                        });
                    }
                    catch (Exception e){
                        // Any exception while building the map or the adapter replaces the grid
                        // status with the failure label.
                        tvIndex.setText(R.string.label_fail);
                    }
                });
    }
    private void init(){
        // The host account's serial, the token and the mission number all come from the host
        // activity.
        achievementsViewModel.getAchievementsWithMissionNo(main.getHost().getSerialNo(),main.getToken()
                ,main.myMissionInfo.getMissionNo(),0,500);
    }
    /**
     * The detail activity receives the three JSON strings under the keys "data", "data2" and
     * "data3".
     */
    private void toDetail(String data1, String data2, String data3) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data",data1 );
        bundle.putString("data2",data2 );
        bundle.putString("data3",data3);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), MissioninfoActivityPicDetail.class);
        startActivity(intent);
    }

    //初始化宣告
    private void findview() {
        // Photo options use the noimg drawable for empty or failed URLs, and RGB_565 stores 2
        // bytes per pixel instead of ARGB_8888's 4.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.noimg)
                .showImageOnFail(R.drawable.noimg)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory()
                .cacheOnDisc()
                .build();
        ImageLoaderConfiguration theConfig = new ImageLoaderConfiguration.Builder(getActivity())
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();
        imageLoader.init(theConfig);

        // Avatar options use a placeholder person drawable; they are passed explicitly when each
        // avatar is displayed.
        options2 = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.pic_nobody_v1)
                .showImageOnFail(R.drawable.pic_nobody_v1)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory()
                .cacheOnDisc()
                .build();
        ImageLoaderConfiguration theConfig2 = new ImageLoaderConfiguration.Builder(getActivity())
                .defaultDisplayImageOptions(options2)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();
        imageLoader2.init(theConfig);

        // getView is non-null here because findview is called from onActivityCreated, after
        // onCreateView has returned the inflated layout.
        tvIndex = getView().findViewById(R.id.tvIndex);
        recyclerView = getView().findViewById(R.id.recyclerView);
        gv = getView().findViewById(R.id.gv);
    }

    /**
     * Holds the fragment's list and account map by reference and uses the outer fragment's loader,
     * display options and activity.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder>{
        private Context context;
        private List<Achievements> list ;
        private HashMap account;
        private ImageLoadingListener animateFirstListener3 = new AnimateFirstDisplayListener3();
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
        public RecyclerViewAdapter(Context context, List list,HashMap h) {
            this.context = context;
            this.list = list;
            this.account = h;
        }
        private OnRecyclerViewClickListener listener;
        public void setItemClickListener(OnRecyclerViewClickListener listener){
            this.listener = listener;
        }

        @NonNull
        @Override
        public RecyclerViewAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView =  LayoutInflater.from(context).inflate(R.layout.item_recyclerview, null);

            MyViewHolder holder = new MyViewHolder(itemView);
            // Click handlers are attached only if a listener exists when the holder is created;
            // holders created earlier stay without them.
            if (listener != null){
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { listener.onItemClickListener(v); }
                });
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        listener.onItemLongClickListener(v);
                        // Returning true consumes the long press, so a normal click does not also
                        // fire.
                        return true;
                    }
                });
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerViewAdapter.MyViewHolder holder, int position) {
            Achievements m = list.get(position);
            // The lookup uses the same string form of the serial number as the keys built in the
            // account observer.
            Account a = (Account)account.get(Integer.toString(m.getId().getAccountSerialNo()));
            imageLoader.displayImage(m.getImageUrl(), holder.imageView, options, animateFirstListener);
            // The avatar uses options2, so a missing or failed image shows the person placeholder
            // instead of noimg.
            imageLoader.displayImage(a.getImage(),holder.pic,options2,animateFirstListener3);

            if(a.getName()!=null){
                holder.name.setText(a.getName());
            }else{
                holder.name.setText("...");
            }

            // The cell image height is one third of the screen width; for example, 1080 px gives
            // 360 px, while the width fills the column.
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int item = dm.widthPixels / 3;
            int mod = position % 3;
            if (mod  == 0){
                holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, item));
            }
            else if (mod  == 1){
                holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, item));
            }
            else{
                holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, item));
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder{
            private ImageView imageView,pic;
            private TextView name;
            public MyViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.imageView1);
                pic = itemView.findViewById(R.id.pic);
                name = itemView.findViewById(R.id.name);

            }
        }
    }

    /**
     * itemView is the root view of the tapped cell, which the fragment converts back to an adapter
     * position.
     */
    public interface OnRecyclerViewClickListener{
        void onItemClickListener(View itemView);
        void onItemLongClickListener(View itemView);
    }

}
