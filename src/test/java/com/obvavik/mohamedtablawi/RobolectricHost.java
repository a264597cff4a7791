package com.obvavik.mohamedtablawi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part that Robolectric leaves to its caller: one instance of each service, created on
 * first use, bound through bindService and handed every intent the app starts it with. Robolectric's
 * MediaPlayer is given one second of media for every data source.
 */
final class RobolectricHost
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    RobolectricHost()
    {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The playback service is bound with several intents; the cache service with a plain one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type)
    {
        return (S) controller(type.getName()).get();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private ServiceController<? extends Service> controller(String name)
    {
        return services.computeIfAbsent(name, n -> {
            try {
                return Robolectric.buildService((Class) Class.forName(n)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Runs the loopers and the started services until nothing is left to do. */
    void pump()
    {
        for (int round = 0; round < 1000; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers())
                shadowOf(looper).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            // Robolectric lists a bind's intent as started too; the cache service's plain one only binds.
            if (intent != null && !intent.filterEquals(new Intent(app, AudioCacheService.class)))
                controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            else if (intent == null && shadowOf(Looper.getMainLooper()).isIdle())
                return;
        }
    }

    void destroy()
    {
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
    }
}
