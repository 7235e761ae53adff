/*
 * Calls the view's private rules directly by reflection and checks them. The rules are: how
 * recoverCamera counts attempts and when it resets USB video, how chooseBestSize picks a size for
 * a 1280x720 target, the Lanczos resampling table and weight, and how the material filter tints
 * each pixel. A bare view built on the application serves the rules that only compute; the
 * recovery test launches ExampleActivity with an endoscope attached. Private method names and
 * parameter types are written into these calls, so changing them breaks the tests.
 */
package com.zenrora.harbo.uvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.graphics.Color;
import android.util.Size;

import com.zenrora.harbo.uvc.example.ExampleActivity;
import com.zenrora.harbo.uvc.host.FrameFeed;
import com.zenrora.harbo.uvc.host.Host;
import com.zenrora.harbo.uvc.host.UsbEndoscope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The rules under the jobs: recovery counting, size choice, the resize tables and the filter's masks. */
@RunWith(RobolectricTestRunner.class)
public class PreviewRulesTest {
    /**
     * Never started or attached; the rules tested on it need no camera.
     */
    private final HarboUvcPreviewView view = new HarboUvcPreviewView(RuntimeEnvironment.getApplication());

    /**
     * A second call made at once must not count as a new attempt. After runFor(4500) each call
     * counts again, and the third attempt must reset USB video, which leaves cameraClient null.
     * The endoscope must still return to running within 5000.
     */
    @Test
    public void recoveryCountsAttemptsOutsideTheCooldownAndResetsUsbFromTheThird() {
        new UsbEndoscope(RuntimeEnvironment.getApplication(), 0x1BCF, 0x2C99).attach(true);
        HarboUvcPreviewView preview = Robolectric.buildActivity(ExampleActivity.class).setup().get().getPreview();
        FrameFeed feed = new FrameFeed(preview, FrameFeed.testCard());
        feed.start();
        assertEquals("Endoscope preview running.", Host.runUntil(preview, "Endoscope preview running.", 10_000));
        feed.setFrozen(true);
        Host.runFor(200);

        recover(preview);
        assertEquals("Endoscope feed stalled. Reconnecting... (1)", preview.getStatus());
        recover(preview);
        // The second call came straight after the first, so the count stays at 1.
        assertEquals(1, (int) ReflectionHelpers.getField(preview, "recoveryAttempt"));
        Host.runFor(4500);
        recover(preview);
        assertEquals("Endoscope feed stalled. Reconnecting... (2)", preview.getStatus());
        Host.runFor(4500);
        recover(preview);
        assertEquals("Endoscope feed stuck. Resetting USB video... (3)", preview.getStatus());
        // The reset clears the client, yet the endoscope must still return to running, with the
        // camera opened.
        assertNull(ReflectionHelpers.getField(preview, "cameraClient"));
        assertEquals("Endoscope preview running.", Host.runUntil(preview, "Endoscope preview running.", 5000));
        assertTrue(preview.isCameraOpened());
    }

    /**
     * Sizes are offered in the order given and always scored against a 1280x720 target.
     */
    @Test
    public void chooseBestSizePrefersTheTargetAspectNearTheTargetSize() {
        assertEquals(new Size(1280, 720), choose(new Size(640, 480), new Size(1280, 720), new Size(1920, 1080)));
        // Scores for 1280x720: 1920x1080 = 1000, 1280x960 = 4684, 3840x2160 = 9000.
        assertEquals(new Size(1920, 1080), choose(new Size(3840, 2160), new Size(1280, 960), new Size(1920, 1080)));
        // Without 1920x1080, the 4:3 size beats the larger 16:9 size, 4684 to 9000.
        assertEquals(new Size(1280, 960), choose(new Size(3840, 2160), new Size(1280, 960)));
        // Equal scores keep the earlier size.
        assertEquals(new Size(1300, 720), choose(new Size(1300, 720), new Size(1260, 720)));
        // Each size is 20 pixels from 1280 in width, and each is the same distance from 16:9,
        // 1300/720 = 1.806 and 1260/720 = 1.75 around 1.778, so only their order decides.
        assertEquals(new Size(1260, 720), choose(new Size(1260, 720), new Size(1300, 720)));
        // A null entry and a size with zero width are skipped rather than scored.
        assertEquals(new Size(640, 360), choose(null, new Size(0, 720), new Size(640, 360)));
        // No sizes gives null.
        assertNull(choose());
    }

