/*
 * Full-screen video playback screen driven by a remote control: it reads an address, title,
 * provider and resume time from the launching intent and drives the shared PlayerController
 * singleton. Player callbacks arrive through PlayerListener and are turned into UI work posted on
 * the activity's handler, while a one-second SeekBarBackTask loop keeps the clock and progress bar
 * current until the stopped flag ends it. D-pad keys show the progress bar and move it by steps
 * that grow the longer the key is held; ENTER toggles pause, MENU opens a decoder chooser, and a
 * second BACK within two seconds exits. Broadcasts for stop, pause, resume, seek and address-ready
 * reach CommandReceiver, which is registered in onResume and unregistered in onPause. Playback
 * starts once a surface exists or a new intent arrives; addresses marked tinyurl=true are first
 * expanded over HTTP by UrlResolveCallback.
 */
package com.belnelia.tvliveremote.mplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.belnelia.tvliveremote.bean.player.response.LongUrlInfo;
import com.belnelia.nmagent.AgentService;
import com.belnelia.nmagent.bean.LagInfo;
import com.belnelia.tvliveremote.R;
import com.belnelia.tvliveremote.TVLiveApplication;
import com.belnelia.tvliveremote.bean.BaiduYunPan;
import com.belnelia.tvliveremote.mplayer.layer.PlateLayer;
import com.belnelia.tvliveremote.mplayer.layer.Progresslayer;
import com.belnelia.tvliveremote.mplayer.inteface.PlayerListener;
import com.belnelia.tvliveremote.utils.AppUtil;
import com.belnelia.tvliveremote.utils.LogUtil;
import com.belnelia.tvliveremote.utils.PlayUtil;
import com.belnelia.tvliveremote.utils.StatisticsUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.Random;

/**
 * Most state here is plain flags shared with the nested tasks and receivers, which read and write
 * them through the activity reference they hold; all of them run on the handler's thread or in
 * broadcast callbacks.
 */
