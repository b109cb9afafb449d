package com.belnelia.tvliveremote.webserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belnelia.tvliveremote.bean.BaiduYunPan;
import com.belnelia.tvliveremote.utils.LogUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Locale;

/**
 * Local web server for the players on 127.0.0.1:10079 (the phone's command server uses the same port
 * on the device's network address). A {@link #ACTION_URL} broadcast carries the segments of one video
 * as BaiduYunPan JSON; {@link UrlReceiver} turns them into an m3u8 playlist, served at
 * http://127.0.0.1:10079/playUrl/1.m3u8, and answers {@link #ACTION_RESULT} with true when the playlist
 * can be played from there, else false.
 */
public class WebServer extends Thread {

	private static final String TAG = "WebServer";

	public static final String ACTION_URL = "com.belnelia.tvliveremote.WebServer.ACTION.URL";
	public static final String EXTRA_URL = "com.belnelia.tvliveremote.WebServer.EXTRA.URL";
	public static final String ACTION_RESULT = "com.belnelia.tvliveremote.VideoActivity.ACTION.URL";
	public static final String EXTRA_RESULT = "com.belnelia.tvliveremote.VideoActivity.EXTRA.URL";

	private static final String HOST = "127.0.0.1";
	private static final int PORT = 10079;
	private static final String PLAYLIST_PATH = "/playUrl/1.m3u8";

	private static WebServer sServer;
	private static volatile String sPlaylist;

	private final ServerSocket mServerSocket;

	private WebServer(ServerSocket serverSocket) {
		super("WebServer");
		mServerSocket = serverSocket;
	}

	/**
	 * Starts the server unless it runs; true when it listens.
	 */
	public static synchronized boolean startServer() {
		if (sServer != null) {
			return true;
		}
		try {
			ServerSocket serverSocket = new ServerSocket();
			serverSocket.setReuseAddress(true);
			serverSocket.bind(new InetSocketAddress(InetAddress.getByName(HOST), PORT));
			sServer = new WebServer(serverSocket);
			sServer.start();
			LogUtil.d(TAG, " listening on " + HOST + ":" + PORT);
			return true;
		} catch (IOException e) {
			LogUtil.e(TAG, " listen on " + HOST + ":" + PORT + " failed : " + e);
			return false;
		}
	}

	public static synchronized void stopServer() {
		if (sServer != null) {
			TVServer.closeQuietly(sServer.mServerSocket);
			sServer = null;
		}
	}

	private static synchronized boolean isRunning() {
		return sServer != null;
	}

	@Override
	public void run() {
		while (!mServerSocket.isClosed()) {
			try {
				final Socket socket = mServerSocket.accept();
				new Thread("WebServer-client") {
					@Override
					public void run() {
						serve(socket);
					}
				}.start();
			} catch (IOException e) {
				LogUtil.d(TAG, " stopped : " + e.getMessage());
			}
		}
	}

	private static void serve(Socket socket) {
		try {
			String target = TVServer.readTarget(socket.getInputStream());
			String playlist = sPlaylist;
			if (target != null && target.startsWith(PLAYLIST_PATH) && playlist != null) {
				TVServer.writeResponse(socket, 200, "OK", "application/vnd.apple.mpegurl",
						playlist.getBytes("UTF-8"));
			} else {
				TVServer.writeResponse(socket, 404, "Not Found", "text/plain", new byte[0]);
			}
		} catch (IOException e) {
			LogUtil.e(TAG, " request failed : " + e);
		} finally {
			TVServer.closeQuietly(socket);
		}
	}

	/**
	 * The m3u8 playlist of the segments, or null when there are none.
	 */
	static String buildPlaylist(String json) {
		BaiduYunPan video;
		try {
			video = new Gson().fromJson(json, BaiduYunPan.class);
		} catch (RuntimeException e) {
			LogUtil.e(TAG, " bad video json : " + e.getMessage());
			return null;
		}
		List<BaiduYunPan.Segment> segments = video == null ? null : video.getSegments();
		if (segments == null || segments.isEmpty()) {
			return null;
		}
		double max = 0;
		StringBuilder items = new StringBuilder();
		for (BaiduYunPan.Segment segment : segments) {
			if (segment == null || segment.getUrl() == null) {
				return null;
			}
			max = Math.max(max, segment.getDuration());
			items.append(String.format(Locale.US, "#EXTINF:%.3f,\n", segment.getDuration()))
					.append(segment.getUrl()).append('\n');
		}
		return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + (int) Math.ceil(max) + "\n"
				+ "#EXT-X-MEDIA-SEQUENCE:0\n" + items + "#EXT-X-ENDLIST\n";
	}

	/**
	 * Takes the video JSON of {@link #ACTION_URL} and answers {@link #ACTION_RESULT}.
	 */
	public static class UrlReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String playlist = buildPlaylist(intent.getStringExtra(EXTRA_URL));
			if (playlist != null) {
				sPlaylist = playlist;
			}
			boolean result = playlist != null && isRunning();
			LogUtil.d(TAG, " playlist ready : " + result);
			Intent answer = new Intent(ACTION_RESULT);
			answer.putExtra(EXTRA_RESULT, result);
			answer.setPackage(context.getPackageName());
			context.sendBroadcast(answer);
		}
	}
}
