/*
 * Makes a one-shot HTTP GET into a file; the response must be 200 with a MIME type outside the
 * refused set. The callback first gets the announced length and chooses the buffer size. The body
 * is then copied buffer by buffer, each reporting the running byte total, until the callback
 * returns true or the stream ends. Anything short of reaching the end deletes the destination
 * file.
 */
package com.mivorio.dev897117.app1027671;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Downloads a URL into a file over HTTP, reporting progress to a callback that can stop it. */
public final class HttpDownloader {

    /** Sizes the transfer buffer, hears the total and each buffer's progress; true from reportProgress stops. */
    public interface TransferCallback {
        int getBufferSize();

        boolean reportProgress(long bytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * GETs fromUrl with the given Accept header into dest. A failed request, a refused MIME type or a
     * broken transfer throws IOException; a partial file is removed, also when the callback stops.
     */
    public static void download(String fromUrl, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                TransferCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUrl).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " for " + fromUrl);
            String type = connection.getContentType();
            // The type is checked without parameters and in lower case, e.g. "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg", so the refused set must hold lower-case
            // entries.
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable content type " + type + " for " + fromUrl);

            // getContentLengthLong() gives -1 when the server sends no length.
            callback.setTotalBytes(connection.getContentLengthLong());
            byte[] buffer = new byte[callback.getBufferSize()];
            long transferred = 0;
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                while (true) {
                    int filled = 0;
                    // Each buffer is filled completely before it is written, so progress comes in
                    // buffer-sized steps except for the last; a read returning -1 or 0 stops the
                    // filling.
                    for (int n; filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) > 0; )
                        filled += n;
                    // Only a pass that reads nothing marks completion; e.g. 10000 bytes with a
                    // 4096 buffer report 4096, 8192 and 10000, then an empty pass ends the loop.
                    if (filled == 0) {
                        complete = true;
                        break;
                    }
                    out.write(buffer, 0, filled);
                    transferred += filled;
                    // Stopping here leaves complete false, so the partial file is deleted and
                    // download returns normally, without an exception.
                    if (callback.reportProgress(transferred))
                        break;
                }
            } finally {
                // Runs after try-with-resources has closed both streams, and also when a read or
                // write throws.
                if (!complete)
                    dest.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
