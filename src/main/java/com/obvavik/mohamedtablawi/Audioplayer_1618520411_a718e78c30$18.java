package com.obvavik.mohamedtablawi;

final class Audioplayer_1618520411_a718e78c30$18 implements Runnable {	// Holds the context.
	final Audioplayer_1618520411_a718e78c30 activity;

	final AudioItem item;

	Audioplayer_1618520411_a718e78c30$18(Audioplayer_1618520411_a718e78c30 activity,
	 AudioItem audioItem) {


		this.activity = activity;

		this.item = audioItem;
	}

	@Override
	public final void run() {
		
		activity.removeDialog(3);
		activity.clearTrackInfo();
		// Unlike the metadata callback, the dialog is prepared here before the fields are filled
		// in.
		activity.prepareTrackInfoDialog();
		// Only the title and path are known here; the other fields stay empty.
		activity.title = item.title;
		activity.artist = "";
		activity.album = "";
		activity.genre = "";
		activity.comment = "";
		activity.path = item.path;
		activity.updateTrackInfoView();
		activity.infoReady = true;
		activity.showDialog(2);
	}
}
