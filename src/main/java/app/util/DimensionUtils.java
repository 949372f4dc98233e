/*
 * Converts dp and sp to whole pixels using the system display metrics, rounding to the nearest
 * pixel; the short names only forward.
 */
package app.util;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * dp/sp to pixel conversion with the system display metrics (see AppUtil.dpToPx for the
 * context-based form).
 */
public class DimensionUtils {

    public static int dpToPx(float dp) {
        // applyDimension scales by the display density, e.g. 10dp at density 2.0 gives 20.0, which
        // rounds to 20.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                Resources.getSystem().getDisplayMetrics()));
    }

    public static int spToPx(float sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                Resources.getSystem().getDisplayMetrics()));
    }

    public static int dp(float dp) {
        return dpToPx(dp);
    }

    public static int toPx(float dp) {
        return dpToPx(dp);
    }

    public static int sp(float sp) {
        return spToPx(sp);
    }
}
