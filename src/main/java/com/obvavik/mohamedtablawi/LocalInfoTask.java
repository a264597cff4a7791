package com.obvavik.mohamedtablawi;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an asset file, run with its AssetFileDescriptor, which the task closes. The
 * callback gets null when the tags can't be read.
 */
final class LocalInfoTask extends InfoTask<AssetFileDescriptor, TrackMetadata> {
	private final InfoCallback callback;

	LocalInfoTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
		TrackMetadata trackMetadata = TrackMetadata.read(descriptors[0], null);
		try {
			descriptors[0].close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return trackMetadata;
	}

	@Override
	protected void onPostExecute(TrackMetadata trackMetadata) {
		callback.onTrackInfo(trackMetadata);
	}
}
