/*
 * Tests SetRingtoneService as it copies an audio asset into the alarms folder and makes it the
 * default alarm, or reports an error for an asset that does not exist. setAlarm starts the service
 * with one ASSET item and runs the loopers, while a local receiver collects the actions of the
 * broadcasts that arrive.
 */
package com.obvavik.mohamedtablawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of both the extras sent and the broadcast actions listened for.
     */
    private static final String PREFIX = "com.obvavik.mohamedtablawi.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // The filter takes both outcomes, so a test can tell success from error by the single
        // action recorded.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { broadcasts.add(intent.getAction()); }
        }, filter);
    }

    private void setAlarm(String uri) {
        // The item's URI is an asset name, looked up inside the folder named by AUDIO_FOLDER.
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("Tone", uri, "", AudioItem.Type.ASSET))
                .putExtra(PREFIX + "AUDIO_FOLDER", "audio")
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // After every looper is idled, the main looper is idled once more so that broadcasts
        // posted during the first pass are delivered.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetBecomesTheDefaultAlarm() throws Exception {
        setAlarm("track2.wav");

        assertEquals(List.of(PREFIX + "RINGTONE_SET"), broadcasts);
        // The default alarm URI names a media store row whose file path, alarm flag and title are
        // checked below.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        Cursor row = context.getContentResolver().query(alarm, new String[] {MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.MediaColumns.TITLE}, null, null, null);
        assertTrue(row.moveToFirst());
        File copy = new File(row.getString(0));
        // The copy lies in the external alarms folder and has the same length as the asset it came
        // from.
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_ALARMS), copy.getParentFile());
        assertEquals(context.getAssets().openFd("audio/track2.wav").getLength(), copy.length());
        // IS_ALARM reads 1 and the title is the item's title, "Tone".
        assertEquals("1 Tone", row.getInt(1) + " " + row.getString(2));
        row.close();
    }

    @Test
    public void missingAssetBroadcastsError() {
        setAlarm("missing.wav");

        assertEquals(List.of(PREFIX + "ERROR"), broadcasts);
        // On failure no default alarm is set at all.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
