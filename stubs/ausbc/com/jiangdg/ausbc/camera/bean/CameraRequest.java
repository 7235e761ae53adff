// Stand-in for the AUSBC library (served by no registry reachable here): only what HarboUvcPreviewView uses.
package com.jiangdg.ausbc.camera.bean;

import com.jiangdg.ausbc.render.env.RotateType;

/** How a USB camera is opened: preview size, renderer, rotation and extras. */
public final class CameraRequest {
    public enum RenderMode {
        OPENGL
    }

    public enum AudioSource {
        NONE
    }

    private int previewWidth;
    private int previewHeight;
    private boolean aspectRatioShow;

    private CameraRequest() {
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public boolean isAspectRatioShow() {
        return aspectRatioShow;
    }

    /**
     * This stand-in has one renderer and no rotation, audio or raw frames, so only the preview
     * size and the aspect-ratio flag are kept; the other settings are accepted and not stored.
     */
    public static final class Builder {
        private final CameraRequest request = new CameraRequest();

        public Builder setPreviewWidth(int width) {
            request.previewWidth = width;
            return this;
        }

        public Builder setPreviewHeight(int height) {
            request.previewHeight = height;
            return this;
        }

        public Builder setRenderMode(RenderMode mode) {
            return this;
        }

        public Builder setDefaultRotateType(RotateType type) {
            return this;
        }

        public Builder setAudioSource(AudioSource source) {
            return this;
        }

        public Builder setAspectRatioShow(boolean show) {
            request.aspectRatioShow = show;
            return this;
        }

        public Builder setCaptureRawImage(boolean capture) {
            return this;
        }

        public Builder setRawPreviewData(boolean raw) {
            return this;
        }

        public CameraRequest create() {
            return request;
        }
    }
}
