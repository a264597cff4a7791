package com.obvavik.mohamedtablawi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second from start() until stop(), the first time
 * half a second after start().
 */
public class BlinkTimer
{
    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable action)
    {
        tick = new Runnable() {
            @Override
            public void run()
            {
                action.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /**
     * Does nothing while already running.
     */
    public void start()
    {
        if (!running)
        {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
