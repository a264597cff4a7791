/*
 * A Parcelable value for one track, so tracks can travel in intents and bundles. AudioService
 * opens an ASSET through the asset manager under the playlist's folder and hands the uri of any
 * other type straight to MediaPlayer.
 */
package com.obvavik.mohamedtablawi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its text, its URI (an asset file name or a URL) and its type.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kinds of entry the track type array names, by their lower-case names.
     */
    public enum Type
    {
        ASSET, FILE, LIVE, PLAYLIST;

        public boolean isLive()
        {
            return this == LIVE;
        }

        public static Type parse(String name)
        {
            // Trims and upper-cases in the US locale, so " live " parses as LIVE; a name matching
            // no constant throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String title, String uri, String description, Type type)
    {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty()
    {
        return new AudioItem("", "", "", Type.ASSET);
    }

    public boolean isAsset()
    {
        return type == Type.ASSET;
    }

    public boolean hasWebUri()
    {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isDownloadable()
    {
        return hasWebUri();
    }

    /**
     * The same track: the same URI and type.
     */
    public boolean isSameAs(AudioItem other)
    {
        // A null uri matches nothing, not even itself, and the same uri under ASSET and FILE
        // counts as two different tracks.
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // The write order here must match the read order in createFromParcel; type goes last, by
        // name, and must not be null.
        parcel.writeString(title);
        parcel.writeString(uri);
        parcel.writeString(description);
        parcel.writeString(artist);
        parcel.writeString(album);
        parcel.writeString(year);
        parcel.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel parcel)
        {
            // Type is read last, so it starts as null and is set below.
            AudioItem item = new AudioItem(parcel.readString(), parcel.readString(), parcel.readString(), null);
            item.artist = parcel.readString();
            item.album = parcel.readString();
            item.year = parcel.readString();
            item.type = Type.valueOf(parcel.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
