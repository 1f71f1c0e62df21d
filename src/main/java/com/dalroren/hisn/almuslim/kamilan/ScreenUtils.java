package com.dalroren.hisn.almuslim.kamilan;

import android.content.Context;

final class ScreenUtils {

    private ScreenUtils() {
    }

    /** A tablet is a device whose smallest width is 600 dp or more. */
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The width, in this device's pixels, that a layout's initial span count was made for: a
     * phone's 360 dp width, turned into pixels by the display's density.
     */
    static int getReferenceWidth(Context context) {
        return Math.round(360 * context.getResources().getDisplayMetrics().density);
    }
}
