package com.obvavik.mohamedtablawi;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build: it shows no ads. loadAd hides
 * the ad container and refresh does nothing.
 */
public final class ContentAdHelper
{
    private ContentAdHelper()
    {
    }

    public static void loadAd(Context context, LinearLayout adLayout)
    {
        if (adLayout != null)
        {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh()
    {
    }
}
