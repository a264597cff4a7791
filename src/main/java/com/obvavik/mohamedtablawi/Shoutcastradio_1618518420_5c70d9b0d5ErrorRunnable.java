package com.obvavik.mohamedtablawi;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports the failure in a long toast.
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
        activity.removeDialog(Audio295024.DETAILS_TASK_PROGRESS_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio295024 activity;
}
