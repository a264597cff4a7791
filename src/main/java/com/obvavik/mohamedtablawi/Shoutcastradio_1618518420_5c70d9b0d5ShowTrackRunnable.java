package com.obvavik.mohamedtablawi;

/**
 * Fallback path that shows the track details dialog with only the item's title and description.
 * All other info fields are cleared.
 */
final class Shoutcastradio_1618518420_5c70d9b0d5ShowTrackRunnable implements Runnable
{

    Shoutcastradio_1618518420_5c70d9b0d5ShowTrackRunnable(Audio295024 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio295024.DETAILS_TASK_PROGRESS_DIALOG);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio295024.TRACK_DETAILS_DIALOG);
    }

    final Audio295024 activity;
    final AudioItem item;
}
