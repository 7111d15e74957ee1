/*
 * Shows the people taking part in the host activity's current mission, with a button that switches
 * between all members and the user's friends or team. A request on a background thread fetches the
 * mission entries, and a Handler on the main thread filters them and sets the title. When there
 * are members, it requests their accounts by serial number. A second Handler maps those accounts
 * and builds ItemAdapter2, which pairs each entry with its account by row position. The isFriend
 * flag is shared by the button, both handlers, the adapter and the request tag, and clicking a row
 * opens the profile screen.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.step;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener3;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.UnitTrans;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.ProfileActivity;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissioninfoStatusPage extends Fragment{

	/**
	 * Host activity, cast in onAttach; it supplies myMissionInfo (mission number, group type,
	 * order type, dates) and getHost() for the account serial number.
	 */
	private MissioninfoStepActivity main;
	private ListView listView;
	/**
	 * False lists members who finished today; true lists friends or team members with any finish
	 * time. The button flips it, and the handlers and adapter read it.
	 */
	private boolean isFriend = false;
	/**
	 * Set in findView to the team or friend label and put back on the button when switching back
	 * to all members.
	 */
	private String btnName = " ";
	private Button btnshowfriends;
	private ProgressBar ProgressBar;
	private TextView title;
	private ImageView bar;
	/*----set order show----*/
	public static final int ORDERTYPE_NA=0,ORDERTYPE_STAGE=1,ORDERTYPE_DIST=2,ORDERTYPE_KCAL=3,ORDERTYPE_DUR=4,ORDERTYPE_SCORE=5;
	/*----------------------*/
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the fragment is attached to any other activity type.
        this.main = (MissioninfoStepActivity) activity;
    }

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.mission_menber_list, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// findView must run before init, because init sets a listener on btnshowfriends, which
		// findView assigns; both need getView(), which exists only after onCreateView.
		findView();
		init();
	}
	
	private void init(){
		// The first load always uses all-members mode, since isFriend starts false.
		API_GetMissionInfoList(main.myMissionInfo.getMissionNo(),isFriend);
		btnshowfriends.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Clearing the adapter removes the old rows while the request for the new mode
				// runs.
				isFriend = !isFriend;			
				listView.setAdapter(null);
				API_GetMissionInfoList(main.myMissionInfo.getMissionNo(),isFriend);
				if (isFriend) {
					btnshowfriends.setText(R.string.btn_showall);
				} else {
					btnshowfriends.setText(btnName);
				}
			}
		});
	}
	@SuppressWarnings("deprecation")
	private void findView() {
		
      	// The options are kept in a field so the adapter can reuse them; the shared ImageLoader
      	// singleton is configured with them each time the view is set up.
      	options = new DisplayImageOptions.Builder()
  		.showImageForEmptyUri(R.drawable.pic_nobody_v1)
  		.showImageOnFail(R.drawable.pic_nobody_v1).bitmapConfig(Bitmap.Config.RGB_565)
  		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
  		.cacheInMemory().cacheOnDisc().build();
  		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder( getActivity())
  		.defaultDisplayImageOptions(options).memoryCache(new WeakMemoryCache())
  		.tasksProcessingOrder(QueueProcessingType.FIFO).build();
  		imageLoader.init(config);
        ProgressBar=(ProgressBar) getView().findViewById(R.id.progressBar1);
        btnshowfriends = (Button)  getView().findViewById(R.id.btnfriend);
        listView = (ListView) getView().findViewById(R.id.nowlist);
        listView.setDivider(null);
		bar = (ImageView)  getView().findViewById(R.id.bar);
		title = (TextView)  getView().findViewById(R.id.title);
        listView.setOnItemClickListener(listener);
        // Group missions use team labels and friend missions use friend labels, for both the
        // button text and the friend-mode title.
        if(main.myMissionInfo.isGrouptype())
        {
        	btnName=getText(R.string.btn_showteam).toString();
        	indexName=getText(R.string.label_myteam).toString();
        }else{
        	btnName=getText(R.string.btn_showfriend).toString();
        	indexName=getText(R.string.label_my_friend).toString();
        }        	
        
        btnshowfriends.setText(btnName);
	}
	
		/**
		 * Picks the endpoint: friend mode posts to the group-info or friend-status API depending
		 * on group type; all-members mode posts to the mission-info list API. The body is JSON
		 * with missionNo and accountSerialNo, plus groupNo in friend mode. The mode at call time
		 * goes into the Bundle so the handler can spot stale replies.
		 */
		private void API_GetMissionInfoList(final int missioNo ,final boolean isFriend) {
			final String url;
			if(isFriend)
			{
				if(main.myMissionInfo.isGrouptype())
					url=getText(R.string.api_getgroupinfoin_mission).toString();
				else
					url=getText(R.string.api_getfriendstatus).toString();
			}
			else
			{
				url=getText(R.string.api_getMissioninfolist).toString();
			}
			new Thread(new Runnable() {
				public void run() {
					
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("missionNo", missioNo);
					params.put("accountSerialNo", main.getHost().getSerialNo());
									
					Bundle data = new Bundle();
					data.putBoolean("isFriend", isFriend);
					
					if(isFriend)
					{
						params.put("groupNo", main.myMissionInfo.getgroupNo());
					}
					
					Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();					
					String hostObject = gson.toJson(params);
					try {
						
						String jsonStr = HttpUtile.getHtmlByPost(url, hostObject);
						// Only the "dataList" member is passed on; a missing key or bad JSON
						// throws and lands in the catch, which sends "null".
						jsonStr = new JSONObject(jsonStr).getString("dataList");						
			
						if (jsonStr != null){
							data.putString("response", jsonStr);
						}
						else{
							data.putString("response", "null");
						}
							
						Message msg = new Message();
						msg.setData(data);
							
						// The Handler was created on the main thread, so the views are updated
						// there. If the request or parsing throws, "null" is sent instead.
						Handler_missionInfoList.sendMessage(msg);						
					} catch (Exception e) {
						e.printStackTrace();
						data.putString("response", "null");
						Message msg = new Message();
						msg.setData(data);
						Handler_missionInfoList.sendMessage(msg);
					}
				}
			}).start();
		}

		private Handler Handler_missionInfoList = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Drops replies for a mode that is no longer selected. For example, if the user
				// switches to friends before the all-members reply arrives, that reply carries
				// false while the field is true, so it is ignored.
				if (msg.getData().getBoolean("isFriend") != isFriend)
					return;
			  
				Bundle data = msg.getData();
		        String val = data.getString("response");
		        ProgressBar.setVisibility(ProgressBar.INVISIBLE);
		        // The string "null" marks a failed request. The spinner is hidden first in every
		        // case, and in all-members mode the title is left unchanged.
		        if (val.equalsIgnoreCase("null")) {
		            
		        	if(isFriend)//check friend
		        		title.setText(R.string.label_no_friend);
		      
		        } else {
		            try {
		            	// Rebuilt on each reply; its order is the row order used by the adapter
		            	// and the click listener.
		            	missionInfowithRuntoday=new ArrayList<MissionInfo>();
			        	List<Integer> serialNoList = new ArrayList<Integer>();
						final GMTTransfer gmtTrans = new GMTTransfer();
			            final Gson gson = new GsonBuilder()
			            		.setDateFormat("yyyy-MM-dd HH:mm:ss")
			            		.create();
			            
		            	Type missionInfoListtype = new TypeToken<List<MissionInfo>>(){}.getType();
						List<MissionInfo> missionList = gson.fromJson(val, missionInfoListtype);				
						int memberTotal=0;
						for(MissionInfo element:missionList)
						{
							// Entries with no finish time are skipped in both modes.
							if(element.getFinishTime()!=null)
							{
								//transfer finishtime from GMT,and get day of year
								Calendar finishCal=gmtTrans.showDateFromGMT(element.getFinishTime());
								// Both day of year and year must match. A run finished at 23:30
								// yesterday has a different day of year and is dropped; the year
								// check keeps the same date a year earlier from matching.
								int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
								int runday = finishCal.get(Calendar.DAY_OF_YEAR);
								
								if(isFriend)//check friend
								{
									serialNoList.add(element.getId().getAccountSerialNo());
									missionInfowithRuntoday.add(element);
									memberTotal++;
								}else{
									// In the all-members mode only entries finished today are kept.
									if(today == runday && Calendar.getInstance().get(Calendar.YEAR) == finishCal.get(Calendar.YEAR))//check today
									{
										serialNoList.add(element.getId().getAccountSerialNo());
										missionInfowithRuntoday.add(element);
										memberTotal++;
									}
								}
							}							
						}
						
						//set today to GMT
						GMTTransfer gmt = new GMTTransfer();
						// This date is passed to isPrepare and isEnd to pick the title for the
						// mission's phase.
						Date now = gmt.setGMTdate(0);
						//when member equals 0
						if(memberTotal == 0)
						{
							
							// With no members, no account request is made, so the list stays
							// empty. The title shows the not-started message, the ended message,
							// or otherwise the first check-in prompt.
							if( main.myMissionInfo.isPrepare(now))
							{
								//still not start
								title.setText(R.string.index_mission_prep);
							}else if(main.myMissionInfo.isEnd(now)){
								//end prosess
								title.setText(R.string.index_over);
							}
							else title.setText(R.string.index_mission_firstcheckin);
							 							
						}else{
						
							// The not-started check comes first. Over 500 members shows a capped
							// message; otherwise a count such as 12 gives "12 " plus the check-in
							// label. The account request runs in every branch.
							if( main.myMissionInfo.isPrepare(now))
							{
								//still not start
								title.setText(R.string.index_mission_prep);
							}else if(memberTotal > 500){
								title.setText(R.string.index_mission_exceed500);
							}
							else title.setText(memberTotal+" "+getText(R.string.index_mission_checkin_members).toString());
							
						
							API_GetAccount_forRunToday(serialNoList);
						}
						
						if(isFriend)//check friend
							{
								
								// In friend mode this overrides any title set above with the
								// friend or team label.
								title.setText(indexName);
							}
						
						
					} catch (Exception e) {
						// Parse failures are only printed; the spinner was already hidden, so the
						// list stays as it was.
						System.out.println(e.getMessage());
					}
		        }
		    				  }
		};
		//account list for run today
		private HashMap account_List2;
		/**
		 * Shared by the account request and the account parsing in accountlist2.
		 */
		Gson gson = new GsonBuilder()
			.setDateFormat("yyyy-MM-dd HH:mm:ss")
		    .create();
		private ArrayList missionInfowithRuntoday;
		/**
		 * Posts the collected serial numbers as "serialNoList". On an exception no message is
		 * sent, so accountlist2 does not run for this request.
		 */
		private void API_GetAccount_forRunToday(final List<Integer> list) {
			final String url = getText(R.string.api_getAccountlistby_serialno).toString();
			new Thread(new Runnable() {
				public void run() {
					Bundle data = new Bundle();
					String response="";
			
					HashMap<String, Object> params =new HashMap<String, Object>();
					params.put("serialNoList", list);
			
					String hostObject = gson.toJson(params);
					try {
						response = HttpUtile.getHtmlByPost(url, hostObject);
						
						response = new JSONObject(response).getString("dataList");
						
						if (response != null){
							data.putString("response", response);
						}
						else{
							data.putString("response", "null");
						}
						
						Message msg = new Message();
						msg.setData(data);
						
						accountlist2.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
						
					}
		        
				}
			}).start();
		}

		/**
		 * Keys each Account by its serial number, so a repeated serial keeps the last one. It then
		 * binds a new adapter over the entries kept by the first handler.
		 */
		private Handler accountlist2 = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				Bundle data = msg.getData();
		        String val = data.getString("response");
		        
		        //parsing to account
		        if (val.equalsIgnoreCase("null"))
		        {
		        	
		        	// Only the spinner is touched here; the rows from any earlier adapter stay in
		        	// place.
		        	ProgressBar.setVisibility(ProgressBar.INVISIBLE);
		        }
		        else
		        {
		        	  try {
			        	account_List2 =new HashMap();
		            	Type accountListtype = new TypeToken<List<Account>>(){}.getType();			
						List<Account> aList = gson.fromJson(val, accountListtype);	
					
						
			            for(Account element : aList)
			            {
			            	account_List2.put(element.getSerialNo(), element);
			            }
			       
			            ItemAdapter2 teamGroupAdapter= new ItemAdapter2();
						teamGroupAdapter.setMissionListA(missionInfowithRuntoday);
						teamGroupAdapter.setAccount(account_List2);
						
						listView.setAdapter(teamGroupAdapter);
			            
		        	  } catch (Exception e) {
							System.out.println(e.getMessage());
						}
		        		        			        
		        	
		        	
		        }
		        		        
			}
		};
		
		///---------------to profile ----------------------------//
		 private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener(){

			 // pos indexes missionInfowithRuntoday, matching the adapter's row order. The account
			 // is found by the entry's serial number and passed to the profile screen as JSON.
			 @SuppressWarnings("unchecked")
			@Override
		        public void onItemClick(AdapterView<?> arg0, View view, int pos,
		                long id) {
		            //set clicked missionInfo
		             MissionInfo clickedMissionInfo=(MissionInfo) missionInfowithRuntoday.get(pos);
		             //get account
		             Account clickedAccount=(Account) account_List2.get(clickedMissionInfo.getId().getAccountSerialNo());
		             toProfile(new Gson().toJson(clickedAccount));     
		             
		        }

		    
		    };
		    
		    
		    /**
		     * ProfileActivity receives the serialized account under the "data" extra.
		     */
		    private void toProfile(String account)
			{
			  	
			  	Intent intent = new Intent();
			  	Bundle bundle = new Bundle();
				
				bundle.putString("data", account);
				
				intent.putExtras(bundle);
				intent.setClass(getActivity(), ProfileActivity.class);
				startActivity(intent);
			}
		
		    /**
		     * Shows one row per mission entry. Both setters must be called before the adapter is
		     * set on the list, because getCount reads ateam.
		     */
		    class ItemAdapter2 extends BaseAdapter{
		    	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener3();
		    	private ArrayList ateam;
		    	private HashMap account;
		    	
				public int getCount() {
					return ateam.size();
				}

				@SuppressWarnings("unchecked")
				public void setMissionListA(ArrayList list) {
					ateam= list;
				}

				public void setAccount(HashMap account2) {
					account= account2;
					
				}
				

				/**
				 * Item and id are just the position; the click listener reads the entry list
				 * directly instead.
				 */
				public Object getItem(int position) {
					return position;
				}

				public long getItemId(int position) {
					return position;
				}

				/**
				 * Rows are reused through a ViewHolder stored in the view's tag, so findViewById
				 * runs only when a row is first inflated.
				 */
				public View getView(int position, View convertView, ViewGroup parent) {
					ViewHolder holder;
					if (convertView == null) {
						convertView = getLayoutInflater().inflate(
						        R.layout.list_mission_now, parent, false);

						holder = new ViewHolder();
						holder.pic = (ImageView) convertView.findViewById(R.id.image);
						holder.name = (TextView) convertView.findViewById(R.id.name);
						holder.dist = (TextView) convertView.findViewById(R.id.dist);
						holder.date = (TextView) convertView.findViewById(R.id.date);
						
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}
					
					//get missioninfo 
					MissionInfo mInfo = (MissionInfo) ateam.get(position);
					
					//get account
					Account mAccount = (Account) account.get(mInfo.getId().getAccountSerialNo());
					
					// If no account matches the entry, the call throws and is caught, and the name
					// view keeps its earlier text.
					try{
						if(mAccount.getName() != null)
							holder.name.setText(mAccount.getName());
						else
							holder.name.setText(" ");
					}catch(Exception e){}
					
					int textColor = Color.GRAY;   
					holder.name.setTextColor(textColor); 
					
					UnitTrans UT = new UnitTrans();
					UT.getProgress(main.myMissionInfo.getTarget(),
							mInfo.getDistance(),
							mInfo.getCalories(),
							mInfo.getDuration(),
							mInfo.getStage(),
							mInfo.getScore(),
							main.myMissionInfo.getType());
					
					//----set order show----
					DecimalFormat format = new DecimalFormat("#,###");	
					String show;
					UnitTrans transferValue = new UnitTrans();
					
					// Chooses the figure shown by the mission's order type. Distance in meters
					// goes through MeterToKm with a "km" suffix, and calories of 1234 show as
					// "1,234 kcal". Duration and the default show the value with the steps unit.
					// Stage adds a plural, so 1 gives "1 day" and 3 gives "3 days".
					switch (main.myMissionInfo.getOrderType()) {
					case ORDERTYPE_DIST:
						show = transferValue.MeterToKm(mInfo.getDistance().intValue())+" km";
						break;
					case ORDERTYPE_KCAL:
						show =format.format(mInfo.getCalories())+ " kcal";
						break;
					case ORDERTYPE_DUR:
						show = format.format(mInfo.getDuration())+" "+
							getText(R.string.unit_steps).toString();
							break;
					case ORDERTYPE_STAGE:
						if(mInfo.getStage()>1)
						show = mInfo.getStage()+" days";
						else show = mInfo.getStage()+" day";
						break;
					case ORDERTYPE_SCORE:
						show = format.format(mInfo.getScore());
						break;
					default:
						show = format.format(mInfo.getDuration())+" "+
						getText(R.string.unit_steps).toString();
						
					}
					//---------------------
					
					holder.dist.setText(show);
					
					//finish time check
					GMTTransfer gmtTrans = new GMTTransfer();
					// Hours ago is the current hour minus the finish hour. With the current hour
					// at 15 and a finish at 13, the gap is 2, shown as "2" plus the hours-ago
					// label; 0 shows "just now" and 1 shows "an hour ago".
					Calendar finishCal=gmtTrans.showDateFromGMT(mInfo.getFinishTime());
					
					int today= Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
					int runhour=finishCal.get(Calendar.HOUR_OF_DAY);
					int timespace = today - runhour;
					
					if(isFriend)//check friend
					{
						// Friend mode leaves the time blank, since its entries are not limited to
						// today.
						holder.date.setText("");
					}else{
						if(timespace == 0)//check hour
						{
							holder.date.setText(R.string.index_just);
						}else if(timespace == 1){
							holder.date.setText(getText(R.string.index_an_hour_age).toString());
						}
						else
							holder.date.setText(timespace+getText(R.string.index_hour_age).toString());
					}
					
					//setting image url
					if(mAccount != null)
					{
						// Uses the account's image address, or a fixed placeholder address when
						// there is none or no account. The options show the no-picture drawable if
						// the load fails.
						if(mAccount.getImage()!=null)
						imageLoader.displayImage(mAccount.getImage() , holder.pic, options, animateFirstListener);
						else
						imageLoader.displayImage("https://i.imgur.com/snBn3Zk.png" , holder.pic, options, animateFirstListener);
					}else{
						imageLoader.displayImage("https://i.imgur.com/snBn3Zk.png" , holder.pic, options, animateFirstListener);
					}

					
					return convertView;
				}
				
				/**
				 * Caches the row's views so recycled rows skip the lookups.
				 */
				private class ViewHolder {
					public ImageView pic;
					public TextView name,dist,date;
				}
		    	
		    }
		/**
		 * Built in findView; imageLoader is the library-wide singleton, configured there as well.
		 */
		DisplayImageOptions options;
		ImageLoader imageLoader=ImageLoader.getInstance();
		/**
		 * Title shown in friend mode, set in findView to the team or friend label.
		 */
		private String indexName = " ";
}
