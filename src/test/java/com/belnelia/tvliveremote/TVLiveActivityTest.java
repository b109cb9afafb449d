/*
 * Checks the home screen of TVLiveActivity against the backend shared through BackendTestApp.
 * start() chooses first run or not by deleting or creating hint.lock in the files directory, then
 * builds and resumes the activity. Each test waits through CoreTestApp.waitFor for the
 * asynchronous backend answers, namely posters, link code and QR code, before it asserts on views.
 * Keys are sent only as key-down events, and qrText() reads a shown QR bitmap back to text.
 * tearDown() pauses whichever controller the test started last.
 */
package com.belnelia.tvliveremote;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.*;
import android.view.*;
import android.widget.*;

import com.belnelia.nmagent.util.DeviceInfo;
import com.belnelia.stub.*;
import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class)
public class TVLiveActivityTest {

    /** The QR code's text after the backend base. */
    static final String PAGE = "/app/download?qd=belnelia";
    /**
     * The static backend shared with BackendTestApp, so route data and failure switches set here
     * act on the same server the app calls.
     */
    private final StubBackend backend = BackendTestApp.backend;
    private ActivityController<TVLiveActivity> controller;
    private TVLiveActivity a;

    private void start(boolean firstRun) throws Exception {
        // hint.lock in the files directory marks that the hint was already shown; deleting it
        // makes this a first run.
        File lock = new File(RuntimeEnvironment.getApplication().getFilesDir(), "hint.lock");
        if (firstRun) {
            lock.delete();
        } else {
            lock.createNewFile();
        }
        // Each call replaces controller and a, so tearDown() pauses only the latest screen.
        controller = Robolectric.buildActivity(TVLiveActivity.class).setup();
        a = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sends only ACTION_DOWN events, with no key-up, in the given order.
     */
    private void press(int... keys) {
        for (int key : keys) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
    }

    /** The text of the QR code an ImageView shows, after the backend base; the view holds one whole code. */
    static String qrText(ImageView view) throws Exception {
        // Assumes the view holds a BitmapDrawable; the pixels are copied as ARGB ints for the
        // luminance source.
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // PURE_BARCODE tells the reader that the image is one code with no surroundings; removing
        // the backend base leaves the path, which is compared with PAGE.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(
                b.getWidth(), b.getHeight(), px))), Collections.singletonMap(DecodeHintType.PURE_BARCODE, true))
                .getText().replace(BackendTestApp.backend.getBaseUrl(), "");
    }

    @Test
    public void homeShowsInfoLinkCodeQrCodeAndPosters() throws Exception {
        start(false);
        assertEquals("V1.2.10", text(R.id.version_name));
        assertTrue(text(R.id.wifi_name).contains("TVLive-WiFi"));
        assertEquals("127.0.0.2", text(R.id.ip_name));
        // This screen's own posters: an earlier screen's answer can draw dots on it before them.
        CoreTestApp.waitFor("posters", 15000, () -> a.posters.size() == 3 && a.dotViews.size() == 3);
        assertEquals("新片推荐：星际远航", text(R.id.ad_text_info));
        // With three posters the third dot stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.v_dot3).getVisibility());
        CoreTestApp.waitFor("link code", 15000, () -> a.linkCode.getVisibility() == View.VISIBLE);
        assertEquals(CoreRoutes.of(backend).linkCodes.get(DeviceInfo.getSerialNumber()), text(R.id.link_code));
        CoreTestApp.waitFor("QR code", 15000, () -> a.codeLogo.getVisibility() == View.VISIBLE);
        assertEquals(PAGE, qrText(a.qrCode));
        // The pager moves to the second poster on its own; the 8 s wait covers its 5 s step.
        CoreTestApp.waitFor("5 s advance", 8000, () -> a.adPager.getCurrentItem() == 1);
        assertEquals("热播剧集：海上人家", text(R.id.ad_text_info));
    }

    @Test
    public void keysMoveWrapOpenQrCodeAndBackdoor() throws Exception {
        start(false);
        // Waits for both the posters and the QR address so that the keys pressed below have
        // something to act on.
        CoreTestApp.waitFor("posters, QR address", 15000,
                () -> a.posters.size() == 3 && !TVLiveApplication.getQrCodeUrl().isEmpty());
        // Read here so the later equality checks see only starts caused by the key presses.
        CoreTestApp.started();
        // The pager may already have advanced by itself, so UP is pressed until it is back on item
        // 0.
        while (a.adPager.getCurrentItem() != 0) {
            press(KeyEvent.KEYCODE_DPAD_UP);
        }
        // Traces the wrap: DOWN from 0 gives 1, two UPs give 0 and then 2, and RIGHT from 2 wraps
        // to 0.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("热播剧集：海上人家", text(R.id.ad_text_info));
        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(2, a.adPager.getCurrentItem());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(0, a.adPager.getCurrentItem());
        // CENTER on the main screen starts only QRCodeActivity.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("[" + QRCodeActivity.class.getName() + "]", CoreTestApp.started().toString());
        final QRCodeActivity big = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        CoreTestApp.waitFor("big QR code", 15000, () -> big.codeLogoBig.getVisibility() == View.VISIBLE);
        assertEquals(PAGE, qrText(big.qrCodeBig));
        // Three rounds of LEFT, UP, RIGHT go to the main screen a, not to the QR screen, and start
        // the backdoor action.
        for (int i = 0; i < 3; i++) {
            press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        assertEquals("[com.belnelia.liveremote.backdoor]", CoreTestApp.started().toString());
    }

    @Test
    public void firstRunOpensHintOnce() throws Exception {
        start(true);
        assertTrue(CoreTestApp.started().contains(HintActivity.class.getName()));
        ActivityController<HintActivity> c = Robolectric.buildActivity(HintActivity.class).setup();
        final HintActivity hint = c.get();
        CoreTestApp.waitFor("hint QR code", 15000, () -> hint.codeLogoHint.getVisibility() == View.VISIBLE);
        assertEquals(PAGE, qrText(hint.qrCodeHint));
        // Pausing and stopping the hint is enough to make it finish itself.
        c.pause().stop();
        assertTrue(hint.isFinishing());
        // The first screen is paused before start() replaces controller, since tearDown() only
        // pauses the second one.
        controller.pause();
        start(false);
        // With hint.lock now present, a second start must not open the hint again.
        assertFalse(CoreTestApp.started().contains(HintActivity.class.getName()));
    }

    @Test
    public void failedLinkCodeRequestIsRetried() throws Exception {
        CoreTestApp.waitForConfig();
        // A one-second retry keeps the recovery within the wait; asked counts earlier requests, so
        // only this screen's request is detected.
        TVLiveActivity.retryIntervalSeconds = 1;
        final int asked = CoreTestApp.count("/ums/getVerfiyCode");
        // Every backend answer fails with status 500 until this is reset to 0.
        backend.failWith = 500;
        start(false);
        CoreTestApp.waitFor("failed request", 10000, () -> CoreTestApp.count("/ums/getVerfiyCode") > asked);
        // Gives the failed answer time to reach the screen before the backend recovers, so the
        // code shown comes from a retry.
        Thread.sleep(300);
        backend.failWith = 0;
        CoreTestApp.waitFor("link code", 15000, () -> a.linkCode.getVisibility() == View.VISIBLE);
    }

    @Test
    public void resumeShowsModelAndNetworkState() throws Exception {
        start(false);
        // Each resume re-reads the model: one model maps to a fixed display name, and an unknown
        // one is shown as it is.
        ShadowBuild.setModel("Magic2");
        controller.pause().resume();
        assertEquals("天猫魔盒", text(R.id.device_name));
        ShadowBuild.setModel("TV-X9");
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(ConnectivityManager.class);
        NetworkInfo cable = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
        // With Wi-Fi gone and a connected ethernet network active, the network label switches to
        // its wired text while the IP stays 127.0.0.2.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, cable);
        shadowOf(cm).setActiveNetworkInfo(cable);
        controller.pause().resume();
        assertEquals("TV-X9", text(R.id.device_name));
        assertEquals("有线网络", text(R.id.wifi_name));
        assertEquals("127.0.0.2", text(R.id.ip_name));
        // With no active network at all, a third fixed label is shown.
        shadowOf(cm).setActiveNetworkInfo(null);
        controller.pause().resume();
        assertEquals("广电网络", text(R.id.wifi_name));
    }
}
