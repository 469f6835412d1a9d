/*
 * Streams one HTTP resource into a file through a ".part" sibling, so the target name only appears
 * once the whole body has arrived. The Callback is first told the expected size. It is then polled
 * for a stop request each time enough new bytes have been written. Every failure path deletes the
 * part file, and the connection is disconnected on every exit.
 */
package com.mivorio.dev378700.app441919;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Fetches one URL into a file over HttpURLConnection. */
final class DownloadHelper {
    interface Callback {
        /** The Content-Length, or 0 when the server does not send one. */
        void setTotalBytes(long totalBytes);

        /** How many bytes must arrive between two onProgress calls. */
        int getProgressInterval();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    private DownloadHelper() {
    }

    /**
     * Throws when the answer is not 2xx, its Content-Type (without parameters) is one of
     * unacceptableMimeTypes (may be null), or the transfer fails; no file is left then. The data
     * goes to toFile + ".part", which replaces toFile once complete. When the callback asks to stop,
     * the part is deleted and this returns normally.
     */
    static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the timeouts, redirect setting and Accept
            // header must all be set before this call.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Drops parameters and folds case: "Text/HTML; charset=UTF-8" becomes "text/html".
                // The collection must therefore hold lowercase types without parameters.
                type = type.split(";", 2)[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(type)) {
                    throw new IOException("Unacceptable content type " + type + ": " + fromUri);
                }
            }
            // getContentLength gives -1 when the length is unknown. max turns that into 0, which
            // also disables the short-body check after the loop.
            long totalBytes = Math.max(0, connection.getContentLength());
            callback.setTotalBytes(totalBytes);

            File partFile = new File(toFile.getPath() + ".part");
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Progress is measured from the last report, not per read. With an interval of
                    // 65536 and full 8192-byte reads, onProgress fires on every eighth read.
                    if (bytes - reported >= callback.getProgressInterval()) {
                        reported = bytes;
                        if (callback.onProgress(bytes)) {
                            // A stop skips the rename. complete stays false, so the finally block
                            // deletes the part file before this method returns normally.
                            connection.disconnect();
                            return;
                        }
                    }
                }
                // Only bites when a length was announced. A body that ends after 900 bytes against
                // a Content-Length of 1000 throws, and the part file is deleted.
                if (bytes < totalBytes) {
                    throw new IOException("Connection closed after " + bytes + " of " + totalBytes + " bytes: " + fromUri);
                }
                complete = true;
            } finally {
                if (!complete) {
                    partFile.delete();
                }
            }
            // If the rename fails, the part file is removed, so neither file is left behind.
            if (!partFile.renameTo(toFile)) {
                partFile.delete();
                throw new IOException("Unable to write " + toFile);
            }
        } finally {
            connection.disconnect();
        }
    }
}
