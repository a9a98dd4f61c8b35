package com.cysator.dzikir.asmaul.husna.mp3.offline;

import android.app.IntentService;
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

/**
 * Fetches FROM_URI over HTTP to TO_PATH off the main thread. Each result is a local broadcast
 * carrying all the request's extras: DOWNLOADING first, PROGRESS as bytes arrive, then DOWNLOADED,
 * ERROR (with ERROR_MESSAGE) or, when the service is destroyed during the download, CANCELLED.
 * ERROR and CANCELLED leave no file at TO_PATH.
 */
public class FileDownloader extends IntentService {

    /**
     * PROGRESS is sent each time this many more bytes have arrived, and when the last byte has.
     */
    private static final long PROGRESS_STEP = 64 * 1024;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    private Intent result(final String what, final Intent request) {
        Intent intent = new Intent("com.cysator.dzikir.asmaul.husna.mp3.offline.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    @Override
    protected void onHandleIntent(final Intent request) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        String fromUri = request.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FROM_URI");
        File file = new File(request.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.TO_PATH"));
        // Without OVERWRITE a file already there is not fetched again.
        if (!request.getBooleanExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.OVERWRITE", false) && file.exists()) {
            localBroadcastManager.sendBroadcast(result("DOWNLOADED", request));
            return;
        }
        localBroadcastManager.sendBroadcast(result("DOWNLOADING", request));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " for " + fromUri);
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.UNACCEPTABLE_MIME_TYPES");
            String type = connection.getContentType();
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Refused " + type + " for " + fromUri);
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0 && !cancelled; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - reported >= PROGRESS_STEP || done == total) {
                        reported = done;
                        Intent progress = result("PROGRESS", request);
                        progress.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.TOTAL_BYTES", total);
                        localBroadcastManager.sendBroadcast(progress);
                    }
                }
            }
            if (cancelled) {
                file.delete();
                localBroadcastManager.sendBroadcast(result("CANCELLED", request));
            }
            else {
                localBroadcastManager.sendBroadcast(result("DOWNLOADED", request));
            }
        }
        catch (IOException | RuntimeException e) {
            file.delete();
            Intent error = result("ERROR", request);
            error.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.ERROR_MESSAGE", e.toString());
            localBroadcastManager.sendBroadcast(error);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
