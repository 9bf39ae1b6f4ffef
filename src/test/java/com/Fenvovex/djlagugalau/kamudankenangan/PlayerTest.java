/*
 * Drives the launcher activity Audioplayer_1612149444_dea1c44b95 under Robolectric and checks its
 * list, its taps and its long presses. Each test resets the shared playlist statics, then either
 * lets the activity load the shipped playlist or first hands AudioService a playlist built from
 * given URLs, and then starts the activity and runs the services it started through Host. Taps
 * fetch tracks from a loopback HTTP server into the bound AudioCacheService and play them in a
 * shadow media player. Long presses read tags through the shadow metadata retriever, with
 * AsyncTask execution swapped per test to decide whether the read finishes or hangs until the
 * timeout.
 */
package com.Fenvovex.djlagugalau.kamudankenangan;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The same Robolectric application whose recorded service starts Host replays.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // A new process: no playlist in memory (the app's statics outlive a Robolectric test).
    @Before
    public void forgetPlaylists() {
        // Clears both the manager's playlist and the copy handed to AudioService; without this a
        // playlist left by an earlier test would be listed instead of the shipped or given one.
        Audioplayer_1612149444_dea1c44b95_PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
    }

    // Starts the launcher activity as Android does and runs the services that it starts.
    private static Audioplayer_1612149444_dea1c44b95 start() {
        Audioplayer_1612149444_dea1c44b95 player = Robolectric.buildActivity(Audioplayer_1612149444_dea1c44b95.class).setup().get();
        // setup() only records the services the activity asks for; nothing is loaded or listed
        // until they run here.
        Host.runStartedServices();
        return player;
    }

    // The screen of a kept playlist with these tracks (URLs), titled A, B, ...
    private static Audioplayer_1612149444_dea1c44b95 startWith(String... files) {
        // For two files the titles are "A" and "B", matching the expected dialog text "Title: A".
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = String.valueOf((char) ('A' + i));
        }
        // The titles array is also passed as descriptions and track types. The playlist is handed
        // to AudioService before the activity starts, so the activity opens on it.
        AudioService.onPlaylistLoaded(new Playlist.PlaylistBuilder("p", "P").addTracks(files, titles, titles, titles).build());
        return start();
    }

    private static List<String> rows(Audioplayer_1612149444_dea1c44b95 player) {
        List<String> rows = new ArrayList<>();
        // Each row is the adapter item's toString(), compared in the tests against the shipped
        // titles.
        for (int i = 0; i < player.getListAdapter().getCount(); i++) {
            rows.add(player.getListAdapter().getItem(i).toString());
        }
        return rows;
    }

    // A tap binds the cache service; Robolectric records a bind as a start too, which Android
    // does not do: the recorded intent is dropped.
    private static void tap(Audioplayer_1612149444_dea1c44b95 player, int position) {
        player.getListView().performItemClick(null, position, position);
        // Popping the recorded bind keeps runStartedServices from creating a second
        // AudioCacheService as a started service; the assert checks the tap bound the cache
        // service.
        Intent bound = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioCacheService.class.getName(), bound.getComponent().getClassName());
    }

    private static void longPress(Audioplayer_1612149444_dea1c44b95 player, int position) {
        ListView list = player.getListView();
        // Calls the listener directly with a null view, as performItemClick does in tap.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    private static String shownInfo(Audioplayer_1612149444_dea1c44b95 player) {
        // Dialog id 2 holds the track info and id 3 the reading progress, as the tests below use
        // them.
        AlertDialog dialog = (AlertDialog) shadowOf(player).getDialogById(2);
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void listsShippedTracksOnFirstRunAndSavedPlaylistLater() {
        List<String> shipped = asList(app.getResources().getStringArray(R.array.playlist_titles));
        assertEquals(shipped, rows(start()));

        // Simulates a new process, so the second start must read the file written by the first
        // run.
        forgetPlaylists();
        Audioplayer_1612149444_dea1c44b95 later = start();
        assertEquals(shipped, rows(later));
        // read from the first run's file, not expanded again
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1612149444_dea1c44b95_PlaylistManager.readStatus(later));
    }

    @Test
    public void tapDownloadsAndPlaysTrackAndOfflineTapSetsError() throws Exception {
        byte[] audio = {1, 2, 3, 4, 5};
        // Every path gets these five bytes, so both a.mp3 and b.mp3 download.
        HttpServer server = Host.serve(200, "audio/mpeg", audio);
        try {
            String url = Host.url(server, "/a.mp3");
            Audioplayer_1612149444_dea1c44b95 player = startWith(url, Host.url(server, "/b.mp3"));
            // Bound after the activity starts but before the tap, so the tap's bind receives this
            // instance's binder.
            AudioCacheService cache = Host.bind(AudioCacheService.class);
            List<ShadowMediaPlayer> players = new ArrayList<>();
            ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
            // Gives every source a default media info, which the shadow player needs before it
            // accepts a data source.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());

            tap(player, 0);
            // Runs the download that the tap started; the player is created only after the file is
            // cached.
            Host.runStartedServices();
            String path = cache.getFilePath(url);
            assertArrayEquals(audio, Files.readAllBytes(Paths.get(path)));
            // The player is fed the cached file's path, not the URL.
            assertEquals(DataSource.toDataSource(path), players.get(0).getDataSource());
            assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
            assertNull(player.errorMessage);

            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // No active network counts as offline, so tapping b sets the error without reaching
            // the server.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            tap(player, 1);
            Host.runStartedServices();
            assertEquals(app.getString(R.string.unable_to_download_offline), player.errorMessage);
        } finally {
            // Stopping with delay 0 frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void longPressShowsTagsOrOnlyTitleAndPathWhenNoneComeInTime() {
        // No server listens here: tags come only from ShadowMediaMetadataRetriever, keyed by these
        // strings, and b gets none.
        String a = "http://127.0.0.1/a.mp3";
        String b = "http://127.0.0.1/b.mp3";
        ShadowMediaMetadataRetriever.addMetadata(a, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(a, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(a, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
        Audioplayer_1612149444_dea1c44b95 player = startWith(a, b);

        // Runs each AsyncTask's background work inline; its result still reaches the activity only
        // when the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        longPress(player, 0);
        Dialog reading = shadowOf(player).getDialogById(3);
        assertTrue(reading instanceof ProgressDialog && reading.isShowing());
        Host.idle();
        // (Robolectric's removeDialog forgets the dialog without dismissing it)
        assertNull(shadowOf(player).getDialogById(3));
        assertEquals("Title: A\nArtist: Artist\nAlbum: Album\nGenre: Genre\nPath: " + a, shownInfo(player));
        // the timeout was stopped: no second dialog
        Dialog shown = shadowOf(player).getDialogById(2);
        // Ten seconds is past the timeout; the same dialog instance afterwards shows the timeout
        // did not show the info again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertSame(shown, shadowOf(player).getDialogById(2));

        // a read that never ends
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        longPress(player, 1);
        Host.idle();
        // Right after the press the earlier dialog is still the one under id 2.
        assertSame(shown, shadowOf(player).getDialogById(2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Title: B\nPath: " + b, shownInfo(player));
    }

    @Test
    public void longPressShowsToastWhenReadingThrows() {
        String a = "http://127.0.0.1/a.mp3";
        // Keyed by DataSource, so the retriever throws when given a's URL.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(a), new IllegalArgumentException());
        Audioplayer_1612149444_dea1c44b95 player = startWith(a);

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        longPress(player, 0);
        Host.idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(player).getDialogById(3));
        // the timeout was stopped too: no dialog 2
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(player).getDialogById(2));
    }
}
