package com.rennono.CockatielSoundsOffline;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks a live stream's SHOUTcast v1 server for its status page (scheme://host:port/7.html of the
 * stream URL) and hands the TrackInfo to a Callback or a PlaylistListener on the main thread. A
 * probe that fails delivers TrackInfo.empty(); a cancelled one delivers nothing.
 */
final class ProbeTask extends LoaderTask<String, TrackInfo> {

    /** The server answered with a status line. */
    static final int STATUS_OK = 0;
    /** No answer: bad URL, connection failed or timed out. */
    static final int STATUS_NO_ANSWER = -1;
    /** An answer without a status line: an HTTP error, or a body that isn't one. */
    static final int STATUS_NO_STATUS_LINE = -3;

    private static final int TIMEOUT_MS = 5000;
    /** The page is one short line; a server that streams audio instead is not read further. */
    private static final int MAX_CHARS = 8192;

    interface Callback {
        void onTrackInfoLoaded(TrackInfo trackInfo);
    }

    interface PlaylistListener {
        void onTrackInfo(TrackInfo trackInfo);

        /** html is the probed stream URL, code one of the STATUS_ values; called before onTrackInfo. */
        void onStatus(String html, int code);
    }

    private final Callback callback;
    private final PlaylistListener listener;
    private String url;
    private int code;

    ProbeTask(Callback callback) {
        this.callback = callback;
        this.listener = null;
    }

    ProbeTask(PlaylistListener listener) {
        this.callback = null;
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls[0];
        code = STATUS_NO_ANSWER;
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast v1 answers browsers with the page and other clients with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int httpCode = connection.getResponseCode();
            code = STATUS_NO_STATUS_LINE;
            if (httpCode == HttpURLConnection.HTTP_OK) {
                TrackInfo info = TrackInfo.parse(read(connection.getInputStream()));
                if (info != null) {
                    code = STATUS_OK;
                    return info;
                }
            }
        } catch (IOException | RuntimeException e) {
            // code says how far the probe got
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return TrackInfo.empty();
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (listener != null) {
            listener.onStatus(url, code);
            listener.onTrackInfo(info);
        }
        if (callback != null) {
            callback.onTrackInfoLoaded(info);
        }
    }

    private static String read(InputStream in) throws IOException {
        StringBuilder body = new StringBuilder();
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            char[] buffer = new char[1024];
            int n;
            while (body.length() < MAX_CHARS && (n = reader.read(buffer)) != -1) {
                body.append(buffer, 0, n);
            }
        }
        return body.toString();
    }
}
