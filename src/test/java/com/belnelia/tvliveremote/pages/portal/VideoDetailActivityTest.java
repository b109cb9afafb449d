/*
 * Robolectric tests, on a 1280x720 dp screen, for the video detail activity, its source grid, the
 * search dialog and the portal presenter. Each activity test calls start(), which passes the asset
 * id and backLauncher flag as extras, then polls with TVLiveActivityTest.waitFor until
 * asynchronously loaded data appears. Started activities are read back from the shadow
 * application's queue by started(), dialogs are found by prefixed fragment tag, and search panels
 * are matched by their title text. setUp writes the server addresses before each test.
 */
package com.belnelia.tvliveremote.pages.portal;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.belnelia.UseCaseHandler;
import com.belnelia.base.util.AmUtils;
import com.belnelia.base.util.SPUtil;
import com.belnelia.nmagent.bean.nms.response.MarqueesInfo;
import com.belnelia.tvliveremote.BackendTestApp;
import com.belnelia.tvliveremote.R;
import com.belnelia.tvliveremote.bean.portal.response.LinkCodeInfo;
import com.belnelia.tvliveremote.pages.portal.model.BindedDevcieInfo;
import com.belnelia.tvliveremote.pages.portal.model.DeviceInfo;
import com.belnelia.tvliveremote.pages.portal.model.VideoInfo;
import com.belnelia.tvliveremote.pages.portal.usecase.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import static com.belnelia.tvliveremote.pages.portal.TVLiveActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The detail screen, its source grid and the search dialog against the stand-in EPG.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendTestApp.class, qualifiers = "w1280dp-h720dp")
public class VideoDetailActivityTest {

    /**
     * Same prefix as the activity's dialog tags; dialog() and the search-detail lookup prepend it
     * to each short name.
     */
    private static final String PREFIX = "com.belnelia.tvliveremote.pages.";

    /**
     * Robolectric's application for the current test; intents are built against it and started
     * activities are read from its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The server addresses the configuration gives; written here because the application asks for
     * its configuration only once per JVM.
     */
    @Before
    public void setUp() {
        SPUtil.putString("iepg_url", BackendTestApp.backend.getBaseUrl() + "/epg");
        SPUtil.putString("ums_url", BackendTestApp.backend.getBaseUrl() + "/ums");
    }

    /**
     * Builds the intent with KEY_ID set to the asset id and the boolean "backLauncher" extra, then
     * runs setup() so the activity is resumed before returning. Only the back-key test passes
     * true, where it expects the home activity to start.
     */
    private VideoDetailActivity start(String assetId, boolean backLauncher) {
        Intent intent = new Intent(app, VideoDetailActivity.class).putExtra(VideoDetailActivity.KEY_ID, assetId)
                .putExtra("backLauncher", backLauncher);
        ActivityController<VideoDetailActivity> c = Robolectric.buildActivity(VideoDetailActivity.class, intent);
        return c.setup().get();
    }

