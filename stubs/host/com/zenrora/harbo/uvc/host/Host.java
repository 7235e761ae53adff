// Device and clock stand-ins for the Robolectric host, which has no camera of its own.
package com.zenrora.harbo.uvc.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import com.zenrora.harbo.uvc.HarboUvcPreviewView;

import java.time.Duration;

public final class Host {
    private static final long STEP_MS = 10L;

    private Host() {
    }

    /** Registers a phone camera facing the given way, with these SurfaceTexture output sizes. */
    public static void addPhoneCamera(Context context, String id, int lensFacing, Size... sizes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, lensFacing);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) {
            map.addOutputSize(size);
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE))
                .addCamera(id, characteristics);
    }

    /**
     * Lets time pass on the main thread in small steps, letting the camera threads answer in
     * between, as they would on a device.
     */
    public static void runFor(long ms) {
        for (long passed = 0; passed < ms; passed += STEP_MS) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(Math.min(STEP_MS, ms - passed)));
        }
    }

    /**
     * Lets up to maxMs pass until the preview shows the status, printing each status it shows on
     * the way; returns the last one seen.
     */
    public static String runUntil(HarboUvcPreviewView preview, String status, long maxMs) {
        String shown = null;
        for (long passed = 0; passed < maxMs && !status.equals(shown); passed += 100L) {
            runFor(100L);
            if (!preview.getStatus().equals(shown)) {
                shown = preview.getStatus();
                System.out.println("[preview] " + shown);
            }
        }
        return shown;
    }
}
