/*
 * Runs a timed meditation session. It reads the mission as JSON and a duration in seconds from the
 * launching intent. It then draws a progress ring, an mm:ss countdown label and a start/stop
 * button, all placed against a 720x1280 reference layout, and loads an audio track chosen by the
 * duration. A one-second Timer, started when the views are built, counts only while isStart is
 * true, and the button toggles that flag and plays or pauses the audio. Once the count passes the
 * duration, the timer is cancelled, a background thread posts the result with the user's token,
 * and a non-cancelable dialog reports the outcome; its button closes the screen.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.Meditation;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.CirclePgBar3;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MissioninfoActivityMeditation  extends BaseActivity {
	private GMTTransfer gmt_tool  = new GMTTransfer();
	/**
	 * The same Gson parses the incoming mission and serializes the upload body, so any Date fields
	 * on both sides use the "yyyy-MM-dd HH:mm:ss" pattern.
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	private float textScale=0;
	private FrameLayout frame;
	private int screen_h;
	private int screen_w;
	private float ratio;
	public MyMissionInfo myMissionInfo;
	private Account accountinfo;
	private TextView lbTimer;
	private Button btnStart;
	//progress bar
	private CirclePgBar3 circle_bar = null;
	
	/**
	 * Seconds counted while running. It is written on the timer thread and read on the UI thread,
	 * and a pause does not reset it, so a restart resumes from the same second.
	 */
	private int count=0;
	private boolean isStart=false;
	private boolean isRefresh= true;
	/**
	 * Default of 300 seconds, replaced by the intent's "duration" in onCreate. With 0, the first
	 * running tick gives -1 and ends the session at once, so the progress division is never
	 * reached.
	 */
	private int target_dur=300;
	private boolean isFinish=false;
	private Timer timer;
	Calendar start =  new GregorianCalendar();

	private MediaPlayer mediaPlayer; // 音效物件
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {  
	    super.onCreate(savedInstanceState);  
	    setContentView(R.layout.activity_jogging);
	    
	    getSupportActionBar().hide();
	     
		// findView starts the timer before target_dur is read, but ticks only count after a tap
		// sets isStart, and by then target_dur holds the intent value.
		findView();
		Actionbar(" ");
		Bundle bundle=this.getIntent().getExtras();
		// The intent must carry extras; getExtras returns null otherwise and this line throws.
		String data =bundle.getString("data");
		target_dur = bundle.getInt("duration");
		myMissionInfo=gson.fromJson(data, MyMissionInfo.class); 
		accountinfo =this.getHost();
		String show_hr_min="";
		String show_min="";
		String show_sec="";
		// For example, 125 seconds gives 2 and 5, shown as "02:05". Values of 10 or more print all
		// their digits, so 6000 seconds shows "100:00".
		int dur_min =target_dur / 60;
		int dur_sec=target_dur%60;
		if(dur_min>9){
			show_min= Integer.toString(dur_min);
		}else{
			show_min= "0"+dur_min;
		}
		 if(dur_sec>9){
			 show_sec=Integer.toString(dur_sec);
		}else{
			 show_sec="0"+dur_sec;;
		 }
		 final String show_time =show_hr_min+show_min+":"+show_sec;
		 lbTimer.setText(show_time);

		 getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		 // A duration of 180 seconds or less picks the three-minute track; anything longer picks
		 // the ten-minute one.
		 if(target_dur<=180){
			 mediaPlayer = MediaPlayer.create(this, R.raw.meditation_3min);
		 }
		 else
		 {
			 mediaPlayer = MediaPlayer.create(this, R.raw.meditation_10min);
		 }

	}  
	

	public String getToken(){
		String token =tokenHandler.getToke(this);
		return token;
	}

	public Account getHost(){
			return UserDataHandler.getAccountData(this);
	}
	private void Actionbar(String Header_title) {
		((Button) findViewById(R.id.btn_back)).setOnClickListener(
		    new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
	}
	private void show_info(int id){
		Toast.makeText(getApplicationContext(), id, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Cancelling stops ticks from posting UI updates, or starting an upload, after the
		// activity is gone.
		if(timer!=null){
			timer.cancel();
		}
		if(mediaPlayer !=null){
			mediaPlayer.release(); // 記得把服務釋放掉
			mediaPlayer = null;
		}
	}
	
	/**
	 * 播放音樂
	 */
	private void playMusic() {
		mediaPlayer.start();
	}
	
	/**
	 * 暫停播放
	 */
	private void pauseMusic() {
		mediaPlayer.pause();
	}
	
	/**
	 * 
	 * 尋找自訂元件
	 */
	private void findView(){
		 DisplayMetrics dm = new DisplayMetrics();
	     getWindowManager().getDefaultDisplay().getMetrics(dm);
	     frame=(FrameLayout)this.findViewById(R.id.content_frame);
	     // Height-to-width ratio, reused by resizeViewforCircle to choose the top-margin rule.
	     ratio =(float)dm.heightPixels/(float)dm.widthPixels;
	     screen_w = dm.widthPixels;
	     if(screen_w<800){
	     	textScale=0;
	     }
	     else if(screen_w<1200){
	     	textScale=0;
	     }
	     else if(screen_w<1500){
	     	textScale=3;
	     }
	     else{
	     	textScale=3;
	     }
	     // Screens taller than 1.77:1 use their real height. Others use width times 1.7, so
	     // 1080x1800 is treated as 1836 high.
	     if(ratio>1.77){
	     	screen_h=dm.heightPixels;
	     }
	     else{
	    	 screen_h =(int)((float)dm.widthPixels*1.7);
	     }
	     //setProgress Bar
	     circle_bar = new CirclePgBar3(getApplicationContext());
	     // The ring starts empty at 0 percent; each running tick replaces it.
	     circle_bar.setLayoutParams(resizeViewforCircle(110, 160, 500, 500)); //移動位置
	     circle_bar.setmProgress(0);
	     frame.addView(circle_bar);
	     
	    //label Timer
	     lbTimer = new TextView(this);
	     lbTimer.setLayoutParams(resizeViewforCircle(0, 300, 720, 160));
	     lbTimer.setGravity(Gravity.CENTER);
	     lbTimer.setTextSize(TypedValue.COMPLEX_UNIT_DIP,60);
	     lbTimer.setTextColor(Color.BLACK);
	     lbTimer.setText("00:00");
	     lbTimer.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/trade.ttf"));
	     frame.addView(lbTimer);
	     
	    //label button start stop
	     btnStart =new Button(this);
	     btnStart.setLayoutParams(resizeViewforCircle(270, 800, 180, 180));
	     btnStart.setBackgroundResource(R.drawable.btn_start);
	     frame.addView(btnStart);
	     
	     btnStart.setOnClickListener(new View.OnClickListener(){
	 			@Override
	 			public void onClick(View v) {
	 				start = new GregorianCalendar();
	 				// The branch reads the flag before it is flipped below, so a tap while running
	 				// pauses and a tap while stopped plays.
	 				if(isStart){
	 					runOnUiThread(new Runnable() {
	 						@Override
	 						public void run() {
	 							btnStart.setBackgroundResource(R.drawable.btn_start);
	 							pauseMusic();
	 						}
	 					});
	 				}else{
	 					runOnUiThread(new Runnable() {
	 						@Override
	 						public void run() {
	 							btnStart.setBackgroundResource(R.drawable.btn_stop);
	 							playMusic();
	 						}
	 					});
	 				}
	 				isStart=!isStart;
	 			}
	   	 });
	     this.timer= new Timer();
	     timer.scheduleAtFixedRate(new TimerTask(){@Override      
			public void run(){  
	    	 if(isStart){
		    	 // Worked example with target_dur 300: the first running tick makes count 1 and
		    	 // Countdown_time 299, which shows "04:59".
		    	 count++;
		    	 final int Countdown_time= target_dur -count;
		    	 // Zero still updates the display as "00:00". The tick after that gives -1 and
		    	 // ends the session, so a 300-second target finishes on tick 301.
		    	 if(Countdown_time>-1){
					runOnUiThread(new Runnable() {
					        @Override
					        public void run() {
					        	if(circle_bar!=null){
					    	    	// The old ring is removed and a new one added each second, so
					    	    	// only one ring stays in the frame.
					    	    	frame.removeView(circle_bar);
					    	    }
					        	// Integer percent of elapsed time: count 1 of 300 gives 0, and
					        	// count 150 gives 50.
					        	int progress =(count*100)/target_dur;
								//setProgress Bar
					    	    circle_bar = new CirclePgBar3(getApplicationContext());
								circle_bar.setLayoutParams(resizeViewforCircle(110, 160, 500, 500)); //移動位置
								circle_bar.setmProgress(progress);
								frame.addView(circle_bar);
							    //label Timer
							    String show_min="";
							    String show_sec="";
							    final int dur_min=Countdown_time/60;
							    final int dur_sec=Countdown_time%60;
						 			
							    if(dur_min>9){
							    	 show_min=Integer.toString(dur_min);
						 			 }else{
						 				 show_min= "0"+dur_min;
						 			 }
						 			
							    if(dur_sec>9){
							    	show_sec=Integer.toString(dur_sec);
						 			 }else{
						 				show_sec="0"+dur_sec;;
						 			 }
				 				
							    final String show_time=show_min+":"+show_sec;
				 				
				 				lbTimer.setText(show_time);
					    }
					});
		    	 }else{
		    	    	//結束掉
		    	    	MissioninfoActivityMeditation.this.timer.cancel();
		    	    	// Cancelling inside the task stops further ticks, so this upload is
		    	    	// started only once.
		    	    	API_insertmissioninfodetail();
		    	    	 
		    	    	runOnUiThread(new Runnable() {
							@Override
							public void run() {
							}
						});
		    	 }
	    	 }
	    }},0,1000);
	}
	
	/**
	 * Insert Mission InfoData Detail
	 */
	//api_updateMissionInfoWalkii
	private void API_insertmissioninfodetail(){
		new Thread(new Runnable(){
			@Override
			public void run(){
				Bundle data = new Bundle();
				  String api_writemissioninfodetail =getText(R.string.api_updateMissionInfoWalkii).toString();

				  MissionInfoDetail misdetail = new MissionInfoDetail();
					  // The detail is filled from the mission number. Distance carries the target
					  // duration in seconds as a float, and calories and duration are sent as 0.
					  misdetail.initMissionInfoDetail(myMissionInfo.getMissionNo(), getApplicationContext());
					  misdetail.setCalories(0);
					  misdetail.setDistance((float)target_dur);
					  misdetail.setDuration(0);
				  
				  Map<String,Object> map = new HashMap<>();
				  map.put("token",getToken());
				  map.put("missionInfoDetail", misdetail);
				  // The body has the form {"token": ..., "missionInfoDetail": {...}}.
				  String sendData=gson.toJson(map);																					   
				  try {
					    // This blocking POST runs on the worker thread. Any exception, including a
					    // response with no "isSuccess" key, goes to the catch and shows the
					    // failure dialog.
					    String result = HttpUtile.getHtmlByPost(api_writemissioninfodetail, sendData);
						JSONObject jsonObj = new JSONObject(result);
						boolean isSuccess = jsonObj.getBoolean("isSuccess");
						if(isSuccess){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Dialogs must be built on the UI thread, hence runOnUiThread
									// from this worker.
									Dialog_finish("恭喜完成","您已完成本次挑戰");
									isFinish=true;
								}
							});
						}else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Dialog_finish(getText(R.string.label_fail).toString(), "請重新挑戰");
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Dialog_finish(getText(R.string.label_fail).toString(), "請重新挑戰");
							}
						});
					}
			}
		}).start();
	}
	
	/**
	 * 
	 * 依螢幕比例設置元件位置與大小
	 * 
	 * @param l int型 左邊座標
	 * @param t int型 上方座標
	 * @param r int型 寬度
	 * @param b int型 高度
	 * @return ViewGroup.LayoutParams 版面參數
	 */
	 private ViewGroup.LayoutParams resizeViewforCircle(int l, int t, int r, int b) {
	        ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	        // Positions are given in a 720x1280 reference frame. On a 1080x1920 screen both scales
	        // are 1.5, so the ring at (110,160,500,500) becomes left 165, top 240, 750x750.
	        double xscale=(double)screen_w/720;
	        double yscale=(double)screen_h/1280;
	        ((ViewGroup.MarginLayoutParams) lp).leftMargin = (int) (l * xscale);
	        // For screens at or below 1.75:1, the top is shifted up by 55 reference units. With
	        // 1080x1800, yscale is 1836/1280 ≈ 1.434, giving a top of (160-55)*1.434 → 150.
	        if(ratio>1.75){
		        ((ViewGroup.MarginLayoutParams) lp).topMargin = (int) (t * yscale);
	        }else{
	        	((ViewGroup.MarginLayoutParams) lp).topMargin=(int)((t-55)*yscale);
	        }
	        lp.width = (int) (r * xscale);
	        // Height is scaled by xscale like the width, so the view keeps its reference aspect;
	        // the 500x500 ring stays square.
	        lp.height = (int) (b * xscale);
	        return lp;
	    }
	 
	 private void Dialog_finish(String title, String desc){
	    	 final Dialog dialog = new Dialog(this,R.style.TANCStyle);
		        dialog.setContentView(R.layout.dialog_msg);
		        // Because the dialog is non-cancelable and back is consumed in onKeyDown, the OK
		        // button is the only way to close it.
		        dialog.setCancelable(false);
				Button btn_ok = (Button)dialog.findViewById(R.id.button2);
				
				TextView tv_title = (TextView)dialog.findViewById(R.id.content);
				TextView tv_desc= (TextView)dialog.findViewById(R.id.desc);
				
				tv_title.setText(title);
				tv_desc.setText(desc);
				btn_ok.setText(R.string.btn_confirm);
				 
				 btn_ok.setOnClickListener(new View.OnClickListener() {
		 			public void onClick(View view) {
		 				// finish ends the activity, whose onDestroy then releases the player;
		 				// cancel also removes the dialog window.
		 				finish();
		 				dialog.cancel();
		 			} 
		 		});
		        dialog.show();
		        
	    }
	 
	 @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Consuming the back key keeps the user on this screen during a session.
			if(keyCode==KeyEvent.KEYCODE_BACK){
			return true;
		}else{
				return super.onKeyDown(keyCode, event);
			}
		}
}
