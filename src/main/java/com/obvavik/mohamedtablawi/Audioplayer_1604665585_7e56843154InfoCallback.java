/*
 * Handles fetched track metadata: closes the progress dialog, copies the item's title and
 * description plus any artist, album and year into the player's track-info fields, then opens the
 * track details dialog.
 */
package com.obvavik.mohamedtablawi;

final class Audioplayer_1604665585_7e56843154InfoCallback implements InfoCallback {
	final Audio295024 player;
	final AudioItem item;

	Audioplayer_1604665585_7e56843154InfoCallback(Audio295024 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	/**
	 * When metadata is null, artist, album and year become empty instead of keeping the previous
	 * track's values.
	 */
	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata) {
		this.player.removeDialog(Audio295024.DETAILS_TASK_PROGRESS_DIALOG);
		this.player.trackInfoTitle = this.item.title;
		if (trackMetadata != null) {
			this.player.trackInfoArtist = trackMetadata.artist;
			this.player.trackInfoAlbum = trackMetadata.album;
			this.player.trackInfoYear = trackMetadata.year;
		} else {
			this.player.trackInfoArtist = "";
			this.player.trackInfoAlbum = "";
			this.player.trackInfoYear = "";
		}
		// Cleared on every call, so a shoutcast value left from an earlier track never appears in
		// this dialog.
		this.player.trackInfoShoutcast = "";
		this.player.trackInfoDescription = this.item.description;
		this.player.showingTrackInfo = true;
		this.player.showDialog(Audio295024.TRACK_DETAILS_DIALOG);
	}
}
