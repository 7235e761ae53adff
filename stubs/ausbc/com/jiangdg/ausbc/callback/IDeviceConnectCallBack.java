// Stand-in for the AUSBC library (served by no registry reachable here): only what HarboUvcPreviewView uses.
package com.jiangdg.ausbc.callback;

import android.hardware.usb.UsbDevice;

import com.jiangdg.usb.USBMonitor;

/** USB device events reported by MultiCameraClient, on the main thread. */
public interface IDeviceConnectCallBack {
    void onAttachDev(UsbDevice device);

    void onDetachDec(UsbDevice device);

    void onConnectDev(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock);

    void onDisConnectDec(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock);

    void onCancelDev(UsbDevice device);
}
