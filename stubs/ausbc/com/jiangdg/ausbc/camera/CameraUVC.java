// Stand-in for the AUSBC library (served by no registry reachable here): only what HarboUvcPreviewView uses.
// The UVC video stream itself comes from the device; here the camera only keeps its state, sizes its
// view and saves what its view shows.
package com.jiangdg.ausbc.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import com.jiangdg.ausbc.MultiCameraClient;
import com.jiangdg.ausbc.callback.ICameraStateCallBack;
import com.jiangdg.ausbc.callback.ICaptureCallBack;
import com.jiangdg.ausbc.camera.bean.CameraRequest;
import com.jiangdg.ausbc.widget.IAspectRatio;
import com.jiangdg.usb.USBMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** A UVC camera on a permitted USB device. States and capture results arrive on the main thread. */
public class CameraUVC implements MultiCameraClient.ICamera {
    private final UsbDevice device;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private USBMonitor.UsbControlBlock ctrlBlock;
    private ICameraStateCallBack stateCallBack;
    private Object cameraView;
    private boolean opened;
    private int renderWidth;
    private int renderHeight;

    public CameraUVC(Context context, UsbDevice device) {
        this.device = device;
    }

    @Override
    public void setUsbControlBlock(USBMonitor.UsbControlBlock ctrlBlock) {
        this.ctrlBlock = ctrlBlock;
    }

    @Override
    public void setCameraStateCallBack(ICameraStateCallBack callBack) {
        stateCallBack = callBack;
    }

    @Override
    public void openCamera(Object cameraView, CameraRequest request) {
        if (ctrlBlock == null || ctrlBlock.getDevice().getDeviceId() != device.getDeviceId()) {
            postState(ICameraStateCallBack.State.ERROR, "USB device is not connected");
            return;
        }
        this.cameraView = cameraView;
        if (request.isAspectRatioShow() && cameraView instanceof IAspectRatio) {
            ((IAspectRatio) cameraView).setAspectRatio(request.getPreviewWidth(), request.getPreviewHeight());
        }
        opened = true;
        postState(ICameraStateCallBack.State.OPENED, null);
    }

    @Override
    public boolean isCameraOpened() {
        return opened;
    }

    @Override
    public void closeCamera() {
        if (!opened) {
            return;
        }
        opened = false;
        cameraView = null;
        postState(ICameraStateCallBack.State.CLOSED, null);
    }

    @Override
    public void setRenderSize(int width, int height) {
        renderWidth = width;
        renderHeight = height;
    }

    /** Saves the frame the camera shows in its view as a JPEG, at the render size once one is set. */
    @Override
    public void captureImage(final ICaptureCallBack callBack, final String savePath) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onBegin();
                if (!opened || !(cameraView instanceof TextureView)) {
                    callBack.onError("camera is not opened");
                    return;
                }
                TextureView view = (TextureView) cameraView;
                Bitmap frame = renderWidth > 0 && renderHeight > 0
                        ? view.getBitmap(renderWidth, renderHeight)
                        : view.getBitmap();
                if (frame == null) {
                    callBack.onError("no frame to capture");
                    return;
                }
                File file = new File(savePath);
                File parent = file.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                try (FileOutputStream out = new FileOutputStream(file)) {
                    frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
                    callBack.onComplete(savePath);
                } catch (IOException e) {
                    callBack.onError(e.getMessage());
                } finally {
                    frame.recycle();
                }
            }
        });
    }

    private void postState(final ICameraStateCallBack.State state, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ICameraStateCallBack callBack = stateCallBack;
                if (callBack != null) {
                    callBack.onCameraState(CameraUVC.this, state, msg);
                }
            }
        });
    }
}
