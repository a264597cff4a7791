package com.obvavik.mohamedtablawi;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a long toast; a duration of 1 is Toast.LENGTH_LONG.
 */
final class Shoutcastradio_1618518420_5c70d9b0d5ErrorRunnable implements Runnable
{

    Shoutcastradio_1618518420_5c70d9b0d5ErrorRunnable(Audio295024 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio295024 activity;
}
