/*
 * Runs one DLNA media renderer for the app and answers its control actions by driving local
 * playback. getInstance creates the renderer once and registers this object as its action
 * listener, so each incoming action reaches actionControlReceived. SetAVTransportURI reads the
 * title and class from the metadata and calls startPlay, which binds the player service and opens
 * an image or video screen. The player interface arrives later through the service connection, and
 * Pause, Stop, GetTransportInfo and GetPositionInfo read or call it. Until it is bound, those
 * actions answer 501 or fall back to default values.
 */
package com.belnelia.tvliveremote.dlna;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;
import android.text.TextUtils;

import com.belnelia.BaseApplication;
import com.belnelia.base.util.DESCoder;
import com.belnelia.base.util.LogUtil;
import com.belnelia.player.IPlayerInterface;
import com.belnelia.tvliveremote.dlna.renderer.MediaRenderer;
import com.belnelia.tvliveremote.mplayer.PlayerService;
import com.belnelia.tvliveremote.pages.player.VideoActivity;

import java.lang.ref.WeakReference;

import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.control.ActionListener;

public class DlnaManager implements ActionListener {

    private static final String TAG = "DlnaManager";

    private static final String KEY = "k";
    
    private static final String TINY_URL = "tinyurl";

    /**
     * Single shared instance, created lazily under the class lock in getInstance.
     */
    private static DlnaManager mDlnaManager = null;

    private MediaRenderer mMediaRenderer = null;

    /**
     * Player interface from the bound service; null until onServiceConnected runs, and null again
     * after a disconnect.
     */
    private IPlayerInterface mPlayerServcie;
    
    /**
     * Held weakly so that storing an activity here does not keep it from being collected.
     */
    private WeakReference<Activity> sCurrentActivityWeakRef;

    public static synchronized DlnaManager getInstance() {
        if (mDlnaManager == null) {
            mDlnaManager = new DlnaManager();
        }
        return mDlnaManager;
    }

    /**
     * Registering this object as listener is what routes every control action of the renderer to
     * actionControlReceived.
     */
    private DlnaManager() {
        mMediaRenderer = new MediaRenderer();
        mMediaRenderer.setActionListener(this);
    }

    // 设置DLNA设备名称
    public void setRendererFriendlyName(String deviceName) {
        mMediaRenderer.setFriendlyName(deviceName);
    }

    public MediaRenderer getMediaRenderer() {
        return mMediaRenderer;
    }

