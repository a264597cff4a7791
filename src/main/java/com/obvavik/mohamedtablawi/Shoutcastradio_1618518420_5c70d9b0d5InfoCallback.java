package com.obvavik.mohamedtablawi;

/**
 * Fills the info fields from fetched track metadata, then swaps the progress dialog for the track
 * details dialog.
 */
final class Shoutcastradio_1618518420_5c70d9b0d5InfoCallback implements InfoCallback
{

    Shoutcastradio_1618518420_5c70d9b0d5InfoCallback(Audio295024 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata)
    {
        activity.removeDialog(Audio295024.DETAILS_TASK_PROGRESS_DIALOG);
        activity.trackInfoTitle = item.title;
        // A null result clears artist, album and year, so values from an earlier item never carry
        // over.
        if(trackMetadata != null)
        {
            activity.trackInfoArtist = trackMetadata.artist;
            activity.trackInfoAlbum = trackMetadata.album;
            activity.trackInfoYear = trackMetadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // showingTrackInfo is set before the details dialog is shown.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio295024.TRACK_DETAILS_DIALOG);
    }

    final Audio295024 activity;
    final AudioItem item;
}
