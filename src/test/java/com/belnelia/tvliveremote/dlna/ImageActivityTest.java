package com.belnelia.tvliveremote.dlna;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.belnelia.tvliveremote.BackendTestApp;
import com.belnelia.tvliveremote.R;
import com.belnelia.tvliveremote.pages.event.DlnaEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The DLNA image screen: shows the pushed image, UP zooms in and RIGHT turns it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendTestApp.class)
public class ImageActivityTest {

    /**
     * Filled in by the subscriber below while this test is registered on the default EventBus.
     */
    private DlnaEvent.DlnaType posted;

    @Subscribe
    public void onDlnaEvent(DlnaEvent event) {
        posted = event.type;
    }

    @Test
    public void showsTheImageZoomsAndRotates() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cast.png");
        Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(png)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registration covers only the activity's setup, so only the event posted at start is
        // recorded.
        EventBus.getDefault().register(this);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class)
                .putExtra("url", "file://" + png.getAbsolutePath()).putExtra("name", "cast");
        ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        EventBus.getDefault().unregister(this);
        assertEquals(DlnaEvent.DlnaType.TYPE_IMAGE, posted);

        ImageView image = (ImageView) activity.findViewById(R.id.image);
        View loading = activity.findViewById(R.id.loading_layout);
        // Loading finishes off the main thread. The test polls for up to 100 × 50 ms = 5 s, idling
        // the looper each time so the posted result reaches the views.
        for (int i = 0; i < 100 && (image.getDrawable() == null || loading.getVisibility() == View.VISIBLE); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(image.getDrawable() != null);
        assertEquals(View.GONE, loading.getVisibility());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        Bitmap zoomed = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // UP scales the 40×20 source to 48×24, 1.2 times each side.
        assertEquals(48, zoomed.getWidth());
        assertEquals(24, zoomed.getHeight());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        Bitmap turned = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // RIGHT gives 20×40: the source size with width and height swapped. The zoom from the
        // previous step is not in this bitmap.
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());

        // back below the normal size: the whole image, still turned
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        Bitmap smaller = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // After two DOWN presses the result is 16×32, four fifths of the turned 20×40 size.
        assertEquals(16, smaller.getWidth());
        assertEquals(32, smaller.getHeight());

        // an image that cannot be loaded ignores the key
        intent.putExtra("url", "file://" + png.getAbsolutePath() + ".none");
        Robolectric.buildActivity(ImageActivity.class, intent).setup().get()
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
    }
}
