// Stand-in for the AUSBC library (served by no registry reachable here): only what HarboUvcPreviewView uses.
package com.jiangdg.ausbc.widget;

import android.view.Surface;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** A preview view that a USB camera renders into and sizes to its aspect ratio. */
public interface IAspectRatio {
    void setAspectRatio(int width, int height);

    int getSurfaceWidth();

    int getSurfaceHeight();

    Surface getSurface();

    void postUITask(Function0<Unit> task);
}