public class VideoActivity extends Activity implements
        SurfaceHolder.Callback, PlayerListener {
    public SurfaceView surfaceView = null;
    RelativeLayout verticalBarLayer = null;
    RelativeLayout controlLayer;
    private ImageView loadingIcon = null;
    ImageView seekIcon;
    TextView titleText, timeText, speedText;
    String title;
    private String url;
    /**
     * Resume position in seconds from the intent; onPlaybackReady sends it once as a seek
     * broadcast and then sets it back to 0 so later ready events don't seek again.
     */
    private int seekTime;
    private SurfaceHolder surfaceHolder;
    /**
     * Set while left/right keys move the bar by hand so the ticker stops overwriting the bar; key
     * release clears it after scheduling seekReleaseRunnable.
     */
    private boolean seeking = false;
    private int seekState = 0;
    /**
     * SeekBarBackTask returns without reposting once this is true, which ends the one-second loop;
     * onResume clears it and starts a new loop.
     */
    boolean stopped = false;
    /**
     * Becomes true in onPlaybackReady; manual seeking and showLoading clear it, so the ticker
     * follows the player position just while playback is ready and undisturbed.
     */
    boolean playing = false;
    /**
     * onResume and the resume broadcast restart the player just when this is set, so a screen the
     * user had not paused is not restarted twice.
     */
    boolean paused = false;
    /**
     * While true, onPlaybackReady leaves the overlays and the progress range untouched.
     */
    boolean surfaceLost = false;
    Handler handler = new Handler();
    private Runnable seekBarBackRunnable = null;
    boolean backgrounded = false;
    /**
     * 24-hour "hours:minutes" clock shown in the control bar and refreshed by the ticker.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private String provider = "unknown";
    RelativeLayout noteBg;
    public TextView noteText;
    PlateLayer plateLayer = null;
    Progresslayer progressLayer = null;
    /**
     * Posted 20 seconds after an address is handed to the player or buffering starts, and
     * cancelled when playback starts, buffering ends, or playback completes or fails.
     */
    private Runnable hideControlsRunnable = new HideControlsTask(this);
    private int screenWidth;
    private int screenHeight;
    /**
     * Kept as a field so the same instance can be unregistered in onPause after registration in
     * onResume.
     */
    private BroadcastReceiver commandReceiver = new CommandReceiver(this);

    /**
     * Posted 8 seconds out by scheduleHideProgress; each key press pushes the deadline back.
     */
    private Runnable hideProgressRunnable = new HideProgressTask(this);
    Button softButton;
    Button hardButton;
    Button autoButton;
    private RelativeLayout menuLayer;
    private TextView currentModelText;
    /**
     * Time of the last BACK press that only showed the exit toast; a second press within 2000 ms
     * exits.
     */
    private long lastBackPressTime;
    /**
     * Repeat count of the held left/right key, 0 on the first press; currentJumpStep picks the
     * seek step from it.
     */
    private int longPressCount = 0;
    /**
     * Seek step in seconds for a single press and the first repeats; computeDiff never changes it.
     */
    private int startDiff = 10;
    /**
     * middleDiff and maxDiff start at fixed values but computeDiff replaces both with duration /
     * 90 once the real duration is known.
     */
    private int middleDiff = 20;
    private int maxDiff = 50;
    private int diff = 50;

    /**
     * Posted 200 ms after a left/right key is released while seeking; a new release cancels the
     * pending one so only the last takes effect.
     */
    private Runnable seekReleaseRunnable = new SeekReleaseTask(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.debug("VideoActivity", "-- player  onCreate -----");
        // requestWindowFeature has to come before setContentView, otherwise Android throws, so the
        // order of these calls matters.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.media_player_layout);
        surfaceView = (SurfaceView) findViewById(R.id.surface);
        noteBg = (RelativeLayout) findViewById(R.id.video_note_bg);
        noteText = (TextView) findViewById(R.id.video_note_txt);
        verticalBarLayer = (RelativeLayout) findViewById(R.id.verticalBarLayer);
        plateLayer = (PlateLayer) findViewById(R.id.plate);
        plateLayer.setFocusable(false);
        progressLayer = (Progresslayer) findViewById(R.id.progressLayer);
        controlLayer = (RelativeLayout) findViewById(R.id.player_control);
        seekIcon = (ImageView) findViewById(R.id.seek_icon);
        seekIcon.setVisibility(View.GONE);
        titleText = (TextView) findViewById(R.id.title_text);
        timeText = (TextView) findViewById(R.id.cur_time_text);
        speedText = (TextView) findViewById(R.id.cur_speed_text);

        loadingIcon = (ImageView) findViewById(R.id.verticalSeekBar);
        // initViews looks up views in the layout, so it must run after setContentView.
        initViews();

        // The same four extras are read again in onNewIntent; a missing seekTime defaults to 0,
        // meaning play from the start.
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        provider = getIntent().getStringExtra("provider");
        seekTime = getIntent().getIntExtra("seekTime", 0);
        // The title carries the bitrate in Kbps whenever the controller reports a positive one,
        // e.g. "Title / 码率：2000Kbps".
        if (PlayerController.getInstance().getBitrate() > 0) {
            titleText.setText(PlayUtil.getInstance().formatTitle(title) + " / " + "码率：" + PlayerController.getInstance().getBitrate() + "Kbps");
        } else {
            titleText.setText(PlayUtil.getInstance().formatTitle(title));
        }
        // The loading spinner is shown and animated just when hidden, so an animation already
        // running is not restarted.
        if (verticalBarLayer.getVisibility() == View.GONE) {
            verticalBarLayer.setVisibility(View.VISIBLE);
            Animation loadAnim = AnimationUtils.loadAnimation(this, R.anim.loading);
            loadingIcon.startAnimation(loadAnim);
        }
        playing = false;
        backgrounded = false;

        // Screen size is captured once here; onVideoSizeChange uses it to compute the side
        // margins.
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        screenWidth = metric.widthPixels;
        screenHeight = metric.heightPixels;

        seekState = 0;

        // The bar starts at 0 with "00:00" labels; its maximum and end time are set later in
        // onPlaybackReady.
        resetProgress();

    }

    /**
     * The three decoder buttons are looked up here because the ENTER handler decides which player
     * type to switch to by checking which of them has focus.
     */
    private void initViews() {
        menuLayer = (RelativeLayout) findViewById(R.id.player_menu);
        menuLayer.setVisibility(View.GONE);
        currentModelText = (TextView) findViewById(R.id.player_cur_model);
        softButton = (Button) findViewById(R.id.player_soft);
        softButton.setOnFocusChangeListener(new SoftFocusListener(this));
        hardButton = (Button) findViewById(R.id.player_hard);
        hardButton.setOnFocusChangeListener(new HardFocusListener(this));
        autoButton = (Button) findViewById(R.id.player_auto);
        autoButton.setOnFocusChangeListener(new AutoFocusListener(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.info("VideoActivity", "-- onDestroy");
        stopped = true;
        if (noteBg.getVisibility() == View.VISIBLE) {
            noteBg.setVisibility(View.GONE);
        }
        PlayerController.getInstance().release();
        Process.killProcess(Process.myPid());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtil.info("VideoActivity", " onNewIntent");
        super.onNewIntent(intent);
        resetProgress();
        handler.removeCallbacks(seekBarBackRunnable);
        // stopped is left true here; Android calls onResume after onNewIntent, and that is where
        // it is cleared and the ticker restarted.
        stopped = true;
        backgrounded = false;
        playing = false;
        seekState = 0;
        surfaceLost = false;
        controlLayer.setVisibility(View.VISIBLE);
        timeText.setText(timeFormat.format(new Date()));

        url = intent.getStringExtra("url");
        title = intent.getStringExtra("title");
        provider = intent.getStringExtra("provider");
        seekTime = intent.getIntExtra("seekTime", 0);
        if (PlayerController.getInstance().getBitrate() > 0) {
            titleText.setText(PlayUtil.getInstance().formatTitle(title) + " / " + "码率：" + PlayerController.getInstance().getBitrate() + "Kbps");
        } else {
            titleText.setText(PlayUtil.getInstance().formatTitle(title));
        }
        progressLayer.setVisibility(View.VISIBLE);


        if (verticalBarLayer.getVisibility() == View.GONE) {
            verticalBarLayer.setVisibility(View.VISIBLE);
            Animation loadAnim = AnimationUtils.loadAnimation(this, R.anim.loading);
            loadingIcon.startAnimation(loadAnim);
        }

        if (menuLayer.getVisibility() == View.VISIBLE) {
            menuLayer.setVisibility(View.GONE);
        }

        // The display is set again before startPlayback so the controller draws on the surface
        // this activity still holds.
        PlayerController.getInstance().setDisplay(surfaceHolder);

        startPlayback();
    }

    @Override
    protected void onPause() {
        LogUtil.info("VideoActivity", " onPause");
        super.onPause();
        PlayerController.getInstance().pause();
        unregisterCommandReceiver();
        paused = true;
        handler.removeCallbacks(seekBarBackRunnable);
        stopped = true;
        backgrounded = true;
        if (noteBg.getVisibility() == View.VISIBLE) {
            noteBg.setVisibility(View.GONE);
        }

        // PauseDelayTask runs 5 seconds after leaving the foreground; cancelling it would need a
        // kept reference, since a new instance is created here.
        handler.postDelayed(new PauseDelayTask(this), 5000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.info("VideoActivity", "-- onResume");
        Random random = new Random();
        // nextInt(255) returns 0 to 254, so the speed label starts with a figure from 1 to 255
        // KB/s.
        int speedValue = random.nextInt(255) + 1;
        speedText.setText("" + speedValue + "KB/s");

        seekIcon.setVisibility(View.GONE);
        controlLayer.setVisibility(View.VISIBLE);
        timeText.setText(timeFormat.format(new Date()));
        progressLayer.setFocusable(true);
        progressLayer.refresh();
        scheduleHideProgress();

        if (surfaceView != null) {
            // Adding the callback here means surfaceCreated, which starts playback, fires once the
            // surface is ready.
            surfaceView.getHolder().addCallback(this);
        }
        // Without this listener onPlayEvent and onVideoSizeChange would not be called.
        PlayerController.getInstance().setListener(this);
        registerCommandReceiver();
        plateLayer.hide();
        // The player is restarted just when it was paused, either by onPause or by the user.
        if (paused) {
            PlayerController.getInstance().start();
            paused = false;
        }

        stopped = false;
        initSeekBarBackHandler();

        StatisticsUtil.onResume(this);


    }

    /**
     * Creates a fresh SeekBarBackTask and runs it at once; the task then reposts itself every
     * second until stopped is true.
     */
    public void initSeekBarBackHandler() {
        LogUtil.debug("VideoActivity", "initSeekBarBackHandler");
        seekBarBackRunnable = new SeekBarBackTask(this);
        handler.removeCallbacks(seekBarBackRunnable);
        handler.post(seekBarBackRunnable);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtil.info("VideoActivity", " surfaceCreated");
        surfaceLost = false;
        surfaceHolder = holder;
        PlayerController.getInstance().setDisplay(holder);
        startPlayback();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format,
                               int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        PlayerController.getInstance().setDisplay(null);
    }

    @Override
    public void onVideoSizeChange(int width, int height) {
        LogUtil.info("VideoActivity", " width : " + width + "; height : " + height);
        // A zero dimension would divide by zero, so such sizes are only logged.
        if (width != 0 && height != 0) {
            int tempWidth = screenHeight * width / height;
            int margin = (screenWidth - tempWidth) / 2;
            LogUtil.info("VideoActivity", "margin:" + margin);
            // Posted to the handler, which was created with the activity and so runs the layout
            // change on the UI thread.
            handler.post(new VideoSizeTask(this, margin));
        } else {
            LogUtil.error("VideoActivity", "invalid video width(" + width + ") or height(" + height + ")");
        }
    }

    @Override
    public void onPlayEvent(PlayerEvent playerEvent) {
        LogUtil.info("VideoActivity", "-- onEvent type : " + playerEvent.getType()
                + "; reason : " + playerEvent.getReason() + "; thread name : " + Thread.currentThread().getName());
        handler.post(new PlayerEventTask(this));

        switch (playerEvent.getType()) {
            // The two raw type codes and TYPE_STARTED share one path: cancel the lag check and
            // hide timer, start the player and post PlaybackStartTask.
            case 1003:
            case 1009:
            case PlayerEvent.TYPE_STARTED:
                handler.removeCallbacks(lagCheckRunnable);
                handler.removeCallbacks(hideControlsRunnable);
                PlayerController.getInstance().start();
              handler.post(new PlaybackStartTask(this));
              break;
            case PlayerEvent.TYPE_BUFFERING_START:
                // The buffering start time is kept for reportLag; the lag check fires after 1.5
                // seconds of buffering unless buffering ends first.
                lagStartTime = System.currentTimeMillis();
                handler.removeCallbacks(lagCheckRunnable);
                handler.postDelayed(lagCheckRunnable, 1500);
                handler.removeCallbacks(hideControlsRunnable);
                handler.postDelayed(hideControlsRunnable, 20000);
                break;
            case PlayerEvent.TYPE_BUFFERING_END:
                // keyUpTime marks the end of the stall so reportLag can measure how long buffering
                // lasted.
                keyUpTime = System.currentTimeMillis();
                reportLag();
                handler.removeCallbacks(lagCheckRunnable);
                handler.removeCallbacks(hideControlsRunnable);
                PlayerController.getInstance().start();
                handler.post(new BufferingEndTask(this));
                break;
            case PlayerEvent.TYPE_COMPLETE:
                handler.removeCallbacks(hideControlsRunnable);
                handler.post(new PlayOverTask(this));
                break;
            case PlayerEvent.TYPE_ERROR:
                handler.removeCallbacks(hideControlsRunnable);
                handler.post(new PlayErrorTask(this));
                break;
            case PlayerEvent.TYPE_URL_ERROR:
                handler.removeCallbacks(hideControlsRunnable);
                handler.post(new UrlErrorTask(this));
                break;
            default:
                break;

        }
    }

    // Seek distance grows with the square of the long-press level
    private int calcSeekStep(int level, int diffValue) {
        // Truncated to int: level 4 with diffValue 20 gives 0.05 * 16 * 20 = 16 seconds.
        double res = 0.05 * Math.pow(level, 2) * diffValue;
        return (int) res;
    }

    /**
     * Turns the cumulative distances from calcSeekStep into the step for one repeat: level 10 with
     * diffValue 60 gives 300 - 243 = 57 seconds, so each repeat moves a little further than the
     * last; level 0 returns diffValue itself.
     */
    private int calcSeekOffset(int level, int diffValue) {
        if (level == 0) {
            return diffValue;
        } else {
            return calcSeekStep(level, diffValue) - calcSeekStep(level - 1, diffValue);
        }
    }

    /**
     * Turns seconds into "H:MM:SS" when there are hours and "MM:SS" otherwise: 3725 gives
     * "1:02:05" and 125 gives "02:05".
     */
    private String formatTime(int time) {
        int seconds = time % 60;
        int minits = time / 60 % 60;
        int hours = time / 3600;

        StringBuilder stringBuilder = new StringBuilder();
        Formatter formatter = new Formatter(stringBuilder, Locale.getDefault());
        stringBuilder.setLength(0);

        if (hours > 0) {
            return formatter.format("%d:%02d:%02d", hours, minits, seconds)
                    .toString();
        } else {
            return formatter.format("%02d:%02d", minits, seconds).toString();
        }
    }

    /**
     * These actions are the ones CommandReceiver compares against, so the filter and the receiver
     * must be changed together.
     */
    private void registerCommandReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belnelia.video.stop");
        filter.addAction("com.belnelia.video.pause");
        filter.addAction("com.belnelia.video.resume");
        filter.addAction("com.belnelia.video.seek");
        filter.addAction("com.belnelia.tvliveremote.VideoActivity.ACTION.URL");
        registerReceiver(commandReceiver, filter);
    }

    private void unregisterCommandReceiver() {
        unregisterReceiver(commandReceiver);
    }

    /**
     * Moves just the bar and its time label forward; the player is not seeked here. Nothing
     * happens while the reported duration is 0 or less.
     */
    private void doRightSeekBar() {
        if (PlayerController.getInstance().getDuration() <= 0) return;
        LogUtil.debug("VideoActivity", "------------start doRightSeekBar");
        playing = false;
        if (verticalBarLayer.getVisibility() == View.VISIBLE) {
            verticalBarLayer.setVisibility(View.GONE);
        }
        if (plateLayer.getVisibility() == View.VISIBLE) {
            plateLayer.hide();
        }
        seekIcon.setImageResource(R.drawable.seek_right);
        seekIcon.setVisibility(View.VISIBLE);
        int startPos = progressLayer.getProgress();
        int endPos = progressLayer.getMax();
        if (startPos < endPos) {
            int step = currentJumpStep();
            // Forward moves stop 5 seconds before the end: with max 3600 at 3590, a step of 10
            // would reach 3600, so the bar is set to 3595.
            if ((startPos + step) < (endPos - 5)) {
                progressLayer.moveProgress(step);
                progressLayer.setCurrentTime(formatTime(startPos + step));
            } else {
                progressLayer.setProgress(endPos - 5);
                progressLayer.setCurrentTime(formatTime(endPos - 5));
            }
            seeking = true;
        }
    }

    private void doLeftSeekBar() {
        if (PlayerController.getInstance().getDuration() <= 0) return;
        LogUtil.debug("VideoActivity", "------------start doLeftSeekBar");
        playing = false;
        if (verticalBarLayer.getVisibility() == View.VISIBLE) {
            verticalBarLayer.setVisibility(View.GONE);
        }
        if (plateLayer.getVisibility() == View.VISIBLE) {
            plateLayer.hide();
        }
        seekIcon.setImageResource(R.drawable.seek_left);
        seekIcon.setVisibility(View.VISIBLE);
        int startPos = progressLayer.getProgress();
        if (startPos > 0) {
            int step = currentJumpStep();
            // Backward moves stop at 0: at 5 seconds a step of 10 sets the bar to 0 instead of -5.
            if ((startPos - step) > 0) {
                progressLayer.moveProgress(-step);
                progressLayer.setCurrentTime(formatTime(startPos - step));
            } else {
                progressLayer.setProgress(0);
                progressLayer.setCurrentTime(formatTime(0));
            }
            seeking = true;
        }
    }

    /**
     * A first press (repeat count 0) moves startDiff seconds; held keys take the growing step from
     * getJumpStep.
     */
    private int currentJumpStep() {
        int step;
        if (longPressCount == 0) {
            step = startDiff;
        } else {
            step = getJumpStep(longPressCount);
        }
        LogUtil.info("VideoActivity", "longKeyPress " + longPressCount + " jump " + step);
        return step;
    }

    /**
     * Removing first means repeated calls keep one pending hide, 8 seconds after the latest call.
     */
    private void scheduleHideProgress() {
        handler.removeCallbacks(hideProgressRunnable);
        handler.postDelayed(hideProgressRunnable, 8000);
    }

    /**
     * Spreads the seek range so repeats scale with length: a 5400-second film gives 5400 / 90 = 60
     * seconds as the largest step; anything under 90 seconds would give 0, so it is raised to 1.
     */
    public void computeDiff(int position) {
        diff = position / 90;
        if (diff == 0) {
            diff = 1;
        }
        middleDiff = diff;
        maxDiff = diff;
        LogUtil.info("VideoActivity", "START_DIFF : "
                + startDiff + "MIDDLE_DIFF : "
                + middleDiff + "MAX_DIFF : " + maxDiff);
    }

    /**
     * Zeroes the bar and both time labels so an old position is not shown while a new address
     * loads.
     */
    private void resetProgress() {
        progressLayer.setProgress(0);
        progressLayer.setEndTime(formatTime(0));
        progressLayer.setCurrentTime(formatTime(0));
    }

    private long lagStartTime = 0;
    private long keyUpTime = 0;

    /**
     * Reports stalls of 3 seconds or more from the last buffering start to its end; a 7500 ms
     * stall is sent as "7", whole seconds by integer division.
     */
    private void reportLag() {
        long length = keyUpTime - lagStartTime;
        if (length < 3000) {
            return;
        }

        try {
            LagInfo lagInfo = LagInfo.build();
            lagInfo.setLagLength(length / 1000 + "");
            lagInfo.setMovieName(PlayUtil.getInstance().formatTitle(title));
            lagInfo.setRate(PlayerController.getInstance().getBitrate());
            lagInfo.setPlayerType(PlayerController.getInstance().getPlayerType());
            lagInfo.setPlayUrl(url);
            lagInfo.setLogInfo("");
            // An empty or null provider is replaced so the report always carries a provider name.
            if (TextUtils.isEmpty(provider)) {
                provider = "unknown";
            }
            lagInfo.setMovieProvider(provider);

            AgentService.report(lagInfo);
        } catch (Exception e) {
            LogUtil.error("VideoActivity", e.getMessage());
        }
    }

    /**
     * Armed 1.5 seconds after buffering starts and cancelled when buffering ends or playback
     * starts.
     */
    Runnable lagCheckRunnable = new LagCheckTask(this);

    /**
     * Repeat counts up to 2 use startDiff, capped at maxDiff; later repeats use calcSeekOffset for
     * longPressCount, capped at maxDiff. With maxDiff 60, repeat 10 gives 57 and repeat 11 gives
     * 363 - 300 = 63, cut to 60.
     */
    public int getJumpStep(int count) {
        if (count <= 2) {
            return startDiff > maxDiff ? maxDiff : startDiff;
        } else {
            int step = calcSeekOffset(longPressCount, maxDiff);
            return step > maxDiff ? maxDiff : step;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MENU:
                    // The progress bar and the menu are not shown together, so opening the menu
                    // hides the bar and cancels its hide timer.
                    if (progressLayer.getVisibility() == View.VISIBLE) {
                        controlLayer.setVisibility(View.GONE);
                        progressLayer.setVisibility(View.GONE);
                        handler.removeCallbacks(hideProgressRunnable);
                    }
                    menuLayer.setVisibility(View.VISIBLE);
                    int playerType = PlayerController.getInstance().getPlayerType();
                    if (playerType == PlayerManager.TYPE_HARD) {
                        currentModelText.setText("硬解码");
                    } else if (playerType == PlayerManager.TYPE_SMART) {
                        currentModelText.setText("智能解码");
                    } else if (playerType == PlayerManager.TYPE_SOFT) {
                        currentModelText.setText("软解码");
                    }
                    // Focus starts on the smart-decoder button, so ENTER right after MENU picks
                    // that type.
                    autoButton.requestFocus();
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    AudioManager audio = (AudioManager) TVLiveApplication.getInstance()
                            .getSystemService(Context.AUDIO_SERVICE);
                    int cur = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                    LogUtil.info("VideoActivity", " max vol : " + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                    LogUtil.info("VideoActivity", " cur vol : " + cur);
                    // Volume rises one step up to the stream maximum; FLAG_SHOW_UI shows the
                    // system volume panel.
                    if (cur < audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
                        cur++;
                        audio.setStreamVolume(AudioManager.STREAM_MUSIC, cur,
                                AudioManager.FLAG_SHOW_UI);
                    }
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    AudioManager audioManager = (AudioManager) TVLiveApplication.getInstance()
                            .getSystemService(Context.AUDIO_SERVICE);
                    int currentVolue = audioManager
                            .getStreamVolume(AudioManager.STREAM_MUSIC);
                    LogUtil.info("VideoActivity", " down cur vol : " + currentVolue);
                    // Volume drops one step and stops at 0.
                    if (currentVolue > 0) {
                        currentVolue--;
                        LogUtil.info("VideoActivity",
                                " set : "
                                        + Math
                                        .round((float) currentVolue
                                                / 100
                                                * audioManager
                                                .getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
                        audioManager.setStreamVolume(
                                AudioManager.STREAM_MUSIC, currentVolue,
                                AudioManager.FLAG_SHOW_UI);
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (menuLayer.getVisibility() == View.VISIBLE) {
                        return false;
                    }

                    // getRepeatCount is 0 for the first press and grows while the key is held,
                    // feeding currentJumpStep.
                    longPressCount = event.getRepeatCount();

                    // While the note is shown, left/right do nothing; otherwise the first press
                    // reveals the bar and later presses seek.
                    if (noteBg.getVisibility() != View.VISIBLE) {
                        if (progressLayer.getVisibility() == View.VISIBLE) {
                            doLeftSeekBar();
                        } else {
                            controlLayer.setVisibility(View.VISIBLE);
                            timeText.setText(timeFormat.format(new Date()));
                            if (PlayerController.getInstance().getBitrate() > 0) {
                                titleText.setText(PlayUtil.getInstance().formatTitle(title) + " / " + "码率：" + PlayerController.getInstance().getBitrate() + "Kbps");
                            } else {
                                titleText.setText(PlayUtil.getInstance().formatTitle(title));
                            }
                            progressLayer.setVisibility(View.VISIBLE);
                        }
                        scheduleHideProgress();
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (menuLayer.getVisibility() == View.VISIBLE) {
                        return false;
                    }

                    longPressCount = event.getRepeatCount();
                    if (noteBg.getVisibility() != View.VISIBLE) {
                        if (progressLayer.getVisibility() == View.VISIBLE) {
                            doRightSeekBar();
                        } else {
                            controlLayer.setVisibility(View.VISIBLE);
                            timeText.setText(timeFormat.format(new Date()));
                            if (PlayerController.getInstance().getBitrate() > 0) {
                                titleText.setText(PlayUtil.getInstance().formatTitle(title) + " / " + "码率：" + PlayerController.getInstance().getBitrate() + "Kbps");
                            } else {
                                titleText.setText(PlayUtil.getInstance().formatTitle(title));
                            }
                            progressLayer.setVisibility(View.VISIBLE);
                        }
                        scheduleHideProgress();
                    }
                    break;

                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    // BACK first closes the progress bar, then the menu, and exits only when
                    // neither is visible.
                    if (progressLayer.getVisibility() == View.VISIBLE) {
                        controlLayer.setVisibility(View.GONE);
                        progressLayer.setVisibility(View.GONE);
                        return true;
                    } else if (menuLayer.getVisibility() == View.VISIBLE) {
                        menuLayer.setVisibility(View.GONE);
                        return true;
                    }
                    // With a last press at time T, a press at T+1500 ms exits, while one at T+2500
                    // ms shows the toast again and restarts the 2-second window.
                    if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                        Toast.makeText(getApplicationContext(), "再按一次返回键退出播放", Toast.LENGTH_SHORT).show();
                        lastBackPressTime = System.currentTimeMillis();
                    } else {
                        PlayerController.getInstance().stop();
                        this.finish();
                        System.exit(0);
                    }
                    break;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // In the menu, ENTER switches to the decoder whose button has focus, passing
                    // the bar position in seconds as the resume point.
                    if (menuLayer.getVisibility() == View.VISIBLE) {
                        if (hardButton.hasFocus()) {
                            switchPlayer(PlayerManager.TYPE_HARD, progressLayer.getProgress());
                        } else if (softButton.hasFocus()) {
                            switchPlayer(PlayerManager.TYPE_SOFT, progressLayer.getProgress());
                        } else if (autoButton.hasFocus()) {
                            switchPlayer(PlayerManager.TYPE_SMART, progressLayer.getProgress());
                        }
                        return true;
                    }
                    // While the note is shown, ENTER is swallowed so it cannot pause or resume.
                    if (noteBg.getVisibility() == View.VISIBLE) {
                        return true;
                    }
                    // The player's own playing state decides the toggle, not the paused flag.
                    if (!PlayerController.getInstance().isPlaying()) {
                        // resume
                        PlayerController.getInstance().start();
                        plateLayer.hide();
                        paused = false;
                    } else {
                        // pause
                        if (verticalBarLayer.getVisibility() == View.VISIBLE) {
                            verticalBarLayer.setVisibility(View.GONE);
                        }

                        PlayerController.getInstance().pause();
                        plateLayer.show();
                        paused = true;

                        // Pausing also brings up the bar and title when they are hidden so the
                        // position can be seen.
                        if (progressLayer.getVisibility() == View.GONE) {
                            controlLayer.setVisibility(View.VISIBLE);
                            timeText.setText(timeFormat.format(new Date()));
                            if (PlayerController.getInstance().getBitrate() > 0) {
                                titleText.setText(PlayUtil.getInstance().formatTitle(title) + " / " + "码率：" + PlayerController.getInstance().getBitrate() + "Kbps");
                            } else {
                                titleText.setText(PlayUtil.getInstance().formatTitle(title));
                            }
                            progressLayer.setVisibility(View.VISIBLE);
                            scheduleHideProgress();
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (menuLayer.getVisibility() == View.VISIBLE) {
                        return false;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (menuLayer.getVisibility() == View.VISIBLE) {
                        return false;
                    }
                    break;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            // Key releases matter just for left/right: the bar was moved on key-down, and the
            // release schedules the work that acts on the new position.
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (menuLayer.getVisibility() == View.VISIBLE) {
                        return false;
                    }
                    if (noteBg.getVisibility() != View.VISIBLE) {
                        // A release while seeking waits 200 ms; a new release within that time
                        // cancels the pending one.
                        if (seeking) {
                            handler.removeCallbacks(seekReleaseRunnable);
                            handler.postDelayed(seekReleaseRunnable, 200);
                            seeking = false;
                        }
                    }
            }
        }
        return true;
    }

    /**
     * Restarts playback with another decoder: nothing happens when the chosen type equals the
     * stored one or when the controller rejects the change.
     */
    final void switchPlayer(int type, int progress) {
        menuLayer.setVisibility(View.GONE);

        SharedPreferences pref = getSharedPreferences("data", MODE_PRIVATE);
        // The last type is read from the "data" preferences, falling back to the controller's
        // current type when none is stored.
        int curType = pref.getInt("playerType", PlayerController.getInstance().getPlayerType());
        LogUtil.info("VideoActivity", " play type : " + type + "; last type : " + curType);
        if (type != curType) {
            if (PlayerController.getInstance().setPlayerType(type)) {
                Intent intent = new Intent();
                intent.setClass(VideoActivity.this, TransitionNullActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                // progress comes from the bar, so it is in seconds, the unit seekTime uses in
                // onCreate and onPlaybackReady.
                intent.putExtra("seekTime", progress);
                startActivity(intent);
                PlayerController.getInstance().stop();
                // The process is killed right after starting TransitionNullActivity with the
                // address, title and position.
                Process.killProcess(Process.myPid());
            }
        }
    }

    /**
     * Chooses how to obtain the playable address, then arms the speed label updates.
     */
    private void startPlayback() {
        Uri uri = Uri.parse(url);
        String tinyUrl = uri.getQueryParameter("tinyurl");
        String baiduYunToken = uri.getQueryParameter("getm3u8formhttp");

        // A tinyurl=true query parameter sends the address to resolveUrl; getm3u8formhttp=true
        // additionally routes the result to handleBaiduYunUrl. Both checks need the exact text
        // "true".
        if (!TextUtils.isEmpty(tinyUrl)
                && tinyUrl.equals("true")) {
            Business business = Business.KEY_NULL;
            if (!TextUtils.isEmpty(baiduYunToken)
                    && baiduYunToken.equals("true")) {
                business = Business.KEY_BAIDUYUNPAN;
            }
            resolveUrl(url, business);
        } else {
            initPlayerUrl(url);
        }

        // With a known download speed the label shows bytes / 1024 as KB/s and updates after 1
        // second; otherwise a baseline is stored and the first update waits 2 seconds.
        long speed = PlayerController.getInstance().getDownloadSpeed();
        if (speed > 0) {
            speedText.setText("" + speed / 1024 + "KB/s");
            handler.postDelayed(speedUpdateRunnable, 1000);
        } else {
            speedStartTime = AppUtil.getSpeedBaseline();
            handler.postDelayed(speedUpdateRunnable, 2000);
        }
    }

    /**
     * Tells UrlResolveCallback what to do with an expanded address: play it (KEY_NULL) or pass it
     * to handleBaiduYunUrl (KEY_BAIDUYUNPAN).
     */
    enum Business {
        KEY_NULL,
        KEY_BAIDUYUNPAN
    }

    /**
     * An empty address sends no request; the response or error arrives in UrlResolveCallback.
     */
    private void resolveUrl(String url, Business business) {
        if (!TextUtils.isEmpty(url)) {
            LogUtil.info("VideoActivity", " getLongUrl requestUrl : " + url);
            OkHttpUtils.get().url(url).build().execute(new UrlResolveCallback(this, business));
        }
    }

    /**
     * Baseline from AppUtil.getSpeedBaseline, stored when no download speed is known yet.
     */
    long speedStartTime = 0;
    Runnable speedUpdateRunnable = new SpeedUpdateTask(this);

    /**
     * Called when playback is ready to show: stops speed updates and, unless surfaceLost is set,
     * clears the overlays and sets up the progress range.
     */
    final void onPlaybackReady() {
        handler.removeCallbacks(speedUpdateRunnable);
        if (!surfaceLost) {
            if (plateLayer.getVisibility() == View.VISIBLE) {
                plateLayer.hide();
            }
            if (verticalBarLayer.getVisibility() == View.VISIBLE) {
                verticalBarLayer.setVisibility(View.GONE);
            }
            if (noteBg.getVisibility() == View.VISIBLE) {
                noteBg.setVisibility(View.GONE);
            }
            progressLayer.refresh();
            // The player reports milliseconds and the bar works in seconds, so 5400000 ms becomes
            // a maximum of 5400.
            int duration = PlayerController.getInstance().getDuration() / 1000;
            progressLayer.setMax(duration);
            // The seek steps are recomputed from each new duration, so long-press seeking scales
            // with the film's length.
            computeDiff(duration);

            progressLayer.setEndTime(formatTime(duration));

            playing = true;

            LogUtil.info("VideoActivity", " -- last play time : " + seekTime);
            // The resume seek goes out as a broadcast so CommandReceiver applies it like a remote
            // seek; seekTime is then cleared so it fires once.
            if (seekTime > 0) {
                Intent intent = new Intent("com.belnelia.video.seek");
                intent.putExtra("seekTime", seekTime);
                TVLiveApplication.getInstance().sendBroadcast(intent);
                seekTime = 0;
            }
        }
    }

    /**
     * Brings back the loading spinner and speed label unless the note is shown; playing is cleared
     * so the ticker stops moving the bar during the stall.
     */
    final void showLoading() {
        if (noteBg.getVisibility() != View.VISIBLE) {
            if (plateLayer.getVisibility() == View.VISIBLE) {
                plateLayer.hide();
            }
            if (verticalBarLayer.getVisibility() == View.GONE) {
                verticalBarLayer.setVisibility(View.VISIBLE);
                Animation loadAnim = AnimationUtils.loadAnimation(this, R.anim.loading);
                loadingIcon.startAnimation(loadAnim);
            }
            playing = false;
            long speed = PlayerController.getInstance().getDownloadSpeed();
            if (speed > 0) {
                speedText.setText("" + speed / 1024 + "KB/s");
                handler.postDelayed(speedUpdateRunnable, 1000);
            } else {
                speedStartTime = AppUtil.getSpeedBaseline();
                handler.postDelayed(speedUpdateRunnable, 2000);
            }
        }
    }

    /**
     * The expanded result is Base64 text holding JSON: it is decoded, read as BaiduYunPan and
     * written back out with Gson, which keeps just the fields that class maps, then broadcast by
     * notifyServer.
     */
    private void handleBaiduYunUrl(String result) {
        LogUtil.info("VideoActivity", "handleBaiduYunUrl " + result);
        if (!TextUtils.isEmpty(result)) {
            String fromBase = AppUtil.decodeBase64(result);
            LogUtil.info("VideoActivity", "fromBase64 " + fromBase);
            try {
                Gson gson = new Gson();
                BaiduYunPan baiduYunPan = gson.fromJson(fromBase, BaiduYunPan.class);
                if (baiduYunPan != null) {
                    fromBase = gson.toJson(baiduYunPan);
                    notifyServer(fromBase);
                }
            } catch (JsonSyntaxException e) {
                LogUtil.info("VideoActivity", e.getMessage());
            }
        }
    }

    /**
     * Broadcasts the JSON under the WebServer URL action and extra; any exception is printed and
     * not rethrown.
     */
    private void notifyServer(String result) {
        try {
            LogUtil.info("VideoActivity", "notifyServer");

            Intent intent = new Intent();
            intent.setAction("com.belnelia.tvliveremote.WebServer.ACTION.URL");
            intent.putExtra("com.belnelia.tvliveremote.WebServer.EXTRA.URL", result);
            TVLiveApplication.getInstance().sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the address to the player and restarts the 20-second hideControlsRunnable timer.
     */
    private void initPlayerUrl(String url) {
        PlayerController.getInstance().playUrl(url);
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, 20000);
    }

    /**
     * The control broadcasts: stop (closes the player), pause, resume, seek (seekTime in seconds)
     * and the local web server's answer that the Baidu-Yun m3u8 is ready.
     */
    private static class CommandReceiver extends BroadcastReceiver {

        /**
         * The receiver is static and reaches the screen's views and flags through this reference.
         */
        private final VideoActivity activity;

        CommandReceiver(VideoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.info("VideoActivity", " command : " + action);
            // Stop ends playback and closes the screen.
            if ("com.belnelia.video.stop".equals(action)) {
                PlayerController.getInstance().stop();
                activity.finish();
            } else if ("com.belnelia.video.pause".equals(action)) {
                // Pause is ignored while the note is shown or the player isn't playing, so paused
                // is set only on a real pause.
                if (activity.noteBg.getVisibility() != View.VISIBLE && PlayerController.getInstance().isPlaying()) {
                    PlayerController.getInstance().pause();
                    activity.plateLayer.show();
                    activity.paused = true;
                }
            } else if ("com.belnelia.video.resume".equals(action)) {
                if (activity.paused) {
                    PlayerController.getInstance().start();
                    activity.plateLayer.hide();
                    activity.paused = false;
                }
            } else if ("com.belnelia.video.seek".equals(action)) {
                // seekTime is in seconds: the bar and label use it directly, the player gets
                // milliseconds, so 90 becomes 90000.
                int time = intent.getIntExtra("seekTime", 0);
                activity.controlLayer.setVisibility(View.VISIBLE);
                activity.progressLayer.setVisibility(View.VISIBLE);
                activity.progressLayer.setProgress(time);
                activity.progressLayer.setCurrentTime(activity.formatTime(time));
                activity.scheduleHideProgress();
                PlayerController.getInstance().seek(time * 1000);
            } else if ("com.belnelia.tvliveremote.VideoActivity.ACTION.URL".equals(action)) {
                // The fixed local m3u8 address is played just when the extra is true; false or
                // missing does nothing.
                if (intent.getBooleanExtra("com.belnelia.tvliveremote.VideoActivity.EXTRA.URL", false)) {
                    activity.initPlayerUrl("http://127.0.0.1:10079/playUrl/1.m3u8");
                }
            }
        }
    }

    /**
     * One-second tick: the clock, and the progress bar following the player while it plays and
     * no seek is going on.
     */
    private static class SeekBarBackTask implements Runnable {

        private final VideoActivity activity;

        SeekBarBackTask(VideoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Once stopped is set, the task returns without reposting, which ends the loop.
            if (activity.stopped) {
                return;
            }
            activity.timeText.setText(activity.timeFormat.format(new Date()));
            // The bar follows the player just while playback is ready, not paused and not being
            // moved by hand.
            if (activity.playing && !activity.paused && !activity.seeking) {
                int position = PlayerController.getInstance().getCurrentPosition() / 1000;
                activity.progressLayer.setProgress(position);
                activity.progressLayer.setCurrentTime(activity.formatTime(position));
            }
            // Reposting itself keeps the loop going once a second.
            activity.handler.postDelayed(this, 1000);
        }
    }

    /**
     * The answer of a tinyurl address, {"ret":"0","result":...}: plays the long address, or for
     * Baidu-Yun hands the result to the local web server. Anything else is a bad address.
     */
    private static class UrlResolveCallback extends StringCallback {

        private final VideoActivity activity;
        private final Business business;

        UrlResolveCallback(VideoActivity activity, Business business) {
            this.activity = activity;
            this.business = business;
        }

        @Override
        public void onResponse(String response, int id) {
            LogUtil.info("VideoActivity", " getLongUrl response : " + response);
            try {
                LongUrlInfo info = new Gson().fromJson(response, LongUrlInfo.class);
                if (info != null && "0".equals(info.getRet())) {
                    if (business == Business.KEY_BAIDUYUNPAN) {
                        activity.handleBaiduYunUrl(info.getResult());
                    } else {
                        activity.initPlayerUrl(info.getResult());
                    }
                    return;
                }
            } catch (JsonSyntaxException e) {
                LogUtil.error("VideoActivity", e.getMessage());
            }
            // A null parse result, any other ret, or invalid JSON all end in UrlErrorTask.
            new UrlErrorTask(activity).run();
        }

        @Override
        public void onError(Call call, Exception e, int id) {
            LogUtil.error("VideoActivity", " getLongUrl error : " + e.getMessage());
            new UrlErrorTask(activity).run();
        }
    }
}
