/*
 * Checks that WindowLayoutUtils writes cutout modes into window layout params and turns on
 * fallback line spacing for a StaticLayout builder.
 */
package unnamed

import android.text.StaticLayout
import android.text.TextPaint
import android.view.WindowManager.LayoutParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WindowLayoutUtilsTest {
    @Test fun setsCutoutModesAndFallbackLineSpacing() {
        val lp = LayoutParams()
        // Each setter overwrites the previous mode, so the checks run in sequence on one
        // LayoutParams.
        WindowLayoutUtils.setCutoutModeShortEdges(lp)
        assertEquals(LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, lp.layoutInDisplayCutoutMode)
        WindowLayoutUtils.setCutoutModeDefault(lp)
        assertEquals(LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT, lp.layoutInDisplayCutoutMode)
        WindowLayoutUtils.setCutoutMode(lp, LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS)
        assertEquals(LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, lp.layoutInDisplayCutoutMode)

        // Builds a layout over the five characters of voice at width 200; enabling fallbacks must
        // show in the built layout.
        val builder = StaticLayout.Builder.obtain("voice", 0, 5, TextPaint(), 200)
        WindowLayoutUtils.enableLineSpacingFromFallbacks(builder)
        assertTrue(builder.build().isFallbackLineSpacingEnabled)
    }
}
