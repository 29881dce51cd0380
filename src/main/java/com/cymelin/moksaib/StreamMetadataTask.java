/*
 * Fetches live statistics for a stream in the background and turns them into a TrackInfo2 for the
 * TrackInfoTask listener. doInBackground builds the status page URL from the stream URL, downloads
 * the page and passes the text to parse. parse pulls the comma-separated fields out of the body. A
 * network error, a malformed URL or a page that does not match the expected layout all yield null.
 */
package com.cymelin.moksaib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast v1 status page (/7.html on the stream's host and port). Its body holds
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * Anything else gives null.
 */
public class StreamMetadataTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MS = 10000;

    public StreamMetadataTask(TrackInfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo2 doInBackground(String... params) {
        try {
            URL stream = new URL(params[0]);
            // Only protocol, host and port are kept. A URL without an explicit port gives -1, and
            // the URL constructor treats -1 as the protocol's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                // SHOUTcast serves 7.html only to browsers.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)");
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // A MalformedURLException from params[0] is also an IOException, so a bad stream
                // uri ends in null, not a crash.
                return parse(read(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The whole body is buffered in memory and decoded as UTF-8.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static TrackInfo2 parse(String html) {
        // Tags are searched case-insensitively, and the matching offsets are used to cut the
        // original text, so the song title keeps its case.
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // The limit of 7 leaves every comma after the sixth inside the song title; for example
        // "5,1,9,50,7,128,A, B" gives title "A, B".
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // The page's field order is remapped to forStream's argument order: STREAMSTATUS, then
            // CURRENTLISTENERS, UNIQUELISTENERS, PEAKLISTENERS, MAXLISTENERS and BITRATE. The
            // title is passed untrimmed.
            return TrackInfo2.forStream(fields[6],
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[5].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
