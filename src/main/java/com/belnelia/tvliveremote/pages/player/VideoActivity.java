/*
 * Full-screen player for on-demand video and time-shifted live channels, driven by intent extras,
 * remote-control keys and in-package broadcasts. The surface callback hands the display to the
 * shared PlayerManager. convertUrl then either plays the URL or first resolves a short link over
 * HTTP, and gotoPlay arms a 20-second timeout whose runnable rotates live streams or swaps
 * decoders. Player events reach onPlayEvent and become UI changes through the main-thread Handler,
 * which also runs a one-second progress ticker, speed samplers and hide timers. A menu switches
 * decoder or stream, and for live programs with an asset id a presenter fills an episode strip or
 * a related-titles grid. EventBus and the control receiver are registered in onStart and onResume
 * and dropped in onStop and onPause.
 */
package com.belnelia.tvliveremote.pages.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belnelia.BaseApplication;
import com.belnelia.UseCaseDefaultCallback;
import com.belnelia.UseCaseHandler;
import com.belnelia.base.net.http.framework.enums.HttpMethod;
import com.belnelia.base.net.http.framework.usecase.HttpRequest;
import com.belnelia.base.util.CommonUtil;
import com.belnelia.base.util.DESCoder;
import com.belnelia.base.util.JsonUtil;
import com.belnelia.base.util.LogUtil;
import com.belnelia.base.util.PackageUtil;
import com.belnelia.base.util.SPUtil;
import com.belnelia.base.util.ToastUtil;
import com.belnelia.nmagent.AssistService;
import com.belnelia.nmagent.bean.nms.request.LagInfo;
import com.belnelia.nmagent.util.DeviceUtil;
import com.belnelia.tvliveremote.R;
import com.belnelia.tvliveremote.bean.BaiduYunPan;
import com.belnelia.tvliveremote.bean.player.response.LongUrlInfo;
import com.belnelia.tvliveremote.bean.portal.response.LinkCodeInfo;
import com.belnelia.tvliveremote.mplayer.LiveManager;
import com.belnelia.tvliveremote.mplayer.PlayerEvent;
import com.belnelia.tvliveremote.mplayer.PlayerManager;
import com.belnelia.tvliveremote.mplayer.inteface.PlayerListener;
import com.belnelia.tvliveremote.mplayer.layer.PlateLayer;
import com.belnelia.tvliveremote.mplayer.layer.Progresslayer;
import com.belnelia.tvliveremote.pages.event.DlnaEvent;
import com.belnelia.tvliveremote.pages.portal.ProgramContract;
import com.belnelia.tvliveremote.pages.portal.ProgramPresenter;
import com.belnelia.tvliveremote.pages.portal.model.DeviceInfo;
import com.belnelia.tvliveremote.pages.portal.model.ProgramInfo;
import com.belnelia.tvliveremote.pages.portal.model.ProgramListInfo;
import com.belnelia.tvliveremote.pages.portal.model.SubProgram;
import com.belnelia.tvliveremote.pages.portal.VideoDetailActivity;
import com.belnelia.tvliveremote.pages.portal.TVLiveActivity;
import com.belnelia.tvliveremote.mplayer.TransitionNullActivity;
import com.belnelia.tvliveremote.pages.portal.usecase.GetDeviceInfo;
import com.belnelia.tvliveremote.pages.portal.usecase.GetLinkcode;
import com.belnelia.tvliveremote.pages.portal.usecase.GetProgram;
import com.belnelia.tvliveremote.pages.portal.usecase.GetProgramList;
import com.belnelia.tvliveremote.utils.StatisticsUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 播放电影的页面
 *
 */
public class VideoActivity extends BasePlayerActivity implements SurfaceHolder.Callback,PlayerListener, ProgramContract.View {
	private final static String TAG = "VideoActivity";
	/**
	 * Current surface holder, set by surfaceCreated and cleared by surfaceDestroyed; null means
	 * there is no surface, which the posted live-URL lookup in initPlayerData checks before
	 * playing.
	 */
	private SurfaceHolder mHolder;
	/**
	 * Screen size in pixels, taken from the display metrics in onCreate; onVideoSizeChange uses it
	 * to fit on-demand video to the screen height.
	 */
	private int mSurfaceViewWidth;
	private int mSurfaceViewHeight;
	/**
	 * 播放提示布局
	 */
	private RelativeLayout mVideoNoteBg;
	/**
	 * 播放信息
	 */
	public TextView mVideoNoteTxt;
	/**
	 * 垂直进度条布局
	 */
	private RelativeLayout mVerticalBarLayer;

	/**
	 * Pause overlay: pause() shows it when playback pauses, and hide() clears it on resume, seek,
	 * start or error.
	 */
	private PlateLayer mPlate;
	/**
	 * 水平进度条
	 */
	private Progresslayer mProgressLayer;

	/**
	 * 播放控制条
	 */
	private RelativeLayout mPlayerControl;
	/**
	 * 快进或快退
	 */
	private ImageView mSeekIcon;
	/**
	 * 标题文本
	 */
	private TextView mTitleText;
	/**
	 * 当前时间文本
	 */
	private TextView mCurTimeText;
	
	/**
	 * Speed label; speedRunnable refreshes it every one or two seconds.
	 */
	private TextView mCurSpeedText;

	/**
	 * Spinner inside the vertical loading layer; showLoadingHint restarts its animation each time
	 * the hint is shown.
	 */
	private ImageView mLoadingImage;

	//surfaceView控件
	public SurfaceView mSurfaceView = null;

	//左右快进
	private boolean isDoLeftRight = false;

	/**
	 * While true, backRunnable stops rescheduling itself and playRunnable skips its recovery step.
	 * It is set on completion, pause, new intent, episode change and destroy, and cleared by
	 * initPlayerData.
	 */
	private boolean isKillThreadFlag = false;

	/**
	 * True once playSuccess has run, or while a live seek or stream switch is restarting playback;
	 * while false the ticker does not advance progress and schedules the loading hint instead.
	 */
	private boolean isBufferReady = false;

	//播放暂停
	private boolean isPause = false;
	
	/**
	 * Set when the end of content is reached, so playSuccess leaves the finished note on screen
	 * instead of clearing it.
	 */
	private boolean isPlayComplete = false;

	/**
	 * Created with the activity on the main thread, so every runnable posted here, including posts
	 * made from worker threads, runs on the UI thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Progress ticker built by initSeekBarBackHandler; kept in a field so lifecycle methods and
	 * episode changes can remove it.
	 */
	private Runnable backRunnable = null;

	/**
	 * Query-parameter names that convertUrl reads; each takes effect only when its value is
	 * exactly "true".
	 */
	private final static String M3U8FORMHTTP = "getm3u8formhttp";
	private final static String PROVIDER_UNKNOWN = "unknown";
	private final static String TINY_URL = "tinyurl";
	/**
	 * Milliseconds without a start or buffering-end event before playRunnable attempts recovery;
	 * also the window its lag report averages over.
	 */
	private final static int PLAYER_TIMEOUT = 20000;

	/**
	 * URL handed to convertUrl; for live channels it may arrive empty and is then built from
	 * LiveManager once the channel data is loaded.
	 */
	private String mPlayUrl;

	/**
	 * Title extra kept in encrypted form; every display path decrypts it with ebotongDecrypto and
	 * falls back to the URI-decoded mVideoName when it is empty.
	 */
	private String mTitle;
	/**
	 * 菜单布局
	 */
	private RelativeLayout mMenuLayout;
	/**
	 * 菜单列表
	 */
	private ListView mMenuList;
	/**
	 * Left-hand menu: one row (decoder) for on-demand, two rows (decoder, stream) for live.
	 */
	private MenuListAdapter mListAdapter = new MenuListAdapter();

	/**
	 * Row last selected in mMenuList; it decides what a click in mModelList applies (0 decoder, 1
	 * stream).
	 */
	private int mMenuSelection = 0;
	/**
	 * 模式列表
	 */
	private ListView mModelList;
	private ModelAdapter mModelAdapter = new ModelAdapter();
	/**
	 * Choices shown in mModelList, rebuilt whenever the menu selection changes.
	 */
	private List<String> modelList = new ArrayList<String>();
	/**
	 * Resume position in seconds; playSuccess sends it once as a seek broadcast and then zeroes
	 * it.
	 */
	private int mSeekTime;
	private String mVideoName;
    /**
     * Live channel id; any value above 0 puts the screen in live mode, with a fixed program
     * length, stream rotation and time-shift URLs.
     */
    private int mChannelId;
    private String mFromType;
    private String mFromID;
    /**
     * Program start and end in epoch seconds; their difference is the live progress-bar length,
     * and seek offsets are measured from mStartTime.
     */
    private long mStartTime = 0;
    private long mEndTime = 0;
    /**
     * Arrival time in epoch seconds; onPause compares it with mEndTime to choose which viewing
     * statistic to send.
     */
    private long mCurrTime = 0;
	private String mAssetId;
    /**
     * When true, the exiting back press reopens TVLiveActivity after finishing.
     */
    private boolean reStartPortal = true;
    /**
     * Time of the first back press; a second press within 2000 ms exits.
     */
    private long mExitTime;
    /**
     * Index of the live stream being played; playRunnable and the menu keep it below the channel's
     * stream count.
     */
    private int mCurStreamIndex = 0;
    /**
     * Prevents posting loadingRunnable twice; it is set when the runnable is scheduled and cleared
     * when it runs.
     */
    private boolean isPostLoading = false;

	/**
	 * Episodes from refreshProgram; the grid adapter, the key navigation and the hint label all
	 * index into this list.
	 */
	private List<SubProgram> subProgramList = new ArrayList<>();
	private List<ProgramListInfo> programListInfos = new ArrayList<>();

    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("HH:mm");

	/**
	 * Content source sent with statistics, lag reports and decoder switches; reportLag replaces an
	 * empty value with PROVIDER_UNKNOWN.
	 */
	private String mProvider = PROVIDER_UNKNOWN;
    private ProgramContract.Presenter mPresenter;

    /**
     * Action and boolean extra of the in-package broadcast that tells the receiver an m3u8 stream
     * is ready to play.
     */
    public static final String ACTION_URL = "com.belnelia.tvliveremote.VideoActivity.ACTION.URL";
    public static final String EXTRA_RESULT = "com.belnelia.tvliveremote.VideoActivity.EXTRA.URL";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        LogUtil.i(TAG, "-- player  onCreate -----");
        
	    // The window feature has to be requested before setContentView, which comes next.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    setContentView(R.layout.media_player_layout);

	    mSurfaceView = (SurfaceView) findViewById(R.id.surface);
	    mVideoNoteBg = (RelativeLayout) findViewById(R.id.video_note_bg);
	    mVideoNoteTxt = (TextView) findViewById(R.id.video_note_txt);
	    mVerticalBarLayer = (RelativeLayout) findViewById(R.id.verticalBarLayer);
	    mPlate = (PlateLayer) findViewById(R.id.plate);
	    mPlate.setFocusable(false);
	    mProgressLayer = (Progresslayer) findViewById(R.id.progressLayer);
	    mPlayerControl = (RelativeLayout) findViewById(R.id.player_control);
	    mSeekIcon = (ImageView) findViewById(R.id.seek_icon);
	    mSeekIcon.setVisibility(View.GONE);
	    mTitleText = (TextView) findViewById(R.id.title_text);
	    mCurTimeText = (TextView) findViewById(R.id.cur_time_text);
	    mCurSpeedText = (TextView) findViewById(R.id.cur_speed_text);
	    mLoadingImage = (ImageView) findViewById(R.id.verticalSeekBar);
	    // Menu and episode views are wired before the intent is read; these calls only look up
	    // views and attach adapters and listeners.
	    initPlayerMenu();
	    initPlayerSeqNum();
	    // 获取扩展信息
	    mPlayUrl = getIntent().getStringExtra("url");
	    mTitle = getIntent().getStringExtra("title");
	    mVideoName = getIntent().getStringExtra("videoName");
	    mProvider = getIntent().getStringExtra("provider");
	    // seekTime is in seconds and is replayed after the first successful start.
	    mSeekTime = getIntent().getIntExtra("seekTime", 0);
	    mChannelId = getIntent().getIntExtra("channelId",0);
	    mStartTime = getIntent().getLongExtra("startTime", 0);
	    mEndTime = getIntent().getLongExtra("endTime", 0);
	    // Arrival time in epoch seconds, the same unit as startTime and endTime.
	    mCurrTime = System.currentTimeMillis() / 1000;
	    mAssetId = getIntent().getStringExtra("assetId");
	    reStartPortal = getIntent().getBooleanExtra("reStart", true);
	    mFromType =getIntent().getStringExtra("fromType");
        mFromID = getIntent().getStringExtra("fromID");
	    mCurStreamIndex = 0;

		String useIJK = getIntent().getStringExtra("useIJK");
		// The IJK player is selected only when the extra is non-empty and changeModel is false.
		if (!TextUtils.isEmpty(useIJK) && (!getIntent().getBooleanExtra("changeModel", false))) {
			PlayerManager.getInstance().useIjkPlayer();
		}

