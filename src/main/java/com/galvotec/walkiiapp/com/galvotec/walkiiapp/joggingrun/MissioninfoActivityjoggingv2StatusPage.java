/*
 * A fragment that lists the members of the host's current mission, or that user's friends or team,
 * with their names, check-in time and photos. The host activity is stored in onAttach.
 * onActivityCreated sets up the image loader and views, then starts a background request for
 * mission entries. Handler_missionInfoList filters the entries, sets the title and asks for the
 * matching accounts by serial number. accountlist2 then builds the account map and the list
 * adapter. The toggle button flips isFriend and fetches again, and replies that were sent for the
 * other mode are dropped.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.joggingrun;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MissioninfoActivityjoggingv2StatusPage extends Fragment {
	public static final int ORDERTYPE_DIST = 2;
	public static final int ORDERTYPE_DUR = 4;
	public static final int ORDERTYPE_KCAL = 3;
	public static final int ORDERTYPE_NA = 0;
	public static final int ORDERTYPE_SCORE = 5;
	public static final int ORDERTYPE_STAGE = 1;
	/**
	 * Set in onAttach and read by almost every method for myMissionInfo and the host account, so
	 * onAttach must run before findView and init.
	 */
	private MissioninfoActivityjoggingv2 main;
	private ProgressBar ProgressBar;
	/**
	 * Chooses the endpoint, the filtering rule and the row time text; it is flipped only by the
	 * toggle button.
	 */
	private boolean isFriend =false;
	private String indexName = " ";
	private ListView listView;
	private ImageView bar;
	private TextView title;
	private Button btnshowfriends;
	/**
	 * Maps an account serial number to its Account; built by accountlist2 and read by the click
	 * listener and the adapter.
	 */
	private HashMap account_List2 ;
	/**
	 * The filtered MissionInfo entries; row positions in the list view index straight into this
	 * list.
	 */
	private ArrayList missionInfowithRuntoday ;

	private String  btnName = " ";
	  ImageLoader imageLoader = ImageLoader.getInstance();
	 Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

	    DisplayImageOptions options ;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MissioninfoActivityjoggingv2, otherwise this cast throws
		// ClassCastException.
		main = (MissioninfoActivityjoggingv2) activity;
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.mission_menber_list, container,
				false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// findView has to run first because init uses btnshowfriends and registers its click
		// handler on it.
		findView();
		init();
	}

	private void findView() {
		// These options become the loader's defaults and are also passed to each displayImage call
		// in the adapter.
		options = new DisplayImageOptions.Builder()
    		.showImageForEmptyUri(R.drawable.pic_nobody_v1)
    		.showImageOnFail(R.drawable.pic_nobody_v1)
    		.bitmapConfig(Bitmap.Config.RGB_565)
    		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .cacheInMemory()
          .cacheOnDisc()
          .build();

  		 ImageLoaderConfiguration config = new ImageLoaderConfiguration
			    .Builder(getActivity())
			    .defaultDisplayImageOptions(options)
			    .memoryCache(new WeakMemoryCache())
			    .tasksProcessingOrder(QueueProcessingType.FIFO)
			    .build();
  		  imageLoader.init(config);

		ProgressBar=(ProgressBar)getView().findViewById(R.id.progressBar1);
		btnshowfriends=(Button) getView().findViewById(R.id.btnfriend);
		// The button starts hidden, so the list opens in the all-members mode with isFriend false.
		btnshowfriends.setVisibility(View.GONE);
		listView = (ListView)getView().findViewById(R.id.nowlist);
		listView.setDivider(null);
		bar = (ImageView) getView().findViewById(R.id.bar);
		title = (TextView) getView().findViewById(R.id.title);
		
		listView.setOnItemClickListener(listener);
		
		  // Group missions use team labels and other missions use friend labels; btnName is
		  // restored when the toggle returns to all members.
		  if(main.myMissionInfo.isGrouptype()){
			  btnName = getText(R.string.btn_showteam).toString();
			  indexName = getText(R.string.label_myteam).toString();
			  
          }else{
        	  btnName = getText(R.string.btn_showfriend).toString();
        	  indexName = getText(R.string.label_my_friend).toString();

          }
		
		btnshowfriends.setText(btnName);
	}

	private void init() {

		API_GetMissionInfoList(main.myMissionInfo.getMissionNo(),isFriend);

		btnshowfriends.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				isFriend = !isFriend;
				// The old adapter is removed so rows from the previous mode are not shown or
				// clicked while the new request runs.
				listView.setAdapter(null);
				
				              API_GetMissionInfoList(main.myMissionInfo.getMissionNo(),isFriend);
						if (isFriend){
							btnshowfriends.setText(R.string.btn_showall);
							}else{
								btnshowfriends.setText(btnName);
							}
			
				
			}
		});
		
		
	}

	/**
	 * Handler created with the fragment's thread looper, so the worker threads' results are
	 * applied to views on that thread and not on the worker.
	 */
	private Handler Handler_missionInfoList = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Drops stale replies: if a request went out with isFriend false and the user toggled
			// to true before it returned, the flags differ and the reply is ignored.
			if (msg.getData().getBoolean("isFriend") != isFriend)
				return;
			String response = msg.getData().getString("response");
			ProgressBar.setVisibility(View.INVISIBLE);
			// "null" is the marker the worker puts in the bundle for an empty body or a failed
			// request.
			if (response.equalsIgnoreCase("null")) {
				if(isFriend)
					title.setText(R.string.label_no_friend);
				}
			else {
				try {
					missionInfowithRuntoday = new ArrayList<MissionInfo>();
					List<Integer> accountsno = new ArrayList();

				     GMTTransfer transgmt = new GMTTransfer();
					TypeToken<List<MissionInfo>> tt = new TypeToken<List<MissionInfo>>() {
					};
					List<MissionInfo> list = (List<MissionInfo>) gson.fromJson(
							response, tt.getType());
					int runner = 0;

					Iterator<MissionInfo> listIt = list.iterator();
					while (listIt.hasNext()) {
						MissionInfo m = listIt.next();

						// Entries without a finish time are skipped in both modes.
						if(m.getFinishTime() !=null){
						Calendar  mCal = transgmt.showDateFromGMT(m.getFinishTime());
						int nowday = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
						int misday = mCal.get(Calendar.DAY_OF_YEAR);
						// friends are always listed, everyone else only when they finished today
						if (isFriend) {
							accountsno.add(m.getId().getAccountSerialNo());
							missionInfowithRuntoday.add(m);
							runner++;
						} else {
							// Same day means the day-of-year and the year both match; an entry
							// from Dec 31 of last year matches the day number today on Dec 31 but
							// fails the year check.
							if (nowday == misday && Calendar.getInstance().get(Calendar.YEAR) == mCal.get(Calendar.YEAR)) {
								accountsno.add(m.getId().getAccountSerialNo());
								missionInfowithRuntoday.add(m);
								runner++;

							}
						}
						}

					}
					 transgmt =new GMTTransfer();
					   // Reference date passed to the mission's isPrepare and isEnd checks.
					   Date tempDate = transgmt.setGMTdate(0);
					  
						// With no runners the title says preparing, over or first check-in.
						// Otherwise it says preparing, the over-500 message, or the count; for
						// example runner = 12 gives "12 " followed by the check-in members label.
						if (runner == 0) {
							if(main.myMissionInfo.isPrepare(tempDate))
								title.setText(R.string.index_mission_prep);
							else if(main.myMissionInfo.isEnd(tempDate))
								title.setText(R.string.index_over);
							else
								title.setText(R.string.index_mission_firstcheckin);
						}else{
							if(main.myMissionInfo.isPrepare(tempDate))
								title.setText(R.string.index_mission_prep);
							else if(runner > 500)
								title.setText(R.string.index_mission_exceed500);
							else
								title.setText(runner+ " "+getText(R.string.index_mission_checkin_members).toString());
					    // Accounts are requested only when at least one entry passed the filter,
					    // so with none no adapter is set.
					    API_GetAccount_forRunToday(accountsno);
						}
						
						
					// In friend mode this overwrites whatever title was chosen above.
					if(isFriend)
					    title.setText(indexName);
						
					
				} catch (Exception e) {

					System.out.println(e.getMessage());
				}

			}

		}
	};

	private Handler accountlist2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String response = msg.getData().getString("response");
             
			 // A "null" reply only hides the progress bar and leaves the list as it was.
			 if (response.equalsIgnoreCase("null")) {
				ProgressBar.setVisibility(View.INVISIBLE);
			} else {
				
				try {
				
					account_List2 = new HashMap();
					TypeToken<List<Account>> tt = new TypeToken<List<Account>>() {};
					List<Account> accountList = (List<Account>) gson.fromJson(response,tt.getType());
					
					for(Account a:accountList)
					{
						// Keyed by Account.getSerialNo; the adapter and the click listener look
						// accounts up by MissionInfo's getAccountSerialNo, so an entry without a
						// returned account yields null.
						account_List2.put(a.getSerialNo(), a);
					}
					
					ItemAdapter2 itemAdapter2 = new ItemAdapter2();
					// The adapter holds the same list and map objects as the fragment, so the
					// fragment fields and the adapter rows stay in step.
					itemAdapter2.setMissionListA(missionInfowithRuntoday );
					itemAdapter2.setAccount(account_List2);
					
				    listView.setAdapter(itemAdapter2);
					
				} catch (Exception e) {
					System.out.println(e.getMessage());
			        }

		}

	}

	};
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			
			// The position indexes missionInfowithRuntoday directly, which works because the
			// adapter renders that list in order.
			MissionInfo m = (MissionInfo) missionInfowithRuntoday.get(position);
			int sno = m.getId().getAccountSerialNo();
			Account a = (Account) account_List2.get(sno);
			
		
			// The Account is serialized to JSON and passed to ProfileActivity under the "data"
			// extra.
			toProfile(new Gson().toJson(a));
			
			
		}

	};
	
	/**
	 * Picks the endpoint: friend mode in a group mission uses the group info API, friend mode
	 * otherwise uses the friend status API, and all-members mode uses the mission info list.
	 */
	private void API_GetMissionInfoList(final int missioNo,final boolean isFriend) {
		final String url;
		if (isFriend) {
			if(main.myMissionInfo.isGrouptype())
				url = getText(R.string.api_getgroupinfoin_mission).toString();
			else
				url = getText(R.string.api_getfriendstatus).toString();
		} else {
			url = getText(R.string.api_getMissioninfolist).toString();
		}
		new Thread(new Runnable() {

			@Override
			public void run() {

				// The request body is JSON with missionNo and the host's accountSerialNo, plus
				// groupNo in friend mode.
				Map<String, Object> m = new HashMap();
				m.put("missionNo", missioNo);
				m.put("accountSerialNo", main.getHost().getSerialNo());
				Bundle bundle = new Bundle();
				// The mode the request was made for goes back with the reply so the handler can
				// detect stale results.
				bundle.putBoolean("isFriend", isFriend);
				if (isFriend)
					m.put("groupNo",main.myMissionInfo.getgroupNo());

				GsonBuilder gb = new GsonBuilder();
				gb.setDateFormat("yyyy-MM-dd HH:mm:ss");
				Gson g = gb.create();
				String jsonString = g.toJson(m);
				try {
					String html = HttpUtile.getHtmlByPost(url, jsonString);

					if (html != null) {
						JSONObject jsResult = new JSONObject(html);
						// Only the "dataList" field is forwarded, as a raw JSON string for Gson to
						// parse.
						String list = jsResult.getString("dataList");
						bundle.putString("response", list);
					} else {
						bundle.putString("response", "null");
					}

					Message msg = new Message();
					msg.setData(bundle);
					Handler_missionInfoList.sendMessage(msg);

				} catch (Exception e) {
					// Failures are still sent as "null" so the handler hides the progress bar.
					e.printStackTrace();
					bundle.putString("response", "null");
					Message msg = new Message();
					msg.setData(bundle);
					Handler_missionInfoList.sendMessage(msg);
				}

			}

		}).start();

	}
	
	/**
	 * Posts the collected serial numbers as "serialNoList" and forwards the reply's "dataList" to
	 * accountlist2.
	 */
	private void API_GetAccount_forRunToday(final List<Integer> serialNoList) {

		final String url = getText(R.string.api_getAccountlistby_serialno).toString();
		new Thread(new Runnable() {

			@Override
			public void run() {

				Bundle bundle = new Bundle();
				Map<String, Object> m = new HashMap();
				m.put("serialNoList", serialNoList);
				GsonBuilder gb = new GsonBuilder();
				gb.setDateFormat("yyyy-MM-dd HH:mm:ss");
				Gson g = gb.create();
				String jsonString = g.toJson(m);
				try {
					String html = HttpUtile.getHtmlByPost(url, jsonString);
					if (html != null) {
						JSONObject jsResult = new JSONObject(html);
						String list = jsResult.getString("dataList");
						bundle.putString("response", list);
					} else {
						bundle.putString("response", "null");
					}

					Message msg = new Message();
					msg.setData(bundle);
					accountlist2.sendMessage(msg);

				} catch (Exception e) {

					// Exceptions here are only printed, so accountlist2 receives no message.
					e.printStackTrace();
				}

			}

		}).start();

	}
	
	private void toProfile(String  data) {
		
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putString("data", data);
		i.putExtras(b);
		i.setClass(getActivity(), ProfileActivity.class);
		startActivity(i);
		
	}
	
	
	/**
	 * Renders one row per filtered mission entry, joined with its account through the serial
	 * number map.
	 */
	class ItemAdapter2 extends BaseAdapter {
	 
	    private ArrayList missionList;
	    private HashMap account;
	    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener3();
	
	    public int getCount() {
	        return missionList.size();
	    }

	    public void setMissionListA(ArrayList missionListb) {
	        this.missionList = missionListb;

	    }
	  
	    public void setAccount(HashMap account){
	    	this.account = account;
	    }
	    /**
	     * Returns the position itself and not the MissionInfo; callers read the entries from
	     * missionInfowithRuntoday instead.
	     */
	    public Object getItem(int position) {
	        return position;
	    }
	
	
	    public long getItemId(int position) {
	        return position;
	    }
	
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;
	        // Rows are inflated once and then reused, with their child views cached in a
	        // ViewHolder tag.
	        if (convertView == null) {
	            convertView = getLayoutInflater()
	                    .inflate(R.layout.list_mission_now, parent, false);
	            
	            holder = new ViewHolder();
	            holder.pic = (ImageView) convertView.findViewById(R.id.image);
	            holder.name = (TextView) convertView.findViewById(R.id.name);
	            holder.dist = (TextView) convertView.findViewById(R.id.dist);
	            holder.date = (TextView) convertView.findViewById(R.id.date);
	            convertView.setTag(holder);
	        } else {
	        	
	            holder = (ViewHolder) convertView.getTag();
	        }
	        
	      MissionInfo m = (MissionInfo) missionList.get(position);
	      // If no account matched, a is null and a.getName() throws. The catch leaves the name
	      // text as it was before.
	      Account a = (Account) account.get(m.getId().getAccountSerialNo());
	      
	      try{
	      if(a.getName() != null)
	    	  holder.name.setText(a.getName());
	      else 
	    	  holder.name.setText(" ");
	      }catch(Exception e){}
	      
	      holder.name.setTextColor(android.graphics.Color.GRAY);
	      
	      
	      new UnitTrans().getProgress(main.myMissionInfo.getTarget(),m.getDistance(), m.getCalories(), m.getDuration(), m.getStage(), m.getScore(), main.myMissionInfo.getType());
	      DecimalFormat df = new DecimalFormat("#,###");
	      UnitTrans utt = new UnitTrans();
	      holder.dist.setText(R.string.label_challenged_slowjogging_today);
		      
		   GMTTransfer transfield = new GMTTransfer();
	       Calendar sendCal = transfield.showDateFromGMT(m.getFinishTime());
	     // Compares only the hour-of-day fields. For example, a finish at 13:xx seen at 15:xx
	     // gives 2, which shows "2" followed by the hours-ago label.
	     int hour= Calendar.getInstance().get(Calendar.HOUR_OF_DAY) - sendCal.get(Calendar.HOUR_OF_DAY) ;
	  
	    // Friend rows show no time, since friend entries are not limited to today.
	    if(isFriend)
	    	holder.date.setText("");
	    else {
	    	if(hour == 0)
	    		holder.date.setText(R.string.index_just);
	    	else if(hour ==1 )
	    		holder.date.setText(getText(R.string.index_an_hour_age).toString());
	    	else
	    		holder.date.setText(hour+getText(R.string.index_hour_age).toString());
	    		}
	    
	      // A fixed placeholder image URL is used when the account or its image is missing;
	      // options still swap in pic_nobody_v1 on failure.
	      if(a != null && a.getImage() != null)
	    	  imageLoader.displayImage(a.getImage(),holder.pic,options,animateFirstListener);
	      else
	    	  imageLoader.displayImage("https://i.imgur.com/snBn3Zk.png",holder.pic,options,animateFirstListener);

	        return convertView;
	    }
	
	
	    /**
	     * Caches the row's child views so findViewById runs only when a row is first inflated.
	     */
	    private class ViewHolder {
	       public ImageView pic;
	       public TextView name;
	       public TextView dist;
	       public TextView date;

	    }
	}






}
