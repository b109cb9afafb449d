/*
 * Shows the box's network name, IP address, device model, app version and a scannable QR code, and
 * starts two background services on launch. onCreate starts the services, hands the activity to
 * the update manager and looks up the views. Each onResume refreshes the labels and then asks a
 * shared worker thread to build the QR bitmap, which is posted back to the main thread for
 * display. The worker waits until the application supplies a QR URL. Key presses are also watched
 * for a fixed nine-key D-pad sequence that opens a separate screen.
 */
package com.belnelia.tvliveremote;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.belnelia.tvliveremote.engine.update.UpdateManager;
import com.belnelia.tvliveremote.engine.update.UpdateService;
import com.belnelia.tvliveremote.utils.LogUtil;
import com.belnelia.tvliveremote.utils.StatisticsUtil;
import com.belnelia.tvliveremote.utils.Tools;
import com.belnelia.tvliveremote.view.MarqueeTextView;
import com.umeng.analytics.MobclickAgent;

import java.util.Hashtable;

public class MainActivity extends Activity  {
	private static final String TAG = "MainActivity";
	/**
	 * Static, so one worker thread serves every instance. The static block starts it at class
	 * load, before any instance exists, so getLooper() in mWorkHandler's initializer already has a
	 * looper to return.
	 */
	private static HandlerThread mHandlerThread = new HandlerThread("work");	
	private MarqueeTextView mWifiName;
	private MarqueeTextView mDeviceName;
	private MarqueeTextView mVersionName;
	private MarqueeTextView mIpAddr;
	private ImageView mQRImage;
	/**
	 * Created on the thread that constructs the activity, so runnables posted here run on the
	 * thread that owns the views.
	 */
	private Handler		mHandler = new Handler();
	/**
	 * Messages handled here run on the worker thread, which keeps the URL wait and the QR encoding
	 * off the main thread.
	 */
	private Handler		mWorkHandler = new MyHandler(mHandlerThread.getLooper());
	private static final int MSG_REQUEST_QRCODE = 1;
	private static final int MSG_SHOW_QRCODE 	= 2;
	
	static {
		mHandlerThread.start();
	}

	private BroadcastReceiver mUpdateReceiver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Intent serviceIntent = new Intent(this, TVLiveService.class);
		startService(Tools.getExplicitIntent(this, serviceIntent));

		UpdateManager.getInstance().setContext(this);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		TVLiveApplication.setActivityShown(true);
		StatisticsUtil.reportStart(this);
		// Runs on every resume, not only on creation, so the labels are refreshed and a new QR
		// request is queued each time.
		initData();
		
		MobclickAgent.onResume(this);
		startUpdateService();