    /**
     * A 320-to-960 resize has 8 taps per output, stored at output × 8 + tap. The centres given
     * below fit (o + 0.5) / 3 - 0.5: output 0 gives -1/3 and output 4 gives exactly 1. On the
     * first output, tap 4 reads pixel 0 and tap 5 reads pixel 1. The kernel must be 0 at 4,
     * symmetric, and negative at 1.5.
     */
    @Test
    public void lanczosTablesAreNormalisedClampedAndExactOnSourcePixels() {
        int[] indices = new int[960 * 8];
        float[] weights = new float[960 * 8];
        ReflectionHelpers.callInstanceMethod(view, "buildLanczosTable",
                from(int.class, 320), from(int.class, 960), from(int[].class, indices), from(float[].class, weights));
        // Every index must lie inside the 320 source pixels, so taps past an edge repeat the edge
        // pixel, and each output's eight weights must sum to 1 within 0.0001.
        for (int output = 0; output < 960; output++) {
            float sum = 0f;
            for (int tap = 0; tap < 8; tap++) {
                int index = indices[output * 8 + tap];
                assertTrue(index >= 0 && index < 320);
                sum += weights[output * 8 + tap];
            }
            assertEquals(1f, sum, 0.0001f);
        }
        // Output 0 centres on -1/3: taps -4..-1 repeat pixel 0.
        assertEquals(0, indices[0]);
        assertEquals(0, indices[3]);
        assertEquals(1, indices[5]);
        // Output 4 centres exactly on source pixel 1, which takes the whole weight.
        assertEquals(1, indices[4 * 8 + 3]);
        assertEquals(1f, weights[4 * 8 + 3], 0.0001f);
        assertEquals(0f, weights[4 * 8 + 2], 0.0001f);
        assertEquals(0f, lanczos(4f), 0f);
        assertEquals(lanczos(1.5f), lanczos(-1.5f), 0f);
        assertTrue(lanczos(1.5f) < 0f);
    }

    /**
     * Builds an 8x4 image of four tones in column pairs and checks the tint and alpha the filter
     * gives at flat areas and at edges, reading row 1 only.
     */
    @Test
    public void filterMasksTintByMaterialAndKeepFlatAreasFaint() {
        // Columns: 2 grey, 2 warm orange, 2 dark, 2 pale.
        int[] tones = {Color.rgb(128, 128, 128), Color.rgb(200, 120, 60), Color.rgb(40, 40, 40), Color.rgb(200, 190, 180)};
        // Pixels are row-major, 8 wide; i % 8 / 2 maps columns 0..7 to tones 0,0,1,1,2,2,3,3, so
        // out[8 + c] is column c of row 1.
        int[] pixels = new int[8 * 4];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = tones[i % 8 / 2];
        }
        int[] out = new int[pixels.length];
        // The filter reads from and writes to these two fields, so both are set, sized width ×
        // height, before the call.
        ReflectionHelpers.setField(view, "materialFilterPixels", pixels);
        ReflectionHelpers.setField(view, "materialFilterOutputPixels", out);
        ReflectionHelpers.callInstanceMethod(view, "applySharpMaterialFilter", from(int.class, 8), from(int.class, 4));

        // Flat grey: the faintest alpha, 72% of the way to the light tint.
        assertEquals(Color.argb(18, 219, 203, 140), out[8]);
        // Grey darker than its right neighbour takes the cyan tint.
        assertTrue(Color.red(out[9]) < Color.green(out[9]) && Color.green(out[9]) < Color.blue(out[9]));
        // Warm orange at the edge: orange tint at the alpha cap.
        assertEquals(209, Color.alpha(out[11]));
        assertTrue(Color.green(out[11]) < 160 && Color.blue(out[11]) < 80);
        // Dark beside the edge: cyan-blue tint, strong.
        assertTrue(Color.red(out[12]) < 40 && Color.blue(out[12]) > Color.green(out[12]));
        assertTrue(Color.alpha(out[12]) > 150);
        // Flat pale: yellow tint, faint.
        assertEquals(18, Color.alpha(out[15]));
        assertTrue(Color.green(out[15]) > 200 && Color.blue(out[15]) > 100);
    }

    private static void recover(HarboUvcPreviewView preview) {
        ReflectionHelpers.callInstanceMethod(preview, "recoverCamera", from(String.class, "test"));
    }

    /**
     * Every case passes the same 1280x720 target.
     */
    private Size choose(Size... sizes) {
        return ReflectionHelpers.callInstanceMethod(view, "chooseBestSize",
                from(Size[].class, sizes), from(int.class, 1280), from(int.class, 720));
    }

    private float lanczos(float x) {
        return ReflectionHelpers.callInstanceMethod(view, "lanczosWeight", from(float.class, x));
    }
}
