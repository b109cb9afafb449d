/*
 * Runs a foreground Android service that starts the TV-side server on the device's current IP,
 * polls for IP changes and restarts the server when the address moves, and watches package install
 * and removal broadcasts. It also adds three overlay windows (a status panel, an install toast and
 * a loading view) to the WindowManager, hidden until the static show methods change their
 * visibility. init runs once per instance and must run before those static methods, because they
 * use the static views it fills in. onDestroy stops the server, ends the polling loop, removes the
 * overlays and unbinds the plugin service.
 */
package com.belnelia.tvliveremote;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.belnelia.remotesystemplugin.IRemoteInterface;
import com.belnelia.tvliveremote.jsonbeen.CallbackInfo;
import com.belnelia.tvliveremote.utils.LogUtil;
import com.belnelia.tvliveremote.utils.Tools;
import com.belnelia.tvliveremote.view.MarqueeTextView;
import com.belnelia.tvliveremote.view.RoundProgressBar;
import com.belnelia.tvliveremote.webserver.ControlManager;
import com.belnelia.tvliveremote.webserver.TVServer;
import com.belnelia.tvliveremote.webserver.WebServer;
import com.belnelia.tvliveremote.webserver.WebService;

import java.util.List;

public class TVLiveService extends Service {

	private static final String TAG = "TVLiveService";

	/**
	 * Overlay geometry for the status panel; each _PX value is the base value times 1.5, rounded
	 * (307 × 1.5 = 460.5 → 461, 579 × 1.5 = 868.5 → 869).
	 */
	private static final int WINDOW_WIDTH = 307;
	private static final int WINDOW_HEIGHT = 113;
	private static final int WINDOW_WIDTH_PX = 461;
	private static final int WINDOW_HEIGHT_PX = 170;
	private static final int WINDOW_X = 944;
	private static final int WINDOW_Y = 579;
	private static final int WINDOW_X_PX = 1416;
	private static final int WINDOW_Y_PX = 869;

	/**
	 * Toast overlay geometry; the _PX set is used on screens with density of at least 1.5.
	 */
	private static final int TOAST_WIDTH = 400;
	private static final int TOAST_HEIGHT = 100;
	private static final int TOAST_WIDTH_PX = 600;
	private static final int TOAST_HEIGHT_PX = 150;
	private static final int TOAST_X = 440;
	private static final int TOAST_Y = 513;
	private static final int TOAST_X_PX = 1260;
	private static final int TOAST_Y_PX = 920;
	/**
	 * Address the server was last started on; the polling thread compares the live address against
	 * it to detect a network change.
	 */
	private String ipAddr = "";
	/**
	 * Static so the static show/hide methods can reach the views that init inflates; they stay
	 * null until init has run.
	 */
	private static RelativeLayout mRelativeLayout;
	private static RelativeLayout mLoadingLayout;
	private static RelativeLayout mToastLayout;
	private static MarqueeTextView mAppName;
	private static MarqueeTextView mAppStatus;
	private static TextView mToastView;

	private WindowManager mWindowManager;
	private TVServer mTVServer;
	/**
	 * Volatile because the polling thread reads it while onDestroy sets it on another thread.
	 */
	private volatile boolean mDestroyed = false;
	private boolean mInited = false;
	private boolean mBound = false;
	/**
	 * A no-argument Handler binds to the looper of the thread that first loads this class, so
	 * every posted UI change runs there.
	 */
	private static Handler mHandler = new Handler();

	/**
	 * Proxy to the remote plugin service, set once the bind completes and cleared when that
	 * service disconnects.
	 */
	IRemoteInterface mIRemoteInterface;	
	

	/**
	 * Passes the plugin binder to ControlManager as soon as the connection is up;
	 * onServiceDisconnected clears only the local field.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "onServiceConnected");
			mIRemoteInterface = IRemoteInterface.Stub.asInterface(service);
			ControlManager.getInstance().setmIRemoteInterface(mIRemoteInterface);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mIRemoteInterface = null;
		}
		
	};
	
	/**
	 * Sets up the server, receiver and overlays, then binds the plugin service and refreshes
	 * ControlManager's app list.
	 */
	@Override
	public void onCreate() {
		LogUtil.d(TAG, " tvlive service onCreate");
		init();
		bindService();
		ControlManager.getInstance().updateAppList();
	}
	
