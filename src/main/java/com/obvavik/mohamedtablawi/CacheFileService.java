package com.obvavik.mohamedtablawi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The services the audio cache starts. Each answers a request with a local broadcast named after
 * the service, which carries the request's extras back, and its work is cancelled when the service
 * is stopped before the work is done.
 */
abstract class CacheFileService extends IntentService {
    private final String broadcastPrefix;
    volatile boolean cancelled;

    CacheFileService(String name) {
        super(name);
        broadcastPrefix = "com.obvavik.mohamedtablawi." + name + ".broadcast.";
    }

    /**
     * A service started through startForegroundService must enter the foreground at once. The
     * channel is the one AudioCacheService creates.
     */
    final void enterForeground(int notificationId) {
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    final void reply(String result, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(broadcastPrefix + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
