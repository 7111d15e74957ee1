/*
 * Shows a mission page in a WebView and lets the user post one picture with text as an achievement
 * for that mission. On start it fetches the mission record on a worker thread, and
 * mHandler_mission builds the page address from the mission note plus the record's values, loads
 * it, and decides whether the share button is live. Sharing runs a gallery pick, a square crop to
 * 600 by 600, an upload of the image to Imgur, and then a post of an Achievements record carrying
 * the returned link. A successful post triggers a mission detail update, which fetches the mission
 * again and so refreshes the page. Worker threads do not touch views: each hands a "response"
 * string to a Handler, and the text "null" marks failure.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.dataservice.MissionDataService;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.FileProvider7;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.LogcatInfo;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.RealPathUtil;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ServiceTool;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;
import com.galvotec.walkiiapp.com.runii.walkii.bean.AchievementsId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetailId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoId;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class MissioninfoWebforPicPage extends Fragment {
	private Button btn;
	private TextView tv, index, tv2;
	/**
	 * Host activity, cast in onAttach. It supplies the mission (myMissionInfo), the account
	 * (getHost), the token and the temp file.
	 */
	private MissioninfoActivityPic main;
	private WebView mWebview;

	private ImageView uploadimg;
	private Button mbtnUPload;
	ProgressBar mbar;

	private final static int PHOTO_REQUEST_GALLERY = 2;
	private final static int PHOTO_CUT = 3;
	private final static int CHOOSE_BIG_PICTURE = 4;
	/**
	 * tempFile and tempFile2 both point at the host's tempFile (set in init). The system crop
	 * writes its output to tempFile2, and the CHOOSE_BIG_PICTURE branch reads it back.
	 */
	private File tempFile;
	private File tempFile2;
	private Bitmap mbitmap;
	/**
	 * Imgur link of the picture shown in the dialog. It is null until an upload succeeds, and the
	 * post button refuses to go on while it is null.
	 */
	private String mImgurl;
	/**
	 * Delete hash from the last Imgur reply, sent with the achievement as its record field.
	 */
	private String deletehash = "";

	private Dialog mdialog;

	DisplayImageOptions options;
	ImageLoader imageLoader = ImageLoader.getInstance();
	public ServiceTool serviceTool = null;

	private ProgressBar mDialogProgressBar;
	/**
	 * Sent as the achievement's authority. The dialog toggle sets it to false when checked and
	 * true when unchecked, and nothing resets it between dialogs.
	 */
	private boolean isPublic = true;

	private MissionDataService missionDataService = new MissionDataService();
	/**
	 * Last mission record parsed by mHandler_mission, or null after a failed fetch.
	 */
	private MissionInfo missionInfo=null;
	GMTTransfer gmt_tool = new GMTTransfer();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Because of this cast, only a MissioninfoActivityPic can host this fragment; any other
		// activity throws ClassCastException here.
		main = (MissioninfoActivityPic) activity;
		mImgurl = null;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.webview4_sync, container, false);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// findview must run first, because init leads to handlers that use btn, tv and the WebView
		// that it looks up.
		findview();
		init();

	}

	private void init() {
		// The share button stays off until mHandler_mission decides the mission is open; if that
		// handler fails, the button stays off.
		btn.setClickable(false);
		// The same missionDataService instance is read later for isOpenPublicFunc, MinWordsLimite
		// and isOnlyOnceLimite.
		missionDataService.API_ConfirmPostAndWordsLimite(main.myMissionInfo.getMissionNo(),getActivity());
		tempFile = main.tempFile;
		tempFile2 = main.tempFile;
		LogcatInfo.showinfo("API_GetMissionInfo", getClass().getName());
		API_GetMissionInfo(main.myMissionInfo.getMissionNo());

	}

	private void API_GetMissionInfo(final int missionno) {
		// The endpoint is resolved on the calling thread before the worker starts, so the worker
		// only uses the string.
		final String url = getText(R.string.api_getmissioninfoByid).toString();
		new Thread(new Runnable() {

			@Override
			public void run() {
				Bundle data = new Bundle();
				MissionInfo missionInfo = new MissionInfo();
				MissionInfoId id = new MissionInfoId();
				id.setMissionNo(missionno);
				id.setAccountSerialNo(main.getHost().getSerialNo());
				missionInfo.setId(id);
				HashMap<String, MissionInfo> keyMap = new HashMap<String, MissionInfo>();
				keyMap.put("missionInfo", missionInfo);
				// The body wraps a MissionInfo that holds only its id (mission number and account
				// serial) under the key missionInfo, with dates in yyyy-MM-dd HH:mm:ss.
				String str = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().toJson(keyMap);

				String result;
				try {
					result = HttpUtile.getHtmlByPost(url, str);
					if (result != null) {
						// Only the inner missionInfo value is passed on, as a JSON string. A null
						// reply, or any exception (including a reply without that key), sends the
						// text null instead.
						String missionInfoJsonString = new JSONObject(result).getString("missionInfo");
						data.putString("response", missionInfoJsonString);
					} else {
						data.putString("response", "null");
					}
					Message msg = new Message();
					msg.setData(data);
					mHandler_mission.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
					data.putString("response", "null");
					Message msg = new Message();
					msg.setData(data);
					mHandler_mission.sendMessage(msg);
				}

			}
		}).start();
	}

	private void findview() {
		Button btnsetting = (Button) getView().findViewById(R.id.btnsetting);
		btnsetting.setVisibility(View.GONE);
		mbar = (ProgressBar) getView().findViewById(R.id.myProgressBar);
		btn = (Button) getView().findViewById(R.id.btn);
		tv = (TextView) getView().findViewById(R.id.tv);
		tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/trade.ttf"));
		tv2 = (TextView) getView().findViewById(R.id.tv2);
		index = (TextView) getView().findViewById(R.id.index);
		mWebview = (WebView) getView().findViewById(R.id.webview);

		WebSettings webSettings = mWebview.getSettings();
		// JavaScript, a wide viewport and overview mode let the mission page run its scripts and
		// fit the screen width.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		// A plain WebViewClient keeps links opening inside this WebView instead of handing them to
		// a browser.
		mWebview.setWebViewClient(new WebViewClient());

		mWebview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the bar hides. Any lower value shows the bar again if it is hidden and
				// sets its level, so each new page load brings the bar back.
				if (newProgress == 100) {
					mbar.setVisibility(View.INVISIBLE);
				} else {
					if (View.INVISIBLE == mbar.getVisibility()) {
						mbar.setVisibility(View.VISIBLE);
					}
					mbar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});

		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				upload_img();

			}
		});
		btn.setText(R.string.btn_share);

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	private void upload_img() {
		// Each post starts without a picture, so an earlier upload is not sent again.
		mImgurl = null;

		mdialog = new Dialog(getActivity(), R.style.Dialog_Fullscreen);
		mdialog.setContentView(R.layout.dialog_uploadpic);
		mdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		uploadimg = (ImageView) mdialog.findViewById(R.id.pic3);
		final ToggleButton toggle_public = (ToggleButton) mdialog.findViewById(R.id.toggle_public);
		TextView publictips = (TextView) mdialog.findViewById(R.id.publictips);
		Button btncancel = (Button) mdialog.findViewById(R.id.btnCancel);
		mbtnUPload = (Button) mdialog.findViewById(R.id.btn);
		Button btn3 = (Button) mdialog.findViewById(R.id.pic4);
		final EditText edpara = (EditText) mdialog.findViewById(R.id.ed1);
		TextView title = (TextView) mdialog.findViewById(R.id.title);
		title.setText(R.string.title_selectoic);
		// The privacy toggle and its tip appear only when the data service has isOpenPublicFunc
		// set.
		if (missionDataService.isOpenPublicFunc) {
			toggle_public.setVisibility(View.VISIBLE);
			publictips.setVisibility(View.VISIBLE);
		}
		toggle_public.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Checked means private, so isPublic becomes false.
				if (toggle_public.isChecked()) {
					isPublic = false;
				} else {
					isPublic = true;
				}

			}
		});
		mDialogProgressBar = (ProgressBar) mdialog.findViewById(R.id.progressBar1);
		mDialogProgressBar.setVisibility(View.INVISIBLE);
		btncancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mdialog.cancel();

			}
		});
		btn3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Opens a content picker for any image; the result comes back to onActivityResult
				// under PHOTO_REQUEST_GALLERY.
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// 启动系统相册
				startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
			}
		});
		mbtnUPload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The button disables itself so that a second tap cannot start a second post.
				// Every path that does not go on to the confirm dialog turns it back on, and so
				// does cancelling that dialog.
				mbtnUPload.setClickable(false);
				if (mImgurl == null) {
					show_info(R.string.show_data_lack);
					mbtnUPload.setClickable(true);
				} else if (edpara.getText().toString().length() >= missionDataService.MinWordsLimite) {
					DiologNotic(mImgurl, edpara.getText().toString());
				}else{
					show_info("字數不足，需要大於"+missionDataService.MinWordsLimite);
					mbtnUPload.setClickable(true);
				}				
			}
		});
		mdialog.show();
	}

	private void DiologNotic(final String url, final String cont) {

		// Confirmation dialog warning that the post cannot be changed after upload.
		final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);
		dialog.setContentView(R.layout.dialog_select_tool);
		Button b2 = (Button) dialog.findViewById(R.id.button1);
		Button btn_ok = (Button) dialog.findViewById(R.id.button2);
		TextView message = (TextView) dialog.findViewById(R.id.title);
		message.setText("上傳後將無法修改\n請確認是否已完成編輯");

		message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        
		btn_ok.setText(R.string.btn_confirm);
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Confirming starts the post and then dismisses the dialog. dismiss does not fire
				// the cancel listener, so the upload button stays off until uploadresult decides
				// the outcome.
				Api_insertAchieve(url,cont);
				dialog.dismiss();
			}
		});

		b2.setText(R.string.btn_cancel);
		b2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// cancel also fires the cancel listener below, which makes the same
				// setClickable(true) call.
				mbtnUPload.setClickable(true);
				dialog.cancel();

			}
		});
		// Closing the dialog with the back key or an outside tap turns the upload button back on.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				mbtnUPload.setClickable(true);
			}
		});

		dialog.show();

	}
 
	private void Api_insertAchieve(final String url, final String cont) {
		
		final String URL = getText(R.string.api_insertachieve).toString();
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> map = new HashMap<String, Object>();
				Achievements achievements = new Achievements();
				AchievementsId id = new AchievementsId();
				id.setAccountSerialNo(main.getHost().getSerialNo());
				// The record id pairs the account with the time from gmt_tool.setGMTdate(0).
				id.setTimes(gmt_tool.setGMTdate(0));
				achievements.setAchievementNo(0);
				achievements.setId(id);
				// Authority follows the privacy toggle: true unless the toggle was last clicked
				// into its checked state.
				achievements.setAuthority(isPublic);
				achievements.setDistance(0);
				achievements.setDuration(0);
				achievements.setHeart(0);
				achievements.setImageUrl(url);
				achievements.setLocation(null);
				achievements.setMissionNo(main.myMissionInfo.getMissionNo());
				// The record field carries the Imgur delete hash saved by the last updateImage.
				achievements.setRecord(deletehash);
				achievements.setNote(cont);
				achievements.setTitle(main.myMissionInfo.getMissionName());
				// Type 4 is fixed and the workout values are zero; only the picture link, the
				// text, the mission number and the title carry data.
				achievements.setType(4);
				map.put("achievements", achievements);
				map.put("token", main.getToken());
				String str = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().toJson(map);
				try {
					// The raw reply goes to uploadresult unchanged. On an exception an empty
					// message is sent instead, and its data has no response string.
					String result = HttpUtile.getHtmlByPost(URL, str);
					Bundle data = new Bundle();
					Message msg = new Message();
					data.putString("response", result);
					msg.setData(data);
					uploadresult.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
					uploadresult.sendEmptyMessage(0);

				}
			}
		}).start();
	}

	/**
	 * This Handler is created together with the fragment, so handleMessage runs on the looper of
	 * the thread that built it rather than on the worker.
	 */
	private Handler uploadresult = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String r = msg.getData().getString("response");
			try {
				JSONObject jRootObj = new JSONObject(r);
				// On success it starts the mission detail update, turns the share button into a
				// gray, unclickable finished-today label and closes the picture dialog. If
				// isSuccess is false, or the reply does not parse, the upload button is turned
				// back on and a failure toast appears.
				if (jRootObj.getBoolean("isSuccess")) {
					show_info(R.string.show_uploadsuccess);
					API_insertmissioninfodetail();
					btn.setClickable(false);
					btn.setText(R.string.index_finished_today);
					btn.setTextColor(Color.GRAY);
					btn.setBackgroundResource(R.drawable.btn_small_corn_gray);
					mdialog.cancel();

				} else {
					mbtnUPload.setClickable(true);
					show_info(R.string.show_fail);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mbtnUPload.setClickable(true);
				show_info(R.string.show_fail);
			}
		};
	};
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case PHOTO_REQUEST_GALLERY:
			// Only the presence of data is checked, so a pick that returns no intent does nothing.
			if (data != null) {

				// Below API 30 the picked item is turned into a file path by the helper for that
				// API level and cropped by the system crop activity. From API 30 the crop library
				// works on the content URI directly.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				{
					String a = RealPathUtil.getRealPathFromURI_BelowAPI11(getActivity(), data.getData());
					cropPicAcndroid(Uri.fromFile(new File(a)));
				}else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
					String a = RealPathUtil.getRealPathFromURI_API11to18(getActivity(), data.getData());
					cropPicAcndroid(Uri.fromFile(new File(a)));
				}else if(Build.VERSION.SDK_INT <  Build.VERSION_CODES.R)
				{
					// If any path lookup throws, the content URI itself is handed to the system
					// crop.
					try {
						FileProvider7.getPath(getActivity(), data.getData());
						String b = RealPathUtil.getRealPathFromURI_API19(getActivity(), data.getData());
						cropPicAcndroid(Uri.fromFile(new File(b)));
					}catch (Exception e){
						cropPicAcndroid(data.getData());
					}
				}else{
					CropPicWithLib(data.getData());
				}


			}
			break;
		case CHOOSE_BIG_PICTURE:
			// 读取相册缩放图片
			if (data != null) {
				// The cropped picture is read from tempFile2, the output file given to the crop
				// intent; the returned intent only gates this branch.
				ContentResolver cr = getActivity().getContentResolver();
				Uri uri = Uri.fromFile(tempFile2);
				if (uri != null) {
					try {
						InputStream in = cr.openInputStream(uri);
						Bitmap b;
						try {
							b = BitmapFactory.decodeStream(in);
						} finally {
							// The stream is closed even if decoding throws.
							in.close();
						}
						// A failed decode passes null, which updateImage reports as a failure.
						updateImage(b);
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
			break;
		case Crop.REQUEST_CROP:
			Log.d("DDW", "resultCode=" + resultCode);
			Log.d("DDW", "data=" + data);
			handleCrop(resultCode, data);
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	private void CropPicWithLib(Uri source){
		getTargetFragment();
		// Crop output always goes to the same cache file named cropped, and each crop overwrites
		// it.
		Uri destination = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
		// Square crop capped at 600 by 600, the same size the system crop asks for. Passing this
		// fragment routes the result to its onActivityResult under Crop.REQUEST_CROP.
		Crop.of(source, destination).asSquare().withMaxSize( 600, 600).start(getActivity(),this);
	}

	public void handleCrop(int resultCode, Intent result) {
		// Cancelled or failed crops are ignored. On RESULT_OK the output URI is decoded and
		// uploaded.
		if (resultCode == Activity.RESULT_OK) {
			updateImage(getBitmapFromUri(getActivity(),(Crop.getOutput(result))));
		}
	}


	/**
	 * Decodes a bitmap through a read-only file descriptor. It returns null if the URI cannot be
	 * opened or decoded, and it closes any descriptor it opened.
	 */
	public Bitmap getBitmapFromUri(Context ctx,Uri uri){
		Bitmap bitmap = null;

		ParcelFileDescriptor partDesc = null;
		try {
			partDesc = ctx.getContentResolver().openFileDescriptor(uri,"r");
			if (partDesc != null && partDesc.getFileDescriptor() != null) {
				bitmap = BitmapFactory.decodeFileDescriptor(partDesc.getFileDescriptor());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (partDesc != null) {
				try{partDesc.close();} catch (IOException e) { }
			}
		}

		return bitmap;
	}

	private void cropPicAcndroid(Uri a) {
		// System crop intent with a square aspect. The 600 by 600 JPEG is written to tempFile2
		// rather than returned in the intent, and it is read back under CHOOSE_BIG_PICTURE.
		Intent intent = new Intent("com.android.camera.action.CROP");
		if (Build.VERSION.SDK_INT >= 24) {
			// From API 24 the crop activity needs read permission granted on the URI.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		intent.setDataAndType(a, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 600);
		intent.putExtra("outputY", 600);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra("output", Uri.fromFile(tempFile2));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, CHOOSE_BIG_PICTURE);

	}

	/**
	 * Takes a bitmap returned inline under the data extra, uploads it, then deletes tempFile; any
	 * exception is swallowed.
	 */
	private void sentPicToNext(Intent picdata) {
		Bundle bundle = picdata.getExtras();

		if (bundle != null) {
			Bitmap photo = bundle.getParcelable("data");
			try {
				updateImage(photo);
				tempFile.delete();
			} catch (Exception e) {
				e.getStackTrace();
			}

		}
	}

	public void updateImage(Bitmap bitmap) {
		// A null bitmap, as from a failed decode, shows a failure toast and uploads nothing.
		if (bitmap == null) {
			show_info(R.string.show_fail);
			return;
		}
		// The spinner shows while the upload runs. The bitmap is kept in mbitmap so the preview
		// can be set once the upload succeeds.
		mDialogProgressBar.setVisibility(View.VISIBLE);
		// 编码
		mbitmap = bitmap;
		// 将其保存在流中
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 80 does not change the bytes.
		bitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
		byte[] bitmapByte = byteArrayOutputStream.toByteArray();
		// 转化成base64
		final String imageString = new String(Base64.encodeToString(bitmapByte, Base64.DEFAULT));
		final String imgurClientID = getText(R.string.imgur_key).toString();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {

				String result = null;
				Bundle data = new Bundle();
				String keyString = "https://api.imgur.com/3/upload.json";
				String url = null;
				try {
					// The reply's data object supplies the link, which is posted to mHandler_test,
					// and the deletehash, which is stored for the achievement. A missing field or
					// a failed request throws and posts the text null.
					result = HttpUtile.uploadimagetoImgur(keyString, imgurClientID, imageString);
					String dataJson = new JSONObject(result).getString("data");
					url = new JSONObject(dataJson).getString("link");
					deletehash=new JSONObject(dataJson).getString("deletehash");

					if (result != null) {
						data.putString("response", url);
					} else {
						data.putString("response", "null");
					}
					Message msg = new Message();
					msg.setData(data);

					mHandler_test.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
					data.putString("response", "null");
					Message msg = new Message();
					msg.setData(data);
					mHandler_test.sendMessage(msg);
				}
			}
		});
		t.start();
	}

	/**
	 * On a link it hides the spinner, stores the link in mImgurl and shows the kept bitmap as a
	 * preview. On null it hides the spinner, shows a failure toast and leaves mImgurl as it was.
	 */
	private Handler mHandler_test = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String r = msg.getData().getString("response");
			if (!r.equalsIgnoreCase("null")) {
				try {

					mDialogProgressBar.setVisibility(View.GONE);
					mImgurl = r;
					uploadimg.setImageBitmap(mbitmap);

				} catch (Exception e) {

				}
			} else {
				mDialogProgressBar.setVisibility(View.GONE);
				show_info(R.string.show_fail);
			}
		}
	};

	/**
	 * Shared parser for mission replies, using the same date format as the requests.
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

	private Handler mHandler_mission = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			String r = msg.getData().getString("response");
			LogcatInfo.showinfo("mHandler_mission", getActivity().getPackageName());
			if (!r.equalsIgnoreCase("null")) {
				try {
					MissionInfo jdata = gson.fromJson(r, MissionInfo.class);
					missionInfo= jdata;					
					// tmp is the last character of the mission note and decides how the parameters
					// are joined.
					String tmp=main.myMissionInfo.getNote().substring(main.myMissionInfo.getNote().length()-1);
					String finalurl="";
					tv.setText(""+jdata.getStage() );
					// With the note m/page the address becomes m/page?uid=…, m/page?a=1 becomes
					// m/page?a=1&uid=…, and m/page?a=1& takes uid=… directly. The rest adds the
					// mission number, the token and the record's status, stage, distance,
					// calories, duration, score and group.
					if (tmp.equalsIgnoreCase("&")) {
						finalurl=main.myMissionInfo.getNote()+"uid="+main.getHost().getSerialNo()+"&msid="+main.myMissionInfo.getMissionNo()+"&token="
                                + main.getToken()+"&status=" + jdata.getStatus()+"&stage="+jdata.getStage()+"&dist="+jdata.getDistance()+
								"&kcal="+jdata.getCalories()+"&dur="+jdata.getDuration()+"&score="+jdata.getScore()+"&group="+jdata.getGroupNo();
					}else {
						finalurl=main.myMissionInfo.getNote()+(main.myMissionInfo.getNote().contains("?")?"&uid=":"?uid=")+main.getHost().getSerialNo()+"&msid="+main.myMissionInfo.getMissionNo()+"&token="
								+ main.getToken()+"&status=" + jdata.getStatus()+"&stage="+jdata.getStage()+"&dist="+jdata.getDistance()+
								"&kcal="+jdata.getCalories()+"&dur="+jdata.getDuration()+"&score="+jdata.getScore()+"&group="+jdata.getGroupNo();
					}
					mWebview.loadUrl(finalurl);
					// If isEnd is true for the time from setGMTdate(0), the share controls hide
					// and tv2 shows index_finished. Otherwise, if isPrepare is true, tv2 shows
					// index_unstart. Otherwise the button opens, unless isOnlyOnceLimite is set
					// and the record has a non-zero stage with a finish time on today's date, in
					// which case tv2 shows index_finished_today.
					if (main.myMissionInfo.isEnd(gmt_tool.setGMTdate(0))) {
						btn.setVisibility(View.GONE);
						index.setVisibility(View.GONE);
						tv.setVisibility(View.GONE);
						tv2.setVisibility(View.VISIBLE);
						btn.setClickable(false);
						tv2.setText(R.string.index_finished);

					} else {
						if (main.myMissionInfo.isPrepare(gmt_tool.setGMTdate(0))) {
							btn.setVisibility(View.GONE);
							index.setVisibility(View.GONE);
							tv.setVisibility(View.GONE);
							tv2.setVisibility(View.VISIBLE);
							btn.setClickable(false);
							tv2.setText(R.string.index_unstart);

						} else {
							Calendar c2 = Calendar.getInstance();
							if (missionDataService.isOnlyOnceLimite) {
								LogcatInfo.showinfo("codeMappingDataService.isDailyUpload", getClass().getName());
								 if (jdata.getStage()!=0 && gmt_tool.isSameDay(c2, gmt_tool.showDateFromGMT(jdata.getFinishTime()))) {
									tv2.setVisibility(View.VISIBLE);
									tv2.setText(R.string.index_finished_today);
									btn.setVisibility(View.GONE);
									btn.setClickable(false);
								} else {
								    	tv2.setVisibility(View.GONE);
								    	btn.setClickable(true);

								}
							} else {
								tv2.setVisibility(View.GONE);
								btn.setClickable(true);
							}

						}
					}

				} catch (Exception e) {
					// Any error here, including a parse failure, is only printed, and the button
					// keeps whatever clickable state it already had.
					System.out.println(e.getMessage());
				}
			} else {
				// A failed fetch clears the stored record and shows a toast; the WebView is not
				// loaded.
				missionInfo = null;
				show_info(R.string.show_fail);
			}

		}

	};

	private void show_info(int resId) {
		Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
	}

	private void show_info(String str) {
		Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Posts a MissionInfoDetail with sequence 0, zero calories, distance, duration and source, and
	 * a finish time from setGMTdate(0), together with the token.
	 */
	private void API_insertmissioninfodetail() {
		final String url = getText(R.string.api_updateMissionInfoWalkii).toString();
		new Thread(new Runnable() {

			@Override
			public void run() {
				Bundle data = new Bundle();
				MissionInfoDetail missionInfoDetail = new MissionInfoDetail();
				MissionInfoDetailId id = new MissionInfoDetailId();
				id.setAccountSerialNo(main.getHost().getSerialNo());
				id.setMissionNo(main.myMissionInfo.getMissionNo());
				id.setSequenceNo(0);
				missionInfoDetail.setCalories(0f);
				missionInfoDetail.setDistance(0f);
				missionInfoDetail.setDuration(0);
				missionInfoDetail.setSource(0);
				missionInfoDetail.setFinishTime(gmt_tool.setGMTdate(0));
				missionInfoDetail.setId(id);
				HashMap<String, Object> keyMap = new HashMap<String, Object>();
				keyMap.put("missionInfoDetail", missionInfoDetail);
				keyMap.put("token", main.getToken());
				Gson gson1 = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
				String str = gson1.toJson(keyMap);
				try {
					String result = HttpUtile.getHtmlByPost(url, str);
                    // The reply must parse to a missionInfo value before the refresh below runs,
                    // and any exception skips the refresh. API_GetMissionInfo then reloads the
                    // page with the new stage and checks the once-a-day rule again.
                    MissionInfo missionInfoJsonString = gson1.fromJson(new JSONObject(result).getString("missionInfo"), MissionInfo.class);
					API_GetMissionInfo(main.myMissionInfo.getMissionNo());
				}  catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();

	}

}
