package com.obvavik.mohamedtablawi;

/**
 * Fallback path that shows dialog 2 with only the item's title and description. All other info
 * fields are cleared.
 */
final class Shoutcastradio_1618518420_5c70d9b0d5$17 implements Runnable
{

    Shoutcastradio_1618518420_5c70d9b0d5$17(Shoutcastradio_1618518420_5c70d9b0d5 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Shoutcastradio_1618518420_5c70d9b0d5.access$5200(activity);
        Shoutcastradio_1618518420_5c70d9b0d5.access$5400(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Shoutcastradio_1618518420_5c70d9b0d5.access$5000(activity);
        activity.infoRequested = true;
        activity.showDialog(2);
    }

    final Shoutcastradio_1618518420_5c70d9b0d5 activity;
    final AudioItem item;
}
