package com.zenrora.harbo.uvc.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Size;

import com.zenrora.harbo.uvc.HarboUvcPreviewView;
import com.zenrora.harbo.uvc.host.FrameFeed;
import com.zenrora.harbo.uvc.host.Host;
import com.zenrora.harbo.uvc.host.UsbEndoscope;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the example on the host's stand-in devices and prints the preview's status as it goes. */
@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Host.addPhoneCamera(app, "0", CameraCharacteristics.LENS_FACING_BACK,
                new Size(1920, 1080), new Size(1280, 720), new Size(640, 480));
    }

    @Test
    public void rearCameraPreviewRuns() {
        HarboUvcPreviewView preview = launch();
        runUntil(preview, "Rear phone camera preview running.");
        assertTrue(preview.isPreviewHealthy());
    }

    @Test
    public void endoscopePreviewRuns() {
        UsbEndoscope endoscope = new UsbEndoscope(app, 0x1BCF, 0x2C99);
        endoscope.attach(false);
        HarboUvcPreviewView preview = launch();
        runUntil(preview, "Opening endoscope VID 0x1BCF PID 0x2C99...");
        assertTrue(endoscope.answerPermission(true));
        runUntil(preview, "Endoscope preview running.");
        assertTrue(preview.isPreviewHealthy());
    }

    private HarboUvcPreviewView launch() {
        HarboUvcPreviewView preview = Robolectric.buildActivity(ExampleActivity.class).setup().get().getPreview();
        new FrameFeed(preview, colourBars()).start();
        return preview;
    }

    private static void runUntil(HarboUvcPreviewView preview, String status) {
        String shown = null;
        for (int step = 0; step < 100 && !status.equals(shown); step++) {
            Host.runFor(100);
            if (!preview.getStatus().equals(shown)) {
                shown = preview.getStatus();
                System.out.println("[example] " + shown);
            }
        }
        assertEquals(status, shown);
    }

    /** A small image: four vertical colour bars. */
    private static Bitmap colourBars() {
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        Bitmap image = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 36; y++) {
                image.setPixel(x, y, colours[x / 16]);
            }
        }
        return image;
    }
}
