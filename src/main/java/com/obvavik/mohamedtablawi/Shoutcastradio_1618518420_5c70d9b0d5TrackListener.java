package com.obvavik.mohamedtablawi;

/**
 * Passes stream metadata for one item back to the activity. Errors update lastFailedStreamUri
 * only for ERROR_UNPARSABLE and ERROR_UNREADABLE; other codes are dropped.
 */
final class Shoutcastradio_1618518420_5c70d9b0d5TrackListener implements MetadataFetchTask.TrackListener
{

    Shoutcastradio_1618518420_5c70d9b0d5TrackListener(Audio295024 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String message, int code)
    {
        if(code == MetadataFetchTask.ERROR_UNPARSABLE || code == MetadataFetchTask.ERROR_UNREADABLE)
            activity.lastFailedStreamUri = message;
    }

    final Audio295024 activity;
    final AudioItem item;
}
