// Stand-in for the AUSBC library (served by no registry reachable here): only what HarboUvcPreviewView uses.
package com.jiangdg.ausbc.render.env;

/** Rotation applied to the rendered preview. */
public enum RotateType {
    ANGLE_0
}
