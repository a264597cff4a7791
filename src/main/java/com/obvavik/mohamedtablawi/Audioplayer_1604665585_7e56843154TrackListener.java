package com.obvavik.mohamedtablawi;

/**
 * Passes TrackInfoTask results to the player.
 */
final class Audioplayer_1604665585_7e56843154TrackListener implements TrackInfoTask.TrackListener {
	final Audioplayer_1604665585_7e56843154 player;
	final AudioItem item;

	Audioplayer_1604665585_7e56843154TrackListener(Audioplayer_1604665585_7e56843154 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		Audioplayer_1604665585_7e56843154.handleTrackInfo(this.player, this.item, trackInfo);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only codes -3 and -1 store the message; any other code is dropped.
		if (errorCode == -3) {
			player.errorMessage = message;
		} else if (errorCode == -1) {
			player.errorMessage = message;
		}
	}
}
