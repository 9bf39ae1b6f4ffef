package com.Fenvovex.djlagugalau.kamudankenangan;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time on its worker thread, and
 * broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Each broadcast carries
 * FROM_URI, TO_PATH and the request's AUDIO_CACHE_FILENAME back.
 */
public class FileDownloader
    extends IntentService
{
    private static final String ACTION_CANCEL
        = "com.Fenvovex.djlagugalau.kamudankenangan.FileDownloader.action.CANCEL";

    // URIs whose download is to stop; written on the main thread, read by the worker
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    // A CANCEL is marked here, on the main thread, so that it reaches the download that the
    // worker is running now; it is then queued behind that download.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // every download queued before this cancel has run, so the mark is spent
            cancelledUris.remove(fromUri);
            return;
        }
        File file = new File(intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.TO_PATH"));
        // a non-empty file is kept unless the request says to overwrite it
        if (!intent.getBooleanExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.OVERWRITE", false)
            && file.length() > 0) {
            broadcastDownloaded(intent);
            return;
        }
        broadcast(intent, "com.Fenvovex.djlagugalau.kamudankenangan.FileDownloader.broadcast.DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty(
                "Accept",
                intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.ACCEPT_HEADER")
            );
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + status);
                return;
            }
            // the content type without its parameters, e.g. "text/html" of "text/html; charset=utf-8"
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                "com.Fenvovex.djlagugalau.kamudankenangan.extra.UNACCEPTABLE_MIME_TYPES"
            );
            if (contentType != null && unacceptable != null
                && unacceptable.contains(contentType.split(";")[0].trim())) {
                broadcastError(intent, "Unacceptable MIME type: " + contentType);
                return;
            }
            long total = connection.getContentLength();
            long bytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    if (cancelledUris.contains(fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    Intent progress = broadcastIntent(
                        intent,
                        "com.Fenvovex.djlagugalau.kamudankenangan.FileDownloader.broadcast.PROGRESS"
                    );
                    progress.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.PROGRESS_BYTES", bytes);
                    progress.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            if (cancelledUris.contains(fromUri)) {
                file.delete();
                broadcast(intent, "com.Fenvovex.djlagugalau.kamudankenangan.FileDownloader.broadcast.CANCELLED");
            } else {
                broadcastDownloaded(intent);
            }
        } catch (IOException e) {
            // a partial file is not kept
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // a broadcast of the action with the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME
    private Intent broadcastIntent(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.Fenvovex.djlagugalau.kamudankenangan.extra.FROM_URI",
            request.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FROM_URI")
        );
        intent.putExtra(
            "com.Fenvovex.djlagugalau.kamudankenangan.extra.TO_PATH",
            request.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.TO_PATH")
        );
        intent.putExtra(
            "com.Fenvovex.djlagugalau.kamudankenangan.extra.AUDIO_CACHE_FILENAME",
            request.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.AUDIO_CACHE_FILENAME")
        );
        return intent;
    }

    private void broadcast(Intent request, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, action));
    }

    // DOWNLOADED also carries the request's autoplay flag and intent
    private void broadcastDownloaded(Intent request) {
        Intent intent = broadcastIntent(
            request,
            "com.Fenvovex.djlagugalau.kamudankenangan.FileDownloader.broadcast.DOWNLOADED"
        );
        putAutoplay(request, intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // copies the request's autoplay flag and intent onto a reply (the updater's too)
    static void putAutoplay(Intent request, Intent reply) {
        reply.putExtra(
            "com.Fenvovex.djlagugalau.kamudankenangan.extra.AUTOPLAY",
            request.getBooleanExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.AUTOPLAY", false)
        );
        reply.putExtra(
            "com.Fenvovex.djlagugalau.kamudankenangan.extra.AUTOPLAY_INTENT",
            (PendingIntent) request.getParcelableExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.AUTOPLAY_INTENT")
        );
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = broadcastIntent(
            request,
            "com.Fenvovex.djlagugalau.kamudankenangan.FileDownloader.broadcast.ERROR"
        );
        intent.putExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
