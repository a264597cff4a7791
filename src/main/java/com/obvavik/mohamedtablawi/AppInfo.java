package com.obvavik.mohamedtablawi;

import android.content.Context;

/**
 * The app's name, from the manifest's application label.
 */
public final class AppInfo
{
    private AppInfo()
    {
    }

    /**
     * The string resource of the application label, 0 when the label is not a resource.
     */
    public static int getNameId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string nameId names, or the application label when nameId is not a resource id.
     */
    public static String getName(Context context, int nameId)
    {
        if (nameId > 0)
        {
            return context.getString(nameId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
