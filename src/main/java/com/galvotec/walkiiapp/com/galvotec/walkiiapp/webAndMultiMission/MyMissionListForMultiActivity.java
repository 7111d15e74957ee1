/*
 * Shows the signed-in user's missions under one parent mission as a sorted card list, and opens a
 * chosen mission's detail screen. onCreate reads the parent mission from the "data" extra and sets
 * up views and the image loader. Each onResume first fetches the mission details. Their param
 * values become mission numbers that are posted on a worker thread to fetch the user's mission
 * records. Two main-thread Handlers carry each reply back to the UI, so each stage starts only
 * after the previous reply arrives. The second handler sorts the records by priority and rebuilds
 * the adapter.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.bmi.MissioninfoActivityBMI_PICPage;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.step.MissioninfoStepActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * 此為我的任務activity及adapter
* */

public class MyMissionListForMultiActivity extends BaseActivity {

    private ListView listView;
    public MyMissionInfo myMissionInfo;
    private TextView tvIndex;

    /**
     * Saved scroll position; 10000 means none was saved. A click stores the first visible row, so
     * after returning and reloading, a click made while row 12 was at the top scrolls the list
     * back to row 12.
     */
    private int item = 10000;
    private int screen_w;
    private int textScale = 0;
    DisplayImageOptions options;
	ImageLoader imageLoader =  ImageLoader.getInstance(); // Get singleton instance
	/**
	 * Dates in the JSON replies are read and written as "yyyy-MM-dd HH:mm:ss" text, for example
	 * "2020-01-31 08:00:00".
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	private Mission_Adapter adapter = new Mission_Adapter();
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

            MyMissionInfo info = MyMissioninfoList.get(position);
            Gson gsonTrans = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

            // Turning the clicked record into JSON and back gives both the string sent as the
            // "data" extra and a separate object to test, so the test does not touch the list's
            // copy. Rows whose type fails isOpenType do nothing on click.
            String json_mission_item = gsonTrans.toJson(info);
            MyMissionInfo info_item = gsonTrans.fromJson(json_mission_item, MyMissionInfo.class);
            item = listView.getFirstVisiblePosition();

            if (info_item.isOpenType(info_item.getType())) {
            	toMyMissionActivity(json_mission_item,position,info_item);
            }
        }
    };


    /**
     * 取得任務明細後，收集其任務編號(param)，
     * 再以API_GetMyMissionInfoList(missionNolist) 取得我的任務
     * */
    private List<MissionDetail> MissionDetaillist = new ArrayList<MissionDetail>();
    private List<Integer> missionNolist = new ArrayList<Integer>();
    private List<MyMissionInfo> MyMissioninfoList = new ArrayList<MyMissionInfo>();

