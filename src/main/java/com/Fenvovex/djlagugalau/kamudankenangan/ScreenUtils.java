package com.Fenvovex.djlagugalau.kamudankenangan;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that ColumnGridLayoutManager picks its span count from.
 */
final class ScreenUtils {

    // true when the configuration's screen size is large or extra large
    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
            & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // the display's width in pixels
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
