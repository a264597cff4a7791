/*
 * Relays the result of a metadata fetch for one audio item to the activity: metadata is shown with
 * that item, and some error messages are kept on the activity as the last failed stream URI.
 */
package com.obvavik.mohamedtablawi;

final class Audioplayer_1618520411_a718e78c30TrackListener implements MetadataFetchTask.TrackListener {
	final Audio295024 activity;

	final AudioItem item;

	Audioplayer_1618520411_a718e78c30TrackListener(Audio295024 activity,
	 AudioItem audioItem) {


		this.activity = activity;

		this.item = audioItem;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {

		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String message, int error) {

		// Only these two error codes keep the message.
		if (error == MetadataFetchTask.ERROR_UNPARSABLE || error == MetadataFetchTask.ERROR_UNREADABLE) {
			// Any other error code leaves the previously stored value unchanged.
			activity.lastFailedStreamUri = message;
		}
	}
}
