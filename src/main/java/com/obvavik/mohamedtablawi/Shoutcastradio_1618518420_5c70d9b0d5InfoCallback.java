package com.obvavik.mohamedtablawi;

/**
 * Fills the info fields from fetched track metadata, then swaps dialog 3 for dialog 2.
 */
final class Shoutcastradio_1618518420_5c70d9b0d5InfoCallback implements InfoCallback
{

    Shoutcastradio_1618518420_5c70d9b0d5InfoCallback(Audio295024 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        activity.removeDialog(3);
        activity.trackInfoTitle = item.title;
        // A null result clears artist, album and year, so values from an earlier item never carry
        // over.
        if(trackmetadata != null)
        {
            activity.trackInfoArtist = trackmetadata.artist;
            activity.trackInfoAlbum = trackmetadata.album;
            activity.trackInfoYear = trackmetadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // showingTrackInfo is set before dialog 2 is shown.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio295024 activity;
    final AudioItem item;
}
