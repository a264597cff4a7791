package com.obvavik.mohamedtablawi;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's figures from its Shoutcast server's status page /7.html, run with the
 * stream's URI. The page's text is "currentListeners,streamStatus,peakListeners,maxListeners,
 * uniqueListeners,bitrate,songTitle". On a failure the listener's onError gets the stream's URI
 * and a negative code, then onMetadata gets StreamMetadata.empty(), so the details still open.
 */
final class MetadataFetchTask extends InfoTask<String, StreamMetadata> {
	interface TrackListener {
		void onMetadata(StreamMetadata metadata);

		void onError(String message, int code);
	}

	/** The status page could not be read. */
	static final int ERROR_UNREADABLE = -1;
	/** The stream's URI names no server. */
	static final int ERROR_BAD_URI = -2;
	/** The status page does not hold the seven figures. */
	static final int ERROR_UNPARSABLE = -3;

	private static final int TIMEOUT_MS = 15000;

	private final TrackListener listener;
	private String streamUri;
	private int errorCode;

	MetadataFetchTask(TrackListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... uris) {
		streamUri = uris[0];
		String page;
		try {
			URL url = new URL(streamUri);
			URL statusUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
			page = read(statusUrl);
		} catch (MalformedURLException e) {
			errorCode = ERROR_BAD_URI;
			return StreamMetadata.empty();
		} catch (IOException e) {
			errorCode = ERROR_UNREADABLE;
			return StreamMetadata.empty();
		}

		// The figures are the page's text with its markup removed; the title may hold commas.
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		try {
			return new StreamMetadata(
					Integer.parseInt(fields[0].trim()),
					Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()),
					Integer.parseInt(fields[5].trim()),
					fields[6].trim());
		} catch (RuntimeException e) {
			errorCode = ERROR_UNPARSABLE;
			return StreamMetadata.empty();
		}
	}

	private static String read(URL statusUrl) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
		try {
			// Shoutcast servers send the stream itself instead of the page to clients that do not
			// name a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		if (errorCode != 0) {
			listener.onError(streamUri, errorCode);
		}
		listener.onMetadata(metadata);
	}
}