    /**
     * Asset 1001 must show its title, two score digits, date, genres, director, cast and plot, and
     * a grid of two sources. The first source starts this app's detail screen again; the second
     * opens the install dialog, whose OK button fetches the APK.
     */
    @Test
    public void detailShowsTheAssetAndItsSourcesRunOrOfferInstall() throws Exception {
        VideoDetailActivity activity = start("1001", false);
        // Only the title is waited for; the fields asserted after it are expected to be filled
        // together with it.
        waitFor(() -> "星际远航".equals(text(activity.findViewById(R.id.video_title))) ? "shown" : null);
        assertEquals("8", text(activity.findViewById(R.id.score_txt_1)));
        assertEquals("6", text(activity.findViewById(R.id.score_txt_2)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.score_icon).getVisibility());
        assertEquals("2016-07-15", text(activity.findViewById(R.id.video_time)));
        assertEquals("科幻 / 冒险", text(activity.findViewById(R.id.video_type)));
        assertEquals("陈远", text(activity.findViewById(R.id.video_director)));
        assertEquals("李明 王芳", text(activity.findViewById(R.id.video_star)));
        assertTrue(text(activity.findViewById(R.id.video_plot)).startsWith("2086年"));
        // Sources come from a separate request, so the grid is waited for until its adapter holds
        // both entries.
        GridView grid = waitFor(() -> {
            GridView g = (GridView) activity.findViewById(R.id.video_grid);
            return g.getAdapter().getCount() == 2 ? g : null;
        });

        // Source 0 is this app itself: its hidden command starts the detail screen of the asset.
        grid.performItemClick(null, 0, 0);
        // started() skips any other activities queued earlier and returns the first
        // VideoDetailActivity intent, whose KEY_ID must be the same asset.
        Intent started = started(VideoDetailActivity.class);
        assertEquals("1001", started.getStringExtra(VideoDetailActivity.KEY_ID));

        // Source 1 is not installed: the install dialog opens and its command is kept for later.
        grid.performItemClick(null, 1, 1);
        DialogFragment install = waitFor(() -> dialog(activity, "DIALOG_INSTALL_TAG"));
        // The pending package and its command are kept in SPUtil under auto_play_bundle_package
        // and auto_play_bundle_cmd. The stored command is passed through AmUtils.getHiddenCmd
        // before checking that it is an am start for that package.
        assertEquals("com.belnelia.demo.player", SPUtil.getString("auto_play_bundle_package", ""));
        assertTrue(AmUtils.getHiddenCmd(SPUtil.getString("auto_play_bundle_cmd", "")).startsWith("am start -n com.belnelia.demo.player/"));
        assertTrue(text(install.getView().findViewById(R.id.install_message)).contains("演示播放器"));
        // Confirming must request the package's APK under /apk; the wait looks for that exact GET
        // line in the recorded requests.
        install.getView().findViewById(R.id.install_ok).performClick();
        waitFor(() -> BackendTestApp.backend.requests.contains("GET /apk/com.belnelia.demo.player.apk") ? "asked" : null);
    }

    /**
     * Asset 9999 is unknown: its info is requested, but the title stays empty and no source
     * request follows. Asset 1003 has info but no sources: its grid is empty and the score icon is
     * GONE.
     */
    @Test
    public void unknownAssetShowsNothingAndAnAssetWithoutSourcesHasAnEmptyGrid() throws Exception {
        VideoDetailActivity unknown = start("9999", false);
        // Both activities are started before any assertion; the waits on the recorded requests
        // make sure each lookup was sent.
        waitFor(() -> BackendTestApp.backend.requests.contains("GET /epg/getAssetInfo?assetId=9999") ? "asked" : null);
        VideoDetailActivity noSources = start("1003", false);
        waitFor(() -> BackendTestApp.backend.requests.contains("GET /epg/getAssetSrcInfo?resourceCode=1003") ? "asked" : null);
        waitFor(() -> "星际远航2".equals(text(noSources.findViewById(R.id.video_title))) ? "shown" : null);
        assertEquals(0, ((GridView) noSources.findViewById(R.id.video_grid)).getAdapter().getCount());
        assertEquals(View.GONE, noSources.findViewById(R.id.score_icon).getVisibility());
        // The unknown asset is checked last, after the waits above gave its request time to
        // complete.
        assertEquals("", text(unknown.findViewById(R.id.video_title)));
        // A missing asset must end the flow before the source lookup.
        assertFalse(BackendTestApp.backend.requests.contains("GET /epg/getAssetSrcInfo?resourceCode=9999"));
    }

    @Test
    public void rightKeyStopsAtTheRightEdgeOfTheSourceGrid() throws Exception {
        VideoDetailActivity activity = start("1002", false);
        // Waits until both the adapter count and the laid-out children reach eight, so the keys
        // are dispatched to a fully laid-out grid.
        GridView grid = waitFor(() -> {
            GridView g = (GridView) activity.findViewById(R.id.video_grid);
            return g.getAdapter().getCount() == 8 && g.getChildCount() == 8 ? g : null;
        });
        // Four columns: RIGHT moves on inside a row and stops at its last column (3, 7).
        int[][] fromTo = {{6, 7}, {7, 7}, {2, 3}, {3, 3}};
        // Each pair selects the from position, idles so the selection settles, sends RIGHT, then
        // reads the selection. So 6→7 and 2→3 move, while 7 and 3, the last columns of the two
        // rows, stay put.
        for (int[] step : fromTo) {
            grid.setSelection(step[0]);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            assertEquals(step[1], grid.getSelectedItemPosition());
        }
    }