    /**
     * A Handler built with no looper argument uses the looper of the thread that creates it, here
     * the main thread during activity construction. The worker thread's reply is therefore handled
     * where views may be touched.
     */
    private Handler mHandler_missiondetail_list = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bData = msg.getData();
            String response = bData.getString("response");
            // A reply of the literal text "null" stops the chain here, so no mission records are
            // requested and the list keeps its earlier content.
            if(response.equalsIgnoreCase("null"))
                return;
            try{
            	TypeToken<List<MissionDetail>> token = new TypeToken<List<MissionDetail>>() {};
            	MissionDetaillist = gson.fromJson(response,  token.getType());
                // Each load sends only this reply's mission numbers.
                missionNolist = new ArrayList<Integer>();
                for(int i=0;i<MissionDetaillist.size();i++) {
                	missionNolist.add((MissionDetaillist.get(i).param));
                }
            	API_GetMyMissionInfoList(missionNolist);
            }catch(Exception ex){
                System.out.println(ex.getMessage());
            }

        }
    };
    
    /**
     * 任務清單：依 priority 由高到低排序後顯示
     */
    private Handler handler_mission_list = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bData = msg.getData();
            String response = bData.getString("response");

            // The literal text "null" means the user has no records, so the empty-state label is
            // shown and the list is not rebuilt.
            if (response.equalsIgnoreCase("null"))
            {
                tvIndex.setText(R.string.label_no_mission);
                return;
            }

            try {
                //parse json to List<MyMissionInfo>
                TypeToken<List<MyMissionInfo>> token = new TypeToken<List<MyMissionInfo>>() {
                };

                MyMissioninfoList = gson.fromJson(response, token.getType());

                // Higher priority sorts first: priorities 5 and 2 compare as -1, so 5 comes first.
                // Collections.sort is stable, so equal priorities keep the server's order.
                Collections.sort(MyMissioninfoList, new Comparator<MyMissionInfo>() {
                    @Override
                    public int compare(final MyMissionInfo object1, final MyMissionInfo object2) {
                        int started1 = object1.getPriority(); //第一個物件priority
                        int started2 = object2.getPriority(); //第二個物件priority

                        if (started1 > started2) {
                            return -1;
                        } else if (started1 < started2) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });

                // A new adapter replaces the one used by onActivityResult and getView, and the
                // click listener is attached only once data exists.
                adapter = new Mission_Adapter();
                adapter.setList(MyMissioninfoList);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(listener);
                if (item != 10000)
                    listView.setSelection(item);
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_only_activity);
        findViewById(R.id.rlbg).setBackgroundColor(Color.parseColor("#F5F5F5"));
        getSupportActionBar().hide();

        // The "data" extra must hold a MyMissionInfo JSON string; its mission number drives every
        // reload in onResume.
        String s = getIntent().getExtras().getString("data");
        myMissionInfo = gson.fromJson(s, MyMissionInfo.class);
        findview();
        Actionbar();
        init();
    }

    private void init(){
        // Widths below 1200 px give textScale 0 and wider screens give 3; for example, 1080 gives
        // 0 and 1440 gives 3.
        if(screen_w<800){
            textScale = 0;
        }else if(screen_w<1200){
            textScale = 0;
        }else if(screen_w<1500){
            textScale = 3;
        }else{
            textScale = 3;
        }
    }

    private void findview() {
        tvIndex = (TextView) findViewById(R.id.tvIndex);
        listView = (ListView) findViewById(R.id.listView);

        // These options fall back to the same placeholder for an empty URI or a failed load. They
        // decode at RGB_565, two bytes per pixel, downsample by integer factors and cache in
        // memory and on disc.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.noimg)
                .showImageOnFail(R.drawable.noimg)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory()
                .cacheOnDisc()
                .build();

        // The loader is a process-wide singleton configured here on each creation. It uses a
        // weak-reference memory cache and starts image tasks first in, first out.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options).memoryCache(new WeakMemoryCache()).tasksProcessingOrder(QueueProcessingType.FIFO).build();
        imageLoader.init(config);
    }

    private Account getHost() {
        return UserDataHandler.getAccountData(this);
    }

    private void Actionbar() {
        Button btn_back = (Button) findViewById(R.id.btn_back);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(R.string.btn_mission_list);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
    private void toMyMissionActivity(String item,int position,MyMissionInfo info) {
    	Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", item);
        bundle.putInt("position", position);
        intent.putExtras(bundle);

        // The activity class is picked in order: the class mapped by Mission.getMissionActivity,
        // then types 67 and 53 go to the BMI picture page, then open types go to the step page,
        // and the rest go to the web mission page.
        if(Mission.getMissionActivity(info.getType())!=null){
        	intent.setClass(MyMissionListForMultiActivity.this, Mission.getMissionActivity(info.getType()));
        }else if (info.getType() != 67 && info.getType() != 53) {
        	if(MyMissionInfo.isOpenTypeOf(info.getType())) {
        		intent.setClass(this, MissioninfoStepActivity.class);
        	}else {
                intent.setClass(MyMissionListForMultiActivity.this, MissioninfoActivityWebMission.class);
        	}
        } else {
        	intent.setClass(MyMissionListForMultiActivity.this, MissioninfoActivityBMI_PICPage.class);
        }
        startActivity(intent);
    }

    
    /**
     * 取得回傳的 position 及任務資料，更新列表中該筆資料
     * */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    switch (requestCode) {
	    
	        // Request code 0 with RESULT_OK must carry "position" and a MissionInfo JSON "data";
	        // that row's progress values are copied in and the list is redrawn.
	        case 0: {
	            if (resultCode == Activity.RESULT_OK) {
	            	Bundle bundle = data.getExtras();
	            	int pos = bundle.getInt("position");
	            	String json = bundle.getString("data");
	            	MissionInfo info = new Gson().fromJson(json,MissionInfo.class);
	       
	            	Mission_Adapter m = adapter;
	            	m.setDataStatus(pos,info);
	            	m.updateInfo(pos);
	        	    adapter.notifyDataSetChanged();
	            }
	        }
	    }

	}
    
    
    @Override
    public void onResume()
    {
        super.onResume();
        Log.v("info","onResume");
        // The width is read on every resume before the reload starts, so a changed display size is
        // picked up.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screen_w = dm.widthPixels;
        MissionDetail.API_GetMissionDetail(myMissionInfo.getMissionNo(), this, mHandler_missiondetail_list);
    }

    /**
     * 依照missionNolist(任務編號)向後台取我的任務list
     * */
    private void API_GetMyMissionInfoList(final List<Integer> datalist) {

        // The network call runs off the main thread and reports only through handler_mission_list.
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                Bundle bData = new Bundle();
                String apiurl = getText(R.string.api_getMymissioninfoWithMissionNo)
                        .toString();

                HashMap<String, Object> maps = new HashMap<String, Object>();
                maps.put("accountSerialNo", getHost().getSerialNo());
                maps.put("missionNoList", datalist);


                // The request body is one JSON object holding the account serial number and the
                // mission-number list, for example {"accountSerialNo":..., "missionNoList":[3,7]}.
                String jsonData = gson.toJson(maps);

                try {
                    String result = HttpUtile.getHtmlByPost(apiurl, jsonData);
                    JSONObject jo;
                    try {
                        jo = new JSONObject(result);
                        String responseList = jo.getString("dataList");
                        // Only a non-"null" dataList is forwarded. Parse or network failures are
                        // printed and send no message, so the screen keeps its current rows.
                        if (!responseList.equalsIgnoreCase("null")) {
                            if (result != null) {
                                try {
                                    bData.putString("response", responseList);
                                    Message msg = new Message();
                                    msg.setData(bData);
                                    handler_mission_list.sendMessage(msg);
                                } catch (Exception ex) {
                                    System.out.println(ex.getMessage());
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
        t.start();
    }

    class Mission_Adapter extends BaseAdapter {

        private List<MyMissionInfo> list;
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        /**
         * Only calorie, distance, stage and duration are copied from the returned MissionInfo into
         * the row at pos; other fields are left unchanged.
         */
        public void setDataStatus(int pos, MissionInfo info) {
            MyMissionInfo selInfo = list.get(pos);
            selInfo.setCalorie(info.getCalories());
            selInfo.setDistance(info.getDistance());
            selInfo.setStage(info.getStage());
            selInfo.setDuration(info.getDuration());
            list.set(pos,selInfo);
        }

        public void setList(List<MyMissionInfo> list) {
            this.list = list;
        }

        @Override
        public int getCount()
        {
            return list.size();
        }

        @Override
        public Object getItem(int position)
        {
            return position;
        }

        private class ViewHolder {
            public TextView tvName;
            public TextView tvDate;
            public TextView tvteamcode;
            public View imgbg;
            public View cardContent;
            public View textArea;
            public View iconBg;
            public ImageView imgIcon;
            public TextView tvRemain;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            // Recycled rows reuse the ViewHolder stored in the tag, so findViewById runs only when
            // a row is first inflated. Because of this, every branch below must set each view
            // state it changes.
            if(convertView == null)
            {
                convertView = getLayoutInflater().inflate(
                        R.layout.list_my_mission, parent, false);
                holder = new ViewHolder();
                holder.tvName = (TextView) convertView
                        .findViewById(R.id.mission_name);
                holder.tvDate = (TextView) convertView.findViewById(R.id.date);
                holder.imgbg = convertView.findViewById(R.id.image);
                holder.cardContent = convertView.findViewById(R.id.card_content);
                holder.textArea = convertView.findViewById(R.id.text_area);
                holder.iconBg = convertView.findViewById(R.id.icon_bg);
                holder.imgIcon = (ImageView)convertView.findViewById(R.id.icon);
                holder.tvteamcode = (TextView) convertView.findViewById(R.id.teamcode);
                holder.tvRemain = (TextView) convertView.findViewById(R.id.remain_days);
                convertView.setTag(holder);
            } else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            MyMissionInfo info = list.get(position);
            holder.tvName.setText(info.getMissionName());
            holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            holder.tvDate.setText(info.showStarttoEnd());
            holder.tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            setCardVerticalPadding(holder.cardContent, 14);
            setTextAreaRightMargin(holder.textArea, 0);

            // The state is checked in a set order: ended first, then not yet started, and only
            // then are the remaining days shown. The default green or grey stays correct when a
            // recycled row changes state.
            int savedDays = 0;
            boolean isWarningText = false;
            GMTTransfer mGMTTransfer = new GMTTransfer();
            Date mNow = mGMTTransfer.setGMTdate(0);
            if (info.isEnd(mNow)) {
            	holder.imgbg.setBackgroundResource(R.drawable.bg_mymissioninfo_end);
            	holder.tvRemain.setText(getString(R.string.lb_mission_end));
            } else if (info.isPrepare(mNow)) {
            	holder.imgbg.setBackgroundResource(R.drawable.bg_mymissioninfo);
            	holder.tvRemain.setText(getString(R.string.index_mission_prep));
            } else {
            	holder.imgbg.setBackgroundResource(R.drawable.bg_mymissioninfo);

                savedDays = info.getRemainDays();
            	holder.tvRemain.setText(getString(R.string.lb_mission_reminder, savedDays));

                // 剩餘天數 7 天內以警示色顯示
                if (savedDays <= 7) {
                    isWarningText = true;
                }
            }
            // Only running missions with 7 or fewer days left turn red: 3 days gives #FF3B30,
            // while 10 days, ended or not-started rows get #8A8A8E.
            holder.tvRemain.setTextColor(Color.parseColor(isWarningText ? "#FF3B30" : "#8A8A8E"));
            holder.tvRemain.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

            holder.tvteamcode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

            // Group numbers of 100 or more show as the team-code label plus a full-width colon,
            // for example label：105; smaller values hide the line.
            if (info.getgroupNo() >= 100) {
                holder.tvteamcode.setVisibility(View.VISIBLE);
                holder.tvteamcode.setText(getText(R.string.teamcode).toString() +"\uff1a" + info.getgroupNo());
            }else{
                holder.tvteamcode.setVisibility(View.GONE);
            }
            // A local icon resource is shown without padding or background. Otherwise the trophy
            // URL is loaded into a padded icon over a tinted circle.
            Integer iconRes = info.getCardIconRes();
            if (null != iconRes) {
                holder.iconBg.setVisibility(View.GONE);
                holder.imgIcon.clearColorFilter();
                holder.imgIcon.setPadding(0,0,0,0);
                holder.imgIcon.setImageResource(iconRes);
            } else {
                // mutate() gives this row's background its own drawable state, so setting its
                // colour does not recolour other rows sharing the same resource.
                final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
                holder.iconBg.setVisibility(View.VISIBLE);
                ((GradientDrawable)(holder.iconBg.getBackground().mutate())).setColor(info.getCardIconBgColor());
                holder.imgIcon.clearColorFilter();
                holder.imgIcon.setPadding(padding,padding,padding,padding);
                imageLoader.displayImage(info.getTrophy() , holder.imgIcon , options ,
                        animateFirstListener);
            }
           
            return convertView;
        }
        public void updateInfo(int pos){
       	 	// Converts the adapter position to a child index of the ListView, which holds only
       	 	// visible rows; a position above the first visible row gives a negative index and is
       	 	// skipped.
       	 	int index = pos - listView.getFirstVisiblePosition(); 
    		if(index >= 0) { 
    			listView.getChildAt(index);
    		}
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

    }

	private void setCardVerticalPadding(View target, int paddingDp) {
		if (target == null) return;
		final int paddingPx = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, paddingDp, getResources().getDisplayMetrics());
		// The minimum height is the two paddings plus 60 dp. For 14 dp that is 88 dp, or 264 px at
		// density 3.0 with 42 px padding; left and right padding are kept.
		final int minHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				paddingDp * 2 + 60, getResources().getDisplayMetrics());

		target.setPadding(target.getPaddingLeft(), paddingPx,
				target.getPaddingRight(), paddingPx);
		target.setMinimumHeight(minHeightPx);
	}

	private void setTextAreaRightMargin(View target, int rightMarginDp) {
		if (target == null) return;
		// The target's layout params must be MarginLayoutParams. New params are set only when the
		// margin changes, so rebinding a row does not request layout again.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
		int paddingPx = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, rightMarginDp, getResources().getDisplayMetrics());
		if (params.rightMargin != paddingPx) {
			params.rightMargin = paddingPx;
			target.setLayoutParams(params);
		}
	}
}
