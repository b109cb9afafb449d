/*
 * Shows one image from the "url" extra and lets the D-pad zoom and turn it. onResume hands the URL
 * to ImageLoader for the first display. The raw bitmap is fetched synchronously on the first key
 * press and kept in sourceBitmap. Up and down move scale one step and call zoomImage. Left and
 * right add a quarter turn and call rotateImage. Both build a new bitmap from sourceBitmap, cache
 * it by its state, and reuse it when that state comes back. onPause drops the bitmap and both
 * caches.
 */
package com.belnelia.tvliveremote.dlna;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.belnelia.tvliveremote.R;
import com.belnelia.tvliveremote.pages.event.DlnaEvent;
import com.belnelia.tvliveremote.utils.LogUtil;
import com.belnelia.tvliveremote.utils.StatisticsUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

public class ImageActivity extends Activity {

    private ImageView imageView ;
    private String imageUrl ;
    /**
     * The bitmap that every zoom and turn is made from; zoomImage and rotateImage share it and
     * both build from it at full size.
     */
    private Bitmap sourceBitmap ;
    /**
     * Running sum of quarter turns that is never wrapped; only the cache keys apply % 360, which
     * keeps the sign, so one left press gives key -90 while three right presses give key 270, and
     * the two are cached apart.
     */
    private int rotation = 0 ;
    /**
     * Always one of "0.5", "0.8", "1", "1.2", "1.5", "2". The string, with the turn, is the
     * scaledBitmaps key and is parsed to a float for target sizes.
     */
    private String scale = "1" ;
    RelativeLayout hintLayout;
    RelativeLayout loadingLayout;
    private ImageView loadingImage ;
    /**
     * Key is scale, a slash and the turn, e.g. "1.2/90", so a zoom made after one turn is never
     * reused for another.
     */
    private Map<String,Bitmap> scaledBitmaps = new HashMap<String,Bitmap>();
    /**
     * Holds unscaled turns only: a turn always starts again from the full-size sourceBitmap, so
     * the zoom is not carried into it even though scale keeps its value.
     */
    private Map<Integer,Bitmap> rotatedBitmaps = new HashMap<Integer,Bitmap>();

    /**
     * Adds rotate to rotation, then shows the cached or newly turned full-size bitmap with
     * FIT_CENTER so it fits the view. If the image cannot be loaded it returns after rotation has
     * already changed, so the next turn counts both steps.
     */
    private void rotateImage(String imagePath ,int rotate){

        Bitmap bitmap = null ;
        Matrix matrix = null ;
        rotation += rotate ;

        if (!rotatedBitmaps.containsKey(rotation%360)) {
            matrix = new Matrix();

            if (sourceBitmap == null) {
                sourceBitmap = ImageLoader.getInstance().loadImageSync(imagePath);
            }
            if (sourceBitmap == null) {
                LogUtil.log("ImageActivity", " circle error, image is null ");
                return;
            }

            int orignalWidth = sourceBitmap.getWidth();
            int orignalHeight = sourceBitmap.getHeight();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, orignalWidth, orignalHeight, matrix, true);

            rotatedBitmaps.put(rotation % 360 , bitmap);
        } else {
            LogUtil.log("ImageActivity", " circle get iamge from cache ");
            bitmap = rotatedBitmaps.get(rotation % 360);
        }

