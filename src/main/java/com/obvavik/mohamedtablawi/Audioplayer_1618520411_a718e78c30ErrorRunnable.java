/*
 * Run when a track's details can't be fetched: closes the details progress dialog, then shows a
 * long toast saying the track info is unavailable.
 */
package com.obvavik.mohamedtablawi;

import android.widget.Toast;

final class Audioplayer_1618520411_a718e78c30ErrorRunnable implements Runnable {
	final Audio295024 activity;


	Audioplayer_1618520411_a718e78c30ErrorRunnable(Audio295024 activity) {


		this.activity = activity;

	}

	@Override
	public final void run() {

		// The dialog is removed before the toast is shown.
		activity.removeDialog(Audio295024.DETAILS_TASK_PROGRESS_DIALOG);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
