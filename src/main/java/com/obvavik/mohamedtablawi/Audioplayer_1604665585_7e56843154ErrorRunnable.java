/*
 * Closes the player's track-details progress dialog and shows the unable_to_get_track_info message
 * as a long toast.
 */
package com.obvavik.mohamedtablawi;

import android.widget.Toast;

final class Audioplayer_1604665585_7e56843154ErrorRunnable implements Runnable {
	final Audio295024 player;

	Audioplayer_1604665585_7e56843154ErrorRunnable(Audio295024 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		this.player.removeDialog(Audio295024.DETAILS_TASK_PROGRESS_DIALOG);
		Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
