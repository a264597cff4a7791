package com.obvavik.mohamedtablawi;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts read from the current configuration and display metrics.
 */
public final class ScreenUtils
{
    private ScreenUtils()
    {
    }

    public static boolean isLandscape(Context context)
    {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The width of the screen held upright (its shorter side), the same in both orientations.
     */
    public static int getScreenWidth(Context context)
    {
        android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
