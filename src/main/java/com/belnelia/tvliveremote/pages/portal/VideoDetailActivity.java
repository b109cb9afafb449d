/*
 * Shows the details of one video asset and lets the user start it in one of the apps that offer
 * it. onCreate binds the views and builds a TVLivePresenter. mPresenter is assigned only in
 * setPresenter, so it must be set before onResume asks it for the asset named by the KEY_ID extra.
 * refreshAssetInfo fills the poster, score and text fields and requests the asset's sources;
 * refreshAssetSrcInfo then swaps in the list that the grid adapter reads. A click on a grid tile
 * either runs that source's command or opens an install dialog, and network events received
 * between onStart and onStop reload the device info.
 */
package com.belnelia.tvliveremote.pages.portal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belnelia.BaseApplication;
import com.belnelia.UseCaseHandler;
import com.belnelia.base.util.AmUtils;
import com.belnelia.base.util.LogUtil;
import com.belnelia.base.util.PackageUtil;
import com.belnelia.base.util.SPUtil;
import com.belnelia.nmagent.bean.nms.response.MarqueesInfo;
import com.belnelia.tvliveremote.R;
import com.belnelia.tvliveremote.bean.portal.response.LinkCodeInfo;
import com.belnelia.tvliveremote.pages.event.NetworkEvent;
import com.belnelia.tvliveremote.pages.portal.model.AssetInfo;
import com.belnelia.tvliveremote.pages.portal.model.AssetPosterInfo;
import com.belnelia.tvliveremote.pages.portal.model.AssetSrcInfo;
import com.belnelia.tvliveremote.pages.portal.model.BindedDevcieInfo;
import com.belnelia.tvliveremote.pages.portal.model.DeviceInfo;
import com.belnelia.tvliveremote.pages.portal.model.SrcData;
import com.belnelia.tvliveremote.pages.portal.model.VideoInfo;
import com.belnelia.tvliveremote.pages.portal.usecase.GetAssetInfo;
import com.belnelia.tvliveremote.pages.portal.usecase.GetAssetSrcInfo;
import com.belnelia.tvliveremote.pages.portal.usecase.GetBindedDeviceList;
import com.belnelia.tvliveremote.pages.portal.usecase.GetDeviceInfo;
import com.belnelia.tvliveremote.pages.portal.usecase.GetLinkcode;
import com.belnelia.tvliveremote.pages.portal.usecase.GetMarquees;
import com.belnelia.tvliveremote.pages.portal.usecase.GetQrcode;
import com.belnelia.tvliveremote.pages.portal.usecase.GetVideoList;
import com.belnelia.tvliveremote.pages.portal.usecase.UnBindDevice;
import com.belnelia.tvliveremote.pages.search.SearchFragment;
import com.belnelia.tvliveremote.pages.search.SearchPresenter;
import com.belnelia.tvliveremote.pages.search.usecase.GetSearchPromptInfo;
import com.belnelia.tvliveremote.pages.search.usecase.GetSearchWordsInfo;
import com.belnelia.tvliveremote.utils.StatisticsUtil;
import com.belnelia.tvliveremote.view.MarqueeTextView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoDetailActivity extends FragmentActivity implements TVLiveContract.View,View.OnClickListener {

    /**
     * Intent extra key for the asset id that onResume passes to the presenter each time the
     * activity resumes.
     */
    public static final String KEY_ID = "ASSET_ID";
    /**
     * Serves as both the log tag and the page name sent to the analytics calls in onResume and
     * onPause.
     */
    private static final String TAG = "VideoDetailFragment";
    /**
     * Rough character count of one plot line, used in refreshAssetInfo: a plot longer than 92
     * characters (4 lines) gets its cursor placed at index 46 (2 lines in).
     */
    private static final int EDITTEXT_LINE_LENGTH = 23;
    /**
     * Applied to the grid and reused by the key listener to find the last tile of each row.
     */
    private static final int GRID_COLUMNS_NUM = 4;
    private TVLiveContract.Presenter mPresenter;
    private TextView ipText;
    private TextView wifiText;
    private TextView linkCode;
    private ImageView linkName;
    private Button search;
    private GridView detailGrid;
    private ImageView detailQrCode;
    private ImageView posterImage;
    private MarqueeTextView videoTitle;
    private ImageView scoreIcon;
    private TextView videoScore1;
    private TextView scorePort;
    private TextView videoScore2;
    private TextView videoTime;
    private TextView videoType;
    private TextView videoDirector;
    private TextView videoStar;
    private EditText videoPlot;
    /**
     * The adapter reads the assetSrcInfos field on every call, so replacing that field and
     * notifying the adapter is enough to refresh the grid.
     */
    private GridAdapter gridAdapter = new GridAdapter();
    /**
     * Starts empty so the grid shows no tiles before sources arrive; refreshAssetSrcInfo replaces
     * the reference instead of filling it.
     */
    private List<AssetSrcInfo> assetSrcInfos = new ArrayList<AssetSrcInfo>();
    /**
     * When true, Back opens TVLiveActivity instead of doing the default back handling.
     */
    private boolean isBackLauncher = false;
    private final NetworkEvent.Receiver networkReceiver = new NetworkEvent.Receiver();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_detail);
        wifiText = (TextView) findViewById(R.id.wifi_name);
        ipText = (TextView) findViewById(R.id.ip_name);
        linkCode = (TextView) findViewById(R.id.link_code);
        linkName = (ImageView) findViewById(R.id.link_name);
        search = (Button) findViewById(R.id.search_button);
        search.setOnClickListener(this);


        // Defaults to false when the launching intent carries no such extra.
        isBackLauncher = getIntent().getBooleanExtra("backLauncher",false);
        // Views are looked up before the presenter is built, so any refresh callback that arrives
        // after initData finds its view fields already assigned.
        initDetailView();
        initData();
    }

    private void initData() {
        // The presenter is not stored here; this activity keeps it only through setPresenter.
        new TVLivePresenter(UseCaseHandler.getInstance(), this, new GetQrcode(), new GetLinkcode(),
                new GetDeviceInfo(), new GetBindedDeviceList(), new GetVideoList(), new GetAssetInfo(),
                new GetAssetSrcInfo(), new UnBindDevice(),new GetMarquees());
    }

    private void initDetailView() {
        detailQrCode = (ImageView) findViewById(R.id.detail_code);
        posterImage = (ImageView) findViewById(R.id.poster_image);
        videoTitle = (MarqueeTextView) findViewById(R.id.video_title);
        scoreIcon = (ImageView) findViewById(R.id.score_icon);
        videoScore1 = (TextView) findViewById(R.id.score_txt_1);
        scorePort = (TextView) findViewById(R.id.score_txt_port);
        videoScore2 = (TextView) findViewById(R.id.score_txt_2);
        videoTime = (TextView) findViewById(R.id.video_time);
        videoType = (TextView) findViewById(R.id.video_type);
        videoDirector = (TextView) findViewById(R.id.video_director);
        videoStar = (TextView) findViewById(R.id.video_star);
        videoPlot = (EditText) findViewById(R.id.video_plot);
        detailGrid = (GridView) findViewById(R.id.video_grid);
        detailGrid.setNumColumns(GRID_COLUMNS_NUM);
        detailGrid.setAdapter(gridAdapter);
        detailGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                // The position indexes the list directly, because the adapter's count is exactly
                // assetSrcInfos.size().
                AssetSrcInfo assetSrcInfo = assetSrcInfos.get(position);
                String pkgName = assetSrcInfo.getPkgName();
                SrcData srcData = assetSrcInfo.getData();
                // An installed package has its command turned into a hidden form and run; an empty
                // command or an empty hidden form does nothing.
                if (PackageUtil.getPackageStatus(pkgName)) {
                    if (srcData != null) {
                        String cmd = srcData.getCmd();
                        if (!TextUtils.isEmpty(cmd)) {
                            String hiddenCmd = AmUtils.getHiddenCmd(cmd);
                            LogUtil.d(TAG, " hidden cmd : " + hiddenCmd);
                            if (!TextUtils.isEmpty(hiddenCmd)) {
                                AmUtils.execCmd(BaseApplication.getContext(), hiddenCmd, "#");
                            }
                        }
                    }
                } else {
                    // A missing package opens the install dialog, and its package name and command
                    // are saved under the auto_play_bundle keys for code that reads them later.
                    // The command is saved even when it is null or empty.
                    LogUtil.d(TAG, " [" + assetSrcInfo.getName() + "] is not installed, start to install ?");
                    InstallFragment installFragment = InstallFragment.newInstance(assetSrcInfo);
                    installFragment.show(getSupportFragmentManager(), "com.belnelia.tvliveremote.pages.DIALOG_INSTALL_TAG");
                    if (srcData != null) {
                        String cmd = srcData.getCmd();

                        SPUtil.putString("auto_play_bundle_package", pkgName);
                        SPUtil.putString("auto_play_bundle_cmd", cmd);
                    }
                }
            }

        });

        // Keeps DPAD-right from moving focus out of the grid at the end of a row or at the last
        // tile. Example with 6 tiles: position 3 ((3+1)%4 == 0) and position 5 (the last) consume
        // the key, while positions 1, 2 and 4 let the grid move right.
        detailGrid.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
                    if(detailGrid.getSelectedItemPosition() != 0){
                        if((detailGrid.getSelectedItemPosition()+1)%GRID_COLUMNS_NUM == 0||detailGrid.getSelectedItemPosition() == assetSrcInfos.size()-1){
                            return true;
                        }
                    }else{
                        // Position 0 is never a row end, so it only blocks when it is also the
                        // only tile.
                        if(assetSrcInfos.size() == 1){
                            return true;
                        }
                    }

                    return false;
                }

                // Key-up events and other keys fall through to the grid's default handling.
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // A new search dialog and presenter pair is built on each click; the presenter is given
        // the fragment as its view.
        if(v.getId() == search.getId()){
            SearchFragment searchFragment = SearchFragment.newInstance();
            new SearchPresenter(UseCaseHandler.getInstance(), searchFragment,
                    new GetSearchPromptInfo(), new GetSearchWordsInfo());
            searchFragment.show(getSupportFragmentManager(), "com.belnelia.tvliveremote.pages.DIALOG_SEARCH_TAG");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here is paired with the unregistering in onStop, so network events reach
        // this activity only while it is visible.
        EventBus.getDefault().register(this);
        networkReceiver.register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        StatisticsUtil.reportPageStart(BaseApplication.getContext(), TAG);
        // Runs on every resume, so coming back from a launched app reloads the details and
        // sources. If the extra is absent, null is passed.
        mPresenter.getAssetInfo(getIntent().getStringExtra(KEY_ID));
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG); //终端页面名称来区分页面（与打点逻辑有关）
        StatisticsUtil.reportPageEnd(BaseApplication.getContext(), TAG);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters in the reverse order of onStart.
        networkReceiver.unregister(this);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, so the device-info request can lead straight to view updates.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkEvent(NetworkEvent event) {
        mPresenter.getDeviceInfo();
    }

    @Override
    public void refreshDeviceInfo(DeviceInfo info) {
        // A null result keeps whatever IP and Wi-Fi text was shown before.
        if(info != null) {
            ipText.setText(info.getIpAddr());
            wifiText.setText(info.getWifiName());
        }
    }

    @Override
    public void refreshLinkcode(LinkCodeInfo linkCodeInfo) {
        if(linkCodeInfo != null) {
            // The link-code views become visible only once a code arrives.
            linkCode.setVisibility(View.VISIBLE);
            linkName.setVisibility(View.VISIBLE);
            linkCode.setText("连接码  "+linkCodeInfo.getVerifyCode());
        }
    }

    /**
     * This screen shows no bound devices, video list, video QR code, unbind result or marquee, so
     * those callbacks do nothing.
     */
    @Override
    public void refreshBindedDeviceInfo(List<BindedDevcieInfo> deviceInfos) {

    }

    @Override
    public void refreshVideoInfo(List<VideoInfo> videoInfos) {

    }

    @Override
    public void refreshAssetInfo(AssetInfo assetInfo) {
        if(assetInfo != null){
            // The sources request goes out before the fields are filled; its result comes back
            // through refreshAssetSrcInfo.
            mPresenter.getAssetSrcInfo(assetInfo.getResourceCode());
            // Only the first poster is shown, and only when the list is non-null and non-empty.
            if (assetInfo.getPosterInfo() != null && !assetInfo.getPosterInfo().isEmpty()) {
                Glide.with(this).load(assetInfo.getPosterInfo().get(0).getLocalPath()).into(posterImage);
            }
            Glide.with(this).load(assetInfo.getQrcodeImg()).into(detailQrCode);
            videoTitle.setText(assetInfo.getAssetName());
            String dbScore = assetInfo.getDbScore();
            // The score is split at the dot, so "8.5" puts "8" and "5" in the two score views. "8"
            // sets only the first view, and the second keeps its earlier text. A null score hides
            // the icon and the separator.
            if(dbScore != null) {
                String[] scores = dbScore.split("\\.");
                if(scores != null && scores.length > 0) {
                    videoScore1.setText(scores[0]);
                    scoreIcon.setVisibility(View.VISIBLE);
                    scorePort.setVisibility(View.VISIBLE);
                }
                if(scores != null && scores.length > 1) {
                    videoScore2.setText(scores[1]);
                    scoreIcon.setVisibility(View.VISIBLE);
                    scorePort.setVisibility(View.VISIBLE);
                }
            } else {
                scoreIcon.setVisibility(View.GONE);
                scorePort.setVisibility(View.GONE);
            }

            videoTime.setText(assetInfo.getPublishDate());
            videoType.setText(assetInfo.getAssetTypes());
            videoDirector.setText(assetInfo.getDirector());
            videoStar.setText(assetInfo.getLeadingActor());
            String plot = assetInfo.getSummaryLong();
            videoPlot.setText(plot);

            // With a line length of 23, a plot of 93 or more characters moves the selection to
            // index 46.
            if(plot != null && plot.length() > 4*EDITTEXT_LINE_LENGTH){
                videoPlot.setSelection(2*EDITTEXT_LINE_LENGTH);
            }
        }
    }

    @Override
    public void refreshVideoQrcode(Bitmap qrCode) {

    }

    @Override
    public void refreshAssetSrcInfo(List<AssetSrcInfo> assetSrcInfos) {
        // A null list keeps the current tiles, while an empty list clears the grid.
        if(assetSrcInfos != null) {
            this.assetSrcInfos = assetSrcInfos;
            gridAdapter.notifyDataSetChanged();
            // Focusing the grid and selecting the first tile lets DPAD keys act on the sources
            // right away.
            detailGrid.requestFocus();
            detailGrid.setSelection(0);
        }
    }

    @Override
    public void notifyUnbindSuccess() {

    }

    @Override
    public void refreshMarquees(MarqueesInfo.MarqueeListBean marquee,MarqueesInfo.MarqueeListBean.InfoListBean.FontBean font) {

    }

    @Override
    public void setPresenter(TVLiveContract.Presenter presenter) {
        mPresenter = presenter;
    }



    /**
     * Tiles show only the source logo. getItem and getItemId return placeholders because the click
     * listener reads assetSrcInfos by position.
     */
    class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return assetSrcInfos.size();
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
            // Recycled views are reused, and Glide loads into the same image view each time, so a
            // reused tile gets the logo for its new position.
            if (convertView == null) {
                convertView = LayoutInflater.from(VideoDetailActivity.this).inflate(R.layout.item_detail_grid, null);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
            Glide.with(convertView.getContext()).load(assetSrcInfos.get(position).getLogo()).into(imageView);
            return convertView;
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the Back key-down is intercepted, and only when launched with backLauncher: the
        // activity finishes, starts TVLiveActivity and consumes the event. Otherwise the default
        // handling runs.
        if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            if(isBackLauncher){
                finish();
                Intent intent = new Intent();
                intent.setClass(this, TVLiveActivity.class);
                VideoDetailActivity.this.startActivity(intent);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
