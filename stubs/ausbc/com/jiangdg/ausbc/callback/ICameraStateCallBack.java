// Stand-in for the AUSBC library (served by no registry reachable here): only what HarboUvcPreviewView uses.
package com.jiangdg.ausbc.callback;

import com.jiangdg.ausbc.MultiCameraClient;

/** Receives a USB camera's state changes on the main thread. */
public interface ICameraStateCallBack {
    enum State {
        OPENED,
        CLOSED,
        ERROR
    }

    void onCameraState(MultiCameraClient.ICamera self, State code, String msg);
}
