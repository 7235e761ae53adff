/*
 * Shows a live camera preview in a TextureView. It opens a USB video-class device through
 * MultiCameraClient when one is attached and usable, and falls back to the rear Camera2 camera
 * otherwise. Lifecycle, surface and USB events mostly go through scheduleOpen and
 * registerAndOpenFirstCamera, which wait until the view has been stable for a settle period before
 * opening anything. A one-second watchdog judges feed health from frame timestamps and a hash of a
 * tiny sampled frame, and drives rate-limited, counted recovery that ends in failStartup. An
 * optional overlay recomputes a Lanczos-upscaled, tinted edge and color map of the preview about
 * twice a second.
 */
package com.zenrora.harbo.uvc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jiangdg.ausbc.MultiCameraClient;
import com.jiangdg.ausbc.MultiCameraClient.ICamera;
import com.jiangdg.ausbc.callback.ICameraStateCallBack;
import com.jiangdg.ausbc.callback.ICaptureCallBack;
import com.jiangdg.ausbc.callback.IDeviceConnectCallBack;
import com.jiangdg.ausbc.camera.CameraUVC;
import com.jiangdg.ausbc.camera.bean.CameraRequest;
import com.jiangdg.ausbc.render.env.RotateType;
import com.jiangdg.ausbc.widget.IAspectRatio;
import com.jiangdg.usb.USBMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Live camera preview view.
 *
 * It prefers the USB endoscope through MultiCameraClient and can fall back to the rear
 * phone camera when no USB endoscope is present. The view watches its own
 * rendered frames so the caller does not need to manage camera state.
 */
public class HarboUvcPreviewView extends FrameLayout implements ICameraStateCallBack {
    private static final String TAG = "HarboUvcPreview";
    /**
     * Requested preview size for both sources: the USB CameraRequest asks for exactly 1280x720,
     * and chooseBestSize scores rear-camera output sizes against the same target.
     */
    private static final int PREVIEW_WIDTH = 1280;
    private static final int PREVIEW_HEIGHT = 720;
    /**
     * runPreviewWatchdog reposts itself at this interval from every branch except its stopped and
     * failed exits, so it ticks about once a second while a preview is requested.
     */
    private static final long WATCHDOG_INTERVAL_MS = 1000L;
    /**
     * Grace allowed both for an open to complete and for frames to arrive after opening before the
     * watchdog asks for recovery; the USB and rear paths both use it.
     */
    private static final long OPEN_FRAME_GRACE_MS = 5000L;
    /**
     * A feed counts as stalled once the last frame stamp is older than this; isFeedFresh and both
     * watchdog paths compare against it.
     */
    private static final long FRAME_STALE_MS = 3500L;
    /**
     * How long the sampled frame hash may stay identical before isVisualFrameStatic reports the
     * picture as frozen.
     */
    private static final long STATIC_FRAME_STALE_MS = 8000L;
    /**
     * Minimum gap between counted recoveries; a recovery requested within 4.5 s of the last one is
     * dropped and does not count as an attempt.
     */
    private static final long RECOVERY_COOLDOWN_MS = 4500L;
    /**
     * The material overlay is recomputed at most once per 500 ms, so about two filtered frames per
     * second.
     */
    private static final long FILTER_FRAME_INTERVAL_MS = 500L;
    /**
     * Output sizes are three times the source sizes: 320 x 3 = 960 and 180 x 3 = 540.
     */
    private static final int FILTER_OUTPUT_WIDTH = 960;
    private static final int FILTER_OUTPUT_HEIGHT = 540;
    /**
     * The preview is first scaled down into a 320x180 bitmap, which is the input of the 3x Lanczos
     * upscale.
     */
    private static final int FILTER_SOURCE_WIDTH = 320;
    private static final int FILTER_SOURCE_HEIGHT = 180;
    /**
     * Lanczos window half-width a = 4, so each output pixel mixes 2a = 8 source taps along each
     * axis.
     */
    private static final int FILTER_LANCZOS_RADIUS = 4;
    private static final int FILTER_LANCZOS_TAPS = FILTER_LANCZOS_RADIUS * 2;
    /**
     * Counted recoveries allowed before failStartup; isVisualFrameStatic resets the counter to
     * zero whenever the sampled frame hash changes, so a moving picture earns fresh retries.
     */
    private static final int MAX_RECOVERY_ATTEMPTS = 5;
    /**
     * After any layout, focus or surface change, opening waits this long; markViewUnstable sets
     * the deadline and isPreviewSurfaceReady enforces it.
     */
    private static final long VIEW_SETTLE_MS = 900L;
    private static final long RETRY_REOPEN_DELAY_MS = 1400L;
    private static final long FULL_RESET_REOPEN_DELAY_MS = 1800L;
    /**
     * From the third USB recovery on, recoverCamera destroys the whole MultiCameraClient instead
     * of only reopening the camera: attempts 1 and 2 reopen, attempts 3 to 5 are full resets and
     * attempt 6 fails startup.
     */
    private static final int FULL_RESET_ATTEMPT = 3;
    /**
     * Frames are hashed at 16x9 = 144 pixels, small enough to sample on every watchdog tick and
     * every freshness check.
     */
    private static final int STATIC_SAMPLE_WIDTH = 16;
    private static final int STATIC_SAMPLE_HEIGHT = 9;
    /**
     * Double-tap zoom factor applied to the texture view's transform matrix.
     */
    private static final float ZOOM_SCALE = 2.5f;
    private static final String STATUS_NO_CAMERA = "No USB endoscope or rear phone camera found.";
    /**
     * Values of activeCameraSource; NONE means nothing is open, or the last open source was
     * closed.
     */
    private static final int CAMERA_SOURCE_NONE = 0;
    private static final int CAMERA_SOURCE_USB = 1;
    private static final int CAMERA_SOURCE_PHONE = 2;

    /**
     * Fills this frame; in CROP mode it may be measured larger than the frame, and the overflow is
     * clipped because clipChildren is on.
     */
    private final ZoomableTextureView previewView;
    /**
     * Shows the filtered image on top of the preview; GONE while the filter is off, INVISIBLE from
     * enabling until the first filtered frame is set.
     */
    private final ImageView materialFilterOverlay;
    /**
     * Centered status banner; showStatusOverlay makes it visible through a posted runnable, while
     * hideStatusOverlay hides it directly.
     */
    private final TextView statusOverlay;
    private final GestureDetector gestureDetector;
    /**
     * USB cameras keyed by UsbDevice.getDeviceId(); ensureCamera fills it, and detach, stopPreview
     * and resetCameraClient remove entries.
     */
    private final HashMap<Integer, ICamera> cameraMap = new HashMap<>();
    /**
     * True while a USB permission request is outstanding, so registerAndOpenFirstCamera asks only
     * once; connect, cancel, disconnect, reset and stop clear it, as does detaching the current
     * device.
     */
    private final AtomicBoolean requestPermission = new AtomicBoolean(false);
    /**
     * Watchdog tick; startWatchdog removes any pending tick before posting a new one.
     */
    private final Runnable previewWatchdog = new Runnable() {
        @Override
        public void run() {
            runPreviewWatchdog();
        }
    };
    /**
     * Deferred open posted by scheduleOpen; removing it before each repost keeps only the most
     * recent request pending.
     */
    private final Runnable openCameraRunnable = new Runnable() {
        @Override
        public void run() {
            registerAndOpenFirstCamera("scheduled open");
        }
    };
    /**
     * Clears the scheduled flag before rendering so the queue call after it can post the next
     * pass, which keeps the filter running as a self-scheduling loop while it is enabled.
     */
    private final Runnable materialFilterRunnable = new Runnable() {
        @Override
        public void run() {
            materialFilterFrameScheduled = false;
            renderMaterialFilterFrame();
            queueMaterialFilterFrame();
        }
    };

    /**
     * Created lazily by ensureCameraClient and destroyed by resetCameraClient and stopPreview;
     * null in between.
     */
    private MultiCameraClient cameraClient;
    /**
     * USB camera being opened or shown; assigned in onConnectDev and cleared on detach of that
     * device, disconnect, reset and stop.
     */
    private ICamera currentCamera;
    /**
     * True between startPreview and stopPreview or failStartup; nearly every callback and delayed
     * runnable checks it first and does nothing when it is false.
     */
    private boolean startRequested;
    /**
     * Latched by failStartup and cleared only by startPreview, so every automatic retry path stops
     * until the caller starts again.
     */
    private boolean startupFailed;
    /**
     * Set when the user refuses USB permission, so the rear camera stays in use until the
     * endoscope is plugged in again or the preview restarts.
     */
    private boolean usbPermissionCancelled;
    /**
     * True from openCamera until the USB camera reports OPENED, CLOSED or ERROR, so a second USB
     * open is not started while one is in flight.
     */
    private boolean openingCamera;
    /**
     * True from openPhoneBackCamera until the capture session is configured or the rear camera is
     * closed or fails.
     */
    private boolean openingPhoneCamera;
    private boolean isZoomed;
    private boolean materialFilterEnabled;
    private boolean materialFilterFrameScheduled;
    /**
     * Start time of the current open attempt, read by the watchdog's open timeout; zero means no
     * timed open is pending.
     */
    private long openingStartedAtMs;
    /**
     * Time the current source opened, used for the no-frames grace period; zero disables that
     * check because the age is then computed as 0.
     */
    private long openedAtMs;
    /**
     * Time of the last frame seen, stamped by onSurfaceTextureUpdated and also by every successful
     * frame sample in isVisualFrameStatic.
     */
    private long lastRenderedFrameAtMs;
    /**
     * Time of the last recovery that passed the cooldown; zero means none yet, which lets the
     * first recovery through.
     */
    private long lastRecoveryAtMs;
    private long viewStableAfterMs;
    /**
     * Frame-hash state owned by isVisualFrameStatic; resetFrameSignature clears it whenever a
     * camera is opened or reopened so old frames are not compared with new ones.
     */
    private long lastFrameSignatureChangedAtMs;
    private long lastMaterialFilterFrameAtMs;
    /**
     * Counted recoveries since startPreview or since the sampled picture last changed.
     */
    private int recoveryAttempt;
    private int lastFrameSignature;
    private boolean hasFrameSignature;
    private int activeCameraSource = CAMERA_SOURCE_NONE;
    private CameraManager phoneCameraManager;
    private CameraDevice phoneCameraDevice;
    private CameraCaptureSession phoneCaptureSession;
    /**
     * Surface wrapping the TextureView's SurfaceTexture; it is the only target of the rear capture
     * session and is released in closePhoneCamera.
     */
    private Surface phonePreviewSurface;
    private CaptureRequest.Builder phonePreviewRequestBuilder;
    private Size phonePreviewSize;
    private String activePhoneCameraId;
    /**
     * Camera2 device and session callbacks run on this handler's thread; every one of them posts
     * to the UI thread before reading or writing view state.
     */
    private Handler phoneCameraHandler;
    private HandlerThread phoneCameraThread;
    /**
     * Filter working buffers, allocated lazily by ensureMaterialFilterBuffers, reused across
     * frames and dropped by releaseMaterialFilterBitmaps.
     */
    private Bitmap materialFilterSourceBitmap;
    private Bitmap materialFilterOutputBitmap;
    private int[] materialFilterSourcePixels;
    private int[] materialFilterPixels;
    private int[] materialFilterOutputPixels;
    /**
     * Intermediate 960x180 image holding the result of the horizontal Lanczos pass before the
     * vertical one.
     */
    private int[] materialFilterLanczosPixels;
    /**
     * Per-output-column source indices and normalized weights, 8 entries per column; the Y pair
     * holds the same for each output row.
     */
    private int[] materialFilterLanczosXIndices;
    private float[] materialFilterLanczosXWeights;
    private int[] materialFilterLanczosYIndices;
    private float[] materialFilterLanczosYWeights;
    /**
     * Last human-readable status, returned by getStatus and usually mirrored on the status banner.
     */
    private String status = "Idle";

