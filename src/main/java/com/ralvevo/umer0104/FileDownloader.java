/*
 * Downloads one uri to one file on the worker thread. The request is rejected early when the
 * target exists without OVERWRITE, when the response code is not 2xx, or when the content type is
 * listed as unacceptable. Otherwise DOWNLOADING is sent and the body is streamed, with a PROGRESS
 * broadcast after each chunk. The run ends with DOWNLOADED, or with CANCELLED after a cancel, in
 * which case the partial file is deleted. ERROR carries its message in ERROR_MESSAGE.
 */
package com.ralvevo.umer0104;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH and reports through local broadcasts. Every broadcast
 * carries the extras of its request.
 */
public class FileDownloader extends CancellableIntentService {

    public FileDownloader() {
        // false: downloads run without a foreground notification.
        super("FileDownloader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.example.app.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES");
        final File file = new File(toPath);
        // A file already at TO_PATH is kept unless OVERWRITE is set.
        if (file.exists() && !intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false)) {
            broadcastError(intent, "File exists: " + toPath);
            return;
        }
        HttpURLConnection connection = null;
        try {
            // A malformed uri throws MalformedURLException, which is an IOException, so it also
            // ends in ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request and waits for the status line.
            final int code = connection.getResponseCode();
            // "audio/mpeg; charset=x" gives "audio/mpeg".
            String type = connection.getContentType();
            type = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            // Integer division keeps only the class: 206 gives 2 and passes, while 304 gives 3 and
            // fails.
            if ((code / 100) != 2) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
            } else if ((unacceptableTypes != null) && unacceptableTypes.contains(type)) {
                broadcastError(intent, "Unacceptable content type: " + type);
            } else {
                // getContentLength is -1 when the server sends no length, and receivers get that
                // -1 as TOTAL_BYTES.
                final long totalBytes = connection.getContentLength();
                broadcast(intent, "com.example.app.FileDownloader.broadcast.DOWNLOADING");
                final InputStream in = connection.getInputStream();
                final OutputStream out = new FileOutputStream(file);
                try {
                    final byte[] buffer = new byte[8192];
                    long progressBytes = 0;
                    int n;
                    // cancelled is checked before each read, so a read that is already blocked
                    // finishes first.
                    while (!cancelled && ((n = in.read(buffer)) != -1)) {
                        out.write(buffer, 0, n);
                        progressBytes += n;
                        // One broadcast per chunk: with full 8192-byte reads, three chunks report
                        // 8192, 16384 and 24576.
                        send(result(intent, "com.example.app.FileDownloader.broadcast.PROGRESS")
                                .putExtra("com.example.app.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.example.app.extra.TOTAL_BYTES", totalBytes));
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (cancelled) {
                    file.delete();
                    broadcast(intent, "com.example.app.FileDownloader.broadcast.CANCELLED");
                } else {
                    broadcast(intent, "com.example.app.FileDownloader.broadcast.DOWNLOADED");
                }
            }
        } catch (IOException e) {
            // Any IOException, including one while streaming, deletes the file at TO_PATH before
            // ERROR is sent.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastError(Intent request, String message) {
        send(result(request, "com.example.app.FileDownloader.broadcast.ERROR")
                .putExtra("com.example.app.extra.ERROR_MESSAGE", message));
    }
}
