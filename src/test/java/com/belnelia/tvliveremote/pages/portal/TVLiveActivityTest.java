/*
 * Robolectric tests that start the portal home activity and check three things: what it shows, how
 * it reacts to remote-control keys, and how a failing poster request leaves the carousel. Each
 * test builds the activity with setup() and then polls with waitFor. waitFor idles the main looper
 * and sleeps until a condition yields a non-null value, because the screen's data arrives
 * asynchronously from the backend. setUp writes the server addresses before each test, and
 * tearDown clears the backend's forced failure so it cannot reach later tests. Dialogs are found
 * by fragment tag, formed as a shared prefix plus a short name.
 */
package com.belnelia.tvliveremote.pages.portal;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnelia.UseCase;
import com.belnelia.UseCaseHandler;
import com.belnelia.base.util.SPUtil;
import com.belnelia.tvliveremote.BackendTestApp;
import com.belnelia.tvliveremote.R;
import com.belnelia.tvliveremote.TVLiveService;
import com.belnelia.tvliveremote.pages.portal.usecase.GetPostersInfo;
import com.belnelia.tvliveremote.update.UpdateService;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The newer home screen (pages.portal.TVLiveActivity) against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendTestApp.class)
public class TVLiveActivityTest {

    /**
     * dialog() prepends this prefix to each short tag name, so it only matches fragments added
     * under the full prefixed tag.
     */
    private static final String PREFIX = "com.belnelia.tvliveremote.pages.";

    /**
     * The server addresses the configuration gives; written here because the application asks for
     * its configuration only once per JVM.
     */
    @Before
    public void setUp() {
        // Both addresses are built from the backend's base URL with the /epg and /ums paths
        // appended, so the app's requests go to whatever port the backend listens on.
        SPUtil.putString("iepg_url", BackendTestApp.backend.getBaseUrl() + "/epg");
        SPUtil.putString("ums_url", BackendTestApp.backend.getBaseUrl() + "/ums");
    }

    /**
     * Resets failWith to 0 after every test; the failing-poster test sets it to 500, and leaving
     * it set would make later tests' requests fail as well.
     */
    @After
    public void tearDown() {
        BackendTestApp.backend.failWith = 0;
    }

    /**
     * Checks the home screen once loaded: the device-info labels, a non-empty link code, a QR code
     * of the configured size, more than one poster page with no placeholders, the first-run hint
     * and the two services started. The literal Wi-Fi name, IP and version must match the
     * environment the test application provides.
     */
    @Test
    public void homeShowsDeviceLinkCodeQrCodePostersAndHint() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's setup() drives create, start, postCreate, resume and visible, so the
        // activity is fully shown before polling begins.
        FragmentActivity activity = Robolectric.buildActivity(TVLiveActivity.class).setup().get();

