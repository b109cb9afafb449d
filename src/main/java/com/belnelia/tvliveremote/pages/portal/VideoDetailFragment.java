/*
 * Shows one asset in a full-screen dialog: poster, QR code, title, score, credits and plot, with a
 * grid of source logos below. onResume asks the presenter for the asset using the id stored in the
 * arguments. refreshAssetInfo fills the views and then asks for the sources by resource code, and
 * refreshAssetSrcInfo swaps in the list that the grid adapter reads. Clicking a source runs its
 * command if the package is installed; otherwise it opens an install dialog and saves the package
 * and command to shared preferences. setPresenter must be called before onResume, because
 * mPresenter is used there without a null check.
 */
package com.belnelia.tvliveremote.pages.portal;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.belnelia.tvliveremote.pages.BaseDialogFragment;
import com.belnelia.tvliveremote.pages.event.NetworkEvent;
import com.belnelia.tvliveremote.pages.portal.model.AssetInfo;
import com.belnelia.tvliveremote.pages.portal.model.AssetSrcInfo;
import com.belnelia.tvliveremote.pages.portal.model.BindedDevcieInfo;
import com.belnelia.tvliveremote.pages.portal.model.DeviceInfo;
import com.belnelia.tvliveremote.pages.portal.model.SrcData;
import com.belnelia.tvliveremote.pages.portal.model.VideoInfo;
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

public class VideoDetailFragment extends BaseDialogFragment implements TVLiveContract.View, View.OnClickListener {

    /**
     * Argument key under which newInstance stores the asset id that onResume reads back.
     */
    private static final String KEY_ID = "ASSET_ID";
    private static final String TAG = "VideoDetailFragment";

    private Button search;
    private MarqueeTextView videoTitle;
    private ImageView scoreIcon, posterImage, detailQrCode;
    private TextView videoScore1, scorePort, videoScore2, videoTime, videoType, videoDirector, videoStar;
    private EditText videoPlot;
    private GridView detailGrid;
    /**
     * Reads assetSrcInfos through the outer instance on every call, so replacing that list and
     * calling notifyDataSetChanged is enough to refresh the grid.
     */
    private GridAdapter gridAdapter = new GridAdapter();
    private List<AssetSrcInfo> assetSrcInfos = new ArrayList<>();
    /**
     * Used both for the grid's column count and for the right-edge check in the key listener, so
     * both stay in step when it changes.
     */
    private static final int GRID_COLUMNS_NUM = 4;
    /**
     * Assumed characters per plot line. Four lines gives the 92-character threshold, and two lines
     * gives the cursor offset of 46.
     */
    private static final int EDITTEXT_LINE_LENGTH = 23;
    private TextView wifiText, ipText, linkCode;
    private ImageView linkName;
    private LayoutInflater mInflater;
    private TVLiveContract.Presenter mPresenter;
    /**
     * Registered in onStart and unregistered in onStop, so network broadcasts are only handled
     * while the dialog is started.
     */
    private final NetworkEvent.Receiver networkReceiver = new NetworkEvent.Receiver();

    public VideoDetailFragment() {
    }

    public static VideoDetailFragment newInstance(String assetId) {
        Bundle args = new Bundle();
        args.putString(KEY_ID, assetId);
        VideoDetailFragment fragment = new VideoDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen translucent theme with no title bar, so the dialog covers the whole screen.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept so GridAdapter.getView can inflate item views later.
        mInflater = inflater;
        View view = inflater.inflate(R.layout.fragment_detail, container, false);
        wifiText = (TextView) view.findViewById(R.id.wifi_name);
        ipText = (TextView) view.findViewById(R.id.ip_name);
        linkCode = (TextView) view.findViewById(R.id.link_code);
        linkName = (ImageView) view.findViewById(R.id.link_name);
        search = (Button)view.findViewById(R.id.search_button);
        search.setOnClickListener(this);
        initDetailView(view);
        return view;
    }

