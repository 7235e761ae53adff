// Device stand-in for the Robolectric host: a USB endoscope with one video-class interface.
package com.zenrora.harbo.uvc.host;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.shadow.api.Shadow;

/** Plugs in and out with the system's broadcasts; its permission request is answered by the user. */
public class UsbEndoscope {
    private final Context context;
    private final UsbDevice device;

    public UsbEndoscope(Context context, int vendorId, int productId) {
        this.context = context;
        UsbInterface video = new UsbInterface(0, 0, "UVC video", UsbConstants.USB_CLASS_VIDEO, 1, 0);
        video.setEndpoints(new Parcelable[0]);
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 250);
        configuration.setInterfaces(new Parcelable[] {video});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId,
                UsbConstants.USB_CLASS_MISC, 2, 1, "Stand-in", "Endoscope", "1.0",
                new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    public UsbDevice getDevice() {
        return device;
    }

    public void attach(boolean permitted) {
        usbManager().addOrUpdateUsbDevice(device, permitted);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public void detach() {
        usbManager().removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The user's answer to the open permission request; false when none is open. */
    public boolean answerPermission(boolean granted) {
        return usbManager().answer(context, device, granted);
    }

    private UsbPermissionDialogShadow usbManager() {
        return Shadow.extract(context.getSystemService(Context.USB_SERVICE));
    }
}
