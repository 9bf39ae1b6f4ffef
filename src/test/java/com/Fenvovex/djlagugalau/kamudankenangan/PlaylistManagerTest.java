/*
 * Tests the two playlist manager services through the same intents and local broadcasts a client
 * would use. Requests are built by d() or b() from one manager's action prefix and extras prefix,
 * and run() starts them through the application and then executes them with
 * Host.runStartedServices. One receiver, registered before each test for every broadcast name of
 * both managers, keeps the broadcasts in arrival order; last() turns the final one into "NAME
 * STATUS". fields() flattens a playlist and its tracks into one string so a save, load or
 * expansion can be compared field by field. The before-test step also clears the static playlists
 * of both managers and of AudioService.
 */
package com.Fenvovex.djlagugalau.kamudankenangan;

import static com.Fenvovex.djlagugalau.kamudankenangan.Audioplayer_1612149444_dea1c44b95_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * D and B are the prefixes of the actions, broadcasts and SharedPreferences file of each
     * manager; DX and BX prefix their extras.
     */
    private static final String D = "com.Sampledev.djlagugalau.kamudankenangan.Audioplayer_1612149444_dea1c44b95.PlaylistManager";
    private static final String DX = "com.Sampledev.djlagugalau.kamudankenangan.PlaylistManager.extra.";
    private static final String B = "com.Fenvovex.djlagugalau.kamudankenangan.Audioplayer_1612149444_13b38a039b.PlaylistManager";
    private static final String BX = "com.Fenvovex.djlagugalau.kamudankenangan.PlaylistManager.extra.";

    // The shipped tracks (arrays.xml) as fields() writes them.
    private static final String SHIPPED = "|One,http://example.com/1.mp3,First track,audio/mpeg"
            + "|Two,http://example.com/2.mp3,Second track,audio/mpeg|Three,http://example.com/3.mp3,Third track,audio/mpeg";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, in order; last() reads the end and some tests read the first.
     */
    private final List<Intent> got = new ArrayList<>();

    @Before
    public void listen() {
        setCurrentPlaylist(null);
        Audioplayer_1612149444_13b38a039b_PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        IntentFilter filter = new IntentFilter();
        // A broadcast carrying CATEGORY_DEFAULT matches only if the filter lists it; broadcasts
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // One receiver hears both managers, since each name is added under both prefixes.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(D + ".broadcast." + name);
            filter.addAction(B + ".broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @Test
    public void savesAndLoadsEveryFieldOrSaysWhyNot() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id1", "Mine");
        // Every optional field is set away from its default so the round trip proves each is
        // written and read.
        builder.description = "desc";
        builder.creator = "me";
        builder.category = "pop";
        builder.coverArt = "art";
        builder.nowPlayingTrackId = "t2";
        builder.nowPlayingPosition = 1;
        builder.playerPosition = 5000L;
        builder.repeatMode = 2;
        setCurrentPlaylist(builder.addTracks(new String[] {"a.mp3", "b.mp3"},
                new String[] {"One", "Two"}, new String[] {"first", null}, new String[] {"audio/mpeg", "audio/ogg"}).build());
        // A successful save sends no STATUS extra, so last() ends in "null".
        assertEquals("PLAYLIST_SAVED null", run(d("SAVE", "p.json")));

        setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED null", run(d("LOAD", "p.json")));
        assertEquals("id1|Mine|desc|me|pop|art|t2|1|5000|2|One,a.mp3,first,audio/mpeg"
                + "|Two,b.mp3,null,audio/ogg", fields(getCurrentPlaylist()));
        // Loading also hands the same instance to AudioService.
        assertSame(getCurrentPlaylist(), AudioService.getPlaylist());

        setCurrentPlaylist(null);
        // Saving with no current playlist reports ERROR_SAVING.
        assertEquals("ERROR ERROR_SAVING", run(d("SAVE", "p.json")));

        // The file is two days old (172800000 ms) against a maximum age of one day (86400000 ms),
        // so it is STALE.
        app.getFileStreamPath("p.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(d("LOAD", "p.json").putExtra(DX + "MAX_AGE_MILLISECS", 86400000L)));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(d("LOAD", "none.json")));
        // A missing file gives NOT_FOUND, while an empty filename fails as ERROR_LOADING.
        assertEquals("ERROR ERROR_LOADING", run(d("LOAD", "")));

        // a file holding no playlist: the storage reports an error, the status stays LOADING
        try (OutputStream out = app.openFileOutput("p.json", Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes());
        }
        assertEquals("PLAYLIST_NOT_LOADED LOADING", run(d("LOAD", "p.json")));
        // These read the STATUS preference: LOADING satisfies only isLoading, EXPANDING satisfies
        // all three.
        assertTrue(isLoading(app) && !isSaving(app) && !isExpanding(app));
        app.getSharedPreferences(D, 0).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(isLoading(app) && isSaving(app) && isExpanding(app));
    }

    @Test
    public void expandsFromShippedArraysAndSavesAfter() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id1", "Mine");
        // The position set before expanding survives it, as "|2|" in the expected string.
        builder.nowPlayingPosition = 2;
        setCurrentPlaylist(builder.build());
        // AudioService holds the unexpanded playlist first, and afterwards must hold the expanded
        // one.
        AudioService.onPlaylistLoaded(getCurrentPlaylist());
        assertEquals("PLAYLIST_SAVED null", run(expand(d("EXPAND", "e.json"), DX)));
        // EXPANDED is broadcast first and SAVED last, because SAVE_AFTER_EXPANDING is set.
        assertEquals(D + ".broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
        // Unset text fields print as null and unset numbers as 0, followed by the shipped tracks.
        String expanded = "id1|Mine|null|null|null|null|null|2|0|0" + SHIPPED;
        assertEquals(expanded, fields(getCurrentPlaylist()));
        assertEquals(expanded, fields(AudioService.getPlaylist()));

        setCurrentPlaylist(null);
        // The file written after expanding loads back to the expanded playlist.
        run(d("LOAD", "e.json"));
        assertEquals(expanded, fields(getCurrentPlaylist()));

        setCurrentPlaylist(null);
        // Expanding with no current playlist reports ERROR_EXPANDING.
        assertEquals("ERROR ERROR_EXPANDING", run(expand(d("EXPAND", "e.json"), DX)));
    }

    @Test
    public void cancelEndsExpandUnderWayAndQueuedLoad() {
        setCurrentPlaylist(new Playlist.PlaylistBuilder("id1", "Mine").build());
        // The EXPAND has its builder but cannot build yet: getStringArray, before build(), locks
        // the AssetManager that the test holds. Meanwhile a LOAD, then CANCEL reach onStartCommand.
        Service manager = Robolectric.buildService(Audioplayer_1612149444_dea1c44b95_PlaylistManager.class).create().get();
        synchronized (manager.getAssets()) {
            manager.onStartCommand(expand(d("EXPAND", null), DX), 0, 1);
            // Spins until the worker has made its builder, so LOAD and CANCEL arrive while EXPAND
            // is under way.
            while (ReflectionHelpers.getField(manager, "builder") == null) {
                Thread.yield();
            }
            manager.onStartCommand(d("LOAD", "p.json"), 0, 2);
            manager.onStartCommand(d("CANCEL", null), 0, 3);
        }
        // With the lock released, runs everything queued on the service's looper, then delivers
        // the broadcasts on the main looper.
        shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
        Host.idle();
        // Exactly two broadcasts: the EXPAND's CANCELLED_EXPANDING and the queued LOAD's ERROR
        // CANCELLED_LOADING; no other broadcast reaches the receiver.
        assertEquals(2, got.size());
        assertEquals("CANCELLED_EXPANDING", got.get(0).getStringExtra(DX + "STATUS"));
        assertEquals("ERROR CANCELLED_LOADING", last());
    }

    @Test
    public void secondManagerExpandsSavesAndLoads() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id2", "Other");
        builder.description = "desc";
        builder.creator = "me";
        builder.category = "pop";
        builder.coverArt = "art";
        Audioplayer_1612149444_13b38a039b_PlaylistManager.setCurrentPlaylist(builder.build());
        // Same expand-and-save flow, with B's actions and BX's extras.
        assertEquals("PLAYLIST_SAVED null", run(expand(b("EXPAND", "q.json"), BX)));
        String expanded = "id2|Other|desc|me|pop|art|null|0|0|0" + SHIPPED;
        assertEquals(expanded, fields(Audioplayer_1612149444_13b38a039b_PlaylistManager.getCurrentPlaylist()));
        assertEquals(expanded, fields(AudioService.getPlaylist()));

        Audioplayer_1612149444_13b38a039b_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED null", run(b("LOAD", "q.json")));
        assertEquals(expanded, fields(Audioplayer_1612149444_13b38a039b_PlaylistManager.getCurrentPlaylist()));
        // isBusy is false after a finished load and true once STATUS reads SAVING.
        assertFalse(Audioplayer_1612149444_13b38a039b_PlaylistManager.isBusy(app));
        app.getSharedPreferences(B, 0).edit().putString("STATUS", "SAVING").commit();
        assertTrue(Audioplayer_1612149444_13b38a039b_PlaylistManager.isBusy(app));
    }

    private Intent d(String action, String filename) {
        // Explicit component plus action; the filename may be null for requests that take none.
        return new Intent(D + ".action." + action, null, app, Audioplayer_1612149444_dea1c44b95_PlaylistManager.class)
                .putExtra(DX + "FILENAME", filename);
    }

    private Intent b(String action, String filename) {
        return new Intent(B + ".action." + action, null, app, Audioplayer_1612149444_13b38a039b_PlaylistManager.class)
                .putExtra(BX + "FILENAME", filename);
    }

    // EXPAND's extras: the shipped arrays, and save after.
    private static Intent expand(Intent request, String x) {
        // Resource ids of the shipped arrays that EXPAND turns into tracks.
        return request.putExtra(x + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(x + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(x + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(x + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(x + "SAVE_AFTER_EXPANDING", true);
    }

    // Sends the request as a client does, runs it as Android does; tells the last broadcast.
    private String run(Intent request) {
        // Robolectric only records the start; runStartedServices runs it and any service it
        // starts, and idles the main looper so its broadcasts arrive.
        app.startService(request);
        Host.runStartedServices();
        return last();
    }

    // The last broadcast's name and STATUS.
    private String last() {
        Intent last = got.get(got.size() - 1);
        // Strips everything up to "broadcast." and reads STATUS under the matching extras prefix,
        // e.g. D + ".broadcast.ERROR" with ERROR_SAVING gives "ERROR ERROR_SAVING".
        return last.getAction().replaceAll(".*broadcast.", "") + " " + last.getStringExtra((last.getAction().startsWith(D) ? DX : BX) + "STATUS");
    }

    // Every field of the playlist and of its tracks.
    private static String fields(Playlist p) {
        // String.join prints a null field as null, so an unset field and null compare equal in
        // expected strings.
        String s = String.join("|", p.id, p.title, p.description, p.creator, p.category, p.coverArt, p.nowPlayingTrackId)
                + "|" + p.nowPlayingPosition + "|" + p.playerPosition + "|" + p.repeatMode;
        for (AudioItem t : p.tracks) {
            // Each track adds its title, path, description and type, comma-separated, after a "|".
            s += "|" + String.join(",", t.title, t.path, t.description, t.trackType);
        }
        return s;
    }
}
