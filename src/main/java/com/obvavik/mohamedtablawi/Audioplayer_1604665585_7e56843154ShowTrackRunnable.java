/*
 * Shows the track details dialog for an item without fetched metadata: closes the progress dialog,
 * takes title and description from the item, blanks artist, album, year and shoutcast, and sets
 * showingTrackInfo.
 */
package com.obvavik.mohamedtablawi;

final class Audioplayer_1604665585_7e56843154ShowTrackRunnable implements Runnable {
	final Audio295024 player;
	final AudioItem item;

	Audioplayer_1604665585_7e56843154ShowTrackRunnable(Audio295024 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		this.player.removeDialog(Audio295024.DETAILS_TASK_PROGRESS_DIALOG);
		this.player.trackInfoTitle = item.title;
		this.player.trackInfoArtist = "";
		this.player.trackInfoAlbum = "";
		this.player.trackInfoYear = "";
		this.player.trackInfoShoutcast = "";
		this.player.trackInfoDescription = item.description;
		this.player.showingTrackInfo = true;
		this.player.showDialog(Audio295024.TRACK_DETAILS_DIALOG);
	}
}
