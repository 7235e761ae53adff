/*
 * Drives HarboUvcPreviewView through ExampleActivity as an app would, and judges each job by the
 * exact status text the view reports. The jobs are startup failure, handover between the rear
 * camera and the USB endoscope, watchdog recovery, shutdown on pause, photo capture, the material
 * filter overlay, double-tap zoom and aspect-keeping layout. Each test first sets up permissions,
 * cameras or an endoscope, then calls launch, which builds the activity and starts a FrameFeed on
 * the view. The tests take child 0 as the TextureView and child 1 as the filter's ImageView. A few
 * checks read private fields by reflection, so renaming those fields breaks them.
 */
package com.zenrora.harbo.uvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import com.zenrora.harbo.uvc.example.ExampleActivity;
import com.zenrora.harbo.uvc.host.FrameFeed;
import com.zenrora.harbo.uvc.host.Host;
import com.zenrora.harbo.uvc.host.UsbEndoscope;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

/** The view's jobs, driven as an app drives it, on the host's stand-in devices. */
@RunWith(RobolectricTestRunner.class)
public class HarboUvcPreviewViewTest {
    /**
     * Statuses are compared as whole strings, so any change in the view's wording must be made
     * here too.
     */
    private static final String REAR_RUNNING = "Rear phone camera preview running.";
    private static final String USB_RUNNING = "Endoscope preview running.";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built for every test, but only the tests that call attach use it.
     */
    private final UsbEndoscope endoscope = new UsbEndoscope(app, 0x1BCF, 0x2C99);
    private ActivityController<ExampleActivity> controller;
    private HarboUvcPreviewView preview;
    private FrameFeed feed;

    /**
     * Only a front-facing camera is registered and no CAMERA permission is granted, so the first
     * start must fail with the permission message. While startup has failed, capturePhoto returns
     * false and replaces that message with its own. After permission is granted, a second start
     * must still fail, because there is no back camera and no endoscope.
     */
    @Test
    public void startupFailsWithoutCameraPermissionOrBackCamera() {
        Host.addPhoneCamera(app, "1", CameraCharacteristics.LENS_FACING_FRONT, new Size(1280, 720));
        launch();
        expectStatus("Camera permission is required for live rear camera mode."
                + " Exit live mode and try again. If using an endoscope, unplug/replug it.");
        assertTrue(preview.isStartupFailed());
        assertFalse(preview.capturePhoto(new File(folder.getRoot(), "a.jpg").getPath()));
        assertEquals("Camera startup failed.", preview.getStatus());

        // The activity is neither paused nor resumed here, so the second start is requested
        // through startPreview directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        preview.startPreview();
        expectStatus("No USB endoscope or rear phone camera found."
                + " Exit live mode and try again. If using an endoscope, unplug/replug it.");
        assertFalse(preview.isCameraOpened());
    }

    /**
     * attach(true) while the rear camera runs must switch the view to the endoscope, and detach
     * must hand back to the rear camera. The preview must be healthy after each switch.
     */
    @Test
    public void endoscopeTakesOverFromRearCameraAndHandsBackOnDetach() {
        startOnRearCamera(new Size(1280, 720));
        endoscope.attach(true);
        expectStatus(USB_RUNNING);
        assertTrue(preview.isPreviewHealthy());

        endoscope.detach();
        expectStatus(REAR_RUNNING);
        assertTrue(preview.isPreviewHealthy());
    }

    /**
     * A refused USB permission must leave the rear camera running, and the status must stay
     * unchanged through runFor(5000).
     */
    @Test
    public void refusedUsbPermissionKeepsTheRearCamera() {
        startOnRearCamera(new Size(1280, 720));
        endoscope.attach(false);
        expectStatus("Opening endoscope VID 0x1BCF PID 0x2C99...");
        assertTrue(endoscope.answerPermission(false));
        expectStatus(REAR_RUNNING);
        Host.runFor(5000);
        assertEquals(REAR_RUNNING, preview.getStatus());
        // There must be no pending request left to answer; the assertion message marks a true
        // result as the view asking again.
        assertFalse("asked again", endoscope.answerPermission(false));
    }

