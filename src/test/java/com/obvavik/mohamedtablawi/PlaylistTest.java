/*
 * Tests Playlist navigation under shuffle and repeat modes, its comparison methods, expansion of
 * M3U entries and the main-thread check in validate. playlist(n) builds n asset tracks through an
 * expander that has no Context, and playThrough advances until advance returns false, recording
 * each index it reaches.
 */
package com.obvavik.mohamedtablawi;

import static com.obvavik.mohamedtablawi.PlaybackTestSupport.tones;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import audiohost.AudioHostServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Files t0.wav, t1.wav and so on, with no titles or descriptions and every type "asset"; the
     * expander gets two strings rather than a Context.
     */
    private static Playlist playlist(int size)
    {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("p", "P").expand(files, new String[0], new String[0], types).build();
    }

    private static List<Integer> playThrough(Playlist playlist, Playlist.AdvanceReason reason)
    {
        List<Integer> played = new ArrayList<>();
        // The cap of 10 stops a repeating mode from looping forever; each index is recorded only
        // after a successful advance.
        while (playlist.advance(reason) && played.size() < 10) {
            played.add(playlist.currentIndex());
        }
        return played;
    }

    @Test
    public void shufflePlaysEveryTrackOnceInTheSeedsOrderThenStopsUnlessRepeatingAll()
    {
        Playlist playlist = playlist(6);
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // A fixed seed gives the same shuffled order on every run; index -1 lets the first advance
        // land on the first shuffled track.
        playlist.shuffle = 42;
        playlist.setCurrentIndex(-1);
        List<Integer> order = playThrough(playlist, Playlist.AdvanceReason.TRACK_ENDED);
        // Six distinct indices in an order other than 0 to 5, ending on the last shuffled track,
        // since advance then returns false.
        assertEquals(6, new HashSet<>(order).size());
        assertNotEquals(Arrays.asList(0, 1, 2, 3, 4, 5), order);
        assertEquals(order.get(5).intValue(), playlist.currentIndex());

        // previous walks the shuffled order back one step, not the index order.
        playlist.previous();
        assertEquals(order.get(4).intValue(), playlist.currentIndex());
        playlist.setCurrentIndex(order.get(5));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS the last shuffled track wraps to the first one.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(order.get(0).intValue(), playlist.currentIndex());
    }

    @Test
    public void repeatModesDecideWhatComesAfterTheEndsOfTheList()
    {
        Playlist playlist = playlist(3);
        // Starting from index 0, manual advances reach 1 and 2 and then stop, because nothing
        // repeats.
        assertEquals(Arrays.asList(1, 2), playThrough(playlist, Playlist.AdvanceReason.MANUAL));
        playlist.setCurrentIndex(0);
        // Without repeat, previous at the first track stays at index 0.
        playlist.previous();
        assertEquals(0, playlist.currentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous from index 0 wraps to the last index, 2.
        playlist.previous();
        assertEquals(2, playlist.currentIndex());

        // One track repeats at its end; Next still moves on, and stops after the last track.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.currentIndex());
        playlist.setCurrentIndex(1);
        assertEquals(Arrays.asList(2), playThrough(playlist, Playlist.AdvanceReason.MANUAL));
        // An empty playlist has nowhere to advance to.
        assertFalse(playlist(0).advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void comparisonsTellTheSamePlaylistFromTheSameTracks()
    {
        Playlist a = tones();
        Playlist b = tones();
        Playlist other = playlist(3);
        // matches needs the same id and the same tracks; sameAs only compares ids and sameContent
        // only compares tracks.
        assertTrue(a.matches(b));
        assertFalse(a.sameAs(other));
        other.id = a.id;
        assertTrue(a.sameAs(other));
        assertFalse(a.sameContent(other));
        assertFalse(a.matches(other));
        // indexOf compares whole items, so the same URI with another type gives -1, while
        // indexOfUri finds track3.wav at index 2.
        assertEquals(2, a.indexOf(b.get(2)));
        AudioItem sameUriOtherType = new AudioItem("", "track3.wav", "", AudioItem.Type.FILE);
        assertEquals(-1, a.indexOf(sameUriOtherType));
        assertEquals(2, a.indexOfUri(sameUriOtherType.uri));
    }

    // Over HTTP, relative entries are resolved against the M3U's URL and a negative #EXTINF length
    // marks a live stream; from the assets, entries stay asset names.
    @Test
    public void playlistEntriesExpandIntoTheTracksTheirM3uFilesList() throws Exception
    {
        File folder = Files.createTempDirectory("m3u").toFile();
        // A live entry with length -1, a blank line, an absolute URL with its title, and a
        // relative entry with no #EXTINF line.
        Files.write(new File(folder, "radio.m3u").toPath(), ("#EXTM3U\n#EXTINF:-1,On air\nstream\n\n"
                + "#EXTINF:12,Elsewhere\nhttp://example.invalid/a.wav\nsub/b.wav\n").getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port; server.url builds the matching addresses.
        AudioHostServer server = new AudioHostServer(folder, 0).start();
        // Given the app Context, this expander can open the asset M3U more_tones.m3u.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        Playlist playlist;
        Playlist missing;
        try {
            // Only the first file has a title; the M3U entry's description "Radio" is checked
            // below on the track it yields at index 1.
            playlist = expander.expand(new String[] {"track1.wav", server.url("radio.m3u"), "more_tones.m3u"},
                    new String[] {"Low tone"}, new String[] {"", "Radio"}, new String[] {"asset", "playlist", "playlist"})
                    .build();
            // An M3U URL the server cannot find makes build return null.
            missing = new Playlist.PlaylistExpander("p", "P").expand(new String[] {server.url("none.m3u")},
                    new String[0], new String[0], new String[] {"playlist"}).build();
        } finally {
            server.stop();
        }

        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.get(i);
            tracks.add(item.type + " " + item.uri + " " + item.title);
        }
        // The untitled relative entry takes its file name b.wav as its title, and the asset M3U
        // yields two ASSET tracks.
        assertEquals(Arrays.asList("ASSET track1.wav Low tone", "LIVE " + server.url("stream") + " On air",
                "FILE http://example.invalid/a.wav Elsewhere", "FILE " + server.url("sub/b.wav") + " b.wav",
                "ASSET track3.wav High tone (remote)", "ASSET track1.wav Low tone (remote)"), tracks);
        assertEquals("Radio", playlist.get(1).description);
        assertNull(missing);
        // Without a Context the expander can't open an asset M3U.
        assertNull(new Playlist.PlaylistExpander("p", "P").expand(new String[] {"more_tones.m3u"}, new String[0],
                new String[0], new String[] {"playlist"}).build());
        // The shipped track arrays are expandable with the app Context.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio295024_track_types,
                R.array.Audio295024_track_files));
    }

    @Test
    public void playlistsAreComparedOnTheMainThreadOnly() throws Exception
    {
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        // validate runs on a worker thread, and then on the test's own thread; only the worker's
        // call may throw.
        Thread worker = new Thread(() -> {
            try {
                Playlist.validate();
            } catch (IllegalStateException e) {
                thrown.set(e);
            }
        });
        worker.start();
        worker.join();
        Playlist.validate();
        assertTrue(thrown.get() instanceof IllegalStateException);
    }
}
