package com.obvavik.mohamedtablawi;

/**
 * Fallback path that shows dialog 2 with only the item's title and description. All other info
 * fields are cleared.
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
        activity.removeDialog(3);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio295024 activity;
    final AudioItem item;
}
