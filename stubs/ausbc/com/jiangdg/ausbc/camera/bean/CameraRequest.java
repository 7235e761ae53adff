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
    private RenderMode renderMode;
    private RotateType defaultRotateType;
    private AudioSource audioSource;
    private boolean aspectRatioShow;
    private boolean captureRawImage;
    private boolean rawPreviewData;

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
            request.renderMode = mode;
            return this;
        }

        public Builder setDefaultRotateType(RotateType type) {
            request.defaultRotateType = type;
            return this;
        }

        public Builder setAudioSource(AudioSource source) {
            request.audioSource = source;
            return this;
        }

        public Builder setAspectRatioShow(boolean show) {
            request.aspectRatioShow = show;
            return this;
        }

        public Builder setCaptureRawImage(boolean capture) {
            request.captureRawImage = capture;
            return this;
        }

        public Builder setRawPreviewData(boolean raw) {
            request.rawPreviewData = raw;
            return this;
        }

        public CameraRequest create() {
            return request;
        }
    }
}
