/*
 * Streams one HTTP(S) GET into a file. open() handles redirects itself and returns a connection
 * with a 2xx status. download() then rejects listed content types, reports the length, copies the
 * body into a sibling ".part" file and renames that file over the target. ProgressCallback drives
 * the copy: chunkSize sets how many bytes pass between reports, and a true from onProgress stops
 * the transfer and deletes the partial file. The connection is always disconnected when download()
 * returns or throws.
 */
package com.cymelin.moksaib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP(S). The body goes to "file.part", which is renamed to the
 * file once complete. Progress is reported after every chunk; the callback can stop the transfer.
 */
public final class HttpDownloader {
    private static final int MAX_REDIRECTS = 5;

    public interface ProgressCallback {
        int chunkSize();

        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    public static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback cb) throws IOException {
        HttpURLConnection connection = open(uri, acceptHeader);
        try {
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Example: "Audio/MPEG; charset=UTF-8" becomes "audio/mpeg", so the list must hold
                // lowercase types without parameters.
                String baseType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(baseType)) {
                    throw new IOException("Unacceptable content type " + baseType + " for " + uri);
                }
            }
            long total = connection.getContentLength();
            // getContentLength returns -1 when the length is unknown, which is reported as 0.
            cb.setTotalBytes(Math.max(total, 0));

            File part = new File(file.getPath() + ".part");
            File dir = part.getParentFile();
            // Missing parent directories are created first; a directory that cannot be created
            // fails the download before any byte is read.
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            long done = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            try (OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Example: with chunkSize 65536 and full 16 KiB reads, a report goes out after
                    // every fourth read.
                    if (done - reported >= cb.chunkSize()) {
                        reported = done;
                        if (cb.onProgress(done)) {
                            // The stream is closed before the delete, and the target file is left
                            // untouched.
                            out.close();
                            part.delete();
                            return;
                        }
                    }
                }
            } finally {
                in.close();
            }
            // A last report always follows the loop, even when the final chunk was just reported,
            // so the callback sees the full count and can still refuse the file.
            if (cb.onProgress(done)) {
                part.delete();
                return;
            }
            // An existing target is deleted first; if that delete fails, the rename is not
            // attempted and the download fails.
            if (file.exists() && !file.delete() || !part.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Opens a GET, following up to five redirects, also between http and https. */
    private static HttpURLConnection open(String uri, String acceptHeader) throws IOException {
        URL url = new URL(uri);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The loop below handles redirects itself, so unlike automatic following it also
            // crosses between http and https.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            // After five redirects, a further 3xx is not followed and fails below as a non-2xx
            // status.
            if (status >= 300 && status < 400 && redirects < MAX_REDIRECTS) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null) {
                    throw new IOException("Redirect without a location from " + url);
                }
                // The Location is resolved against the current URL, so a relative value such as
                // "/file.mp3" keeps the scheme and host.
                url = new URL(url, location);
                continue;
            }
            if (status < 200 || status >= 300) {
                connection.disconnect();
                throw new IOException("HTTP " + status + " from " + url);
            }
            return connection;
        }
    }
}
