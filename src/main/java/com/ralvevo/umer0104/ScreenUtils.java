/*
 * Gives a display width that stays the same whichever way the screen is turned, read from a
 * context's resources.
 */
package com.ralvevo.umer0104;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {

    /**
     * The display's width in portrait: the smaller side of the context's display metrics, in
     * pixels.
     */
    public static int getReferenceWidth(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * False when either side of the display is zero pixels, because the smaller side is then zero.
     */
    public static boolean hasReferenceWidth(Context context) {
        return getReferenceWidth(context) > 0;
    }
}
