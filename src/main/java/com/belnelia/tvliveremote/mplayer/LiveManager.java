package com.belnelia.tvliveremote.mplayer;

import android.text.TextUtils;

import com.belnelia.UseCaseDefaultCallback;
import com.belnelia.UseCaseHandler;
import com.belnelia.base.net.http.framework.enums.HttpMethod;
import com.belnelia.base.net.http.framework.usecase.HttpRequest;
import com.belnelia.base.util.JsonUtil;
import com.belnelia.base.util.LogUtil;
import com.belnelia.base.util.SPUtil;

import java.util.List;

/**
 * Live channels: loads the channel groups and their streams from the EPG server once, and builds
 * the live or time-shift address of a channel's stream.
 */
public class LiveManager {

	private static final String TAG = "LiveManager";
	/**
	 * Address returned when the channel or stream is unknown; the player compares against it.
	 */
	private static final String PLAY_URL_ERROR = "http://www.baidu.com/playurl_err";

	private static LiveManager sInstance = null;
	private volatile List<ChannelGroup> mGroups = null;

	private LiveManager() {
	}

	public synchronized static LiveManager getInstance() {
		if (sInstance == null) {
			sInstance = new LiveManager();
		}
		return sInstance;
	}

	public interface IChannelDataListener {
		void channelDataOk();
	}

	public boolean isChannelOk() {
		return mGroups != null;
	}

	/**
	 * Requests the channel list from the EPG server; the listener hears only of a loaded list. The
	 * EPG address comes with the server config, so this waits for it as the other EPG requests do.
	 */
	public void loadLiveData(final IChannelDataListener listener) {
		new Thread("LiveManager") {
			@Override
			public void run() {
				String epgUrl = SPUtil.getString("iepg_url", "");
				while (TextUtils.isEmpty(epgUrl)) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
					epgUrl = SPUtil.getString("iepg_url", "");
				}
				requestChannels(epgUrl, listener);
			}
		}.start();
	}

	private void requestChannels(String epgUrl, final IChannelDataListener listener) {
		String url = epgUrl + "/getLiveChannels";
		LogUtil.d(TAG, "load live channels : " + url);
		UseCaseHandler.getInstance().execute(new HttpRequest(), new HttpRequest.RequestValues(HttpMethod.GET, url, null),
				new UseCaseDefaultCallback<HttpRequest.ResponseValue>() {
					@Override
					public void onSuccess(HttpRequest.ResponseValue response) {
						LiveChannelInfo info = null;
						try {
							info = JsonUtil.getInstance().fromJson(response.toString(), LiveChannelInfo.class);
						} catch (Exception e) {
							LogUtil.e(TAG, "bad live channel answer : " + e.getMessage());
						}
						if (info != null && "0".equals(info.ret) && info.groups != null) {
							mGroups = info.groups;
							LogUtil.d(TAG, "live channel groups : " + mGroups.size());
							if (listener != null) {
								listener.channelDataOk();
							}
						} else {
							LogUtil.e(TAG, "live channels not loaded : " + response);
						}
					}

					@Override
					public void onError(Exception error) {
						LogUtil.e(TAG, "live channels request failed : " + error.getMessage());
					}
				});
	}

	/**
	 * Returns the group holding the channel, or -1 when no group holds it.
	 */
	public int getGroupIdByChannelId(int channelId) {
		List<ChannelGroup> groups = mGroups;
		if (groups != null) {
			for (ChannelGroup group : groups) {
				if (findChannel(group, channelId) != null) {
					return group.groupId;
				}
			}
		}
		return -1;
	}

	public int getStreamSizeByChannelId(int channelId) {
		Channel channel = findChannel(getGroupIdByChannelId(channelId), channelId);
		return channel == null || channel.streams == null ? 0 : channel.streams.size();
	}

	/**
	 * Address of stream streamIndex of the channel, starting offset seconds from now: live for an
	 * offset of 0 or more, time-shifted (the start as epoch seconds) for a negative one.
	 */
	public String getPlayUrl(int groupId, int channelId, int streamIndex, int offset) {
		Channel channel = findChannel(groupId, channelId);
		if (channel == null || channel.streams == null || streamIndex < 0 || streamIndex >= channel.streams.size()) {
			LogUtil.e(TAG, "no stream " + streamIndex + " for channel " + channelId + " in group " + groupId);
			return PLAY_URL_ERROR;
		}
		String url = channel.streams.get(streamIndex);
		if (offset >= 0) {
			return url;
		}
		long start = System.currentTimeMillis() / 1000 + offset;
		return url + (url.contains("?") ? "&" : "?") + "starttime=" + start;
	}

	private Channel findChannel(int groupId, int channelId) {
		List<ChannelGroup> groups = mGroups;
		if (groups != null) {
			for (ChannelGroup group : groups) {
				if (group.groupId == groupId) {
					return findChannel(group, channelId);
				}
			}
		}
		return null;
	}

	private Channel findChannel(ChannelGroup group, int channelId) {
		if (group.channels != null) {
			for (Channel channel : group.channels) {
				if (channel.channelId == channelId) {
					return channel;
				}
			}
		}
		return null;
	}

	/**
	 * EPG answer: {"ret":"0","groups":[{"groupId":1,"channels":[{"channelId":101,"streams":["http://..."]}]}]}
	 */
	static class LiveChannelInfo {
		String ret;
		List<ChannelGroup> groups;
	}

	static class ChannelGroup {
		int groupId;
		List<Channel> channels;
	}

	static class Channel {
		int channelId;
		List<String> streams;
	}
}
