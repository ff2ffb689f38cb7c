package com.evretec.morsecode.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, through a temporary file that is renamed
 * when complete. Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR, each echoing
 * FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. The CANCEL action stops
 * the download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.evretec.morsecode.sounds.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.evretec.morsecode.sounds.FileDownloader.broadcast.";
    private static final String EXTRA = "com.evretec.morsecode.sounds.extra.";
    /**
     * Least time between two PROGRESS broadcasts, so the notification is not flooded.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * URIs whose downloads are to stop. onStartCommand adds them on the main thread and the copy
     * loop reads them on the worker thread. The CANCEL intent itself is queued behind every
     * download it may stop, so its URI is dropped when it reaches onHandleIntent; a later
     * download of the same URI then runs.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is acted on here because onStartCommand runs on the main thread, while onHandleIntent
     * handles intents one at a time on the worker thread; a queued CANCEL would only be seen after
     * the download it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                cancelledUris.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                cancelledUris.remove(fromUri);
            }
            return;
        }

        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        if (fromUri == null || toPath == null) {
            send(result("ERROR", intent));
            return;
        }
        File target = new File(toPath);
        // Without OVERWRITE a file already at TO_PATH counts as the download.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            send(result("DOWNLOADED", intent));
            return;
        }
        if (cancelledUris.contains(fromUri)) {
            send(result("CANCELLED", intent));
            return;
        }

        send(result("DOWNLOADING", intent));
        File temp = new File(toPath + ".part");
        try {
            if (!fetch(intent, fromUri, temp)) {
                temp.delete();
                send(result("CANCELLED", intent));
            } else if (!temp.renameTo(target)) {
                throw new IOException("Unable to rename " + temp + " to " + target);
            } else {
                send(result("DOWNLOADED", intent));
            }
        } catch (IOException e) {
            temp.delete();
            Intent error = result("ERROR", intent);
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            send(error);
        }
    }

    /**
     * GETs fromUri into temp. Returns false when cancelled; an HTTP error or an unacceptable
     * content type is thrown as an IOException whose message says so.
     */
    private boolean fetch(Intent request, String fromUri, File temp) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            // Without timeouts a stalled server would hold up every download queued behind it.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null) {
                String mimeType = contentType.split(";")[0].trim();
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null) {
                    for (String type : unacceptable) {
                        if (type.equalsIgnoreCase(mimeType)) {
                            throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                        }
                    }
                }
            }
            return copy(request, fromUri, connection.getInputStream(), temp, connection.getContentLength());
        } finally {
            connection.disconnect();
        }
    }

    // Copies in to temp, checking for a cancel before every write. totalBytes is -1 when unknown.
    private boolean copy(Intent request, String fromUri, InputStream in, File temp, long totalBytes) throws IOException {
        File dir = temp.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        OutputStream out = new FileOutputStream(temp);
        try {
            byte[] buffer = new byte[16384];
            long progressBytes = 0;
            long lastReport = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (cancelledUris.contains(fromUri)) {
                    return false;
                }
                out.write(buffer, 0, n);
                progressBytes += n;
                long now = System.currentTimeMillis();
                if (now - lastReport >= PROGRESS_INTERVAL_MILLIS || progressBytes == totalBytes) {
                    lastReport = now;
                    Intent progress = result("PROGRESS", request);
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", Math.max(totalBytes, 0));
                    send(progress);
                }
            }
            return true;
        } finally {
            out.close();
            in.close();
        }
    }

    // A broadcast named name carrying the extras every FileDownloader broadcast echoes.
    private Intent result(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
