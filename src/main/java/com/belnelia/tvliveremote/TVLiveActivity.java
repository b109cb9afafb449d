/*
 * Main screen of the app. It starts the background and update services, shows device, version and
 * network details, and asks LinkCodeHandler on a shared background thread for a QR code and a link
 * code. It also fetches recommended posters into a vertical pager. A RefreshTask runs every five
 * seconds on a scheduler that is shut down on pause and on each D-pad move, then rebuilt. Static
 * bgLayout and mainHandler let other classes redraw the page dots on the UI thread through
 * postDotCount. Key handling also watches for a nine-key D-pad sequence that opens a separate
 * screen.
 */
package com.belnelia.tvliveremote;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnelia.nmagent.util.DeviceInfo;
import com.belnelia.tvliveremote.pages.portal.model.Poster;
import com.belnelia.tvliveremote.update.UpdateService;
import com.belnelia.tvliveremote.update.been.UpdateinfoBean;
import com.belnelia.tvliveremote.utils.AppUtil;
import com.belnelia.tvliveremote.utils.LogUtil;
import com.belnelia.tvliveremote.utils.PreferenceHelper;
import com.belnelia.tvliveremote.utils.StatisticsUtil;
import com.belnelia.tvliveremote.view.UpdateDialog;
import com.belnelia.tvliveremote.view.VerticalViewPager;
import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TVLiveActivity extends BaseActivity {
	
	TextView linkCode;
	TextView linkName;
	ImageView qrCode;
	TextView adTextInfo;
	ImageView codeLogo;
	/**
	 * Static so postDotCount can check it without an instance. It is assigned in onCreate and
	 * never cleared here, so non-null only means onCreate has run at least once.
	 */
	static RelativeLayout bgLayout;
	
	private TextView deviceName;
	private TextView wifiName;
	private TextView ipName;
	private TextView versionName;
	private UpdateReceiver updateReceiver;
	
	VerticalViewPager adPager;
	AdPagerAdapter adapter;
	/**
	 * Its size bounds currentIndex during key navigation. While it is empty, the index does not
	 * change.
	 */
	List<Poster> posters = new ArrayList<Poster>();
	List<View> dotViews = new ArrayList<View>();
	/**
	 * Replaced by a new executor on every startPeriodicRefresh call, because a shut-down executor
	 * cannot be restarted.
	 */
	private ScheduledExecutorService scheduler;

	/**
	 * Ten dot views in order. showDots can show at most nine, since a count of ten or more hides
	 * them all.
	 */
	private int[] dotIds = new int[] {R.id.v_dot0, R.id.v_dot1, R.id.v_dot2, R.id.v_dot3, R.id.v_dot4, R.id.v_dot5, R.id.v_dot6, R.id.v_dot7, R.id.v_dot8, R.id.v_dot9};
	
	int currentIndex = 0;
	int selectedPage = 0;
	Handler handler = new Handler();
	/**
	 * Delay before retrying the link code request after a failure, in seconds: 30 becomes 30000
	 * ms.
	 */
	static int retryIntervalSeconds = 30; 
	
	private static HandlerThread workThread = new HandlerThread("work");
	static {
		workThread.start();
	}
	
	/**
	 * A no-argument Handler binds to the looper of the thread that first loads this class.
	 */
	static Handler mainHandler = new Handler();
	
	Handler linkCodeHandler = new LinkCodeHandler(this, workThread.getLooper());

	/**
	 * True when this onCreate launched HintActivity. It stops onStop from finishing this screen
	 * while the hint covers it.
	 */
	private boolean hintLaunched = false;

	private UpdateDialog updateDialog = null;

	/**
	 * Number of keys of keySequence matched so far, from 0 to 8.
	 */
	private int keySequenceIndex = 0;

	// key sequence that opens the backdoor screen
	private int[] keySequence = new int[] {
			KeyEvent.KEYCODE_DPAD_LEFT,
			KeyEvent.KEYCODE_DPAD_UP,
			KeyEvent.KEYCODE_DPAD_RIGHT,
			KeyEvent.KEYCODE_DPAD_LEFT,
			KeyEvent.KEYCODE_DPAD_UP,
			KeyEvent.KEYCODE_DPAD_RIGHT,
			KeyEvent.KEYCODE_DPAD_LEFT,
			KeyEvent.KEYCODE_DPAD_UP,
			KeyEvent.KEYCODE_DPAD_RIGHT
	};
	
	/**
	 * Safe to call from any thread: the dot update is posted to mainHandler. Calls made before
	 * onCreate has set bgLayout are dropped.
	 */
	public static void postDotCount(int count) {
		if(bgLayout != null) {
			mainHandler.post(new ShowDotsTask(count));
		}
	}
	
	/**
	 * Dismisses any dialog that is still showing before building a new one, so at most one update
	 * dialog is visible.
	 */
	final void showUpdateDialog(UpdateinfoBean info, File file) {
		if (updateDialog != null && updateDialog.isShowing()) {
			updateDialog.dismiss();
			updateDialog = null;
		}
		updateDialog = new UpdateDialog(TVLiveActivity.this);
		updateDialog.setRcode(info.getRcode());
		updateDialog.setUpdateDetail(info.getUpdatedetail());
		updateDialog.setUpdateType(info.getUpdatetype());
		updateDialog.setFile(file);
		updateDialog.show();
	}

	/**
	 * With no EPG URL it retries through RetryRecommendTask after one second instead of failing.
	 * Otherwise it appends the recommend-poster path and query to the base URL. Only exceptions
	 * thrown while sending are caught here; response errors go to RecommendCallback.
	 */
	void requestRecommendPosters(String epgUrl) {
		if (TextUtils.isEmpty(epgUrl)) {
			LogUtil.i("TVLiveActivity", "epgUrl is null");
			handler.postDelayed(new RetryRecommendTask(this), 1000);
			return;
		}

		String builtUrl = epgUrl + "/getRecommendPoster?queryType=230&terminalType=1";
		try {

			LogUtil.i("TVLiveActivity",
					" start request recommend ad info, url : " + builtUrl);
			OkHttpUtils.get().url(builtUrl).build()
					.execute(new RecommendCallback(TVLiveActivity.this));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void startTVLiveService() {
		Intent tvliveService = new Intent(this, TVLiveService.class);
		startService(tvliveService);
		
		AppUtil.init(null);
	}
	
	/**
	 * Resets to zero on any wrong key, and that key is not counted as a new start. For example,
	 * LEFT then LEFT leaves the index at 0, not 1, because the second LEFT is compared against UP.
	 * A full match of all nine keys returns true and resets the index.
	 */
	private boolean advanceKeySequence(int keyCode) {
		if (keyCode == keySequence[keySequenceIndex]) {
			keySequenceIndex ++;
			if (keySequenceIndex == keySequence.length) {
				keySequenceIndex = 0;
				return true;
			}
		} else {
			keySequenceIndex = 0;
		}
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			
			// A completed sequence consumes the key even if the target screen is missing, so the
			// last RIGHT does not also move the pager.
			if (advanceKeySequence(event.getKeyCode())) {
				Intent intent = new Intent("com.belnelia.liveremote.backdoor");
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					LogUtil.d("TVLiveActivity", " no backdoor screen");
				}
				return true;
			}
			
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_UP:
				// Stopping and restarting the timer gives a full five seconds after a manual move
				// before the next automatic refresh.
				scheduler.shutdown();
				if (posters.size() > 0) {
					// Java's % keeps the sign of the dividend, so from index 0 with 3 posters, (0
					// - 1) % 3 is -1, which the check below wraps to 2.
					currentIndex = (currentIndex - 1) % posters.size();
					if (currentIndex < 0) {
						currentIndex = posters.size() - 1;
					}
				}
				adPager.setCurrentItem(currentIndex);
				startPeriodicRefresh();
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				scheduler.shutdown();
				if (posters.size() > 0) {
					// Wraps forward: with 3 posters, index 2 becomes (2 + 1) % 3 = 0.
					currentIndex = (currentIndex + 1) % posters.size();
				}
				adPager.setCurrentItem(currentIndex);
				startPeriodicRefresh();
				return true;
				
			// There is no return in this branch, so the key still reaches super.dispatchKeyEvent.
			// QRCodeActivity opens only when a QR code URL is already known.
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				String qrCodeUrl = TVLiveApplication.getQrCodeUrl();
				if(!TextUtils.isEmpty(qrCodeUrl)) {
					Intent intent = new Intent();
					intent.setClass(TVLiveActivity.this, QRCodeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Always hides all ten dots first. A count of 0 or of ten or more leaves them all hidden; a
	 * count of 3 shows dots 0 to 2 and keeps them in dotViews.
	 */
	final void showDots(int count) {
		dotViews.clear();
		for(int i = 0; i < dotIds.length; i++) {
			findViewById(dotIds[i]).setVisibility(View.GONE);
		}
		
		if(count >= dotIds.length) {
			return;
		}
		for(int i = 0; i < count; i++) {
			View v = findViewById(dotIds[i]);
			v.setVisibility(View.VISIBLE);
			dotViews.add(v);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tvlive);
		
		startTVLiveService();

		deviceName = (TextView) findViewById(R.id.device_name);
		wifiName = (TextView) findViewById(R.id.wifi_name);
		ipName = (TextView) findViewById(R.id.ip_name);
		versionName = (TextView) findViewById(R.id.version_name);
		linkCode = (TextView) findViewById(R.id.link_code);
		linkName = (TextView) findViewById(R.id.link_name);
		qrCode = (ImageView) findViewById(R.id.qr_code);
		adTextInfo = (TextView) findViewById(R.id.ad_text_info);
		codeLogo = (ImageView) findViewById(R.id.code_logo);
		bgLayout = (RelativeLayout) findViewById(R.id.bg_layout);
		
		// One dot is shown before any posters arrive.
		showDots(1);

		adPager = (VerticalViewPager) findViewById(R.id.ad_pager);
		adapter = new AdPagerAdapter(TVLiveActivity.this);
		adPager.setAdapter(adapter);
		adPager.setOnPageChangeListener(new PageChangeListener(this));
		
		// Resetting the flag on each create keeps it from a previous instance. The hint opens only
		// when hint.lock is absent, which HintActivity creates on its first resume.
		hintLaunched  = false;
		File hintLock = new File(TVLiveActivity.this.getFilesDir(),
				"hint.lock");
		if (!hintLock.exists()) {
			hintLaunched = true;
			Intent intent = new Intent();
			intent.setClass(TVLiveActivity.this, HintActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

		} 
		
		// Both messages go to the same background looper, so the QR code step is handled before
		// the link code request.
		linkCodeHandler.sendEmptyMessage(LinkCodeHandler.MSG_SHOW_QR_CODE);
		linkCodeHandler.sendEmptyMessage(LinkCodeHandler.MSG_REQUEST_LINK_CODE);		
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Assumes onResume already created the scheduler. The next onResume builds a new one.
		scheduler.shutdown();
		unregisterUpdateReceiver();
	};

	@Override
	protected void onResume() {
		super.onResume();
		
		// Each resume re-requests posters, refreshes the device and network labels, restarts the
		// refresh timer, and registers the update receiver that onPause unregisters.
		requestRecommendPosters(TVLiveApplication.getEpgUrl());
		showDeviceInfo();
		startPeriodicRefresh();
		MobclickAgent.onResume(this);
		
		startUpdateService();
		registerUpdateReceiver();
		
		TVLiveApplication.downloadUpdate(getApplicationContext(), TVLiveApplication.getUpgradeUrl());
		TVLiveApplication.requestAdInfo(TVLiveApplication.getEpgUrl());
		StatisticsUtil.onActivityResume(this);
	};
	
	private void startUpdateService() {
		Intent intent = new Intent(this, UpdateService.class);
		startService(intent);
	}
	
	private void showDeviceInfo() {
		String model = Build.MODEL;
		LogUtil.i("TVLiveActivity", " device model : " + model);
		// Substring checks are case-sensitive and tried in order, so the first matching model
		// label wins. An unmatched model is shown as reported.
		if(!TextUtils.isEmpty(model) && model.contains("Magic")) {
			deviceName.setText(R.string.magic_box);
		} else if(!TextUtils.isEmpty(model) && model.contains("MiBOX")) {
			deviceName.setText(R.string.xiaomi_box);
		} else if(!TextUtils.isEmpty(model) && model.contains("M311")) {
			deviceName.setText(R.string.rongyao_box);
		} else {
			deviceName.setText(model);
		}
		
		// If the package lookup fails, the version label keeps its previous text.
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String versionNameStr = packageInfo.versionName;
			LogUtil.i("TVLiveActivity", " versionName : " + versionNameStr);
			versionName.setText(versionNameStr);
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		refreshNetworkStatus();
	}

	/**
	 * The first refresh runs five seconds after the call, then every five seconds on the
	 * executor's single thread.
	 */
	private void startPeriodicRefresh() {
		scheduler = Executors.newSingleThreadScheduledExecutor();
		scheduler.scheduleAtFixedRate(new RefreshTask(this), 5, 5, TimeUnit.SECONDS);
	}
	
	private void refreshNetworkStatus() {
		ConnectivityManager manager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = manager.getActiveNetworkInfo();
		if (activeInfo != null && activeInfo.isAvailable() && activeInfo.isConnected()) {
			
			NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo.State wifiState = wifiInfo == null ? NetworkInfo.State.UNKNOWN : wifiInfo.getState();
			NetworkInfo cableInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
			NetworkInfo.State cableState = NetworkInfo.State.UNKNOWN;
			if(cableInfo != null) {
				cableState = cableInfo.getState();
			}
			if (wifiState == NetworkInfo.State.CONNECTED) {
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifi = wifiManager.getConnectionInfo();
				if(wifi != null) {
					// The Wi-Fi address arrives as an int and is turned into dotted text for
					// display.
					String ipAddr = AppUtil.intToIp(wifi.getIpAddress());
					LogUtil.i("TVLiveActivity", " ipAddr : " + ipAddr);
					ipName.setText(ipAddr);
					String ssid = wifi
							.getSSID();
					wifiName.setText(ssid);
				} else {
					LogUtil.i("TVLiveActivity", " wifi is null");
					wifiName.setText(R.string.disconnect);
				}
			} else if(cableState == NetworkInfo.State.CONNECTED) {
				wifiName.setText(R.string.cable_network);
				ipName.setText(AppUtil.getLocalIp());
			}else {
				wifiName.setText(R.string.disconnect);
			}
		} else if(!TextUtils.isEmpty(AppUtil.getLocalIp()) && 
				!"0.0.0.0".equals(AppUtil.getLocalIp())) {
			wifiName.setText(R.string.guandian_network);
			ipName.setText(AppUtil.getLocalIp());
		} else {
			wifiName.setText(R.string.disconnect);
		}
	}
	
	/**
	 * Removing pending request messages first leaves at most the one retry scheduled below. The
	 * base URL comes from the ums_url preference with a getVerfiyCode path segment appended, and
	 * the query carries device id, IP, SSID and MAC (twelve zeros when empty). Only exceptions
	 * thrown synchronously trigger the 30-second retry; response failures go to LinkCodeCallback.
	 */
	final void requestLinkCode() {
		linkCodeHandler.removeMessages(LinkCodeHandler.MSG_REQUEST_LINK_CODE);
		String terminalUrl = PreferenceHelper.getInstance().getString("ums_url", "");
		String callUrl = Uri.parse(terminalUrl)
		.buildUpon()
		.appendPath("getVerfiyCode")
		.build()
		.toString();
		
		try {
			LogUtil.i("TVLiveActivity", " start request link code, url : " + callUrl);
			OkHttpUtils.get().url(callUrl)
			.addParams("id", DeviceInfo.getSerialNumber())
			.addParams("ip", DeviceInfo.getLocalIp())
			.addParams("ssid", DeviceInfo.getSsid())
			.addParams("mac", TextUtils.isEmpty(DeviceInfo.getMac())?"000000000000":DeviceInfo.getMac())
			.addParams("key", "")
			.addParams("callback", "")
			.build().execute(new LinkCodeCallback(TVLiveActivity.this));
		} catch(Exception e) {
			LogUtil.d("TVLiveActivity", e.getMessage());
			linkCodeHandler.sendEmptyMessageDelayed(LinkCodeHandler.MSG_REQUEST_LINK_CODE, retryIntervalSeconds*1000);
		}
	}

	/**
	 * Paired with unregisterUpdateReceiver in onPause, so the receiver is registered only while
	 * this screen is resumed.
	 */
	private void registerUpdateReceiver() {
		updateReceiver = new UpdateReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.belnelia.tvliveremote.action.UPDATESELF");
		registerReceiver(updateReceiver, filter);
	}
	
	private void unregisterUpdateReceiver() {
		if(updateReceiver != null) {
			unregisterReceiver(updateReceiver);
			updateReceiver = null;
		}
	}

	/**
	 * Finishes on stop unless the hint screen was launched from this create, keeping this screen
	 * alive beneath the hint.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(!hintLaunched) {
			TVLiveActivity.this.finish();
		}
	}

}
