package com.obvavik.mohamedtablawi;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with the place and the modes playback follows through it. The
 * activity and AudioService may share one instance; both touch it on the main thread only.
 */
public class Playlist
{
    /** The assets folder that asset tracks are named relative to. */
    public static final String DEFAULT_FOLDER = "audio";

    public enum PlaylistMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * What the expander does with an entry of the playlist type: AUTOMATIC replaces it with the
     * tracks its M3U file lists, NEVER keeps it as one entry.
     */
    public enum ExpandPolicy
    {
        AUTOMATIC, NEVER
    }

    /** Why the playlist moves on: a Next request, or the end of the current track. */
    public enum AdvanceReason
    {
        MANUAL, TRACK_ENDED
    }

    private static final Random random = new Random();

    public String id;
    public String title;
    public String folder;
    public String owner;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** The current track; -1 only while the list is empty. */
    public int currentIndex;
    /** The seed of the shuffled order that SHUFFLE mode plays the tracks in. */
    public long shuffle;
    /** Where playback of the current track stopped, in milliseconds. */
    public int position;
    private final List<AudioItem> items;

    Playlist(String id, String title, String folder, List<AudioItem> items, int currentIndex)
    {
        this.id = id;
        this.title = title;
        this.folder = folder;
        this.items = items;
        this.currentIndex = isValidIndex(currentIndex) ? currentIndex : items.isEmpty() ? -1 : 0;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /**
     * The track at index, or null when there is none.
     */
    public AudioItem get(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(int index)
    {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int currentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public AudioItem currentItem()
    {
        return get(currentIndex);
    }

    public boolean isCurrent(int index)
    {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * The index of the first track that is the same as item (same URI and type), or -1.
     */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The indexes in the order they are played: as listed, or shuffled by the seed.
     */
    private List<Integer> order()
    {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (playlistMode == PlaylistMode.SHUFFLE) {
            Collections.shuffle(order, new Random(shuffle));
        }
        return order;
    }

    /**
     * Moves to the next track in play order. At a track's end ONE_TRACK stays on it; past the
     * last track only ALL_TRACKS starts over. Returns false, without moving, when there is no
     * next track.
     */
    public boolean advance(AdvanceReason reason)
    {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = order();
        int next = order.indexOf(currentIndex) + 1;
        if (next == order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = order.get(next);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first one, ALL_TRACKS goes round to
     * the last and the other modes stay on the first.
     */
    public boolean previous()
    {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = order();
        int previous = order.indexOf(currentIndex) - 1;
        if (previous < 0) {
            previous = repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
        }
        currentIndex = order.get(previous);
        return true;
    }

    /**
     * Draws a new shuffled order.
     */
    public void shuffle()
    {
        shuffle = random.nextLong();
    }

    /**
     * The same playlist: the same id, whatever its tracks.
     */
    public boolean sameAs(Playlist other)
    {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean sameContent(Playlist other)
    {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same playlist with the same tracks.
     */
    public boolean matches(Object other)
    {
        return other instanceof Playlist && sameAs((Playlist) other) && sameContent((Playlist) other);
    }

    /**
     * Playlists are shared by the activity and AudioService without locks, so they may be
     * compared and handed over on the main thread only.
     */
    public static void validate()
    {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are shared on the main thread only");
        }
    }

    /**
     * True when the resource arrays hold an entry of the playlist type with a file to expand.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId)
    {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves a playlist to a file in the app's private files, as JSON with the date it was saved,
     * and reads it back. Setting state to CANCELLED stops a load.
     */
    public static class PlaylistLoader
    {
        public enum StorageState
        {
            IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
        }

        public volatile StorageState state = StorageState.IDLE;
        /** When the file read by open() was saved, in milliseconds since the epoch. */
        public long savedDate;
        private final Playlist playlist;
        private JSONObject content;

        public PlaylistLoader()
        {
            this(null);
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isLoading()
        {
            return state == StorageState.LOADING;
        }

        public boolean isSaving()
        {
            return state == StorageState.SAVING;
        }

        public boolean isCancelled()
        {
            return state == StorageState.CANCELLED;
        }

        public boolean isFailed()
        {
            return state == StorageState.FAILED;
        }

        private synchronized void moveTo(StorageState next)
        {
            if (state != StorageState.CANCELLED) {
                state = next;
            }
        }

        /**
         * Reads the file and its saved date. A missing file throws FileNotFoundException; content
         * that is not a saved playlist leaves the loader FAILED.
         */
        public void open(Context context, String filename) throws IOException
        {
            moveTo(StorageState.LOADING);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                content = new JSONObject(bytes.toString("UTF-8"));
                savedDate = content.getLong("savedDate");
            } catch (JSONException e) {
                moveTo(StorageState.FAILED);
            }
        }

        /**
         * The playlist of the file open() read.
         */
        public Playlist readPlaylist(Context context) throws IOException
        {
            try {
                JSONObject json = content.getJSONObject("playlist");
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    AudioItem audioItem = new AudioItem(text(item, "title"), text(item, "uri"),
                            text(item, "description"), AudioItem.Type.valueOf(item.getString("type")));
                    audioItem.artist = text(item, "artist");
                    audioItem.album = text(item, "album");
                    audioItem.year = text(item, "year");
                    items.add(audioItem);
                }
                Playlist p = new Playlist(text(json, "id"), text(json, "title"), text(json, "folder"), items,
                        json.getInt("currentIndex"));
                p.owner = text(json, "owner");
                p.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffle = json.getLong("shuffle");
                p.position = json.getInt("position");
                moveTo(StorageState.LOADED);
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(StorageState.FAILED);
                throw new IOException("Not a saved playlist", e);
            }
        }

        private static String text(JSONObject json, String key)
        {
            return json.has(key) ? json.optString(key) : null;
        }

        /**
         * Writes the playlist given to the constructor, dated now.
         */
        public void save(Context context, String filename) throws IOException
        {
            moveTo(StorageState.SAVING);
            long now = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                json.put("savedDate", now).put("playlist", new JSONObject().put("id", playlist.id)
                        .put("title", playlist.title).put("folder", playlist.folder).put("owner", playlist.owner)
                        .put("playlistMode", playlist.playlistMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("shuffle", playlist.shuffle)
                        .put("position", playlist.position).put("items", items));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            savedDate = now;
            moveTo(StorageState.SAVED);
        }
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types). An entry
     * of the playlist type is an M3U file, in the assets (needs the Context constructor or
     * fromResources) or over HTTP, whose tracks take its place.
     */
    public static class PlaylistExpander
    {
        private enum Progress
        {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        public String id;
        public String title;
        public String folder = DEFAULT_FOLDER;
        public String owner;
        public ExpandPolicy policy = ExpandPolicy.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;
        public long shuffle;
        public int position;
        private Context context;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile Progress progress = Progress.PENDING;

        public PlaylistExpander(Context context)
        {
            this.context = context.getApplicationContext();
            this.title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        public boolean isPending()
        {
            return progress == Progress.PENDING;
        }

        public boolean isRunning()
        {
            return progress == Progress.RUNNING;
        }

        public boolean isCancelled()
        {
            return progress == Progress.CANCELLED;
        }

        public synchronized void cancel()
        {
            progress = Progress.CANCELLED;
        }

        private synchronized void moveTo(Progress next)
        {
            if (progress != Progress.CANCELLED) {
                progress = next;
            }
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int typesResId)
        {
            this.context = context.getApplicationContext();
            Resources res = context.getResources();
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * Adds one track for each entry; a missing title or description reads as empty. A
         * playlist entry that can't be read fails the whole expansion.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            moveTo(Progress.RUNNING);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem(i < titles.length ? titles[i] : "", files[i],
                        i < descriptions.length ? descriptions[i] : "", AudioItem.Type.parse(types[i]));
                if (item.type != AudioItem.Type.PLAYLIST || policy == ExpandPolicy.NEVER) {
                    items.add(item);
                    continue;
                }
                try {
                    readM3u(item);
                } catch (IOException e) {
                    e.printStackTrace();
                    moveTo(Progress.FAILED);
                    return this;
                }
            }
            moveTo(Progress.FINISHED);
            return this;
        }

        /**
         * Adds the tracks an M3U file lists. An #EXTINF line gives the next track's title; a
         * negative length there marks a live stream. Relative entries are taken from where the
         * file is.
         */
        private void readM3u(AudioItem entry) throws IOException
        {
            InputStream in;
            String base;
            if (entry.hasWebUri()) {
                HttpURLConnection connection = (HttpURLConnection) new URL(entry.uri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + entry.uri);
                }
                in = connection.getInputStream();
                base = entry.uri;
            } else {
                if (context == null) {
                    throw new IOException("No context to open the asset " + entry.uri);
                }
                in = context.getAssets().open(AudioService.assetPath(folder, entry.uri));
                base = entry.uri.substring(0, entry.uri.lastIndexOf('/') + 1);
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String trackTitle = null;
                boolean live = false;
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
                        trackTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = entry.hasWebUri() ? new URL(new URL(base), line).toString()
                                : line.contains("://") ? line : base + line;
                        AudioItem item = new AudioItem(trackTitle != null ? trackTitle : line.substring(line.lastIndexOf('/') + 1),
                                uri, entry.description, AudioItem.Type.ASSET);
                        item.type = live ? AudioItem.Type.LIVE : item.hasWebUri() ? AudioItem.Type.FILE : AudioItem.Type.ASSET;
                        items.add(item);
                        trackTitle = null;
                        live = false;
                    }
                }
            }
        }

        /**
         * The playlist, or null when the expansion failed or was cancelled.
         */
        public Playlist build()
        {
            if (progress == Progress.FAILED || progress == Progress.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(id, title, folder, new ArrayList<>(items), currentIndex);
            playlist.owner = owner;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffle = shuffle;
            playlist.position = position;
            return playlist;
        }
    }
}
