/*
 * Runs an Android service that owns one current audio cache map, named by currentKey, and drives
 * separate loader, saver, updater and downloader services through intents. It learns their
 * outcomes from local broadcasts caught by four inner receivers, which are registered in onCreate.
 * Callers reach it by binding or through onStartCommand actions, and it relays each result to the
 * app as a local broadcast of its own. Cache maps are also kept in a static registry keyed by
 * filename, so a map can be found again when its name is switched back to or a load finishes. A
 * counter keeps the service in the foreground while downloads run; the last release saves unsaved
 * changes and removes the notification. Timestamps of the last change and of the last requested
 * and confirmed saves decide whether a save is needed.
 */
package com.Fenvovex.djlagugalau.kamudankenangan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service reports item status changes through the statusCallback wired into each map it makes
 * current, and through the optional statusListener field.
 */
public class AudioCacheService
    extends Service
    implements CacheStatusNotifier
{
    /**
     * Handles reports from AudioCacheLoader. A report with MERGE_AND_DELETE comes from
     * mergeCacheFile; a report without it comes from loadCache. Plain reports are matched against
     * currentKey or loadingFilename, so a report for a name the service has moved away from
     * changes nothing.
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Fenvovex.djlagugalau.kamudankenangan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(
                    "com.Fenvovex.djlagugalau.kamudankenangan.extra.FILENAME"
                );
                // A missing or empty filename makes the LOADED report a no-op.
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.Fenvovex.djlagugalau.kamudankenangan.extra.MERGE_AND_DELETE",
                        false
                    );
                    // In merge mode, the loaded name differs from currentKey, because
                    // mergeCacheFile skips the current name and mergeAndRemoveCache refuses it. It
                    // is broadcast as loaded only when a map for that name was found in the
                    // registry and merged.
                    if (mergeAndDelete) {
                        if (mergeAndRemoveCache(fileName)) {
                            markChanged();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // selectCache looks the name up again in the static registry, so a map
                        // registered there under that name becomes current. Because fromCurrent is
                        // true, the map that was current until now is merged into it when the two
                        // differ.
                        if (fileName.equals(currentKey)) {
                            selectCache(fileName, true);
                            // Clearing the pending name keeps the saver receiver from starting the
                            // same load again after the next save report.
                            if (fileName.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            markChanged();
                            broadcastLoaded(fileName);
                            // loadCache skips a name equal to loadingFilename, so clearing it here
                            // lets a later request for the same name start a fresh load.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.Fenvovex.djlagugalau.kamudankenangan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                    "com.Fenvovex.djlagugalau.kamudankenangan.extra.FILENAME"
                );
                // Only a cancel for the load in flight is relayed; cancels for other names are
                // dropped.
                if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
            } else if ("com.Fenvovex.djlagugalau.kamudankenangan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra(
                    "com.Fenvovex.djlagugalau.kamudankenangan.extra.FILENAME"
                );
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.Fenvovex.djlagugalau.kamudankenangan.extra.MERGE_AND_DELETE",
                    false
                );
                // A merge source with no file is recorded in shared preferences, so mergeCacheFile
                // will not ask the loader for that name again.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    // The generic error broadcast carries an empty FILE, so listeners only learn
                    // that the current load failed.
                    if (fileName != null && fileName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.Fenvovex.djlagugalau.kamudankenangan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                    "com.Fenvovex.djlagugalau.kamudankenangan.extra.FILENAME"
                );
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.Fenvovex.djlagugalau.kamudankenangan.extra.MERGE_AND_DELETE",
                    false
                );
                // Errors from merge-mode loads are dropped without any broadcast; only a failure
                // of the load in flight is reported.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles reports from AudioCacheSaver. Each of the three outcomes ends the save in flight by
     * clearing savingFilename. Each then starts a load queued in pendingLoadFilename, so a queued
     * load never runs while a save is in progress.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A report is honoured only when it names the save in flight; saveCache overwrites
            // savingFilename when a save for another name is requested, so a report for the
            // earlier name is then ignored.
            if ("com.Fenvovex.djlagugalau.kamudankenangan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    // Marks as saved only on SAVED; cancel and error leave lastSavedTime
                    // unchanged, so the changes still count as unsaved.
                    markSaved();
                    broadcastSaved(fileName);
                    savingFilename = "";
                    if (
                        pendingLoadFilename != null
                            && pendingLoadFilename.length() > 0
                    ) {
                        // loadCache clears pendingLoadFilename itself when the names match; the
                        // assignment after it also covers the case where loadCache skips a name
                        // already being loaded.
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.Fenvovex.djlagugalau.kamudankenangan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastCancelled(fileName);
                    savingFilename = "";
                    if (
                        pendingLoadFilename != null
                            && pendingLoadFilename.length() > 0
                    ) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.Fenvovex.djlagugalau.kamudankenangan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (
                            pendingLoadFilename != null
                                    && pendingLoadFilename.length() > 0
                    ) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles reports from AudioCacheUpdater, which updateCacheDownloaded starts for downloads
     * that belong to a cache map other than the current one. Only SAVED is relayed to the app;
     * cancel and error just end the pending download.
     */
    public class AudioCacheUpdaterReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Fenvovex.djlagugalau.kamudankenangan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String downloadKey = intent.getStringExtra(
                    "com.Fenvovex.djlagugalau.kamudankenangan.extra.KEY"
                );
                if (downloadKey != null && downloadKey.length() > 0) {
                    String path = intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.PATH");

                    // check for autoplay
                    boolean doAutoplay = intent.getBooleanExtra(
                        "com.Fenvovex.djlagugalau.kamudankenangan.extra.AUTOPLAY",
                        false
                    );
                    // The autoplay PendingIntent is sent before the downloaded broadcast, so
                    // playback may be requested before listeners refresh their lists.
                    if (doAutoplay) {
                        PendingIntent autoplayIntent
                            = intent.getParcelableExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent only means autoplay is skipped; the
                                // download itself still counts as done.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // The foreground count is lowered only for a key still in the pending set, and
                    // removePending runs first, so a second report for the same key cannot release
                    // twice.
                    if (isPending(downloadKey)) {
                        removePending(downloadKey);
                        broadcastDownloaded(downloadKey, path);
                        releaseForeground();
                    } else {
                        broadcastDownloaded(downloadKey, path);
                    }
                }
            } else if ("com.Fenvovex.djlagugalau.kamudankenangan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String downloadKey = intent.getStringExtra(
                    "com.Fenvovex.djlagugalau.kamudankenangan.extra.KEY"
                );
                // No broadcast is sent for updater cancel or error; the only effect is to end the
                // pending entry and its foreground hold.
                if (downloadKey != null && downloadKey.length() > 0 && isPending(downloadKey)) {
                    removePending(downloadKey);
                    releaseForeground();
                }
            } else if ("com.Fenvovex.djlagugalau.kamudankenangan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String downloadKey = intent.getStringExtra(
                    "com.Fenvovex.djlagugalau.kamudankenangan.extra.KEY"
                );
                if (downloadKey != null && downloadKey.length() > 0 && isPending(downloadKey)) {
                    removePending(downloadKey);
                    releaseForeground();
                }
            }
        }
    }

    // receiver functions
    public class FileDownloaderReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName
                = intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = fileName != null && fileName.equals(currentKey);

            // This is a separate if rather than the head of the else-if chain, but the action
            // strings differ, so at most one branch runs per report.
            if ("com.Fenvovex.djlagugalau.kamudankenangan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Reports for downloads of other, non-current maps are not applied to the
                    // current map here; DOWNLOADED forwards them to the updater instead.
                    boolean isOpen = isCurrent || currentCache.isDownloaded(fromUri);
                    if (isOpen) {
                        String path = intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.TO_PATH");
                        currentCache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // The set ignores duplicates, so re-adding a URI that downloadAudio
                        // already added leaves one entry.
                        addPending(fromUri);
                        broadcastDownloading(fromUri, path);
                    }
                }
            }
            if ("com.Fenvovex.djlagugalau.kamudankenangan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isOpen = isCurrent || currentCache.isDownloaded(fromUri);
                    if (isOpen) {
                        String path = intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.TO_PATH");
                        // The item is flagged saved before its status changes to DOWNLOADED; the
                        // status change fires statusCallback, which marks the cache changed.
                        currentCache.setItemSaved(fromUri, true);
                        currentCache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // check for autoplay
                        boolean doAutoplay = intent.getBooleanExtra(
                            "com.Fenvovex.djlagugalau.kamudankenangan.extra.AUTOPLAY",
                            false
                        );
                        if (doAutoplay) {
                            PendingIntent autoplayIntent
                                = intent.getParcelableExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // fromPending must be read before removePending, because removePending
                        // makes isPending return false for this URI.
                        boolean fromPending = isCurrent || isPending(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, path);
                        // The foreground hold is released once per finished download:
                        // removePending has already run, so a repeated DOWNLOADED report for the
                        // same URI finds it no longer pending.
                        if (fromPending) {
                            releaseForeground();
                        }
                    }

                    // the download belongs to another cache map; update that one too
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.TO_PATH");
                        updateCacheDownloaded(fileName, fromUri, path, intent);
                    }
                }
            } else if ("com.Fenvovex.djlagugalau.kamudankenangan.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isOpen = isCurrent || currentCache.isDownloaded(fromUri);
                    if (isOpen) {
                        // A report missing either byte count reads as 0; a total of 0 with 0 bytes
                        // gives an empty progress bar.
                        long bytes = intent.getLongExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.TO_PATH");
                        String toFileName = "";
                        if (path != null) {
                            toFileName = fileNameOf(path);
                        }

                        // The shared builder keeps its title and icon, and each report replaces
                        // only the text and the bar. The long counts are cast to int, so they map
                        // straight onto the bar only below 2,147,483,648 bytes.
                        Notification notification = getNotificationBuilder()
                            .setContentText(toFileName)
                            .setProgress((int) total, (int) bytes, false)
                            .build();
                        // Posting under the same id that startForeground used updates the
                        // foreground notification in place instead of adding a second one.
                        notificationManager.notify(
                            R.id.audio_download_notification,
                            notification
                        );
                    }
                }
            } else if ("com.Fenvovex.djlagugalau.kamudankenangan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isOpen = isCurrent || currentCache.isDownloaded(fromUri);
                    if (isOpen) {
                        // On a cancel or error the status is recorded even for an item that is not
                        // pending, but the foreground hold is released only for a pending one.
                        currentCache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (isCurrent || isPending(fromUri)) {
                            removePending(fromUri);
                            releaseForeground();
                        }
                    }
                }
            } else if ("com.Fenvovex.djlagugalau.kamudankenangan.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isOpen = isCurrent || currentCache.isDownloaded(fromUri);
                    if (isOpen) {
                        currentCache.setItemStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.ERROR_MESSAGE");
                        // The downloader's error message, when present, is sent in ERROR_MESSAGE
                        // with the item's URI in FILE; otherwise FILE is sent empty.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // broadcastErrorMessage sends the message in ERROR_MESSAGE with the
                            // URI in FILE.
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(fromUri)) {
                            removePending(fromUri);
                            releaseForeground();
                        }
                    }
                }
            }
        }
    }

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * This registry is static and created lazily as a ConcurrentHashMap, so all instances of the
     * service share it. saveCache registers a map here before starting AudioCacheSaver, which
     * receives only the filename.
     */
    private static Map<String, AudioCacheMap> cacheMapsByKey;

    /**
     * An empty key means the current map has no name yet; switchCurrentCache then merges that map
     * into the next one instead of saving it.
     */
    private String currentKey = "";
    /**
     * Name of a load waiting for the current save to finish. The saver receiver starts it on any
     * save outcome, and loadCache and the loader receiver clear it.
     */
    private String pendingLoadFilename = "";

    /**
     * Name of the load in flight, or "" when none. It stays null until onCreate sets it to "".
     */
    private String loadingFilename;
    /**
     * Name of the save in flight, or "" when none. It stays null until onCreate sets it to "", and
     * it is reset again when the saver receiver is unregistered.
     */
    private String savingFilename;

    /**
     * lastChangeTime is stamped by markChanged on status changes and loads, lastSavedTime by
     * markSaved, and savingTime when a save is requested, all in milliseconds since the epoch.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    private long savingTime;

    // File deletion listener
    private AudioCacheMap.FileDeletionListener deleteListener
        = new AudioCacheMap.FileDeletionListener() {
        @Override
        public void onFileDeleted(
            String fromUrl,
            String toPath,
            boolean success
        ) {
            if (success) {
                broadcastDeleted(fromUrl, toPath);
            } else {
                broadcastErrorMessage(
                    fromUrl,
                    getString(R.string.unable_to_delete_file, toPath)
                );
            }
        }
    };

    /**
     * The initial map is kept by onCreate, which only replaces a null or EMPTY map, and it
     * receives its status listener there.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    /**
     * An optional extra listener, called after the STATUS_CHANGE broadcast when it is set.
     */
    private CacheStatusNotifier.StatusChangeListener statusListener;

    // for announcing status change events
    private CacheStatusNotifier.StatusChangeListener statusCallback
        = new CacheStatusNotifier.StatusChangeListener() {
        @Override
        public void onStatusChanged(
            String fromUri,
            CacheItem.Status status
        ) {
            markChanged();
            broadcastStatusChange(fromUri, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    /**
     * Number of unreleased showForeground calls; releaseForeground lowers it and clamps it at 0.
     */
    private int foregroundCount;

    LocalBroadcastManager localBroadcastManager;
    /**
     * URIs of downloads started but not yet finished, cancelled or failed; the field is null
     * rather than an empty set.
     */
    private Set<String> pendingDownloads;

    /**
     * Built once and reused for every download notification, so settings made by one caller, such
     * as progress, persist until another caller changes them.
     */
    private NotificationCompat.Builder notificationBuilder;

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }
    /**
     * Each call must be balanced by one releaseForeground call, or the service stays in the
     * foreground with the notification shown.
     */
    private void showForeground(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            saveCache(currentKey, currentCache);
        }
    }

    /**
     * Takes the text after the last '/', or after the last backslash only when there is no '/'.
     * For example, "music/a/song.mp3" gives "song.mp3", "C:\x\y.mp3" gives "y.mp3", "song.mp3" is
     * returned whole, and "dir/" gives "".
     */
    static String fileNameOf(String filePath) {
        if (filePath == null) {
            return "";
        }
        int separator = filePath.lastIndexOf('/');
        if (separator < 0) {
            separator = filePath.lastIndexOf('\\');
        }
        int nameStart = separator >= 0 ? separator + 1 : 0;
        return filePath.substring(nameStart);
    }

    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * This is stamped when the saver reports SAVED, with the time the save was requested, so a
     * change made while the save was in flight stays unsaved.
     */
    private void markSaved() {
        // For example, a save requested at 1000 that reports SAVED after a change at 1005 sets
        // lastSavedTime to 1000, and 1005 > 1000 keeps that change unsaved.
        lastSavedTime = savingTime;
    }

    /**
     * The comparison is strictly greater. A change stamped in the same millisecond as the save
     * request counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Clamping to 0 keeps a surplus release from pushing the count negative, which would otherwise
     * need an extra showForeground before the next stop. At zero, unsaved changes are saved before
     * the foreground notification is removed.
     */
    private void releaseForeground() {
        --foregroundCount;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * Created with the channel that onCreate registers on Android O and later. setOnlyAlertOnce
     * keeps the frequent progress updates from alerting the user again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(),
                AUDIO_CACHE_NOTIFICATION_CHANNEL
            )
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Returns false for a null URI or when no download is pending, since the set is null whenever
     * it would be empty.
     */
    final boolean isPending(String fromUri) {
        return (
            pendingDownloads != null
                && fromUri != null
                && pendingDownloads.contains(fromUri)
        );
    }
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }
    /**
     * Dropping the set once it is empty keeps the invariant that a null set means no pending
     * downloads.
     */
    private void removePending(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Asks AudioCacheUpdater to mark the item downloaded in the cache map named fileName. Nothing
     * is sent unless the name, URI and path are all non-empty.
     */
    private void updateCacheDownloaded(
        String fileName,
        String fromUri,
        String path,
        Intent intent
    ) {
        if (
            fileName != null && !fileName.isEmpty()
                && fromUri != null && !fromUri.isEmpty()
                && path != null && !path.isEmpty()
        ) {

            // mark sub-cache item as downloaded, too
            Intent updateIntent = new Intent(
                "com.Fenvovex.djlagugalau.kamudankenangan.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                getApplicationContext(),
                AudioCacheUpdater.class
            );
            // All extras of the downloader report are copied first, and the three puts below then
            // override any copied values under the same keys.
            if (intent != null) {
                Bundle extras = intent.getExtras();
                updateIntent.putExtras(extras);
            }
            updateIntent.putExtra(
                "com.Fenvovex.djlagugalau.kamudankenangan.extra.AUDIO_CACHE_FILENAME",
                fileName
            );
            updateIntent.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.KEY", fromUri);
            updateIntent.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.PATH", path);

            // On Android O and later, a service started this way must call startForeground soon
            // after it starts, or the platform stops the app.
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    /**
     * A null map unregisters the name, and an empty or null name is ignored. Putting a map under a
     * name already registered replaces the earlier map.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMapsByKey == null) {
            cacheMapsByKey = new ConcurrentHashMap<>();
        }
        if (cacheMap != null) {
            cacheMapsByKey.put(filename, cacheMap);
        } else {
            cacheMapsByKey.remove(filename);
        }
    }
    /**
     * Returns null for an empty name or before anything has been registered.
     */
    public static AudioCacheMap findCache(String filename) {
        if (
            filename == null || filename.length() <= 0
                || cacheMapsByKey == null
        ) {
            return null;
        }
        return cacheMapsByKey.get(filename);
    }

    /**
     * Sets the flag "notfound_" + filename in the "AudioCacheService" preferences that
     * mergeCacheFile reads. apply() writes to disk asynchronously, but the in-memory value is
     * visible at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Registers the map under the name before starting the saver, so the map can be found by that
     * name. A request for the name already being saved is ignored, and savingTime records when the
     * save was asked for.
     */
    private void saveCache(String filename, AudioCacheMap cacheMap) {
        if (
            filename != null && filename.length() > 0
                && cacheMap != null
        ) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cacheMap);
                intent.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FILENAME", filename);
                savingFilename = filename;
                savingTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }
    /**
     * A request for the name already loading is ignored. Unlike saves, loads are started with
     * startService, not as foreground services.
     */
    final void loadCache(String filename) {
        if (
            filename != null && filename.length() > 0
        ) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(pendingLoadFilename)) {
                    pendingLoadFilename = "";
                }
            }
        }
    }
    /**
     * Saves the current map under the given name, which in onStartCommand may differ from
     * currentKey.
     */
    private void queueSave(String fromFilename) {
        saveCache(fromFilename, currentCache);
    }
    /**
     * Makes the map registered under fromFilename current, or a new empty map that is registered
     * at once and filled by a load. fromCurrent only matters when a map is already registered,
     * because a new map receives no merge.
     */
    private void selectCache(String fromFilename, boolean fromCurrent) {
        AudioCacheMap priorCache = currentCache;
        AudioCacheMap cache = findCache(fromFilename);
        if (cache == null) {
            // no cache map; start a new one
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            currentCache.statusChangeListener = statusCallback;
            registerCache(fromFilename, currentCache);
            loadCache(fromFilename);
        } else {
            // A map taken from the registry may still carry listeners from an earlier service
            // instance, so both are reattached to this one.
            cache.fileDeletionListener = deleteListener;
            cache.statusChangeListener = statusCallback;
            if (fromCurrent && priorCache != null && cache != priorCache) {
                cache.mergeFrom(priorCache);
            }
            currentCache = cache;
        }
        // currentKey is updated last, so the loads and lookups above run while the earlier key
        // still holds.
        currentKey = fromFilename;
    }
    /**
     * Folds the map loaded for a merge source into the current one and retires that name. The
     * loaded map absorbs the current map, is registered under currentKey and becomes current. The
     * source file is deleted, and the name is flagged not found and unregistered, so it cannot be
     * merged twice. Returns false for the current name or when no map was registered for it.
     */
    private boolean mergeAndRemoveCache(String filename) {
        if (
            filename == null || filename.length() <= 0
                || filename.equals(currentKey)
        ) {
            return false;
        }
        // if there's a cache map available, start with it
        AudioCacheMap loadedCache = findCache(filename);
        // if no cache map, can't merge anything
        if (loadedCache != null) {
            loadedCache.fileDeletionListener = deleteListener;
            loadedCache.statusChangeListener = statusCallback;
            if (loadedCache != currentCache && currentCache != null) {
                loadedCache.mergeFrom(currentCache);
            }
            currentCache = loadedCache;
            registerCache(currentKey, currentCache);
            // getFileStreamPath resolves the name inside the app's private files directory, and
            // the deletion result is ignored.
            File file = getFileStreamPath(filename);
            String filePath = file.getAbsolutePath();
            if (file.exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                    }
                }).execute(filePath);
            }
            markNotFound(this, filename);

            // unregister cache
            if (cacheMapsByKey != null) {
                cacheMapsByKey.remove(filename);
            }

            return true;
        }

        return false;
    }

    // Sends broadcast to signal status change event
    private void broadcastStatusChange(
        String fromUri,
        CacheItem.Status status
    ) {
        // Status is sent as the enum constant's name() string, so listeners can turn it back into
        // a value with CacheItem.Status.valueOf.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        // Each outgoing broadcast carries CATEGORY_DEFAULT, so a listener's IntentFilter must list
        // that category or the intent will not match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Sends broadcast to signal that an item is already in the cache
    private void broadcastAlreadyInCache(
        String fromUri,
        String path
    ) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FROM_URI", fromUri);
        intent.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Sends broadcast to signal download has started, updating items list
    final void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FROM_URI", from);
        intent.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Sends broadcast to signal download has finished, updating items list
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FROM_URI", from);
        intent.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Sends broadcast to signal loading has finished
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Sends broadcast to signal saving has finished
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    // Sends broadcast to signal that loading or saving a cache file was cancelled
    final void broadcastCancelled(String from) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FILENAME", from);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Sends broadcast to signal that file under given path has been deleted
    final void broadcastDeleted(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FROM_URI", fromUrl);
        intent.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when only the failure is known; FILE is sent as an empty string rather than left out.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastError(String fromUri) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /** the service binder **/
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned for each bind.
        return new LocalBinder<>(this);
    }

    // unbind context with service
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when a client binds again after all clients
        // have unbound.
        return true;
    }

    /** public service methods **/

    // merge downloaded cache file by given name into current cache map
    public final void mergeCacheFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        boolean notfound = false;
        SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (sp != null) {
            notfound = sp.getBoolean("notfound_" + filename, false);
        }
        if (notfound || filename.equals(currentKey)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FILENAME", filename);
        intent.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    // Toggle item saved flag on or off
    public final void setItemSaved(String fromUri, boolean save) {
        if (currentCache == null) {
            return;
        }
        currentCache.setItemSaved(fromUri, save);
    }

    // Set the item status
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (currentCache == null) {
            return;
        }
        currentCache.setItemStatus(fromUri, status);
    }

    // Set the item size
    public final void setItemSize(String fromUri, int size) {
        if (currentCache == null) {
            return;
        }
        currentCache.setItemSize(fromUri, size);
    }

    // Set the item size and status
    public final void setItemSizeAndStatus(
        String fromUri,
        int size,
        CacheItem.Status status
    ) {
        if (currentCache == null) {
            return;
        }
        currentCache.setItemSizeAndStatus(fromUri, size, status);
    }

    // switch current long audio to new file name;
    // if prior audio had a cache, save it for when we switch to it again
    public final void switchCurrentCache(String fromFilename) {

        // check parameters
        if (fromFilename.length() <= 0) {
            return;
        }

        // if there's an existing cache map, save it
        if (currentCache != null) {
            if (fromFilename.equals(currentKey)) {
                return;
            }
            // if there's a previous key, save existing cache with it
            if (currentKey != null && currentKey.length() > 0) {
                registerCache(currentKey, currentCache);
                queueSave(currentKey);
            } else {
                // if no previous key, select new cache and merge the current one into it
                selectCache(fromFilename, true);
                return;
            }
        }

        // make the switch
        selectCache(fromFilename, false);
    }

    // download item; parameters are
    //  download key and overwrite flag,
    //  which tells whether to overwrite non-empty files otherwise skip
    public final boolean downloadAudio(
        String downloadKey,
        boolean overwrite,
        boolean autoplay,
        final PendingIntent autoplayPendingIntent
    ) {
        // This check comes before showForeground, so a repeat request adds no foreground hold that
        // would never be released.
        if (isPending(downloadKey)) {
            return true;
        }
        Notification notification
            = getNotificationBuilder()
                .setContentText("")
                .build();
        showForeground(notification);
        if (
            currentCache != null && downloadKey != null
                && downloadKey.length() > 0
        ) {
            // An item known to the map is skipped only while its file still exists on disk; a
            // recorded item whose file is gone falls through and is downloaded again. overwrite
            // forces a new download.
            if (!overwrite && currentCache.isInCache(downloadKey)) {
                String toFilePath = currentCache.getFilePath(downloadKey);
                boolean fileExists = new File(toFilePath).exists();
                if (fileExists) {
                    currentCache.setItemStatus(
                        downloadKey,
                        CacheItem.Status.READY
                    );
                    broadcastAlreadyInCache(downloadKey, toFilePath);
                    releaseForeground();
                    return true;
                }
            }
            // The network is checked after the cache lookup, so items already cached still report
            // ready while offline.
            if (!NetworkUtils.isOnline()) {
                releaseForeground();
                return false;
            }
            // The QUEUED status is set before the download path is created, and cancelDownload
            // relies on it to accept a cancel before the downloader reports DOWNLOADING.
            currentCache.setItemStatus(
                downloadKey,
                CacheItem.Status.QUEUED
            );

            // in case file path does not exist, try to create it
            new File(currentCache.getCacheDirectory()).mkdirs();
            String itemPath = currentCache.createDownloadPath(downloadKey);
            currentCache.setItemPath(downloadKey, itemPath);

            // start downloading to cache
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FROM_URI", downloadKey);
            intent.putExtra(
                "com.Fenvovex.djlagugalau.kamudankenangan.extra.TO_PATH",
                currentCache.getFilePath(downloadKey)
            );
            intent.putExtra(
                "com.Fenvovex.djlagugalau.kamudankenangan.extra.ACCEPT_HEADER",
                "audio/*"
            );
            intent.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.AUTOPLAY", autoplay);
            // The current key travels with the download and comes back in every downloader report,
            // where FileDownloaderReceiver compares it with currentKey to tell current downloads
            // from foreign ones.
            intent.putExtra(
                "com.Fenvovex.djlagugalau.kamudankenangan.extra.AUDIO_CACHE_FILENAME",
                currentKey
            );
            intent.putExtra(
                "com.Fenvovex.djlagugalau.kamudankenangan.extra.TIMESTAMP",
                System.currentTimeMillis()
            );
            if (autoplayPendingIntent != null) {
                intent.putExtra(
                    "com.Fenvovex.djlagugalau.kamudankenangan.extra.AUTOPLAY_INTENT",
                    autoplayPendingIntent
                );
            }
            intent.putExtra(
                "com.Fenvovex.djlagugalau.kamudankenangan.extra.OVERWRITE",
                false
            );
            ArrayList<String> unacceptableMimeList = new ArrayList<>();
            unacceptableMimeList.add("text/html");
            intent.putStringArrayListExtra(
                "com.Fenvovex.djlagugalau.kamudankenangan.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeList
            );
            startService(intent);
            // The key is added only after the intent is sent; the downloader's DOWNLOADING report
            // adds it again without creating a duplicate.
            addPending(downloadKey);
            return true;
        }
        releaseForeground();
        return false;
    }

    // request to download item; returns true on successful start
    public final boolean startDownload(String downloadKey) {
        return downloadAudio(
            downloadKey,
            false,
            false,
            null
        );
    }

    /**
     * Only items whose status is QUEUED or DOWNLOADING get a cancel intent. The downloader's
     * CANCELLED report then updates the status and releases the foreground hold.
     */
    public final void cancelDownload(String downloadKey) {
        if (
            currentCache != null && downloadKey != null
                && downloadKey.length() > 0
        ) {
            CacheItem.Status itemStatus
                = currentCache.getItemStatus(downloadKey);
            if (
                itemStatus == CacheItem.Status.QUEUED
                    || itemStatus == CacheItem.Status.DOWNLOADING
            ) {
                Intent cancelIntent = new Intent(
                    "com.Fenvovex.djlagugalau.kamudankenangan.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class
                );
                cancelIntent.putExtra(
                    "com.Fenvovex.djlagugalau.kamudankenangan.extra.FROM_URI",
                    downloadKey
                );
                cancelIntent.putExtra(
                    "com.Fenvovex.djlagugalau.kamudankenangan.extra.TIMESTAMP",
                    System.currentTimeMillis()
                );
                cancelIntent.putExtra(
                    "com.Fenvovex.djlagugalau.kamudankenangan.extra.AUDIO_CACHE_FILENAME",
                    currentKey
                );
                startService(cancelIntent);
            }
        }
    }

    // delete the cached file of an item and mark the item as not saved
    public final boolean deleteCache(final String key) {
        if (
            currentCache == null || key == null || key.length() <= 0
                || !NetworkUtils.isOnline()
                || !currentCache.isInCache(key)
        ) {
            return false;
        }
        final String path = currentCache.getFilePath(key);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            currentCache.setItemSaved(key, false);
                            currentCache.setItemStatus(
                                key,
                                CacheItem.Status.READY
                            );
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(
                                key,
                                getString(R.string.unable_to_delete_file, path)
                            );
                        }
                    }
                }).execute(path);
            } else {
                currentCache.setItemSaved(key, false);
                currentCache.setItemStatus(key, CacheItem.Status.READY);
            }
        }
        return true;
    }

    // get cache item by key
    public final CacheItem getCacheItem(String key) {
        if (currentCache == null) {
            // Returns the empty placeholder item rather than null, so callers can read it without
            // a null check.
            return CacheItem.empty();
        }
        return currentCache.getCacheItem(key);
    }

    // check if item is downloaded
    public final boolean isDownloaded(String key) {
        if (currentCache == null) {
            return false;
        }
        return currentCache.isDownloaded(key);
    }
    // check if item is into cache
    public final boolean isInCache(String key) {
        if (currentCache == null) {
            return false;
        }
        return currentCache.isInCache(key);
    }
    // get file path of item
    public final String getFilePath(String key) {
        if (currentCache == null) {
            return "";
        }
        return currentCache.getFilePath(key);
    }

    // get the cache's directory
    public final String getCacheDirectory() {
        if (currentCache == null) {
            return "";
        }
        return currentCache.getCacheDirectory();
    }

    // get path of cached item
    public final String getItemPath(String key) {
        if (currentCache == null) {
            return "";
        }
        return currentCache.getItemPath(key);
    }

    /**
     * Sets up broadcasting, network checks and the notification channel before registering the
     * receivers. Each receiver is registered once, and the name field it guards is reset to "" at
     * that moment.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; this one is low importance, hidden
        // on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioManagerNotificationChannel = new NotificationChannel(
                AUDIO_CACHE_NOTIFICATION_CHANNEL,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            audioManagerNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioManagerNotificationChannel.setShowBadge(false);
            audioManagerNotificationChannel.enableLights(false);
            audioManagerNotificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioManagerNotificationChannel);
        }

        // initialize current cache
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        currentCache.statusChangeListener = statusCallback;

        // initialize receivers
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter(
                "com.Fenvovex.djlagugalau.kamudankenangan.FileDownloader.broadcast.DOWNLOADED"
            );
            downloaderFilter.addAction("com.Fenvovex.djlagugalau.kamudankenangan.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.Fenvovex.djlagugalau.kamudankenangan.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.Fenvovex.djlagugalau.kamudankenangan.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.Fenvovex.djlagugalau.kamudankenangan.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(
                downloaderReceiver,
                downloaderFilter
            );
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                "com.Fenvovex.djlagugalau.kamudankenangan.AudioCacheSaver.broadcast.SAVED"
            );
            saverFilter.addAction("com.Fenvovex.djlagugalau.kamudankenangan.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.Fenvovex.djlagugalau.kamudankenangan.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(
                saverReceiver,
                saverFilter
            );
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(
                "com.Fenvovex.djlagugalau.kamudankenangan.AudioCacheLoader.broadcast.LOADED"
            );
            loaderFilter.addAction("com.Fenvovex.djlagugalau.kamudankenangan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.Fenvovex.djlagugalau.kamudankenangan.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.Fenvovex.djlagugalau.kamudankenangan.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(
                loaderReceiver,
                loaderFilter
            );
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(
                "com.Fenvovex.djlagugalau.kamudankenangan.AudioCacheUpdater.broadcast.SAVED"
            );
            updaterFilter.addAction("com.Fenvovex.djlagugalau.kamudankenangan.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.Fenvovex.djlagugalau.kamudankenangan.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(
                updaterReceiver,
                updaterFilter
            );
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Unsaved changes are saved before currentCache is cleared, since saveCurrentCache reads
        // it. The listeners are then detached, so a map still held in the static registry no
        // longer calls into this destroyed instance.
        saveCurrentCache();
        if (currentCache != null) {
            currentCache.statusChangeListener = null;
            currentCache.fileDeletionListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent's action. START only brings the service up, which runs onCreate the
     * first time, and unknown actions do nothing. For save and load, an empty FILENAME extra falls
     * back to currentKey, when there is one.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (
                action.equals(AUDIO_CACHE_START)
        ) {
            // start the service
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // save cache
            String fromFilename =
                intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FILENAME");
            if (
                    (fromFilename == null || fromFilename.length() == 0)
                            && currentKey != null && currentKey.length() > 0
            ) {
                fromFilename = currentKey;
            }
            boolean changesOnly
                    = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With EXTRA_ONLY_IF_CHANGED set, the save is skipped unless a change is newer than
            // the last confirmed save.
            if (!changesOnly || hasUnsavedChanges()) {
                queueSave(fromFilename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // load cache
            String fromFilename =
                intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FILENAME");
            if (
                (fromFilename == null || fromFilename.length() == 0)
                        && currentKey != null && currentKey.length() > 0
            ) {
                fromFilename = currentKey;
            }
            loadCache(fromFilename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // download
            String fromUri = intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FROM_URI");
            boolean overwrite
                = intent.getBooleanExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.OVERWRITE", false);
            boolean autoplay
                = intent.getBooleanExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent
                = intent.getParcelableExtra(
                    "com.Fenvovex.djlagugalau.kamudankenangan.extra.AUTOPLAY_INTENT"
                );
            downloadAudio(
                fromUri,
                overwrite,
                autoplay,
                autoplayIntent
            );
        } else if (action.equals(ACTION_DELETE)) {
            // delete
            String fromUri = intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FROM_URI");
            deleteCache(fromUri);
        } else {
            // unhandled actions are ignored
        }
        // START_NOT_STICKY means Android does not recreate the service after killing it unless a
        // new start intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * Channel id shared by the channel that onCreate registers and the builder that posts download
     * notifications.
     */
    private static final String
        AUDIO_CACHE_NOTIFICATION_CHANNEL
            = "audio_cache"
    ;

    public static final String AUDIO_CACHE_START
        = "com.Fenvovex.djlagugalau.kamudankenangan.AudioCache.action.START";
    private static final String ACTION_SET_ITEM
        = "com.Fenvovex.djlagugalau.kamudankenangan.AudioCache.action.SET_ITEM";
    private static final String ACTION_SAVE_CACHE
        = "com.Fenvovex.djlagugalau.kamudankenangan.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE
        = "com.Fenvovex.djlagugalau.kamudankenangan.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_DOWNLOAD
        = "com.Fenvovex.djlagugalau.kamudankenangan.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE
        = "com.Fenvovex.djlagugalau.kamudankenangan.AudioCache.action.DELETE";

    /**
     * Actions of the local broadcasts this service sends to the app. Each one carries
     * CATEGORY_DEFAULT and the extras set by the matching broadcast method.
     */
    public static final String
            BROADCAST_DOWNLOADING
                    = "com.Fenvovex.djlagugalau.kamudankenangan.AudioCache.broadcast.DOWNLOADING",
            BROADCAST_DOWNLOADED
                    = "com.Fenvovex.djlagugalau.kamudankenangan.AudioCache.broadcast.DOWNLOADED",
            BROADCAST_LOADED
                    = "com.Fenvovex.djlagugalau.kamudankenangan.AudioCache.broadcast.LOADED",
            BROADCAST_SAVED
                    = "com.Fenvovex.djlagugalau.kamudankenangan.AudioCache.broadcast.SAVED",
            BROADCAST_CANCELLED
                    = "com.Fenvovex.djlagugalau.kamudankenangan.AudioCache.broadcast.CANCELLED",
            BROADCAST_DELETED
                    = "com.Fenvovex.djlagugalau.kamudankenangan.AudioCache.broadcast.DELETED",
            BROADCAST_ALREADY_IN_CACHE
                    = "com.Fenvovex.djlagugalau.kamudankenangan.AudioCache.broadcast.ALREADY_IN_CACHE",
            BROADCAST_ERROR
                = "com.Fenvovex.djlagugalau.kamudankenangan.AudioCache.broadcast.ERROR",
            BROADCAST_STATUS_CHANGE
                    = "com.Fenvovex.djlagugalau.kamudankenangan.AudioCache.broadcast.STATUS_CHANGE"
    ;

    /**
     * Boolean extra for the SAVE_CACHE action; when true, the save runs only if there are unsaved
     * changes.
     */
    public static final String
            EXTRA_ONLY_IF_CHANGED
                    = "com.Fenvovex.djlagugalau.kamudankenangan.extra.ONLY_IF_CHANGED"
    ;

    /**
     * Extra of STATUS_CHANGE broadcasts, holding a CacheItem.Status constant name.
     */
    public final static String
            EXTRA_STATUS
                    = "com.Fenvovex.djlagugalau.kamudankenangan.extra.STATUS"
    ;

}
