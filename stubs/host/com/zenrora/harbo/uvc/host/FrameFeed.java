// Device stand-in for the Robolectric host: the video a camera streams into the preview's texture.
package com.zenrora.harbo.uvc.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import com.zenrora.harbo.uvc.HarboUvcPreviewView;

/**
 * While the view's camera is open, posts a frame every 100 ms: the image moving one pixel a
 * frame, or the same picture once frozen.
 */
public class FrameFeed {
    private static final long FRAME_INTERVAL_MS = 100L;

    private final HarboUvcPreviewView view;
    private final TextureView texture;
    private final Bitmap image;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            if (view.isCameraOpened()) {
                RendererTextureViewShadow.postFrame(texture, frozen ? image : nextFrame());
            }
            handler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };
    private int frameIndex;
    private boolean frozen;

    public FrameFeed(HarboUvcPreviewView view, Bitmap image) {
        this.view = view;
        this.texture = (TextureView) view.getChildAt(0);
        this.image = image;
    }

    /** A small picture: four vertical bars of muted tones, 80 pixels wide each. */
    public static Bitmap testCard() {
        int[] tones = {Color.rgb(60, 70, 80), Color.rgb(200, 190, 180), Color.GRAY, Color.rgb(230, 220, 200)};
        Bitmap image = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setPixel(x, y, tones[x / 80]);
            }
        }
        return image;
    }

    public void start() {
        stop();
        handler.post(frameRunnable);
    }

    public void stop() {
        handler.removeCallbacks(frameRunnable);
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    private Bitmap nextFrame() {
        int shift = ++frameIndex % image.getWidth();
        Bitmap frame = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawBitmap(image, -shift, 0f, null);
        canvas.drawBitmap(image, image.getWidth() - shift, 0f, null);
        return frame;
    }
}