		TVLiveApplication.downloadUpdate(getApplicationContext(), TVLiveApplication.getUpgradeUrl());
	}
	
	@Override
	protected void onPause() {		
		super.onPause();
		
		TVLiveApplication.setActivityShown(false);
		MobclickAgent.onPause(this);
		
	}


	private void startUpdateService(){
		Intent service = new Intent(this, UpdateService.class);
		startService(service);
	}

	private void initView(){
		mWifiName	 = (MarqueeTextView)findViewById(R.id.wifi_text);
		mDeviceName	 = (MarqueeTextView)findViewById(R.id.device_text);
		mVersionName = (MarqueeTextView)findViewById(R.id.version_text);
		mIpAddr 	 = (MarqueeTextView)findViewById(R.id.ipaddr_text);
		mQRImage 	 = (ImageView)findViewById(R.id.qr_code);
	}

	private void initData(){
		setNetworkInfo();

		String model = Build.MODEL;
		LogUtil.d(TAG, " device model : " +  model);
		// Substring checks are applied in this order. For example, "MiBOX3" takes the second
		// branch, and a model matching none of the three is shown as the raw Build.MODEL string.
		if(!TextUtils.isEmpty(model) && model.contains("Magic")){
			mDeviceName.setText(R.string.magic_box);
			
		}else if(!TextUtils.isEmpty(model) && model.contains("MiBOX")){
			mDeviceName.setText(R.string.xiaomi_box);
			
		}else if(!TextUtils.isEmpty(model) && model.contains("M311")){
			mDeviceName.setText(R.string.rongyao_box);
			
		}else{
			mDeviceName.setText(model);
		}
		PackageInfo pack;  
		try {
			// If the lookup fails, the version label keeps its previous text and only the stack
			// trace is printed.
			pack = getPackageManager().getPackageInfo(getPackageName(), 0);
			String versionName = pack.versionName;  
			LogUtil.d(TAG, " versionName : " +  versionName);
			mVersionName.setText(versionName);
		} catch (PackageManager.NameNotFoundException e) {
			
			e.printStackTrace();
		}  
		
		/* ask the work thread to build the qr code */
		mWorkHandler.sendEmptyMessage(MSG_REQUEST_QRCODE);
	}

	private void setNetworkInfo(){
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ac = cm.getActiveNetworkInfo();
		
		// Wi-Fi and Ethernet states are read only when an active network is connected. A missing
		// NetworkInfo leaves the state at UNKNOWN, which never matches CONNECTED.
		if (ac != null && ac.isAvailable() && ac.isConnected()) {
			NetworkInfo wifiNetWork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo.State wifi = NetworkInfo.State.UNKNOWN;
			if(null != wifiNetWork){
				wifi = wifiNetWork.getState();
			}
			
			 NetworkInfo cableNetWork = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
			 NetworkInfo.State cable = NetworkInfo.State.UNKNOWN;							
			 if(null != cableNetWork){
				 cable = cableNetWork.getState();
			 }
			
			// Wi-Fi is checked before Ethernet, so it wins when both are connected. The IP comes
			// from WifiInfo's integer, converted by Tools.intIP2str.
			if (wifi == NetworkInfo.State.CONNECTED) {
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		        if( wifiInfo!= null){
			        String ipAddr = Tools.intIP2str(wifiInfo.getIpAddress());
			        LogUtil.d(TAG, " ipAddr : " + ipAddr);
			        mIpAddr.setText(ipAddr);
			        mWifiName.setText(wifiInfo.getSSID());	      
		        }else{
		        	LogUtil.d(TAG, " wifi is null");
		        	mWifiName.setText(R.string.disconnect);
		        }
			}else if (cable == NetworkInfo.State.CONNECTED) {
				mWifiName.setText(R.string.cable_network);
				mIpAddr.setText(Tools.getIpAddress());
			
			}else {
				mWifiName.setText(R.string.disconnect);
			}
			
		} else{
			if( ! TextUtils.isEmpty(Tools.getIpAddress()) && ! "0.0.0.0".equals(Tools.getIpAddress()) ){
				mWifiName.setText(R.string.guandian_network);
				mIpAddr.setText(Tools.getIpAddress());
			}else{
				mWifiName.setText(R.string.disconnect);
			}
		}
	}

	

	/**
	 * An inner (non-static) class, so it can call the enclosing activity's loadQRCode.
	 */
	class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		
			switch (msg.what) {
			case MSG_REQUEST_QRCODE:{
				
				String url = TVLiveApplication.getQrCodeUrl();
				/* blocked while url is empty */
				while (TextUtils.isEmpty(url)) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					url = TVLiveApplication.getQrCodeUrl();
				}
				
				loadQRCode(url);
			}
				break;

			default:
				break;
			}
		}
	}
	
	private void loadQRCode (String url) {
		try {
			// get qr code by zxing
			String tmp = null;
			if (url.contains("?")) {
				tmp = url + "&qd="
						+ Tools.getAppMetaData("UMENG_CHANNEL");
			} else {
				tmp = url + "?qd="
						+ Tools.getAppMetaData("UMENG_CHANNEL");
			}
			LogUtil.d(TAG, "- qr code url : " + tmp);

			int width = 420, height = 420;
			Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			// A margin of 1 keeps the quiet zone around the code one module wide.
			hints.put(EncodeHintType.MARGIN, 1);
			/**
			 * 生成二维矩阵,编码时指定大小
			 */
			BitMatrix matrix = new QRCodeWriter().encode(tmp,
					BarcodeFormat.QR_CODE, width, height, hints);
			// Row-major layout: pixel (x, y) is stored at y*width+x, so (5, 2) lands at index 845.
			// Set modules become opaque black and the rest opaque white.
			int[] pixels = new int[width * height];
			/**
			 * 二维矩阵转为一维像素数组,也就是一直横着排了
			 */
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (matrix.get(x, y)) {
						pixels[y * width + x] = 0xff000000;
					} else {
						pixels[y * width + x] = 0xffffffff;
					}
				}
			}
			final Bitmap qrCode = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			qrCode.setPixels(pixels, 0, width, 0, 0, width, height);
			
			// The bitmap is built on the worker thread, but the ImageView must be changed on the
			// main thread, so the update is posted through mHandler.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mQRImage.setImageBitmap(qrCode);
				}
				
			});

			
		} catch (Exception e) {
			// Any encoding failure only prints the trace, and the image view keeps whatever it
			// showed before.
			e.printStackTrace();
		}
	}
	
	/**
	 * Number of sequence keys matched so far. It persists across key events.
	 */
	private int keyIndex = 0;
	/**
	 * Left, Up, Right, repeated three times.
	 */
	private int[] backDoorKey = new int[]{KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT
											,KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT
											,KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT};
	    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN advances the matcher, so each press counts once. The completing key is
        // consumed even when no activity handles the intent.
        if (event.getAction() == KeyEvent.ACTION_DOWN && isBackDoorKey(event.getKeyCode())) {
            Intent intent = new Intent("com.belnelia.liveremote.backdoor");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                LogUtil.d(TAG, " no backdoor screen");
            }
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }       
    }

    private boolean isBackDoorKey(int code) {
        boolean isCloseBackDoorApk = false;
        // A wrong key resets progress to 0 without testing it as a new start. For example, after
        // Left, Up, a Left press is not counted, and the sequence must begin again with another
        // Left.
        if (code == backDoorKey[keyIndex]) {
            // After all nine keys match, returns true and resets to 0 so the sequence can be
            // entered again.
            if (++keyIndex == backDoorKey.length) { 
                isCloseBackDoorApk = true;
                keyIndex = 0;
            }
        } else {
            keyIndex = 0;
            }       
        return isCloseBackDoorApk;
    }
}
