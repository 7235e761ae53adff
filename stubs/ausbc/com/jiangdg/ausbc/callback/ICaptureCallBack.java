// Stand-in for the AUSBC library (served by no registry reachable here): only what HarboUvcPreviewView uses.
package com.jiangdg.ausbc.callback;

/** Reports a photo capture, on the main thread. */
public interface ICaptureCallBack {
    void onBegin();

    void onError(String error);

    void onComplete(String path);
}
