package com.obvavik.mohamedtablawi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, each one different from the others handed out while the app
 * runs.
 */
public final class RequestCodeGenerator
{
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator()
    {
    }

    public static int next()
    {
        return lastCode.incrementAndGet();
    }
}
