package com.obvavik.mohamedtablawi;

/**
 * Fills the info fields from fetched track metadata, then swaps dialog 3 for dialog 2.
 */
final class Shoutcastradio_1618518420_5c70d9b0d5$16 implements InfoCallback
{

    Shoutcastradio_1618518420_5c70d9b0d5$16(Shoutcastradio_1618518420_5c70d9b0d5 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        activity.removeDialog(3);
        Shoutcastradio_1618518420_5c70d9b0d5.access$5200(activity);
        activity.infoTitle = item.title;
        // A null result clears artist, album and genre, so values from an earlier item never carry
        // over.
        if(trackmetadata != null)
        {
            activity.infoArtist = trackmetadata.artist;
            activity.infoAlbum = trackmetadata.album;
            activity.infoGenre = trackmetadata.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Shoutcastradio_1618518420_5c70d9b0d5.access$5000(activity);
        // infoRequested is set before dialog 2 is shown.
        activity.infoRequested = true;
        Shoutcastradio_1618518420_5c70d9b0d5.access$5400(activity);
        activity.showDialog(2);
    }

    final Shoutcastradio_1618518420_5c70d9b0d5 activity;
    final AudioItem item;
}