    /**
     * One freeze gives reconnect attempt 1, and unfreezing brings the endoscope back to running.
     * The second freeze comes after runFor(3000) of a live feed. It must then walk through
     * attempts 1 to 5 and end with startup failed and the camera closed.
     */
    @Test
    public void watchdogReconnectsAFrozenEndoscopeUntilItGivesUp() {
        startOnEndoscope();
        feed.setFrozen(true);
        expectStatus("Endoscope feed stalled. Reconnecting... (1)");
        feed.setFrozen(false);
        expectStatus(USB_RUNNING);
        Host.runFor(3000);
        feed.setFrozen(true);
        // A changing image restored the budget, so counting starts again at 1.
        expectStatus("Endoscope feed stalled. Reconnecting... (1)");
        expectStatus("Endoscope feed stalled. Reconnecting... (2)");
        // From attempt 3 the message changes from reconnecting to resetting USB video;
        // PreviewRulesTest checks this same switch by calling recoverCamera directly.
        expectStatus("Endoscope feed stuck. Resetting USB video... (3)");
        expectStatus("Endoscope feed stuck. Resetting USB video... (4)");
        expectStatus("Endoscope feed stuck. Resetting USB video... (5)");
        expectStatus("Endoscope failed to start after retries."
                + " Exit live mode and try again. If using an endoscope, unplug/replug it.");
        assertTrue(preview.isStartupFailed());
        assertFalse(preview.isCameraOpened());
    }

