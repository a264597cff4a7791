package com.obvavik.mohamedtablawi;

final class Audioplayer_1604665585_7e56843154InfoCallback implements InfoCallback {
	final Audioplayer_1604665585_7e56843154 player;
	final AudioItem item;

	Audioplayer_1604665585_7e56843154InfoCallback(Audioplayer_1604665585_7e56843154 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	/**
	 * When metadata is null, artist, album and genre become empty instead of keeping the previous
	 * track's values. The track state is reset before the new fields are written.
	 */
	@Override
	public final void onResult(TrackMetadata trackMetadata) {
		this.player.removeDialog(3);
		Audioplayer_1604665585_7e56843154.resetTrackState(this.player);
		this.player.title = this.item.title;
		if (trackMetadata != null) {
			this.player.artist = trackMetadata.artist;
			this.player.album = trackMetadata.album;
			this.player.genre = trackMetadata.genre;
		} else {
			this.player.artist = "";
			this.player.album = "";
			this.player.genre = "";
		}
		this.player.subtitle = "";
		this.player.url = this.item.url;
		Audioplayer_1604665585_7e56843154.refreshTrackDisplay(this.player);
		// ready becomes true only after the display is refreshed, just before the dialog is shown.
		this.player.ready = true;
		Audioplayer_1604665585_7e56843154.hideLoadingIndicator(this.player);
		this.player.showDialog(2);
	}
}
