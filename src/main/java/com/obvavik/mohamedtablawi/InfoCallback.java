package com.obvavik.mohamedtablawi;

/**
 * Receives the tags LocalInfoTask or RemoteInfoTask read, on the UI thread. trackMetadata is null
 * when the file's tags could not be read.
 */
interface InfoCallback {
	void onTrackInfo(TrackMetadata trackMetadata);
}
