/*
 * Shows the result of a finished run: it reads a coordinate list and two JSON-encoded objects from
 * the launching intent, fills the time, distance and speed labels, draws the route with start and
 * end markers on a full-screen map, and uploads the record when Done is tapped. onCreate binds the
 * views and installs the insets listener before it reads the extras, then requests the map
 * asynchronously. fitCamera is reached from both onMapReady and the insets listener, so it has to
 * cope with a map or layout that is not ready yet. The upload runs on a worker thread and either
 * closes the screen or re-enables the button through setSaving.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.joggingrun;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.RunningInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.RunningInfoId;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * 跑步结果页：全屏地图显示轨迹线与起终点标记，底部面板显示时间、里程、均速，
 * 点「完成」上传跑步记录后关闭页面。
 */
public class MissioninfoActivityRunningResult extends BaseActivity
		implements OnMapReadyCallback {

	private View root, panel;
	private TextView tvTime, tvDistance, tvSpeed, tvSpeedLabel, btnDone;
	private ProgressBar progress;
	/**
	 * Null until onMapReady; fitCamera returns early while it is null, and addPointMarker is only
	 * called after it has been set.
	 */
	private GoogleMap mMap;

	GMTTransfer gmt_tool = new GMTTransfer();
	/**
	 * Parses the two intent extras and also serializes the upload body, so dates in both
	 * directions use this pattern.
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

	/**
	 * Shared colour for the route line and for the marker bubble, halo and core.
	 */
	private static final int TEAL = Color.parseColor("#22C6B8");

	// Data directly or indirectly needed from Intent
	private ArrayList<LatLng> traceOfMe = null;
	private MyMissionInfo myMissionInfo;
	private RunningInfo runningInfo;
	/**
	 * Height of the top system bar, written by the insets listener and used as the map's top
	 * padding; it stays 0 until insets first arrive.
	 */
	private int insetTop = 0;
	/**
	 * True while an upload is in flight; the click handler checks it to ignore repeated taps.
	 */
	private boolean saving = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.running_result);

		if (getSupportActionBar() != null) getSupportActionBar().hide();

		// findview must run before setupWindow, because the insets listener uses the root and
		// panel fields that findview assigns.
		findview();
		setupWindow();

		// initial to fetch data from intent
		Bundle extras = getIntent().getExtras();
		// With no extras, all three stay null, so GetParameter leaves the labels untouched and
		// Done does nothing.
		if (extras != null) {
			traceOfMe = extras.getParcelableArrayList("coordinates");
			myMissionInfo = gson.fromJson(extras.getString("mis"), MyMissionInfo.class);
			runningInfo = gson.fromJson(extras.getString("data"), RunningInfo.class);
		}
		// display fetched data
		GetParameter();

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.res_map);
		if (mapFragment != null) {
			// onMapReady is invoked later, after the views have been filled.
			mapFragment.getMapAsync(this);
		}
	}

	private void findview() {
		root = findViewById(R.id.res_root);
		panel = findViewById(R.id.res_panel);
		tvTime = (TextView) findViewById(R.id.res_time);
		tvDistance = (TextView) findViewById(R.id.res_distance);
		tvSpeed = (TextView) findViewById(R.id.res_speed);
		tvSpeedLabel = (TextView) findViewById(R.id.res_speed_label);
		tvSpeedLabel.setText(getString(R.string.run_label_avgspeed) + " (km/h)");
		btnDone = (TextView) findViewById(R.id.res_btn_done);
		progress = (ProgressBar) findViewById(R.id.res_progress);
		sizeDoneButtonLikeJogging();

		btnDone.setOnClickListener(v -> {
			// Ignores the tap while a save is running, or when there is no run data to send.
			if (saving || runningInfo == null) return;
			setSaving(true);
			API_insertRunningInfo(runningInfo);
		});
	}

	/**
	 * 按 720 像素宽的设计稿比例设置完成键的左右边距与高度。
	 */
	private void sizeDoneButtonLikeJogging() {
		int w = getResources().getDisplayMetrics().widthPixels;
		// Scales the 720-pixel design to the screen. On a 1080-pixel-wide screen f is 1.5: the
		// start margin is 75, the button spans 930 (620·1.5), the end margin is 1080−75−930 = 75,
		// and the height is 144.
		double f = w / 720.0;
		View doneWrap = findViewById(R.id.res_done_wrap);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) doneWrap.getLayoutParams();
		int side = (int) (50 * f);
		lp.setMarginStart(side);
		lp.setMarginEnd(w - side - (int) (620 * f));
		doneWrap.setLayoutParams(lp);

		ViewGroup.LayoutParams btnLp = btnDone.getLayoutParams();
		btnLp.height = (int) (96 * f);
		btnDone.setLayoutParams(btnLp);
	}

	/** Map fills the screen; the panel content is padded by the system bar insets. */
	private void setupWindow() {
		Window w = getWindow();
		// Lets content draw behind the status and navigation bars, which are then made transparent
		// so the map shows through them.
		WindowCompat.setDecorFitsSystemWindows(w, false);
		w.setStatusBarColor(Color.TRANSPARENT);
		w.setNavigationBarColor(Color.TRANSPARENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			w.setNavigationBarContrastEnforced(false);
		}
		WindowInsetsControllerCompat icc = WindowCompat.getInsetsController(w, w.getDecorView());
		// Requests dark bar icons so they stay visible over the light map and panel.
		icc.setAppearanceLightStatusBars(true);
		icc.setAppearanceLightNavigationBars(true);

		// Bottom: extend the panel content's bottom padding by the nav bar inset.
		View content = findViewById(R.id.res_panel_content);
		// The original padding is captured once, so repeated insets callbacks add the bar height
		// to the same base instead of stacking it.
		int contentBottom = content.getPaddingBottom();
		ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
			Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			insetTop = bars.top;
			content.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(),
					contentBottom + bars.bottom);
			// Posted so that fitCamera reads the panel height after the new padding has been laid
			// out.
			panel.post(this::fitCamera);
			return insets;
		});
	}

	private void setSaving(boolean on) {
		saving = on;
		btnDone.setEnabled(!on);
		// The label is blanked while the progress bar is shown in its place.
		btnDone.setText(on ? "" : getString(R.string.run_btn_done));
		progress.setVisibility(on ? View.VISIBLE : View.GONE);
	}

	private void GetParameter() {
		if (runningInfo == null) return;
		// Duration is read as seconds and distance as metres. For example, 5237 m over 1800 s
		// shows "00:30:00", "5.23" (truncated, not rounded), and a speed of 5.237 / 0.5 = 10.474,
		// displayed as "10.5".
		tvTime.setText(formatHms(runningInfo.getDuration().intValue()));
		double km = Math.max(0, runningInfo.getDistance().intValue()) / 1000.0;
		tvDistance.setText(String.format(Locale.US, "%.2f", Math.floor(km * 100) / 100.0));
		int dur = runningInfo.getDuration();
		// The speed uses the untruncated distance; "--" is shown when either the distance or the
		// duration is zero, which avoids dividing by zero.
		tvSpeed.setText(km > 0 && dur > 0 ? String.format(Locale.US, "%.1f", km / (dur / 3600.0)) : "--");
	}

	private static String formatHms(int s) {
		// Hours are not wrapped at 24; 3725 s gives "01:02:05".
		return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
	}

	@Override
	public void onMapReady(GoogleMap map) {
		mMap = map;
		map.getUiSettings().setMapToolbarEnabled(false);
		map.getUiSettings().setCompassEnabled(false);
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.getUiSettings().setTiltGesturesEnabled(false);

		// With no route, fitCamera still runs so the map padding is applied, and it then returns
		// before moving the camera.
		if (traceOfMe == null || traceOfMe.isEmpty()) {
			fitCamera();
			return;
		}
		// A polyline needs at least two points; a single point gets only the start marker.
		if (traceOfMe.size() >= 2) {
			map.addPolyline(new PolylineOptions()
					.addAll(traceOfMe)
					.color(TEAL)
					.width(dp(6))
					.jointType(JointType.ROUND)
					.startCap(new RoundCap())
					.endCap(new RoundCap()));
		}
		addPointMarker(traceOfMe.get(0), getString(R.string.run_label_start));
		if (traceOfMe.size() >= 2) {
			addPointMarker(traceOfMe.get(traceOfMe.size() - 1), getString(R.string.run_label_end));
		}
		fitCamera();
	}

	private void fitCamera() {
		if (mMap == null) return;
		// The map is padded by the panel height less 24 dp, so the route is framed above the panel
		// while the panel overlaps the map slightly.
		int bottomPad = Math.max(0, panel.getHeight() - dp(24));
		mMap.setPadding(0, insetTop, 0, bottomPad);
		if (traceOfMe == null || traceOfMe.isEmpty()) return;
		// A single point has no bounds to fit, so the camera centres on it at zoom 17.
		if (traceOfMe.size() == 1) {
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(traceOfMe.get(0), 17f));
			return;
		}
		LatLngBounds.Builder b = new LatLngBounds.Builder();
		for (LatLng p : traceOfMe) b.include(p);
		LatLngBounds bounds = b.build();
		View map = findViewById(R.id.res_map);
		// newLatLngBounds with padding needs a laid-out map; while the map view has zero width,
		// the fit is retried once the map has loaded.
		if (map == null || map.getWidth() == 0) {
			mMap.setOnMapLoadedCallback(this::fitCamera);
			return;
		}
		try {
			mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, dp(72)));
			// Don't zoom in closer than level 18.
			if (mMap.getCameraPosition().zoom > 18f) {
				mMap.moveCamera(CameraUpdateFactory.zoomTo(18f));
			}
		} catch (IllegalStateException notReady) {
			mMap.setOnMapLoadedCallback(this::fitCamera);
		}
	}

	/** Teal white-bordered dot with a label bubble above it. */
	private void addPointMarker(LatLng p, String label) {
		float s = getResources().getDisplayMetrics().density;
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		// scaledDensity makes the label follow the user's font scale, while the shapes use plain
		// density.
		textPaint.setTextSize(15 * getResources().getDisplayMetrics().scaledDensity);
		textPaint.setFakeBoldText(true);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float textW = textPaint.measureText(label);
		float textH = fm.descent - fm.ascent;
		float padX = 11 * s, padY = 5 * s;
		float bubbleW = textW + padX * 2;
		float bubbleH = textH + padY * 2;
		float tail = 7 * s;
		float tailW = 12 * s;
		float gap = 14 * s;
		float dot = 16 * s;
		float dotInner = 9 * s;
		float ring = 3 * s;
		float shadow = 2 * s;

		float headH = bubbleH + tail;
		// The bitmap is as wide as the wider of the bubble and the dot's diameter, plus a shadow
		// margin on each side; vertically it stacks the margin, bubble, tail, gap, dot diameter
		// and margin.
		int totalW = (int) Math.ceil(Math.max(bubbleW, dot * 2) + shadow * 2);
		int totalH = (int) Math.ceil(shadow + headH + gap + dot * 2 + shadow);
		Bitmap bmp = Bitmap.createBitmap(totalW, totalH, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		float cx = totalW / 2f;

		// Bubble
		Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill.setColor(TEAL);
		RectF bubble = new RectF(cx - bubbleW / 2f, shadow, cx + bubbleW / 2f, shadow + bubbleH);
		Path bubblePath = new Path();
		bubblePath.addRoundRect(bubble, 8 * s, 8 * s, Path.Direction.CW);
		Path tailPath = new Path();
		// The tail starts 1 px inside the bubble so their union leaves no seam; the merged path is
		// then filled in one call.
		tailPath.moveTo(cx - tailW / 2f, bubble.bottom - 1);
		tailPath.lineTo(cx, bubble.bottom + tail);
		tailPath.lineTo(cx + tailW / 2f, bubble.bottom - 1);
		tailPath.close();
		bubblePath.op(tailPath, Path.Op.UNION);
		c.drawPath(bubblePath, fill);
		// Text (baseline)
		c.drawText(label, cx - textW / 2f, bubble.top + padY - fm.ascent, textPaint);

		// Dot (soft halo + white ring + teal core), center below bubble+tail
		float dotCy = bubble.bottom + tail + gap + dot;
		Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
		halo.setColor(TEAL);
		halo.setAlpha(60);
		// Drawn from large to small: a 16 dp translucent halo, a 12 dp white ring, then a 9 dp
		// teal core.
		c.drawCircle(cx, dotCy, dot, halo);
		Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ringPaint.setColor(Color.WHITE);
		c.drawCircle(cx, dotCy, dotInner + ring, ringPaint);
		c.drawCircle(cx, dotCy, dotInner, fill);

		// The anchor is the dot centre as a fraction of the bitmap height, so the dot rather than
		// the bubble sits on the coordinate.
		float anchorV = dotCy / totalH;
		mMap.addMarker(new MarkerOptions()
				.position(p)
				.icon(BitmapDescriptorFactory.fromBitmap(bmp))
				.anchor(0.5f, anchorV)
				.zIndex(2f));
	}

	private int dp(float v) {
		// Rounds to the nearest pixel; 6 dp at density 2.75 gives 16.5, which rounds to 17.
		return Math.round(v * getResources().getDisplayMetrics().density);
	}

	private String getToken() {
		return tokenHandler.getToke(this);
	}

	public Account getHost() {
		return UserDataHandler.getAccountData(this);
	}

	public void show_info(final String str_info) {
		Toast.makeText(getApplicationContext(), str_info, Toast.LENGTH_SHORT).show();
	}

	private void API_insertRunningInfo(RunningInfo runningInfo) {
		// The network call runs off the main thread, and UI changes are posted back to it.
		new Thread(() -> {
			// 上传的跑步记录不关联任务
			runningInfo.setMissionNo(0);

			RunningInfoId runningInfoId = new RunningInfoId();
			runningInfoId.setTimes(GMTTransfer.setGMTdate(0));
			runningInfoId.setIdentification(getHost().getSerialNo());

			// api_url
			String url = getText(R.string.insertRunningInfo).toString();

			// send web api and json parameter
			HashMap<String, Object> map = new HashMap<>();
			// The body is a JSON object with two keys, runningInfo and token, serialized with the
			// date format set above.
			map.put("runningInfo", runningInfo);
			map.put("token", getToken());
			String line = gson.toJson(map);
			String res = null;
			try {
				// Any exception leaves res null, which leads to the failure branch.
				res = HttpUtile.getHtmlByPost(url, line);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (res != null) {
				// Any non-null response counts as success without its content being inspected;
				// saving stays true, so the button remains disabled until the screen closes.
				finish();
			} else {
				runOnUiThread(() -> {
					// Restores the button and reports the failure so the user can try again.
					setSaving(false);
					show_info(getString(R.string.run_save_failed));
				});
			}
		}).start();
	}

	@Override
	protected boolean applyEdgeToEdgeInsets() {
		return false;
	}
}
