// Renderer stand-in for the Robolectric host, which gives a TextureView no SurfaceTexture and no frames.
// Registered for every run in robolectric.properties.
package com.zenrora.harbo.uvc.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Gives an attached TextureView with a non-zero size its SurfaceTexture, as the real renderer
 * does on the first draw after layout, and shows the frames a camera posts to it. Size changes
 * and detaching run TextureView's own code, which tells the listener.
 */
@Implements(TextureView.class)
public class RendererTextureViewShadow extends ShadowTextureView {
    private Bitmap frame;

    /** Posts a camera frame to the view's texture; a view without a texture drops it. */
    public static void postFrame(final TextureView view, Bitmap frame) {
        final SurfaceTexture surface = view.getSurfaceTexture();
        if (surface == null) {
            return;
        }
        RendererTextureViewShadow shadow = Shadow.extract(view);
        shadow.frame = frame;
        view.post(new Runnable() {
            @Override
            public void run() {
                TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
                if (listener != null && view.getSurfaceTexture() == surface) {
                    listener.onSurfaceTextureUpdated(surface);
                }
            }
        });
    }

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, realView).onAttachedToWindow();
        realView.post(this::drawFirstFrame);
    }

    @Implementation
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        reflector(TextureViewReflector.class, realView).onSizeChanged(w, h, oldw, oldh);
        realView.post(this::drawFirstFrame);
    }

    /** The latest frame, scaled to the bitmap's size. */
    @Implementation
    protected Bitmap getBitmap(Bitmap bitmap) {
        TextureView view = (TextureView) realView;
        if (bitmap != null && view.isAvailable() && frame != null) {
            new Canvas(bitmap).drawBitmap(frame, null,
                    new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        return bitmap;
    }

    private void drawFirstFrame() {
        TextureView view = (TextureView) realView;
        if (!view.isAttachedToWindow() || view.getWidth() <= 0 || view.getHeight() <= 0
                || view.isAvailable()) {
            return;
        }
        SurfaceTexture surface = new SurfaceTexture(false);
        surface.setDefaultBufferSize(view.getWidth(), view.getHeight());
        ReflectionHelpers.setField(view, "mSurface", surface);
        frame = null;
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        if (listener != null) {
            listener.onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();

        @Direct
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }
}
