/*
 * Lets the user attach two cropped pictures, a title and a cost to a mission, then records the
 * entry on the server. Each picture goes from the gallery through a crop step into updateImage.
 * Below API 30 the crop is the system crop action; from API 30 it is the Crop library. updateImage
 * uploads the picture to Imgur on a worker thread and hands the link back through mHandler_test
 * into img_url or img_url2, according to tag. Submit checks both links, the title and that the
 * cost does not exceed the balance passed in. It then posts an achievement and, once that
 * succeeds, a mission detail with the negated cost; the activity finishes only after the second
 * post succeeds.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.FileProvider7;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.RealPathUtil;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;
import com.galvotec.walkiiapp.com.runii.walkii.bean.AchievementsId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetailId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ImgUplaodActivity extends AppCompatActivity{
	private ImageView uploadimg;
	private ImageView uploadimg2;

	private static final int PHOTO_REQUEST_GALLERY = 2;// 從相册中選擇
	/**
	 * Request code whose result carries the cropped bitmap in the "data" extra, handled by
	 * sentPicToNext.
	 */
	private static final int PHOTO_CUT = 3;// 取得選取的照片
	/**
	 * Imgur link of the first picture; it stays null until its upload succeeds, and submit is
	 * refused while either link is null.
	 */
	private String img_url=null;
	private String img_url2 = null;
	private Button btn;
	private File tempFile;
	/**
	 * Output file of the system crop action; its CHOOSE_BIG_PICTURE result is read back from here
	 * rather than from the returned Intent.
	 */
	private File tempFile2;
	private static final int CHOOSE_BIG_PICTURE = 4;// 取得選取的照片
	private Button img;
	private Button img2;
	/**
	 * Parses the mission passed in and serializes the achievement post, with dates written as
	 * "yyyy-MM-dd HH:mm:ss".
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	public  MyMissionInfo myMissionInfo;
	private EditText ed1;
	private ProgressBar progressBar1;
	private Button btnCancel;
	/**
	 * Slot the next picked picture fills: 0 for the first button, 1 for the second.
	 */
	private int tag=0;
	/** Set once the achievement is stored: a retry after a failed detail sends only the detail. */
	private boolean achieveStored = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestFeature has to come before setContentView, or Android throws when the feature is
		// requested.
		this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.dialog_uploadpic2);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		getWindow().setFeatureInt( Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
		getSupportActionBar().hide();
		// findview must run before init, because init attaches listeners to img and img2.
		findview();


		tempFile = new File(this.getExternalFilesDir(null).getAbsolutePath(),
				getPhotoFileName());
		tempFile2 = new File(this.getExternalFilesDir(null).getAbsolutePath(),
				getPhotoFileName());

		progressBar1 = (ProgressBar)findViewById(R.id.progressBar1);
		progressBar1.setVisibility(View.INVISIBLE);
		// Fills the cost choices 500, 600 … 2900 (25 steps of 100) before init hands the list to
		// the picker.
		for(int i=0;i<25;i++){
			items.add((Integer)(500+100*i));
		}

		init();
	}
	/**
	 * Builds a name from the quoted literal IMG, then the current date and time to the second,
	 * then ".jpg".
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}
	/**
	 * Reads the mission JSON and the balance from the launching Intent, takes the time stamp both
	 * later posts use, and wires the cost picker and the two picture buttons.
	 */
	private void init()
	{
		Bundle extras = getIntent().getExtras();
		String data_str = extras.getString("data");
		finalcost = extras.getInt("cost");
		myMissionInfo = gson.fromJson(data_str, MyMissionInfo.class);
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ed2 = (Button)findViewById(R.id.ed2);
		// Taken once here, so the achievement time and the detail finish time carry the same
		// value.
		newdate = gmt_tool.setGMTdate(0);
		singlePicker = new
				MyOptionsPickerView<>(this);
		singlePicker.setPicker(items);
		singlePicker.setTitle(" ");
		singlePicker.setCancelButtonText(R.string.btn_cancel);
		singlePicker.setSubmitButtonText(R.string.btn_confirm);
		singlePicker.setCyclic(false);
		singlePicker.setSelectOptions(0);
		singlePicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {

			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				// options1 indexes items, so picking the third row (index 2) sets cost to
				// 500+100*2 = 700.
				cost = items.get(options1);
				ed2.setText(""+cost);
			}
		});
		ed2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				singlePicker.show();
			}
		});
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Set before launching the gallery so the resulting upload fills the first slot.
				tag=0;
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setType("image/*");
				// 使用Intent.ACTION_GET_CONTENT這個Action
				intent.setAction(Intent.ACTION_GET_CONTENT);
				ImgUplaodActivity.this.startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
			}
		});
		img2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tag=1;
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setType("image/*");
				// 使用Intent.ACTION_GET_CONTENT這個Action
				intent.setAction(Intent.ACTION_GET_CONTENT);
				ImgUplaodActivity.this.startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
			}
		});

	}
	/**
	 * Binds the views and the cancel and submit buttons. Submit checks, in order, that both links
	 * exist, that the title is not empty and that the cost fits the balance.
	 */
	private void findview()
	{
		uploadimg = (ImageView) findViewById(R.id.pic3);
		uploadimg2 = (ImageView) findViewById(R.id.imgpic2);
		btn = (Button) findViewById(R.id.btn);
		img = (Button)findViewById(R.id.pic4);
		img2 = (Button)findViewById(R.id.btnpic2);
		ed1 = (EditText) findViewById(R.id.ed1);
		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				ImgUplaodActivity.this.finish();
			}
		});
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {

					if(img_url!=null&&img_url2!=null) {
						if(ed1.getText().toString().length()==0){
							show_info("輸入項目名稱");
						}else{
							// With a balance of 700, a cost of 800 is refused here while a cost of
							// 700 passes.
							if ((int) finalcost < cost) {
								show_info("餘額不足");

							} else {
								// Disabled to block duplicate submits. It is re-enabled only when
								// a request fails.
								btn.setEnabled(false);
								if (achieveStored) API_insertmissioninfodetail();
								else Api_insertAchieve();
							}

						}

					}else{
						show_info("請編輯照片");
					}


			}
		});
	}

	/** A failed upload: the spinner stops and a failure message is shown. */
	private final Runnable uploadFailed = new Runnable() {
		@Override
		public void run() {
			progressBar1.setVisibility(View.GONE);
			show_info(getText(R.string.show_fail).toString());
		}
	};

	/**
	 * Created with the activity, so it handles messages on the main thread and may touch views.
	 * Each finished upload arrives with the link in "response", the slot in arg1 and the bitmap in
	 * obj.
	 */
	private Handler mHandler_test = new Handler() {
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			// 根据收到的消息进行UI操作和其他逻辑判断
			Bundle b = msg.getData();
			String response = b.getString("response");
			// A response of the text "null" is dropped, leaving both slots and the spinner as they
			// were.
			if(response.equalsIgnoreCase("null"))
			{
				return;
			}
			try {
				progressBar1.setVisibility(View.GONE);
				// Slot 0 fills the first link and preview; any other value fills the second.
				if(msg.arg1==0) {
					img_url = response;
					uploadimg.setImageBitmap((Bitmap) msg.obj);
				}else
				{
					img_url2 = response;
					uploadimg2.setImageBitmap((Bitmap) msg.obj);
				}

			} catch (Exception e) {

			}

		}
	};
	/**
	 * Session token from local preferences, null when none is stored.
	 */
	public String getToken() {
		return outputData_String("token");
	}
	/**
	 * Parses the stored account JSON; when the entry is missing, Gson yields a null account.
	 */
	public Account getHost() {

		String account_str = outputData_String("account");
		Gson _gson = new Gson();
		Account account = _gson.fromJson(account_str, Account.class);
		return account;
	}
	/**
	 * Reads one string from the private "loc_data" preferences, null when the key is absent.
	 */
	private String outputData_String(String item) {

		SharedPreferences prefs = getSharedPreferences("loc_data",
				MODE_PRIVATE);
		return prefs.getString(item, null);
	}

	/**
	 * Posts a mission detail that spends the cost. Duration is the negated cost, so a cost of 800
	 * is sent as -800, with zero distance and calories, sequence 0 and the shared time stamp. On
	 * success the activity finishes. A false isSuccess or any exception re-enables submit through
	 * submitFailed on the UI thread.
	 */
	private void API_insertmissioninfodetail() {

		Thread t1 = new Thread(new Runnable() {

			@Override
			public void run() {
				Bundle b = new Bundle();
				String api_url = getText(R.string.api_updateMissionInfoWalkii)
						.toString();
				MissionInfoDetail _MissionInfoDetail = new MissionInfoDetail();
				MissionInfoDetailId _MissionInfoDetailId = new MissionInfoDetailId();
				_MissionInfoDetailId.setAccountSerialNo(getHost().getSerialNo());
				_MissionInfoDetailId.setMissionNo(myMissionInfo.getMissionNo());
				_MissionInfoDetailId.setSequenceNo(0);

				_MissionInfoDetail.setCalories(0.0F);
				_MissionInfoDetail.setDistance(0.0F);
				_MissionInfoDetail.setDuration(cost*-1);
				_MissionInfoDetail.setSource(0);
				_MissionInfoDetail.setFinishTime(newdate);
				_MissionInfoDetail.setId(_MissionInfoDetailId);

				Map<String, Object> myMap = new HashMap<String, Object>();
				myMap.put("missionInfoDetail", _MissionInfoDetail);
				myMap.put("token", getToken());
				// A separate Gson with the same date format, so the finish time is written the
				// same way as in the achievement post.
				String jsonStr = new GsonBuilder()
						.setDateFormat("yyyy-MM-dd HH:mm:ss").create()
						.toJson(myMap);

				try {
					String lsReturn = HttpUtile.getHtmlByPost(api_url, jsonStr);

					JSONObject  retJson = new JSONObject(lsReturn);
					// The activity finishes only when the detail is stored.
					if (retJson.getBoolean("isSuccess")) {
						finish();
					} else {
						runOnUiThread(submitFailed);
					}
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(submitFailed);
				}

			}
		});

		t1.start();
	}
	/**
	 * Posts the achievement first: type 4, duration equal to cost, the first link as image URL,
	 * the second link as note and the title from ed1. On success it sets achieveStored before
	 * starting the detail post, so a retry after a failed detail does not post the achievement
	 * again.
	 */
	private void Api_insertAchieve()
	{

		final String api_url = getText(R.string.api_insertachieve)
				.toString();

		new Thread(new Runnable() {
			public void run() {
				Map<String, Object> myMap = new HashMap<String, Object>();
				Achievements _Achievements = new Achievements();
				AchievementsId _AchievementsId = new AchievementsId();
				_AchievementsId.setAccountSerialNo(getHost().getSerialNo());
				_AchievementsId.setTimes(newdate);

				_Achievements.setAchievementNo(0);
				_Achievements.setId(_AchievementsId);
				_Achievements.setAuthority(false);
				_Achievements.setDistance(0);
				_Achievements.setDuration(cost);
				_Achievements.setHeart(0);
				_Achievements.setImageUrl(img_url);
				_Achievements.setLocation(null);
				_Achievements.setMissionNo(myMissionInfo.getMissionNo());
				_Achievements.setRecord("");
				_Achievements.setNote(img_url2);
				_Achievements.setTitle(ed1.getText().toString());
				_Achievements.setType(4);
				myMap.put("achievements", _Achievements);
				myMap.put("token", getToken());
				// Uses the shared gson, so the achievement time follows its "yyyy-MM-dd HH:mm:ss"
				// format.
				String jsonStr = gson.toJson(myMap);
				try {
					String lsReturn = HttpUtile.getHtmlByPost(api_url, jsonStr);
					JSONObject retJson = null;
					retJson = new JSONObject(lsReturn);
					boolean result = retJson.getBoolean("isSuccess");
					if (result == true) {
						achieveStored = true;
						API_insertmissioninfodetail();
					}else
					{
						runOnUiThread(submitFailed);
					}


				} catch (Exception e) {

					e.printStackTrace();
					runOnUiThread(submitFailed);
				}
			};
		}).start();




	}

	/** A failed submit: the button works again and a failure message is shown. */
	private final Runnable submitFailed = new Runnable() {
		@Override
		public void run() {
			btn.setEnabled(true);
			show_info(getText(R.string.show_fail).toString());
		}
	};



	/* 呼叫圖庫保存圖片 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Each request code leads to a bitmap that is handed to updateImage, except the gallery
		// pick, which only starts a crop.
		switch (requestCode) {

			case PHOTO_REQUEST_GALLERY:
				// A null Intent means the gallery was left without a choice, so nothing happens.
				if (data != null) {

					// 從字面上意思是裁剪圖片
					if (Build.VERSION.SDK_INT < 11) {
						String realpath = RealPathUtil.getRealPathFromURI_BelowAPI11(this, data.getData());
						cropPicAcndroid(Uri.fromFile(new File(realpath)));
					} else if (Build.VERSION.SDK_INT < 19) {
						String realpath = RealPathUtil.getRealPathFromURI_API11to18(this, data.getData());
						cropPicAcndroid(Uri.fromFile(new File(realpath)));
					} else if (Build.VERSION.SDK_INT < 30){
						try {
							String rp = FileProvider7.getPath(ImgUplaodActivity.this, data.getData());
							String realpath = RealPathUtil.getRealPathFromURI_API19(this, data.getData());
							cropPicAcndroid(Uri.fromFile(new File(realpath)));
						} catch (Exception e) {
							// If path resolution throws on API 19–29, the raw content URI goes to
							// the crop action instead.
							cropPicAcndroid(data.getData());
						}
					}
					else{
						// From API 30 the Crop library crops, and its result returns under
						// Crop.REQUEST_CROP.
						CropPicWithLib(data.getData());
					}

				}
				break;
			case Crop.REQUEST_CROP:
				handleCrop(resultCode, data);
				break;
			case CHOOSE_BIG_PICTURE:
				Log.d("info", "donoooe");
				if (data != null) {
					ContentResolver cr = this.getContentResolver();
					// return-data was false, so the cropped image is in tempFile2 and the file is
					// decoded instead of the Intent.
					Uri uri = Uri.fromFile(tempFile2);
					if (uri != null) {
						try {
							Bitmap mBitmap = BitmapFactory.decodeStream(cr
									.openInputStream(uri));
							updateImage(mBitmap);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			case PHOTO_CUT:
				// 有資料時才存入
				if (data != null) {
					// Only reached with a request code that nothing in this class starts; an empty
					// result is skipped.
					sentPicToNext(data);
				}
				break;
		}
		// The superclass sees the result only after this class has handled it.
		super.onActivityResult(requestCode, resultCode, data);

	}
	/**
	 * Starts the Crop library on a square frame capped at 600 by 600. The output is a fixed
	 * "cropped" file in the cache directory, so each crop replaces the last one.
	 */
	private void CropPicWithLib(Uri uri){
		Uri destinationuri = Uri.fromFile(new File(this.getCacheDir(), "cropped"));
		//uri is for original uRI and destinationuri is for result URI
		Crop.of(uri, destinationuri).asSquare().withMaxSize(600, 600)
				.start(ImgUplaodActivity.this);
	}
	public void handleCrop(int resultCode, Intent result) {
		// Only RESULT_OK is handled, so a cancelled crop leaves the slot as it was. A failed
		// decode returns null, which updateImage reports as a failure.
		if (resultCode == RESULT_OK) {
			Bitmap bitmap =getBitmapFromUri(ImgUplaodActivity.this, Crop.getOutput(result));

			updateImage(bitmap);
		}
	}
	/**
	 * Opens the URI read-only and decodes through its file descriptor. Any failure returns null,
	 * and the descriptor is closed in finally on every path.
	 */
	public Bitmap getBitmapFromUri(Context context, Uri uri) {

		ParcelFileDescriptor parcelFileDescriptor = null;
		try {
			parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
			if (parcelFileDescriptor == null || parcelFileDescriptor.getFileDescriptor() == null)
				return null;
			return BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (parcelFileDescriptor != null) {
				try {
					parcelFileDescriptor.close();
				} catch (IOException e) {
					// Intentionally left blank
				}
			}
		}
	}
	/**
	 * Asks the system crop action for a 1:1 frame scaled to 600 by 600 JPEG, written into
	 * tempFile2 rather than returned in the Intent.
	 */
	private void cropPicAcndroid(Uri uri) {
		final Intent intent = new Intent("com.android.camera.action.CROP");

		// From Android 7 the crop app needs the read grant to open the passed URI.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // 適配android 7
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");// 可裁剪
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 600); // 輸出圖片大小
		intent.putExtra("outputY", 600);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra("output", Uri.fromFile(tempFile2));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, CHOOSE_BIG_PICTURE);
		Log.d("info", "done");
	}

	/**
	 * Decodes in two passes: a bounds-only decode reads the size without pixels, then a sample
	 * size is chosen by comparing the longer side with a 480 by 800 frame. A 4000x3000 image gets
	 * (int)(4000/480) = 8, and a 1080x1920 image gets (int)(1920/800) = 2. A square image takes
	 * neither branch and keeps 1.
	 */
	public static Bitmap getBitmapFormUri(Activity ac, Uri uri)
			throws FileNotFoundException, IOException {
		InputStream captureStream = ac.getContentResolver().openInputStream(uri);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inDither = true; //optional
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		BitmapFactory.decodeStream(captureStream, null, options);
		captureStream.close();
		int originalWidth = options.outWidth;
		int originalHeight = options.outHeight;
		// outWidth and outHeight stay -1 when the stream cannot be read as an image, so null is
		// returned.
		if(originalWidth == -1 || originalHeight == -1)
			return null;
		//图片分辨率以480x800为标准
		float hh = 800f;//这里设置高度为800f
		float ww = 480f;//这里设置宽度为480f
		//缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
		int be = 1;//be=1表示不缩放
		if (originalWidth > originalHeight && originalWidth > ww) {
			be = (int) (originalWidth / ww);
		} else if (originalWidth < originalHeight && originalHeight > hh) {
			be = (int) (originalHeight / hh);
		}
		// Keeps the sample size at least 1 for any ratio that truncates to zero.
		if (be <= 0)
			be = 1;
		//比例压缩
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inSampleSize = be;//设置缩放比例
		bitmapOptions.inDither = true; //optional
		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// The first stream was consumed by the bounds pass, so the URI is opened again for the
		// real decode.
		captureStream = ac.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(captureStream, null, bitmapOptions);
		captureStream.close();
		//压缩好比例大小后再进行质量压缩
		return compressImage(bitmap);
	}
	/**
	 * Re-encodes as JPEG, lowering quality by 10 per pass, until the byte count divided by 1024
	 * (integer division) is at most 100, that is under 103424 bytes. The bytes are then decoded
	 * into a new bitmap. The first pass of the loop repeats quality 100 before trying 90.
	 */
	public static Bitmap compressImage(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		int options = 100;
		while ( baos.toByteArray().length / 1024 > 100) {  //循环判断如果压缩后图片是否大于100kb,大于继续压缩
			baos.reset();//重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
			options -= 10;//每次都减少10
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
		return bitmap;
	}
	// 裁剪選取的圖片
	private void getPic(android.net.Uri uri) {
		// Same crop request as cropPicAcndroid but with a 500 by 500 output; the result also
		// returns under CHOOSE_BIG_PICTURE and is read from tempFile2.
		final Intent intent = new Intent("com.android.camera.action.CROP");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // 適配android 7
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		intent.setDataAndType(uri, "image/*");// 可以選擇圖片類型
		// 如果要限制上傳到伺服器的圖片類型時就可以直接寫如:image/jpeg 、 image/png等的類型
		intent.putExtra("crop", "true");// 可裁剪
		// 裁剪框比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 輸出圖片大小
		intent.putExtra("outputX", 500);
		intent.putExtra("outputY", 500);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);// 是否回傳資料
		// 將剪裁的圖儲存到臨時檔
		intent.putExtra("output", Uri.fromFile(tempFile2));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

		startActivityForResult(intent, CHOOSE_BIG_PICTURE);
		Log.d("info", "done");
	}

	// 將進行剪裁後的圖片顯示到ImageView上
	private void sentPicToNext(Intent picdata) {
		// Uploads the bitmap carried in the "data" extra, then deletes tempFile; a result without
		// extras is ignored.
		Bundle bundle = picdata.getExtras();
		if (bundle != null) {
			Bitmap photo = (Bitmap) bundle.getParcelable("data");

			try {
				updateImage(photo);
				tempFile.delete();
			} catch (Exception e) {
				e.getStackTrace();
			}

		}
	}

	private void updateImage(Bitmap mBitmap)
	{
		// A null bitmap only shows the failure message; no spinner and no upload start.
		if (mBitmap == null) {
			show_info(getText(R.string.show_fail).toString());
			return;
		}
		progressBar1.setVisibility(View.VISIBLE);
		// The reply carries the slot picked for this picture and the picture itself, so a reply
		// that comes back after the other button was pressed still lands in its own slot.
		final int slot = tag;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The picture is encoded on the UI thread, and only the Base64 text and the bitmap reach
		// the worker thread.
		mBitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
		byte[] chuanzongImage = baos.toByteArray();
		final String imageString = new String(Base64.encodeToString(
				chuanzongImage, Base64.DEFAULT));
		new Thread(new Runnable() {

			@Override
			public void run() {
				String IMGUR_CLIENT_ID = getText(R.string.imgur_key).toString();
				final String url = "https://api.imgur.com/3/upload.json";
				Bundle b = new Bundle();
				try {

					String lsReturn = HttpUtile.uploadimagetoImgur(url,
							IMGUR_CLIENT_ID, imageString);
					JSONObject retJson = new JSONObject(lsReturn);
					// The Imgur reply nests the link inside the "data" object; a missing field
					// throws and ends in uploadFailed.
					String data = retJson.getString("data");
					JSONObject jObj = new JSONObject(data);
					String link = jObj.getString("link");
					if (lsReturn != null) {
						b.putString("response", link);
					} else {
						b.putString("response", "null");
					}

					Message msg = new Message();
					msg.setData(b);
					msg.arg1 = slot;
					msg.obj = mBitmap;

					mHandler_test.sendMessage(msg);
				} catch (Exception e) {

					e.printStackTrace();
					runOnUiThread(uploadFailed);
				}
			}
		}).start();
	}
	/**
	 * Short toast on this activity; callers on worker threads reach it only through runOnUiThread.
	 */
	private void show_info(String str) {
		Toast.makeText(ImgUplaodActivity.this, str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Single-column picker over items; its selection sets cost and the ed2 label.
	 */
	private MyOptionsPickerView singlePicker;//單選
	private Button ed2;
	private Date newdate = null;
	private ArrayList<Integer> items = new ArrayList<Integer>();
	/**
	 * Starts at 500, matching the first item that the picker selects at first.
	 */
	private int cost = 500;
	GMTTransfer gmt_tool = new GMTTransfer();
	/**
	 * Balance from the Intent's "cost" extra, which getInt reads as 0 when absent; submit refuses
	 * any cost above it.
	 */
	private   int finalcost = 0;
}