	    // Title line: decrypted title, else URI-decoded video name, else empty, with the bit rate
	    // appended when the player reports one above 0. The same cascade is repeated wherever the
	    // title is refreshed.
	    if (PlayerManager.getInstance().getBitRate() > 0) {
            if (!TextUtils.isEmpty(mTitle)) {
				mTitleText.setText(DESCoder.getInstance().ebotongDecrypto(mTitle)+ " / 码率："+PlayerManager.getInstance().getBitRate()+"Kbps");
            } else if(!TextUtils.isEmpty(mVideoName)) {
                mTitleText.setText(Uri.decode(mVideoName)+ " / 码率："+PlayerManager.getInstance().getBitRate()+"Kbps");
            } else {
				mTitleText.setText("");
			}
		} else {
            if (!TextUtils.isEmpty(mTitle)) {
		        mTitleText.setText(DESCoder.getInstance().ebotongDecrypto(mTitle));
            } else if(!TextUtils.isEmpty(mVideoName)) {
                mTitleText.setText(Uri.decode(mVideoName));
            } else {
				mTitleText.setText("");
			}
		}
	    // The loading hint is up from the start; playSuccess clears it.
	    showLoadingHint();

		// Display metrics stand in for the surface size because the layout is full screen.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mSurfaceViewWidth = dm.widthPixels;
		mSurfaceViewHeight = dm.heightPixels;
		resetProgress();
    }
    
    @Override
	protected void onNewIntent(Intent intent) {
    	LogUtil.d(TAG, " onNewIntent");
		super.onNewIntent(intent);
		// The reused instance drops the previous item's state before reading the new extras. The
		// ticker is removed and isKillThreadFlag set, and onResume, which Android runs after
		// onNewIntent, calls initPlayerData to restart both.
		resetProgress();
        mHandler.removeCallbacks(backRunnable);
        isKillThreadFlag = true;
		isBufferReady = false;
		isPlayComplete = false;
		mPlayerControl.setVisibility(View.VISIBLE);
        mCurTimeText.setText(mSimpleDateFormat.format(new Date()));
        mPlayUrl = intent.getStringExtra("url");
	    mTitle = intent.getStringExtra("title");
	    mVideoName = intent.getStringExtra("videoName");
	    mProvider = intent.getStringExtra("provider");
	    mSeekTime = intent.getIntExtra("seekTime", 0);
	    mChannelId = intent.getIntExtra("channelId",0);
	    mStartTime = intent.getLongExtra("startTime", 0);
	    mEndTime = intent.getLongExtra("endTime", 0);
	    mCurrTime = System.currentTimeMillis() / 1000;
	    mAssetId = intent.getStringExtra("assetId");
	    reStartPortal = intent.getBooleanExtra("reStart", true);
	    mFromType =intent.getStringExtra("fromType");
	    mFromID = intent.getStringExtra("fromID");
	    mCurStreamIndex = 0;

		String useIJK = intent.getStringExtra("useIJK");
		if (!TextUtils.isEmpty(useIJK) && (!intent.getBooleanExtra("changeModel", false))) {
			PlayerManager.getInstance().useIjkPlayer();
		}

		if (PlayerManager.getInstance().getBitRate() > 0) {
			if (!TextUtils.isEmpty(mTitle)) {
				mTitleText.setText(DESCoder.getInstance().ebotongDecrypto(mTitle)+ " / 码率："+PlayerManager.getInstance().getBitRate()+"Kbps");
			} else if(!TextUtils.isEmpty(mVideoName)) {
				mTitleText.setText(Uri.decode(mVideoName)+ " / 码率："+PlayerManager.getInstance().getBitRate()+"Kbps");
			} else {
				mTitleText.setText("");
			}
		} else {
			if (!TextUtils.isEmpty(mTitle)) {
				mTitleText.setText(DESCoder.getInstance().ebotongDecrypto(mTitle));
			} else if(!TextUtils.isEmpty(mVideoName)) {
				mTitleText.setText(Uri.decode(mVideoName));
			} else {
				mTitleText.setText("");
			}
		}
		mPlayerControl.setVisibility(View.VISIBLE);
        showLoadingHint();
        // An open menu would keep focus over the new item, so it is closed.
        if (mMenuLayout.getVisibility() == View.VISIBLE) {
        	mMenuLayout.setVisibility(View.GONE);
        }

		// The surface may already exist, in which case surfaceCreated will not fire again, so the
		// display is reattached and convertUrl is called directly.
		PlayerManager.getInstance().setDisplay(mHolder);
		convertUrl();
	}

    @Override
    protected void onStart() {
    	super.onStart();
        // Paired with the unregister call in onStop.
        EventBus.getDefault().register(this);
    }

	private long startTime = 0;
	@Override
	protected void onResume() {
        super.onResume();
        // Uptime at resume; onPause subtracts it to report viewing duration.
        startTime = SystemClock.uptimeMillis();
        LogUtil.d(TAG, "-- onResume");

        MobclickAgent.onPageStart(TAG); //统计页面
        StatisticsUtil.reportPageStart(BaseApplication.getContext(), TAG);

		// A program-start statistic is sent only for live playback that has a known start time.
		if (mChannelId != 0 && mStartTime != 0) {
			String videoName = "";
			if(!TextUtils.isEmpty(mTitle)) {
				videoName = DESCoder.getInstance().ebotongDecrypto(mTitle);
			} else if(!TextUtils.isEmpty(mVideoName)) {
				videoName = Uri.decode(mVideoName);
			}

			StatisticsUtil.reportStartProgram(this,
					videoName,
					mFromType,
					mFromID,
					mAssetId,
					mChannelId + "");
		}

        // Announces video playback over EventBus; this activity finishes itself on TYPE_IMAGE
        // events in onDlnaEvent.
        EventBus.getDefault().post(new DlnaEvent(DlnaEvent.DlnaType.TYPE_VIDEO));
		if (mSurfaceView != null) {
			SurfaceHolder holder = mSurfaceView.getHolder();
			// The callback is added on every resume; surfaceCreated then fires whenever the
			// surface is created or recreated.
			holder.addCallback(this);
		}

        PlayerManager.getInstance().addListener(VideoActivity.this);
        // Paired with unRegisterBroadcast in onPause.
        registerBroadcast(); //注册播放控制广播
        initPlayerData();

		// The presenter is built only for its side effects; mPresenter is read just below, so
		// setPresenter must have been called by then.
		new ProgramPresenter(
				UseCaseHandler.getInstance(),
				this,
				new GetDeviceInfo(),
				new GetLinkcode(),
				new GetProgram(),
				new GetProgramList()
		);
		// The episode or related-title strip is fetched only when an asset id came with the
		// intent.
		if (!TextUtils.isEmpty(mAssetId)) {
			mPresenter.getProgram(mAssetId);
		}
	}

	/**
	 * Prepares the controls and progress for a new or resumed item and, for live channels, fills
	 * in a missing play URL from LiveManager. Called from onResume and after an episode click.
	 */
	private void initPlayerData() {
		Random rand = new Random();
		// nextInt(255) returns 0 to 254, so the label starts at 1 to 255 KB/s until a speed
		// runnable overwrites it.
		int defaultSpeed = Math.abs(rand.nextInt(255)) + 1;
		mCurSpeedText.setText(defaultSpeed+"KB/s");
		mSeekIcon.setVisibility(View.GONE);
		mPlayerControl.setVisibility(View.VISIBLE);
	    mCurTimeText.setText(mSimpleDateFormat.format(new Date()));
	    mProgressLayer.setFocusable(true);
	    seekBarTimeShow();
	    //判断是直播还是视频
	    if (mChannelId > 0) { //直播
	    	// The live bar length is known up front: start 72000 and end 75600 give a max of 3600
	    	// s, and the end label reads 1:00:00.
	    	int total = (int) (mEndTime - mStartTime);
	    	mProgressLayer.setMax(total);//最大进度
			setMovieDuration(total);
			mProgressLayer.setEndTime(stringForTime(total));
	    }

	    mPlate.hide();

		// Resumes playback that onPause or a pause key had paused.
		if (isPause) {
			PlayerManager.getInstance().resume();
	    	isPause = false;
		}
		isPlayComplete = false;
		// The flag is cleared before initSeekBarBackHandler so the new ticker can reschedule
		// itself.
		isKillThreadFlag = false;
		//开启进度条线程
		initSeekBarBackHandler();
		if (mChannelId > 0) { //直播
			// While channel data is still loading, the URL is built in the callback. The offset
			// passed is mStartTime minus now, so a program that began an hour ago gives -3600.
			if (!LiveManager.getInstance().isChannelOk()) {
				LiveManager.getInstance().loadLiveData(new LiveManager.IChannelDataListener() {
					@Override
					public void channelDataOk() {
						// A URL is built only when none came with the intent, so an explicit URL
						// is kept.
						if (TextUtils.isEmpty(mPlayUrl)) {
							int groupId = LiveManager.getInstance().getGroupIdByChannelId(mChannelId);
							mPlayUrl = LiveManager.getInstance().getPlayUrl(groupId, mChannelId, 0, (int)(mStartTime - System.currentTimeMillis() / 1000));
							LogUtil.d(TAG, " channelDataOk channel["+mChannelId+"] play url : "+mPlayUrl);
							convertUrl();
						}
					}
				});
			} else {
				// Channel data is already loaded, so the lookup is posted to the main thread, where
				// surfaceCreated also reads the URL. Without a surface yet, surfaceCreated starts it.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (TextUtils.isEmpty(mPlayUrl)) {
							int groupId = LiveManager.getInstance().getGroupIdByChannelId(mChannelId);
							mPlayUrl = LiveManager.getInstance().getPlayUrl(groupId, mChannelId, 0, (int)(mStartTime - System.currentTimeMillis() / 1000));
							LogUtil.d(TAG, " channelDataOk channel["+mChannelId+"] play url : "+mPlayUrl);
							if (mHolder != null) {
								convertUrl();
							}
						}
					}
				});
			}
		}
	}

	private long totalSpeed = 0;
	/**
	 * Timeout action, posted PLAYER_TIMEOUT after gotoPlay or a buffering start and removed when
	 * playback starts or buffering ends. For live channels it moves to the next stream, wrapping
	 * to 0 (with 3 streams: 0, 1, 2, 0), or re-seeks when there is only one stream; for on-demand
	 * it swaps the decoder.
	 */
	private Runnable playRunnable = new Runnable() {
		@Override
		public void run() {
            if (!isKillThreadFlag) {
                if (mChannelId > 0) {
                    int cnlStreamSize = LiveManager.getInstance().getStreamSizeByChannelId(mChannelId);
                    LogUtil.d(TAG, " - channel[" + mChannelId + "] stream size : " + cnlStreamSize);
                    if (cnlStreamSize > 1) {
                        // Pre-increment: with 2 streams and index 1, ++ gives 2, which is not
                        // below 2, so the index wraps to 0.
                        if (cnlStreamSize > ++mCurStreamIndex) {
                            changeMediaStream();
                        } else {
                            mCurStreamIndex = 0;
                            changeMediaStream();
                        }
                    } else {
                        if (mVideoNoteBg.getVisibility() == View.VISIBLE) {
                            mVideoNoteBg.setVisibility(View.GONE);
                        }
                        // Re-seeking to the current progress rebuilds the live URL on the single
                        // stream.
                        mHandler.removeCallbacks(seekRunable);
                        mHandler.post(seekRunable);
                    }
                } else {
                    changePlayerCodec();
                }
            }
			// totalSpeed holds one KB sample per second from speedSampleRunnable, so dividing by 20 gives
			// the average KB/s over the timeout window. The lag report is sent even when
			// isKillThreadFlag is set.
			long speed = totalSpeed/(PLAYER_TIMEOUT/1000);
			reportLag(PLAYER_TIMEOUT, speed);
			totalSpeed = 0;
		}
	};

    /**
     * Handles the control broadcasts that registerBroadcast registers. Only intents whose explicit
     * package equals this app's are acted on; an intent with no package set is ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if (getPackageName().equals(intent.getPackage())) {

				if("com.belnelia.video.pause".equals(action)) {
					LogUtil.d(TAG, "-- receiver pause ");
					if (mVideoNoteBg.getVisibility() != View.VISIBLE) { //下载、缓冲 已经暂停状态就不继续暂停。
						if (PlayerManager.getInstance().isPlaying()) {
							PlayerManager.getInstance().pause();
							mPlate.pause();
							isPause = true;
						}
					}
				} else if("com.belnelia.video.resume".equals(action)) {
					// Resumes only if this screen paused playback, so a resume broadcast does not
					// restart a stopped player.
					if (isPause) {
						PlayerManager.getInstance().resume();
						mPlate.hide();
						isPause = false;
					}
                } else if("com.belnelia.video.seek".equals(action)) {
					LogUtil.d(TAG, "-- receiver seek ");
					// seekTime is in seconds, the same unit as the progress bar.
					int seekTime = intent.getIntExtra("seekTime", 0);
					LogUtil.d(TAG, " seekTime = " + seekTime);
					mPlayerControl.setVisibility(View.VISIBLE);
					mCurTimeText.setText(mSimpleDateFormat.format(new Date()));
					if (PlayerManager.getInstance().getBitRate() > 0) {
						if (!TextUtils.isEmpty(mTitle)) {
							mTitleText.setText(DESCoder.getInstance().ebotongDecrypto(mTitle)+ " / 码率："+PlayerManager.getInstance().getBitRate()+"Kbps");
						} else if(!TextUtils.isEmpty(mVideoName)) {
							mTitleText.setText(Uri.decode(mVideoName)+ " / 码率："+PlayerManager.getInstance().getBitRate()+"Kbps");
						} else {
							mTitleText.setText("");
						}
					} else {
						if (!TextUtils.isEmpty(mTitle)) {
							mTitleText.setText(DESCoder.getInstance().ebotongDecrypto(mTitle));
						} else if(!TextUtils.isEmpty(mVideoName)) {
							mTitleText.setText(Uri.decode(mVideoName));
						} else {
							mTitleText.setText("");
						}
					}
					mProgressLayer.setProgress(seekTime);
					mProgressLayer.updatePopWindows(stringForTime(seekTime));

					// A live seek restarts the stream at a new time-shift offset on a worker
					// thread. The offset is mStartTime + seekTime - now, so start = now - 3600 and
					// seekTime 600 give -3000.
					if (mChannelId > 0) { //直播
						new Thread() {
							public void run() {
								int groupId = LiveManager.getInstance().getGroupIdByChannelId(mChannelId);
								String playUrl = LiveManager.getInstance().getPlayUrl(groupId, mChannelId, mCurStreamIndex, (int)(mStartTime + seekTime - System.currentTimeMillis() / 1000));
								LogUtil.d(TAG, " seek channel["+mChannelId+"] play url : "+playUrl);
								// Set before the restart so the ticker keeps advancing instead of
								// scheduling the loading hint.
								isBufferReady = true;
								PlayerManager.getInstance().stop();
								gotoPlay(playUrl);
							};
						}.start();
					} else {
						// The on-demand seek takes milliseconds.
						PlayerManager.getInstance().seek(seekTime * 1000);
					}
				} else if("com.belnelia.video.stop".equals(action)) {
					LogUtil.d(TAG, "-- receiver stop ");
					// Stops playback and closes the screen without reopening the portal.
					PlayerManager.getInstance().stop();
					mVerticalBarLayer.setVisibility(View.GONE);
					mPlayerControl.setVisibility(View.GONE);
					mPlate.hide();
					mVideoNoteBg.setVisibility(View.GONE);
					finish();
				} else if (ACTION_URL.equals(action)) { //接收m3u8播放url
					LogUtil.d(TAG, "receive m3u8 ok");
					// A false result is only logged; no retry is made.
					boolean result = intent.getBooleanExtra(EXTRA_RESULT, false);
					if (result) {
						// When the result is true, a fixed local m3u8 address is played.
						String playUrl = "http://127.0.0.1:10079/playUrl/1.m3u8";
						gotoPlay(playUrl);
					} else {
						LogUtil.d(TAG, "get m3u8 error");
					}
				}
        	}

        }
    };

	 /**
     * 显示进度条超时run()
     */
    private Runnable showRunable = new  Runnable (){
		@Override
		public void run() {
			mPlayerControl.setVisibility(View.GONE);
		}
	};

    /**
     * Repeat count of the held left or right key; 0 means a single press.
     */
    private int longKeyPress=0;

    /** 长按加快增量*/
	private int m_start_diff = 10;

	/** 从一个档位到下一个档位增长幅度*/
	private int m_middle_diff = 20;

	/** 快进最大幅度*/
	private int m_max_diff = 50;

	private int mIncreamentRate = 50;

	/**
	 * Turns the progress-bar position into a real seek. It is posted 500 ms after a left or right
	 * key is released, and by playRunnable on single-stream channels.
	 */
	private Runnable seekRunable = new Runnable () {
		@Override
		public void run() {
			final int seekTime = mProgressLayer.getProgress();
			LogUtil.d(TAG, " run seek to : "+seekTime);
			if (mChannelId > 0) { //直播
                // Only non-hardware player types are released before the live restart.
                if (PlayerManager.getInstance().getPlayerType() != PlayerManager.TYPE_HARD) { // 非硬解码
                    PlayerManager.getInstance().release();
                }
				new Thread() {
					public void run() {
						int groupId = LiveManager.getInstance().getGroupIdByChannelId(mChannelId);
						String playUrl = LiveManager.getInstance().getPlayUrl(groupId, mChannelId, mCurStreamIndex, (int)(mStartTime + seekTime - System.currentTimeMillis() / 1000));
						LogUtil.d(TAG, " seek channel["+mChannelId+"] play url : "+playUrl);
						// LiveManager's fixed error URL is skipped, so no playback is started for
						// it.
						if (!"http://www.baidu.com/playurl_err".equals(playUrl)) {
							isBufferReady = true;
							gotoPlay(playUrl);
						}
					};
				}.start();
			} else {
				// Progress is in seconds and the player seeks in milliseconds, so 90 becomes
				// 90000.
				PlayerManager.getInstance().seek(seekTime * 1000);
			}
		}
    };

	/**
	 * Wall-clock bounds of the latest buffering period, used to size lag reports.
	 */
	private long buffered_start = 0;
	private long buffered_end = 0;

	/**
	 * Fires 1.5 s after a buffering start or a not-ready tick, or 1 s after a seek key is
	 * released, unless a start or buffering-end event removes it first. It pauses the player and
	 * shows the loading layer.
	 */
	private Runnable loadingRunnable = new Runnable() {
		@Override
		public void run() {
			isPostLoading = false;
			PlayerManager.getInstance().pause();
			showLoadingHint();
		}
	};

	private long lastNetDataSize = 0;
	/**
	 * Adds one KB sample per second to totalSpeed and reposts itself until gotoPlay, a buffering
	 * start or onDestroy removes it. When the player reports 0, the device byte-counter delta
	 * since the last sample is used instead; the first such sample adds 0 because lastNetDataSize
	 * starts at 0. A non-zero player speed resets that baseline.
	 */
	private Runnable speedSampleRunnable = new Runnable() {
		@Override
		public void run() {
			long curSpeed = PlayerManager.getInstance().getCurSpeed();
			if (curSpeed == 0) {
				if (lastNetDataSize != 0) {
					curSpeed = CommonUtil.getNetDataFromDev() - lastNetDataSize ;
				}
				lastNetDataSize = CommonUtil.getNetDataFromDev();
			} else {
				lastNetDataSize = 0;
			}
			totalSpeed += (curSpeed/1024);
			mHandler.postDelayed(speedSampleRunnable, 1000);
		}
	};

	/**
	 * Device byte counter at the previous 2-second sample.
	 */
	private long curSpeedSize = 0;
	/**
	 * Updates the speed label with the player's rate every 1 s when it reports one; otherwise uses
	 * the device counter delta over 2 s, so 409600 bytes / 1024 / 2 shows 200 KB/s.
	 */
	private Runnable speedRunnable = new Runnable() {
		@Override
		public void run() {
			long curSpeed = PlayerManager.getInstance().getCurSpeed();
			if (curSpeed > 0) {
				mCurSpeedText.setText((curSpeed/1024)+"KB/s");
				mHandler.postDelayed(speedRunnable, 1000);
			} else {
				int speed = (int) ((CommonUtil.getNetDataFromDev() - curSpeedSize)/1024/2);
				mCurSpeedText.setText(speed+"KB/s");
				curSpeedSize = CommonUtil.getNetDataFromDev();
				mHandler.postDelayed(speedRunnable, 2000);
			}
		}
	};
	/**
	 *  初始化SeekBar逻辑
	 *
	 */
	public void initSeekBarBackHandler() {
		LogUtil.i(TAG, "initSeekBarBackHandler");
		// A new runnable is built on each call. It ticks once a second while isKillThreadFlag is
		// false and stops rescheduling as soon as the flag is set.
		backRunnable = new Runnable() {
            @Override
            public void run() {
            	if ( !isKillThreadFlag ) {
                    if (!isPause) { // 判断媒体是否暂停
                        if (isBufferReady) {
                            /** 判断是否设置最大进度值 */
                            if (mProgressLayer.getMax() == 0) {
                            	// A max of 0 means playSuccess has not sized the bar yet, so it is
                            	// sized here from the live window or from the player duration in
                            	// ms divided by 1000.
                            	int total = 0;
                    			if (mChannelId > 0) { //直播
                    		    	total = (int) (mEndTime - mStartTime);
                    			} else {
                    				total = PlayerManager.getInstance().getDuration() / 1000;
                    			}
                            	mProgressLayer.setMax(total);//最大进度
								setMovieDuration(total);
            					mProgressLayer.setEndTime(stringForTime(total));
                            } else {
                                // Each tick advances one second; reaching max stops the player and
                                // shows the finished note once.
                                int progress = mProgressLayer.getProgress();
                                if (progress < mProgressLayer.getMax()) {
                                    mProgressLayer.setProgress(progress + 1);
                                    mProgressLayer.updatePopWindows(stringForTime(progress + 1));
                                } else {
                                	PlayerManager.getInstance().stop();
                                	//播放完成
                			        if (mVideoNoteBg.getVisibility() != View.VISIBLE) {
                			        	mPlate.hide();
                			    		mVerticalBarLayer.setVisibility(View.GONE);
                			        	mPlayerControl.setVisibility(View.GONE);
                			    		mVideoNoteBg.setVisibility(View.VISIBLE);
                			    		mVideoNoteTxt.setText(R.string.playOver);
                			    		isKillThreadFlag = true;
                			    		isPlayComplete = true;
                					}
                                }
                            }
                        } else {
                        	// While not buffered, the loading hint is scheduled 1.5 s out, unless
                        	// the loading bar is already up, a buffering event or an earlier tick
                        	// already posted it, or the user is dragging with left/right.
                        	if (mVerticalBarLayer.getVisibility() != View.VISIBLE && !isPostLoading && !isDoLeftRight) {
                        		mHandler.postDelayed(loadingRunnable, 1500);
                        		isPostLoading = true;
							}
						}
                    } else {
                        LogUtil.d(TAG, " -- is puase status ");
                    }
                    // 循环执行这个线程
                    if (mHandler != null) {
                        // Rescheduling keeps the 1 s tick going; paused and not-ready ticks are
                        // rescheduled as well.
                        mHandler.postDelayed(this, 1000);
                    } else {
                        LogUtil.e(TAG, "seekBarBackHandler == null");
                    }
                }
            }
        };
        mHandler.removeCallbacks(backRunnable);
        // The first tick runs immediately.
        mHandler.post(backRunnable);
	}

	private void resetProgress() {
		// Zeroes the bar and both time labels; the bar's max is left for playSuccess or the ticker
		// to set.
		mProgressLayer.setProgress(0);
		mProgressLayer.setEndTime(stringForTime(0));
		mProgressLayer.updatePopWindows(stringForTime(0));
	}

   @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
   		// Every remote key passes through here before views see it. A case returns true to consume
   		// the event, returns false to skip super.dispatchKeyEvent, or breaks to fall through to
   		// the default dispatch. Any exception is printed and the event goes to the default
   		// dispatch.
   		try {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (event.getKeyCode()) {
					case KeyEvent.KEYCODE_BACK:
					case KeyEvent.KEYCODE_ESCAPE:
						// Back closes layers in order: control bar, then menu, then episode strip.
						// After that, two presses within 2000 ms are needed to stop and exit.
						if (mPlayerControl.getVisibility() == View.VISIBLE) {
							mPlayerControl.setVisibility(View.GONE);
						} else {
							if (mMenuLayout.getVisibility() == View.VISIBLE) {
								mMenuLayout.setVisibility(View.GONE);
							} else if (mSeqNumLayout.getVisibility() == View.VISIBLE){
								mSeqNumLayout.setVisibility(View.GONE);
							} else if ((System.currentTimeMillis() - mExitTime) > 2000) {
								ToastUtil.showToastMsg("再按一次返回键退出播放");
								mExitTime = System.currentTimeMillis();
							} else {
								PlayerManager.getInstance().stop();
								finish();
								LogUtil.d(TAG, " -- reStartPortal : "	+ reStartPortal);
								if (reStartPortal) {
									Intent intent = new Intent();
									intent.setClass(this, TVLiveActivity.class);
									startActivity(intent);
								}
							}
						}
						return true;
					case KeyEvent.KEYCODE_DPAD_LEFT:
						// In the episode strip, left on the first cell of a page scrolls back one
						// page by hand. With 10 columns and cell 20 selected it scrolls to 10 cell
						// widths, selects 19, and the hint shows the item after the selection.
						if (mSeqNumLayout.getVisibility() == View.VISIBLE) {
							if (mSeqNumGrid.getVisibility() == View.VISIBLE) {
								int columns = mSeqNumAdapter.getColumns();
								if (mSeqNumGrid.getSelectedItemPosition() != 0 &&
										mSeqNumGrid.getSelectedItemPosition() % columns == 0) {
									int x = 0;
									if (columns == DEFAULT_SEQ_GRID_COLUMNS) {
										x = (int) getResources().getDimension(R.dimen.player_smooth_item_seq_num_layout_width) * (mSeqNumGrid.getSelectedItemPosition() - columns);
									} else {
										x = (int) getResources().getDimension(R.dimen.player_item_big_seq_num_layout_width) * (mSeqNumGrid.getSelectedItemPosition() - columns);
									}
									LogUtil.d(TAG, " left scroll x : "+x);
									mSeqScrollView.smoothScrollTo(x, 0);
									mSeqNumGrid.setSelection(mSeqNumGrid.getSelectedItemPosition() - 1);
									if (mSeqNumGrid.getCount() > mSeqNumGrid.getSelectedItemPosition() + 1) {
										mSeqNumHintLayout.setVisibility(View.VISIBLE);
										mSeqNumHintText.setText(subProgramList.get(mSeqNumGrid.getSelectedItemPosition() + 1).getSeqNum());
									} else {
										mSeqNumHintLayout.setVisibility(View.GONE);
									}
									return true;
								}
							} else if (mHotGrid.getVisibility() == View.VISIBLE){
								// The related-titles grid pages by 4: at cells 4, 8 and so on it
								// scrolls so the previous four are in view, and the grid's own key
								// handling moves the selection.
								if (mHotGrid.getSelectedItemPosition() != 0 &&
										mHotGrid.getSelectedItemPosition() % 4 == 0) {
									int x = (int) getResources().getDimension(R.dimen.detail_hot_item_layout_width) * (mHotGrid.getSelectedItemPosition() - 4);
									LogUtil.d(TAG, " left scroll x : "+x);
									mScrollView.smoothScrollTo(x, 0);
								}
							}
							break;
						}
						// With the menu open, left moves focus from the menu list to the choice
						// list.
						if (mMenuLayout.getVisibility() == View.VISIBLE) {
							if (mMenuList.hasFocus() == true) {
								mModelList.requestFocus();
								mModelList.setSelection(0);
							}
							return false;
						}
						// Holding the key raises the repeat count, and the jump size grows with
						// it.
						longKeyPress = event.getRepeatCount();
						// Seeking stays possible on live channels even while a note is shown.
						if (mVideoNoteBg.getVisibility() != View.VISIBLE || mChannelId > 0) {
							// The first press only shows the bar; the next one seeks.
							if (mPlayerControl.getVisibility() == View.VISIBLE) {
								doLeftSeekBar();
							} else {
								mPlayerControl.setVisibility(View.VISIBLE);
					            mCurTimeText.setText(mSimpleDateFormat.format(new Date()));
								if (PlayerManager.getInstance().getBitRate() > 0) {
									if (!TextUtils.isEmpty(mTitle)) {
										mTitleText.setText(DESCoder.getInstance().ebotongDecrypto(mTitle)+ " / 码率："+PlayerManager.getInstance().getBitRate()+"Kbps");
									} else if(!TextUtils.isEmpty(mVideoName)) {
										mTitleText.setText(Uri.decode(mVideoName)+ " / 码率："+PlayerManager.getInstance().getBitRate()+"Kbps");
									} else {
										mTitleText.setText("");
									}
								} else {
									if (!TextUtils.isEmpty(mTitle)) {
										mTitleText.setText(DESCoder.getInstance().ebotongDecrypto(mTitle));
									} else if(!TextUtils.isEmpty(mVideoName)) {
										mTitleText.setText(Uri.decode(mVideoName));
									} else {
										mTitleText.setText("");
									}
								}
							}
							// Restarts the 8 s auto-hide.
							seekBarTimeShow();
						}
						return true;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						if (mSeqNumLayout.getVisibility() == View.VISIBLE) {
							if (mSeqNumGrid.getVisibility() == View.VISIBLE) {
								// Right on the last cell of a page scrolls forward one page. With
								// 10 columns and cell 9 selected it scrolls to 10 widths and
								// selects 10, and the hint shows the number one page further on if
								// that item exists.
								int columns = mSeqNumAdapter.getColumns();
								if (mSeqNumGrid.getCount() > mSeqNumGrid.getSelectedItemPosition() + 1 &&
										mSeqNumGrid.getSelectedItemPosition() % columns == (columns -1)) {
									int x = 0;
									if (columns == DEFAULT_SEQ_GRID_COLUMNS) {
										x = (int) getResources().getDimension(R.dimen.player_smooth_item_seq_num_layout_width) * (mSeqNumGrid.getSelectedItemPosition() + 1);
									} else {
										x = (int) getResources().getDimension(R.dimen.player_item_big_seq_num_layout_width) * (mSeqNumGrid.getSelectedItemPosition() + 1);
									}
									LogUtil.d(TAG, " scroll x : "+x);
									mSeqScrollView.smoothScrollTo(x, 0);
									mSeqNumGrid.setSelection(mSeqNumGrid.getSelectedItemPosition() + 1);
									if (mSeqNumGrid.getCount() > mSeqNumGrid.getSelectedItemPosition() + columns) {
										mSeqNumHintLayout.setVisibility(View.VISIBLE);
										mSeqNumHintText.setText(subProgramList.get(mSeqNumGrid.getSelectedItemPosition() + columns).getSeqNum());
									} else {
										mSeqNumHintLayout.setVisibility(View.GONE);
									}
									return true;
								}
							} else if (mHotGrid.getVisibility() == View.VISIBLE){
								// The related-titles grid pages forward at cells 3, 7 and so on.
								if (mHotGrid.getCount() > mHotGrid.getSelectedItemPosition() + 1 &&
										mHotGrid.getSelectedItemPosition() % 4 == 3) {
									int x = (int) getResources().getDimension(R.dimen.detail_hot_item_layout_width) * (mHotGrid.getSelectedItemPosition() + 1);
									LogUtil.d(TAG, " right scroll x : "+x);
									mScrollView.smoothScrollTo(x, 0);
								}
							}
							break;
						}
						// With the menu open, right returns focus to the menu list at its last
						// selection.
						if (mMenuLayout.getVisibility() == View.VISIBLE) {
							if (mModelList.hasFocus() == true) {
								mMenuList.requestFocus();
								mMenuList.setSelection(mMenuSelection);
							}
							return false;
						}

						longKeyPress = event.getRepeatCount();
						if (mVideoNoteBg.getVisibility() != View.VISIBLE || mChannelId > 0) {
							if (mPlayerControl.getVisibility() == View.VISIBLE) {
								doRightSeekBar();
							} else {
								mPlayerControl.setVisibility(View.VISIBLE);
						        mCurTimeText.setText(mSimpleDateFormat.format(new Date()));
								if (PlayerManager.getInstance().getBitRate() > 0) {
									if (!TextUtils.isEmpty(mTitle)) {
										mTitleText.setText(DESCoder.getInstance().ebotongDecrypto(mTitle)+ " / 码率："+PlayerManager.getInstance().getBitRate()+"Kbps");
									} else if(!TextUtils.isEmpty(mVideoName)) {
										mTitleText.setText(Uri.decode(mVideoName)+ " / 码率："+PlayerManager.getInstance().getBitRate()+"Kbps");
									} else {
										mTitleText.setText("");
									}
								} else {
									if (!TextUtils.isEmpty(mTitle)) {
										mTitleText.setText(DESCoder.getInstance().ebotongDecrypto(mTitle));
									} else if(!TextUtils.isEmpty(mVideoName)) {
										mTitleText.setText(Uri.decode(mVideoName));
									} else {
										mTitleText.setText("");
									}
								}
							}
							seekBarTimeShow();
						}
						return true;
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						// Center toggles pause only when no menu or episode strip is open and no
						// note is showing; pausing also brings up the control bar.
						if (mMenuLayout.getVisibility() != View.VISIBLE && mSeqNumLayout.getVisibility() != View.VISIBLE) {
							if (mVideoNoteBg.getVisibility() != View.VISIBLE) {
								if (PlayerManager.getInstance().isPlaying()) {
									if (mVerticalBarLayer.getVisibility() == View.VISIBLE) {
										mVerticalBarLayer.setVisibility(View.GONE);
									}
									PlayerManager.getInstance().pause();
									mPlate.pause();
									isPause = true;
									if (mPlayerControl.getVisibility() == View.GONE) {
										mPlayerControl.setVisibility(View.VISIBLE);
										mCurTimeText.setText(mSimpleDateFormat.format(new Date()));
										if (PlayerManager.getInstance().getBitRate() > 0) {
											if (!TextUtils.isEmpty(mTitle)) {
												mTitleText.setText(DESCoder.getInstance().ebotongDecrypto(mTitle)+ " / 码率："+PlayerManager.getInstance().getBitRate()+"Kbps");
											} else if(!TextUtils.isEmpty(mVideoName)) {
												mTitleText.setText(Uri.decode(mVideoName)+ " / 码率："+PlayerManager.getInstance().getBitRate()+"Kbps");
											} else {
												mTitleText.setText("");
											}
										} else {
											if (!TextUtils.isEmpty(mTitle)) {
												mTitleText.setText(DESCoder.getInstance().ebotongDecrypto(mTitle));
											} else if(!TextUtils.isEmpty(mVideoName)) {
												mTitleText.setText(Uri.decode(mVideoName));
											} else {
												mTitleText.setText("");
											}
										}
										seekBarTimeShow();
									}
								} else {
									PlayerManager.getInstance().resume();
									mPlate.hide();
									isPause = false;
								}
							}
							return true;
						}
						break;
					case KeyEvent.KEYCODE_VOLUME_UP:
						// Volume keys move the music stream by one step, kept within 0 and the
						// maximum, and show the system volume UI.
						AudioManager audioManagerUp = (AudioManager) BaseApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
						int streamVolumeUp = audioManagerUp.getStreamVolume(AudioManager.STREAM_MUSIC);
						LogUtil.d(TAG, " max vol : "+audioManagerUp.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
						LogUtil.d(TAG, " cur vol : "+streamVolumeUp);
						if (streamVolumeUp < audioManagerUp.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
							streamVolumeUp = streamVolumeUp + 1;
							audioManagerUp.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolumeUp, AudioManager.FLAG_SHOW_UI);
						}
						return true;
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						AudioManager audioManagerDown = (AudioManager) BaseApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
						int streamVolumeDown = audioManagerDown.getStreamVolume(AudioManager.STREAM_MUSIC);
						LogUtil.d(TAG, " down cur vol : "+streamVolumeDown);
						if (streamVolumeDown > 0) {
							streamVolumeDown--;
							LogUtil.d(TAG, " set : "+Math.round(streamVolumeDown / 100.0f * audioManagerDown.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
							audioManagerDown.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolumeDown,
									AudioManager.FLAG_SHOW_UI);
						}
						return true;
					// Menu hides the control bar and episode strip, then opens the menu showing
					// the current decoder name and stream index.
					case KeyEvent.KEYCODE_MENU:
						if (mPlayerControl.getVisibility() == View.VISIBLE) {
							mPlayerControl.setVisibility(View.GONE);
							mHandler.removeCallbacks(showRunable);
						}
						if (mSeqNumLayout.getVisibility() == View.VISIBLE) {
							mSeqNumLayout.setVisibility(View.GONE);
						}
						mMenuLayout.setVisibility(View.VISIBLE);
						int playerType = PlayerManager.getInstance().getPlayerType();
						// A player type outside these three keeps the previous label.
						if (playerType == PlayerManager.TYPE_HARD) {
							mListAdapter.setCurModel("硬解码");
						} else if (playerType == PlayerManager.TYPE_SMART) {
							mListAdapter.setCurModel("智能解码");
						} else if (playerType == PlayerManager.TYPE_SOFT) {
							mListAdapter.setCurModel("软解码");
						}
						mListAdapter.setCurStream(mCurStreamIndex);
						mListAdapter.notifyDataSetChanged();
						mMenuList.requestFocus();
						mMenuList.setSelection(0);
						return true;
					case KeyEvent.KEYCODE_DPAD_DOWN:
						// Down opens the episode strip only for live playback that has an asset
						// id, and jumps to the episode whose times match the current start and
						// end.
						if (mMenuLayout.getVisibility() != View.VISIBLE) { // 菜单层不可见
							if (mSeqNumLayout.getVisibility() != View.VISIBLE && mChannelId > 0 && !TextUtils.isEmpty(mAssetId)) {
								if (mPlayerControl.getVisibility() == View.VISIBLE) {
									mPlayerControl.setVisibility(View.GONE);
									mHandler.removeCallbacks(showRunable);
								}

								mSeqNumLayout.setVisibility(View.VISIBLE);
								if (mSeqNumGrid.getVisibility() == View.VISIBLE) {
									try {
										mSeqNumGrid.requestFocus();
										// Finds the current episode. For i = 23 with 10 columns
										// the page is 2, the scroll target is 20 cell widths, and
										// the hint index is 23 + (10 - 3) = 30, the first item of
										// the next page.
										for(int i = 0; i < subProgramList.size(); i++) {
											SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
											long start = simpleDateFormat.parse(subProgramList.get(i).getBeginTime()).getTime() / 1000;
											long end = simpleDateFormat.parse(subProgramList.get(i).getEndTime()).getTime() / 1000;
											if (start == mStartTime && end == mEndTime) {
												int page = i / mSeqNumAdapter.getColumns();
												int x = page * mSeqNumAdapter.getColumns();
												int smoothX = 0;
												if (mSeqNumAdapter.getColumns() == DEFAULT_SEQ_GRID_COLUMNS) {
													smoothX = (int) getResources().getDimension(R.dimen.player_smooth_item_seq_num_layout_width) * x;
												} else {
													smoothX = (int) getResources().getDimension(R.dimen.player_item_big_seq_num_layout_width) * x;
												}
												LogUtil.d(TAG, " smooth x : "+smoothX+"; get scroll x : "+mSeqScrollView.getScrollX());
												final int finalX = smoothX;
												if (smoothX != mSeqScrollView.getScrollX()) {
													// The scroll is posted 50 ms later so it runs after
													// the strip has been made visible.
													mHandler.postDelayed(new Runnable() {
														@Override
														public void run() {
															mSeqScrollView.smoothScrollTo(finalX, 0);
														}
													}, 50);
												}

												int hintNumIndex = i + (mSeqNumAdapter.getColumns() - (i % mSeqNumAdapter.getColumns()));
												if (mSeqNumGrid.getCount() > hintNumIndex) {
													mSeqNumHintLayout.setVisibility(View.VISIBLE);
													mSeqNumHintText.setText(subProgramList.get(hintNumIndex).getSeqNum());
												} else {
													mSeqNumHintLayout.setVisibility(View.GONE);
												}
												mSeqNumGrid.setSelection(i);
												break;
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else if (mHotGrid.getVisibility() == View.VISIBLE) {
									mHotGrid.requestFocus();
									mHotGrid.setSelection(mHotGrid.getSelectedItemPosition());
								}
							}
							return true;
						}
						break;
				}
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				switch (event.getKeyCode()) {
					case KeyEvent.KEYCODE_DPAD_LEFT:
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						if (mMenuLayout.getVisibility() == View.VISIBLE) { // 菜单层可见
							return false;
						}
						// Releasing left or right commits the drag: the seek runs after 500 ms and
						// the loading hint after 1000 ms, each replacing any pending one.
						if (mVideoNoteBg.getVisibility() != View.VISIBLE || mChannelId > 0) {
							//左右快进
							if (isDoLeftRight) {
								mSeekIcon.setVisibility(View.GONE);
								mHandler.removeCallbacks(loadingRunnable);
								mHandler.postDelayed(loadingRunnable, 1000);
								mHandler.removeCallbacks(seekRunable);
								mHandler.postDelayed(seekRunable, 500);
								isDoLeftRight = false;
							}
						}
						return true;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Keys not handled above, and cases that break, go to the normal dispatch.
		return super.dispatchKeyEvent(event);
	}


	/**
	 * 向左seek
	 */
    private void doLeftSeekBar() {
	    // 长度有效
    	if(PlayerManager.getInstance().getDuration() > 0 || (mEndTime - mStartTime) > 0) {
    		// Only the bar moves here; the real seek runs from seekRunable after the key is
    		// released. The check above requires a positive player duration or live window.
    		LogUtil.i(TAG, "------------start doLeftSeekBar");
    		// Clearing this stops the ticker from advancing while the user drags.
    		isBufferReady = false;
    		if (mVerticalBarLayer.getVisibility() == View.VISIBLE) {
    			mVerticalBarLayer.setVisibility(View.GONE);// 不显示垂直加载进度条
			}
    		if (mPlate.getVisibility() == View.VISIBLE) {
    			mPlate.hide();
			}
    		if (mVideoNoteBg.getVisibility() == View.VISIBLE) {
    			mVideoNoteBg.setVisibility(View.GONE);
			}
			mSeekIcon.setImageResource(R.drawable.seek_left);
	        mSeekIcon.setVisibility(View.VISIBLE);

			int curProgress = mProgressLayer.getProgress();
			// At position 0 nothing moves and isDoLeftRight keeps its value. Otherwise the bar
			// steps back and is clamped at 0: at 5 with a 10 s jump it goes to 0.
			if (curProgress > 0) {
				int jump = getIncrementProgressBy();
				int goToPos = curProgress - jump;
				if (goToPos > 0) {
					mProgressLayer.incrementProgressBy(-jump);
					mProgressLayer.updatePopWindows(stringForTime(curProgress - jump));
				} else {
					mProgressLayer.setProgress(0);
					mProgressLayer.updatePopWindows(stringForTime(0));
				}
				isDoLeftRight = true;
			}
		}
	}
	/**
	 * 向右seek
	 */
	private void doRightSeekBar() {
		// 长度有效
		if(PlayerManager.getInstance().getDuration() > 0 || (mEndTime - mStartTime) > 0) {
			// Same preparation as doLeftSeekBar: buffering is marked not ready and the loading,
			// pause and note layers are hidden.
			LogUtil.i(TAG, "------------start doRightSeekBar");
			isBufferReady = false;
			if (mVerticalBarLayer.getVisibility() == View.VISIBLE) {
				mVerticalBarLayer.setVisibility(View.GONE);// 不显示垂直加载进度条
			}
			if (mPlate.getVisibility() == View.VISIBLE) {
				mPlate.hide();
			}
			if (mVideoNoteBg.getVisibility() == View.VISIBLE) {
				mVideoNoteBg.setVisibility(View.GONE);
			}

			int curProgress = mProgressLayer.getProgress();

			long curTime = System.currentTimeMillis() / 1000;
			// Blocks seeking to within 30 s of the wall clock: with start 1000, progress 500 and
			// now 1520, the test 1520 > 1530 fails and a toast appears instead. For on-demand the
			// start is 0, so the test passes for any realistic progress.
			if (curTime > (mStartTime + curProgress + 30)) {
				mSeekIcon.setImageResource(R.drawable.seek_right);
				mSeekIcon.setVisibility(View.VISIBLE);
				int maxProgress = mProgressLayer.getMax();
				if (curProgress < maxProgress) {
					int jump = getIncrementProgressBy();
					int goToPos = curProgress + jump;
					// Forward stops 5 s short of the end: max 3600, progress 3590 and jump 10 give
					// 3600 ≥ 3595, so the bar is set to 3595.
					if (goToPos >= (maxProgress - 5)) {
						mProgressLayer.setProgress(maxProgress - 5);
						mProgressLayer.updatePopWindows(stringForTime(maxProgress - 5));
					} else {
						mProgressLayer.incrementProgressBy(jump);
						mProgressLayer.updatePopWindows(stringForTime(curProgress + jump));
					}
					isDoLeftRight = true;
				}
			} else {
				ToastUtil.showToastMsg("已拖动到当前直播同步播放时间");
			}
		}
	}

	public void setMovieDuration(int movieDuration) {
		// Sets the jump cap to about 1/90 of the length: 5400 s gives 60, and anything under 90 s
		// gives 1.
		int rate = (movieDuration / 90);
		if(rate == 0)
		{
			rate = 1;
		}

		mIncreamentRate = rate;
        m_middle_diff = rate;
        m_max_diff = rate;
	}

	private int getIncrementProgressBy() {
		int jump;
        // A single press moves m_start_diff (10 s); a held key uses the growing step.
        if (longKeyPress == 0) {
        	jump = m_start_diff;
        } else {
			jump = getIncrementProgressBy(longKeyPress);
        }
		LogUtil.d(TAG, "longKeyPress " + longKeyPress +" jump "+jump);
		return jump;
	}

	/**
	 * 按长按次数计算快进跳数，不超过最大幅度
	 */
	public int getIncrementProgressBy(int repeatCount) {
		int jump;
		// For the first repeats the jump is the smaller of m_start_diff and the cap. Later repeats
		// use the step for the longKeyPress field, which the caller passes in as repeatCount,
		// capped at m_max_diff.
		if(repeatCount <= 2) {
			//开始时长按熟悉太快，防止太快跳帧
			if(m_start_diff > m_max_diff) {
				jump = m_max_diff;
			} else {
				jump = m_start_diff;
			}
		} else {
			int diff = getIncreamentBy(longKeyPress, m_max_diff);
			if (diff > m_max_diff) {
				jump = m_max_diff;
			} else {
				jump = diff;
			}
		}
		return jump;
	}

	/**
	 * 计算对应n档的快进跳数
	 * @param n
	 * @param v0 默认长按增量,对应0档的数据
	 * @return
	 */
	private int getIncreamentBy(int n, int v0) {
		int increament;
		// Step n is the difference of two quadratic distances: with v0 = 60, n = 5 gives 75 - 48 =
		// 27, and n = 12 gives 432 - 363 = 69, which the caller caps at 60.
		if (n == 0) {
			increament = v0;
		} else {
			increament = getDistanceBy(n, v0) - getDistanceBy(n - 1,v0);
		}
		return increament;
	}

	private int getDistanceBy(int n, int v0) {
		// Distance is 0.05 * n² * v0, truncated to int.
		return (int) (0.05*Math.pow(n, 2) * v0);
	}

	/******************************************* 播放信息反馈 ********************************************/
	@Override
	public void onPlayEvent(final PlayerEvent event) {
		LogUtil.d(TAG, "-- onEvent type : "+event.getType()+ "; reason : "+event.getReason());
		// The title refresh and other UI changes go through mHandler.post, while the Handler
		// removals and posts below run directly in the caller.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (PlayerManager.getInstance().getBitRate() > 0) {
					if (!TextUtils.isEmpty(mTitle)) {
						mTitleText.setText(DESCoder.getInstance().ebotongDecrypto(mTitle)+ " / 码率："+PlayerManager.getInstance().getBitRate()+"Kbps");
					} else if(!TextUtils.isEmpty(mVideoName)) {
						mTitleText.setText(Uri.decode(mVideoName)+ " / 码率："+PlayerManager.getInstance().getBitRate()+"Kbps");
					} else {
						mTitleText.setText("");
					}
				} else {
					if (!TextUtils.isEmpty(mTitle)) {
						mTitleText.setText(DESCoder.getInstance().ebotongDecrypto(mTitle));
					} else if(!TextUtils.isEmpty(mVideoName)) {
						mTitleText.setText(Uri.decode(mVideoName));
					} else {
						mTitleText.setText("");
					}
				}
			}
		});
		switch (event.getType()) {

		// Types 1003 and 1009 take the same path as TYPE_STARTED.
		case 1003:
		case 1009:
        case PlayerEvent.TYPE_STARTED: // 开始播放
			// A start cancels the pending loading hint and the recovery timeout.
			mHandler.removeCallbacks(loadingRunnable);
			mHandler.removeCallbacks(playRunnable);
			PlayerManager.getInstance().resume();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					playSuccess();
				}
			});
			break;
		// Completion always shows the finished note, but only on-demand also hides the controls
		// and stops the ticker, so a live program keeps its bar.
		case PlayerEvent.TYPE_COMPLETE: // 播放完成
			mHandler.removeCallbacks(playRunnable);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mVideoNoteBg.getVisibility() != View.VISIBLE) { // 视频结束提示
						mVerticalBarLayer.setVisibility(View.GONE);// 不显示垂直加载进度条
						mVideoNoteBg.setVisibility(View.VISIBLE);
						mVideoNoteTxt.setText(R.string.playOver);
						if (mChannelId <= 0) {
							mPlate.hide();
							mPlayerControl.setVisibility(View.GONE); // 进度条设置为不可见
							isKillThreadFlag = true;
							isPlayComplete = true;
						}
					}
				}
			});
			break;
		// An error shows the error note; live channels retry through playRunnable 500 ms later,
		// which switches stream or re-seeks.
		case PlayerEvent.TYPE_ERROR: // 播放失败
			mHandler.removeCallbacks(playRunnable);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					 if (mVideoNoteBg.getVisibility() != View.VISIBLE) { //播放错误提示
		             	mPlate.hide();
						mVerticalBarLayer.setVisibility(View.GONE);// 不显示垂直加载进度条
						mPlayerControl.setVisibility(View.GONE); //进度条设置为不可见
						mVideoNoteBg.setVisibility(View.VISIBLE);
						mVideoNoteTxt.setText(R.string.playError);
						isBufferReady = false;
	                    if (mChannelId > 0) {
                            mHandler.postDelayed(playRunnable, 500);
                        }
					 }
				}
			});
			break;
		// Buffering restarts speed sampling from zero, schedules the loading hint 1.5 s out and
		// arms the 20 s recovery timeout.
		case PlayerEvent.TYPE_BUFFERING_START: // 开始缓冲
			buffered_start = System.currentTimeMillis();
			totalSpeed = 0;
			mHandler.removeCallbacks(speedSampleRunnable);
			mHandler.post(speedSampleRunnable);
			mHandler.removeCallbacks(loadingRunnable);
			mHandler.postDelayed(loadingRunnable, 1500);
			isPostLoading = true;
			mHandler.removeCallbacks(playRunnable);
			mHandler.postDelayed(playRunnable, PLAYER_TIMEOUT);
			break;
			// Buffering end cancels the hint and the timeout. A stall longer than 3 s is reported
			// with speed = totalSpeed * 1000 / length, so 80 over 4000 ms gives 20.
			case PlayerEvent.TYPE_BUFFERING_END: // 缓冲结束
				mHandler.removeCallbacks(playRunnable);
				mHandler.removeCallbacks(loadingRunnable);

				buffered_end = System.currentTimeMillis();

				if (buffered_start > 0 && buffered_end > buffered_start) {
					long buffered_length = buffered_end - buffered_start;
					if (buffered_length > 3000) {
						//上传缓冲日志
						long speed = totalSpeed * 1000/buffered_length;
						reportLag(buffered_length, speed);
						totalSpeed = 0;
					}
				}
				PlayerManager.getInstance().resume();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						playSuccess();
					}
				});
				break;
			// For a bad URL, live channels retry through playRunnable after 500 ms, while
			// on-demand only hides the controls.
			case PlayerEvent.TYPE_URL_ERROR: // 播放地址错误
				mHandler.removeCallbacks(playRunnable);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mVideoNoteBg.getVisibility() != View.VISIBLE) { //地址错误提示
							mVerticalBarLayer.setVisibility(View.GONE);// 不显示垂直加载进度条
							mVideoNoteBg.setVisibility(View.VISIBLE);
							mVideoNoteTxt.setText(R.string.urlError);
							if (mChannelId > 0) {
								mHandler.postDelayed(playRunnable, 500);
							} else {
								mPlate.hide();
								mPlayerControl.setVisibility(View.GONE); //进度条设置为不可见
								isBufferReady = false;
							}
						}
					}
				});
				break;
        default:
            break;
        }
    }

	/**
	 * Builds and sends a stall report with device identity, title, URL, player type and bit rate,
	 * plus the given length (in ms, sent as whole seconds) and average speed. Any exception is
	 * only logged.
	 */
	private void reportLag(long buffered_length, long speed) {
		try {
			LagInfo info = new LagInfo();
			info.setAppVersion(PackageUtil.getVersionName());
			info.setAppPackage(BaseApplication.getContext().getPackageName());
			info.setSerialNumber(DeviceUtil.getSerialNumber());
			info.setMac(TextUtils.isEmpty(DeviceUtil.getMac()) ? "000000000000" : DeviceUtil.getMac());
			info.setReportTime(DeviceUtil.getTime());
			info.setModuleId(DeviceUtil.getModuleId());
			info.setLagLength(buffered_length / 1000 + "");
			if (PlayerManager.getInstance().getBitRate() > 0) {
				info.setLogInfo("视频码率：" + PlayerManager.getInstance().getBitRate() + "Kbps；平均速率 : " + speed + "Kb/s");
			} else {
				info.setLogInfo("平均速率 : " + speed + "Kb/s");
			}
			String videoName = "";
			if(!TextUtils.isEmpty(mTitle)) {
				videoName = DESCoder.getInstance().ebotongDecrypto(mTitle);
			} else if(!TextUtils.isEmpty(mVideoName)) {
				videoName = Uri.decode(mVideoName);
			}
			info.setMovieName(videoName);
			info.setPlayerType(PlayerManager.getInstance().getPlayerType());
			info.setPlayUrl(mPlayUrl);
			info.setRate(PlayerManager.getInstance().getBitRate());
			if (CommonUtil.isYahaChannel()) {
				info.setLagType(1);
			} else {
				info.setLagType(2);
			}
			if (TextUtils.isEmpty(mProvider)) {
			    mProvider = PROVIDER_UNKNOWN;
            }
			info.setMovieProvider(mProvider);
			info.setAppkey(PackageUtil.getAppkey());

			AssistService.reportLaginfo(info);
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage());
		}

	}

	/**
	 * Runs on the main thread after a start or buffering-end event. It clears the loading layers,
	 * sizes the bar from the live window or the player duration / 1000, marks the buffer ready and
	 * replays a pending resume position once.
	 */
	private void playSuccess() {
		mHandler.removeCallbacks(speedRunnable);
		if (mVerticalBarLayer.getVisibility() == View.VISIBLE) {
			mVerticalBarLayer.setVisibility(View.GONE);
		}
		// After completion the finished note stays up and none of the sizing or seek below runs.
		if (!isPlayComplete) {
			mVideoNoteBg.setVisibility(View.GONE);
		}
		if (!isPlayComplete) {
			if(mPlate.getVisibility() == View.VISIBLE) {
				mPlate.hide();
			}
			if (mVideoNoteBg.getVisibility() == View.VISIBLE) {
				mVideoNoteBg.setVisibility(View.GONE);
			}
			mProgressLayer.show();
			int total = 0;
			if (mChannelId > 0) { //直播
				total = (int) (mEndTime - mStartTime);
			} else {
				total = PlayerManager.getInstance().getDuration() / 1000;
			}
	    	mProgressLayer.setMax(total);//最大进度
			setMovieDuration(total);
			mProgressLayer.setEndTime(stringForTime(total));
			isBufferReady = true;

			LogUtil.d(TAG, " -- last play time : "+mSeekTime);
			// The seek goes out as the same broadcast the receiver handles, so it takes the live
			// or on-demand seek path there; mSeekTime is zeroed so this happens only once.
			if (mSeekTime > 0) {
				Intent intent = new Intent("com.belnelia.video.seek");
				intent.putExtra("seekTime", mSeekTime);
				intent.setPackage(BaseApplication.getContext().getPackageName());
				sendBroadcast(intent);
				mSeekTime = 0;
			}
		}
	}

	private void showLoadingHint() {
		// Skipped while a note such as error or finished is up, so the note is not covered.
		// Otherwise it also clears isBufferReady and restarts speedRunnable with a first delay of
		// 1 s or 2 s.
		if (mVideoNoteBg.getVisibility() != View.VISIBLE) {
			if (mPlate.getVisibility() == View.VISIBLE) {
				mPlate.hide();
			}
			if (mVerticalBarLayer.getVisibility() == View.GONE) {
				mVerticalBarLayer.setVisibility(View.VISIBLE);// 显示垂直加载进度条
			}
			Animation animation = AnimationUtils.loadAnimation(this,R.anim.loading);
			mLoadingImage.startAnimation(animation);
			isBufferReady = false;
			mHandler.removeCallbacks(speedRunnable);
			long curSpeed = PlayerManager.getInstance().getCurSpeed();
			if (curSpeed > 0) {
				mCurSpeedText.setText((curSpeed/1024)+"KB/s");
				mHandler.postDelayed(speedRunnable, 1000);
			} else {
				curSpeedSize = CommonUtil.getNetDataFromDev();
				mHandler.postDelayed(speedRunnable, 2000);
			}
		}
	}

	@Override
	public void onVideoSizeChange(int width, int height) {
		LogUtil.d(TAG, "video width : "+width+"; height : "+height+"; screen width : "+mSurfaceViewWidth+"; height : "+mSurfaceViewHeight);
		// Live video keeps the full surface. On-demand video is fitted to the screen height and
		// centred: a 1920x1080 screen and 640x480 video give a width of 1440 and side margins of
		// 240.
		if (mChannelId > 0) {

		} else {
			if (width != 0 && height != 0) {
				int w = mSurfaceViewHeight * width / height;
				final int margin = (mSurfaceViewWidth - w) / 2;
				LogUtil.d(TAG, "margin:" + margin);
				// The layout change goes through mHandler so it happens on the main thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
						lp.setMargins(margin, 0, margin, 0);
						mSurfaceView.setLayoutParams(lp);
					}
				});
			} else {
				LogUtil.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
			}
		}
	}


	/**
     * 时间显示
     */
    private String stringForTime(int totalSeconds) {
        // Hours appear only when non-zero: 3725 gives "1:02:05" and 125 gives "02:05".
        int s = totalSeconds % 60;
        int m = totalSeconds / 60 % 60;
        int h = totalSeconds / 3600;
        StringBuilder mFormatBuilder = new StringBuilder();
        Formatter mFormatter = new Formatter(mFormatBuilder,Locale.getDefault());
        mFormatBuilder.setLength(0);
        return h > 0 ? mFormatter.format("%d:%02d:%02d", h, m, s).toString() :mFormatter.format("%02d:%02d", m, s).toString();
    }

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		LogUtil.d(TAG, " surfaceCreated");
		// A new surface starts playback of mPlayUrl again through convertUrl; with an empty URL it
		// returns, and the live lookup fills the URL in later.
		isPlayComplete = false;
		mHolder = holder;
		PlayerManager.getInstance().setDisplay(holder);
		convertUrl();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing mHolder keeps the posted live lookup from starting playback without a surface.
		mHolder = null;
		PlayerManager.getInstance().setDisplay(null);
	}

	private void convertUrl() {
		// An empty URL does nothing here; live channels get their URL from initPlayerData.
		if (TextUtils.isEmpty(mPlayUrl)) {
			LogUtil.d(TAG, " play url is null, return ");
		} else {
			Uri uri = Uri.parse(mPlayUrl);
			String tinyurl = uri.getQueryParameter(TINY_URL);
			String m3u8formhttp = uri.getQueryParameter(M3U8FORMHTTP);

			// tinyurl=true means the URL must be resolved over HTTP first; adding
			// getm3u8formhttp=true sends the result to handleBaiduYunUrl instead of playing it
			// directly.
			if (!TextUtils.isEmpty(tinyurl) && tinyurl.equals("true")) {
				Business business = Business.KEY_NULL;
				if (!TextUtils.isEmpty(m3u8formhttp) && m3u8formhttp.equals("true")) {
					business = Business.KEY_BAIDUYUNPAN;
				}
				getLongUrl(mPlayUrl, business);
			} else {
				gotoPlay(mPlayUrl);
			}

			// The speed label restarts after each play request.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mHandler.removeCallbacks(speedRunnable);
					long curSpeed = PlayerManager.getInstance().getCurSpeed();
					if (curSpeed > 0) {
						mCurSpeedText.setText((curSpeed / 1024) + "KB/s");
						mHandler.postDelayed(speedRunnable, 1000);
					} else {
						curSpeedSize = CommonUtil.getNetDataFromDev();
						mHandler.postDelayed(speedRunnable, 2000);
					}
				}
			});
		}
	}

	private void getLongUrl(final String url, final Business business) {
		if (!TextUtils.isEmpty(url)) {
			LogUtil.d(TAG, " getLongUrl requestUrl : "+url);
			// GET on the short URL. Success expects JSON whose ret is "0" and whose result holds
			// the target; any other response, a parse failure or a network error is only logged.
			UseCaseHandler.getInstance().execute(new HttpRequest(), new HttpRequest.RequestValues(HttpMethod.GET, url, null),
					new UseCaseDefaultCallback<HttpRequest.ResponseValue>() {
						@Override
						public void onSuccess(HttpRequest.ResponseValue response) {
							LogUtil.d(TAG, " onResponse : " + response);
							try {
								LongUrlInfo paramInfo = JsonUtil.getInstance().fromJson(response.toString(), LongUrlInfo.class);
								if (paramInfo != null && paramInfo.getRet().equals("0")) {
									String result = paramInfo.getResult();
									switch (business) {
										case KEY_NULL:
											gotoPlay(result);
											break;
										case KEY_BAIDUYUNPAN:
											handleBaiduYunUrl(result);
											break;
										default:
											break;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onError(Exception error) {
							LogUtil.d(TAG, " onError : " + error.getMessage());
						}
					});
		}
	}

	/**
	 * Chooses what getLongUrl does with the resolved value: play it, or hand it to
	 * handleBaiduYunUrl.
	 */
	public static enum Business {
		KEY_NULL,
		KEY_BAIDUYUNPAN
	}

	/**
	 * Base64-decodes the resolved value, parses it into the BaiduYunPan bean, re-serializes it and
	 * passes the JSON to notifyServer. Parse errors are only logged.
	 */
	private void handleBaiduYunUrl(String result) {
		LogUtil.d(TAG, "handleBaiduYunUrl " + result);
		if (!TextUtils.isEmpty(result)) {
			String fromBase64 = CommonUtil.getFromBase64(result);
			LogUtil.d(TAG, "fromBase64 " + fromBase64);
			try {
				BaiduYunPan baiduYunPan = JsonUtil.getInstance().fromJson(fromBase64, BaiduYunPan.class);
				if (baiduYunPan != null) {
					String json = JsonUtil.getInstance().toJson(baiduYunPan);
					notifyServer(json);
				}
			} catch (Exception e) {
				LogUtil.d(TAG, e.getMessage());
			}
		}
	}

	/**
	 * The broadcast carries the JSON and has this app's package set, so only receivers inside the
	 * app get it.
	 */
	private void notifyServer(String baiduYunPan) {
		try {
			LogUtil.d(TAG, "notifyServer");
			Intent intent = new Intent();
			intent.setAction("com.belnelia.tvliveremote.WebServer.ACTION.URL");
			intent.putExtra("com.belnelia.tvliveremote.WebServer.EXTRA.URL", baiduYunPan);
			intent.setPackage(getPackageName());
			BaseApplication.getContext().sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every start arms the 20 s timeout and restarts per-second speed sampling from zero. Worker
	 * threads may call it, because the Handler queues the work on the main looper.
	 */
	private void gotoPlay(String playUrl) {
		PlayerManager.getInstance().start(playUrl);
		mHandler.removeCallbacks(playRunnable);
		mHandler.postDelayed(playRunnable, PLAYER_TIMEOUT);
		totalSpeed = 0;
		mHandler.removeCallbacks(speedSampleRunnable);
		mHandler.post(speedSampleRunnable);
	}

	private void changePlayerCodec() {
		// On-demand recovery: hardware decoding falls back to smart, and smart or soft falls back
		// to hardware, after a 2 s notice; switchPlayer carries over the current progress.
		int playerType = PlayerManager.getInstance().getPlayerType();
		if (playerType == PlayerManager.TYPE_HARD) { // 硬解转智能
			ToastUtil.showToastMsg("即将为你自动切换为智能解码...");
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					switchPlayer(PlayerManager.TYPE_SMART, mProgressLayer.getProgress());
				}
			}, 2000);

		} else if (playerType == PlayerManager.TYPE_SMART || playerType == PlayerManager.TYPE_SOFT) { // 软/智能转硬解
			ToastUtil.showToastMsg("即将为你自动切换为硬解码...");
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					switchPlayer(PlayerManager.TYPE_HARD, mProgressLayer.getProgress());
				}
			}, 2000);
		}
	}

	/*********************************************************************
	/***********************多码率处理*************************************
	**********************************************************************/
	private void changeMediaStream() {
		// Restarts live playback on stream mCurStreamIndex from a worker thread. Progress is
		// stored in mSeekTime so playSuccess seeks back to it once the new stream starts, and the
		// toast shows the index 1-based.
		mVideoNoteBg.setVisibility(View.GONE);
		ToastUtil.showToastMsg("正在为你切换为播放源"+(mCurStreamIndex+1)+"...");
		new Thread() {
			@Override
			public void run() {
				int groupId = LiveManager.getInstance().getGroupIdByChannelId(mChannelId);
				// The offset is measured from the program start, not the current progress; the
				// position is restored afterwards through mSeekTime.
				String playUrl = LiveManager.getInstance().getPlayUrl(groupId, mChannelId, mCurStreamIndex, (int)(mStartTime - System.currentTimeMillis() / 1000));
				LogUtil.d(TAG, " change steam["+mCurStreamIndex+"] play url : "+playUrl);
				isBufferReady = true;
				mSeekTime = mProgressLayer.getProgress();
				PlayerManager.getInstance().stop();
				gotoPlay(playUrl);
			}
		}.start();
	}

	/**
	 * Menu rows: row 0 shows the decoder with the current decoder name, row 1 the stream with the
	 * 1-based current source. setCurModel and setCurStream must be called before
	 * notifyDataSetChanged, as the menu key handler does.
	 */
	class MenuListAdapter extends BaseAdapter {
		private String curModelTxt = "";
		private int curStreamIndex = 0;
		public void setCurModel(String model) {
			curModelTxt = model;
		}

		public void setCurStream(int streamIndex) {
			curStreamIndex = streamIndex;
		}

		@Override
		public int getCount() {
			return mChannelId > 0 ? 2 : 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(VideoActivity.this).inflate(R.layout.item_menu_list, null);
			}
			TextView title = (TextView) convertView.findViewById(R.id.player_model_title);
			TextView curModel = (TextView) convertView.findViewById(R.id.player_cur_model);
			curModel.setVisibility(View.GONE);
			TextView curStream = (TextView) convertView.findViewById(R.id.player_cur_stream);
			curStream.setVisibility(View.GONE);

			if (position == 0) {
				title.setText("解码方式");
				curModel.setText(curModelTxt);
				curModel.setVisibility(View.VISIBLE);
			} else {
				title.setText("播放源");
				curStream.setText("源"+(curStreamIndex+1));
				curStream.setVisibility(View.VISIBLE);
			}

			return convertView;
		}
	}

	/**
	 * Shows modelList in order; the order matters because getModelType maps positions 0, 1 and 2
	 * to smart, hard and soft.
	 */
	class ModelAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return modelList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(VideoActivity.this).inflate(R.layout.item_model_list, null);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.player_model);
			textView.setText(modelList.get(position));

			return convertView;
		}
	}

	private void initPlayerMenu() {
		// Selecting a menu row refills modelList with the decoders or with one entry per live
		// stream. Clicking a choice applies it: a decoder through switchPlayer, a stream through
		// changeMediaStream when it differs from the current one.
		mMenuLayout = (RelativeLayout) findViewById(R.id.player_menu);
		mMenuLayout.setVisibility(View.GONE);
		mMenuList = (ListView) findViewById(R.id.menu_list);
		mMenuList.setAdapter(mListAdapter);
		mMenuList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mMenuSelection = position;
				if (position == 0) {
					modelList.clear();
					modelList.add("智能解码");
					modelList.add("硬解码");
					modelList.add("软解码");
					mModelAdapter.notifyDataSetChanged();
				} else if (position == 1) {
					modelList.clear();
					int size = LiveManager.getInstance().getStreamSizeByChannelId(mChannelId);
					for (int i = 0; i < size; i++) {
						modelList.add("源"+(i+1));
					}
					mModelAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		mModelList = (ListView) findViewById(R.id.model_list);
		mModelList.setAdapter(mModelAdapter);
		mModelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mMenuSelection == 0) {
					switchPlayer(getModelType(modelList.get(position)), mProgressLayer.getProgress());
				} else if (mMenuSelection == 1) {
					if (mCurStreamIndex != position) {
						mMenuLayout.setVisibility(View.GONE);
						mCurStreamIndex = position;
						changeMediaStream();
					}
				}
			}
		});
	}

	private GridView mSeqNumGrid;
	private GridView mHotGrid;

	private int getModelType(String model) {
		// Matches by position in modelList and returns 0 when no entry matches or the list is
		// shorter; switchPlayer compares that 0 like any other type.
		int type = 0;
		try {
			if (modelList.get(0).equals(model)) {
				type = PlayerManager.TYPE_SMART;
			} else if (modelList.get(1).equals(model)) {
				type = PlayerManager.TYPE_HARD;
			} else if (modelList.get(2).equals(model)) {
				type = PlayerManager.TYPE_SOFT;
			}
		} catch (Exception e) {

		}
		return type;
	}


	private void switchPlayer(int type, int time) {
		mMenuLayout.setVisibility(View.GONE);

		// The request is compared with the stored playerType preference, which defaults to the
		// current type; the same type does nothing.
		int playerType = SPUtil.getInt("playerType", PlayerManager.getInstance().getPlayerType());
		LogUtil.d(TAG, " play type : "+type+"; last type : "+playerType);

		if (type != playerType) {
			// If PlayerManager accepts the change, the screen restarts through
			// TransitionNullActivity with the current extras and the given position as seekTime,
			// so the new instance resumes where this one stopped.
			boolean changeSueccess = PlayerManager.getInstance().changeSoftPlayer(type);
			if (changeSueccess) {
				Intent intent = new Intent();
				intent.setClass(VideoActivity.this, TransitionNullActivity.class);
				intent.putExtra("url", mPlayUrl);
				intent.putExtra("title", mTitle);
				intent.putExtra("videoName", mVideoName);
				intent.putExtra("seekTime", time);
				intent.putExtra("channelId", mChannelId);
				intent.putExtra("startTime", mStartTime);
				intent.putExtra("endTime", mEndTime);
				intent.putExtra("assetId", mAssetId);
				intent.putExtra("reStart", reStartPortal);
				intent.putExtra("provider", mProvider);
				intent.putExtra("fromType", mFromType);
				intent.putExtra("fromID", mFromID);

				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		}
	}


	private SeqNumAdapter mSeqNumAdapter;
	/**
	 * Page width of the default episode layout; a SeqNumAdapter with this count uses small items
	 * and episode labels, and any other count (5) uses the big layout.
	 */
	private static final int DEFAULT_SEQ_GRID_COLUMNS = 10;
	private RelativeLayout mSeqNumLayout;
	private RelativeLayout mSeqNumHintLayout;
	private TextView mSeqNumHintText;
	private HorizontalScrollView mScrollView;
	private HorizontalScrollView mSeqScrollView;

	/**
	 * Single-row strip of episodes. mColumns is the page width used for scrolling and hints, not
	 * the grid's column count, which refreshProgram sets to the list size.
	 */
	class SeqNumAdapter extends BaseAdapter {
		private int mColumns = 0;

		public SeqNumAdapter(int columns) {
			mColumns = columns;
		}

		public int getColumns() {
			return mColumns;
		}

		@Override
		public int getCount() {
			return subProgramList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				if (mColumns == DEFAULT_SEQ_GRID_COLUMNS) {
					convertView = LayoutInflater.from(VideoActivity.this).inflate(R.layout.item_player_seqnum_grid, null);
				} else {
					convertView = LayoutInflater.from(VideoActivity.this).inflate(R.layout.item_player_seqnum_grid_big, null);
				}
			}

			ImageView icon = (ImageView) convertView.findViewById(R.id.seq_hint_icon);
			TextView textView = (TextView) convertView.findViewById(R.id.spc_num);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.player_seq_num_text_size));
			// The label is a play label for a seqNum of "0", a highlighted now-playing label for
			// the episode whose start and end equal mStartTime and mEndTime, and the number
			// otherwise. The icon marks episodes that have not started yet.
			try {
				String seqNum = subProgramList.get(position).getSeqNum();
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				long start = simpleDateFormat.parse(subProgramList.get(position).getBeginTime()).getTime() / 1000;
				long end = simpleDateFormat.parse(subProgramList.get(position).getEndTime()).getTime() / 1000;

				if ("0".equals(seqNum)) {
					textView.setText("播放");
				} else if (start == mStartTime && end == mEndTime) {
					if (mColumns == DEFAULT_SEQ_GRID_COLUMNS) {
						textView.setText("正在播放 第" + seqNum + "集");
					} else {
						textView.setText("正在播放 " + seqNum);
					}
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.player_cur_seq_num_text_size));
				} else {
					textView.setText(seqNum);
				}
				if ((System.currentTimeMillis() / 1000) > start) {
					icon.setVisibility(View.GONE);
				} else {
					icon.setVisibility(View.VISIBLE);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}

	private HotVideoAdapter mHotVideoAdapter;

	/**
	 * Related titles, each with its image loaded by Glide and its name.
	 */
	class HotVideoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return programListInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(VideoActivity.this).inflate(R.layout.item_hot_grid, null);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.video_title);
            ImageView image = (ImageView) convertView.findViewById(R.id.image);
            Glide.with(VideoActivity.this).load(programListInfos.get(position).getImgHBig()).into(image);
			textView.setText(programListInfos.get(position).getName());
			return convertView;
		}
	}

	private void initPlayerSeqNum() {
		// Wires the episode strip and the related-titles grid; both stay hidden inside
		// mSeqNumLayout until the down key opens it.
		mSeqNumLayout = (RelativeLayout) findViewById(R.id.player_seq_num);
		mSeqNumLayout.setVisibility(View.GONE);
		mSeqScrollView = (HorizontalScrollView) findViewById(R.id.seq_grid_container);

		mSeqNumGrid = (GridView) findViewById(R.id.seq_num_grid);
		mSeqNumGrid.setVisibility(View.VISIBLE);

		mSeqNumGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				try {
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// The click uses the grid's selected position rather than the clicked index.
					// Only episodes that have already begun can be played; the others get a toast
					// with their start time.
					long startTime = simpleDateFormat.parse(subProgramList.get(mSeqNumGrid.getSelectedItemPosition()).getBeginTime()).getTime();
					if (System.currentTimeMillis() > startTime) {
						// mTitle is stored encrypted so the usual decrypt path can display it.
						mTitle = DESCoder.getInstance().ebotongEncrypto(subProgramList.get(mSeqNumGrid.getSelectedItemPosition()).getEventName());
						mStartTime = startTime / 1000;
						mEndTime = simpleDateFormat.parse(subProgramList.get(mSeqNumGrid.getSelectedItemPosition()).getEndTime()).getTime() / 1000;
						mChannelId = Integer.parseInt(subProgramList.get(mSeqNumGrid.getSelectedItemPosition()).getChannelCode());
						PlayerManager.getInstance().stop();
						mHandler.removeCallbacks(backRunnable);
						isKillThreadFlag = true;
						resetProgress();
						// The URL is cleared so initPlayerData builds the live URL for the new
						// times and channel.
						mPlayUrl = null;
						mSeqNumLayout.setVisibility(View.GONE);
						if (PlayerManager.getInstance().getBitRate() > 0) {
							mTitleText.setText(DESCoder.getInstance().ebotongDecrypto(mTitle) + " / 码率：" + PlayerManager.getInstance().getBitRate() + "Kbps");
						} else {
							mTitleText.setText(DESCoder.getInstance().ebotongDecrypto(mTitle));
						}
						if (mVideoNoteBg.getVisibility() == View.VISIBLE) {
							mVideoNoteBg.setVisibility(View.GONE);
						}
						showLoadingHint();
						// initPlayerData restarts the ticker and requests the new live URL, and
						// notifyDataSetChanged moves the now-playing highlight.
						initPlayerData();
						mSeqNumAdapter.notifyDataSetChanged();
					} else {
						ToastUtil.showToastMsg("节目开始播放时间为\"" + subProgramList.get(mSeqNumGrid.getSelectedItemPosition()).getBeginTime() +"\"");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		mSeqNumGrid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// With focus, the first cell or no selection gets the focus drawable and any
					// other cell gets the grid selector.
					if (mSeqNumGrid.getSelectedItemPosition() != AdapterView.INVALID_POSITION && mSeqNumGrid.getSelectedItemPosition() != 0) {
						mSeqNumGrid.setSelector(R.drawable.hot_grid_selector);
					} else {
						mSeqNumGrid.setSelector(R.drawable.focus_new);
					}
				} else {
					mSeqNumGrid.setSelector(R.drawable.hot_grid_selector);
				}
			}
		});

		mSeqNumHintLayout = (RelativeLayout) findViewById(R.id.seq_num_hint);
		mSeqNumHintLayout.setVisibility(View.VISIBLE);
		mSeqNumHintText = (TextView) findViewById(R.id.seq_num);

		mScrollView = (HorizontalScrollView) findViewById(R.id.grid_view_container);

		mHotGrid = (GridView) findViewById(R.id.player_hot_grid);
		mHotGrid.setVisibility(View.GONE);
		// Opening a related title hands off to its detail page and closes the player.
		mHotGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				Intent intent = new Intent();
				intent.setClass(VideoActivity.this, VideoDetailActivity.class);
				LogUtil.d(TAG, " assetId : "+programListInfos.get(i).getId());
				intent.putExtra(VideoDetailActivity.KEY_ID, programListInfos.get(i).getId());
				startActivity(intent);
				finish();
			}
		});

		mHotGrid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (mHotGrid.getSelectedItemPosition() != AdapterView.INVALID_POSITION && mHotGrid.getSelectedItemPosition() != 0) {
						mHotGrid.setSelector(R.drawable.hot_grid_selector);
					} else {
						mHotGrid.setSelector(R.drawable.focus_new);
					}
				} else {
					mHotGrid.setSelector(R.drawable.hot_grid_selector);
				}
			}
		});
	}

	@Override
	protected void onPause() {
        // Reports page end and one viewing statistic, each with the time since onResume: live
        // program not yet ended when opened, ended live program, or on-demand.
        LogUtil.d(TAG, " onPause");
        super.onPause();

		MobclickAgent.onPageEnd(TAG);

		StatisticsUtil.reportPageEnd(BaseApplication.getContext(), TAG);

		String videoName = "";
		if(!TextUtils.isEmpty(mTitle)) {
			videoName = DESCoder.getInstance().ebotongDecrypto(mTitle);
		} else if(!TextUtils.isEmpty(mVideoName)) {
			videoName = Uri.decode(mVideoName);
		}

		if (mChannelId != 0) {
        	if (mCurrTime < mEndTime) {
				StatisticsUtil.reportVideioLive(this, mChannelId + "", mPlayUrl, videoName, mProvider, SystemClock.uptimeMillis() - startTime);
			} else {
				StatisticsUtil.reportExitProgram(this, videoName, mAssetId, mChannelId+"", SystemClock.uptimeMillis() - startTime);
			}
		} else {
			StatisticsUtil.reportVideioOther(this, null, mPlayUrl, videoName, mProvider, SystemClock.uptimeMillis() - startTime);
		}

		// Setting isPause lets initPlayerData resume playback on return.
		PlayerManager.getInstance().pause();
		isPause = true;
		// Registered again by onResume, so each control broadcast is handled once.
		unRegisterBroadcast();

		// The ticker stays stopped until initPlayerData posts a new one.
		mHandler.removeCallbacks(backRunnable);
        isKillThreadFlag = true;
	    if (mVideoNoteBg.getVisibility() == View.VISIBLE) {
			mVideoNoteBg.setVisibility(View.GONE);
		}
	}


    @Override
    protected void onStop() {
    	super.onStop();
        LogUtil.d(TAG, "onStop");

        EventBus.getDefault().unregister(this);

        // For one distribution channel, identified by manifest metadata, the whole process is
        // ended when the player stops.
        if ("yaha".equals(PackageUtil.getAppMetaData("UMENG_CHANNEL"))) { // yaha 渠道版本
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * An image cast request ends video playback and closes this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDlnaEvent(DlnaEvent event) {
        if (event.type == DlnaEvent.DlnaType.TYPE_IMAGE) {
        	PlayerManager.getInstance().stop();
            finish();
        }
    }

    @Override
	protected void onDestroy() {
        LogUtil.d(TAG, "-- onDestroy");
        isKillThreadFlag = true;
        if (mVideoNoteBg.getVisibility() == View.VISIBLE) {
			mVideoNoteBg.setVisibility(View.GONE);
		}
	    // Removes every delayed or self-reposting runnable so none runs after destroy; the ticker
	    // is stopped by the flag set above.
	    mHandler.removeCallbacks(playRunnable);
        mHandler.removeCallbacks(loadingRunnable);
        mHandler.removeCallbacks(speedRunnable);
        mHandler.removeCallbacks(speedSampleRunnable);
        mHandler.removeCallbacks(showRunable);
		super.onDestroy();
	}

	private void registerBroadcast() {
    	// Five actions are registered, and the receiver also requires the intent's package to be
    	// this app.
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("com.belnelia.video.stop");
    	filter.addAction("com.belnelia.video.pause");
    	filter.addAction("com.belnelia.video.resume");
    	filter.addAction("com.belnelia.video.seek");
    	filter.addAction(ACTION_URL);
		registerReceiver(mReceiver, filter);
    }

	private void unRegisterBroadcast() {
		unregisterReceiver(mReceiver);
	}

	private void seekBarTimeShow() {
		// Any pending hide is replaced, so the bar hides 8 s after the last call.
		mHandler.removeCallbacks(showRunable);
		mHandler.postDelayed(showRunable, 8000);
	}

	@Override
	public void refreshDeviceInfo(DeviceInfo deviceInfo) {

	}

	@Override
	public void refreshLinkcode(LinkCodeInfo linkCodeInfo) {

	}

	@Override
	public void refreshProgram(ProgramInfo programInfo) {
		// A first episode numbered "0" marks a related-titles program: the strip is shortened and
		// filled through getProgramList. Otherwise episodes are shown, with the big 5-per-page
		// layout when numbers are longer than 3 characters and 10 per page otherwise.
		if(programInfo.getSubs() != null) {
			subProgramList = programInfo.getSubs();
			if(subProgramList.size() > 0) {
				if ("0".equals(subProgramList.get(0).getSeqNum()) ) { //是否更多热播
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSeqNumLayout.getLayoutParams();
					params.height = 307;
					mSeqNumLayout.setLayoutParams(params);
					mSeqNumGrid.setVisibility(View.GONE);
					mSeqNumHintLayout.setVisibility(View.GONE);
					mHotGrid.setVisibility(View.VISIBLE);
					mPresenter.getProgramList(programInfo.getId());
				} else {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSeqNumLayout.getLayoutParams();
					layoutParams.height= (int) getResources().getDimension(R.dimen.player_seq_num_layout_height);
					mSeqNumLayout.setLayoutParams(layoutParams);
					mHotGrid.setVisibility(View.GONE);
					mSeqNumGrid.setVisibility(View.VISIBLE);

					if (subProgramList.get(0).getSeqNum().length() > 3) {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSeqScrollView.getLayoutParams();
						params.width = (int) getResources().getDimension(R.dimen.player_seq_num_grid_big_layout_width);
						params.setMargins((int) getResources().getDimension(R.dimen.player_seq_num_grid_big_margin_left),
								(int) getResources().getDimension(R.dimen.player_seq_num_grid_margin_top), 0, 0);
						mSeqScrollView.setLayoutParams(params);

						int itemWidth = (int) getResources().getDimension(R.dimen.player_item_big_seq_num_layout_width);
						// The grid is a single row as wide as all items together, scrolled by the
						// surrounding HorizontalScrollView: 30 items of 100 px give 3000 px.
						LinearLayout.LayoutParams seqParams = new LinearLayout.LayoutParams(itemWidth * subProgramList.size(), LinearLayout.LayoutParams.WRAP_CONTENT);

						mSeqNumGrid.setLayoutParams(seqParams);
						mSeqNumGrid.setNumColumns(subProgramList.size());

						mSeqNumAdapter = new SeqNumAdapter(5);
						mSeqNumGrid.setAdapter(mSeqNumAdapter);

						RelativeLayout.LayoutParams hintParams = (RelativeLayout.LayoutParams) mSeqNumHintLayout.getLayoutParams();
						hintParams.width = (int) getResources().getDimension(R.dimen.player_item_big_seq_num_layout_width);
						hintParams.setMargins((int) getResources().getDimension(R.dimen.player_seq_num_hint_big_margin_left),
								(int) getResources().getDimension(R.dimen.player_seq_num_grid_margin_top), 0, 0);
						mSeqNumHintLayout.setLayoutParams(hintParams);

						RelativeLayout.LayoutParams seqNumParams = (RelativeLayout.LayoutParams) mSeqNumHintText.getLayoutParams();
						seqNumParams.width = (int) getResources().getDimension(R.dimen.player_item_big_seq_num_layout_width);
						mSeqNumHintText.setLayoutParams(seqNumParams);
					} else {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSeqScrollView.getLayoutParams();
						params.width = (int) getResources().getDimension(R.dimen.player_seq_num_grid_layout_width);
						params.setMargins((int) getResources().getDimension(R.dimen.player_seq_num_grid_margin_left),
								(int) getResources().getDimension(R.dimen.player_seq_num_grid_margin_top), 0, 0);
						mSeqScrollView.setLayoutParams(params);

						int itemWidth = (int) getResources().getDimension(R.dimen.player_item_seq_num_layout_width);
						LinearLayout.LayoutParams seqParams = new LinearLayout.LayoutParams(itemWidth * subProgramList.size(), LinearLayout.LayoutParams.WRAP_CONTENT);

						mSeqNumGrid.setLayoutParams(seqParams);
						mSeqNumGrid.setNumColumns(subProgramList.size());

						mSeqNumAdapter = new SeqNumAdapter(DEFAULT_SEQ_GRID_COLUMNS);
						mSeqNumGrid.setAdapter(mSeqNumAdapter);

						RelativeLayout.LayoutParams hintParams = (RelativeLayout.LayoutParams) mSeqNumHintLayout.getLayoutParams();
						hintParams.width = (int) getResources().getDimension(R.dimen.player_item_seq_num_layout_width);
						hintParams.setMargins((int) getResources().getDimension(R.dimen.player_seq_num_hint_margin_left),
								(int) getResources().getDimension(R.dimen.player_seq_num_grid_margin_top), 0, 0);
						mSeqNumHintLayout.setLayoutParams(hintParams);

						RelativeLayout.LayoutParams seqNumParams = (RelativeLayout.LayoutParams) mSeqNumHintText.getLayoutParams();
						seqNumParams.width = (int) getResources().getDimension(R.dimen.player_item_seq_num_layout_width);
						mSeqNumHintText.setLayoutParams(seqNumParams);
					}



					// When the list is longer than one page, the hint shows the first item of the
					// next page, at index 10 or 5.
					int gridCount = mSeqNumAdapter.getColumns();
					if (subProgramList.size() > gridCount) {
						mSeqNumHintLayout.setVisibility(View.VISIBLE);
						mSeqNumHintText.setText(subProgramList.get(gridCount).getSeqNum());
					}
				}
			}
		}
	}

	@Override
	public void reFreshProgramList(List<ProgramListInfo> programList) {
		// A null list keeps the old one; otherwise the grid becomes one row holding every title.
		if (programList != null) {
			programListInfos = programList;
			int itemWidth = (int) getResources().getDimension(R.dimen.detail_hot_item_layout_width);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth * programList.size(), LinearLayout.LayoutParams.WRAP_CONTENT);
			mHotGrid.setLayoutParams(params);
			mHotGrid.setNumColumns(programList.size());
			mHotVideoAdapter = new HotVideoAdapter();
			mHotGrid.setAdapter(mHotVideoAdapter);
		}
	}

    @Override
    public void setPresenter(ProgramContract.Presenter presenter) {
        // Stores the presenter that onResume and refreshProgram call.
        mPresenter = presenter;
    }
}
