package com.belnelia.tvliveremote.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.belnelia.base.util.PackageUtil;
import com.belnelia.nmagent.util.CommUtil;
import com.belnelia.nmagent.util.DeviceUtil;
import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;

/**
 * Usage statistics. Each report is one event with its fields: it goes to the analytics agent
 * (MobclickAgent.onEvent) and is posted to the statistics server, &lt;mes_url&gt;/reportEvent (the URL
 * given to init while the server config has not named it), with the box serial, app version and
 * time. Nothing is reported before init, nor on the yaha channel.
 */
public class StatisticsUtil {

	private static final String TAG = "StatisticsUtil";

	public static final String ACTION_EVENT = "com.belnelia.statistics.action.EVENT";
	/** Extra of ACTION_EVENT naming the event; its other extras are the event's fields. */
	public static final String EXTRA_EVENT_ID = "eventId";

	private static final String METHOD_REPORT_EVENT = "reportEvent";

	private static Context sContext;
	private static String sServerUrl;
	private static boolean sYahaChannel;

	public static void init(Context context, String serverUrl) {
		sContext = context.getApplicationContext();
		sServerUrl = serverUrl;
	}

	public static void setYahaChannel(boolean yahaChannel) {
		sYahaChannel = yahaChannel;
	}

	/** The app has started. */
	public static void start(Context context) {
		report(context, "app_start", fields());
	}

	/** The older home screen is shown. */
	public static void reportStart(Context context) {
		report(context, "home_show", fields("page", context.getClass().getSimpleName()));
	}

	/** An activity that starts the analytics session itself is shown. */
	public static void onActivityResume(Context context) {
		report(context, "activity_resume", fields("activity", context.getClass().getSimpleName()));
	}

	/** An activity is shown: starts the analytics session and reports it. */
	public static void onResume(Context context) {
		if (isOn()) {
			MobclickAgent.onResume(context);
		}
		onActivityResume(context);
	}

	public static void reportPageStart(Context context, String page) {
		report(context, "page_start", fields("page", page));
	}

	public static void reportPageEnd(Context context, String page) {
		report(context, "page_end", fields("page", page));
	}

	public static void reportStartProgram(Context context, String name, String fromType, String fromId,
			String assetId, String channelId) {
		report(context, "program_start", fields("name", name, "fromType", fromType, "fromID", fromId,
				"assetId", assetId, "channelId", channelId));
	}

	/** A live program was watched for duration ms. */
	public static void reportVideioLive(Context context, String channelId, String playUrl, String name,
			String provider, long duration) {
		report(context, "video_live", fields("channelId", channelId, "playUrl", playUrl, "name", name,
				"provider", provider, "duration", String.valueOf(duration)));
	}

	/** A program that had ended was watched for duration ms. */
	public static void reportExitProgram(Context context, String name, String assetId, String channelId,
			long duration) {
		report(context, "program_exit", fields("name", name, "assetId", assetId, "channelId", channelId,
				"duration", String.valueOf(duration)));
	}

	/** Any other video was watched for duration ms. */
	public static void reportVideioOther(Context context, String channelId, String playUrl, String name,
			String provider, long duration) {
		report(context, "video_other", fields("channelId", channelId, "playUrl", playUrl, "name", name,
				"provider", provider, "duration", String.valueOf(duration)));
	}

	public static void reportSearchResult(String assetName) {
		report(sContext, "search_result", fields("assetName", assetName));
	}

	/**
	 * Events that other apps report through this app: ACTION_EVENT with EXTRA_EVENT_ID and the
	 * event's fields as further extras.
	 */
	public static class EventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String eventId = intent.getStringExtra(EXTRA_EVENT_ID);
			if (TextUtils.isEmpty(eventId)) {
				LogUtil.e(TAG, "event without " + EXTRA_EVENT_ID);
				return;
			}
			Map<String, String> fields = new LinkedHashMap<>();
			Bundle extras = intent.getExtras();
			for (String key : extras.keySet()) {
				if (!EXTRA_EVENT_ID.equals(key)) {
					fields.put(key, String.valueOf(extras.get(key)));
				}
			}
			report(context, eventId, fields);
		}
	}

	private static boolean isOn() {
		return sContext != null && !sYahaChannel;
	}

	private static Map<String, String> fields(String... keyValues) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			fields.put(keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
		}
		return fields;
	}

	private static void report(Context context, String eventId, Map<String, String> fields) {
		if (!isOn()) {
			return;
		}
		MobclickAgent.onEvent(context == null ? sContext : context, eventId, fields);
		String base = CommUtil.getMESEndPoint();
		if (TextUtils.isEmpty(base)) {
			base = sServerUrl;
		}
		try {
			Map<String, String> params = new LinkedHashMap<>(fields);
			params.put("eventId", eventId);
			params.put("serialNumber", DeviceUtil.getSerialNumber());
			params.put("appVersion", PackageUtil.getVersionName());
			params.put("time", DeviceUtil.getTime());
			OkHttpUtils.post()
					.url(Uri.parse(base).buildUpon().appendPath(METHOD_REPORT_EVENT).build().toString())
					.params(params)
					.build()
					.execute(new StringCallback() {
						@Override
						public void onError(Call call, Exception e, int id) {
							LogUtil.e(TAG, "report event onError : " + e.getMessage());
						}

						@Override
						public void onResponse(String response, int id) {
							LogUtil.d(TAG, "report event onResponse : " + response);
						}
					});
		} catch (Exception e) {
			LogUtil.e(TAG, "report event " + eventId + " : " + e.getMessage());
		}
	}
}
