package com.belnelia.tvliveremote.webserver;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.google.gson.Gson;
import com.belnelia.eventinjector.InputEventUtils;
import com.belnelia.remotesystemplugin.IRemoteInterface;
import com.belnelia.tvliveremote.R;
import com.belnelia.tvliveremote.TVLiveApplication;
import com.belnelia.tvliveremote.TVLiveService;
import com.belnelia.tvliveremote.alibridge.AppBridge;
import com.belnelia.tvliveremote.alibridge.callback.InstallListener;
import com.belnelia.tvliveremote.alibridge.model.ApkInfo;
import com.belnelia.tvliveremote.jsonbeen.APPInfo;
import com.belnelia.tvliveremote.jsonbeen.APPInfoJson;
import com.belnelia.tvliveremote.jsonbeen.CallbackInfo;
import com.belnelia.tvliveremote.jsonbeen.CommonJson;
import com.belnelia.tvliveremote.jsonbeen.DownloadInfo;
import com.belnelia.tvliveremote.jsonbeen.ProgressJson;
import com.belnelia.tvliveremote.utils.AmUtils;
import com.belnelia.tvliveremote.utils.LogUtil;
import com.belnelia.tvliveremote.utils.Tools;
import com.belnelia.tvliveremote.view.RoundProgressBar;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class ControlManager {
    
    private final static String TAG = "ControlManager";
    
    private Handler mHandler = new Handler(Looper.getMainLooper());
    
    private Handler mWorkHandler = null;
    
    private static HandlerThread workThread = new HandlerThread("work");
    
    private HashMap<String, Float> progressMap = new HashMap<String, Float>();
    
    /*********************
     * 消息定义  
     ********************/
    private static final int MSG_DOWNLOAD_APP = 1;//下载安装消息
    private static final int MSG_REQUEST_SESSIONID = 2;//请求session id
    private static final int MSG_STATR_PLAY = 3;//开始播放
    private static final int MSG_XIAOMI_INSTALL = 4;//小米盒子安装apk
    private static final int MSG_ALI_INSTALL = 5;//阿里安装apk
    private static final int MSG_UPDATE_APPLIST = 6;//更新app列表
    private static final int MSG_SEND_SOCKET = 7;//发送socket消息
    private static final int MSG_PM_INSTALL = 8;//pm 安装apk
    
    private String mPackageName = null;//视频播放app包名
    private String mCmd = null;//视频播放路径
    
    private HashMap<String, DownloadInfo> downloadInfoMap = new HashMap<String, DownloadInfo>();
    
    private boolean isDownloading = false;//是否正在下载
    
    private List<DownloadInfo> downloadList = new ArrayList<DownloadInfo>();//待下载列表
    private List<DownloadInfo> installList = new ArrayList<DownloadInfo>();//待安装列表
    
    private Map<Integer, Integer> keyMap = new HashMap<Integer, Integer>();
    
    //电视直播app列表相关
    private List<APPInfo> userAppList = new ArrayList<APPInfo>();//用户app列表
    private List<APPInfo> systemAppList = new ArrayList<APPInfo>();//系统app列表
    private List<APPInfo> allAppList = new ArrayList<APPInfo>();//全部app列表
    
    private SharedPreferences mSharedPreferences = null;
    
    private static String mSessionId = null;//sessionId，用于小米盒子安装apk
    
    public static HashSet<String> mClientIPList = new HashSet<String>();//遥控器发送socket消息的url列表
    
    private List<String> updatePackageList = new ArrayList<String>();
    
    private static ControlManager mControlManager = null;
    
    IRemoteInterface mIRemoteInterface;
    
    public void setmIRemoteInterface(IRemoteInterface mIRemoteInterface) {
        this.mIRemoteInterface = mIRemoteInterface;
    }

    static{
        workThread.start();
    }
    
    private ControlManager(){
    	loadKeyMap();
        mSharedPreferences = TVLiveApplication.getTVContext().getSharedPreferences("data", Context.MODE_PRIVATE);
        mWorkHandler = new MyHandler(workThread.getLooper());
    }
    
    private void loadKeyMap(){
    	//上、下、左、右、确定
    	keyMap.put(KeyEvent.KEYCODE_DPAD_UP, 103);
    	keyMap.put(KeyEvent.KEYCODE_DPAD_DOWN, 108);
    	keyMap.put(KeyEvent.KEYCODE_DPAD_LEFT, 105);
    	keyMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, 106);
    	keyMap.put(KeyEvent.KEYCODE_DPAD_CENTER, 97);
    	keyMap.put(KeyEvent.KEYCODE_BACK, 158);
    	keyMap.put(KeyEvent.KEYCODE_MENU, 139);
    	keyMap.put(KeyEvent.KEYCODE_1, 2);keyMap.put(KeyEvent.KEYCODE_2, 3);keyMap.put(KeyEvent.KEYCODE_3, 4);
    	keyMap.put(KeyEvent.KEYCODE_4, 5);keyMap.put(KeyEvent.KEYCODE_5, 6);keyMap.put(KeyEvent.KEYCODE_6, 7);
    	keyMap.put(KeyEvent.KEYCODE_7, 8);keyMap.put(KeyEvent.KEYCODE_8, 9);keyMap.put(KeyEvent.KEYCODE_9, 10);
    	keyMap.put(KeyEvent.KEYCODE_0, 11);
    	//音量键
    	keyMap.put(KeyEvent.KEYCODE_VOLUME_UP, 104);keyMap.put(KeyEvent.KEYCODE_VOLUME_DOWN, 109);
    	
    	keyMap.put(KeyEvent.KEYCODE_DPAD_CENTER, 232);
    	keyMap.put(KeyEvent.KEYCODE_ENTER, 28);
    	keyMap.put(KeyEvent.KEYCODE_HOME, 102);
    }
    
    /**
     * 获取单例
     * @return
     */
    public static synchronized ControlManager getInstance(){
        if(mControlManager == null){
            mControlManager = new ControlManager();
        }
        return mControlManager;
    }
    
    /**
     * 请求入口
     * @param action
     * @param params
     * @return
     */
    public String parseData(String ip, String action, String params){
        String response = "";
        switch(Tools.action2int(action)){
        	case 0:{
        		//获取app列表
            	try {
            		int appType = -1;
            		if(!TextUtils.isEmpty(params)) {
            			appType = Integer.parseInt(params.substring("appType=".length(), params.length()));
            		}
            		LogUtil.d(TAG, " appType : " + appType);
            		List<APPInfo> appList = getAppList(appType);
            		APPInfoJson appInfoJson = new APPInfoJson();
            		if(appList != null && appList.size() > 0) {
            			appInfoJson.setRet("0");
            			appInfoJson.setAppInfoData(appList);
            		} else {
            			appInfoJson.setRet("100");
            			appInfoJson.setRetInfo(TVLiveApplication.getTVContext().getString(R.string.appinfo_error));
            		}
            		
            		response = new Gson().toJson(appInfoJson);
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            	break;
        	}
            case 1:{
            	//启动app
                if(!TextUtils.isEmpty(params)){
                	String packageName = null;
                	String appName = null;
                	String[] splits = params.split("&");
                	if(splits != null) {
	                	for(int i= 0; i < splits.length; i++) {
	                		if(splits[i] != null) {
	                			if(splits[i].startsWith("packageName=")) {
		                    		packageName = splits[i].substring("packageName=".length(), splits[i].length());
		                    	} else if(splits[i].startsWith("appName=")) {
		                    		try {
										appName = URLDecoder.decode(splits[i].substring("appName=".length(), splits[i].length()), "UTF-8");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
		                    	}
	                		}
	                	}
                	}
                	LogUtil.d(TAG, " packageName : " + packageName + "; appName : " + appName);
                	boolean result = startApp(packageName);
                	CommonJson commonJson = new CommonJson();
                	commonJson.setRet("0");
                	commonJson.setStatus(String.valueOf(result));
                	response = new Gson().toJson(commonJson);
                }
                break;
            }
            case 2:
            {
            	//安装app
            	if(!TextUtils.isEmpty(params)) {
                	String packageName = null;
                	String url = null;
                	String appName = null;
                	String versionCode = null;
                	String iconUrl = null;
                	String sessionId = null;
                	try {
						String[] splits = params.split("&");
						if(splits != null) {
	                    	for(int i = 0; i < splits.length; i++) {
	                    		if(splits[i] != null) {
	                    			if(splits[i].startsWith("packageName=")) {
		                        		packageName = splits[i].substring("packageName=".length(), splits[i].length());
		                        	} else if(splits[i].startsWith("url=")) {
		                        		url = Tools.getFromBase64(splits[i].substring("url=".length(), splits[i].length()));
		                        	} else if(splits[i].startsWith("appName=")) {
		                        		appName = URLDecoder.decode(splits[i].substring("appName=".length(), splits[i].length()), "UTF-8");
		                        	}  else if(splits[i].startsWith("versionCode=")) {
		                        		versionCode = splits[i].substring("versionCode=".length(), splits[i].length());
		                        	} else if(splits[i].startsWith("iconUrl=")) {
		                        		iconUrl = Tools.getFromBase64(splits[i].substring("iconUrl=".length(), splits[i].length()));
		                        	} else if(splits[i].startsWith("sessionId=")) {
		                        		sessionId = splits[i].substring("sessionId=".length(), splits[i].length());
		                        		LogUtil.d(TAG, " session id : " + sessionId);
		                        	}
	                    		}
	                    	}
	                	}
						LogUtil.d(TAG, " packageName : " + packageName + "; url : " + url + "; appName : "
								+ appName + "; versionCode : " + versionCode + ", iconUrl : " + iconUrl);
						if (!Tools.getPackageStatus(packageName)
								|| !getPackageVersionCode(packageName)
										.equals(versionCode)) {
							sendDownloadMsg(ip, url, packageName, appName, false, iconUrl, sessionId);
							if (Tools.getPackageStatus(packageName) && !getPackageVersionCode(packageName)
									.equals(versionCode)) {
								boolean isAdd = false;
								for (int i = 0; i < updatePackageList.size(); i++) {
									if (packageName != null && packageName.equals(updatePackageList.get(i))) {
										isAdd = true;
										break;
									}
								}
								if (!isAdd) {
									updatePackageList.add(packageName);
								}
							}
						} else {
							LogUtil.d(TAG, " " +  appName + " is already installed.");
						}
            		} catch (Exception e) {
						LogUtil.d(TAG, " params split[&] error : " + params);
            			e.printStackTrace();
            		}
            	}
            	CommonJson commonJson = new CommonJson();
            	commonJson.setRet("0");
            	response = new Gson().toJson(commonJson);
            	break;
            }
            case 3:{
            	//卸载app
            	if(!TextUtils.isEmpty(params)){
            		String packageName = params.substring("packageName=".length(), params.length());
            		LogUtil.d(TAG, " packageName : " + packageName);
            		removePackage(packageName);
            		uninstallApp(packageName);
            		CommonJson commonJson = new CommonJson();
                	commonJson.setRet("0");
                	response = new Gson().toJson(commonJson);
            	}
            	break;
            }
            case 4:{
            	//按键
            	if(!TextUtils.isEmpty(params)){
            		int keyCode = 0;
                	String deviceType = null;
                	String[] splits = params.split("&");
                	if(splits != null){
	                	for(int i= 0; i < splits.length; i++) {
	                		if(splits[i] != null) {
	                			if(splits[i].startsWith("keyCode=")) {
	                				keyCode = Integer.parseInt(splits[i].substring("keyCode=".length(), splits[i].length()));
		                    	}else if(splits[i].startsWith("deviceType=")) {
		                    		deviceType = splits[i].substring("deviceType=".length(), splits[i].length());
		                    	}
	                		}	
	                	}
                	}
                	LogUtil.d(TAG, " keyCode : " + keyCode +"; deviceType : " + deviceType);
                	doKeyAction(keyCode, deviceType);
                	CommonJson commonJson = new CommonJson();
                	commonJson.setRet("0");
                	response = new Gson().toJson(commonJson);
                }
            	break;
            }
            case 5:
            case 6:{
            	//播放，未安装时先下载安装
                if(!TextUtils.isEmpty(params)){
                	String packageName = null;
                	String appName = null;
                	String cmd = null;
                	String url = null;
                	String iconUrl = null;
                	String sessionId = null;
                	try {
						String[] splits = params.split("&");
						if(splits != null){
							for(int i= 0; i < splits.length; i++) {
		                		if(splits[i] != null) {
		                			if(splits[i].startsWith("packageName=")) {
			                    		packageName = splits[i].substring("packageName=".length(), splits[i].length());
			                    	} else if(splits[i].startsWith("cmd=")) {
			                    		cmd = Tools.getFromBase64(splits[i].substring("cmd=".length(), splits[i].length()));
			                    	} else  if(splits[i].startsWith("url=")) {
		                        		url = Tools.getFromBase64(splits[i].substring("url=".length(), splits[i].length()));
		                        	} else  if(splits[i].startsWith("appName=")) {
		                        		appName = URLDecoder.decode(splits[i].substring("appName=".length(), splits[i].length()), "UTF-8");
		                        	} else if(splits[i].startsWith("iconUrl=")) {
		                        		iconUrl = Tools.getFromBase64(splits[i].substring("iconUrl=".length(), splits[i].length()));
		                        	} else if(splits[i].startsWith("sessionId=")) {
		                        		sessionId = splits[i].substring("sessionId=".length(), splits[i].length());
		                        		LogUtil.d(TAG, " session id : " + sessionId);
		                        	}
		                		}
		                	}
						}
            		LogUtil.d(TAG, " packageName : " + packageName + "; cmd : " + cmd + ", iconUrl : " + iconUrl);
            		if (Tools.getPackageStatus(packageName)) {
            			playLiveOrVod(packageName, cmd);
            		} else {
            			LogUtil.d(TAG, " " +  appName + " is not found , install by " + url);
            			mPackageName = packageName;
            			mCmd = cmd;
            			sendDownloadMsg(ip, url, packageName, appName, true, iconUrl, sessionId);
            		}
            		
            		} catch (Exception e) {
            			e.printStackTrace();
            		}
                }
            	break;
            }
            case 7:{
            	//查询app是否已安装
            	if(!TextUtils.isEmpty(params)){
            		String packageName = params.substring("packageName=".length(), params.length());
            		LogUtil.d(TAG, " packageName : " + packageName);
                	boolean status = Tools.getPackageStatus(packageName);
                	CommonJson commonJson = new CommonJson();
                	commonJson.setRet("0");
                	commonJson.setStatus(String.valueOf(status));
                	response = new Gson().toJson(commonJson);
            	}
            	break;
            }
            case 8:{
            	//查询下载进度
            	if(!TextUtils.isEmpty(params)){
            		String packageName = params.substring("packageName=".length(), params.length());
            		LogUtil.d(TAG, " packageName : " + packageName);
            		if(progressMap.containsKey(packageName)){
            			float progress = progressMap.get(packageName);
            			ProgressJson progressJson = new ProgressJson();
                    	progressJson.setRet("0");
                    	progressJson.setProgress(String.valueOf(progress));
                    	response = new Gson().toJson(progressJson);
            		}
            	}
            	break;
            }
            case 9:{
            	//上报sessionId
                if(!TextUtils.isEmpty(params)) {
                	mSessionId = params.substring("sessionId=".length(), params.length());
                	LogUtil.d(TAG, " sessionId : " + mSessionId);
                	ProgressJson progressJson = new ProgressJson();
                	progressJson.setRet("0");
                	response = new Gson().toJson(progressJson);
                	if(!TextUtils.isEmpty(mSessionId)) {
                		notifyInstall(null);
                	}
                }
            	break;
            }
            case 10:{
            	//上报回调端口
                if(!TextUtils.isEmpty(params)) {
                	String port = params.substring("port=".length(), params.length());
                	LogUtil.d(TAG, " server port : " + port);
                	ProgressJson progressJson = new ProgressJson();
                	progressJson.setRet("0");
                	response = new Gson().toJson(progressJson);
                	try {
                		SharedPreferences.Editor editor = mSharedPreferences.edit();
                    	editor.putInt("server_port", Integer.parseInt(port));
                    	editor.commit();
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
            	break;
            }
            case 11:
            {
            	//查询版本
            	LogUtil.d(TAG, " request version ");
            	String packageName = TVLiveApplication.getTVContext().getPackageName();
            	String appVer = getPackageVersionCode(packageName) + "," + getPackageVersionName(packageName) + "," + Tools.getAppMetaData("UMENG_CHANNEL");
            	ProgressJson progressJson = new ProgressJson();
            	progressJson.setRet("0");
            	progressJson.setRetInfo(appVer);
            	response = new Gson().toJson(progressJson);
            	break;
            }
            case 12:
            {
            	//推送更新地址
            	LogUtil.d(TAG, " push update url ");
            	if(!TextUtils.isEmpty(params)) {
            		saveUpdateUrlAndNotify(params);
            		ProgressJson progressJson = new ProgressJson();
                	progressJson.setRet("0");
                	response = new Gson().toJson(progressJson);
            	}
            	break;
            }
        }
        return response;
    }
    
    private void saveUpdateUrlAndNotify(String params){
    	if(!TextUtils.isEmpty(params)) {
        	String url = params.substring("url=".length(), params.length());
        	Intent intent = new Intent("com.belnelia.tvlivermote.action.UPDATEURL");
        	intent.putExtra("com.belnelia.tvlivermote.extra.UPDATEURL", url);
        	TVLiveApplication.getTVContext().sendBroadcast(intent);
    	}
    }
    
    /**
     * 立即下载更新
     */
    private void downloadUpdate(String ip, String params) {
    	String url = params.substring("url=".length(), params.length());
    	ApplicationInfo appInfo = TVLiveApplication.getTVContext().getApplicationInfo();
    	File file = new File(getApkDir() + appInfo.packageName + ".apk");
		if(file.exists()){
			file.delete();
		}
    	sendDownloadMsg(ip, url, appInfo.packageName, appInfo.name, true, null, null);
    }
    
    /**
     * Folder of the downloaded APKs: the shared storage ("/sdcard/" on a box).
     */
    static String getApkDir() {
    	return Environment.getExternalStorageDirectory().getPath() + "/";
    }
    
    public void removePackage(String packageName) {
    	for (int i = 0; i < updatePackageList.size(); i++) {
    		if (packageName != null && packageName.equals(updatePackageList.get(i))) {
    			updatePackageList.remove(i);
    		}
    	}
    }
    
    public List<String> getUpdatePackageList() {
    	return updatePackageList;
    }
    
    private synchronized void sendDownloadMsg(final String ip, final String url, final String packageName, final String appName, final boolean isWaitforPlay, final String iconUrl, final String sessionId){
    	final File file = new File(getApkDir() + packageName + ".apk");
		if(file.exists()){
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					LogUtil.d(TAG, " apk file is exists, start install ");
					progressMap.put(packageName, 100.0f);
					RoundProgressBar.getInstance().setProgress(99);
					DownloadInfo info = new DownloadInfo();
					info.setAppName(appName);
					info.setPackageName(packageName);
					info.setUrl(url);
					info.setIconUrl(iconUrl);
					downloadInfoMap.put(packageName, info);
					installApp(ip, file, info);
				}
			});
		}else {
			LogUtil.d(TAG, " apk file is not exists, start download ");
			if(downloadList != null && downloadList.size() > 0) {
				for(int i = 0; i < downloadList.size(); i++) {
					if(!TextUtils.isEmpty(packageName) && packageName.equals(downloadList.get(i).getPackageName())) {
						LogUtil.d(TAG, " " +  appName + " is in downloadList return");
						return;
					}
				}
			}
			DownloadInfo info = new DownloadInfo();
			info.setAppName(appName);
			info.setPackageName(packageName);
			info.setUrl(url);
			info.setIconUrl(iconUrl);
			downloadList.add(info);
			LogUtil.d(TAG, " downloading status : " + isDownloading);
			if(!isDownloading) {
				isDownloading = true;
				Message msg = Message.obtain();
				msg.obj = info;
				msg.what = MSG_DOWNLOAD_APP;
				Bundle bundle = new Bundle();
				bundle.putString("clientIP", ip);
				msg.setData(bundle);
				mWorkHandler.sendMessage(msg);
			}
		}
    }
    
    private DownloadInfo getDownloadInfo(String packageName) {
    	LogUtil.d(TAG, " key : " + downloadInfoMap);
    	if(downloadInfoMap != null && downloadInfoMap.containsKey(packageName)) {
    		return downloadInfoMap.get(packageName);
    	}
    	return null;
    }
    
    public void autoPlay(String packageName) {
    	LogUtil.d(TAG, " auto play");
    	if(TextUtils.isEmpty(mPackageName) || !mPackageName.equals(packageName) || TextUtils.isEmpty(mCmd)) {
    		LogUtil.d(TAG, " play param error");
    	} else {
    		String model = Build.MODEL;
    		if("MiBOX_mini".equals(model)) {
    			LogUtil.d(TAG, " xiaomi mini not auto play . return ");
    			return;
    		}
    		mWorkHandler.removeMessages(MSG_STATR_PLAY);
    		mWorkHandler.sendEmptyMessage(MSG_STATR_PLAY);
    	}
    }
    
    private void doKeyAction(int keyCode, String deviceType){
		String model = Build.MODEL;
    	if("Xiaomi".equals(deviceType)) {
    		LogUtil.d(TAG, " xiaomi device ..");
    		byte[] head = {(byte) 0x04, 0x00, 0x41, 0x01,0x00,0x00,0x00,0x01,0x00,0x3a,0x01,0x00,0x00,0x00,0x00,0x02,0x00,0x00,0x00,0x00,0x03,0x00,0x00,0x00};
    		byte[] tail = {(byte) 0x04,0x00,0x00,0x00,0x00,0x05,0x00,0x00,0x00,0x00,0x06,0x00,0x00,0x00,0x00,0x07,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x08,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x0a,(byte) 0xff,(byte)0xff,(byte)0xff,(byte)0xff,0x0b,0x00,0x00,0x00,0x00};
    		byte[] k = {(byte) keyCode};
    		
    		byte[] data = new byte[68];
    		System.arraycopy(head, 0, data, 0, head.length);
    		System.arraycopy(k, 0, data, head.length, k.length);
    		System.arraycopy(tail, 0, data, head.length + k.length, tail.length);
    		
    		sendSocketData(Tools.getIpAddress(), data, 6091); 		
    		
    	}else if(!TextUtils.isEmpty(model) && model.startsWith("M3")) {
    		StringBuilder url = new StringBuilder();
    		url.append("http://").append(Tools.getIpAddress()).append(":").append(7766).append("/remote?key=").append(keyCode2huaweiKeyCode(keyCode));
    		LogUtil.d(TAG, " huawei key action url : " + url.toString());
    		OkHttpUtils.post().url(url.toString()).build().execute(new Callback() {

				@Override
				public Object parseNetworkResponse(Response response, int id)
						throws Exception {
					return null;
				}

				@Override
				public void onError(Call call, Exception e, int id) {
					
				}

				@Override
				public void onResponse(Object response, int id) {
					LogUtil.d(TAG, " huawei do key action ok .");
				}
			});
    	} else if(!TextUtils.isEmpty(model) && model.contains("H4401")) {
    		//创维
    		StringBuilder url = new StringBuilder();
    		url.append("http://").append(Tools.getIpAddress()).append(":").append(8080).append("/control_op?op=").append(keyCode2SkyworthKeyCode(keyCode));
    		LogUtil.d(TAG, " skyworth key action url : " + url.toString());
    		OkHttpUtils.get().url(url.toString()).build().execute(new Callback() {

				@Override
				public Object parseNetworkResponse(Response response, int id)
						throws Exception {
					return null;
				}

				@Override
				public void onError(Call call, Exception e, int id) {
					
				}

				@Override
				public void onResponse(Object response, int id) {
					LogUtil.d(TAG, " skyworth do key action ok .");
				}
			});
    		
    	}else{
    		Integer key = keyMap.get(keyCode);
    		if(key == null){
    			key = keyCode;
    		}
    		InputEventUtils.writeEvent(key, true);
    		boolean isOK = InputEventUtils.writeEvent(key, false);
    		LogUtil.d(TAG, " doKeyAction writeEvent : " + isOK);
    		if(!isOK){
    			if(Tools.isSystemApp(TVLiveApplication.getTVContext().getPackageName())){
    				LogUtil.d(TAG, " Instrumentation writeEvent ");
					try {
						Instrumentation m_Instrumentation = new Instrumentation();
						m_Instrumentation.sendKeyDownUpSync(keyCode);
					} catch (Exception e) {
						e.printStackTrace();
					}	
    			}else{
	    			try {
	                    if(mIRemoteInterface != null) {
	                        mIRemoteInterface.onMessage(2081, keyCode, 0, "");
	                    }
	                } catch (RemoteException e) {
	                    e.printStackTrace();
	                }
    			}
    		}
    		
    	}
    }
    
    private String keyCode2SkyworthKeyCode(int keycode){
    	String skyworthKeycode = "";
    	switch(keycode){
    		case KeyEvent.KEYCODE_HOME:
    			skyworthKeycode = "home";
    			break;
    		case KeyEvent.KEYCODE_BACK:
    			skyworthKeycode = "back";
    			break;
    		case KeyEvent.KEYCODE_DPAD_UP:
    			skyworthKeycode = "up";
    			break;
    		case KeyEvent.KEYCODE_DPAD_DOWN:
    			skyworthKeycode = "down";
    			break;
    		case KeyEvent.KEYCODE_DPAD_LEFT:
    			skyworthKeycode = "left";
    			break;
    		case KeyEvent.KEYCODE_DPAD_RIGHT:
    			skyworthKeycode = "right";
    			break;
    		case KeyEvent.KEYCODE_DPAD_CENTER:
    		case KeyEvent.KEYCODE_ENTER:
    			skyworthKeycode = "ok";
    			break;
    		case KeyEvent.KEYCODE_VOLUME_UP:
    			skyworthKeycode = "addVolume";
    			break;
    		case KeyEvent.KEYCODE_VOLUME_DOWN:
    			skyworthKeycode = "decVolume";
    			break;
    		case KeyEvent.KEYCODE_MENU:
    			skyworthKeycode = "menu";
    			break;
    	}
    	return skyworthKeycode;
    }
    
    private int keyCode2huaweiKeyCode(int keycode){
    	int huaweiKeycode = -1;
    	switch(keycode){
    		case KeyEvent.KEYCODE_HOME:
    			//home
    			huaweiKeycode = 6;
    			break;
    		case KeyEvent.KEYCODE_BACK:
    			//back
    			huaweiKeycode = 5;
    			break;
    		case KeyEvent.KEYCODE_DPAD_UP:
    			//up
    			huaweiKeycode = 4;
    			break;
    		case KeyEvent.KEYCODE_DPAD_DOWN:
    			//down
    			huaweiKeycode = 2;
    			break;
    		case KeyEvent.KEYCODE_DPAD_LEFT:
    			//left
    			huaweiKeycode = 1;
    			break;
    		case KeyEvent.KEYCODE_DPAD_RIGHT:
    			//right
    			huaweiKeycode = 3;
    			break;
    		case KeyEvent.KEYCODE_DPAD_CENTER:
    		case KeyEvent.KEYCODE_ENTER:
    			//ok
    			huaweiKeycode = 0;
    			break;
    		case KeyEvent.KEYCODE_VOLUME_UP:
    			//addVolume
    			huaweiKeycode = 9;
    			break;
    		case KeyEvent.KEYCODE_VOLUME_DOWN:
    			//decVolume
    			huaweiKeycode = 10;
    			break;
    		case KeyEvent.KEYCODE_MENU:
    			//menu
    			huaweiKeycode = 7;
    			break;
    	}
    	return huaweiKeycode;
    }
    
    private void downloadApp(final String ip, final String url, final String packageName, final String appName){
    	if(TextUtils.isEmpty(url)){
    		LogUtil.d(TAG, " url is null return");
    		notifyDownloadFail(ip, packageName, appName);
    		return;
    	}
    	isDownloading = true;
    	DownloadInfo info = new DownloadInfo();
    	info.setAppName(appName);
    	downloadInfoMap.put(packageName, info);
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					OkHttpUtils.get().url(url).build().execute(new FileCallBack(getApkDir(), packageName + ".apk_record") {
						@Override
						public void onError(Call call, Exception e, int id) {
							LogUtil.d(TAG, " download onError " + e);
							deleteInstallFile(packageName);
							notifyDownloadFail(ip, packageName, appName);
						}

						@Override
						public void onResponse(File response, int id) {
							LogUtil.d(TAG, " download success");
							File file = new File(getApkDir() + packageName + ".apk");
							boolean renameFlag = response.renameTo(file);
							LogUtil.d(TAG, " renameFlag : " + renameFlag);
							if (renameFlag) {
								LogUtil.d(
										TAG,
										" download progress : "
												+ progressMap.get(packageName));
								if(!progressMap.containsKey(packageName) || progressMap.get(packageName) >= 99) {
									if(file != null) {
										LogUtil.d(TAG,
												" download success filePath : "
														+ file.getPath());
										RoundProgressBar.getInstance().setProgress(99);
									}
									LogUtil.d(TAG,
											" downloadList size : " + downloadList.size());
									if (downloadList != null && downloadList.size() > 0) {
										isDownloading = false;
										DownloadInfo downloadInfo = null;
										for (int i = 0; i < downloadList.size(); i++) {
											if (!TextUtils.isEmpty(packageName) && packageName.equals(downloadList.get(i).getPackageName()))
											downloadInfo = downloadList.get(i);
										}
										
										if(downloadInfo != null) {
											LogUtil.d(
													TAG,
													"-- install app[" + downloadInfo.getPackageName() + "] and remove from downloadList");
											installApp(ip, file, downloadInfo);
											downloadList.remove(downloadInfo);
										}
									    if(downloadList.size() > 0) {
									    	Message msg = Message.obtain();
									    	msg.obj = downloadList.get(0);
											msg.what = MSG_DOWNLOAD_APP;
											Bundle bundle = new Bundle();
											bundle.putString("clientIP", ip);
											msg.setData(bundle);
											mWorkHandler.sendMessage(msg);
									    }
									}
								} else {
									if(file != null && file.exists()) {
										file.delete();
									}
									notifyDownloadFail(ip, packageName, appName);
								}
							} else {
								isDownloading = false;
								notifyDownloadFail(ip, packageName, appName);
							}
						}

						@Override
						public void inProgress(float progress, long total, int id) {
							float result = progress * 100;
							if(result <= 99) {
								RoundProgressBar.getInstance().setProgress((int)result);
							} else {
								RoundProgressBar.getInstance().setProgress(99);
							}
							progressMap.put(packageName, result);
						}

						@Override
						public void onBefore(Request request, int id) {
							LogUtil.d(TAG, " download start");
							isDownloading = true;
					    	TVLiveService.showFloatWindow(View.VISIBLE, appName, TVLiveApplication.getTVContext().getString(R.string.downloading), 0);
					    	RoundProgressBar.getInstance().setProgress(0);
					    	CallbackInfo callback = new CallbackInfo();
        					callback.setAction("startDownload.callback");
        					callback.setPackageName(packageName);
        					String callbackJson = new Gson().toJson(callback);
        					int serverPort = mSharedPreferences.getInt("server_port", 10100);
        					sendSocketData(ip, callbackJson.getBytes(), serverPort);
						}
					});
				} catch (Exception e) {
					isDownloading = false;
					e.printStackTrace();
				}
			}
		});
    }
    
	private void notifyDownloadFail(final String ip, final String packageName,final String appName) {
		progressMap.put(packageName, -1.0f);
		TVLiveService.showFloatWindow(View.VISIBLE, appName, TVLiveApplication.getTVContext().getString(R.string.download_error), 0);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				TVLiveService.showFloatWindow(View.GONE, null, null, 0);
				CallbackInfo callback = new CallbackInfo();
				callback.setAction("downloadFailed.callback");
				callback.setPackageName(packageName);
				String callbackJson = new Gson().toJson(callback);
				int serverPort = mSharedPreferences.getInt("server_port", 10100);
				sendSocketData(ip, callbackJson.getBytes(), serverPort);
				LogUtil.d(TAG, " downloadList size : " + downloadList.size());
				if (downloadList != null && downloadList.size() > 0) {
					for (int i = 0; i < downloadList.size(); i++) {
						if (TextUtils.equals(packageName, downloadList.get(i).getPackageName())) {
							downloadList.remove(i);
							break;
						}
					}
					isDownloading = false;
					if (downloadList.size() > 0) {
						Message msg = Message.obtain();
						msg.obj = downloadList.get(0);
						msg.what = MSG_DOWNLOAD_APP;
						Bundle bundle = new Bundle();
						bundle.putString("clientIP", ip);
						msg.setData(bundle);
						mWorkHandler.sendMessage(msg);
					}
				}
			}
		}, 2000);
	}
    
    private void notifyInstall(String packageName){
    }
    
    private void aliInstall(final DownloadInfo info){
    	if(info == null){
    		LogUtil.d(TAG, " aliInstall info is null , return");
    		return;
    	}
    	ApkInfo appInfo = new ApkInfo();
    	appInfo.packageName = info.getPackageName();
    	appInfo.appName = info.getAppName();
    	appInfo.apkUrl = "http://" + Tools.getIpAddress() + ":" + 10079 + "/appFile.action?packageName=" + info.getPackageName();
    	appInfo.iconUrl = info.getIconUrl();
    	LogUtil.d(TAG, " aliInstall APK url : " + appInfo.apkUrl);
    	AppBridge.installByUrl(appInfo, new InstallListener() {
			@Override
			public void response(String packageName, int installStatus) {
				LogUtil.d(TAG, " response packageName : " + packageName + ", status : " + installStatus);
				if(installStatus != 2) {
					deleteInstallFile(packageName);
					TVLiveService.showFloatWindow(View.VISIBLE, info.getAppName(), TVLiveApplication.getTVContext().getString(R.string.install_error), 0);
			    	//install callback
			    	TVLiveService.showFloatWindow(View.GONE, null, null, 2000);
			    	CallbackInfo installCallback = new CallbackInfo();
    				installCallback.setPackageName(packageName);
    				installCallback.setStatus(false);
    				installCallback.setAction("install.callback");
    				String json = new Gson().toJson(installCallback);
    				int port = mSharedPreferences.getInt("server_port", 10100);
    				List<String> ipList = getClientAddr();
    				for(int i = 0 ; i < ipList.size(); i++) {
    					sendSocketData(ipList.get(i), json.getBytes(), port);
    				}
				}
			}
		});
    }
    
    private boolean installApp(String ip, File file, DownloadInfo info){
    	if(file == null || info == null){
    		LogUtil.d(TAG, " install app param is null , return ");
    		return false;
    	}
    	if(!isDownloading) {
    		TVLiveService.showFloatWindow(View.GONE, null, null, 0);
    	}
    	CallbackInfo callback = new CallbackInfo();
    	callback.setAction("startInstall.callback");
    	callback.setPackageName(info.getPackageName());
    	String callbackJson = new Gson().toJson(callback);
    	int serverPort = mSharedPreferences.getInt("server_port", 10100);
    	sendSocketData(ip, callbackJson.getBytes(), serverPort);
    			Intent intent = new Intent();  
    	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	        intent.setAction(Intent.ACTION_VIEW);  
    	        Uri data = Uri.fromFile(file);
    	        intent.setDataAndType(data, "application/vnd.android.package-archive");
    	        TVLiveApplication.getTVContext().startActivity(intent);
    	return true;
    }
    
    private void pmInstall(String packageName) {
    	 try { 
    		 Runtime.getRuntime().exec("pm install -r " + getApkDir() + packageName + ".apk"); 
	     } catch (Exception e){
	    	 LogUtil.d(TAG, " Exception ：" + e);
	    	 e.printStackTrace();
	     } 
    }
    
    private int doPost(String actionUrl, File file) {
        DataOutputStream out = null;
        DataInputStream in = null;
        int code = 0;
        try {
            String BOUNDARY = "---------7d4a6d158c9"; //数据分隔线
            URL url = new URL(actionUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            //设置请求头参数
            conn.setRequestMethod("POST");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
            conn.setRequestProperty("Charsert", "UTF-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);//注意此处，多参数上传，这个必须设置。
            out = new DataOutputStream(conn.getOutputStream());
            //当参数为file的时候
            byte[] end_data = ("\r\n--" + BOUNDARY + "--\r\n").getBytes();//定义结束符
            //定义数据分隔线
            LogUtil.d(TAG, "file name : " + file.getName());
            StringBuilder sb = new StringBuilder();
            sb.append("--");
            sb.append(BOUNDARY);
            sb.append("\r\n");
            sb.append("Content-Disposition: form-data;name=\"file\";filename=\"" + file.getName() + "\"\r\n");
            sb.append("Content-Type:application/octet-stream\r\n\r\n");

            byte[] data = sb.toString().getBytes();
            out.write(data);
            in = new DataInputStream(new FileInputStream(file));
            int bytes = 0;
            byte[] bufferOut = new byte[1024];
            while ((bytes = in.read(bufferOut)) != -1) {
                out.write(bufferOut, 0, bytes);
            }
            out.write(end_data);
            out.flush();
            out.close();
            code = conn.getResponseCode();
            LogUtil.d(TAG, "code : " + code);
        } catch (Exception e) {
        	LogUtil.d(TAG, " Exception : " + e);
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return code;
    }
    
    private void deleteInstallFile(String packageName){
    	File file = new File(getApkDir() + packageName + ".apk");
		if(file.exists()){
			LogUtil.d(TAG, " delete file : /sdcard/" + packageName + ".apk");
			file.delete();
		}else {
			//删除默认安装文件/sdcard/install.apk
			file = new File(getApkDir() + "install.apk");
			if(file.exists()) {
				LogUtil.d(TAG, " delete file /sdcard/install.apk ");
				file.delete();
			}
		}
    }
    
    private boolean uninstallApp(String packageName){
        boolean flag = true;
        Uri packageURI = Uri.parse("package:" + packageName);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        TVLiveApplication.getTVContext().startActivity(uninstallIntent);
        return flag;
    }
    
    private boolean startApp(String packageName){
        boolean result = true;
        try{  
            Intent i = TVLiveApplication.getTVContext().getPackageManager().getLaunchIntentForPackage(packageName);
            TVLiveApplication.getTVContext().startActivity(i);
        }catch(Exception e){
        	result = false;
            e.printStackTrace();
        }
    	CallbackInfo callback = new CallbackInfo();
    	callback.setPackageName(packageName);
    	callback.setStatus(result);
    	callback.setAction("startapp.callback");
    	String callbackJson = new Gson().toJson(callback);
    	int serverPort = mSharedPreferences.getInt("server_port", 10100);
    	List<String> ipList = getClientAddr();
    	for(int i = 0 ; i < ipList.size(); i++) {
    		sendSocketData(ipList.get(i), callbackJson.getBytes(), serverPort);
    	}
        return result;
    }
    
    private APPInfo applyAppInfo(PackageInfo packageInfo, PackageManager pm, String ipAddr){
        APPInfo appInfo = new APPInfo();
        appInfo.setApkFileDir(packageInfo.applicationInfo.sourceDir);
        appInfo.setAppFilePackage(packageInfo.packageName);
        String label = packageInfo.applicationInfo.loadLabel(pm).toString();
        appInfo.setLabel(label);
        appInfo.setVersion(packageInfo.versionName);
        appInfo.setVersionCode(packageInfo.versionCode);
        appInfo.setIcon("http://" + ipAddr + ":" + 10079 + "/appIcon.action?packageName=" + packageInfo.packageName);
        return appInfo;
    }
    
    private List<APPInfo> getAppList(int appType){
        List<APPInfo> list = null;
        if (appType == 0) {
			//系统app
			LogUtil.d(TAG, " system applist size : " + systemAppList.size());
			list = systemAppList;
		} else if(appType == 1) {
			//用户app
			LogUtil.d(TAG, " user applist size : " + userAppList.size());
			list = userAppList;
		} else {
			//所有app
			LogUtil.d(TAG, " all applist size : " + allAppList.size());
			list = allAppList;
		}
        synchronized (allAppList) {
        	return new ArrayList<APPInfo>(list);
        }
    }
    
    public void updateAppList(){
    	mWorkHandler.removeMessages(MSG_UPDATE_APPLIST);
    	mWorkHandler.sendEmptyMessage(MSG_UPDATE_APPLIST);
    }
    
    private String getPackageVersionCode(String packageName) {
    	String curVersionCode = "";
    	try {
    		PackageInfo packageInfo = TVLiveApplication.getTVContext().getPackageManager().getPackageInfo(packageName, 0);
			curVersionCode = String.valueOf(packageInfo.versionCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	LogUtil.d(TAG, " packageName curVersionCode : " + curVersionCode);
    	return curVersionCode;
    }
    
    private String getPackageVersionName(String packageName) {
    	String curVersionCode = "";
    	try {
    		PackageInfo packageInfo = TVLiveApplication.getTVContext().getPackageManager().getPackageInfo(packageName, 0);
			curVersionCode = packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
    	LogUtil.d(TAG, " packageName curVersionName : " + curVersionCode);
    	return curVersionCode;
    }
    
    private void playLiveOrVod(String packageName, String cmd){
    	if(!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(cmd)){
    		if(!Tools.getPackageStatus(packageName)){
    			LogUtil.d(TAG, " app[" + packageName + "] is not found, return");
    			return;
    		}
    		if(cmd.startsWith("am")) {
    			//execute am command
    			if(!TextUtils.isEmpty(cmd)) {
    				cmd = AmUtils.getHiddenCmd(cmd);
    				if(!TextUtils.isEmpty(cmd)){
    					AmUtils.execCmd(TVLiveApplication.getTVContext(), cmd, "#", 1);
    				}
    			}
    		} else {
    			String intentType = null;
        		String[] cmdSplit = cmd.split(";");
        		Intent intent =new Intent();
        		if(cmdSplit != null && cmdSplit.length > 0) {
        			for(int i = 0; i < cmdSplit.length; i++) {
        				if(!TextUtils.isEmpty(cmdSplit[i])) {
        					if(cmdSplit[i].startsWith("action=")) {
        						String action = cmdSplit[i].substring("action=".length(), cmdSplit[i].length());
        						LogUtil.d(TAG, " action : " + action);
		        				intent.setAction(action);
		        			} else if(cmdSplit[i].startsWith("intent=")) {
		        				//intent type
		        				intentType = cmdSplit[i].substring("intent=".length(), cmdSplit[i].length());
		        			} else if(cmdSplit[i].startsWith("data=")) {
		        				//data
		        				intent.setData(Uri.parse(cmdSplit[i].substring("data=".length(), cmdSplit[i].length())));
		        			} else if(cmdSplit[i].startsWith("component=")) {
		        				//component
		        				String component = cmdSplit[i].substring("component=".length(), cmdSplit[i].length());
		        				intent.setComponent(new ComponentName(packageName, component));
		        			} else if(cmdSplit[i].startsWith("S.") || cmdSplit[i].startsWith("s.")) {
		        				//key-value : String
		        				int index = cmdSplit[i].indexOf("=");
		        				String key = cmdSplit[i].substring("S.".length(), index);
		        				String values = cmdSplit[i].substring(index + 1, cmdSplit[i].length());
		        				LogUtil.d(TAG, "String key : " + key + "; values : " + values);
		        				intent.putExtra(key, values);
		        			} else if(cmdSplit[i].startsWith("B.") || cmdSplit[i].startsWith("b.")) {
		        				//key-value : Boolean
		        				int index = cmdSplit[i].indexOf("=");
		        				String key = cmdSplit[i].substring("B.".length(), index);
		        				boolean values = Boolean.valueOf(cmdSplit[i].substring(index + 1, cmdSplit[i].length()));
		        				LogUtil.d(TAG, "Boolean key : " + key + "; values : " + values);
		        				intent.putExtra(key, values);
		        			} else if(cmdSplit[i].startsWith("I.") || cmdSplit[i].startsWith("i.")) {
		        				//key-values : Integer
		        				int index = cmdSplit[i].indexOf("=");
		        				String key = cmdSplit[i].substring("I.".length(), index);
		        				int values = 0;
		        				try {
									values = Integer.parseInt(cmdSplit[i].substring(index + 1, cmdSplit[i].length()));
								} catch (NumberFormatException e) {
									LogUtil.e(TAG, e.getMessage());
								}
		        				LogUtil.d(TAG, "Integer key : " + key + "; values : " + values);
		        				intent.putExtra(key, values);
		        			} else if(cmdSplit[i].startsWith("F.") || cmdSplit[i].startsWith("f.")) {
		        				//key-value : Float
		        				int index = cmdSplit[i].indexOf("=");
		        				String key = cmdSplit[i].substring("F.".length(), index);
		        				float values = 0;
		        				try {
		        					values = Float.valueOf(cmdSplit[i].substring(index + 1, cmdSplit[i].length()));
		        				} catch (NumberFormatException e) {
									LogUtil.e(TAG, e.getMessage());
								}
		        				
		        				LogUtil.d(TAG, "Float key : " + key + "; values : " + values);
		        				intent.putExtra(key, values);
		        			} else if(cmdSplit[i].startsWith("D.") || cmdSplit[i].startsWith("d.")) {
		        				//key-value : Double
		        				int index = cmdSplit[i].indexOf("=");
		        				String key = cmdSplit[i].substring("D.".length(), index);
		        				double values = 0;
		        				try {
		        					values = Double.valueOf(cmdSplit[i].substring(index + 1, cmdSplit[i].length()));
		        				} catch (NumberFormatException e) {
									LogUtil.e(TAG, e.getMessage());
								}
		        				
		        				LogUtil.d(TAG, "Double key : " + key + "; values : " + values);
		        				intent.putExtra(key, values);
		        			}
        				}
        			}
        			if("com.elinkway.tvlive2".equals(packageName)) {
        				String runningAppPackage = Tools.getForegroundApp();
            			if(!packageName.equals(runningAppPackage)) {
            				LogUtil.d(TAG, " first start dianshijia");
            				try {
    							TVLiveApplication.getTVContext().startActivity(TVLiveApplication.getTVContext().getPackageManager().getLaunchIntentForPackage(packageName));
    						} catch (Exception e) {
    							e.printStackTrace();
    						}
            			}
        			}
        			if("Activity".equals(intentType)) {
	        			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        		TVLiveApplication.getTVContext().startActivity(intent);
	        		} else if("Service".equals(intentType)) {
	        			Intent eintent = Tools.getExplicitIntent(TVLiveApplication.getTVContext(), intent);
	        			if (eintent != null) {
	        				LogUtil.d(TAG, "-- change explicit intent success .");
	        				eintent = new Intent(eintent);
	        				TVLiveApplication.getTVContext().startService(eintent);
	        			} else {
	        				intent.setPackage(packageName);
		        			TVLiveApplication.getTVContext().startService(intent);
	        			}
	        		} else if("Broadcast".equals(intentType)) {
	        			TVLiveApplication.getTVContext().sendBroadcast(intent);
	        		}
        		}
        		mPackageName = null;
        		mCmd = null;
    		}
    	}
    }
    
    private void requestSession() {
    	StringBuilder urlSb = new StringBuilder();
    	urlSb.append("http://").append(Tools.getIpAddress()).append(":").append(6095).append("/phoneAppInstallV2?query=checkSessionId&session=null");
		URL url = null;
		URLConnection conn = null;
		boolean status = false;
		try {
			url = new URL(urlSb.toString());
			conn = url.openConnection();
			conn.setConnectTimeout(2000);
			conn.connect();
			int length = conn.getContentLength();
			LogUtil.d(TAG, " xiaomi checkSessionId length : " + length);
			if(length == 19) {
				//success
				status = true;
			} else if(length == 20) {
				//false
				status = false;
				TVLiveService.showFloatWindow(View.VISIBLE, null, TVLiveApplication.getTVContext().getString(R.string.install_error), 0);
		    	//install callback
		    	TVLiveService.showFloatWindow(View.GONE, null, null, 2000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		CallbackInfo callback = new CallbackInfo();
		callback.setAction("sessionid.callback");
		callback.setStatus(status);
		String callbackJson = new Gson().toJson(callback);
    	int serverPort = mSharedPreferences.getInt("server_port", 10100);
    }
    
    /**
     * 异步socket消息处理
     * @param ip
     * @param data
     * @param port
     */
    public void sendSocketData(String ip, byte[] data, int port){
    	Message msg = Message.obtain();
    	msg.obj = data;
		msg.what = MSG_SEND_SOCKET;
		Bundle bundle = new Bundle();
		bundle.putString("destUrl", ip);
		bundle.putInt("port", port);
		msg.setData(bundle);
		mWorkHandler.sendMessage(msg);
    }
    
    public void addClientAddr(String ip) {
    	mClientIPList.add(ip);
    }
    
    public List<String> getClientAddr() {
    	List<String> list = new ArrayList<String>();
    	list.addAll(mClientIPList);
    	return list;
    }
    
    class MyHandler extends Handler{
        
        public MyHandler(Looper looper){
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
            	case MSG_XIAOMI_INSTALL:{
            		String url = msg.getData().getString("url");
            		String packageName = msg.getData().getString("packageName");
            		String appName = msg.getData().getString("appName");
            		LogUtil.d(TAG, " MSG_DO_POST url : " + url + ", packageName : " + packageName + "; appName : " + appName);
            		int code = doPost(url, (File)msg.obj);
            		if(code == 408){
            			//请求sessionid
            			LogUtil.d(TAG, " request session id ");
            			DownloadInfo info = new DownloadInfo();
        				info.setPackageName(packageName);
        				info.setAppName(appName);
        				installList.add(info);
            			mWorkHandler.sendEmptyMessage(MSG_REQUEST_SESSIONID);
            		} else if(code != 200){
            			LogUtil.d(TAG, " " + packageName + " install failed ");
            			deleteInstallFile(packageName);
            			TVLiveService.showFloatWindow(View.VISIBLE, appName, TVLiveApplication.getTVContext().getString(R.string.install_error), 0);
            	    	//install callback
            	    	TVLiveService.showFloatWindow(View.GONE, null, null, 2000);
            	    	CallbackInfo installCallback = new CallbackInfo();
        				installCallback.setPackageName(packageName);
        				installCallback.setStatus(false);
        				installCallback.setAction("install.callback");
        				String json = new Gson().toJson(installCallback);
        				int port = mSharedPreferences.getInt("server_port", 10100);
        				List<String> ipList = getClientAddr();
        				for(int i = 0 ; i < ipList.size(); i++) {
        					sendSocketData(ipList.get(i), json.getBytes(), port);
        				}
            			notifyInstall(packageName);
            		}
            		break;
            	}
            	case MSG_REQUEST_SESSIONID:{
            		requestSession();
            		break;
            	}
            	case MSG_STATR_PLAY:{
            		//播放
            		playLiveOrVod(mPackageName, mCmd);
            		break;
            	}
            	
            	case MSG_DOWNLOAD_APP: {
            		LogUtil.d(TAG, " MSG_DOWNLOAD_APP");
            		String ip = msg.getData().getString("clientIP");
            		DownloadInfo info = (DownloadInfo) msg.obj;
            		if(info != null) {
            			downloadApp(ip, info.getUrl(), info.getPackageName(), info.getAppName());
            		} else {
            			LogUtil.d(TAG, " download info is null ");
            		}
					break;
				}
            	
            	case MSG_ALI_INSTALL:{
            		LogUtil.d(TAG, " MSG_ALI_INSTALL ");
            		DownloadInfo info = (DownloadInfo) msg.obj;
            		aliInstall(info);
            		break;
            	}
            	case MSG_UPDATE_APPLIST:{
            		LogUtil.d(TAG, " update app list ");
            		synchronized (allAppList) {
	            		allAppList.clear();
	            		userAppList.clear();
	                    systemAppList.clear();
	            		PackageManager pm = TVLiveApplication.getTVContext().getPackageManager();
	                    List<PackageInfo> listPackageInfo = pm.getInstalledPackages(0);
	                    String ipAddr = Tools.getIpAddress();
	                    Collections.sort(listPackageInfo, new Comparator<PackageInfo>() {
	                        @Override
	                        public int compare(PackageInfo lhs, PackageInfo rhs) {
	                        	if(rhs.firstInstallTime > lhs.firstInstallTime) {
									return 1;
								} else if (rhs.firstInstallTime < lhs.firstInstallTime) {
									return -1;
								} else {
									return 0;
								}
	                        }
	                    });
	                    for (PackageInfo packageInfo : listPackageInfo) {
	                        APPInfo appInfo = applyAppInfo(packageInfo, pm, ipAddr);
	                        Intent appItent = pm.getLaunchIntentForPackage(packageInfo.packageName);
	                        if(appItent != null) {
	                        	if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
	                        		String apkFileDir = packageInfo.applicationInfo.sourceDir;
	                        		if(apkFileDir != null && apkFileDir.startsWith("/data/app")) {
	                        			userAppList.add(appInfo);
	                        		} else {
	                        			systemAppList.add(appInfo);
	                        		}
	                            } else {
	                                userAppList.add(appInfo);
	                            }
	                        	 allAppList.add(appInfo);
	                        }
	                    }
            		}
    				break;
    			}
            	case MSG_PM_INSTALL:{
            		pmInstall((String)msg.obj);
            		break;
            	}
            	case MSG_SEND_SOCKET: {
            		Socket socket = null;
            		DataOutputStream out = null;
					try {
						String destUrl = msg.getData().getString("destUrl");
            			int port = msg.getData().getInt("port");
            			byte[] data = (byte[])msg.obj;
            			LogUtil.d(TAG, " MSG_SEND_SOCKET send socket ip : " + destUrl + ", port : " + port + ", data : " + new String(data));
            			socket = new Socket(destUrl, port);
            			out = new DataOutputStream(socket.getOutputStream());
            			out.write(data);
            			out.flush();
					} catch (Exception e) {
						//删除已断开连接的手机ip
						LogUtil.d(TAG, msg.getData().getString("destUrl") + " socket time out , remove");
						mClientIPList.remove(msg.getData().getString("destUrl"));
						e.printStackTrace();
					} finally {
						if(out != null) {
							try {
								out.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if(socket != null) {
							try {
								socket.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
            		break;
            	}
            }
        }
    }
    
    /**
     * 安装后监听，App安装完成调用
     * @param packageName
     */
    public void notifyAppAdd(String packageName){
    	if(downloadInfoMap.containsKey(packageName)) {
    		downloadInfoMap.remove(packageName);
    	}
    	deleteInstallFile(packageName);
    	updateAppList();
    	//install callback
    	CallbackInfo installCallback = new CallbackInfo();
		installCallback.setPackageName(packageName);
		installCallback.setStatus(true);
		installCallback.setAction("install.callback");
		String json = new Gson().toJson(installCallback);
		int port = mSharedPreferences.getInt("server_port", 10100);
		List<String> ipList = getClientAddr();
		for(int i = 0 ; i < ipList.size(); i++) {
			sendSocketData(ipList.get(i), json.getBytes(), port);
		}
    	autoPlay(packageName);
    	notifyInstall(packageName);
    }
}
