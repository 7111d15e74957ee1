/*
 * Shows which members shared a good thing for the current mission today, as a list with each
 * member's name, avatar, hours since sharing and a mood icon. On each resume it asks the
 * activity-scoped achievements view model for the mission's records. The achievements observer
 * keeps only the records dated today and asks the account view model for those members' accounts.
 * The account observer maps accounts by serial number and installs a new ItemAdapter that pairs
 * each kept record with its account. The host must be a MissioninfoActivityGoodThings, which
 * supplies the token, the host account and the mission.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.goodthings;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener3;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class MissioninfoGoodThingsStatusPage extends Fragment{
	/**
	 * While false, getView fills the date column with relative hour text; when true the column is
	 * left empty.
	 */
	private boolean isFriend = false;
	private Button btnshowfriends;
	private ImageView bar;
	/**
	 * Keys are account serial numbers turned into strings, so 42 is stored under "42", the same
	 * form getView builds for lookup.
	 */
	private HashMap account_List;
	private AchievementsViewModel achievementsViewModel;
	private AccountViewModel accountViewModel;
	private ListView listView;


	private ProgressBar ProgressBar;
	private TextView title;

	/**
	 * Both are chosen in findView from the mission's group type.
	 */
	private String btnName = " ",indexName = " " ;


	/**
	 * Set in onAttach; read for the token, the host account and myMissionInfo.
	 */
	private MissioninfoActivityGoodThings main;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the fragment is attached to any other activity.
		main =(MissioninfoActivityGoodThings)activity;
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.mission_menber_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// findView must run first because init hides the button that findView looks up. Both need
		// getView(), which is non-null here because onCreateView has already returned the layout.
		findView();
		init();
		// Both models are scoped to the activity, so other fragments in the same activity share
		// their LiveData.
		achievementsViewModel =  new ViewModelProvider(getActivity()).get(AchievementsViewModel.class);
		accountViewModel =   new ViewModelProvider(getActivity()).get(AccountViewModel.class);
		observeViewModel();
	}

	private void observeViewModel(){

		// The observer's owner is the activity, so it stays registered for the activity's lifetime
		// rather than the fragment view's.
		achievementsViewModel.AchievementsListWithMissionNoData().observe(getActivity(), achievements -> {
			if(achievements.size() == 0)
				title.setText(R.string.label_no_data);
			else{
				int count = 0;
				List<Integer> accountID = new ArrayList<>();
				// The list is replaced on every emission, so the account observer always pairs
				// accounts with the latest filtered records.
				AchievementsList = new ArrayList<>();
				for(Achievements entity : achievements){
					// Both day of year and year must match the device's current date, so a record
					// from 23:30 yesterday, or from the same day last year, is dropped.
					Calendar time = gmt.showDateFromGMT(entity.getId().getTimes());

					// 只保留今天的資料
					if(Calendar.getInstance().get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR)
							&& Calendar.getInstance().get(Calendar.YEAR) == time.get(Calendar.YEAR)){
						// A member with two records today adds the same serial twice; the account
						// map later keeps one entry per serial.
						accountID.add(entity.getId().getAccountSerialNo());

						AchievementsList.add(entity);
						count +=1;
					}

				}
				// count equals AchievementsList.size() here.
				if(count == 0)
					title.setText(R.string.label_no_data);
				else{
					title.setText(" ");
					// The accounts are requested only when at least one record was kept, and they
					// arrive through AccountInfoListData.
					accountViewModel.getAccountListWithIDList(accountID,main.getToken());
				}
			}
		});

		// This observer is registered once, alongside the achievements observer, on the activity
		// lifecycle.
		accountViewModel.AccountInfoListData().observe(getActivity(), accountList -> {
				try {
					account_List = new HashMap();

					for(Account entity : accountList){
						account_List.put(entity.getSerialNo()+"",entity);
					}


					ItemAdapter Adapter = new ItemAdapter();
					Adapter.setMissionListA(AchievementsList);
					Adapter.setAccount(account_List);
					listView.setAdapter(Adapter);
					// The spinner is hidden only if the whole block succeeds; any exception is
					// swallowed and leaves it visible.
					ProgressBar.setVisibility(View.INVISIBLE);
				} catch (Exception e) {

				}
		});
	}
	private void init() {
		btnshowfriends.setVisibility(View.INVISIBLE);
	}


	@Override
	public void onResume() {
		super.onResume();

		// The request runs on every resume, so returning to the page fetches again, and its result
		// reaches the achievements observer.
		achievementsViewModel.getAchievementsWithMissionNo(
				main.getHost().getSerialNo(),
				main.getToken(),
				main.myMissionInfo.getMissionNo(),
				0,
				500);
	}
	GMTTransfer gmt = new GMTTransfer();
	private void findView() {
		// If a URI is empty or fails to load, the placeholder drawable is shown. RGB_565 uses 2
		// bytes per pixel instead of ARGB_8888's 4.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.pic_nobody_v1)
				.showImageOnFail(R.drawable.pic_nobody_v1)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.cacheInMemory()
				.cacheOnDisc()
				.build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
				.defaultDisplayImageOptions(options)
				.memoryCache(new WeakMemoryCache())
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.build();

		imageLoader.init(config);
		ProgressBar = (ProgressBar)getView().findViewById(R.id.progressBar1);
		btnshowfriends = (Button) getView().findViewById(R.id.btnfriend);
		listView = (ListView)getView().findViewById(R.id.nowlist);
		listView.setDivider(null);
		bar = (ImageView)getView().findViewById(R.id.bar);
		title = (TextView)getView().findViewById(R.id.title);

		 // Group missions get team labels for the button; all other missions get friend labels.
		 if(main.myMissionInfo.isGrouptype()){
			btnName = getText(R.string.btn_showteam).toString();
			indexName = getText(R.string.label_myteam).toString();
		}
		else{
			btnName = getText(R.string.btn_showfriend).toString();
			indexName = getText(R.string.label_my_friend).toString();
		}
		btnshowfriends.setText(btnName);
	}
	ImageLoader imageLoader = ImageLoader.getInstance();

	DisplayImageOptions options;

	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();


	/**
	 * Both setMissionListA and setAccount must be called before the adapter is attached, because
	 * getCount and getView read both fields without checks.
	 */
	class ItemAdapter extends BaseAdapter {
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener3();
		private ArrayList achievementsData;

		@Override
		public int getCount() {
			return achievementsData.size();
		}

		public void setMissionListA(ArrayList<Achievements> arraylist) {
			achievementsData = arraylist;
		}

		private HashMap account;
		public void setAccount(HashMap hashmap) {
			 account = hashmap;
		}
		@Override
		public Object getItem(int position) {
			// Returns the position, not the record.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_goodthingstatuslist, parent, false);
				holder = new ViewHolder();

				holder.pic = (ImageView) convertView.findViewById(R.id.image);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.dist = (TextView) convertView.findViewById(R.id.dist);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.mood = (ImageView) convertView.findViewById(R.id.mood);


				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Achievements listdata = (Achievements)achievementsData.get(position);
			// A record whose member has no fetched account yields null here.
			Account as = (Account)account.get(listdata.getId().getAccountSerialNo()+"");
			// If as is null, the getName call throws and the exception is caught, so the name text
			// is not set for this row.
			try {
				if (as.getName() != null) {
					holder.name.setText(as.getName());
				} else {
					holder.name.setText(" ");
				}
			}
			catch (Exception e){

			}
			holder.name.setTextColor(Color.GRAY);
			holder.dist.setText(R.string.label_shared_today);
			Calendar timedate = new GMTTransfer().showDateFromGMT(listdata.getId().getTimes());
			// Only hours of the day are compared. If it is now 15:40 and the share was at 12:10,
			// the result is 3, so the row shows "3" followed by the hours-ago text. Only records
			// from today reach the adapter, so the value does not wrap across midnight.
			int lastHours = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) - timedate.get(Calendar.HOUR_OF_DAY));


			if(isFriend)
				holder.date.setText("");
			else if(lastHours == 0)
				holder.date.setText(R.string.index_just);
			else if(lastHours == 1)
				holder.date.setText(getText(R.string.index_an_hour_age).toString());
			else

				holder.date.setText(lastHours+getText(R.string.index_hour_age).toString());

			// If there is no account or no image, a fixed default image address is loaded instead.
			if (as != null && as.getImage() != null) {
				imageLoader.displayImage(as.getImage(), holder.pic, options, animateFirstListener);
			}
			else
				imageLoader.displayImage("https://i.imgur.com/snBn3Zk.png", holder.pic, options, animateFirstListener);

			// The duration value picks the mood icon. Values outside 0 to 4 keep this touch_on
			// default.
			holder.mood.setImageResource(R.drawable.touch_on);
			switch (listdata.getDuration()){
				case 0:
					holder.mood.setImageResource(R.drawable.lucky_on);
					break;
				case 1:
					holder.mood.setImageResource(R.drawable.surprise_on);
					break;
				case 2:
					holder.mood.setImageResource(R.drawable.laugh_on);
					break;
				case 3:
					holder.mood.setImageResource(R.drawable.touch_on);
					break;
				case 4:
					holder.mood.setImageResource(R.drawable.blessed_on);
					break;
			}


			return convertView;
		}

		/**
		 * Holds the row's view lookups in the view's tag so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			public ImageView pic;
			public TextView name;
			public TextView dist;
			public TextView date;
			public ImageView mood;
		}
	}


	/**
	 * Written by the achievements observer and read by the account observer when it builds the
	 * adapter.
	 */
	private ArrayList<Achievements> AchievementsList = new ArrayList<>();



}
