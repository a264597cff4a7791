/*
 * Receives broadcasts but ignores them: onReceive is empty, so every intent delivered here has no
 * effect.
 */
package com.obvavik.mohamedtablawi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver
{

    public SoundboardIntentReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
