/*
 * Lets the user join a group (vendor) passed in as JSON under the intent extra "data", by entering
 * an ID, a password, optionally an invitation code and a team. onCreate wires the views, then init
 * starts background posts for the field hints and the team list; their results come back to the UI
 * thread through Handlers and runOnUiThread. A full-screen policy dialog blocks the form until the
 * user ticks the toggle and presses OK, or leaves. Pressing join posts a vendorship record; on
 * success the member count is raised, the vendor is saved to "loc_data" preferences and
 * GroupMainActivity opens.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.group;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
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

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.DownloadImageTask;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.GroupInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Vendor;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Vendorship;
import com.galvotec.walkiiapp.com.runii.walkii.bean.VendorshipId;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupLoginActivity extends BaseActivity {
	/**
	 * Group names from the group-info response, shared by the picker, its select callback,
	 * group_handler and the join check; the picker index maps straight into this list.
	 */
	private ArrayList   arrayList_teams= new ArrayList();  
	private Button btnTeam;
	private EditText edIdetification;
	private EditText edPassword;
	private EditText editInvitation;
	private ImageView bg_invitation;
	/**
	 * Picker index chosen by the user, sent as the vendorship's group number; stays 0 when there
	 * are no teams.
	 */
	private int groupNo = 0;
	private Vendor vendor;
	/**
	 * Set only by the policy dialog's toggle; the dialog's OK button closes it only while this is
	 * true.
	 */
	private boolean isComfirmPolicy = false;
	/**
	 * Becomes true once a team is picked; when teams exist, join refuses to proceed until then.
	 */
	boolean isSelect = false;

	/**
	 * Error codes compared against "errorCode" in the insert-vendorship response; each picks its
	 * own message in mHandler_vendorsship.
	 */
	private static final int ERR_CODE_MAPPINGNOERR= 0;
	private static final int ERR_CODE_PWERR= 1;

	private static final int ERR_BINDING= 2;
	private static final int ERR_NOINVITER= 3;
	private OptionsPickerView  singlePicker;
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	Gson g = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_login);

		getSupportActionBar().hide();

		// findview must run before init, because init's picker callback and the handlers it
		// triggers write to btnTeam and the edit fields it looks up.
		findview();
		Actionbar();
		init();
	}

	private void init(){
		// The caller must supply a "data" string extra holding the vendor JSON; every later
		// request uses its vendor number.
		String data= getIntent().getExtras().getString("data");
		vendor = gson.fromJson(data, Vendor.class);

		// The picker starts with the empty team list; API_GetGroupinfo refills it once the server
		// answers. The callback stores options1 and shows that list entry on the team button.
		singlePicker = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3, View v) {
				isSelect = true;
				groupNo = options1;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						btnTeam.setText(arrayList_teams.get(groupNo).toString());
					}
				});
			}
		})
				.setCancelText(getText(R.string.btn_cancel).toString())
				.setSubmitText(getText(R.string.btn_confirm).toString())
				.setCyclic(false, false, false)
				.setSelectOptions(0)
				.build();

		singlePicker.setPicker(arrayList_teams);
		singlePicker.setSelectOptions(0);

		// The mission-detail result goes to mHandler, which sets the field hints; the group
		// request runs on its own thread, so either may finish first.
		MissionDetail.API_GetMissionDetail(vendor.getVendorNo(),this, mHandler);
		API_GetGroupinfo(vendor.getVendorNo());
		Dialog_policy(vendor.getPrivatePolicy());

		ImageView logo = (ImageView) findViewById(R.id.logo);
		DownloadImageTask task = new DownloadImageTask(logo);
		task.execute(vendor.getIconUrl());

	}

	/**
	 * The Handler is created when the activity is constructed, so it is bound to that thread's
	 * looper and may touch views. The response is a JSON list of MissionDetail whose category
	 * picks the field: "4" reveals the invitation field and its background, "1" and "2" set the ID
	 * and password hints, "3" sets the team button text. For example, an entry with category "2"
	 * and desc1 "Employee PIN" makes that the password hint.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();
			String data = b.getString("response");
			// The literal "null" marks no data; parse errors are only printed, and the hints
			// already set stay.
			if (!data.equalsIgnoreCase("null")) {
				try {
					TypeToken typeToken = new TypeToken<List<MissionDetail>>() {};
					List<MissionDetail> log = gson.fromJson(data, typeToken.getType());
					for(MissionDetail m:log){
						if(m.id.category.equalsIgnoreCase("4")){
							editInvitation.setVisibility(View.VISIBLE);
							editInvitation.setHint(m.desc1);
							bg_invitation.setVisibility(View.VISIBLE);
						}
						else if(m.id.category.equalsIgnoreCase("1")){
							edIdetification.setHint(m.desc1);
						}
						else if(m.id.category.equalsIgnoreCase("2")){
							edPassword.setHint(m.desc1);
						}
						else if(m.id.category.equalsIgnoreCase("3")){
							btnTeam.setText(m.desc1);
						}
					}
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			}
		}
	};

	/**
	 * Posts the mission number and reads "dataList" from the reply; a "null" list returns early,
	 * so no message is sent and the team button stays invisible.
	 */
	public void API_GetGroupinfo(final int missionNo) {
		Thread mThread = new Thread() {
			@Override
			public void run() {
				String url = getText(R.string.api_getgroup).toString();
				HashMap<String, Object> jsonparm = new HashMap<String, Object>();
				jsonparm.put("missionNo", missionNo);
				Gson gson = new Gson();
				String jsonString = gson.toJson(jsonparm);
				Bundle b = new Bundle();
				try {
					String htmlString = HttpUtile.getHtmlByPost(url, jsonString);
					JSONObject jsonObj = new JSONObject(htmlString);
					String jsonArrayList = jsonObj.getString("dataList");
					if (jsonArrayList.equalsIgnoreCase("null"))
						return;
					Gson gson2 = new GsonBuilder().setDateFormat(
							"yyyy-MM-dd HH:mm:ss").create();

					TypeToken typeToken = new TypeToken<List<GroupInfo>>() {
					};
					final ArrayList<GroupInfo> log = gson2.fromJson(jsonArrayList,typeToken.getType());
					// The list is filled and the picker reset on the UI thread, because the picker
					// and group_handler read the list there.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							for (GroupInfo g : log) {
								arrayList_teams.add(g.getGroupName());
							}

							singlePicker.setPicker(arrayList_teams);
						}
					});
					// The Bundle is empty; the message only tells group_handler the list is ready.
					// It goes on the same main-thread queue after the runnable above, so the list
					// is normally filled by then.
					Message msg = new Message();
					msg.setData(b);
					group_handler.sendMessage(msg);

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		mThread.start();
	}

	private Handler group_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();
			String htmlString = b.getString("response");

			// Shows the team button only when at least one group name came back.
			if (arrayList_teams.size() > 0) {
				btnTeam.setVisibility(View.VISIBLE);
			}
		}
	};

	private void findview() {

		btnTeam = (Button) findViewById(R.id.btnTeam);
		Button btn = (Button) findViewById(R.id.join);
		edIdetification = (EditText) findViewById(R.id.edit_1);
		edIdetification.setHint(R.string.staff_id);
		edPassword = (EditText) findViewById(R.id.edit_2);
		edPassword.setHint(R.string.staff_id);

		editInvitation = (EditText) findViewById(R.id.edit_invitation);
		bg_invitation = (ImageView) findViewById(R.id.bg_invitation);
		editInvitation.setVisibility(View.GONE);
		bg_invitation.setVisibility(View.GONE);
		edIdetification.setHint(R.string.label_id);
		edPassword.setHint(R.string.label_pw);
		// All three fields use a visible-password input type, so the text shows plainly and the
		// keyboard offers no suggestions.
		edPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		edIdetification.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		editInvitation.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		// INVISIBLE keeps the button's layout space until group_handler reveals it.
		btnTeam.setVisibility(View.INVISIBLE);


		btnTeam.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				singlePicker.show();
			}
		});
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only vendor types 3 to 9 inclusive may be joined: null, 2 or 10 shows the error
				// dialog and stops.
				Integer type =  vendor.getType();

				if(type==null || type<3 || type >9)
				{
					Dialog_showText(R.string.title_err, getString(R.string.show_group_error));
					 return;
				}

				// Non-enterprise vendors fall through with no action.
				if(vendor.isEnterprise()){
					if(edIdetification.length()<1 || edPassword.length()<1){
						showInfoWithInt(R.string.show_confirm_id);
						return ;
					}
					String  inviter=null;
					// An empty invitation field leaves inviter null, so no "inviter" key is sent.
					if(editInvitation.getText().toString().length()>0){
						inviter = editInvitation.getText().toString();
					}
					// With teams loaded, a team must be picked first; without teams the record is
					// sent with group 0.
					if(arrayList_teams.size() > 0){
						if(isSelect){
							String Identification =edIdetification.getText().toString();

							// A new membership starts with zeroed stats and status 1, keyed by the
							// host account's serial number and the vendor number.
							Vendorship vendorship = new Vendorship();
							VendorshipId id= new VendorshipId();
							id.setAccountSerialNo(getHost().getSerialNo());
							id.setVendorNo(vendor.getVendorNo());
							vendorship.setId(id);
							vendorship.setCalories(0);
							vendorship.setDistance(0);
							vendorship.setDuration(0);
							vendorship.setExp(0);
							vendorship.setGroupNo(groupNo);
							vendorship.setStatus(1);
							API_insertVendorShip(vendorship, Identification, edPassword.getText().toString(),inviter);

						}
						else{
							showInfoWithInt(R.string.title_teamlist);
						}
					}else{
						String Identification =edIdetification.getText().toString();
						Vendorship vendorship = new Vendorship();
						VendorshipId id= new VendorshipId();
						id.setAccountSerialNo(getHost().getSerialNo());
						id.setVendorNo(vendor.getVendorNo());
						vendorship.setId(id);
						vendorship.setCalories(0);
						vendorship.setDistance(0);
						vendorship.setDuration(0);
						vendorship.setExp(0);
						vendorship.setGroupNo(0);
						vendorship.setStatus(1);
						API_insertVendorShip(vendorship, Identification, edPassword.getText().toString(),inviter);
					}
				}
			}
		});
	}

	/**
	 * Reads the signed-in account from UserDataHandler; its serial number keys the new vendorship.
	 */
	private Account getHost(){
		return  UserDataHandler.getAccountData(this);
	}

	/**
	 * Stores a string in the "loc_data" preferences, committing synchronously; the same key and
	 * value are written twice.
	 */
	private void inputData_String(String key, String data) {
		SharedPreferences settings = getSharedPreferences("loc_data",
				Activity.MODE_PRIVATE);
		Editor prefsPrivateEditor = settings.edit();
		prefsPrivateEditor.putString(key, data);
		prefsPrivateEditor.commit();

		SharedPreferences settings1 = getSharedPreferences("loc_data",
				Activity.MODE_PRIVATE);
		Editor prefsPrivateEditor1 = settings1.edit();
		prefsPrivateEditor1.putString(key, data);
		prefsPrivateEditor1.commit();
	}

	/**
	 * Returns null when the key was never stored.
	 */
	private String outputData_String(String name) {
		SharedPreferences settings = getSharedPreferences("loc_data",Activity.MODE_PRIVATE);
		return settings.getString(name, null);
	}

	private void showInfoWithString(String mes) {
		Toast.makeText(getApplicationContext(), mes, Toast.LENGTH_SHORT).show();
	}

	private void showInfoWithInt(int mes) {
		Toast.makeText(getApplicationContext(), mes, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reads the "lang" int from "loc_data", 0 when unset.
	 */
	private int get_Lang() {

		SharedPreferences settings = getSharedPreferences("loc_data",
				Activity.MODE_PRIVATE);
		int isLang = settings.getInt("lang", 0);
		return isLang;
	}

	private String getToken(){

		return tokenHandler.getToke(this);
	}

	private void Actionbar() {
		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				finish();
			}
		});
	}

	/**
	 * Shows the policy page full screen with JavaScript and DOM storage on; the progress bar shows
	 * while loading and hides at 100.
	 */
	private void Dialog_policy(String url) {
		final Dialog dialog = new Dialog(GroupLoginActivity.this, R.style.Dialog_Fullscreen);
		dialog.setContentView(R.layout.dialog_policy);
		WebView  webView= (WebView) dialog.findViewById(R.id.webview);
		final ProgressBar myProgressBar = (ProgressBar) dialog.findViewById(R.id.myProgressBar);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		webView.requestFocus();
		webView.setScrollbarFadingEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings settings1 = webView.getSettings();
		settings1.setUseWideViewPort(true);
		webView.setBackgroundColor(Color.rgb(245, 245, 245));
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {

				if (newProgress == 100) {
					myProgressBar.setVisibility(View.INVISIBLE);

				} else {
					if (View.INVISIBLE == myProgressBar.getVisibility()) {
						myProgressBar.setVisibility(View.VISIBLE);
					}
					myProgressBar.setProgress(newProgress);
				}

				super.onProgressChanged(view, newProgress);
			}

		});
		webView.setWebViewClient(new MyWebViewClient());
		webView.loadUrl(url);



		// The toggle starts unchecked, so OK does nothing until the user ticks it.
		final ToggleButton btnChecked = (ToggleButton) dialog.findViewById(R.id.check);
		btnChecked.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (btnChecked.isChecked()) {
					isComfirmPolicy = true;
				} else {
					isComfirmPolicy = false;
				}

			}
		});
		btnChecked.setChecked(false);

		Button btnCancel = (Button) dialog.findViewById(R.id.button2);
		Button btnOK = (Button) dialog.findViewById(R.id.button1);
		// Cancel ends the activity as well as the dialog, so the form can't be used without
		// accepting.
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				dialog.cancel();
			}
		});
		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(isComfirmPolicy)
				{
					dialog.cancel();
				}

			}
		});

		// Swallowing the back key keeps the dialog from being dismissed without a choice.
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK){
					return true;
				}
				else{
					return false; //默认返回 false
				}
			}
		});
		// 这里让点背景时dialog不消失
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Keeps navigation in the dialog: URLs without the marker string reload in this WebView; URLs
	 * with it are parsed as intent URIs and started as browsable activities with component and
	 * selector cleared. A bad URI or a missing app is only logged. Returning true means the
	 * WebView never handles the load itself.
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (!url.contains("jp.naver.line.android")) view.loadUrl(url);
			if (url.contains("jp.naver.line.android")) {
				Intent it = null;
				try {
					it = Intent.parseUri(url, 0);
					it.addCategory(Intent.CATEGORY_BROWSABLE);
					it.setComponent(null);
					it.setSelector(null);
					startActivity(it);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
			return true;
		}

	}

	/**
	 * Posts the vendorship, the entered ID as "mappingNo", the password, the session token and the
	 * optional inviter. Each path, including a thrown exception, sends exactly one message to
	 * mHandler_vendorsship, with the body or "null".
	 */
	private void API_insertVendorShip(final Vendorship vendorship,final String mappingNo,final String password,final String invited_ID) {

		Thread mThread = new Thread() {
			@Override
			public void run() {

				Bundle b = new Bundle();
				String url = getText(R.string.api_insertVendorshipWithMappingNo)
						.toString();
				HashMap<String, Object> jsonparm = new HashMap<String, Object>();
				jsonparm.put("vendorship",vendorship);
				jsonparm.put("mappingNo", ""+mappingNo);
				jsonparm.put("password", password);
				jsonparm.put("token",getToken());
				if(invited_ID!=null){
					jsonparm.put("inviter",invited_ID);
				}
				String jsonString_loc = g.toJson(jsonparm);
				try {
					String jsonString = HttpUtile.getHtmlByPost(url,
							jsonString_loc);
					if (jsonString != null) {

						b.putString("response", jsonString);
					} else {
						b.putString("response", "null");
					}

					Message msg = new Message();
					msg.setData(b);
					mHandler_vendorsship.sendMessage(msg);

				} catch (Exception ex) {
					ex.printStackTrace();
					b.putString("response", "null");
					Message msg = new Message();
					msg.setData(b);
					mHandler_vendorsship.sendMessage(msg);
				}
			}
		};
		mThread.start();
	}

	/**
	 * Parses "isSuccess" from the reply. Text that is not a JSON object, including the "null"
	 * placeholder, raises JSONException and ends in the generic error toast.
	 */
	private Handler mHandler_vendorsship = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();
			String data = b.getString("response");

			try{

				boolean isSuccess =  new JSONObject(data).getBoolean("isSuccess");
				final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
				if(isSuccess)
				{
					// On success the member-count update runs on its own thread while this
					// activity opens GroupMainActivity and saves the vendor JSON; finish in
					// toNewGroupActivity doesn't stop the save that follows.
					API_getVendorforCount();
					String vendorString = gson.toJson(vendor);
					toNewGroupActivity(vendorString);
					inputData_String("vendor", vendorString);
				}
				else{
					// Codes 0 to 3 each show their own message; other codes show nothing but still
					// re-enable the team button.
					Integer errorCode =  new JSONObject(data).getInt("errorCode");
					if(errorCode == ERR_CODE_MAPPINGNOERR)
					{
						showInfoWithInt(R.string.show_nomappingno);
					}
					else if(errorCode == ERR_CODE_PWERR)
					{
						showInfoWithInt(R.string.show_pw_err);
					}
					else if(errorCode == ERR_BINDING)
					{
						Account account = gson.fromJson(new JSONObject(data).getString("account"),Account.class);
						if(account.getIdentification()!=null && account.getIdentification().length()>5)
						Dialog_showText(getText(R.string.show_bindingwith_email).toString() + account.getIdentification() + getText(R.string.show_bindingwith_email1).toString());
						else
							Dialog_showText(getText(R.string.show_bindingwithout_email).toString());
					}
					else if(errorCode == ERR_NOINVITER)
					{
						showInfoWithInt(R.string.show_inviter_err);
					}
					btnTeam.setClickable(true);
				}

			}catch (JSONException e) {
				e.printStackTrace();
				showInfoWithInt(R.string.title_err);
			}

		}
	};

	/**
	 * Uses the binding title, for the ERR_BINDING messages.
	 */
	private void Dialog_showText(String msg){
		Dialog_showText(R.string.title_bindingwith_email,msg);
	}
	/**
	 * One-button dialog: the string resource title goes in "content", the message text in "desc".
	 */
	private void Dialog_showText(int title,String msg) {
		final Dialog dialog = new Dialog(this, R.style.TANCStyle);
		dialog.setContentView(R.layout.dialog_msg);

		Button btnCancel = (Button) dialog.findViewById(R.id.button2);
		TextView content = (TextView) dialog.findViewById(R.id.content);
		TextView desc = (TextView) dialog.findViewById(R.id.desc);

		content.setText(title);
		desc.setText(msg);
		btnCancel.setText(R.string.btn_confirm);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
	}
	/**
	 * Fetches the current vendor, adds one to its member count (41 becomes 42) and hands it to
	 * API_upDateVenfor; any failure is only printed, so the join still counts as done.
	 */
	private void API_getVendorforCount() {
		Thread mThread = new Thread() {
			@Override
			public void run() {
				Bundle b = new Bundle();
				String url = getText(R.string.api_getVendor).toString();

				HashMap<String, Object> jsonparm = new HashMap<String, Object>();
				jsonparm.put("vendorNo", vendor.getVendorNo());
				final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
				String jsonString = gson.toJson(jsonparm);
				try {
					String htmlString = HttpUtile.getHtmlByPost(url, jsonString);
					JSONObject jsonObj = new JSONObject(htmlString);

					String v = jsonObj.getString("vendor");

					Vendor mVendor = gson.fromJson(v, Vendor.class);
					mVendor.setMember(mVendor.getMember() + 1);
					API_upDateVenfor(mVendor);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		mThread.start();

	}
	/**
	 * Posts the updated vendor and ignores the reply; errors are only printed.
	 */
	private void API_upDateVenfor(final Vendor v) {
		Thread mThread = new Thread() {
			@Override
			public void run() {

				String url = getText(R.string.api_updateVendor).toString();

				HashMap<String, Object> jsonparm = new HashMap<String, Object>();
				jsonparm.put("vendor", v);
				final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
				String jsonString = gson.toJson(jsonparm);

				try {
					HttpUtile.getHtmlByPost(url, jsonString);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		mThread.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes this screen directly rather than going through the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Passes the vendor JSON under "data" to GroupMainActivity and finishes this activity so back
	 * doesn't return to the form.
	 */
	public void toNewGroupActivity (String vendorString) {
		Intent intent = new Intent();
		Bundle mBundle = new Bundle();
		mBundle.putString("data",vendorString);
		intent.putExtras(mBundle);
		intent.setClass(GroupLoginActivity.this,GroupMainActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * True only when getLanguageEnv yields "zh-CN" or "zh-TW".
	 */
	private boolean isLunarSetting() {
		String language = getLanguageEnv();
		if (language != null) {
			if (language.trim().equals("zh-CN")
					|| language.trim().equals("zh-TW")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the country only for Chinese (CN, TW) and Portuguese (BR, PT): zh_TW gives "zh-TW",
	 * zh_HK gives "zh", and en_US gives "en".
	 */
	private String getLanguageEnv() {
		Locale l = Locale.getDefault();
		String language = l.getLanguage();
		String country = l.getCountry().toLowerCase();
		if ("zh".equals(language)) {
			if ("cn".equals(country)) {
				language = "zh-CN";
			} else if ("tw".equals(country)) {
				language = "zh-TW";
			}
		} else if ("pt".equals(language)) {
			if ("br".equals(country)) {
				language = "pt-BR";
			} else if ("pt".equals(country)) {
				language = "pt-PT";
			}
		}
		return language;
	}

}
