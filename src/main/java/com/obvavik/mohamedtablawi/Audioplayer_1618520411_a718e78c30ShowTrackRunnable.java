/*
 * Opens the details dialog for a track without fetching anything. It closes the progress dialog,
 * fills the activity's track info fields from the item alone and shows the details dialog.
 */
package com.obvavik.mohamedtablawi;

final class Audioplayer_1618520411_a718e78c30ShowTrackRunnable implements Runnable {
	final Audio295024 activity;

	final AudioItem item;

	Audioplayer_1618520411_a718e78c30ShowTrackRunnable(Audio295024 activity,
	 AudioItem audioItem) {


		this.activity = activity;

		this.item = audioItem;
	}

	@Override
	public final void run() {
		
		activity.removeDialog(Audio295024.DETAILS_TASK_PROGRESS_DIALOG);
		// Only the title and description are known here; the other fields stay empty.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Set before showDialog, so the flag is already on when the dialog opens.
		activity.showingTrackInfo = true;
		activity.showDialog(Audio295024.TRACK_DETAILS_DIALOG);
	}
}
