package com.obvavik.mohamedtablawi;

/**
 * A live stream's figures from its Shoutcast server's status page. online is 1 while the server
 * has a source, 0 otherwise; the bitrate is in kbps.
 */
final class StreamMetadata {
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int online;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String title;

	StreamMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String title) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.title = title;
	}

	/**
	 * The one instance that stands for "no figures"; callers compare with it by reference.
	 */
	static StreamMetadata empty() {
		return EMPTY;
	}

	/**
	 * The title of what the stream plays, or the empty string.
	 */
	String getTitle() {
		return title;
	}
}
