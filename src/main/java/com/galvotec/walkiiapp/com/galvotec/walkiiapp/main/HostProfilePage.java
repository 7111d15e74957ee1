/*
 * Builds the host's profile menu in code and routes each menu choice to a screen, web page, dialog
 * or logout. onAttach keeps the host activity. onActivityCreated then runs findview, which reads
 * the screen metrics and the content frame, and init, which stacks rounded cards of rows into that
 * frame. Every row carries an Integer tag, and one shared click listener maps the tag to an
 * action. onResume refreshes the name and photo and tints the status bar; onPause puts the bar
 * back. Logout wipes account data and local files, then restarts at MainActivity.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.WalkiiLayout;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.DownloadImageTaskForUser;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.mappingTable;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.CouponActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.Device_sync;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.FansActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.HistoryActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.MedalActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.SettingActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.UserProfileActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;

import java.io.File;

public class HostProfilePage extends Fragment{
	private FrameLayout frame;
	private HostActivity main;
	private TextView  tvName,tvId;
	/**
	 * Parallel to imgIcon: init picks the label and icon for a row with the same index from both
	 * arrays, so the two must stay the same length and order.
	 */
	private int title[] = {
			R.string.title_profile,
			R.string.title_coupon,
			R.string.title_medal,
			R.string.btn_googlefit,
			R.string.title_follower,
			R.string.label_garmin,
			R.string.title_setting,
			R.string.title_forum,
			R.string.btn_rule,
			R.string.btn_rule
	};
	
	private int imgIcon[] = {
			R.drawable.icon_profile,
			R.drawable.icon_coupon,
			R.drawable.icon_medal,
			R.drawable.icon_sync_google,
			R.drawable.icon_followers,
			R.drawable.btn_watch,
			R.drawable.icon_setting,
			R.drawable.icon_forum,
			R.drawable.icon_attention,
			R.drawable.icon_inbody

	};
	private ImageView imgUser ;
	/**
	 * Set in findview and read by resizeView and resizeViewforCircle, so findview has to run
	 * before any layout is sized.
	 */
	private int screen_w,screen_h;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the fragment is attached to any activity other
		// than HostActivity; main is later used for the token, settings and the vendor value.
		main = (HostActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_profile, container, false);
		
		return view;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// findview must come first, because init needs screen_w, screen_h and frame.
		findview();
		init();
	}
	private void init(){
		// The same account supplies the name, the ID text and the photo URL at the end of this
		// method.
		Account ad = UserDataHandler.getAccountData(getActivity());
		
		ImageView img = new ImageView(getActivity());
		img.setLayoutParams(resizeView(0, 0,  720, 200));
		img.setBackgroundColor(new mappingTable().main_color);

		ImageView img2 = new ImageView(getActivity());
		// Circle views are sized only by the width factor, so 156x156 design units stay square;
		// for example, on a 1080px-wide screen this gives 234x234px.
		img2.setLayoutParams(resizeViewforCircle(47, 0, 156,156));
		img2.setBackgroundResource(R.drawable.bg_user);
		
		imgUser = new ImageView(getActivity());
		imgUser.setLayoutParams(resizeViewforCircle(50, 3, 150,150));
		imgUser.setBackgroundResource(R.drawable.pic_nobody_v1);
		
		tvName = new TextView(getActivity());
		tvName.setLayoutParams(resizeView(250, 20, 400, 70));
		tvName.setTextColor(Color.WHITE);
		tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		
		tvId = new TextView(getActivity());
		tvId.setLayoutParams(resizeView(250, 90, 600, 40));
		tvId.setTextColor(Color.WHITE);
		tvId.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		
		LinearLayout scrollContent = new LinearLayout(getActivity());
		scrollContent.setOrientation(LinearLayout.VERTICAL);

		// 各區塊之間留出距離
		FrameLayout.LayoutParams scrollParams =
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT
				);

		scrollParams.topMargin = dp(12);
		scrollParams.leftMargin = dp(16);
		scrollParams.rightMargin = dp(16);
		scrollParams.bottomMargin = dp(24);

		scrollContent.setLayoutParams(scrollParams);

		frame.addView(scrollContent);

		// Values are indexes into title and imgIcon. Group 1 uses them unchanged as click tags, so
		// tags 0 to 2 open the profile, coupons and medals.
		int group1[] = {
				0,
				1,
				2
		};

		LinearLayout group1Card = createMenuCard();

		for (int i = 0; i < group1.length; i++) {
			int titlePosition = group1[i];

			group1Card.addView(
					createMenuRow(
							imgIcon[titlePosition],
							title[titlePosition],
							titlePosition
					)
			);

			if (i < group1.length - 1) {
				group1Card.addView(createMenuDivider());
			}
		}

		scrollContent.addView(group1Card);

		// Tags become index + 1, so 4 to 8 turn into 5 to 9: follow list, device sync, settings,
		// external link and the info dialog.
		int group2[] = {
				4,
				5,
				6,
				7,
				8
		};

		LinearLayout group2Card = createMenuCard();

		LinearLayout.LayoutParams group2Params =
				(LinearLayout.LayoutParams) group2Card.getLayoutParams();

		group2Params.topMargin = dp(12);

		for (int i = 0; i < group2.length; i++) {
			int titlePosition = group2[i];

			// 點擊用的 tag 比 title/imgIcon 的 index 多 1
			group2Card.addView(
					createMenuRow(
							imgIcon[titlePosition],
							title[titlePosition],
							titlePosition + 1
					)
			);

			if (i < group2.length - 1) {
				group2Card.addView(createMenuDivider());
			}
		}

		scrollContent.addView(group2Card);

		LinearLayout logoutCard = createMenuCard();

		LinearLayout.LayoutParams logoutParams =
				(LinearLayout.LayoutParams) logoutCard.getLayoutParams();

		// 把登出按鈕和上面的分類區塊稍微拉開
		logoutParams.topMargin = dp(12);

		logoutCard.addView(
				createMenuRow(
						R.drawable.ic_profile_logout,
						R.string.btn_logout,
						20
				)
		);

		scrollContent.addView(logoutCard);
		
		tvName.setText(ad.getName());
		tvId.setText("Walkii-ID: #" + ad.getSerialNo());
		setUserPic(ad.getImage());
	}

	/**
	 * Converts dp to pixels for the current density and truncates toward zero. For example, 0.7dp
	 * at density 1.0 is 0.7px, which becomes 0.
	 */
	private int dp(float value) {
		return (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				value,
				getResources().getDisplayMetrics()
		);
	}

	/**
	 * The card is a white rectangle with 14dp corners. Clipping to its outline keeps each row's
	 * pressed highlight inside the rounded corners.
	 */
	private LinearLayout createMenuCard() {
		LinearLayout card = new LinearLayout(getActivity());
		card.setOrientation(LinearLayout.VERTICAL);

		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.RECTANGLE);
		shape.setColor(Color.WHITE);
		shape.setCornerRadius(dp(14));

		card.setBackground(shape);
		card.setClipToOutline(true);
		card.setPadding(0, dp(4), 0, dp(4));

		card.setLayoutParams(
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT
				)
		);

		return card;
	}

	/**
	 * Each row is 58dp tall: a 38dp circular icon (9dp padding leaves a 20dp image), a title, then
	 * a 16dp chevron. The tag is what the shared listener switches on.
	 */
	private View createMenuRow(int iconResId, int titleResId, int tag) {
		LinearLayout row = new LinearLayout(getActivity());
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(dp(16), 0, dp(16), 0);

		row.setLayoutParams(
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						dp(58)
				)
		);

		TypedValue typedValue = new TypedValue();
		// Resolves the theme's selectableItemBackground, so rows show the platform's press
		// feedback.
		getActivity().getTheme().resolveAttribute(
				android.R.attr.selectableItemBackground,
				typedValue,
				true
		);
		row.setBackgroundResource(typedValue.resourceId);

		row.setTag(tag);
		row.setOnClickListener(listener);

		ImageView icon = new ImageView(getActivity());

		GradientDrawable iconBg = new GradientDrawable();
		iconBg.setShape(GradientDrawable.OVAL);
		iconBg.setColor(Color.parseColor("#E8F8F5"));

		icon.setBackground(iconBg);
		icon.setImageResource(iconResId);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		icon.setPadding(dp(9), dp(9), dp(9), dp(9));

		LinearLayout.LayoutParams iconParams =
				new LinearLayout.LayoutParams(dp(38), dp(38));

		row.addView(icon, iconParams);

		TextView text = new TextView(getActivity());
		text.setText(titleResId);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		text.setTextColor(Color.parseColor("#1C1E23"));
		text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		text.setSingleLine(true);
		text.setEllipsize(TextUtils.TruncateAt.END);

		LinearLayout.LayoutParams textParams =
				new LinearLayout.LayoutParams(
						0,
						LinearLayout.LayoutParams.WRAP_CONTENT,
						1f
				);

		textParams.leftMargin = dp(14);
		textParams.rightMargin = dp(8);

		row.addView(text, textParams);

		ImageView arrow = new ImageView(getActivity());
		arrow.setImageResource(R.drawable.ic_chevron_right);
		arrow.setColorFilter(Color.parseColor("#9A9DA3"));

		LinearLayout.LayoutParams arrowParams =
				new LinearLayout.LayoutParams(dp(16), dp(16));

		row.addView(arrow, arrowParams);

		return row;
	}

	private View createMenuDivider() {
		View divider = new View(getActivity());
		divider.setBackgroundColor(Color.parseColor("#EEEEEE"));

		LinearLayout.LayoutParams params =
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						Math.max(1, dp(0.7f))
				);

		// 分隔線左右各內縮 16dp
		params.leftMargin = dp(16);
		params.rightMargin = dp(16);

		divider.setLayoutParams(params);

		return divider;
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View clickedView) {
			// Every row from createMenuRow holds an Integer tag. Any other view hooked to this
			// listener without one would fail here.
			int tag = ((Integer)clickedView.getTag()).intValue();
			switch(tag){
			case 0:
				toUserPorfilePage();
				break;
			case 1:
				toCoupon();
				break;
			case 2:
				toMedalList();
				break;
			case 3:
				toHistory();
				break;
			case 4:
				// The web page gets the account serial number and the host activity's token as
				// query parameters.
				String url="https://www.fitness-host.example/test/2024/inbody_list.html?uid="+
				UserDataHandler.getAccountData(getActivity()).getSerialNo()+"&msid=0&token="+main.getToken();
				toWebView(url);
				break;
			case 5:
				toFollow();
				break;
			case 6:
				toGarmin();
				break;
			case 7:
				main.toSetting();
				break;
			case 8:
				 Uri uri = Uri.parse("https://line.me/R/ti/p/%40placeholder");
				 // ACTION_VIEW hands the link to whatever app handles it; startActivity throws
				 // ActivityNotFoundException if none does.
				 Intent it = new Intent(Intent.ACTION_VIEW, uri);
				 startActivity(it);
				break;
			case 9:
				DialogInfo();
				break;
			case 20:
				dialogLogout();
				break;
			default:
				break;
			}
		}
	};
	
	private void dialogLogout(){
		// button1 just closes the dialog; button2 confirms logout.
		final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);
		dialog.setContentView(R.layout.dialog_select_tool);
		Button btn1 = (Button) dialog.findViewById(R.id.button1);
		Button btn2 = (Button) dialog.findViewById(R.id.button2);
		TextView title = (TextView) dialog.findViewById(R.id.title);
		title.setText(R.string.title_logout);
		btn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				dialog.cancel();
			}
		});
		btn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				dialog.cancel();
				// Clears the stored account before the vendor value, preferences and files are
				// wiped, so the restarted MainActivity finds no login.
				UserDataHandler.cancelAccount(getActivity().getApplicationContext());
				main.inputData_String("vendor", null);
				// The loaded preferences outlive their deleted file, so they are cleared as well.
				getActivity().getSharedPreferences("loc_data", Context.MODE_PRIVATE).edit().clear().commit();
				// Cache, database and preference folders are emptied only one level deep;
				// File.delete leaves a non-empty subfolder in place.
				deleteLocalFiles(getActivity().getCacheDir());
				deleteLocalFiles(new File("/data/data/" + getActivity().getPackageName() + "/databases"));
				deleteLocalFiles(new File("/data/data/" + getActivity().getPackageName() + "/shared_prefs"));
				Intent intent = new Intent();
				intent.setClass(getActivity(), MainActivity.class);
				// After the new MainActivity starts, finishing this activity removes the profile
				// from the back stack, so Back cannot return to it.
				startActivity(intent);
				getActivity().finish();
			}
		});
		dialog.show();
	}

	/** 刪除目錄內第一層的檔案 */
	private static void deleteLocalFiles(File file) {
		if (file == null || !file.exists() || !file.isDirectory()) return;
		File[] files = file.listFiles();
		if (files == null) return;
		for (File f : files) {
			f.delete();
		}
	}



	private void toWebView(String url){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// WebViewOnlyActivity reads the address from the "url" extra.
		bundle.putString("url", url);
		intent.putExtras(bundle);
		intent.setClass(getActivity(), WebViewOnlyActivity.class);
		startActivity(intent);
	}
	

	private void findview(){
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screen_w = metrics.widthPixels;
		// The width comes straight from the display. The height is a design height worked out from
		// the width by WalkiiLayout, not the real pixel height.
		screen_h = WalkiiLayout.designScreenHeight(metrics.widthPixels);
		frame = (FrameLayout) getView().findViewById(R.id.content_frame);

		try {
			// The version label is optional: a missing view or null versionName skips it, and an
			// exception is only printed.
			android.widget.TextView tv = (android.widget.TextView) getView().findViewById(R.id.tv_profile_version);
			android.content.pm.PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			String versionName = pi.versionName;
			if (tv != null && versionName != null) {
				tv.setText(getString(R.string.profile_version, versionName));
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}
	
	
	private void setUserPic(String url){
		// Only URLs of 6 to 39 characters are loaded. Otherwise the image keeps its current
		// background, which on first build is the pic_nobody_v1 placeholder.
		if(url!=null && url.length()>5 && url.length()<40){
			try {
				// The white_dot background is set first, so the download task starts from a blank
				// circle.
				imgUser.setBackgroundResource(R.drawable.white_dot);
				new DownloadImageTaskForUser(imgUser).execute(url);
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
	}
	public static BitmapFactory.Options getBitmapOptions(int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return options;
	}
	
	

	/**
	 * Maps a point on a 720x1280 design to pixels. x, y and width scale with the width, and height
	 * also uses the width factor.
	 */
	private ViewGroup.LayoutParams resizeViewforCircle(int x,int y, int width, int heigth){
		FrameLayout.LayoutParams pcp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		
		double ww = screen_w / (double)720; 
		double hh= (double)screen_h / (double)1280; 
		pcp.leftMargin = (int)((double)x*ww);
		pcp.topMargin = (int)((double)y*hh);
		pcp.width = (int)((double)width*ww);
		pcp.height = (int)((double)heigth*ww);
		return pcp;
	}
	
	/**
	 * Like resizeViewforCircle, but height scales by screen_h/1280. For example, with screen_w
	 * 1080, x 250 gives a left margin of 375px.
	 */
	private ViewGroup.LayoutParams resizeView(int x,int y, int width, int heigth){
		FrameLayout.LayoutParams pcp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		
		double ww = screen_w / (double)720; 
		double hh= (double)screen_h / (double)1280; 
		pcp.leftMargin = (int)((double)x*ww);
		pcp.topMargin = (int)((double)y*hh);
		pcp.width = (int)((double)width*ww);
		pcp.height = (int)((double)heigth*hh);
		return pcp;
	}


	private void toMedalList(){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// MedalActivity receives the whole account as JSON under the "data" extra.
		bundle.putString("data", new Gson().toJson(UserDataHandler.getAccountData(getActivity())));
		intent.putExtras(bundle);
		intent.setClass(getActivity(), MedalActivity.class);
		startActivity(intent);
	}
	
	
	private void toUserPorfilePage(){
		Intent intent = new Intent();
		intent.setClass(getActivity(), UserProfileActivity.class);
		// Started for a result with request code 0; the fragment has no result handler, and
		// onResume refreshes the name and photo when this page returns.
		startActivityForResult(intent, 0);
	}
	
	private void toSetting(){
		Intent intent = new Intent();
		intent.setClass(getActivity(), SettingActivity.class);
		startActivity(intent);
	}
	
	
	
	private void toCoupon(){
		Intent intent = new Intent();
		intent.setClass(getActivity(), CouponActivity.class);
		startActivity(intent);
	}
	
	
	
	private void toGarmin(){
		Intent intent = new Intent();
		intent.setClass(getActivity(), Device_sync.class);
		startActivity(intent);
	}
	
	
	private void toSumSUNG(){
		Intent intent = new Intent();
		intent.setClass(getActivity(), SunSumgFitActivity.class);
		startActivity(intent);
	}
	
	private void toFollow(){
		Intent intent = new Intent();
		intent.setClass(getActivity(), FansActivity.class);
		startActivity(intent);
	}
	
	
	private void toHistory(){
		Intent intent = new Intent();
		intent.setClass(getActivity(), HistoryActivity.class);
		startActivity(intent);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Tints the bar for this page whenever it becomes visible; onPause reverses it.
		applyProfileStatusBar(true);
		Log.v("info","onResume");
		Account ad = UserDataHandler.getAccountData(getActivity());
		// Only the name and photo are refreshed here; the ID text is set once in init.
		tvName.setText(ad.getName());
		setUserPic(ad.getImage());
	}
	
	
	
	private void DialogInfo() {
		final Dialog dialog = new Dialog(getActivity(), R.style.Dialog_Fullscreen);
		dialog.setContentView(R.layout.dialog_information);
		Button btn = (Button) dialog.findViewById(R.id.btn);
		ImageView img = (ImageView) dialog.findViewById(R.id.img);
		TextView cont1 = (TextView) dialog.findViewById(R.id.cont1);
		TextView cont2 = (TextView) dialog.findViewById(R.id.cont2);
		// The Google status chooses between two sets of explanatory text and sync images.
		if(ParamaterHandler.getGoogleStatus(getActivity())) {
			cont1.setText(R.string.label_info_cont1);
			cont2.setText(R.string.label_info_cont2);
			img.setBackgroundResource(R.drawable.icon_sync);
	    }else {
	    	cont2.setText(R.string.label_info_cont2_hc);
	    	cont1.setText(R.string.label_info_cont1_hc);
	    	img.setBackgroundResource(R.drawable.icon_sync_1);
	    }
	    btn.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	
	            	dialog.cancel();
	            } 
	          });  
	    dialog.show();
	 }

	@Override
	public void onPause() {
		super.onPause();
		applyProfileStatusBar(false);
	}

	// 處理「狀態列顏色 + icon 顏色」，離開頁面時還原。
	private void applyProfileStatusBar(boolean isProfile) {
		Activity activity = getActivity();
		if (activity == null) return;

		// Uses the fixed light tint while on the profile page, and the theme's colorPrimaryDark
		// when leaving it.
		int color = isProfile ? 0xFFDFF1EF : ContextCompat.getColor(activity, R.color.colorPrimaryDark);

		try {
			// 同時更新 tag 為 "wk_status_scrim" 的 View 背景色
			View content = activity.findViewById(android.R.id.content);
			if (content != null) {
				// Some layouts draw a view tagged "wk_status_scrim" behind the status bar, so it
				// gets the same color to match.
				View scrim = content.findViewWithTag("wk_status_scrim");
				if (scrim != null) scrim.setBackgroundColor(color);
			}

			activity.getWindow().setStatusBarColor(color);

			// icon 顏色
			WindowInsetsControllerCompat controller =
					WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
			if (controller != null) {
				// Light status-bar appearance means dark icons, which keep them readable on the
				// light profile tint; false restores light icons for the darker primary color.
				controller.setAppearanceLightStatusBars(isProfile);
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}
	
}
