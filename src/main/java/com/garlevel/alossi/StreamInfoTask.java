/*
 * Fetches the status page of a streaming server off the main thread, parses its single
 * comma-separated line and passes the outcome to an AudioCallbacks.Callback. doInBackground stores
 * the requested uri and a failure code in fields, and onPostExecute reads them on the main thread
 * when the result is null: -1 for an I/O failure, -3 for a non-200 answer or a page that does not
 * parse. parse is static and touches no task state, so it can be called on any string.
 */
package com.garlevel.alossi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page 7.html of a live stream's server (http://host:port/stream asks
 * http://host:port/7.html) and reports it as an AudioResult on the main thread. A failed page is
 * reported through onRawResponse with the stream's uri, then as AudioResult.empty().
 */
class StreamInfoTask extends TrackInfoTask<String, AudioResult> {
    /**
     * Applied to both connecting and reading, so a server that stays silent ends the fetch with an
     * IOException, which becomes code -1.
     */
    private static final int TIMEOUT = 15000;  // milliseconds

    private final AudioCallbacks.Callback callback;
    /**
     * Written in doInBackground and read in onPostExecute, which names it in the failure report.
     */
    private String uri;
    /**
     * Only meaningful when the result is null; it keeps its default of 0 after a success.
     */
    private int code;

    StreamInfoTask(AudioCallbacks.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioResult doInBackground(String... uris) {
        // Exactly one uri is expected, and only the first is read.
        uri = uris[0];
        final StringBuilder page = new StringBuilder();
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // A SHOUTcast server sends the stream itself instead of the page to a client that is
            // not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any status other than 200, redirects included, is not read; the inner finally
                // still disconnects before the null goes back.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    code = -3;
                    return null;
                }
                final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    String line;
                    // Lines are joined without separators, which suits a one-line page; after a
                    // cancel AsyncTask calls onCancelled instead of onPostExecute, so a partly
                    // read page is never reported.
                    while ((line = reader.readLine()) != null && !isCancelled()) {
                        page.append(line);
                    }
                } finally {
                    reader.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            code = -1;
            return null;
        }
        // Parsing runs outside the try so that network failures (-1) and unreadable pages (-3)
        // keep distinct codes.
        final AudioResult result = parse(page.toString());
        if (result == null) {
            code = -3;
        }
        return result;
    }

    @Override
    protected void onPostExecute(AudioResult result) {
        // Every null, whatever its code, is reported raw first and then replaced, so the callback
        // always receives exactly one onResult.
        if (result == null) {
            callback.onRawResponse(uri, code);
            result = AudioResult.empty();
        }
        callback.onResult(result);
    }

    /**
     * Reads the one line of a 7.html page, CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE, where
     * the title may hold commas. Returns null for a page with fewer fields or a field that is not a
     * number.
     */
    static AudioResult parse(String page) {
        // Tags are stripped before splitting, so <html><body>3,1,10,50,7,128,Artist - Song,
        // Live</body></html> gives seven fields with the title "Artist - Song, Live"; the limit of
        // 7 keeps every later comma inside the title.
        final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        final AudioResult result = new AudioResult();
        // Each number is trimmed before parsing, so spaces around commas are allowed; an empty
        // field or a value beyond int range makes the whole page null.
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.listenerTotal = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title may be empty after trimming; only the six numbers are checked.
        result.streamTitle = fields[6].trim();
        return result;
    }
}