	/**
	 * Binds with an explicit intent built by Tools; mBound keeps the result so that onDestroy
	 * unbinds only after a successful bind, and an exception leaves it false.
	 */
	private void bindService()
	{
		try {	
			Intent intent = new Intent("com.belnelia.remotesystemplugin.service");
			mBound = bindService(Tools.getExplicitIntent(TVLiveApplication.getTVContext(), intent), mConnection, Context.BIND_AUTO_CREATE);
			
        } catch (Exception e) {
            e.printStackTrace();
        }

	}
	/**
	 * Promotes the service to the foreground with a notification that opens MainActivity;
	 * Notification.Builder.build needs API 16.
	 */
	@TargetApi(16)
	private void setForeground() {
		// If the SDK string does not parse, version stays 0 and no foreground notification is
		// posted.
		int version = 0;
        try {
            version = Integer.parseInt(Build.VERSION.SDK);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (version >= 16) {
        	Intent notificationIntent = new Intent(this, MainActivity.class);
        	PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
        	notificationIntent, 0);
        	Notification.Builder builder = new Notification.Builder(this)
    				.setContentIntent(pendingIntent)
    				.setSmallIcon(R.drawable.ic_launcher)
    				.setContentTitle("TVLiveService");
        	Notification notification = builder.build();
			startForeground(960100, notification);
		}
	}
	
	/**
	 * The mInited guard makes repeated calls, such as the one from onStartCommand, do nothing.
	 * mWindowManager is fetched here before the three view setups, which add their views through
	 * it.
	 */
	private void init() {
		if (mInited) {
			return;
		}
		mInited = true;
		setForeground();
		startServer();
		listenNetworkChange();
		registerReceiver();
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		initWindowView();
		initToastView();
		initLoadingView();
	}

	/**
	 * Polls every second on its own thread until the service is destroyed. A restart happens only when a previous
	 * address is known, the new one is non-empty and the two differ, so a brief loss of address
	 * does not restart the server.
	 */
	private void listenNetworkChange() {
		new Thread() {
			@Override
			public void run() {
				while (!mDestroyed) {
					String ip = Tools.getIpAddress();
					if (!TextUtils.isEmpty(ipAddr) && !ipAddr.equals(ip)
							&& !TextUtils.isEmpty(ip)) {

						LogUtil.d(TAG, " network change, restart server");
						ControlManager.getInstance().updateAppList();
						
						// Stops the old server before the restart so a fresh one can be created on
						// the new address.
						if (mTVServer != null) {
							mTVServer.stopServer();
							mTVServer.interrupt();
						}

						// The restart is posted to the handler rather than run on this thread; the
						// mDestroyed check inside skips it if the service was destroyed before the
						// post ran.
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								if (!mDestroyed) {
									startServer();
								}
							}
						});

					}

					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.d(TAG, "onStartCommand");
		// A null intent means the system restarted this sticky service after killing it. onCreate of
		// the new instance has set everything up already, so init does nothing more then.
		if (intent == null) {
			init();
		}
		return START_STICKY;
	}

