package com.obvavik.mohamedtablawi;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Screen facts read from the current configuration and display metrics, and colours read from
 * themes.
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

    /**
     * The colour the context's theme gives the attribute, 0 when it gives none.
     */
    public static int getThemeColor(Context context, int attr)
    {
        return getColor(context.getTheme(), attr, 0);
    }

    /**
     * The resource (such as a style) the context's theme names in the attribute, 0 when none.
     */
    public static int getThemeResId(Context context, int attr)
    {
        TypedArray values = context.getTheme().obtainStyledAttributes(new int[] {attr});
        try
        {
            return values.getResourceId(0, 0);
        }
        finally
        {
            values.recycle();
        }
    }

    /**
     * A theme holding the style themeResId alone.
     */
    public static Resources.Theme getThemeById(Context context, int themeResId)
    {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's primary text colour, 0 when it has none.
     */
    public static int getThemePrimary(Resources.Theme theme)
    {
        return getColor(theme, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The theme's secondary text colour, or fallback when it has none.
     */
    public static int getThemeSecondary(Resources.Theme theme, int fallback)
    {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback)
    {
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        try
        {
            return values.getColor(0, fallback);
        }
        finally
        {
            values.recycle();
        }
    }
}