    private void initDetailView(View view) {
        detailQrCode = (ImageView) view.findViewById(R.id.detail_code);
        posterImage = (ImageView) view.findViewById(R.id.poster_image);
        videoTitle = (MarqueeTextView) view.findViewById(R.id.video_title);
        scoreIcon = (ImageView) view.findViewById(R.id.score_icon);
        videoScore1 = (TextView) view.findViewById(R.id.score_txt_1);
        scorePort = (TextView) view.findViewById(R.id.score_txt_port);
        videoScore2 = (TextView) view.findViewById(R.id.score_txt_2);
        videoTime = (TextView) view.findViewById(R.id.video_time);
        videoType = (TextView) view.findViewById(R.id.video_type);
        videoDirector = (TextView) view.findViewById(R.id.video_director);
        videoStar = (TextView) view.findViewById(R.id.video_star);
        videoPlot = (EditText) view.findViewById(R.id.video_plot);
        detailGrid = (GridView) view.findViewById(R.id.video_grid);
        detailGrid.setNumColumns(GRID_COLUMNS_NUM);
        detailGrid.setAdapter(gridAdapter);
        detailGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes assetSrcInfos directly, matching getCount; the adapter's
                // getItem returns null and cannot be used here.
                AssetSrcInfo assetSrcInfo = assetSrcInfos.get(position);
                String pkgName = assetSrcInfo.getPkgName();
                SrcData srcData = assetSrcInfo.getData();
                boolean isInstalled = PackageUtil.getPackageStatus(pkgName);
                if(isInstalled) {
                    if(srcData != null) {
                        String cmd = srcData.getCmd();
                        if(!TextUtils.isEmpty(cmd)) {
                            // The stored command is transformed first and only executed if the
                            // result is non-empty. A null srcData or an empty command does
                            // nothing.
                            String newCmd = AmUtils.getHiddenCmd(cmd);
                            LogUtil.d(TAG, " hidden cmd : " + newCmd);
                            if(!TextUtils.isEmpty(newCmd)) {
                                AmUtils.execCmd(BaseApplication.getContext(), newCmd, "#");
                            }
                        }
                    }
                } else {
                    // Not installed: the install dialog is shown, and the package and command are
                    // saved under fixed keys for later auto-play. The command is stored even if it
                    // is null or empty.
                    LogUtil.d(TAG, " [" + assetSrcInfo.getName() + "] is not installed, start to install ?");
                    InstallFragment installFragment = InstallFragment.newInstance(assetSrcInfo);
                    installFragment.show(getFragmentManager(), "com.belnelia.tvliveremote.pages.DIALOG_INSTALL_TAG");

                    // save bundle cmd
                    if(srcData != null) {
                        String cmd = srcData.getCmd();
                        SPUtil.putString("auto_play_bundle_package", pkgName);
                        SPUtil.putString("auto_play_bundle_cmd", cmd);
                    }
                }
            }
        });
        detailGrid.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events are examined; every other key or action returns false and
                // keeps default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (detailGrid.getSelectedItemPosition() != 0) {
                            // Returning true consumes DPAD_RIGHT so focus cannot leave the grid at
                            // a row end. With 4 columns, position 3 gives (3+1)%4==0 and is
                            // consumed; the last item of a 6-item list (position 5) is consumed
                            // too. Position 1 returns false, so selection moves right. With
                            // nothing selected, the position is -1, which gives 0%4==0, so the key
                            // is consumed.
                            return (detailGrid.getSelectedItemPosition() + 1) % GRID_COLUMNS_NUM == 0 || detailGrid.getSelectedItemPosition() == assetSrcInfos.size() - 1;
                        }else {
                            // At position 0 the key is consumed only when the grid holds a single
                            // source.
                            return assetSrcInfos.size() == 1;
                        }
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the search button is handled; other clicks are ignored.
        if(v.getId() == search.getId()){
            //搜索
            SearchFragment searchFragment = SearchFragment.newInstance();
            // The search presenter is built with the search fragment as its view, the shared
            // UseCaseHandler and the two search use cases, before the dialog is shown.
            new SearchPresenter(UseCaseHandler.getInstance(), searchFragment, new GetSearchPromptInfo(), new GetSearchWordsInfo());
            searchFragment.show(getFragmentManager(), "com.belnelia.tvliveremote.pages.DIALOG_SEARCH_TAG");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribes for NetworkEvent here; onStop unsubscribes in the reverse order of these two
        // registrations.
        EventBus.getDefault().register(this);
        networkReceiver.register(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        StatisticsUtil.reportPageStart(BaseApplication.getContext(), TAG);
        // The asset is requested on every resume, so the details and sources are reloaded each
        // time the dialog comes back to the foreground.
        mPresenter.getAssetInfo(getArguments().getString(KEY_ID));
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        StatisticsUtil.reportPageEnd(BaseApplication.getContext(), TAG);
    }

    @Override
    public void onStop() {
        super.onStop();
        networkReceiver.unregister(getContext());
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkEvent(NetworkEvent event) {
        // Runs on the main thread. Any network change re-requests device info, which arrives in
        // refreshDeviceInfo.
        mPresenter.getDeviceInfo();
    }

    @Override
    public void refreshDeviceInfo(DeviceInfo info) {
        // A null info leaves the previous IP and Wi-Fi text in place.
        if(info != null) {
            ipText.setText(info.getIpAddr());
            wifiText.setText(info.getWifiName());
        }
    }

    @Override
    public void refreshLinkcode(LinkCodeInfo linkCodeInfo) {
         // The link code views are made visible only when a code arrives; nothing here hides them
         // again.
         if(linkCodeInfo != null){
             linkCode.setVisibility(View.VISIBLE);
             linkName.setVisibility(View.VISIBLE);
             linkCode.setText("连接码  " + linkCodeInfo.getVerifyCode());
         }
    }

    @Override
    public void refreshBindedDeviceInfo(List<BindedDevcieInfo> deviceInfos) {
    }

    @Override
    public void refreshVideoInfo(List<VideoInfo> videoInfos) {
    }

    @Override
    public void refreshAssetInfo(AssetInfo assetInfo) {
        if(assetInfo != null) {
            // Sources are requested by resource code; the result arrives in refreshAssetSrcInfo,
            // which fills the grid.
            mPresenter.getAssetSrcInfo(assetInfo.getResourceCode());
            if (assetInfo.getPosterInfo() != null && !assetInfo.getPosterInfo().isEmpty()) {
                // Only the first poster's local path is loaded, and only when the list is
                // non-empty.
                Glide.with(getContext()).load(assetInfo.getPosterInfo().get(0).getLocalPath()).into(posterImage);
            }
            Glide.with(getContext()).load(assetInfo.getQrcodeImg()).into(detailQrCode);

            videoTitle.setText(assetInfo.getAssetName());

            String dbScore = assetInfo.getDbScore();
            if(dbScore != null) {
                // Splits on the literal dot, so "8.5" shows "8" and "5", while "9" sets only the
                // whole part and leaves videoScore2 unchanged. An empty string splits to one empty
                // element, so the icon still shows.
                String[] scores = dbScore.split("\\.");
                if (scores != null && scores.length > 0) {
                    videoScore1.setText(scores[0]);
                    scoreIcon.setVisibility(View.VISIBLE);
                    scorePort.setVisibility(View.VISIBLE);
                }
                if (scores != null && scores.length > 1) {
                    videoScore2.setText(scores[1]);
                    scoreIcon.setVisibility(View.VISIBLE);
                    scorePort.setVisibility(View.VISIBLE);
                }
            } else {
                // A null score hides the icon and the decimal-point view; the score text views
                // keep their old text.
                scoreIcon.setVisibility(View.GONE);
                scorePort.setVisibility(View.GONE);
            }

            videoTime.setText(assetInfo.getPublishDate());
            videoType.setText(assetInfo.getAssetTypes());
            videoDirector.setText(assetInfo.getDirector());
            videoStar.setText(assetInfo.getLeadingActor());
            String plot = assetInfo.getSummaryLong();
            videoPlot.setText(plot);
            // Plots longer than 92 characters (four lines of 23) put the cursor at 46, the start
            // of the third line.
            if(plot != null && plot.length() > EDITTEXT_LINE_LENGTH * 4) {
                videoPlot.setSelection(EDITTEXT_LINE_LENGTH * 2);
            }
        }
    }

    @Override
    public void refreshVideoQrcode(Bitmap bitmap) {
    }

    @Override
    public void refreshAssetSrcInfo(List<AssetSrcInfo> infos) {
        if(infos != null) {
            // The list reference is replaced rather than copied; a null list keeps the previous
            // sources on screen.
            assetSrcInfos = infos;
            gridAdapter.notifyDataSetChanged();
            // Focuses the grid and selects its first item, so D-pad navigation starts at the first
            // source.
            detailGrid.requestFocus();
            detailGrid.setSelection(0);
        }
    }

    @Override
    public void notifyUnbindSuccess() {
    }

    @Override
    public void refreshMarquees(MarqueesInfo.MarqueeListBean info,
                                MarqueesInfo.MarqueeListBean.InfoListBean.FontBean font) {
    }

    @Override
    public void setPresenter(TVLiveContract.Presenter presenter) {
        mPresenter = presenter;
    }

    /**
     * Draws one logo per source from the outer assetSrcInfos list. getItem returns null and
     * getItemId returns 0, so callers use the position instead.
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
            if (convertView == null) {
                // Inflated without a parent. A recycled convertView is reused, and the logo is
                // reloaded with Glide on every bind so reused views show the right image.
                convertView = mInflater.inflate(R.layout.item_detail_grid, null);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
            Glide.with(convertView.getContext()).load(assetSrcInfos.get(position).getLogo()).into(imageView);
            return convertView;
        }
    }
}
