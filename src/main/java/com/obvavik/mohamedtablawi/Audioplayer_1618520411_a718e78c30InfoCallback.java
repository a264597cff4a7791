/*
 * Receives the tags read for a track and opens its details dialog. It closes the progress dialog,
 * copies the item's title and description and the tags onto the activity's track info fields,
 * marks the info as showing, then shows the details dialog.
 */
package com.obvavik.mohamedtablawi;

final class Audioplayer_1618520411_a718e78c30InfoCallback implements InfoCallback {
	final Audio295024 activity;

	final AudioItem item;

	Audioplayer_1618520411_a718e78c30InfoCallback(Audio295024 activity,
	 AudioItem audioItem) {


		this.activity = activity;

		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata) {

		activity.removeDialog(Audio295024.DETAILS_TASK_PROGRESS_DIALOG);
		activity.trackInfoTitle = item.title;
		// With no metadata, artist, album and year are cleared rather than keeping the previous
		// track's values.
		if (trackMetadata != null) {
			activity.trackInfoArtist = trackMetadata.artist;
			activity.trackInfoAlbum = trackMetadata.album;
			activity.trackInfoYear = trackMetadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The tags carry no Shoutcast figures, so this field is always blank here.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio295024.TRACK_DETAILS_DIALOG);
	}
}
