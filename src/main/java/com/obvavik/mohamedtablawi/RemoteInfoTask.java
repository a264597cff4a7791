package com.obvavik.mohamedtablawi;

/**
 * Reads the tags of a remote audio file, run with its URL. The callback gets null when the tags
 * can't be read.
 */
final class RemoteInfoTask extends InfoTask<String, TrackMetadata> {
	private final InfoCallback callback;

	RemoteInfoTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		return TrackMetadata.read(null, urls[0]);
	}

	@Override
	protected void onPostExecute(TrackMetadata trackMetadata) {
		callback.onTrackInfo(trackMetadata);
	}
}