        if(bitmap != null){
            BitmapDrawable drawable = new BitmapDrawable(bitmap);
            imageView.setImageDrawable(drawable);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            LogUtil.log("ImageActivity", " circle error, image is null ");
        }
    }

    /**
     * Expects sourceBitmap to be loaded, as the key handler makes sure before calling; the width
     * and height are the target size, not the screen's. Dividing by the source size gives back
     * about the scale: at "0.8" a 1001 px side truncates to 800, so scaleWidth is 800/1001, about
     * 0.799. CENTER then shows the result unfitted, so the view crops it when it is larger.
     */
    private void zoomImage(String imagePath , int screenWidth , int screenHeight){

        Bitmap bitmap = null ;
        Matrix matrix = null ;
        String key = scale + "/" + rotation % 360 ;

        if (!scaledBitmaps.containsKey(key)) {
            matrix = new Matrix();

            if (sourceBitmap == null) {
                sourceBitmap = ImageLoader.getInstance().loadImageSync(imagePath);
            }

            int orignalWidth = sourceBitmap.getWidth();
            int orignalHeight = sourceBitmap.getHeight();

            float scaleWidth = (float)screenWidth / orignalWidth;
            float scaleHeight = (float)screenHeight / orignalHeight;

            LogUtil.log("ImageActivity", " scaleWidth : " + scaleWidth + "; scaleHeight : " + scaleHeight);

            matrix.postScale(scaleWidth,scaleHeight);
            // the turn that left and right have made stays
            matrix.postRotate(rotation);

            // The region is always the whole bitmap and the matrix brings it to the target size:
            // 1000x800 becomes 1200x960 at "1.2" and 500x400 at "0.5".
            bitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, orignalWidth, orignalHeight, matrix, true);
            scaledBitmaps.put(key , bitmap);

        } else {
            LogUtil.log("ImageActivity", " zoom get iamge from cache ");
            bitmap = scaledBitmaps.get(key);
        }

        if(bitmap != null){
            BitmapDrawable drawable = new BitmapDrawable(bitmap);
            imageView.setImageDrawable(drawable);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
        } else {
            LogUtil.log("ImageActivity", " zoom error, image is null ");
        }
    }

    /**
     * Acts on key-down only and always passes the event on to super, so the default handling still
     * sees every key.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int width = 0 ;
            int height = 0 ;

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:

                    // Steps one rung up; at "2" no branch matches and scale stays, but the bitmap
                    // is still rebuilt or taken from the cache.
                    if("0.5".equals(scale)){
                        scale = "0.8" ;
                    }else if("0.8".equals(scale)){
                        scale = "1" ;
                    }else if("1".equals(scale)){
                        scale = "1.2" ;
                    }else if("1.2".equals(scale)){
                        scale = "1.5" ;
                    }else if("1.5".equals(scale)){
                        scale = "2" ;
                    }

                    if(sourceBitmap == null){
                        sourceBitmap = ImageLoader.getInstance().loadImageSync(imageUrl);
                    }
                    if(sourceBitmap == null){
                        LogUtil.log("ImageActivity", " zoom error, image is null ");
                        break;
                    }

                    // Truncating cast: at "1.5" a 333 px side gives 499.5 and so 499.
                    width = (int)(Float.parseFloat(scale) * sourceBitmap.getWidth());
                    height = (int)(Float.parseFloat(scale) * sourceBitmap.getHeight());

                    LogUtil.log("ImageActivity", " up multiple : " + scale + "; width : " + width + "; height : " + height);
                    zoomImage(imageUrl ,width ,height);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Mirror of the up ladder; at "0.5" scale stays where it is.
                    if("2".equals(scale)){
                        scale = "1.5" ;
                    }else if("1.5".equals(scale)){
                        scale = "1.2" ;
                    }else if("1.2".equals(scale)){
                        scale = "1" ;
                    }else if("1".equals(scale)){
                        scale = "0.8" ;
                    }else if("0.8".equals(scale)){
                        scale = "0.5" ;
                    }

                    if(sourceBitmap == null){
                        sourceBitmap = ImageLoader.getInstance().loadImageSync(imageUrl);
                    }
                    if(sourceBitmap == null){
                        LogUtil.log("ImageActivity", " zoom error, image is null ");
                        break;
                    }

                    width = (int)(Float.parseFloat(scale) * sourceBitmap.getWidth());
                    height = (int)(Float.parseFloat(scale) * sourceBitmap.getHeight());

                    LogUtil.log("ImageActivity", " down multiple : " + scale + "; width : " + width + "; height : " + height);
                    zoomImage(imageUrl,width ,height);
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left takes 90 degrees off the running turn and right adds 90.
                    rotateImage(imageUrl , -90);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    rotateImage(imageUrl ,90);
                    break;

            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        imageView = (ImageView)findViewById(R.id.image);
        loadingLayout = (RelativeLayout)findViewById(R.id.loading_layout);
        loadingImage = (ImageView)findViewById(R.id.loading);
        hintLayout = (RelativeLayout)findViewById(R.id.hint_layout);
        // Raised above the image so it covers it when shown; like the loading layout it starts
        // hidden.
        hintLayout.bringToFront();

        loadingLayout.setVisibility(View.GONE);
        hintLayout.setVisibility(View.GONE);

    }

    @Override
    protected void onPause() {
        super.onPause();

        rotation = 0 ;
        sourceBitmap = null ;
        scale = "1" ;
        imageUrl = null ;
        // cached bitmaps belong to the current image only
        scaledBitmaps.clear();
        rotatedBitmaps.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();

        String title = getIntent().getStringExtra("title");
        String url = getIntent().getStringExtra("url");
        imageUrl = url ;
        rotation = 0 ;
        scale = "1" ;

        LogUtil.log("ImageActivity", " url : " + url);
        // Stops any display still running for this view, so an older load cannot replace the new
        // image.
        ImageLoader.getInstance().cancelDisplayTask(imageView);
        ImageLoader.getInstance().displayImage(url, imageView, new ImageDisplayListener(ImageActivity.this));
        // Cleared so the next key press loads the current URL instead of reusing an earlier
        // bitmap.
        sourceBitmap = null ;

        StatisticsUtil.onResume(ImageActivity.this);
        // A player in front of this screen closes.
        EventBus.getDefault().post(new DlnaEvent(DlnaEvent.DlnaType.TYPE_IMAGE));
    }
}
