package com.obvavik.mohamedtablawi;

final class Audioplayer_1618520411_a718e78c30$17 implements InfoCallback {	// Holds the context.
	final Audioplayer_1618520411_a718e78c30 activity;

	final AudioItem item;

	Audioplayer_1618520411_a718e78c30$17(Audioplayer_1618520411_a718e78c30 activity,
	 AudioItem audioItem) {


		this.activity = activity;

		this.item = audioItem;
	}

	@Override
	public final void onInfo(TrackMetadata trackMetadata) {

		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.title = item.title;
		// With no metadata, artist, album and genre are cleared rather than keeping the previous
		// track's values.
		if (trackMetadata != null) {
			activity.artist = trackMetadata.artist;
			activity.album = trackMetadata.album;
			activity.genre = trackMetadata.genre;
		} else {
			activity.artist = "";
			activity.album = "";
			activity.genre = "";
		}
		// The fields are set before the view is updated and the dialog is prepared, so both show
		// this track.
		activity.comment = "";
		activity.path = item.path;
		activity.updateTrackInfoView();
		activity.infoReady = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
