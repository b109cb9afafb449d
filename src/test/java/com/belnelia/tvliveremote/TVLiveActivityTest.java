package com.belnelia.tvliveremote;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnelia.nmagent.util.DeviceInfo;
import com.belnelia.stub.CoreRoutes;
import com.belnelia.stub.StubBackend;
import com.belnelia.tvliveremote.utils.AppUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class)
public class TVLiveActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final StubBackend backend = BackendTestApp.backend;
    private ActivityController<TVLiveActivity> controller;

    private TVLiveActivity start(boolean firstRun) throws Exception {
        File lock = new File(app.getFilesDir(), "hint.lock");
        if (firstRun) {
            lock.delete();
        } else {
            lock.createNewFile();
        }
        controller = Robolectric.buildActivity(TVLiveActivity.class).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause();
        }
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private List<String> started() {
        List<String> list = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            list.add(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
        }
        return list;
    }

    /** The text of the QR code an ImageView shows. */
    static String qrText(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void homeShowsInfoLinkCodeQrCodeAndPosters() throws Exception {
        final TVLiveActivity a = start(false);
        assertEquals("V1.2.10", text(R.id.version_name));
        assertTrue(text(R.id.wifi_name), text(R.id.wifi_name).contains("TVLive-WiFi"));
        assertEquals("127.0.0.2", text(R.id.ip_name));

        CoreTestApp.waitFor("link code", 15000, () -> a.linkCode.getVisibility() == View.VISIBLE);
        assertEquals(CoreRoutes.of(backend).linkCodes.get(DeviceInfo.getSerialNumber()), text(R.id.link_code));
        assertEquals(View.VISIBLE, a.linkName.getVisibility());

        CoreTestApp.waitFor("QR code", 15000, () -> a.codeLogo.getVisibility() == View.VISIBLE);
        assertEquals(backend.getBaseUrl() + "/app/download?qd=belnelia", qrText(a.qrCode));

        CoreTestApp.waitFor("posters", 15000, () -> a.posters.size() == 3 && a.dotViews.size() == 3);
        assertTrue(backend.requests.toString().contains("/epg/getRecommendPoster?queryType=230"));
        assertEquals("新片推荐：星际远航", text(R.id.ad_text_info));
        assertEquals(View.VISIBLE, a.findViewById(R.id.v_dot2).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.v_dot3).getVisibility());

        // The pager advances by itself every 5 s.
        CoreTestApp.waitFor("automatic advance", 8000, () -> a.adPager.getCurrentItem() == 1);
        assertEquals("热播剧集：海上人家", text(R.id.ad_text_info));
    }

    @Test
    public void keysMoveWrapOpenQrCodeAndBackdoor() throws Exception {
        final TVLiveActivity a = start(false);
        CoreTestApp.waitFor("posters", 15000, () -> a.posters.size() == 3);
        CoreTestApp.waitFor("QR address", 15000, () -> !TVLiveApplication.getQrCodeUrl().isEmpty());
        started();
        // Each key restarts the 5 s automatic advance, so the pager stays where the keys put it.
        while (a.adPager.getCurrentItem() != 0) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        }
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(1, a.adPager.getCurrentItem());
        assertEquals("热播剧集：海上人家", text(R.id.ad_text_info));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(2, a.adPager.getCurrentItem());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(0, a.adPager.getCurrentItem());

        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(QRCodeActivity.class.getName(), started().get(0));

        int[] keys = {KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT};
        for (int i = 0; i < 9; i++) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keys[i % 3]));
        }
        assertEquals("[com.belnelia.liveremote.backdoor]", started().toString());
    }

    @Test
    public void firstRunOpensHintOnce() throws Exception {
        start(true);
        assertTrue(started().contains(HintActivity.class.getName()));
        controller.pause();
        start(false);
        assertFalse(started().contains(HintActivity.class.getName()));
    }

    @Test
    public void failedLinkCodeRequestIsRetried() throws Exception {
        CoreTestApp.waitFor("server config", 10000, () -> !TVLiveApplication.getEpgUrl().isEmpty());
        TVLiveActivity.retryIntervalSeconds = 1;
        backend.failWith = 500;
        final TVLiveActivity a = start(false);
        CoreTestApp.waitFor("failed request", 10000, () -> backend.requests.toString().contains("/ums/getVerfiyCode"));
        Thread.sleep(300);
        backend.failWith = 0;
        CoreTestApp.waitFor("link code", 15000, () -> a.linkCode.getVisibility() == View.VISIBLE);
        int asked = 0;
        for (String r : new ArrayList<>(backend.requests)) {
            asked += r.contains("/ums/getVerfiyCode") ? 1 : 0;
        }
        assertTrue("asked " + asked, asked >= 2);
    }

    @Test
    public void deviceNameFollowsModel() throws Exception {
        start(false);
        String[][] models = {{"Magic2", "天猫魔盒"}, {"MiBOX3", "小米盒子"}, {"M311", "荣耀盒子"}, {"TV-X9", "TV-X9"}};
        for (String[] m : models) {
            ShadowBuild.setModel(m[0]);
            controller.pause().resume();
            assertEquals(m[1], text(R.id.device_name));
        }
    }

    @Test
    public void networkStates() throws Exception {
        start(false);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Cable only: no Wi-Fi network at all.
        NetworkInfo cable = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, cable);
        shadowOf(cm).setActiveNetworkInfo(cable);
        controller.pause().resume();
        assertEquals("有线网络", text(R.id.wifi_name));
        assertEquals(AppUtil.getLocalIp(), text(R.id.ip_name));

        // Connected, but neither over Wi-Fi nor cable.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, null);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        controller.pause().resume();
        assertEquals("网络未连接", text(R.id.wifi_name));

        // No network, but the box still has an address: the broadcast network.
        shadowOf(cm).setActiveNetworkInfo(null);
        controller.pause().resume();
        assertEquals("广电网络", text(R.id.wifi_name));
        assertEquals("127.0.0.2", text(R.id.ip_name));
    }
}
