/*
 * Builds the status page URL from a stream URL's protocol, host and port and fetches it with 10 s
 * timeouts. It reduces the page to its body text and parses that with ShoutcastInfo.parse.
 * doInBackground records the URL and an error code in fields, and onPostExecute reads them on the
 * main thread to call onLoaded with the result or onError with the code. A cancelled task calls
 * only onCancelled, and each instance handles one URL.
 */
package com.mivorio.dev897117.app1027671;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches the status page (/7.html) of a live stream's Shoutcast server into a ShoutcastInfo. */
public class HtmlFetchTask extends TrackInfoTask<String, ShoutcastInfo> {
    /** Receives the status of a live stream, or why there is none. */
    public interface LoadCallback {
        void onLoaded(ShoutcastInfo info);

        /**
         * The lookup for the stream at url failed: code -1 the page is no status line (no
         * Shoutcast v1 server), -2 the server could not be reached or read, -3 it answered with
         * an HTTP status other than 200. Without an override the stream is shown without status.
         */
        default void onError(String url, int code) {
            onLoaded(ShoutcastInfo.empty());
        }

        /** The task was cancelled; nothing else follows. */
        default void onCancelled() {
        }
    }

    private final LoadCallback callback;
    /**
     * Both fields are written by doInBackground and read by onPostExecute; errorCode stays 0 on
     * success.
     */
    private String url;
    private int errorCode;

    public HtmlFetchTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            // A Shoutcast server sends the stream itself, not the page, to clients other than browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // A non-200 status gives -3 without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -3;
                return null;
            }
            String page = read(connection.getInputStream());
            ShoutcastInfo info = ShoutcastInfo.parse(bodyText(page));
            // A page that parse cannot read gives -1, and null is returned as the info.
            if (info == null) {
                errorCode = -1;
            }
            return info;
        } catch (IOException e) {
            // MalformedURLException and timeouts are IOExceptions too, so a bad stream URL or a
            // silent server also gives -2.
            errorCode = -2;
            return null;
        } finally {
            // The connection is disconnected on every path, including the early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8, closing the stream even when
     * reading throws.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The text of the page's body, without tags and with entities decoded. */
    private static String bodyText(String page) {
        // Searching a lower-cased copy lets <BODY> match, while the cut takes the original text;
        // without a body pair the whole page is decoded.
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start >= 0 && end > start) {
            page = page.substring(start + "<body>".length(), end);
        }
        // Html.fromHtml drops the tags and decodes entities, and trim removes the surrounding
        // whitespace before parsing.
        return Html.fromHtml(page).toString().trim();
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            callback.onLoaded(info);
        } else {
            callback.onError(url, errorCode);
        }
    }

    @Override
    protected void onCancelled(ShoutcastInfo info) {
        callback.onCancelled();
    }
}
