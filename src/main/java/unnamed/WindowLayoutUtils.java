/*
 * Static helpers that write to Android window layout params and text layout builders, setting
 * display cutout handling and fallback font line spacing.
 */
package unnamed;

import android.text.StaticLayout;
import android.view.WindowManager;

public abstract class WindowLayoutUtils {
    /**
     * Stores mode as given, without checks; expected values are the LAYOUT_IN_DISPLAY_CUTOUT_MODE
     * constants.
     */
    public static void setCutoutMode(WindowManager.LayoutParams wmlp, int mode) {
        wmlp.layoutInDisplayCutoutMode = mode;
    }

    public static void setCutoutModeDefault(WindowManager.LayoutParams wmlp) {
        wmlp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
    }

    public static void setCutoutModeShortEdges(WindowManager.LayoutParams wmlp) {
        // Short-edges mode lets the window extend into cutouts on the screen's short edges.
        wmlp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
    /**
     * With this on, line height accounts for fallback fonts' ascent and descent, so glyphs drawn
     * from them are not clipped.
     */
    public static void enableLineSpacingFromFallbacks(StaticLayout.Builder staticLayoutBuilder) {
        staticLayoutBuilder.setUseLineSpacingFromFallbacks(true);
    }
}