    public HarboUvcPreviewView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        // Clipping keeps a CROP-measured preview that is larger than this frame from drawing
        // outside its bounds.
        setClipChildren(true);
        setClipToPadding(true);

        previewView = new ZoomableTextureView(context);
        previewView.setScaleMode(ZoomableTextureView.ScaleMode.CROP);
        addView(previewView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                Gravity.CENTER));

        materialFilterOverlay = new ImageView(context);
        materialFilterOverlay.setBackgroundColor(Color.TRANSPARENT);
        materialFilterOverlay.setScaleType(ImageView.ScaleType.CENTER_CROP);
        materialFilterOverlay.setVisibility(GONE);
        addView(materialFilterOverlay, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                Gravity.CENTER));

        statusOverlay = new TextView(context);
        statusOverlay.setTextColor(Color.WHITE);
        statusOverlay.setTextSize(13f);
        statusOverlay.setGravity(Gravity.CENTER);
        statusOverlay.setPadding(18, 10, 18, 10);
        // Black at alpha 170 of 255, so white text stays readable over any video.
        statusOverlay.setBackgroundColor(Color.argb(170, 0, 0, 0));
        statusOverlay.setVisibility(GONE);
        FrameLayout.LayoutParams statusLp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        statusLp.leftMargin = 24;
        statusLp.rightMargin = 24;
        addView(statusOverlay, statusLp);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                togglePreviewZoom(e.getX(), e.getY());
                return true;
            }
        });
        // Clickable so the texture view keeps receiving the full touch stream that the listener
        // below feeds to the detector.
        previewView.setClickable(true);
        previewView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        previewView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // An open is scheduled only after startPreview; marking the view unstable first
                // delays it by the settle time while the new surface finishes layout.
                if (startRequested) {
                    markViewUnstable();
                    scheduleOpen("surface available");
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                // A size change restarts the settle window and resizes the USB renderer at once; a
                // reopen through scheduleOpen follows when a preview is requested.
                markViewUnstable();
                if (currentCamera != null) {
                    currentCamera.setRenderSize(width, height);
                }
                if (startRequested) {
                    scheduleOpen("surface size changed");
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // The whole preview is torn down with its surface; returning true tells
                // TextureView that no more rendering will happen and that it may release the
                // SurfaceTexture itself.
                stopPreview();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // Each new frame stamps the time read by the watchdog and isFeedFresh, and gives
                // the filter a chance to schedule its next pass, which queueMaterialFilterFrame
                // throttles.
                lastRenderedFrameAtMs = SystemClock.elapsedRealtime();
                if (startRequested) {
                    hideStatusOverlay();
                    status = activeCameraSource == CAMERA_SOURCE_PHONE
                            ? "Rear phone camera preview running."
                            : "Endoscope preview running.";
                }
                queueMaterialFilterFrame();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reattaching restarts the settle window; an open follows only if a start is still
        // requested.
        markViewUnstable();
        if (startRequested) {
            scheduleOpen("view attached");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // stopPreview only queues its teardown with post, so the cameras are closed when that
        // runnable runs rather than inside this call.
        stopPreview();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any size change restarts the settle window before a reopen is scheduled.
        markViewUnstable();
        if (startRequested) {
            scheduleOpen("view size changed");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Regaining window focus re-triggers an open; scheduleOpen drops any pending open first,
        // so bursts of focus, size and attach events collapse into one delayed open.
        if (hasWindowFocus && startRequested) {
            markViewUnstable();
            scheduleOpen("window focus");
        }
    }

    /**
     * Posted so it may be called from any thread. The runnable resets start, recovery and frame
     * state, including an earlier failure or USB permission refusal, then starts the watchdog and
     * schedules the first open after the settle delay.
     */
    public void startPreview() {
        post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "startPreview");
                startRequested = true;
                startupFailed = false;
                usbPermissionCancelled = false;
                openingCamera = false;
                openingPhoneCamera = false;
                openingStartedAtMs = 0L;
                recoveryAttempt = 0;
                lastRecoveryAtMs = 0L;
                openedAtMs = 0L;
                lastRenderedFrameAtMs = 0L;
                resetFrameSignature();
                markViewUnstable();
                status = "Preparing live camera...";
                showStatusOverlay(status);
                startWatchdog();
                scheduleOpen("startPreview");
            }
        });
    }

    /**
     * Posted full teardown: pending opens and the watchdog are cancelled first so nothing reopens
     * during it, then the filter, the rear camera and its thread, every USB camera and the client
     * are released and all timing state is cleared.
     */
    public void stopPreview() {
        post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "stopPreview");
                startRequested = false;
                startupFailed = false;
                openingCamera = false;
                openingPhoneCamera = false;
                activeCameraSource = CAMERA_SOURCE_NONE;
                openingStartedAtMs = 0L;
                removeCallbacks(openCameraRunnable);
                stopWatchdog();
                resetPreviewZoom();
                setMaterialFilterEnabledOnUiThread(false);
                releaseMaterialFilterBitmaps();
                closePhoneCamera();
                // The rear device is closed before its handler thread is stopped, so the close is
                // issued while that callback thread still exists.
                stopPhoneCameraThread();
                if (currentCamera != null) {
                    // The state callback is cleared before each closeCamera so this view is no
                    // longer registered when the camera reports its close.
                    currentCamera.setCameraStateCallBack(null);
                    currentCamera.closeCamera();
                    currentCamera = null;
                }
                for (ICamera camera : cameraMap.values()) {
                    camera.setCameraStateCallBack(null);
                    camera.closeCamera();
                }
                cameraMap.clear();
                if (cameraClient != null) {
                    cameraClient.unRegister();
                    cameraClient.destroy();
                    cameraClient = null;
                }
                requestPermission.set(false);
                openedAtMs = 0L;
                lastRenderedFrameAtMs = 0L;
                lastRecoveryAtMs = 0L;
                recoveryAttempt = 0;
                resetFrameSignature();
                status = "Camera off.";
                hideStatusOverlay();
            }
        });
    }

    public boolean isCameraOpened() {
        // True when the USB camera reports itself open, or when a rear device and its configured
        // session both exist with the rear source active.
        return currentCamera != null && currentCamera.isCameraOpened() || isPhoneCameraOpened();
    }

    public String getStatus() {
        return status;
    }

    public boolean isPreviewHealthy() {
        // isFeedFresh takes a frame sample, so calling this also advances the frame hash state and
        // stamps the frame time.
        return startRequested
                && !startupFailed
                && isCameraOpened()
                && isFeedFresh();
    }

    public boolean isStartupFailed() {
        return startupFailed;
    }

    /**
     * Returns whether a capture was started. The rear path saves synchronously from the preview
     * bitmap; the USB path hands off to captureImage and returns true at once, with the outcome
     * reported only through status. A stale USB feed triggers recovery instead of capturing.
     */
    public boolean capturePhoto(final String absolutePath) {
        if (absolutePath == null || absolutePath.trim().length() == 0) {
            status = "Capture path is empty.";
            return false;
        }
        if (startupFailed) {
            status = "Camera startup failed.";
            showStatusOverlay(status);
            return false;
        }
        if (activeCameraSource == CAMERA_SOURCE_PHONE) {
            return capturePhonePreviewPhoto(absolutePath);
        }
        final ICamera camera = currentCamera;
        if (camera == null || !camera.isCameraOpened()) {
            status = "Camera is not open yet.";
            showStatusOverlay(status);
            return false;
        }
        // The freshness check includes the frame hash, so a picture unchanged for over 8 s blocks
        // capture even while surface updates keep arriving.
        if (!isFeedFresh()) {
            status = "Camera feed is stalled. Reconnecting before capture.";
            showStatusOverlay(status);
            recoverCamera("capture requested while feed is stale");
            return false;
        }
        camera.captureImage(new ICaptureCallBack() {
            @Override
            public void onBegin() {
                status = "Capturing photo...";
            }

            @Override
            public void onError(String error) {
                status = "Photo error: " + (error == null ? "unknown" : error);
            }

            @Override
            public void onComplete(String savedPath) {
                // Falls back to the requested path when the library reports no saved path.
                status = "Photo saved: " + (savedPath == null ? absolutePath : savedPath);
            }
        }, absolutePath);
        return true;
    }

    public void setMaterialFilterEnabled(final boolean enabled) {
        // Posted so the flag and overlay change on the UI thread whatever thread the caller is on.
        post(new Runnable() {
            @Override
            public void run() {
                setMaterialFilterEnabledOnUiThread(enabled);
            }
        });
    }

    public boolean isMaterialFilterEnabled() {
        return materialFilterEnabled;
    }

    /**
     * Handles state reports from the USB camera this view opened. OPENED ends the open, starts the
     * no-frames grace and marks USB as active; CLOSED only clears USB as active and leaves
     * reopening to the watchdog; ERROR schedules recoverCamera.
     */
    @Override
    public void onCameraState(ICamera self, State code, String msg) {
        if (code == State.OPENED) {
            Log.i(TAG, "endoscope camera opened");
            openingCamera = false;
            openingStartedAtMs = 0L;
            openedAtMs = SystemClock.elapsedRealtime();
            // Cleared so the watchdog waits for frames from this session rather than counting
            // earlier ones.
            lastRenderedFrameAtMs = 0L;
            activeCameraSource = CAMERA_SOURCE_USB;
            status = "Waiting for endoscope video...";
            showStatusOverlay(status);
            startWatchdog();
        } else if (code == State.CLOSED) {
            Log.i(TAG, "endoscope camera closed");
            openingCamera = false;
            openingStartedAtMs = 0L;
            if (activeCameraSource == CAMERA_SOURCE_USB) {
                activeCameraSource = CAMERA_SOURCE_NONE;
            }
            status = "Endoscope camera closed.";
            if (startRequested) {
                showStatusOverlay("Endoscope reconnecting...");
            }
        } else if (code == State.ERROR) {
            Log.e(TAG, "endoscope camera error: " + msg);
            openingCamera = false;
            openingStartedAtMs = 0L;
            status = "Endoscope error: " + (msg == null ? "unknown" : msg);
            showStatusOverlay(status);
            // Recovery runs 1.2 s later, and recoverCamera's cooldown and attempt counter still
            // apply when it does.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    recoverCamera("endoscope error");
                }
            }, 1200L);
        }
    }

    /**
     * USB video devices take priority. The phone camera is used only when none is present or USB
     * permission was refused. This method asks for USB permission only; the USB camera is actually
     * opened in onConnectDev once permission is granted.
     */
    private void registerAndOpenFirstCamera(String reason) {
        if (!startRequested) {
            return;
        }
        if (startupFailed) {
            showStatusOverlay(status);
            return;
        }
        // Not settled yet: the open is rescheduled rather than attempted, so every path waits out
        // the settle window.
        if (!isPreviewSurfaceReady()) {
            scheduleOpen("waiting for stable surface after " + reason);
            return;
        }
        // The client must exist before permission can be requested; creating it also registers the
        // device callbacks below.
        ensureCameraClient();
        List<UsbDevice> devices = getUsbVideoDevices();
        // A refused permission keeps the rear camera in use even while an endoscope is attached.
        if (devices.isEmpty() || usbPermissionCancelled) {
            Log.i(TAG, "No USB endoscope detected; using rear phone camera.");
            requestPermission.set(false);
            openPhoneBackCamera("no USB endoscope after " + reason);
            return;
        }
        // An endoscope takes priority over a rear camera that is running or opening, which is
        // closed before USB opening begins.
        if (isPhoneCameraOpened() || openingPhoneCamera) {
            status = "Endoscope detected. Switching cameras...";
            showStatusOverlay(status);
            closePhoneCamera();
        }
        // Every attached video device gets a CameraUVC in cameraMap, though only the first one is
        // asked for permission below.
        for (UsbDevice device : devices) {
            ensureCamera(device);
        }
        // Nothing more to do while a USB camera is open or its open is still in flight.
        if ((currentCamera != null && currentCamera.isCameraOpened()) || openingCamera) {
            return;
        }
        if (!requestPermission.get()) {
            UsbDevice device = devices.get(0);
            // Formats ids as four hex digits, for example vendor id 255 prints as 0x00FF.
            status = String.format(Locale.US,
                    "Opening endoscope VID 0x%04X PID 0x%04X...",
                    device.getVendorId(),
                    device.getProductId());
            showStatusOverlay(status);
            // compareAndSet makes the request one-shot until a connect, cancel, disconnect or
            // reset clears the flag.
            if (requestPermission.compareAndSet(false, true)) {
                Log.i(TAG, "requesting USB permission for " + device.getDeviceName());
                cameraClient.requestPermission(device);
            }
        }
    }

    /**
     * Creates and registers the MultiCameraClient once. The device callbacks installed here are
     * where a USB camera first receives its control block and is opened, and where attach, detach,
     * disconnect and permission refusal update the view's state.
     */
    private void ensureCameraClient() {
        if (cameraClient != null) {
            return;
        }
        cameraClient = new MultiCameraClient(getContext().getApplicationContext(),
                new IDeviceConnectCallBack() {
                    @Override
                    public void onAttachDev(UsbDevice device) {
                        // Attach and detach ignore devices without a video-class interface.
                        if (device == null || !hasVideoInterface(device)) {
                            return;
                        }
                        Log.i(TAG, "USB attach " + device.getDeviceName());
                        ensureCamera(device);
                        // A new attach undoes an earlier permission refusal; any rear camera is
                        // closed and the endoscope is tried after the settle delay.
                        usbPermissionCancelled = false;
                        status = "Endoscope attached. Opening...";
                        showStatusOverlay(status);
                        if (startRequested && !startupFailed) {
                            closePhoneCamera();
                            scheduleOpen("USB attach");
                        }
                    }

                    @Override
                    public void onDetachDec(UsbDevice device) {
                        if (device == null || !hasVideoInterface(device)) {
                            return;
                        }
                        Log.i(TAG, "USB detach " + device.getDeviceName());
                        // The detached device's camera leaves the map and is closed, with its
                        // control block and callback cleared first.
                        ICamera camera = cameraMap.remove(device.getDeviceId());
                        if (camera != null) {
                            camera.setUsbControlBlock(null);
                            camera.setCameraStateCallBack(null);
                            camera.closeCamera();
                        }
                        // When no camera was mapped and none is current, null equals null and this
                        // reset branch also runs.
                        if (camera == currentCamera) {
                            currentCamera = null;
                            openingCamera = false;
                            openingStartedAtMs = 0L;
                            requestPermission.set(false);
                            activeCameraSource = CAMERA_SOURCE_NONE;
                            status = "Endoscope detached.";
                            showStatusOverlay(status);
                            if (startRequested) {
                                scheduleOpen("USB detach");
                            }
                        }
                    }

                    @Override
                    public void onConnectDev(final UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
                        // A missing device or control block only clears the pending-permission
                        // flag.
                        if (device == null || ctrlBlock == null) {
                            requestPermission.set(false);
                            return;
                        }
                        Log.i(TAG, "USB connect " + device.getDeviceName());
                        requestPermission.set(false);
                        if (!startRequested || startupFailed) {
                            return;
                        }
                        // Permission can arrive before the view has settled; the scheduled open
                        // then reaches registerAndOpenFirstCamera, which requests permission again
                        // because the flag was just cleared.
                        if (!isPreviewSurfaceReady()) {
                            scheduleOpen("USB connected before stable surface");
                            return;
                        }
                        // Only one USB open at a time: while a camera is open or opening, further
                        // connects are ignored.
                        if (!openingCamera && (currentCamera == null || !currentCamera.isCameraOpened())) {
                            closePhoneCamera();
                            ICamera camera = ensureCamera(device);
                            camera.setUsbControlBlock(ctrlBlock);
                            currentCamera = camera;
                            status = "Endoscope connected. Starting video...";
                            showStatusOverlay(status);
                            openCamera(camera);
                        }
                    }

                    @Override
                    public void onDisConnectDec(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
                        Log.i(TAG, "USB disconnect " + (device == null ? "unknown" : device.getDeviceName()));
                        if (currentCamera != null) {
                            currentCamera.setCameraStateCallBack(null);
                            currentCamera.closeCamera();
                            currentCamera = null;
                        }
                        openingCamera = false;
                        openingStartedAtMs = 0L;
                        requestPermission.set(false);
                        activeCameraSource = CAMERA_SOURCE_NONE;
                        if (startRequested) {
                            status = "Endoscope disconnected.";
                            showStatusOverlay(status);
                            // Retries after 700 ms by calling registerAndOpenFirstCamera directly;
                            // that method still checks the settle window itself and reschedules if
                            // needed.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    registerAndOpenFirstCamera("USB disconnect retry");
                                }
                            }, 700L);
                        }
                    }

                    @Override
                    public void onCancelDev(UsbDevice device) {
                        Log.w(TAG, "USB permission cancelled");
                        requestPermission.set(false);
                        // Latches the rear-camera fallback until a new attach or startPreview
                        // clears it.
                        usbPermissionCancelled = true;
                        status = "Endoscope permission was cancelled. Using rear phone camera.";
                        showStatusOverlay(status);
                        if (startRequested && !startupFailed) {
                            openPhoneBackCamera("USB permission cancelled");
                        }
                    }
                });
        cameraClient.register();
    }

    /**
     * Returns the camera mapped to the device id, creating a CameraUVC on first sight; repeated
     * calls for the same device reuse one instance.
     */
    private ICamera ensureCamera(UsbDevice device) {
        ICamera camera = cameraMap.get(device.getDeviceId());
        if (camera == null) {
            camera = new CameraUVC(getContext().getApplicationContext(), device);
            cameraMap.put(device.getDeviceId(), camera);
        }
        return camera;
    }

    /**
     * Starts the USB stream into previewView. The rear camera is closed first, and the opening and
     * opened stamps both start now, so the watchdog's open timeout and no-frames grace count from
     * the request. The view registers as state callback before openCamera so OPENED, CLOSED and
     * ERROR reach onCameraState.
     */
    private void openCamera(ICamera camera) {
        if (camera == null || !startRequested || startupFailed) {
            return;
        }
        if (!isPreviewSurfaceReady()) {
            openingCamera = false;
            scheduleOpen("open requested before stable surface");
            return;
        }
        Log.i(TAG, "openCamera");
        closePhoneCamera();
        openingCamera = true;
        activeCameraSource = CAMERA_SOURCE_USB;
        openingStartedAtMs = SystemClock.elapsedRealtime();
        openedAtMs = openingStartedAtMs;
        lastRenderedFrameAtMs = 0L;
        resetFrameSignature();
        status = "Starting endoscope video...";
        showStatusOverlay(status);
        // 1280x720 through the OpenGL renderer, no rotation, aspect ratio applied, no audio and no
        // raw frame data.
        CameraRequest request = new CameraRequest.Builder()
                .setPreviewWidth(PREVIEW_WIDTH)
                .setPreviewHeight(PREVIEW_HEIGHT)
                .setRenderMode(CameraRequest.RenderMode.OPENGL)
                .setDefaultRotateType(RotateType.ANGLE_0)
                .setAudioSource(CameraRequest.AudioSource.NONE)
                .setAspectRatioShow(true)
                .setCaptureRawImage(false)
                .setRawPreviewData(false)
                .create();
        camera.setCameraStateCallBack(this);
        camera.openCamera(previewView, request);
    }

    private void startWatchdog() {
        // Removing first means a restart delays the next tick by a full interval instead of adding
        // a second pending tick.
        removeCallbacks(previewWatchdog);
        postDelayed(previewWatchdog, WATCHDOG_INTERVAL_MS);
    }

    private void stopWatchdog() {
        removeCallbacks(previewWatchdog);
    }

    /**
     * Pushes the earliest allowed open 900 ms past now; a change at t=10 000 ms keeps
     * isPreviewSurfaceReady false until t=10 900 ms.
     */
    private void markViewUnstable() {
        viewStableAfterMs = SystemClock.elapsedRealtime() + VIEW_SETTLE_MS;
    }

    /**
     * Debounces open requests: any pending open is dropped and one runnable is posted after
     * max(250 ms, time left in the settle window). Right after markViewUnstable that is 900 ms;
     * with the window already passed it is 250 ms; if the surface is not ready yet the delay is at
     * least 500 ms.
     */
    private void scheduleOpen(String reason) {
        if (!startRequested || startupFailed) {
            return;
        }
        removeCallbacks(openCameraRunnable);
        long nowMs = SystemClock.elapsedRealtime();
        long delay = Math.max(250L, viewStableAfterMs - nowMs);
        if (!isPreviewSurfaceReady()) {
            status = "Preparing camera view...";
            showStatusOverlay(status);
            delay = Math.max(delay, 500L);
        } else {
            // The status text only reflects whether a video device is attached at this moment.
            status = getUsbVideoDevices().isEmpty() ? "Starting rear phone camera..." : "Starting endoscope camera...";
            showStatusOverlay(status);
        }
        Log.i(TAG, "scheduleOpen: " + reason + ", delay=" + delay);
        postDelayed(openCameraRunnable, delay);
    }

    /**
     * Ready only when attached with a window token, shown, this view and the texture view both
     * have non-zero size, the SurfaceTexture exists and the settle window has passed.
     */
    private boolean isPreviewSurfaceReady() {
        long nowMs = SystemClock.elapsedRealtime();
        return isAttachedToWindow()
                && getWindowToken() != null
                && isShown()
                && getWidth() > 0
                && getHeight() > 0
                && previewView.isAvailable()
                && previewView.getWidth() > 0
                && previewView.getHeight() > 0
                && nowMs >= viewStableAfterMs;
    }

    /**
     * One watchdog tick. With no usable endoscope it keeps the rear camera open and healthy; with
     * one present it first evicts the rear camera, then opens or checks the USB camera. Health
     * checks run in order: no frames within the grace period, a frozen frame hash, then a stale
     * frame time.
     */
    private void runPreviewWatchdog() {
        if (!startRequested) {
            return;
        }
        if (startupFailed) {
            showStatusOverlay(status);
            return;
        }
        // While the surface settles no camera logic runs; an open is rescheduled and the tick
        // repeats.
        if (!isPreviewSurfaceReady()) {
            status = "Preparing camera view...";
            showStatusOverlay(status);
            scheduleOpen("watchdog waiting for stable surface");
            postDelayed(previewWatchdog, WATCHDOG_INTERVAL_MS);
            return;
        }
        long nowMs = SystemClock.elapsedRealtime();
        // A refused permission counts as no endoscope, the same rule registerAndOpenFirstCamera
        // uses.
        boolean hasUsbEndoscope = !usbPermissionCancelled && !getUsbVideoDevices().isEmpty();
        if (!hasUsbEndoscope) {
            requestPermission.set(false);
            // A USB session left over from an unplugged endoscope is torn down completely before
            // the rear camera takes over.
            if (activeCameraSource == CAMERA_SOURCE_USB) {
                resetCameraClient();
            }
            if (!isPhoneCameraOpened()) {
                // openingStartedAtMs is cleared once the session is configured. The 5 s timeout
                // therefore covers the device open and the session setup.
                if (openingPhoneCamera
                        && openingStartedAtMs > 0L
                        && nowMs - openingStartedAtMs > OPEN_FRAME_GRACE_MS) {
                    recoverPhoneCamera("rear camera open timed out");
                } else if (!openingPhoneCamera) {
                    openPhoneBackCamera("watchdog no USB endoscope");
                }
                postDelayed(previewWatchdog, WATCHDOG_INTERVAL_MS);
                return;
            }
            // visualFrozen is computed first; because a successful sample also stamps
            // lastRenderedFrameAtMs, the no-frames branch below is reached only when no sample
            // could be read.
            boolean visualFrozen = isVisualFrameStatic(nowMs);
            // Ages are 0 when the stamp is 0, so an unset time never looks stale; a rear camera
            // opened at t=20 000 ms with no frame by t=26 000 ms has openedAge 6000 > 5000 and is
            // recovered.
            long renderedAge = lastRenderedFrameAtMs <= 0L ? 0L
                    : nowMs - lastRenderedFrameAtMs;
            long openedAge = openedAtMs <= 0L ? 0L : nowMs - openedAtMs;
            if (lastRenderedFrameAtMs <= 0L) {
                if (openedAge > OPEN_FRAME_GRACE_MS) {
                    recoverPhoneCamera("rear camera opened but no rendered frames arrived");
                } else {
                    status = "Waiting for rear phone camera video...";
                    showStatusOverlay(status);
                }
            } else if (visualFrozen) {
                recoverPhoneCamera("rear camera image is static");
            } else if (renderedAge > FRAME_STALE_MS) {
                recoverPhoneCamera("rear camera feed stalled");
            } else {
                hideStatusOverlay();
            }
            postDelayed(previewWatchdog, WATCHDOG_INTERVAL_MS);
            return;
        }
        // An endoscope is present while the rear camera is in use: it is closed and USB is tried
        // immediately instead of through a scheduled open.
        if (isPhoneCameraOpened() || openingPhoneCamera) {
            status = "Endoscope detected. Switching cameras...";
            showStatusOverlay(status);
            closePhoneCamera();
            registerAndOpenFirstCamera("watchdog USB priority");
            postDelayed(previewWatchdog, WATCHDOG_INTERVAL_MS);
            return;
        }
        boolean cameraOpened = currentCamera != null && currentCamera.isCameraOpened();
        if (!cameraOpened) {
            // A USB open that has not reported OPENED within 5 s is recovered; otherwise
            // registerAndOpenFirstCamera is called, which returns early while an open is still in
            // flight.
            if (openingCamera
                    && openingStartedAtMs > 0L
                    && nowMs - openingStartedAtMs > OPEN_FRAME_GRACE_MS) {
                recoverCamera("camera open timed out");
            } else {
                status = "Endoscope detected. Opening...";
                showStatusOverlay(status);
                registerAndOpenFirstCamera("watchdog closed camera");
            }
            postDelayed(previewWatchdog, WATCHDOG_INTERVAL_MS);
            return;
        }
        // Same three health checks as the rear path, routed to recoverCamera, which applies the
        // USB reset escalation.
        boolean visualFrozen = isVisualFrameStatic(nowMs);
        long renderedAge = lastRenderedFrameAtMs <= 0L ? 0L
                : nowMs - lastRenderedFrameAtMs;
        long openedAge = openedAtMs <= 0L ? 0L : nowMs - openedAtMs;
        if (lastRenderedFrameAtMs <= 0L) {
            if (openedAge > OPEN_FRAME_GRACE_MS) {
                recoverCamera("camera opened but no rendered frames arrived");
            } else {
                status = "Waiting for endoscope video...";
                showStatusOverlay(status);
            }
        } else if (visualFrozen) {
            recoverCamera("rendered image is static");
        } else if (renderedAge > FRAME_STALE_MS) {
            recoverCamera("rendered camera feed stalled");
        } else {
            hideStatusOverlay();
        }
        postDelayed(previewWatchdog, WATCHDOG_INTERVAL_MS);
    }

    /**
     * Fresh means a frame stamp no older than 3.5 s, a hash that changed within 8 s or no hash
     * yet, and a sample that is not frozen; a frame at t=10 000 ms stays fresh until t=13 500 ms.
     * The sample taken here also updates the hash state and frame stamp.
     */
    private boolean isFeedFresh() {
        long nowMs = SystemClock.elapsedRealtime();
        boolean visualFrozen = isVisualFrameStatic(nowMs);
        boolean renderedFresh = lastRenderedFrameAtMs > 0L
                && nowMs - lastRenderedFrameAtMs <= FRAME_STALE_MS;
        boolean byteFresh = !hasFrameSignature
                || lastFrameSignatureChangedAtMs <= 0L
                || nowMs - lastFrameSignatureChangedAtMs <= STATIC_FRAME_STALE_MS;
        return renderedFresh && byteFresh && !visualFrozen;
    }

    /**
     * Opens the first back-facing Camera2 device with a usable size into the TextureView. It
     * returns quietly when stopped, not settled, or already open or opening; a missing CAMERA
     * permission or no back camera calls failStartup. The lint suppression relies on
     * hasCameraPermission having been checked just before.
     */
    @SuppressLint("MissingPermission")
    private void openPhoneBackCamera(String reason) {
        if (!startRequested || startupFailed) {
            return;
        }
        if (!isPreviewSurfaceReady()) {
            scheduleOpen("rear camera requested before stable surface");
            return;
        }
        if (isPhoneCameraOpened() || openingPhoneCamera) {
            return;
        }
        if (!hasCameraPermission()) {
            failStartup("Camera permission is required for live rear camera mode.");
            return;
        }

        PhoneCameraSelection selection = findBackPhoneCamera();
        if (selection == null) {
            failStartup(STATUS_NO_CAMERA);
            return;
        }

        try {
            // Any earlier rear session is released and the handler thread started before the
            // texture is wrapped in a new Surface.
            closePhoneCamera();
            startPhoneCameraThread();
            SurfaceTexture surfaceTexture = previewView.getSurfaceTexture();
            if (surfaceTexture == null) {
                scheduleOpen("rear camera waiting for surface texture");
                return;
            }
            activePhoneCameraId = selection.cameraId;
            phonePreviewSize = selection.previewSize;
            // The texture buffer takes the chosen camera size and the view's aspect follows it, so
            // CROP measuring fills the frame without stretching the picture.
            previewView.setAspectRatio(phonePreviewSize.getWidth(), phonePreviewSize.getHeight());
            surfaceTexture.setDefaultBufferSize(phonePreviewSize.getWidth(), phonePreviewSize.getHeight());
            phonePreviewSurface = new Surface(surfaceTexture);
            // State is set before openCamera so the watchdog sees an open in progress and its 5 s
            // timeout starts now.
            openingPhoneCamera = true;
            openingStartedAtMs = SystemClock.elapsedRealtime();
            openedAtMs = openingStartedAtMs;
            lastRenderedFrameAtMs = 0L;
            activeCameraSource = CAMERA_SOURCE_PHONE;
            resetFrameSignature();
            status = "Opening rear phone camera...";
            showStatusOverlay(status);
            Log.i(TAG, "openPhoneBackCamera: " + reason + ", id=" + activePhoneCameraId);
            selection.manager.openCamera(activePhoneCameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(final CameraDevice camera) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // A camera that finishes opening after a stop, a failure or a switch
                            // to USB is closed rather than kept.
                            if (!startRequested
                                    || startupFailed
                                    || activeCameraSource != CAMERA_SOURCE_PHONE) {
                                camera.close();
                                return;
                            }
                            phoneCameraDevice = camera;
                            openedAtMs = SystemClock.elapsedRealtime();
                            status = "Rear phone camera opened. Starting video...";
                            showStatusOverlay(status);
                            startPhonePreviewSession();
                        }
                    });
                }

                @Override
                public void onDisconnected(final CameraDevice camera) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // The device is always closed, but shared fields are cleared only when
                            // it is the current device, so a late callback from an older device
                            // cannot clear a newer one; a normal reopen is then scheduled.
                            camera.close();
                            if (camera == phoneCameraDevice) {
                                phoneCameraDevice = null;
                                phoneCaptureSession = null;
                            }
                            openingPhoneCamera = false;
                            if (activeCameraSource == CAMERA_SOURCE_PHONE) {
                                activeCameraSource = CAMERA_SOURCE_NONE;
                            }
                            status = "Rear phone camera disconnected.";
                            showStatusOverlay(status);
                            if (startRequested) {
                                scheduleOpen("rear camera disconnected");
                            }
                        }
                    });
                }

                @Override
                public void onError(final CameraDevice camera, final int error) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Errors go through recoverPhoneCamera, so they count against the
                            // attempt limit and respect the cooldown.
                            camera.close();
                            if (camera == phoneCameraDevice) {
                                phoneCameraDevice = null;
                                phoneCaptureSession = null;
                            }
                            openingPhoneCamera = false;
                            status = "Rear phone camera error: " + error;
                            showStatusOverlay(status);
                            recoverPhoneCamera("rear camera error " + error);
                        }
                    });
                }
            }, phoneCameraHandler);
        } catch (Exception e) {
            Log.e(TAG, "open rear phone camera failed", e);
            openingPhoneCamera = false;
            status = "Rear phone camera failed: " + e.getMessage();
            showStatusOverlay(status);
            recoverPhoneCamera("open rear phone camera failed");
        }
    }

    /**
     * Builds a preview request aimed at phonePreviewSurface with automatic 3A control and creates
     * a single-output session. When the session is configured, the UI thread starts a repeating
     * request and restarts the frame timers; configuration failures and access errors go through
     * recoverPhoneCamera.
     */
    private void startPhonePreviewSession() {
        if (!startRequested || startupFailed || phoneCameraDevice == null || phonePreviewSurface == null) {
            return;
        }
        try {
            phonePreviewRequestBuilder = phoneCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            phonePreviewRequestBuilder.addTarget(phonePreviewSurface);
            phonePreviewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            phoneCameraDevice.createCaptureSession(
                    Arrays.asList(phonePreviewSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(final CameraCaptureSession session) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    // Sessions that complete after a stop, a failure, a source
                                    // switch, or for a device that is no longer current are closed
                                    // instead of used.
                                    if (!startRequested
                                            || startupFailed
                                            || activeCameraSource != CAMERA_SOURCE_PHONE
                                            || phoneCameraDevice == null
                                            || session.getDevice() != phoneCameraDevice) {
                                        session.close();
                                        return;
                                    }
                                    try {
                                        phoneCaptureSession = session;
                                        openingPhoneCamera = false;
                                        openingStartedAtMs = 0L;
                                        phoneCaptureSession.setRepeatingRequest(
                                                phonePreviewRequestBuilder.build(),
                                                null,
                                                phoneCameraHandler);
                                        // From here the no-frames grace counts from this stamp,
                                        // and the frame hash starts over for the new stream.
                                        openedAtMs = SystemClock.elapsedRealtime();
                                        lastRenderedFrameAtMs = 0L;
                                        resetFrameSignature();
                                        status = "Waiting for rear phone camera video...";
                                        showStatusOverlay(status);
                                        // startWatchdog resets the tick so the first check comes a
                                        // full second after streaming begins.
                                        startWatchdog();
                                    } catch (CameraAccessException e) {
                                        Log.e(TAG, "rear camera repeating request failed", e);
                                        status = "Rear phone camera preview failed: "
                                                + e.getMessage();
                                        showStatusOverlay(status);
                                        recoverPhoneCamera("rear camera repeating request failed");
                                    }
                                }
                            });
                        }

                        @Override
                        public void onConfigureFailed(final CameraCaptureSession session) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    // A failure of a session whose camera was closed or replaced
                                    // is stale and ignored.
                                    if (session.getDevice() != phoneCameraDevice) {
                                        return;
                                    }
                                    status = "Rear phone camera preview could not be configured.";
                                    showStatusOverlay(status);
                                    recoverPhoneCamera("rear camera session configure failed");
                                }
                            });
                        }
                    },
                    phoneCameraHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "start rear camera preview failed", e);
            status = "Rear phone camera preview failed: " + e.getMessage();
            showStatusOverlay(status);
            recoverPhoneCamera("start rear camera preview failed");
        }
    }

    /**
     * Saves what the TextureView currently shows as a JPEG at quality 95, on the caller's thread.
     * The bitmap has the texture view's measured size, which in CROP mode can be larger than the
     * visible frame. Missing parent folders are created, and the stream is closed and the bitmap
     * recycled on every path.
     */
    private boolean capturePhonePreviewPhoto(String absolutePath) {
        if (!isFeedFresh()) {
            status = "Rear phone camera feed is not ready yet.";
            showStatusOverlay(status);
            return false;
        }
        Bitmap bitmap = null;
        FileOutputStream outputStream = null;
        try {
            bitmap = previewView.getBitmap();
            if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                status = "Rear phone camera photo was not captured.";
                showStatusOverlay(status);
                return false;
            }
            File outputFile = new File(absolutePath);
            File parentFile = outputFile.getParentFile();
            if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs()) {
                status = "Photo folder could not be created.";
                showStatusOverlay(status);
                return false;
            }
            outputStream = new FileOutputStream(outputFile);
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
            if (!compressed) {
                status = "Rear phone camera photo could not be saved.";
                showStatusOverlay(status);
                return false;
            }
            outputStream.flush();
            status = "Photo saved: " + absolutePath;
            return true;
        } catch (IOException e) {
            Log.e(TAG, "save rear camera photo failed", e);
            status = "Photo error: " + e.getMessage();
            showStatusOverlay(status);
            return false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Rate-limited rear-camera restart: a call within 4.5 s of the last counted one is dropped,
     * otherwise it is counted and the sixth counted call fails startup. Calls at t=100 000 and
     * t=103 000 ms count once; one at t=105 000 ms counts as the second. The camera is closed now
     * and reopened 1.4 s later.
     */
    private void recoverPhoneCamera(String reason) {
        if (!startRequested) {
            return;
        }
        long nowMs = SystemClock.elapsedRealtime();
        if (lastRecoveryAtMs > 0L
                && nowMs - lastRecoveryAtMs < RECOVERY_COOLDOWN_MS) {
            return;
        }
        lastRecoveryAtMs = nowMs;
        recoveryAttempt++;
        if (recoveryAttempt > MAX_RECOVERY_ATTEMPTS) {
            failStartup("Rear phone camera failed to start after retries.");
            return;
        }
        status = String.format(Locale.US,
                "Rear phone camera reconnecting... (%d)",
                recoveryAttempt);
        Log.w(TAG, "recoverPhoneCamera: " + reason + ", attempt=" + recoveryAttempt);
        showStatusOverlay(status);
        resetPreviewZoom();
        closePhoneCamera();
        // Stamps are cleared so the reopened session gets a full grace period and a new frame
        // hash.
        openedAtMs = 0L;
        lastRenderedFrameAtMs = 0L;
        resetFrameSignature();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!startRequested || startupFailed) {
                    return;
                }
                openPhoneBackCamera("rear camera recovery retry");
            }
        }, RETRY_REOPEN_DELAY_MS);
    }

    /**
     * Stays false during opening; it turns true only once the session is configured and stored.
     */
    private boolean isPhoneCameraOpened() {
        return activeCameraSource == CAMERA_SOURCE_PHONE
                && phoneCameraDevice != null
                && phoneCaptureSession != null;
    }

    private boolean hasCameraPermission() {
        // Before Android 6.0 the permission is granted at install, so no runtime check applies.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || getContext().checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Walks camera ids in the order CameraManager returns them and takes the first back-facing one
     * that has a stream map and at least one valid SurfaceTexture size. An access error ends the
     * search and returns null.
     */
    private PhoneCameraSelection findBackPhoneCamera() {
        try {
            CameraManager manager = getPhoneCameraManager();
            if (manager == null) {
                return null;
            }
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // A camera with no LENS_FACING value is skipped along with front and external
                // ones.
                if (lensFacing == null || lensFacing != CameraCharacteristics.LENS_FACING_BACK) {
                    continue;
                }
                StreamConfigurationMap map = characteristics.get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) {
                    continue;
                }
                Size previewSize = chooseBestSize(
                        map.getOutputSizes(SurfaceTexture.class),
                        PREVIEW_WIDTH,
                        PREVIEW_HEIGHT);
                if (previewSize != null) {
                    return new PhoneCameraSelection(manager, cameraId, previewSize);
                }
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "find rear phone camera failed", e);
        }
        return null;
    }

    private CameraManager getPhoneCameraManager() {
        // Looked up once and cached for later selections.
        if (phoneCameraManager == null) {
            phoneCameraManager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
        }
        return phoneCameraManager;
    }

    /**
     * Picks the output size closest to the target by a combined score; returns null when there is
     * no valid size at all.
     */
    private Size chooseBestSize(Size[] choices, int targetWidth, int targetHeight) {
        if (choices == null || choices.length == 0) {
            return null;
        }
        Size best = null;
        long bestScore = Long.MAX_VALUE;
        double targetAspect = targetWidth / (double) targetHeight;
        for (Size choice : choices) {
            if (choice == null || choice.getWidth() <= 0 || choice.getHeight() <= 0) {
                continue;
            }
            double aspect = choice.getWidth() / (double) choice.getHeight();
            // Aspect mismatch weighs most (x10 000), then pixel distance, plus 5 000 above
            // 1920x1080. Against 1280x720: 1280x720 scores 0, 1920x1080 scores 640+360 = 1000,
            // 1440x1080 scores 4444+160+360 = 4964, 3840x2160 scores 2560+1440+5000 = 9000.
            long score = Math.round(Math.abs(aspect - targetAspect) * 10_000d)
                    + (Math.abs(choice.getWidth() - targetWidth)
                    + Math.abs(choice.getHeight() - targetHeight))
                    + (choice.getWidth() > 1920 || choice.getHeight() > 1080 ? 5_000L : 0L);
            // Strict less-than keeps the first of equally scored sizes.
            if (best == null || score < bestScore) {
                best = choice;
                bestScore = score;
            }
        }
        return best;
    }

    private void startPhoneCameraThread() {
        // Started once and reused across opens; camera callbacks and the repeating request run on
        // its looper.
        if (phoneCameraThread != null) {
            return;
        }
        phoneCameraThread = new HandlerThread("HarboRearCamera");
        phoneCameraThread.start();
        phoneCameraHandler = new Handler(phoneCameraThread.getLooper());
    }

    private void stopPhoneCameraThread() {
        if (phoneCameraThread == null) {
            phoneCameraHandler = null;
            return;
        }
        // quitSafely lets already queued callbacks finish; the join waits at most 1.2 s, and an
        // interrupt is re-flagged on the current thread.
        phoneCameraThread.quitSafely();
        try {
            phoneCameraThread.join(1200L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        phoneCameraThread = null;
        phoneCameraHandler = null;
    }

    /**
     * Releases session, device and surface in that order, each in its own try so one failure does
     * not skip the rest, then forgets the chosen id and size. The handler thread keeps running for
     * a following open, and the source is reset only when the rear camera was active.
     */
    private void closePhoneCamera() {
        openingPhoneCamera = false;
        if (phoneCaptureSession != null) {
            try {
                phoneCaptureSession.close();
            } catch (Exception e) {
                Log.w(TAG, "close rear camera session failed", e);
            }
            phoneCaptureSession = null;
        }
        if (phoneCameraDevice != null) {
            try {
                phoneCameraDevice.close();
            } catch (Exception e) {
                Log.w(TAG, "close rear phone camera failed", e);
            }
            phoneCameraDevice = null;
        }
        if (phonePreviewSurface != null) {
            try {
                phonePreviewSurface.release();
            } catch (Exception e) {
                Log.w(TAG, "release rear camera surface failed", e);
            }
            phonePreviewSurface = null;
        }
        phonePreviewRequestBuilder = null;
        activePhoneCameraId = null;
        phonePreviewSize = null;
        if (activeCameraSource == CAMERA_SOURCE_PHONE) {
            activeCameraSource = CAMERA_SOURCE_NONE;
        }
    }

    /**
     * Routes to recoverPhoneCamera when the rear camera is active or opening. For USB it shares
     * the cooldown and counter: attempts 1 and 2 close the current camera and reopen it after 1.4
     * s, attempts 3 to 5 destroy the whole client and restart from registerAndOpenFirstCamera
     * after 1.8 s, and attempt 6 fails startup.
     */
    private void recoverCamera(String reason) {
        if (!startRequested) {
            return;
        }
        if (activeCameraSource == CAMERA_SOURCE_PHONE || openingPhoneCamera) {
            recoverPhoneCamera(reason);
            return;
        }
        long nowMs = SystemClock.elapsedRealtime();
        if (lastRecoveryAtMs > 0L
                && nowMs - lastRecoveryAtMs < RECOVERY_COOLDOWN_MS) {
            return;
        }
        lastRecoveryAtMs = nowMs;
        recoveryAttempt++;
        if (recoveryAttempt > MAX_RECOVERY_ATTEMPTS) {
            failStartup("Endoscope failed to start after retries.");
            return;
        }
        boolean fullReset = recoveryAttempt >= FULL_RESET_ATTEMPT;
        status = fullReset
                ? String.format(Locale.US, "Endoscope feed stuck. Resetting USB video... (%d)", recoveryAttempt)
                : String.format(Locale.US, "Endoscope feed stalled. Reconnecting... (%d)", recoveryAttempt);
        Log.w(TAG, "recoverCamera: " + reason + ", attempt=" + recoveryAttempt);
        showStatusOverlay(status);
        resetPreviewZoom();

        // The delayed reopen below uses this captured instance even if currentCamera changes in
        // the meantime.
        final ICamera camera = currentCamera;
        if (fullReset) {
            resetCameraClient();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!startRequested) {
                        return;
                    }
                    registerAndOpenFirstCamera("full reset retry");
                }
            }, FULL_RESET_REOPEN_DELAY_MS);
            return;
        }
        if (camera != null) {
            try {
                camera.setCameraStateCallBack(null);
                camera.closeCamera();
            } catch (Exception e) {
                Log.w(TAG, "close before recover failed", e);
            }
        }
        openedAtMs = 0L;
        lastRenderedFrameAtMs = 0L;
        resetFrameSignature();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!startRequested) {
                    return;
                }
                if (camera != null) {
                    openCamera(camera);
                } else {
                    // With no camera to reopen, permission is requested afresh through the normal
                    // open path.
                    requestPermission.set(false);
                    registerAndOpenFirstCamera("recovery retry without camera");
                }
            }
        }, RETRY_REOPEN_DELAY_MS);
    }

    /**
     * Terminal stop: cancels the pending open and the watchdog, tears down both sources and leaves
     * an explanatory message on the banner. startRequested becomes false, so only a new
     * startPreview resumes anything.
     */
    private void failStartup(String message) {
        Log.e(TAG, message);
        startupFailed = true;
        openingCamera = false;
        openingPhoneCamera = false;
        startRequested = false;
        removeCallbacks(openCameraRunnable);
        stopWatchdog();
        resetCameraClient();
        closePhoneCamera();
        status = message + " Exit live mode and try again. If using an endoscope, unplug/replug it.";
        showStatusOverlay(status);
    }

    /**
     * Hashes a 16x9 copy of the texture, starting at 17 and multiplying by 31 per pixel, with int
     * overflow wrapping. The first sample only records the hash; a changed hash records the change
     * time and resets recoveryAttempt. A repeated hash means frozen once unchanged over 8 s. Each
     * successful sample stamps lastRenderedFrameAtMs; a null bitmap or exception reports not
     * frozen.
     */
    private boolean isVisualFrameStatic(long nowMs) {
        if (!previewView.isAvailable()) {
            return false;
        }
        Bitmap bitmap = null;
        try {
            bitmap = previewView.getBitmap(STATIC_SAMPLE_WIDTH, STATIC_SAMPLE_HEIGHT);
            if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                return false;
            }
            int signature = 17;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    signature = signature * 31 + bitmap.getPixel(x, y);
                }
            }
            if (!hasFrameSignature) {
                hasFrameSignature = true;
                lastFrameSignature = signature;
                lastFrameSignatureChangedAtMs = nowMs;
                lastRenderedFrameAtMs = nowMs;
                return false;
            }
            if (signature != lastFrameSignature) {
                lastFrameSignature = signature;
                lastFrameSignatureChangedAtMs = nowMs;
                lastRenderedFrameAtMs = nowMs;
                recoveryAttempt = 0;
                return false;
            }
            if (lastFrameSignatureChangedAtMs <= 0L) {
                lastFrameSignatureChangedAtMs = nowMs;
            }
            lastRenderedFrameAtMs = nowMs;
            return nowMs - lastFrameSignatureChangedAtMs > STATIC_FRAME_STALE_MS;
        } catch (Exception e) {
            Log.w(TAG, "visual frame health sample failed", e);
            return false;
        } finally {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * The next sample is then treated as a first sample and only recorded.
     */
    private void resetFrameSignature() {
        hasFrameSignature = false;
        lastFrameSignature = 0;
        lastFrameSignatureChangedAtMs = 0L;
    }

    /**
     * Closes every USB camera, current one first, then unregisters and destroys the client so the
     * next registerAndOpenFirstCamera rebuilds it through ensureCameraClient. It leaves the rear
     * camera alone.
     */
    private void resetCameraClient() {
        openingCamera = false;
        removeCallbacks(openCameraRunnable);
        ICamera camera = currentCamera;
        currentCamera = null;
        if (activeCameraSource == CAMERA_SOURCE_USB) {
            activeCameraSource = CAMERA_SOURCE_NONE;
        }

        if (camera != null) {
            try {
                camera.setCameraStateCallBack(null);
                camera.closeCamera();
            } catch (Exception e) {
                Log.w(TAG, "close current camera before full reset failed", e);
            }
        }
        for (ICamera mappedCamera : cameraMap.values()) {
            // The current camera was already closed above.
            if (mappedCamera == camera) {
                continue;
            }
            try {
                mappedCamera.setCameraStateCallBack(null);
                mappedCamera.closeCamera();
            } catch (Exception e) {
                Log.w(TAG, "close mapped camera before full reset failed", e);
            }
        }
        cameraMap.clear();

        if (cameraClient != null) {
            try {
                cameraClient.unRegister();
                cameraClient.destroy();
            } catch (Exception e) {
                Log.w(TAG, "destroy camera client before full reset failed", e);
            }
            cameraClient = null;
        }

        requestPermission.set(false);
        openedAtMs = 0L;
        lastRenderedFrameAtMs = 0L;
        resetFrameSignature();
    }

    /**
     * Always posted, so a show queued before hideStatusOverlay still runs after the hide and
     * leaves the banner visible.
     */
    private void showStatusOverlay(final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                statusOverlay.setText(message == null ? "Camera status unavailable." : message);
                statusOverlay.setVisibility(VISIBLE);
            }
        });
    }

    private void hideStatusOverlay() {
        if (statusOverlay.getVisibility() != GONE) {
            statusOverlay.setVisibility(GONE);
        }
    }

    /**
     * No-op when the state does not change. Enabling resets zoom because the overlay does not get
     * the zoom matrix, and keeps the overlay invisible until the first filtered frame; disabling
     * hides it and drops its image but keeps the buffers.
     */
    private void setMaterialFilterEnabledOnUiThread(boolean enabled) {
        if (materialFilterEnabled == enabled) {
            return;
        }
        materialFilterEnabled = enabled;
        lastMaterialFilterFrameAtMs = 0L;
        removeCallbacks(materialFilterRunnable);
        materialFilterFrameScheduled = false;
        if (enabled) {
            resetPreviewZoom();
            materialFilterOverlay.setVisibility(INVISIBLE);
            queueMaterialFilterFrame();
        } else {
            materialFilterOverlay.setVisibility(GONE);
            materialFilterOverlay.setImageBitmap(null);
        }
    }

    /**
     * Posts at most one render, spaced 500 ms after the last successful one: with the last render
     * at t=1000 ms and a call at t=1200 ms the delay is 300 ms; the first render after enabling
     * has delay 0.
     */
    private void queueMaterialFilterFrame() {
        if (!materialFilterEnabled || !startRequested || !previewView.isAvailable()) {
            return;
        }
        if (materialFilterFrameScheduled) {
            return;
        }
        long nowMs = SystemClock.elapsedRealtime();
        long elapsedMs = lastMaterialFilterFrameAtMs <= 0L
                ? FILTER_FRAME_INTERVAL_MS
                : nowMs - lastMaterialFilterFrameAtMs;
        long delayMs = Math.max(0L, FILTER_FRAME_INTERVAL_MS - elapsedMs);
        materialFilterFrameScheduled = true;
        postDelayed(materialFilterRunnable, delayMs);
    }

    /**
     * Scales the preview into the 320x180 source bitmap, reads its pixels, upscales to 960x540,
     * runs the material filter, then publishes the result and shows the overlay. Failures are
     * logged and skipped; only a success updates lastMaterialFilterFrameAtMs.
     */
    private void renderMaterialFilterFrame() {
        if (!materialFilterEnabled || !startRequested || !previewView.isAvailable()) {
            return;
        }
        try {
            ensureMaterialFilterBuffers();
            // getBitmap(Bitmap) draws the texture scaled into the given bitmap; the returned
            // reference is kept in case it differs.
            Bitmap bitmap = previewView.getBitmap(materialFilterSourceBitmap);
            if (bitmap == null) {
                return;
            }
            if (bitmap != materialFilterSourceBitmap) {
                materialFilterSourceBitmap = bitmap;
            }
            materialFilterSourceBitmap.getPixels(
                    materialFilterSourcePixels,
                    0,
                    FILTER_SOURCE_WIDTH,
                    0,
                    0,
                    FILTER_SOURCE_WIDTH,
                    FILTER_SOURCE_HEIGHT);
            upscaleSourceWithLanczos4();
            applySharpMaterialFilter(FILTER_OUTPUT_WIDTH, FILTER_OUTPUT_HEIGHT);
            materialFilterOutputBitmap.setPixels(
                    materialFilterOutputPixels,
                    0,
                    FILTER_OUTPUT_WIDTH,
                    0,
                    0,
                    FILTER_OUTPUT_WIDTH,
                    FILTER_OUTPUT_HEIGHT);
            materialFilterOverlay.setImageBitmap(materialFilterOutputBitmap);
            materialFilterOverlay.setVisibility(VISIBLE);
            lastMaterialFilterFrameAtMs = SystemClock.elapsedRealtime();
        } catch (Exception e) {
            Log.w(TAG, "material filter frame failed", e);
        }
    }

    /**
     * Allocates any missing or recycled bitmap and any wrongly sized array, so calling it every
     * frame costs nothing after the first.
     */
    private void ensureMaterialFilterBuffers() {
        if (materialFilterSourceBitmap == null || materialFilterSourceBitmap.isRecycled()) {
            materialFilterSourceBitmap = Bitmap.createBitmap(
                    FILTER_SOURCE_WIDTH,
                    FILTER_SOURCE_HEIGHT,
                    Bitmap.Config.ARGB_8888);
        }
        if (materialFilterOutputBitmap == null || materialFilterOutputBitmap.isRecycled()) {
            materialFilterOutputBitmap = Bitmap.createBitmap(
                    FILTER_OUTPUT_WIDTH,
                    FILTER_OUTPUT_HEIGHT,
                    Bitmap.Config.ARGB_8888);
        }
        if (materialFilterSourcePixels == null
                || materialFilterSourcePixels.length != FILTER_SOURCE_WIDTH * FILTER_SOURCE_HEIGHT) {
            materialFilterSourcePixels = new int[FILTER_SOURCE_WIDTH * FILTER_SOURCE_HEIGHT];
        }
        if (materialFilterPixels == null
                || materialFilterPixels.length != FILTER_OUTPUT_WIDTH * FILTER_OUTPUT_HEIGHT) {
            materialFilterPixels = new int[FILTER_OUTPUT_WIDTH * FILTER_OUTPUT_HEIGHT];
        }
        if (materialFilterLanczosPixels == null
                || materialFilterLanczosPixels.length != FILTER_OUTPUT_WIDTH * FILTER_SOURCE_HEIGHT) {
            materialFilterLanczosPixels = new int[FILTER_OUTPUT_WIDTH * FILTER_SOURCE_HEIGHT];
        }
        if (materialFilterOutputPixels == null
                || materialFilterOutputPixels.length != FILTER_OUTPUT_WIDTH * FILTER_OUTPUT_HEIGHT) {
            materialFilterOutputPixels = new int[FILTER_OUTPUT_WIDTH * FILTER_OUTPUT_HEIGHT];
        }
        ensureLanczosTables();
    }

    /**
     * Separable resize: first each of the 180 source rows is widened from 320 to 960 columns into
     * the intermediate buffer, then each of the 960 columns is stretched from 180 to 540 rows.
     * Every channel is an 8-tap weighted sum, rounded and clamped to 0..255 since Lanczos weights
     * can be negative; alpha is dropped, so output pixels are opaque.
     */
    private void upscaleSourceWithLanczos4() {
        for (int y = 0; y < FILTER_SOURCE_HEIGHT; y++) {
            int sourceRow = y * FILTER_SOURCE_WIDTH;
            int outputRow = y * FILTER_OUTPUT_WIDTH;
            for (int x = 0; x < FILTER_OUTPUT_WIDTH; x++) {
                int tableOffset = x * FILTER_LANCZOS_TAPS;
                float red = 0f;
                float green = 0f;
                float blue = 0f;
                for (int tap = 0; tap < FILTER_LANCZOS_TAPS; tap++) {
                    int sourceColor = materialFilterSourcePixels[
                            sourceRow + materialFilterLanczosXIndices[tableOffset + tap]];
                    float weight = materialFilterLanczosXWeights[tableOffset + tap];
                    red += Color.red(sourceColor) * weight;
                    green += Color.green(sourceColor) * weight;
                    blue += Color.blue(sourceColor) * weight;
                }
                materialFilterLanczosPixels[outputRow + x] = Color.rgb(
                        clampToByte(red),
                        clampToByte(green),
                        clampToByte(blue));
            }
        }

        for (int y = 0; y < FILTER_OUTPUT_HEIGHT; y++) {
            int tableOffset = y * FILTER_LANCZOS_TAPS;
            int outputRow = y * FILTER_OUTPUT_WIDTH;
            for (int x = 0; x < FILTER_OUTPUT_WIDTH; x++) {
                float red = 0f;
                float green = 0f;
                float blue = 0f;
                for (int tap = 0; tap < FILTER_LANCZOS_TAPS; tap++) {
                    int sourceRow = materialFilterLanczosYIndices[tableOffset + tap];
                    int sourceColor = materialFilterLanczosPixels[
                            sourceRow * FILTER_OUTPUT_WIDTH + x];
                    float weight = materialFilterLanczosYWeights[tableOffset + tap];
                    red += Color.red(sourceColor) * weight;
                    green += Color.green(sourceColor) * weight;
                    blue += Color.blue(sourceColor) * weight;
                }
                materialFilterPixels[outputRow + x] = Color.rgb(
                        clampToByte(red),
                        clampToByte(green),
                        clampToByte(blue));
            }
        }
    }

    /**
     * The tables depend only on the fixed sizes, so they are built once and rebuilt only after
     * releaseMaterialFilterBitmaps nulls them.
     */
    private void ensureLanczosTables() {
        if (materialFilterLanczosXIndices == null
                || materialFilterLanczosXIndices.length != FILTER_OUTPUT_WIDTH * FILTER_LANCZOS_TAPS) {
            materialFilterLanczosXIndices = new int[FILTER_OUTPUT_WIDTH * FILTER_LANCZOS_TAPS];
            materialFilterLanczosXWeights = new float[FILTER_OUTPUT_WIDTH * FILTER_LANCZOS_TAPS];
            buildLanczosTable(
                    FILTER_SOURCE_WIDTH,
                    FILTER_OUTPUT_WIDTH,
                    materialFilterLanczosXIndices,
                    materialFilterLanczosXWeights);
        }
        if (materialFilterLanczosYIndices == null
                || materialFilterLanczosYIndices.length != FILTER_OUTPUT_HEIGHT * FILTER_LANCZOS_TAPS) {
            materialFilterLanczosYIndices = new int[FILTER_OUTPUT_HEIGHT * FILTER_LANCZOS_TAPS];
            materialFilterLanczosYWeights = new float[FILTER_OUTPUT_HEIGHT * FILTER_LANCZOS_TAPS];
            buildLanczosTable(
                    FILTER_SOURCE_HEIGHT,
                    FILTER_OUTPUT_HEIGHT,
                    materialFilterLanczosYIndices,
                    materialFilterLanczosYWeights);
        }
    }

    /**
     * For each output index it maps the pixel center to source space, takes 8 positions from
     * floor(center)-3 to floor(center)+4, clamps them to the edge and normalizes weights to sum 1.
     * With scale 1/3, output 4 centers on 1.0, so taps -2..5 give weight 1 at distance 0 and 0
     * elsewhere. Output 0 centers on -0.333: taps -4..3 clamp to 0,0,0,0,0,1,2,3.
     */
    private void buildLanczosTable(
            int sourceSize,
            int outputSize,
            int[] indices,
            float[] weights) {
        float scale = sourceSize / (float) outputSize;
        for (int outputIndex = 0; outputIndex < outputSize; outputIndex++) {
            float sourceCenter = (outputIndex + 0.5f) * scale - 0.5f;
            int firstTap = (int) Math.floor(sourceCenter) - FILTER_LANCZOS_RADIUS + 1;
            int tableOffset = outputIndex * FILTER_LANCZOS_TAPS;
            float weightSum = 0f;
            for (int tap = 0; tap < FILTER_LANCZOS_TAPS; tap++) {
                int sourceIndex = firstTap + tap;
                float weight = lanczosWeight(sourceCenter - sourceIndex);
                indices[tableOffset + tap] = clampInt(sourceIndex, 0, sourceSize - 1);
                weights[tableOffset + tap] = weight;
                weightSum += weight;
            }
            // A near-zero weight sum cannot be normalized, so the entry falls back to the nearest
            // source pixel with all weight on one tap.
            if (Math.abs(weightSum) < 0.0001f) {
                int nearest = clampInt(Math.round(sourceCenter), 0, sourceSize - 1);
                for (int tap = 0; tap < FILTER_LANCZOS_TAPS; tap++) {
                    indices[tableOffset + tap] = nearest;
                    weights[tableOffset + tap] = tap == FILTER_LANCZOS_RADIUS - 1 ? 1f : 0f;
                }
            } else {
                for (int tap = 0; tap < FILTER_LANCZOS_TAPS; tap++) {
                    weights[tableOffset + tap] /= weightSum;
                }
            }
        }
    }

    /**
     * sinc(x) times sinc(x/4) inside the window; 1 near zero avoids dividing by zero, and 0 at or
     * beyond the radius.
     */
    private float lanczosWeight(float x) {
        float ax = Math.abs(x);
        if (ax < 0.0001f) {
            return 1f;
        }
        if (ax >= FILTER_LANCZOS_RADIUS) {
            return 0f;
        }
        double piX = Math.PI * ax;
        double piXOverA = piX / FILTER_LANCZOS_RADIUS;
        return (float) ((Math.sin(piX) / piX) * (Math.sin(piXOverA) / piXOverA));
    }

    // Sharpens luma, scores each pixel against three color masks, tints it with the
    // strongest one and derives the overlay alpha from edge and detail strength.
    private void applySharpMaterialFilter(int width, int height) {
        for (int y = 0; y < height; y++) {
            int row = y * width;
            // Rows and columns at the border reuse themselves as the missing neighbour through
            // clamped indices.
            int rowUp = Math.max(0, y - 1) * width;
            int rowDown = Math.min(height - 1, y + 1) * width;
            for (int x = 0; x < width; x++) {
                int leftX = Math.max(0, x - 1);
                int rightX = Math.min(width - 1, x + 1);
                int center = row + x;

                int centerColor = materialFilterPixels[center];
                int leftColor = materialFilterPixels[row + leftX];
                int rightColor = materialFilterPixels[row + rightX];
                int upColor = materialFilterPixels[rowUp + x];
                int downColor = materialFilterPixels[rowDown + x];

                float centerLuma = luminance(centerColor);
                float leftLuma = luminance(leftColor);
                float rightLuma = luminance(rightColor);
                float upLuma = luminance(upColor);
                float downLuma = luminance(downColor);

                // Equals (4*center - left - right - up - down)/8: positive where the pixel is
                // brighter than its cross neighbours and zero on flat areas.
                float laplacian = centerLuma
                        - (centerLuma * 4f + leftLuma + rightLuma + upLuma + downLuma) * 0.125f;
                // Signed directional gradient, weighted more vertically, clamped to ±34.
                float emphasis = clamp(((leftLuma - rightLuma) * 0.62f + (upLuma - downLuma) * 0.78f) * 0.32f,
                        -34f, 34f);
                float localContrast = clamp(
                        (centerLuma - avgNeighborY(leftLuma, rightLuma, upLuma, downLuma)) * 0.38f,
                        -18f, 18f);
                // Sharpened luma adds 1.55 times the laplacian, the gradient and the local
                // contrast to the center, clamped to 0..255.
                float sharpenedLuma = clamp(1.55f * laplacian + centerLuma + emphasis + localContrast,
                        0f,
                        255f);

                float centerR = Color.red(centerColor);
                float centerG = Color.green(centerColor);
                float centerB = Color.blue(centerColor);
                float neighborR = (centerR * 4f
                        + Color.red(leftColor)
                        + Color.red(rightColor)
                        + Color.red(upColor)
                        + Color.red(downColor)) * 0.125f;
                float neighborG = (centerG * 4f
                        + Color.green(leftColor)
                        + Color.green(rightColor)
                        + Color.green(upColor)
                        + Color.green(downColor)) * 0.125f;
                float neighborB = (centerB * 4f
                        + Color.blue(leftColor)
                        + Color.blue(rightColor)
                        + Color.blue(upColor)
                        + Color.blue(downColor)) * 0.125f;

                float boost = clamp(5.0f * laplacian, -85f, 85f);
                float maxChannel = Math.max(centerR, Math.max(centerG, centerB));
                float chroma = maxChannel - Math.min(centerR, Math.min(centerG, centerB));
                float lumaEdge = Math.abs(rightLuma - leftLuma)
                        + Math.abs(downLuma - upLuma);
                float rawEdge = Math.abs(laplacian) * 2f + lumaEdge;
                float localColorEdge = Math.max(Math.abs(centerR - neighborR),
                        Math.max(Math.abs(centerG - neighborG), Math.abs(centerB - neighborB)));

                // detailMask grows with curvature, color difference from neighbours, chroma and
                // gradient; edgeMask with raw edge strength. Both are ramps clamped to 0..1.
                float detailMask = clamp01((Math.abs(laplacian) * 1.15f
                        + localColorEdge * 0.65f
                        + 0.25f * chroma
                        + lumaEdge * 0.34f
                        - 8f) / 62f);
                float edgeMask = clamp01((rawEdge - 10f) / 58f);
                float emphasisEdge = Math.abs(emphasis) * 3.2f;
                float lumaEdgeWeight = 0.32f * lumaEdge;
                float edge = Math.max(edgeMask, clamp01((emphasisEdge + lumaEdgeWeight - 6f) / 48f));
                float maskStrength = (0.66f * detailMask + 0.34f) * (0.62f * edge + 0.38f);
                // Scales all mask strengths down on bright, low-chroma pixels and near-saturated
                // channels, so highlights are tinted less.
                float highlightGuard = 1f - clamp01(
                        clamp01((centerLuma - 212f) / 43f) * clamp01((48f - chroma) / 48f)
                                + clamp01((maxChannel - 238f) / 17f) * 0.35f);

                // warm needs red above green above blue with some chroma and moderate luma; pale
                // needs mid-to-high luma, low chroma and red above blue; dark needs low luma with
                // chroma or edges.
                float warmMask = clamp01((centerR - centerG - 8f) / 65f)
                        * clamp01((centerG - centerB + 28f) / 75f)
                        * clamp01((chroma - 28f) / 100f)
                        * (1f - clamp01((centerLuma - 210f) / 45f));
                float paleMask = clamp01((centerLuma - 120f) / 90f)
                        * clamp01((65f - chroma) / 65f)
                        * clamp01((centerR - centerB + 20f) / 70f)
                        * (1f - clamp01((centerLuma - 228f) / 35f) * clamp01((32f - chroma) / 32f));
                float darkMask = clamp01((105f - centerLuma) / 105f)
                        * clamp01((chroma + lumaEdge - 42f) / 120f);

                float warmStrength = warmMask * maskStrength * highlightGuard;
                float paleStrength = paleMask * maskStrength * highlightGuard;
                float darkStrength = darkMask * (edge * 0.55f + 0.45f) * highlightGuard;
                float edgeStrength = clamp01((Math.abs(emphasis) * 2.8f
                        + lumaEdgeWeight
                        + Math.abs(laplacian) * 3f
                        - 8f) / 88f);
                float maskPeak = Math.max(warmStrength, Math.max(paleStrength, darkStrength));
                float alphaStrength = clamp01(0.65f * edgeStrength + 0.2f * detailMask + 0.9f * maskPeak);

                int tintR = 255;
                int tintG;
                int tintB;
                // The tint follows the strongest mask above 0.035; with none, the gradient sign
                // picks a warm or a cyan tint.
                if (warmStrength >= paleStrength && warmStrength >= darkStrength && warmStrength > 0.035f) {
                    tintG = 132;
                    tintB = 20;
                } else if (paleStrength >= darkStrength && paleStrength > 0.035f) {
                    tintG = 222;
                    tintB = 84;
                } else if (darkStrength > 0.035f) {
                    tintR = 31;
                    tintG = 184;
                    tintB = 208;
                } else if (emphasis >= 0f) {
                    tintG = 232;
                    tintB = 145;
                } else {
                    tintR = 33;
                    tintG = 188;
                    tintB = 214;
                }

                // Each channel moves 72% from the sharpened gray toward the tint. A flat gray 100
                // pixel has no mask and emphasis 0, so tint (255,232,145) gives output
                // (212,195,132).
                int gray = clampToByte(sharpenedLuma + boost * 0.12f);
                int outputR = blendChannel(gray, tintR, 0.72f);
                int outputG = blendChannel(gray, tintG, 0.72f);
                int outputB = blendChannel(gray, tintB, 0.72f);
                // Base 0.12 plus half the alpha strength, more when a mask peaks; flat pixels drop
                // to 0.07. Final alpha is held in 0.07..0.82, so the preview always shows through;
                // the flat example gets 0.07*255, about 18.
                float alpha = alphaStrength * 0.5f + 0.12f;
                if (maskPeak > 0.08f) {
                    alpha += maskPeak * 0.22f;
                }
                if (detailMask < 0.04f && edgeStrength < 0.08f) {
                    alpha = 0.07f;
                }
                materialFilterOutputPixels[center] = Color.argb(
                        clampToByte(clamp(alpha, 0.07f, 0.82f) * 255f),
                        outputR, outputG, outputB);
            }
        }
    }

    /**
     * Cancels pending filter work, detaches the image from the overlay before recycling, and drops
     * every buffer and table so the next enable rebuilds them.
     */
    private void releaseMaterialFilterBitmaps() {
        removeCallbacks(materialFilterRunnable);
        materialFilterFrameScheduled = false;
        materialFilterOverlay.setImageBitmap(null);
        if (materialFilterSourceBitmap != null && !materialFilterSourceBitmap.isRecycled()) {
            materialFilterSourceBitmap.recycle();
        }
        if (materialFilterOutputBitmap != null && !materialFilterOutputBitmap.isRecycled()) {
            materialFilterOutputBitmap.recycle();
        }
        materialFilterSourceBitmap = null;
        materialFilterOutputBitmap = null;
        materialFilterSourcePixels = null;
        materialFilterPixels = null;
        materialFilterLanczosPixels = null;
        materialFilterOutputPixels = null;
        materialFilterLanczosXIndices = null;
        materialFilterLanczosYIndices = null;
        materialFilterLanczosXWeights = null;
        materialFilterLanczosYWeights = null;
    }

    private float avgNeighborY(float left, float right, float up, float down) {
        return (left + right + up + down) * 0.25f;
    }

    private float luminance(int color) {
        // Weighted sum with 0.299, 0.587 and 0.114, giving 0..255 for 8-bit channels.
        return Color.red(color) * 0.299f
                + Color.green(color) * 0.587f
                + Color.blue(color) * 0.114f;
    }

    private int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private float clamp01(float value) {
        return clamp(value, 0f, 1f);
    }

    private int clampToByte(float value) {
        // Rounds to the nearest integer before clamping, so 254.6 becomes 255 and -3 becomes 0.
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * Linear interpolation from source toward target with strength clamped to 0..1; 0.72 moves 72%
     * of the way.
     */
    private int blendChannel(int source, int target, float strength) {
        float mix = clamp01(strength);
        return clampToByte(source + (target - source) * mix);
    }

    /**
     * Lists attached devices with at least one video-class interface, in UsbManager's map order;
     * registerAndOpenFirstCamera asks permission for the first entry. Empty when the USB service
     * is unavailable.
     */
    private List<UsbDevice> getUsbVideoDevices() {
        ArrayList<UsbDevice> result = new ArrayList<>();
        UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return result;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (hasVideoInterface(device)) {
                result.add(device);
            }
        }
        return result;
    }

    private boolean hasVideoInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf != null && intf.getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scales by 2.5 about the origin, then shifts so the tapped point moves to the center, clamped
     * to keep the view covered. With a 1000-px width: tap at 400 gives -500 and lands at the
     * center, tap at 200 clamps to 0, tap at 800 reaches the -1500 limit.
     */
    private void togglePreviewZoom(float focusX, float focusY) {
        if (isZoomed) {
            resetPreviewZoom();
            return;
        }
        float width = previewView.getWidth();
        float height = previewView.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        float translationX = clamp(
                width / 2f - focusX * ZOOM_SCALE,
                width - width * ZOOM_SCALE,
                0f);
        float translationY = clamp(
                height / 2f - focusY * ZOOM_SCALE,
                height - height * ZOOM_SCALE,
                0f);
        Matrix matrix = new Matrix();
        matrix.postScale(ZOOM_SCALE, ZOOM_SCALE);
        matrix.postTranslate(translationX, translationY);
        isZoomed = true;
        previewView.setTransform(matrix);
    }

    private void resetPreviewZoom() {
        // An identity matrix restores the unzoomed image; stop, recovery and enabling the filter
        // all call this.
        isZoomed = false;
        previewView.setTransform(new Matrix());
    }

    /**
     * TextureView that also serves as the USB library's render target through IAspectRatio, and
     * sizes itself to the preview aspect in FIT or CROP mode. Zoom is applied from outside through
     * setTransform.
     */
    private static class ZoomableTextureView extends TextureView implements IAspectRatio {
        private enum ScaleMode {
            FIT,
            CROP
        }

        private ScaleMode scaleMode = ScaleMode.CROP;
        private double previewAspectRatio = 16.0 / 9.0;

        ZoomableTextureView(Context context) {
            super(context);
        }

        void setScaleMode(ScaleMode mode) {
            if (scaleMode == mode) {
                return;
            }
            scaleMode = mode;
            requestLayout();
        }

        /**
         * Non-positive sizes are ignored; the change is applied on the UI thread and relayouts
         * only when the ratio actually differs.
         */
        @Override
        public void setAspectRatio(final int previewWidth, final int previewHeight) {
            if (previewWidth <= 0 || previewHeight <= 0) {
                return;
            }
            final double nextAspectRatio = previewWidth / (double) previewHeight;
            post(new Runnable() {
                @Override
                public void run() {
                    if (previewAspectRatio == nextAspectRatio) {
                        return;
                    }
                    previewAspectRatio = nextAspectRatio;
                    requestLayout();
                }
            });
        }

        @Override
        public int getSurfaceWidth() {
            return getWidth();
        }

        @Override
        public int getSurfaceHeight() {
            return getHeight();
        }

        /**
         * Each call wraps the current SurfaceTexture in a new Surface; returns null before the
         * texture exists.
         */
        @Override
        public Surface getSurface() {
            SurfaceTexture surfaceTexture = getSurfaceTexture();
            return surfaceTexture == null ? null : new Surface(surfaceTexture);
        }

        /**
         * Runs the library's Kotlin task on this view's UI thread.
         */
        @Override
        public void postUITask(final Function0<Unit> task) {
            post(new Runnable() {
                @Override
                public void run() {
                    task.invoke();
                }
            });
        }

        /**
         * CROP covers the frame: a 1000x1000 frame with a 16:9 preview measures 1778x1000, with
         * the overflow centered and clipped by the parent. FIT fits inside it: the same frame
         * measures 1000x563. Unknown sizes keep the given spec.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

            if (measuredWidth <= 0 || measuredHeight <= 0 || previewAspectRatio <= 0) {
                setMeasuredDimension(measuredWidth, measuredHeight);
                return;
            }

            int width = measuredWidth;
            int height = measuredHeight;
            double viewAspectRatio = (double) measuredWidth / measuredHeight;
            if (scaleMode == ScaleMode.FIT) {
                if (viewAspectRatio > previewAspectRatio) {
                    width = (int) Math.round(measuredHeight * previewAspectRatio);
                } else {
                    height = (int) Math.round(measuredWidth / previewAspectRatio);
                }
            } else {
                if (viewAspectRatio > previewAspectRatio) {
                    height = (int) Math.round(measuredWidth / previewAspectRatio);
                } else {
                    width = (int) Math.round(measuredHeight * previewAspectRatio);
                }
            }
            setMeasuredDimension(Math.max(1, width), Math.max(1, height));
        }
    }

    /**
     * Result of findBackPhoneCamera: the manager to open with, the chosen back camera id and its
     * scored preview size.
     */
    private static class PhoneCameraSelection {
        final CameraManager manager;
        final String cameraId;
        final Size previewSize;

        PhoneCameraSelection(CameraManager manager, String cameraId, Size previewSize) {
            this.manager = manager;
            this.cameraId = cameraId;
            this.previewSize = previewSize;
        }
    }
}