    /**
     * Builds the renderer's UDN from the first host address and starts it. Nothing starts when
     * there is no address or it has fewer than four dot-separated parts, and any failure while
     * starting is only printed.
     */
    public void startMediaRenderer() {
        String ipAddress = HostInterface.getHostAddress(0);
        LogUtil.d(TAG, " startMediaRenderer ipAddress : " + ipAddress);
        if (!TextUtils.isEmpty(ipAddress)) {
            String[] ipSegment = ipAddress.split("\\.");
            if (ipSegment != null && ipSegment.length >= 4) {
                try {
                    while (ipSegment[0].length() < 4)
                        ipSegment[0] = "0" + ipSegment[0];

                    while (ipSegment[1].length() < 4)
                        ipSegment[1] = "0" + ipSegment[1];

                    while (ipSegment[2].length() < 4)
                        ipSegment[2] = "0" + ipSegment[2];

                    while (ipSegment[3].length() < 12)
                        ipSegment[3] = "0" + ipSegment[3];

                    String udn = "uuid:" + String.format("%08x", new Integer(0)) + "-" + ipSegment[0]
                            + "-" + ipSegment[1] + "-" + ipSegment[2] + "-" + ipSegment[3];

                    LogUtil.d(TAG, " udn : " + udn);
                    mMediaRenderer.setUDN(udn);
                    mMediaRenderer.setLeaseTime(50);
                    mMediaRenderer.start();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void stopMediaRenderer() {
        mMediaRenderer.stop();
    }

    public int getDlnaPort() {
        return mMediaRenderer.getDlnaPort();
    }

    @Override
    public boolean actionControlReceived(Action action) {
        try {
            String actionName = action.getName();
            if ("SetAVTransportURI".equals(actionName)) {
                // get url
                String url = action.getArgumentValue("CurrentURI");
                LogUtil.d(TAG, "-- actionControlReceived url : " + url);

                // get meta data
                String metaData = action.getArgumentValue("CurrentURIMetaData");
                LogUtil.d(TAG, " - meta data : " + metaData);
                if (!TextUtils.isEmpty(metaData)) {
                    String title = "";
                    String type = "";
                    // Title and type are whatever lies between their tags. Without a title tag the
                    // title stays empty; without a class tag the exception is swallowed and the type
                    // stays empty, and playback still starts.
                    try {
                        if (metaData.contains("</dc:title>")) {
                            title = metaData.substring(metaData.indexOf("<dc:title>")
                                    + "<dc:title>".length(), metaData.indexOf("</dc:title>"));
                        }
                        LogUtil.d(TAG, "-- actionControlReceived title : " + title);

                        String str = "upnp:class";
                        String strbegin = "<" + str + ">";
                        String strend = "</" + str + ">";
                        type = metaData.substring(metaData.indexOf(strbegin) + strbegin.length(),
                                metaData.indexOf(strend));

                        LogUtil.d(TAG, "-- actionControlReceived type : " + type);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    startPlay(url, title, type);
                } else {
                    String title = "";
                    String type = "";
                    startPlay(url, title, type);
                }
            } else if ("Seek".equals(actionName)) {
                String seekMode = action.getArgumentValue("Unit");
                LogUtil.d(TAG, " seekMode : " + seekMode);
                // A null Unit throws here, and the outer catch answers 501.
                if (seekMode.equals("ABS_TIME") || seekMode.equals("REL_TIME")) {
                    String absTime = action.getArgumentValue("Target");
                    LogUtil.d(TAG, " absTime : " + absTime);
                    // Target must be H:MM:SS with an optional fraction, which is dropped. For
                    // example, 01:02:03.500 seeks to 3723 s. A target without three parts is ignored
                    // but still reported as handled; parts that are no numbers answer 501.
                    String[] list = absTime.split(":");
                    if (list == null || list.length != 3) {
                        LogUtil.e(TAG, "get a wrong format of ABS_TIME");
                        return true;
                    }
                    int index = list[2].indexOf(".");
                    if (index != -1) {
                        list[2] = list[2].substring(0, index);
                    }
                    int seekTime = Integer.valueOf(list[0]) * 3600 + Integer.valueOf(list[1]) * 60
                            + Integer.valueOf(list[2]);
                    LogUtil.d(TAG, " seek time : " + seekTime);
                    // The seek is not applied here but broadcast within this app's package, for
                    // the playback screen to act on.
                    Intent intent = new Intent("com.belnelia.video.seek");
                    intent.putExtra("seekTime", seekTime);
                    intent.setPackage(BaseApplication.getContext().getPackageName());
                    BaseApplication.getContext().sendBroadcast(intent);
                }
                else {
                    LogUtil.w(TAG, "DLNA Seek mode not supported");
                    action.setStatus(710);
                }
            } else if ("Pause".equals(actionName)) {
                // Pause toggles: it pauses when playing and resumes otherwise. Before the service
                // connects, the null interface throws and the outer catch answers 501.
                Intent intent = new Intent();
                if (mPlayerServcie.isPlaying())
                    intent.setAction("com.belnelia.video.pause");
                else
                    intent.setAction("com.belnelia.video.resume");
                intent.setPackage(BaseApplication.getContext().getPackageName());
                BaseApplication.getContext().sendBroadcast(intent);
            } else if ("Stop".equals(actionName)) {
                LogUtil.d(TAG, "pull back");
                // Stop calls the player directly instead of broadcasting; without a bound
                // interface this answers 501.
                mPlayerServcie.pullBack();
            } else if ("GetVolume".equals(actionName)) {
                AudioManager audioManager = (AudioManager) BaseApplication.getContext()
                        .getSystemService(Context.AUDIO_SERVICE);
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Reports the music stream volume as a percentage of its maximum; 7 of 15 gives 7
                // / 15 * 100 = 46.7, rounded to 47.
                action.setArgumentValue("CurrentVolume", Math.round((float)volume / (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 100f));
            } else if ("SetVolume".equals(actionName)) {
                int volume = action.getArgumentIntegerValue("DesiredVolume");
                LogUtil.d(TAG, " -- set volume : " + volume);
                AudioManager audioManager = (AudioManager) BaseApplication.getContext()
                        .getSystemService(Context.AUDIO_SERVICE);
                // Maps the 0 to 100 request onto the stream's own range and shows the system
                // volume panel; 50 with a maximum of 15 gives 7.5, rounded to 8.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round((float)volume / 100f *(float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), AudioManager.FLAG_SHOW_UI);
            }
            else if ("SetMute".equals(actionName)) {

            } else if ("GetTransportInfo".equals(actionName)) {
                Argument argument;
                int status;
                argument = action.getArgument("CurrentTransportState");
                if (argument != null) {
                    try {
                        // If the player is not bound or the call throws, the state is reported as
                        // TRANSITIONING rather than failing the action.
                        status = mPlayerServcie.getPlayStatus();
                        if (status == PlayerService.STATUS_PLAYING) {
                            argument.setValue("PLAYING");
                        } else if (status == PlayerService.STATUS_PAUSED) {
                            argument.setValue("PAUSED_PLAYBACK");
                        } else if (status == PlayerService.STATUS_STOPPED) {
                            argument.setValue("STOPPED");
                        } else {
                            argument.setValue("TRANSITIONING");
                        }
                    }
                    catch (Exception e) {
                        argument.setValue("TRANSITIONING");
                    }
                }

                argument = action.getArgument("CurrentTransportStatus");
                if (argument != null) {
                    try {
                        status = mPlayerServcie.getPlayStatus();
                        if (status == PlayerService.STATUS_PLAYING)
                            argument.setValue("OK");
                        else if (status == PlayerService.STATUS_ERROR) {
                            // An error state ends the action with false here, after
                            // CurrentTransportState is already filled and before CurrentSpeed is
                            // set.
                            argument.setValue("ERROR_OCCURRED");
                            return false;
                        }
                        else
                            argument.setValue("OK");
                    }
                    catch (Exception e) {
                        argument.setValue("OK");
                    }
                }

                // Normal speed, whatever the state.
                argument = action.getArgument("CurrentSpeed");
                if (argument != null)
                    argument.setValue("1");

            } else if ("GetPositionInfo".equals(actionName)) {
                Argument argument;
                argument = action.getArgument("TrackDuration");
                if (argument != null) {
                    // Durations arrive in milliseconds and are cut to whole seconds. For example,
                    // 3725000 ms gives 3725 s: hour 1, minute 62 - 60 = 2, second 5, so 01:02:05.
                    // A null player interface throws, and the outer catch answers 501.
                    int duration = mPlayerServcie.getDuration() / 1000;
                    int hour = duration / 3600;
                    int min = duration / 60 - hour * 60;
                    int sec = duration % 60;
                    String durationStr = String.format("%02d:%02d:%02d", hour, min, sec);
                    argument.setValue(durationStr);
                }

                argument = action.getArgument("TrackURI");
                // TrackURI is always answered with an empty value.
                if (argument != null)
                    argument.setValue("");
                // The current position fills both RelTime and AbsTime with the same value.
                int curDuration = mPlayerServcie.getCurrentPosition() / 1000;
                int hour = curDuration / 3600;
                int min = curDuration / 60 - hour * 60;
                int sec = curDuration % 60;
                argument = action.getArgument("RelTime");
                if (argument != null) {
                    String curDurationStr = String.format("%02d:%02d:%02d", hour, min, sec);
                    argument.setValue(curDurationStr);
                }
                argument = action.getArgument("AbsTime");
                if (argument != null) {
                    String curDurationStr = String.format("%02d:%02d:%02d", hour, min, sec);
                    argument.setValue(curDurationStr);
                }
            } else if ("GetDeviceCapabilities".equals(actionName)) {
                Argument argument;
                // These arguments are assumed present. If one is missing, the outer catch answers
                // 501.
                argument = action.getArgument("PlayMedia");
                argument.setValue("NETWORK");
                argument = action.getArgument("RecMedia");
                argument.setValue("NOT_IMPLEMENTED");
                argument = action.getArgument("RecQualityModes");
                argument.setValue("NOT_IMPLEMENTED");
            } else {
                action.setStatus(501);
                action.print();
                return false;
            }
        }
        catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
            action.setStatus(501);
            return false;
        }
        return true;
    }

    /**
     * Starts the service as well as binding it, so it keeps running apart from the binding. It is
     * called on every play request, and the interface arrives later through mConnection, not
     * before this returns.
     */
    private void bindService() {
        Intent intent = new Intent(BaseApplication.getContext(), PlayerService.class);
        BaseApplication.getContext().startService(intent);
        BaseApplication.getContext().bindService(intent, mConnection, Context.BIND_IMPORTANT);
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.d(TAG, "---------- connect service");
            mPlayerServcie = IPlayerInterface.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.d(TAG, "---------- disconnect service");
            // Unbinds and clears the interface, so later actions see null until the next play
            // request binds again.
            BaseApplication.getContext().unbindService(mConnection);
            mPlayerServcie = null;
        }
    };
    
    /**
     * Does nothing for an empty URL, so no binding happens then. A class containing
     * object.item.imageItem opens the image screen with url and name. Every other class, including
     * an empty one, opens the video screen with the title passed through DESCoder's
     * ebotongEncrypto.
     */
    private void startPlay(String url , String title , String type) {
        LogUtil.i(TAG, "play url : " + url);
        if (TextUtils.isEmpty(url)) {
            LogUtil.d(TAG, " url is null , return ");
            return;
        }
        bindService();

        if (TextUtils.isEmpty(type) == false && type.contains("object.item.imageItem")) {
            Intent intent = new Intent();
            intent.setClass(BaseApplication.getContext(), ImageActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("name", title);
            // NEW_TASK is required because the activity is started from the application context,
            // not from an activity. CLEAR_TOP closes any screens above an existing image screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            BaseApplication.getContext().startActivity(intent);
        }
        else {

            Intent intent = new Intent();
            intent.setClass(BaseApplication.getContext(), VideoActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title",DESCoder.getInstance().ebotongEncrypto(title));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BaseApplication.getContext().startActivity(intent);
        }
    }

    
    /**
     * Returns null when nothing was set or the activity has been collected.
     */
    private Activity getCurrentActivity() {
        Activity currentActivity = null;
        if (sCurrentActivityWeakRef != null) {
            currentActivity = sCurrentActivityWeakRef.get();
        }
        return currentActivity;
    }
    
    public void setCurrentActivity(Activity activity) {
        sCurrentActivityWeakRef = new WeakReference<Activity>(activity);
    }

}
