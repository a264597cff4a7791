package com.obvavik.mohamedtablawi;

/**
 * Passes MetadataFetchTask results to the player.
 */
final class Audioplayer_1604665585_7e56843154TrackListener implements MetadataFetchTask.TrackListener {
	final Audio295024 player;
	final AudioItem item;

	Audioplayer_1604665585_7e56843154TrackListener(Audio295024 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		this.player.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only ERROR_UNPARSABLE and ERROR_UNREADABLE store the message; any other code is dropped.
		if (errorCode == MetadataFetchTask.ERROR_UNPARSABLE) {
			player.lastFailedStreamUri = message;
		} else if (errorCode == MetadataFetchTask.ERROR_UNREADABLE) {
			player.lastFailedStreamUri = message;
		}
	}
}