        // waitFor returns the link-code view only once it is visible and non-empty, so the
        // assertions below run after the link code has arrived.
        TextView linkCode = waitFor(() -> visibleText(activity, R.id.link_code));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.link_name).getVisibility());
        assertTrue(text(activity, R.id.wifi_name).contains("TVLive-WiFi"));
        assertEquals("127.0.0.2", text(activity, R.id.ip_name));
        assertEquals(android.os.Build.MODEL, text(activity, R.id.device_name));
        assertEquals("V1.2.10", text(activity, R.id.version_name));
        assertTrue(linkCode.getText().length() > 0);

        // The QR bitmap width must equal portal_qrcode_size cast to int; the cast truncates, e.g.
        // a dimension of 240.6 px is expected as 240.
        BitmapDrawable qr = waitFor(() -> (BitmapDrawable) ((ImageView) activity.findViewById(R.id.qr_code)).getDrawable());
        assertEquals((int) app.getResources().getDimension(R.dimen.portal_qrcode_size), qr.getBitmap().getWidth());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.code_logo).getVisibility());

        // The pager counts as loaded only when its adapter holds more than one page; a single page
        // is what the failing-request test expects when only the placeholder remains.
        ViewPager pager = waitFor(() -> {
            ViewPager p = (ViewPager) activity.findViewById(R.id.ad_pager);
            return p.getAdapter().getCount() > 1 ? p : null;
        });
        // The caption must have been replaced by poster info, so it may no longer equal the
        // default ad text.
        assertTrue(!text(activity, R.id.ad_text_info).equals(app.getString(R.string.ad_info_default)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.v_dot1).getVisibility());
        // Zero means none of the laid-out pages is drawn from ad_default.
        assertEquals(0, placeholderPages(pager));

        // First run: the hint shows and writes hint.lock, so the next resume does not show it again.
        assertNotNull(dialog(activity, "DIALOG_HINT_TAG"));
        assertTrue(new File(app.getFilesDir(), "hint.lock").exists());

        List<String> services = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so the loop drains the queue and
        // ends at null. An intent without a component is recorded as an empty string so the
        // contains() checks still work.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            services.add(i.getComponent() == null ? "" : i.getComponent().getClassName());
        }
        assertTrue(services.contains(TVLiveService.class.getName()));
        assertTrue(services.contains(UpdateService.class.getName()));
        // ImageLoader is a process-wide singleton; isInited shows it was configured by the time
        // the home screen loaded.
        assertTrue(ImageLoader.getInstance().isInited());
    }

    /**
     * Drives the poster carousel with D-pad keys and opens the enlarged QR code with ENTER. It
     * then checks the hidden nine-key sequence LEFT, UP, RIGHT repeated three times, where a wrong
     * key in between resets progress.
     */
    @Test
    public void keysMoveTheCarouselEnterOpensTheQrCodeAndNineKeysOpenTheBackdoor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FragmentActivity activity = Robolectric.buildActivity(TVLiveActivity.class).setup().get();
        ViewPager pager = waitFor(() -> {
            ViewPager p = (ViewPager) activity.findViewById(R.id.ad_pager);
            return p.getAdapter().getCount() > 1 ? p : null;
        });
        // Expected positions wrap around count. With 3 pages, UP from page 0 goes to 2 (count -
        // 1), and RIGHT from page 1 goes to 2 % 3 = 2; with 2 pages the same RIGHT goes to 2 % 2 =
        // 0.
        int count = pager.getAdapter().getCount();
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(count - 1, pager.getCurrentItem());
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(0, pager.getCurrentItem());
        // Advancing the looper clock by DELAY_MILLIS fires the carousel's automatic step once,
        // moving page 0 to page 1.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(TVLiveFragment.DELAY_MILLIS));
        assertEquals(1, pager.getCurrentItem());
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(2 % count, pager.getCurrentItem());
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(1, pager.getCurrentItem());

        // ENTER opens the QR dialog, whose large bitmap must match info_big_qrcode_size.
        press(activity, KeyEvent.KEYCODE_ENTER);
        DialogFragment qr = waitFor(() -> dialog(activity, "DIALOG_QRCODE_TAG"));
        BitmapDrawable big = waitFor(() -> (BitmapDrawable) ((ImageView) qr.getView().findViewById(R.id.qr_code_big)).getDrawable());
        assertEquals((int) app.getResources().getDimension(R.dimen.info_big_qrcode_size), big.getBitmap().getWidth());

        // A wrong key starts the sequence over; without that, these ten keys would complete it.
        int[] keys = {KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT};
        press(activity, keys[0]);
        press(activity, keys[1]);
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        // For i = 2..8, i % 3 gives 2,0,1,2,0,1,2, i.e. RIGHT, LEFT, UP, RIGHT, LEFT, UP, RIGHT
        // after the DOWN. At most six keys of a fresh sequence follow, so no dialog may appear.
        for (int i = 2; i < 9; i++) {
            press(activity, keys[i % 3]);
        }
        assertNull(dialog(activity, "DIALOG_BACKDOOR_TAG"));
        // DOWN resets again. The loop then presses LEFT, UP, RIGHT, LEFT, UP, RIGHT, LEFT, UP,
        // eight correct keys, one short of the sequence.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        for (int i = 0; i < 8; i++) {
            press(activity, keys[i % 3]);
        }
        assertNull(dialog(activity, "DIALOG_BACKDOOR_TAG"));
        // This RIGHT is the ninth correct key in a row and must open the backdoor dialog.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        DialogFragment backdoor = waitFor(() -> dialog(activity, "DIALOG_BACKDOOR_TAG"));
        // The backdoor text is filled asynchronously, so the wait lasts until it contains the
        // expected region entry. Only then is it checked for the iepg_url written in setUp.
        String info = waitFor(() -> {
            String t = ((TextView) backdoor.getView().findViewById(R.id.backdoor_info)).getText().toString();
            return t.contains("所属区域: 华东") ? t : null;
        });
        assertTrue(info.contains("iepg_url: " + BackendTestApp.backend.getBaseUrl()));
    }

    /**
     * A forced HTTP 500 must reach the use case's onError. After that, the home screen must keep a
     * single placeholder page and the default caption.
     */
    @Test
    public void failingPosterRequestReachesOnErrorAndKeepsThePlaceholder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Waits until SPUtil returns a non-empty iepg_url before the use case runs and reads it.
        waitFor(() -> SPUtil.getString("iepg_url", "").isEmpty() ? null : "set");
        // Every backend response fails with status 500 from here until tearDown resets it.
        BackendTestApp.backend.failWith = 500;
        // A one-element array lets the anonymous callback store the exception, since a captured
        // local must be effectively final.
        final Exception[] error = new Exception[1];
        UseCaseHandler.getInstance().execute(new GetPostersInfo(), new GetPostersInfo.RequestValues(),
                new UseCase.UseCaseCallback<GetPostersInfo.ResponseValue>() {
                    @Override
                    public void onSuccess(GetPostersInfo.ResponseValue response) {
                    }

                    @Override
                    public void onError(Exception e) {
                        error[0] = e;
                    }
                });
        // waitFor returns the exception once onError has stored it, and its message must name the
        // status.
        assertTrue(waitFor(() -> error[0]).getMessage().contains("HTTP 500"));

        FragmentActivity activity = Robolectric.buildActivity(TVLiveActivity.class).setup().get();
        // Waits until the poster request with queryType=230 has been recorded at least twice.
        waitFor(() -> BackendTestApp.backend.requests.stream()
                .filter(r -> r.contains("/getRecommendPoster?queryType=230")).count() >= 2 ? "asked" : null);
        // About 200 ms of idling and sleeping (20 × 10 ms) lets error handling posted to the main
        // thread run. waitFor cannot be used here, because the expected state is the unchanged
        // one.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        ViewPager pager = (ViewPager) activity.findViewById(R.id.ad_pager);
        // Exactly one page, drawn from ad_default, and the caption left at its default text.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(1, placeholderPages(pager));
        assertEquals(app.getString(R.string.ad_info_default), text(activity, R.id.ad_text_info));
    }

    /**
     * Counts only attached pager children whose drawable the Robolectric shadow reports as created
     * from R.drawable.ad_default; children without a drawable are skipped.
     */
    private static int placeholderPages(ViewPager pager) {
        int n = 0;
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView page = (ImageView) pager.getChildAt(i);
            if (page.getDrawable() != null && shadowOf(page.getDrawable()).getCreatedFromResId() == R.drawable.ad_default) {
                n++;
            }
        }
        return n;
    }

    /**
     * Sends a full press, down then up, then idles the main looper so work posted by the key has
     * run before the caller asserts.
     */
    private static void press(FragmentActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when no fragment carries the tag, which the backdoor assertions rely on.
     */
    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(PREFIX + tag);
    }

    private static String text(FragmentActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Null until the view is visible with non-empty text, so it can serve as a waitFor condition.
     */
    private static TextView visibleText(FragmentActivity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        return view.getVisibility() == View.VISIBLE && view.getText().length() > 0 ? view : null;
    }

    /** Runs the main looper until the condition gives a value (10 s at most). */
    static <T> T waitFor(Callable<T> condition) throws Exception {
        // The deadline is 10 000 ms of wall-clock time from the first call.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs queued main-thread work, including results posted from background
            // threads, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null) {
                return value;
            }
            // The deadline is checked after the condition, so a value that appears on the last
            // pass is still returned.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The 20 ms sleep gives background threads time to progress between passes.
            Thread.sleep(20);
        }
    }
}