    /**
     * Stopping the feed must make the watchdog reopen the rear camera. The camera thread named
     * HarboRearCamera is paused so the reopened camera is still starting while the main looper
     * runs on. The status must then stay at "opened. Starting video..." through 1100 ms of
     * main-looper time.
     */
    @Test
    public void watchdogReopensAStalledRearCamera() {
        startOnRearCamera(new Size(1280, 720));
        // The stalled session is read before recovery, so that its callback can be fired once a
        // new camera is in place.
        CameraCaptureSession stalledSession = ReflectionHelpers.getField(preview, "phoneCaptureSession");
        feed.stop();
        expectStatus("Rear phone camera reconnecting... (1)");
        // The reopened camera's session is still being configured when the watchdog ticks.
        ShadowLooper cameraThread = shadowOf(looperNamed("HarboRearCamera"));
        cameraThread.pause();
        // Idles the main looper in 10 ms steps, at most 300 times (3 seconds in all), until the
        // reopen begins. The loop itself asserts nothing, so a status that never arrives shows up
        // only in the checks after it.
        for (int i = 0; i < 300 && !"Opening rear phone camera...".equals(preview.getStatus()); i++) {
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(10));
        }
        // Lets exactly one queued camera-thread task run; the assertion after the idle expects the
        // status "opened. Starting video...".
        cameraThread.runOneTask();
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(1100));
        assertEquals("Rear phone camera opened. Starting video...", preview.getStatus());
        // Unpausing runs the rest of the queued camera-thread tasks, and restarting the feed lets
        // the preview reach running again.
        cameraThread.unPause();
        feed.start();
        expectStatus(REAR_RUNNING);
        assertTrue(preview.isPreviewHealthy());

        // A late configure failure of the session closed by the recovery leaves the new camera open.
        Host.runFor(4500);
        Object camera = ReflectionHelpers.getField(preview, "phoneCameraDevice");
        // The stalled session's private mStateCallback field gives the state callback that session
        // holds, so the test can deliver a late onConfigureFailed to it by hand.
        CameraCaptureSession.StateCallback callback = ReflectionHelpers.getField(stalledSession, "mStateCallback");
        callback.onConfigureFailed(stalledSession);
        Host.runFor(500);
        // assertSame checks that it is the very same device object, not merely that some camera is
        // open.
        assertSame(camera, ReflectionHelpers.getField(preview, "phoneCameraDevice"));
        assertEquals(REAR_RUNNING, preview.getStatus());
    }

    /**
     * Pausing runs onPause, which calls stopPreview. The endoscope must close, the filter must be
     * switched off with its overlay hidden, and the status must read "Camera off.".
     */
    @Test
    public void stopPreviewClosesEverything() {
        startOnEndoscope();
        preview.setMaterialFilterEnabled(true);
        Host.runFor(1000);
        controller.pause();
        Host.runFor(1000);
        assertEquals("Camera off.", preview.getStatus());
        assertFalse(preview.isCameraOpened());
        assertFalse(preview.isPreviewHealthy());
        assertFalse(preview.isMaterialFilterEnabled());
        assertEquals(View.GONE, preview.getChildAt(1).getVisibility());
        // No broadcast receiver may remain registered with the application once the preview has
        // stopped.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    /**
     * Capture must fail with a blank path ("Capture path is empty.") and before any camera exists
     * ("Camera is not open yet."). On the rear camera it must write into folders that do not exist
     * yet, at the TextureView's size. The pixel at (w/8, h/2) must have red near 60 and blue near
     * 80, within 12. On the endoscope the saved photo must also match the TextureView's width.
     */
    @Test
    public void capturePhotoSavesWhatThePreviewShows() throws IOException {
        launch();
        assertFalse(preview.capturePhoto(" "));
        assertEquals("Capture path is empty.", preview.getStatus());
        assertFalse(preview.capturePhoto(new File(folder.getRoot(), "early.jpg").getPath()));
        assertEquals("Camera is not open yet.", preview.getStatus());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The camera is added after launch and no startPreview call follows, so the view must
        // reach running without being started again.
        Host.addPhoneCamera(app, "0", CameraCharacteristics.LENS_FACING_BACK, new Size(1280, 720));
        expectStatus(REAR_RUNNING);
        feed.setFrozen(true);
        Host.runFor(200);
        File rear = new File(folder.getRoot(), "new/folder/rear.jpg");
        assertTrue(preview.capturePhoto(rear.getPath()));
        assertEquals("Photo saved: " + rear.getPath(), preview.getStatus());
        Bitmap photo = decode(rear);
        TextureView texture = (TextureView) preview.getChildAt(0);
        assertEquals(texture.getWidth(), photo.getWidth());
        assertEquals(texture.getHeight(), photo.getHeight());
        int firstBar = photo.getPixel(photo.getWidth() / 8, photo.getHeight() / 2);
        assertEquals(60, Color.red(firstBar), 12);
        assertEquals(80, Color.blue(firstBar), 12);

        endoscope.attach(true);
        expectStatus(USB_RUNNING);
        // Each frame shows the running status again, so the feed pauses to read the result.
        feed.stop();
        File usb = new File(folder.getRoot(), "usb/shot.jpg");
        assertTrue(preview.capturePhoto(usb.getPath()));
        // The endoscope's capture result is posted to the main looper, so the saved status appears
        // only after the looper has run.
        Host.runFor(50);
        assertEquals("Photo saved: " + usb.getPath(), preview.getStatus());
        assertEquals(texture.getWidth(), decode(usb).getWidth());
    }

    /**
     * With the rear camera at 1280x720 and the feed frozen, the filter must show child 1 with a
     * 960x540 bitmap. At mid-height, x=120 lies inside a bar and gets the faint alpha 18, while
     * x=240 is the boundary between bars and gets an alpha above 100. Turning the filter off must
     * hide the overlay and drop its bitmap.
     */
    @Test
    public void materialFilterOverlaysTheFrameAndHides() {
        startOnRearCamera(new Size(1280, 720));
        feed.setFrozen(true);
        preview.setMaterialFilterEnabled(true);
        Host.runFor(600);
        assertTrue(preview.isMaterialFilterEnabled());
        ImageView overlay = (ImageView) preview.getChildAt(1);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        Bitmap filtered = ((BitmapDrawable) overlay.getDrawable()).getBitmap();
        assertEquals(960, filtered.getWidth());
        assertEquals(540, filtered.getHeight());
        // Bars 240 pixels wide: flat inside, an edge between the first two.
        assertEquals(18, Color.alpha(filtered.getPixel(120, 270)));
        assertTrue(Color.alpha(filtered.getPixel(240, 270)) > 100);

        preview.setMaterialFilterEnabled(false);
        Host.runFor(100);
        assertFalse(preview.isMaterialFilterEnabled());
        assertEquals(View.GONE, overlay.getVisibility());
        assertNull(((BitmapDrawable) overlay.getDrawable()).getBitmap());
    }

    /**
     * A double tap at (w/2, 0.9h) must give a 2.5× zoom, a second double tap must restore the
     * identity transform, and turning the filter on must also clear a zoom.
     */
    @Test
    public void doubleTapZoomsAroundTheTapAndBack() {
        startOnRearCamera(new Size(1280, 720));
        TextureView texture = (TextureView) preview.getChildAt(0);
        float width = texture.getWidth();
        float height = texture.getHeight();
        doubleTap(texture, width / 2f, height * 0.9f);
        float[] values = transformOf(texture);
        assertEquals(2.5f, values[Matrix.MSCALE_X], 0.001f);
        assertEquals(2.5f, values[Matrix.MSCALE_Y], 0.001f);
        // The tapped point is moved to the view's centre: 0.5w - 2.5 × 0.5w = -0.75w. This lies
        // within the allowed range 0 to w - 2.5w = -1.5w, so no clamp applies.
        assertEquals(-0.75f * width, values[Matrix.MTRANS_X], 0.01f);
        // 0.5h - 2.25h passes the lower edge and is clamped to h - 2.5h.
        assertEquals(-1.5f * height, values[Matrix.MTRANS_Y], 0.01f);

        // The second double tap, at the centre this time, must undo the zoom whatever the tap
        // point.
        doubleTap(texture, width / 2f, height / 2f);
        assertTrue(texture.getTransform(null).isIdentity());

        doubleTap(texture, width / 2f, height / 2f);
        assertFalse(texture.getTransform(null).isIdentity());
        // The test requires the filter to reset the zoom; the double tap before it proves a zoom
        // was in place.
        preview.setMaterialFilterEnabled(true);
        Host.runFor(100);
        assertTrue(texture.getTransform(null).isIdentity());
    }

    /**
     * 640x480 is 4:3, so the TextureView must fill the view's height and take width round(h ×
     * 4/3); for example, h = 480 gives 640. That width must be at least the view's, so the sides
     * are cropped rather than left blank. After the switch to the endoscope, the width must follow
     * 16:9 instead.
     */
    @Test
    public void previewKeepsTheCameraAspectAndCropsToFill() {
        startOnRearCamera(new Size(640, 480));
        TextureView texture = (TextureView) preview.getChildAt(0);
        assertEquals(preview.getHeight(), texture.getHeight());
        assertEquals(Math.round(preview.getHeight() * 4 / 3f), texture.getWidth());
        assertTrue(texture.getWidth() >= preview.getWidth());

        endoscope.attach(true);
        expectStatus(USB_RUNNING);
        Host.runFor(1000);
        assertEquals(preview.getHeight(), texture.getHeight());
        assertEquals(Math.round(preview.getHeight() * 16 / 9f), texture.getWidth());
    }

    /**
     * The controller is kept so a test can pause the activity later; setup has already called
     * startPreview by the time the feed starts.
     */
    private void launch() {
        controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        preview = controller.get().getPreview();
        feed = new FrameFeed(preview, FrameFeed.testCard());
        feed.start();
    }

    private void startOnRearCamera(Size size) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Host.addPhoneCamera(app, "0", CameraCharacteristics.LENS_FACING_BACK, size);
        launch();
        expectStatus(REAR_RUNNING);
    }

    private void startOnEndoscope() {
        endoscope.attach(true);
        launch();
        expectStatus(USB_RUNNING);
    }

    /**
     * Passes when Host.runUntil returns exactly the expected text, with a limit of 20_000.
     */
    private void expectStatus(String status) {
        assertEquals(status, Host.runUntil(preview, status, 20_000));
    }

    /**
     * Searches every looper Robolectric knows for one whose thread has the given name, and fails
     * the test if none matches; the camera thread's name is therefore part of what the tests rely
     * on.
     */
    private static Looper looperNamed(String threadName) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals(threadName)) {
                return looper;
            }
        }
        throw new AssertionError("no thread " + threadName);
    }

    /**
     * Reads the whole JPEG file and decodes it in memory; decodeByteArray gives null if the bytes
     * cannot be decoded.
     */
    private static Bitmap decode(File file) throws IOException {
        byte[] jpeg = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /**
     * Sends two press-and-release pairs 150 ms apart, each press 50 ms long, timed on the uptime
     * clock that MotionEvent uses. runFor(500) afterwards lets the view finish handling the
     * gesture.
     */
    private static void doubleTap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        Host.runFor(500);
    }

    /**
     * getTransform(null) returns a new Matrix; its nine values are read with Matrix's index
     * constants, such as MSCALE_X and MTRANS_Y.
     */
    private static float[] transformOf(TextureView texture) {
        float[] values = new float[9];
        texture.getTransform(null).getValues(values);
        return values;
    }
}
