package com.obvavik.mohamedtablawi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import audiohost.AudioHostServer;

/** What the playlist manager and AudioService tests share. */
final class PlaybackTestSupport
{
    static final String PLAYLIST_ID = "Audio295024/playlist_2";

    /** Records the local broadcasts with the given actions, in order. */
    static List<Intent> record(String... actions)
    {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents)
    {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    static void idleAll()
    {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Starts the service as Android does, hands it each intent, and lets it finish. */
    static void run(Class<? extends Service> service, Intent... intents)
    {
        ServiceController<? extends Service> controller = Robolectric.buildService(service).create();
        int startId = 1;
        for (Intent intent : intents) {
            controller.withIntent(intent).startCommand(0, startId++);
        }
        idleAll();
        controller.destroy();
        idleAll();
    }

    /** The playlist the Audio screen hands a manager before EXPAND: no tracks yet. */
    static Playlist shell()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.id = PLAYLIST_ID;
        return expander.build();
    }

    static Playlist tones()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.id = PLAYLIST_ID;
        return expander.expand(new String[] {"track1.wav", "track2.wav", "track3.wav"},
                new String[] {"Low tone", "Middle tone", "High tone"}, new String[0],
                new String[] {"asset", "asset", "asset"}).build();
    }

    /**
     * The shipped track arrays name the stand-in server's default port, so it is taken; another
     * test run on this machine may hold it for a moment.
     */
    static AudioHostServer serveOnDefaultPort(File folder) throws Exception
    {
        for (int attempt = 0; ; attempt++) {
            try {
                return new AudioHostServer(folder, AudioHostServer.DEFAULT_PORT).start();
            } catch (BindException e) {
                if (attempt == 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }
}
