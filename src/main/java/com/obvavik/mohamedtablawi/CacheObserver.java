package com.obvavik.mohamedtablawi;

/**
 * An observer of the audio cache. Audio295024 keeps one while bound to AudioCacheService and
 * drops it when that binding is lost.
 */
public interface CacheObserver
{
}
