// Stand-in for the AUSBC library (served by no registry reachable here): only what HarboUvcPreviewView uses.
package com.jiangdg.ausbc;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.jiangdg.ausbc.callback.ICameraStateCallBack;
import com.jiangdg.ausbc.callback.ICaptureCallBack;
import com.jiangdg.ausbc.callback.IDeviceConnectCallBack;
import com.jiangdg.ausbc.camera.bean.CameraRequest;
import com.jiangdg.usb.USBMonitor;

import java.util.HashMap;

/**
 * Watches USB attach and detach, asks for device permission and opens permitted devices. Every
 * callback arrives on the main thread.
 */
public class MultiCameraClient {
    private static final String ACTION_USB_PERMISSION = "com.jiangdg.ausbc.USB_PERMISSION";

    private final Context context;
    private final IDeviceConnectCallBack callBack;
    private final UsbManager usbManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Open connections, keyed by device name. */
    private final HashMap<String, USBMonitor.UsbControlBlock> controlBlocks = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                callBack.onAttachDev(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                USBMonitor.UsbControlBlock ctrlBlock = controlBlocks.remove(device.getDeviceName());
                if (ctrlBlock != null) {
                    ctrlBlock.close();
                    callBack.onDisConnectDec(device, ctrlBlock);
                }
                callBack.onDetachDec(device);
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(device);
                } else {
                    callBack.onCancelDev(device);
                }
            }
        }
    };
    private boolean registered;

    public MultiCameraClient(Context context, IDeviceConnectCallBack callBack) {
        this.context = context;
        this.callBack = callBack;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public void register() {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        registered = true;
    }

    public void unRegister() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    /**
     * A device already permitted is connected at once; otherwise the system asks the user, and
     * the answer arrives as the permission broadcast.
     */
    public void requestPermission(final UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    connect(device);
                }
            });
            return;
        }
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        usbManager.requestPermission(device, permissionIntent);
    }

    /** Closes every open connection. */
    public void destroy() {
        for (USBMonitor.UsbControlBlock ctrlBlock : controlBlocks.values()) {
            ctrlBlock.close();
        }
        controlBlocks.clear();
    }

    /** A device that cannot be opened is reported with a null control block. */
    private void connect(UsbDevice device) {
        UsbDeviceConnection connection = usbManager.openDevice(device);
        USBMonitor.UsbControlBlock ctrlBlock = connection == null
                ? null
                : new USBMonitor.UsbControlBlock(device, connection);
        if (ctrlBlock != null) {
            controlBlocks.put(device.getDeviceName(), ctrlBlock);
        }
        callBack.onConnectDev(device, ctrlBlock);
    }

    /** A camera on one USB device. */
    public interface ICamera {
        void setUsbControlBlock(USBMonitor.UsbControlBlock ctrlBlock);

        void setCameraStateCallBack(ICameraStateCallBack callBack);

        /** cameraView is the view the preview renders into, here an IAspectRatio TextureView. */
        void openCamera(Object cameraView, CameraRequest request);

        boolean isCameraOpened();

        void closeCamera();

        void setRenderSize(int width, int height);

        void captureImage(ICaptureCallBack callBack, String savePath);
    }
}
