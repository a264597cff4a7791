package com.obvavik.mohamedtablawi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of one audio file. A tag the file lacks is the empty string.
 */
final class TrackMetadata {
	final String artist;
	final String album;
	final String year;
	final String genre;

	private TrackMetadata(MediaMetadataRetriever retriever) {
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}

	/**
	 * Reads the tags of an asset (descriptor) or, when descriptor is null, of a remote file (url).
	 * Returns null when the file can't be read.
	 */
	static TrackMetadata read(AssetFileDescriptor descriptor, String url) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (descriptor != null) {
				retriever.setDataSource(descriptor.getFileDescriptor(),
						descriptor.getStartOffset(), descriptor.getLength());
			} else {
				// The headers form is the one that takes a network URL.
				retriever.setDataSource(url, new HashMap<String, String>());
			}
			return new TrackMetadata(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
