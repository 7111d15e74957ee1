/*
 * Shows and edits the signed-in user's profile (name, slogan, height, weight, gender, birthday and
 * picture), starting from the locally stored Account and then refreshing from the
 * AccountViewModel's server result. Picker widgets and text fields write into the shared
 * accountinfo object and a few fields (UserGender, mBirthday). Leaving by the back key or back
 * button copies them back through updateAccount and saves the local copy. A new picture goes from
 * the gallery through a square crop and an upload, and the uploaded image string comes back
 * through mHandler_img.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProvider;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.view.TimePickerView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.ViewModel.AccountViewModel;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.DownloadImageTaskForUser;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ImgHandler;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.InjectionFilter;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.LogcatInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class UserProfileActivity extends BaseActivity{
	    /**
	     * Request codes that onActivityResult switches on. CROP_IMAGE_REQUEST is passed to UCrop;
	     * the fallback cropper reports under Crop.REQUEST_CROP instead.
	     */
	    private static final int PHOTO_REQUEST_GALLERY = 2;
	    private  static  final int CROP_IMAGE_REQUEST = 9;
	    private static final int CHOOSE_BIG_PICTURE = 4;

	    private File tempFile;

	    private ImageView imgUser;
	    /**
	     * Shared profile state: replaced by the local copy in init and by the server copy in the
	     * observer, then mutated by the pickers and written back by updateAccount.
	     */
	    private Account accountinfo= Account.getInstance();
	    private EditText edName,edIntro;
	    private TextView ed_birthday,tvId;


		private TextView  tvHeight,tvWeight,tvGender;
		private Button btn_birthday ,btnImg;
		/**
		 * Picker value lists: heights 30 to 299 and weights 20 to 299, so a picker index equals
		 * value minus the first entry; g_items holds two gender labels where index 0 maps to false
		 * and 1 to true.
		 */
		private ArrayList<Integer> H_items = new ArrayList<>();
		private ArrayList<Integer> w_items = new ArrayList<>();
		private ArrayList<String> g_items = new ArrayList<>();
		
		/**
		 * Built in init from the current year Y: years Y-150 to Y-1, one list of months 01 to 12
		 * and one list of days 01 to 31.
		 */
		private ArrayList<String> year_items = new ArrayList<>();
		private ArrayList<ArrayList<String>> month_items = new ArrayList<>();

		private ArrayList<ArrayList<ArrayList<String>>> date_items = new ArrayList<>();

		private OptionsPickerView singlePicker_h,singlePicker_w,singlePicker_g;
		private TimePickerView singlePicker_birthday;
		private AccountViewModel mAccountViewModel;

		/**
		 * Gender chosen on screen, and the birthday as a yyyyMMdd string; the initial mBirthday
		 * stays and is sent by updateAccount when no stored birthday exists and none is picked.
		 */
		private boolean UserGender=false;
		private String mBirthday="19000101";
	    /**
	     * Serializes accountinfo after a successful update; the pattern fixes how any Date fields
	     * are written to the local copy.
	     */
	    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

	@SuppressLint("HandlerLeak")
	private Handler mHandler_img = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// The upload reply carries the new image reference under "response"; the text "null"
			// in any case means there is nothing to apply.
			String response = msg.getData().getString("response");
			
			LogcatInfo.showinfo(response, getClass().getName());
			if (!response.equalsIgnoreCase("null")){
				// Shows the picture, records it on the server and in accountinfo, in that order;
				// any exception is swallowed, so a failure can leave these three out of step.
				try{
					setUserPic(response);
					mAccountViewModel.updateAccountImage(response,accountinfo.getSerialNo());
					accountinfo.setImage(response);
				}
				catch (Exception e){
				}
			}
		}
	};
		

		/**
		 * Binds the views once after setContentView and shows the placeholder picture until
		 * setUserPic runs in init.
		 */
		private void findView(){
			btn_birthday = (Button) findViewById(R.id.btn_birthday);
			tvHeight = (TextView) findViewById(R.id.ed_height);
			tvWeight =(TextView) findViewById(R.id.ed_weight);
			tvGender = (TextView) findViewById(R.id.ed_gender);
			edName =(EditText)findViewById(R.id.ed_name);
			edIntro= (EditText)findViewById(R.id.ed_slogan);
			ed_birthday =(TextView)  findViewById(R.id.ed_birthday);
			tvId = (TextView) findViewById(R.id.id_text);
			imgUser = (ImageView) findViewById(R.id.img_user);


			imgUser.setBackgroundResource(com.galvotec.walkiiapp.R.drawable.pic_nobody_v1);
			btnImg=(Button)findViewById(R.id.imgbtn);	
		}
		
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userprofile_activity);
        // Keeps the keyboard hidden on entry even though the name field can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getSupportActionBar().hide();
        findView();	
        init();	
    }
	    
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {

	// The hardware back key saves like the back button: copy the fields into accountinfo and
	// request the server update, then write the local copy, then close.
	if(keyCode == KeyEvent.KEYCODE_BACK){			
		updateAccount();
		accountinfo.syncLocAccount(accountinfo,this);
		finish();
		return true;			
	}		
	return super.onKeyDown(keyCode, event);
}
			

    	private void observeViewModel() {
			// A non-null server account replaces accountinfo and UserGender and redraws the
			// fields; later picker edits then apply to this object.
			mAccountViewModel.getUserAccount().observe(this, account -> {
				if (account != null) {
					accountinfo = account;
					UserGender = account.getGender();
					refreshProfileFromServer(account);  // 直接以回傳資料更新 UI，不需再查本機
				}
			});

			// Only a true update result causes the current accountinfo to be serialized and stored
			// as the local account.
			mAccountViewModel.getUpdateResult().observe(this, updated -> {
				if (updated) {
					String str_data = gson.toJson(accountinfo);
					accountinfo.syncLocAccount_str(str_data, this.getApplicationContext());
				}
			});

		}
    


		private void init() {
			// The observers are attached before getAccountInfo so the server reply has a listener;
			// the local account is loaded here so the screen fills without waiting for the
			// network.
			mAccountViewModel = new ViewModelProvider(this).get(AccountViewModel.class);
			observeViewModel();
			accountinfo = accountinfo.getLocAccount(this);
			mAccountViewModel.getAccountInfo(accountinfo.getSerialNo(),tokenHandler.getToke(this));

			// Label order matters: index 0 pairs with UserGender false and index 1 with true in
			// every place that maps between them.
			g_items.add(getText(R.string.label_Feman).toString());
			g_items.add(getText(R.string.label_man).toString());

		accountinfo = accountinfo.getLocAccount(this);
		UserGender = Boolean.TRUE.equals(accountinfo.getGender());

		tvHeight.setText(""+accountinfo.getHeight());
		tvWeight.setText(""+accountinfo.getWeight());


		// Account status 1 shows the select prompt instead of a gender; the gender picker resets
		// it to 0 once a choice is made.
		if (accountinfo.getAccountStatus().intValue()==1){
				tvGender.setText(R.string.label_select);
		}
		else if (accountinfo.getGender()){
			tvGender.setText(g_items.get(1));
		}
		else{
			tvGender.setText(g_items.get(0));
		}

		int nowyear = Calendar.getInstance().get(Calendar.YEAR);
	
		for (int i=nowyear-150;i<nowyear;i++){
			year_items.add(""+i);
		}	
	
		//set month
		ArrayList<String> month_ = new ArrayList<>();
		for (int i=1;i<=12;i++){
			month_.add(String.format("%02d", i));
		}
		month_items.add(month_);
	
		//set date
		ArrayList<String> date_ = new ArrayList<>();
		for (int i=1;i<=31;i++){
			if (i<10){
				date_.add("0"+i);
			}
			else{
				date_.add(""+i);
			}
		}
		ArrayList<ArrayList<String>> date_2 = new ArrayList<>();
		date_2.add(date_);
		date_items.add(date_2);
	

		// Stored birthdays are yyyyMMdd; the first eight characters are split into year, month and
		// day, so YYYYMMDD displays as YYYY-MM-DD, and shorter or null values leave the field and
		// mBirthday unchanged.
		if (accountinfo.getBirthday()!=null &&  accountinfo.getBirthday().length() >= 8 ){
				String var_y = accountinfo.getBirthday().substring(0, 4);
				String var_m = accountinfo.getBirthday().substring(4, 6);
				String var_d = accountinfo.getBirthday().substring(6, 8);
				 ed_birthday.setText(var_y+"-"+var_m+"-"+var_d);
				 mBirthday=accountinfo.getBirthday();
		}

		edName.setText(accountinfo.getName());
		edIntro.setText(accountinfo.getSlogan());
		tvId.setText("Walkii-ID:"+accountinfo.getSerialNo());
		setUserPic(accountinfo.getImage());


		
		//image
			verifyStoragePermissions(this);
			btnImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Dialog_ImageChange();
				}
			});	

		for (int i=30;i<300;i++){
			H_items.add(i);
		}

		for (int i=20;i<300;i++){
			w_items.add(i);
		}

		 // Preselects the stored height by offset: a height of 170 gives index 140, and
		 // H_items.get(140) is 170 again; on confirm the chosen value is written to accountinfo
		 // and shown.
		 singlePicker_h = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
	        @Override
	        public void onOptionsSelect(int options1, int option2, int options3, View v) {
	           accountinfo.setHeight(H_items.get(options1));
			   tvHeight.setText(""+accountinfo.getHeight());
	        }
	    }).setCancelText(getText(R.string.btn_cancel).toString())
         .setSubmitText(getText(R.string.btn_confirm).toString())
	     .setCyclic(false, false, false)
	     .setSelectOptions(accountinfo.getHeight()-30)//設置默認選中第幾個
	     .build();
		
		 singlePicker_h.setPicker(H_items);
		
		 // Same offset rule with a base of 20: a stored weight of 60 preselects index 40.
		 singlePicker_w = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
	        @Override
	        public void onOptionsSelect(int options1, int option2, int options3, View v) {
	        	accountinfo.setWeight(w_items.get(options1));
				tvWeight.setText(""+accountinfo.getWeight());
	        }
	    }).setCancelText(getText(R.string.btn_cancel).toString())
         .setSubmitText(getText(R.string.btn_confirm).toString())
	     .setCyclic(false, false, false)
	     .setSelectOptions(accountinfo.getWeight()-20)//設置默認選中第幾個
	     .build();
		
		 singlePicker_w.setPicker(w_items);
		 
		 // Index 0 sets UserGender false and 1 sets it true; accountinfo's gender itself is only
		 // updated later in updateAccount.
		 singlePicker_g = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
		        @Override
		        public void onOptionsSelect(int options1, int option2, int options3, View v) {
		        	if (options1==0){
		        		UserGender=false;
		        	}
		        	else{
		        		UserGender=true;
		        	}

					if (accountinfo.getAccountStatus().intValue() == 1){
						accountinfo.setAccountStatus(0);
					}
				tvGender.setText(g_items.get(options1));
		        }
		    }).setCancelText(getText(R.string.btn_cancel).toString())
	         .setSubmitText(getText(R.string.btn_confirm).toString())
		     .setCyclic(false, false, false)
		     .build();
			
		 singlePicker_g.setPicker(g_items);
			
		 // Preselects the label matching the stored gender, using the same index mapping as the
		 // listener.
		 if ( accountinfo.getGender()){
				singlePicker_g.setSelectOptions(1);		
		 }
		 else{
				singlePicker_g.setSelectOptions(0);			
		 }
			
			
			Calendar selectedDate = Calendar.getInstance();
			Calendar startDate = Calendar.getInstance();
			Calendar endDate = Calendar.getInstance();
			
			// The picker range runs from the first day of 1911 to the last day of the current
			// year; endDate is the lower bound and startDate the upper one as passed to
			// setRangDate.
			endDate.set(1911, 0, 1);
			startDate.set(startDate.get(Calendar.YEAR), 11, 31);

			 singlePicker_birthday = new TimePickerBuilder(this, new OnTimeSelectListener() {
				    @Override
				    public void onTimeSelect(Date date, View v) {//选中事件回调
			            Calendar selectedDate = Calendar.getInstance();
			            selectedDate.setTime(date);
						int year = selectedDate.get(Calendar.YEAR);
						int month_day = selectedDate.get(Calendar.MONTH);
						int dayOfMonth = selectedDate.get(Calendar.DAY_OF_MONTH);

						String month = Integer.toString(month_day + 1);
						String day = Integer.toString(dayOfMonth);

						if (month_day < 9) {
							month = "0" + Integer.toString(month_day + 1);
						}

						if (dayOfMonth < 10) {
							day = "0" + Integer.toString(dayOfMonth);
						}

						ed_birthday.setText(year + "-" + month + "-" + day);//更新当前值
						mBirthday=year+""+month+""+day;
					}
				})
				.setRangDate(endDate,startDate)
				    .setCancelText(getText(R.string.btn_cancel).toString())
			         .setSubmitText(getText(R.string.btn_confirm).toString())
			         .build();
			 
			//有生日資料
			 
			if (accountinfo.getBirthday()!=null && accountinfo.getBirthday().length() >= 8 ){

					String var_y = accountinfo.getBirthday().substring(0, 4);
					String var_m = accountinfo.getBirthday().substring(4, 6);
					String var_d = accountinfo.getBirthday().substring(6, 8);
					// The stored month is one-based, so one is subtracted before giving it to
					// Calendar, which preselects the stored birthday in the picker.
					selectedDate.set(Integer.parseInt(var_y), Integer.parseInt(var_m)-1, Integer.parseInt(var_d));

				     singlePicker_birthday.setDate(selectedDate);					 
			 }
			 else {
				 //沒有輸入過,直接給1983 9/8
				 selectedDate.set(1983, 8, 8);						
				 singlePicker_birthday.setDate(selectedDate);
			 }
				 
				

				 
				Button btnHeight = (Button) findViewById(R.id.btn_height);
				Button btnWeight = (Button) findViewById(R.id.btn_weight);	
				Button btnGender = (Button) findViewById(R.id.btn_gender);	

			
				btnHeight.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {	
						singlePicker_h.show();
					}
				});
		
				btnWeight.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {	
						singlePicker_w.show();
					}
				});
			
				btnGender.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {	
						singlePicker_g.show();
					}
				});
			
				btn_birthday.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {	
						singlePicker_birthday.show();
					}
				});
				

				Button btnBack = (Button) findViewById(R.id.btn_back);	
				TextView tv_title = (TextView) findViewById(R.id.tv_title);	
				tv_title.setText(R.string.title_profile);
				// Unlike the back key path, this saves the local copy with the application
				// context; both run updateAccount first so the saved copy holds the edited fields.
				btnBack.setOnClickListener(new View.OnClickListener() {
					
				     @Override
				     public void onClick(View arg0) {
				    	updateAccount();
				     	accountinfo.syncLocAccount(accountinfo, getApplicationContext());
				      	finish();
				      }
				});  	
				


		}

		//tool for click
	private void Dialog_ImageChange(){
		final Dialog dialog = new Dialog(UserProfileActivity.this,R.style.TANCStyle);
		dialog.setContentView(R.layout.dialog_forum);
		Button btn1 = (Button)dialog.findViewById(R.id.btn);
		Button btn2 = (Button)dialog.findViewById(R.id.btn2);
		Button btn3 = (Button)dialog.findViewById(R.id.btn3);

		btn3.setVisibility(View.VISIBLE);

		btn1.setText(R.string.btn_change_porfileimg);
		btn1.setOnClickListener(new View.OnClickListener() {
				
			@Override		
			public void onClick(View arg0) {
				// Lets the user choose any image through ACTION_GET_CONTENT; the result returns to
				// onActivityResult under PHOTO_REQUEST_GALLERY.
				Intent intent = new Intent();
				/* 开启Pictures画面Type设定为image */
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				intent.setType("image/*"); 
				intent.setAction(Intent.ACTION_GET_CONTENT); 
				/* 取得相片后返回本画面 */
				startActivityForResult(intent, PHOTO_REQUEST_GALLERY);	
				dialog.cancel();

			}
		});

		btn2.setText(R.string.btn_remove_porfileimg);
		btn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Removing the picture shows the placeholder, sends a null image to the server and
				// clears it in accountinfo.
				setUserPic(null);
				mAccountViewModel.updateAccountImage(null,accountinfo.getSerialNo());
				accountinfo.setImage(null);
				dialog.cancel();

			}
		});


		btn3.setText(R.string.btn_cancel);
		btn3.setOnClickListener(new View.OnClickListener() {
				
			@Override		
			public void onClick(View arg0) {
				dialog.cancel();
			}
		});
		dialog.show();
	}
		 
		 /**
		  * All three permissions are requested together, though only the read permission is
		  * checked first.
		  */
		 private static String[] PERMISSIONS_STORAGE = {
			        Manifest.permission.READ_EXTERNAL_STORAGE,
			        Manifest.permission.WRITE_EXTERNAL_STORAGE,
				     Manifest.permission.CAMERA
			};
		

		 
		 /**
		  * Checks if the app has permission to read device storage
		  *
		  * If the app does not has permission then the user will be prompted to grant permissions
		  * @param activity
		  */
		 private static void verifyStoragePermissions(Activity activity) {
		     // Check if we have read permission
			 try{
		     // Only a missing read permission triggers the request, using request code 1; any
		     // exception is printed and ignored.
		     int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
		     if (permission != PackageManager.PERMISSION_GRANTED) {
		         // We don't have permission so prompt the user
			    ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, 1);
		     }
			 }catch(Exception e){
				 e.printStackTrace();
			 }
		 }	
    
		/**
		 * Overwrites only the fields the server account actually carries, so null values keep what
		 * init showed; the g_items size check guards the label lookup, and exceptions are printed
		 * and ignored.
		 */
		private void refreshProfileFromServer(Account account) {
			// 重整為背景回傳資料，無需再重查本機
			try {
				if (account.getHeight() != null) {
					tvHeight.setText(""+account.getHeight());
				}
				if (account.getWeight() != null) {
					tvWeight.setText(""+account.getWeight());
				}
				if (account.getAccountStatus() != null && account.getAccountStatus().intValue() == 1) {
					tvGender.setText(R.string.label_select);
				} else if (account.getGender() != null && g_items.size()>=2) {
					tvGender.setText(account.getGender()?g_items.get(1):g_items.get(0));
				}
				java.lang.String bday = account.getBirthday();
				if (bday != null && bday.length() >= 8) {
					String y = bday.substring(0,4);
					String m = bday.substring(4,6);
					String d = bday.substring(6,8);
					ed_birthday.setText(y+"-"+m+"-"+d);
					mBirthday = bday;
				}
				if (account.getName() != null) {
					edName.setText(account.getName());
				}
				if (account.getSlogan() != null) {
					edIntro.setText(account.getSlogan());
				}
			} catch (Exception e) {
				java.lang.System.out.println(e.getMessage());
			}
		}

		/**
		 * Copies the on-screen name and slogan, passed through InjectionFilter, together with
		 * UserGender and mBirthday into accountinfo, then asks the view model to save it with the
		 * stored token; the observer stores the local copy if that save succeeds.
		 */
		private void updateAccount(){
			String str_name = new InjectionFilter().filter(edName.getText().toString());
			accountinfo.setName(new InjectionFilter().filter(edName.getText().toString()));
			accountinfo.setSlogan(new InjectionFilter().filter(edIntro.getText().toString()));
			accountinfo.setGender(UserGender);
			accountinfo.setBirthday(mBirthday);
			accountinfo.setName(str_name);
			mAccountViewModel.updateAccount(accountinfo,accountinfo.getToken(getApplicationContext()));
		}
		 
		 @Override
		    public void onActivityResult(int requestCode, int resultCode, Intent data) {

		        // Image flow: a gallery result is sent to a square crop, and the crop result is
		        // decoded and uploaded, with the reply handled by mHandler_img.
		        switch (requestCode) {
		            case PHOTO_REQUEST_GALLERY:
		                if (data != null) {
							// Below API 30 a failure to start UCrop falls back to the Crop
							// library, which makes a square of at most 600 by 600 pixels; from API
							// 30 up only UCrop is used.
							if (Build.VERSION.SDK_INT<30){
								try {

									// Crops to a 1:1 ratio as PNG into a fixed file in the app
									// cache, so each crop overwrites the previous one.
									final UCrop.Options options = new UCrop.Options();
									options.setCompressionFormat(Bitmap.CompressFormat.PNG);
									options.setCompressionQuality(80);
									options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.ALL, UCropActivity.ALL);

									UCrop.of(data.getData(), Uri.fromFile(new File(getCacheDir(), "cropped_image.jpg")))
											.withAspectRatio(1, 1)
											.withOptions(options)
											.start(this, CROP_IMAGE_REQUEST);

								}catch (Exception e){
									Uri destinationUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
									Crop.of(data.getData(), destinationUri).asSquare().withMaxSize(600,600).start(this);
								}
							}
							else{

								final UCrop.Options options = new UCrop.Options();
								options.setCompressionFormat(Bitmap.CompressFormat.PNG);
								options.setCompressionQuality(80);
								options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.ALL, UCropActivity.ALL);

								UCrop.of(data.getData(), Uri.fromFile(new File(getCacheDir(), "cropped_image.jpg")))
										.withAspectRatio(1, 1)
										.withOptions(options)
										.start(this, CROP_IMAGE_REQUEST);

							}
						}
						break;
						case CROP_IMAGE_REQUEST:
							if (resultCode == RESULT_OK) {
								final Uri resultUri = UCrop.getOutput(data);
								if (resultUri != null) {
									BitmapFactory.Options options = new BitmapFactory.Options();
									// A sample size of 2 halves each side, so a 1000 by 1000 crop
									// decodes to 500 by 500, a quarter of the pixels; a decode
									// that runs out of memory during upload is only printed.
									options.inSampleSize = 2;
									Bitmap bitmap= BitmapFactory.decodeFile(resultUri.getPath(), options);


									try  {
										ImgHandler.API_upLoadImage(this,bitmap ,mHandler_img);
									}catch (OutOfMemoryError e){
										e.printStackTrace();
									}
								}
							}
						break;
						case Crop.REQUEST_CROP:
							if (resultCode == RESULT_OK) {
								// The fallback cropper's output is loaded from its URI and
								// uploaded through the same handler as the UCrop path.
								ImgHandler.API_upLoadImage(this,ImgHandler.getBitmapFromUri(this,Crop.getOutput(data)) ,mHandler_img);
							}
							break;
		            default:
		            	
		                break;
		        }
		        super.onActivityResult(requestCode, resultCode, data);
		    }

	/**
	 * A string longer than five characters is treated as an image address and loaded in the
	 * background over a white dot background; null or shorter strings show the placeholder
	 * picture.
	 */
	private void setUserPic(java.lang.String url){
			if (url!=null && url.length()>5){
					imgUser.setBackgroundResource(R.drawable.white_dot);

					 new DownloadImageTaskForUser(imgUser).execute(url);
			}
			else{
				imgUser.setBackgroundResource(com.galvotec.walkiiapp.R.drawable.pic_nobody_v1);
			}
	}
}