	/**
	 * Package broadcasts carry the package name in a "package:" data URI, so the filter needs that
	 * data scheme or no broadcast matches.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		registerReceiver(mReceiver, filter);
	}

	/**
	 * On install, only ControlManager is told. On removal, a package listed in ControlManager's
	 * update list is treated as part of an update: it is removed from that list and no uninstall
	 * callback is sent.
	 */
	public BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent paramIntent) {
	        // Without data there is no package name to report.
	        if (null == paramIntent.getData()) {
	           return;
	        }
	        String packageStr = paramIntent.getData().getSchemeSpecificPart();

	        if (Intent.ACTION_PACKAGE_ADDED.equals(paramIntent.getAction())) {
	        	LogUtil.d(TAG, " receive ACTION_PACKAGE_ADDED : " + packageStr);
	            ControlManager.getInstance().notifyAppAdd(packageStr);
	        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(paramIntent.getAction())) {
	        	LogUtil.d(TAG, " receive ACTION_PACKAGE_REMOVED : " + packageStr);
	        	// Stays true unless the removed package matches an entry in the update list.
	        	boolean isNeedSendStatus = true;
	        	List<String> updatePackage = ControlManager.getInstance().getUpdatePackageList();
	        	if (updatePackage != null) {
	        		for (int i = 0; i < updatePackage.size(); i++) {
	        			LogUtil.d(TAG, "-- updatePackage[" + i + "] : " + updatePackage.get(i));
	        			if (!TextUtils.isEmpty(packageStr) && packageStr.equals(updatePackage.get(i))) {
	        				isNeedSendStatus = false;
	        				ControlManager.getInstance().removePackage(packageStr);
	        				break;
	        			}
	        		}
	        	}
	        	
	        	LogUtil.d(TAG, "- isNeedSendStatus : " + isNeedSendStatus);
	        	// Refreshes the app list, then sends an "uninstall.callback" JSON message with
	        	// status true to every known client address. The port comes from the "server_port"
	        	// preference and defaults to 10100 when it is unset.
	        	if (isNeedSendStatus) {
	        		ControlManager.getInstance().updateAppList();
					CallbackInfo callbackInfo = new CallbackInfo();
					callbackInfo.setPackageName(packageStr);
					callbackInfo.setStatus(true);
					callbackInfo.setAction("uninstall.callback");
					String json = new Gson().toJson(callbackInfo);
					SharedPreferences sharedPreferences = getSharedPreferences("data",
							Context.MODE_PRIVATE);
					int serverPort = sharedPreferences.getInt("server_port", 10100);
					List<String> ipList = ControlManager.getInstance().getClientAddr();
					for (int i = 0; i < ipList.size(); i++) {
						ControlManager.getInstance().sendSocketData(ipList.get(i), json.getBytes(), serverPort);
					}
	        	}
	        }
			
		}
	};

	/**
	 * Appends the install-finished string to the given name and shows the toast overlay;
	 * initToastView must have run first, since the views are used without a null check.
	 */
	public static void showToast(String name) {
		LogUtil.d(TAG, " show toast : " + name);
		mToastView.setText(name + TVLiveApplication.getTVContext().getString(R.string.install_finish) + ",");
		mToastLayout.setVisibility(View.VISIBLE);
	}
	
	public static void hideToast() {
		mToastLayout.setVisibility(View.GONE);
	}

	/**
	 * Stopping the server first and then setting mDestroyed ends the polling loop within about one
	 * second and cancels any restart still queued.
	 */
	@Override
	public void onDestroy() {
		if (mTVServer != null) {
			mTVServer.stopServer();
			mTVServer.interrupt();
		}
		mDestroyed = true;
		unregisterReceiver(mReceiver);
		// Removes only the views that are attached, since initWindowView catches failures and may
		// leave its view never added.
		for (View view : new View[] {mToastLayout, mRelativeLayout, mLoadingLayout}) {
			if (view != null && view.getParent() != null) {
				mWindowManager.removeView(view);
			}
		}

		if (mBound) {
			 unbindService(mConnection);
		}
		
	}

	@Override
	public IBinder onBind(Intent arg0) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	private void startServer() {
		try {
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifi.getConnectionInfo();
			int ipInt = wifiInfo.getIpAddress();
			ipAddr = Tools.intIP2str(ipInt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (TextUtils.isEmpty(ipAddr) || "0.0.0.0".equals(ipAddr)) {
			ipAddr = Tools.getIpAddress();
		}

		LogUtil.d(TAG, " ipAddr : " + ipAddr);

		// The value stored in ipAddr here becomes the baseline the polling thread compares
		// against.
		mTVServer = new TVServer(ipAddr, 10079);
		mTVServer.start();
		startHeartBeatService();
		Toast.makeText(this, getString(R.string.start_toast), Toast.LENGTH_LONG).show();
	}
	
	private void startHeartBeatService() {
		Intent intent = new Intent(this, WebService.class);
		startService(intent);
	}
	
	private void stopHeartBeatService() {
		WebServer.stopServer();
		Intent intent = new Intent(this, WebService.class);
		stopService(intent);
	}
	
	private void initToastView() {
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		wmParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
		wmParams.format = PixelFormat.RGBA_8888;
		wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
		wmParams.gravity = Gravity.TOP | Gravity.LEFT;
		// Chooses between the two geometry sets: a density of 2.0 gives x=1260, y=920 and 600×150,
		// while 1.0 gives x=440, y=513 and 400×100.
		if (Tools.getDeviceDensity(this) >= 1.5) {
			wmParams.x = TOAST_X_PX;
			wmParams.y = TOAST_Y_PX;
			wmParams.width = TOAST_WIDTH_PX;
			wmParams.height = TOAST_HEIGHT_PX;
		} else {
			wmParams.x = TOAST_X;
			wmParams.y = TOAST_Y;
			wmParams.width = TOAST_WIDTH;
			wmParams.height = TOAST_HEIGHT;
		}
		
		mToastLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.toast_layout, null);
		mToastView = (TextView) mToastLayout.findViewById(R.id.toast);
		mWindowManager.addView(mToastLayout, wmParams);
		// Added to the window while hidden, so later showToast calls only change visibility.
		mToastLayout.setVisibility(View.GONE);
	}

	/**
	 * Builds the status panel the same way as the toast. The whole inflate-and-add sequence sits
	 * in a try block, so on failure the static fields may stay null or unattached, and
	 * showFloatWindow's null check on mRelativeLayout guards against that.
	 */
	private void initWindowView() {
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wmParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
		wmParams.format = PixelFormat.RGBA_8888;
		wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
		wmParams.gravity = Gravity.TOP | Gravity.LEFT;
		if (Tools.getDeviceDensity(this) >= 1.5) {
			wmParams.x = WINDOW_X_PX;
			wmParams.y = WINDOW_Y_PX;
			wmParams.width = WINDOW_WIDTH_PX;
			wmParams.height = WINDOW_HEIGHT_PX;
		} else {
			wmParams.x = WINDOW_X;
			wmParams.y = WINDOW_Y;
			wmParams.width = WINDOW_WIDTH;
			wmParams.height = WINDOW_HEIGHT;
		}
		
		try {
			mRelativeLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.status_layout, null);
			mAppName = (MarqueeTextView) mRelativeLayout.findViewById(R.id.app_name);
			mAppStatus = (MarqueeTextView) mRelativeLayout.findViewById(R.id.app_status);
			mWindowManager.addView(mRelativeLayout, wmParams);
			RelativeLayout progressLayout = (RelativeLayout) mRelativeLayout.findViewById(R.id.progress_layout);
			// RoundProgressBar gets the progress area of the panel to draw into.
			RoundProgressBar.initInstance(this, progressLayout);
			mRelativeLayout.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The loading overlay gets no size or position, so WindowManager.LayoutParams defaults apply.
	 */
	private void initLoadingView() {
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wmParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
		wmParams.format = PixelFormat.RGBA_8888;
		wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
		wmParams.gravity = Gravity.TOP | Gravity.LEFT;
		mLoadingLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.loading_layout, null);
		mWindowManager.addView(mLoadingLayout, wmParams);
		mLoadingLayout.setVisibility(View.GONE);
	}
	
	/**
	 * visible is a View visibility constant such as View.VISIBLE or View.GONE. The update runs on
	 * the handler after delayMillis; an empty appName keeps the name already shown, while status
	 * is always replaced.
	 */
	public static void showFloatWindow(final int visible, final String appName, final String status, int delayMillis) {
		LogUtil.d(TAG, "set FloatWindow visible : " + visible + "; delay time : " + delayMillis);
		
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (mRelativeLayout != null) {
					if (!TextUtils.isEmpty(appName)) {
						mAppName.setText(appName);
					}
					mAppStatus.setText(status);
					mRelativeLayout.setVisibility(visible);
				}
			}
		}, delayMillis);
				
	}
	
	/**
	 * Posts the visibility change to the handler so callers on any thread can use it; it does
	 * nothing if the loading view was never created.
	 */
	public static void showLoadingView(final int visible) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (mLoadingLayout != null) {
					mLoadingLayout.setVisibility(visible);
				}
			}
		});
	}
}
