/*
 * Shows one HarboUvcPreviewView as the whole content of a full-screen activity with no title bar.
 * The preview starts after super.onResume and stops before super.onPause, so it runs only while
 * the activity is in the foreground. getPreview hands the view to callers such as tests.
 */
package com.zenrora.harbo.uvc.example;

import android.app.Activity;
import android.os.Bundle;

import com.zenrora.harbo.uvc.HarboUvcPreviewView;

/** Shows the live preview full screen while the activity is in the foreground. */
public class ExampleActivity extends Activity {
    private HarboUvcPreviewView preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies when the window is created.
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        super.onCreate(savedInstanceState);
        preview = new HarboUvcPreviewView(this);
        setContentView(preview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        preview.startPreview();
    }

    @Override
    protected void onPause() {
        preview.stopPreview();
        super.onPause();
    }

    public HarboUvcPreviewView getPreview() {
        return preview;
    }
}
