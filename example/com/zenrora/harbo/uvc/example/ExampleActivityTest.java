/*
 * Launches ExampleActivity under Robolectric with the CAMERA permission granted and one
 * back-facing phone camera registered, then checks that the preview reports it is running, either
 * on that rear camera or on an attached endoscope. Each test builds the activity with setup, which
 * runs it through create, start and resume and so calls startPreview. It then starts a FrameFeed
 * of the test card on the view and waits for the exact status text through Host.runUntil, with a
 * limit of 10_000.
 */
package com.zenrora.harbo.uvc.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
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

/** Runs the example on the host's stand-in devices; the status prints as it goes. */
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
        assertEquals("Rear phone camera preview running.",
                Host.runUntil(preview, "Rear phone camera preview running.", 10_000));
        assertTrue(preview.isPreviewHealthy());
    }

    @Test
    public void endoscopePreviewRuns() {
        UsbEndoscope endoscope = new UsbEndoscope(app, 0x1BCF, 0x2C99);
        // With false, the test must grant the USB permission itself below, after the opening
        // status appears; the view tests use attach(true), which reaches running with no such
        // step.
        endoscope.attach(false);
        HarboUvcPreviewView preview = launch();
        assertEquals("Opening endoscope VID 0x1BCF PID 0x2C99...",
                Host.runUntil(preview, "Opening endoscope VID 0x1BCF PID 0x2C99...", 10_000));
        assertTrue(endoscope.answerPermission(true));
        assertEquals("Endoscope preview running.",
                Host.runUntil(preview, "Endoscope preview running.", 10_000));
        assertTrue(preview.isPreviewHealthy());
    }

    private HarboUvcPreviewView launch() {
        HarboUvcPreviewView preview = Robolectric.buildActivity(ExampleActivity.class).setup().get().getPreview();
        // The feed can start only after setup, because the view exists only once onCreate has run.
        new FrameFeed(preview, FrameFeed.testCard()).start();
        return preview;
    }
}
