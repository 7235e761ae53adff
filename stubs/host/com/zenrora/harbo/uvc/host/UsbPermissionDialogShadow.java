// Stand-in for the system's USB permission dialog in the Robolectric host, where
// UsbManager.requestPermission sends nothing. Registered for every run in robolectric.properties.
package com.zenrora.harbo.uvc.host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.HashMap;

/** Keeps each device's open permission request until the user's answer is given. */
@Implements(UsbManager.class)
public class UsbPermissionDialogShadow extends ShadowUsbManager {
    private final HashMap<String, PendingIntent> pendingRequests = new HashMap<>();

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        pendingRequests.put(device.getDeviceName(), pendingIntent);
    }

    /** Answers the open request for the device as the user would; false when none is open. */
    public boolean answer(Context context, UsbDevice device, boolean granted) {
        PendingIntent pendingIntent = pendingRequests.remove(device.getDeviceName());
        if (pendingIntent == null) {
            return false;
        }
        if (granted) {
            grantPermission(device);
        }
        Intent answer = new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        try {
            pendingIntent.send(context, 0, answer);
        } catch (PendingIntent.CanceledException e) {
            return false;
        }
        return true;
    }
}
