package com.obvavik.mohamedtablawi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies the asset or file to the
 * shared storage folder for that sound type, registers the copy with the media store and sets it
 * as the default. Broadcasts RINGTONE_SET, or ERROR when any step fails, locally.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.obvavik.mohamedtablawi.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String ACTION_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		String action = ACTION_ERROR;
		try {
			Uri soundUri = copyToMediaStore(audioItem, folder, ringtoneType);
			if (soundUri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
				action = ACTION_RINGTONE_SET;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	/**
	 * Returns the media store entry of the copy, or null when the store refuses it. From Android 10
	 * the store places the file in the folder it is given; before, the file is written there and
	 * its path registered.
	 */
	private Uri copyToMediaStore(AudioItem audioItem, String folder, int ringtoneType)
			throws IOException {
		String directory = ringtoneType == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
				ringtoneType == RingtoneManager.TYPE_NOTIFICATION ?
						Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		String fileName = Uri.parse(audioItem.uri).getLastPathSegment();

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		InputStream in = open(audioItem, folder);
		try {
			Uri soundUri;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = soundUri != null ? getContentResolver().openOutputStream(soundUri) : null;
			} else {
				File file = new File(Environment.getExternalStoragePublicDirectory(directory), fileName);
				file.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				out = new FileOutputStream(file);
				soundUri = getContentResolver().insert(
						MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}

			if (out != null) {
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
				}
			}
			return soundUri;
		} finally {
			in.close();
		}
	}

	/**
	 * An asset is read from the playlist's asset folder, as the player opens it; a file from its
	 * URL.
	 */
	private InputStream open(AudioItem audioItem, String folder) throws IOException {
		if (audioItem.isAsset()) {
			return getAssets().open(AudioService.assetPath(folder, audioItem.uri));
		}
		return new URL(audioItem.uri).openStream();
	}
}