    /**
     * Started with backLauncher true, the screen must show the device info and link code. After a
     * Wi-Fi switch and a connectivity broadcast, its Wi-Fi label must follow, and BACK must finish
     * it and start TVLiveActivity.
     */
    @Test
    public void networkChangeRefreshesDeviceInfoAndLinkCodeAndBackOpensTheHome() throws Exception {
        VideoDetailActivity activity = start("1001", true);
        // The link-code text starts with a fixed label followed by two spaces; waiting for that
        // prefix confirms the line was written.
        waitFor(() -> text(activity.findViewById(R.id.link_code)).startsWith("连接码  ") ? "shown" : null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.link_name).getVisibility());
        assertEquals("127.0.0.2", text(activity.findViewById(R.id.ip_name)));
        assertTrue(text(activity.findViewById(R.id.wifi_name)).contains("TVLive-WiFi"));

        // connectWifi changes the reported network, and the broadcast is then sent explicitly so
        // the activity's connectivity handling runs.
        BackendTestApp.connectWifi(app, "Other-WiFi");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> text(activity.findViewById(R.id.wifi_name)).contains("Other-WiFi") ? "shown" : null);

        // A single down event is dispatched, and it alone must finish the activity. started()
        // throws if no TVLiveActivity intent was queued.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        started(TVLiveActivity.class);
    }

    /**
     * Opens search and expects four recommended words. Typing one character yields two prompts;
     * picking the first yields two results, and opening the second result shows that asset's
     * detail. Finally it clears the input and picks hot word 3, which finds nothing.
     */
    @Test
    public void searchShowsWordsPromptsResultsAndOpensTheDetailOfAResult() throws Exception {
        VideoDetailActivity activity = start("1001", false);
        activity.findViewById(R.id.search_button).performClick();
        DialogFragment search = waitFor(() -> dialog(activity, "DIALOG_SEARCH_TAG"));
        // panel() returns the result fragment's view only when its title matches, so each wait
        // also confirms which panel the dialog has switched to.
        View panel = waitFor(() -> panel(search, "推荐影视"));
        GridView words = (GridView) panel.findViewById(R.id.gv_result);
        assertEquals(4, words.getAdapter().getCount());

        ((EditText) search.getView().findViewById(R.id.search_input)).setText("星");
        // Typing replaces the result panel; waiting on the prompt panel's title makes sure
        // lv_result is taken from the new panel.
        AbsListView prompts = waitFor(() -> {
            View p = panel(search, "猜你想搜");
            return p == null ? null : (AbsListView) p.findViewById(R.id.lv_result);
        });
        assertEquals(2, prompts.getAdapter().getCount());
        // Picking the first prompt must bring up the results panel with two assets in gv_asset.
        prompts.performItemClick(null, 0, 0);
        AbsListView assets = waitFor(() -> {
            View p = panel(search, "搜索结果");
            return p == null ? null : (AbsListView) p.findViewById(R.id.gv_asset);
        });
        assertEquals(View.VISIBLE, assets.getVisibility());
        assertEquals(2, assets.getAdapter().getCount());
        assets.performItemClick(null, 1, 1);
        // The detail is a child fragment of the search dialog, so it is looked up in the dialog's
        // child fragment manager under the prefixed tag.
        Fragment detail = waitFor(() -> search.getChildFragmentManager().findFragmentByTag(PREFIX + "DIALOG_DETAIL_TAG"));
        waitFor(() -> "星际远航2".equals(text(detail.getView().findViewById(R.id.video_title))) ? "shown" : null);

        // A hot word that finds nothing shows the no-result text.
        detail.getFragmentManager().beginTransaction().remove(detail).commitNow();
        ((EditText) search.getView().findViewById(R.id.search_input)).setText("");
        // Clearing the input must bring back the recommended panel, which is looked up again
        // instead of reusing the earlier view.
        View hot = waitFor(() -> panel(search, "推荐影视"));
        GridView hotWords = (GridView) hot.findViewById(R.id.gv_result);
        // Position 3 is the fourth and last hot word. Its search finds nothing, so tv_result shows
        // while the word grid and asset grid are both GONE.
        hotWords.performItemClick(null, 3, 3);
        waitFor(() -> hot.findViewById(R.id.tv_result).getVisibility() == View.VISIBLE ? "shown" : null);
        assertEquals(View.GONE, hot.findViewById(R.id.gv_asset).getVisibility());
        assertEquals(View.GONE, hotWords.getVisibility());
    }

    /**
     * Drives TVLivePresenter directly with a view that records what it receives: devices in slot
     * 0, videos in 1, an unbind marker in 2, the first marquee's content in 3 and its font color
     * in 4.
     */
    @Test
    public void presenterLoadsBoundPhonesVideosAndMarqueesAndUnbindsAPhone() throws Exception {
        // Each slot stays null until its callback runs, which lets waitFor poll it.
        final Object[] shown = new Object[5];
        TVLiveContract.View view = new TVLiveContract.View() {
            public void setPresenter(TVLiveContract.Presenter presenter) { }
            public void refreshDeviceInfo(DeviceInfo info) { }
            public void refreshLinkcode(LinkCodeInfo linkCodeInfo) { }
            public void refreshBindedDeviceInfo(List<BindedDevcieInfo> devices) { shown[0] = devices; }
            public void refreshVideoInfo(List<VideoInfo> videos) { shown[1] = videos; }
            public void notifyUnbindSuccess() { shown[2] = "unbound"; }
            public void refreshMarquees(MarqueesInfo.MarqueeListBean m, MarqueesInfo.MarqueeListBean.InfoListBean.FontBean f) {
                shown[3] = m.getInfoList().get(0).getContent();
                shown[4] = f.getColor();
            }
        };
        // One fresh instance of each use case is passed in constructor order, and all of them run
        // through the shared UseCaseHandler.
        TVLivePresenter presenter = new TVLivePresenter(UseCaseHandler.getInstance(), view, new GetQrcode(),
                new GetLinkcode(), new GetDeviceInfo(), new GetBindedDeviceList(), new GetVideoList(),
                new GetAssetInfo(), new GetAssetSrcInfo(), new UnBindDevice(), new GetMarquees());
        // The three loads start together; each slot is waited for on its own, so their completion
        // order does not matter.
        presenter.getVideoList();
        presenter.getMarquees();
        presenter.getBindedDeviceList();
        List<?> before = waitFor(() -> (List<?>) shown[0]);
        assertEquals("欢迎使用TV助手", waitFor(() -> shown[3]));
        assertEquals("#FFFFFF", shown[4]);
        assertEquals(3, waitFor(() -> (List<?>) shown[1]).size());

        // Slot 0 is cleared before unbinding the first device, so the next wait sees the list sent
        // after the unbind, which must be one entry shorter.
        String phone = ((BindedDevcieInfo) before.get(0)).getDeviceId();
        shown[0] = null;
        presenter.unBindDevice(phone);
        List<?> after = waitFor(() -> (List<?>) shown[0]);
        assertEquals("unbound", shown[2]);
        assertEquals(before.size() - 1, after.size());
    }

    /** The next started activity of that class (others started meanwhile are skipped). */
    private Intent started(Class<?> cls) {
        // Each intent taken off the shadow queue is consumed, skipped ones included, so a later
        // call cannot see them. An AssertionError is thrown when the queue runs out.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        throw new AssertionError(cls.getName() + " not started");
    }

    /**
     * Null when search_result_frame holds no fragment, the fragment has no view yet, or its title
     * differs, so it can serve as a waitFor condition.
     */
    private static View panel(DialogFragment search, String title) {
        Fragment result = search.getChildFragmentManager().findFragmentById(R.id.search_result_frame);
        View root = result == null ? null : result.getView();
        return root != null && title.equals(text(root.findViewById(R.id.search_result_title))) ? root : null;
    }

    private static DialogFragment dialog(VideoDetailActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(PREFIX + tag);
    }

    /**
     * The view must be a TextView, or the cast throws ClassCastException.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
