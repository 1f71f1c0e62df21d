package com.dalroren.hisn.almuslim.kamilan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URI (http, https or file) through URLConnection. The bytes go to a temporary file
 * beside the target, which is moved into place only once the download is complete, so a failed or
 * cancelled download leaves no partial file.
 */
final class Downloader {

    /**
     * Told the total length, then the bytes received so far every getBufferSize() bytes and once
     * at the end. onProgress returns true to cancel the download.
     */
    interface ProgressListener {
        int getBufferSize();

        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    static void download(String fromUri, File file, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        File tempFile = new File(file.getPath() + ".part");
        boolean complete = false;
        try {
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection httpConnection = (HttpURLConnection) connection;
                int responseCode = httpConnection.getResponseCode();
                if (responseCode < 200 || responseCode > 299) {
                    throw new IOException("HTTP " + responseCode + " " + httpConnection.getResponseMessage() + ": " + fromUri);
                }
            }
            // The type without its parameters: "text/html; charset=utf-8" counts as "text/html".
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            long totalBytes = connection.getContentLength();
            if (totalBytes >= 0) {
                listener.setTotalBytes(totalBytes);
            }
            long bufferSize = listener.getBufferSize();
            long receivedBytes = 0;
            long nextReport = bufferSize;
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    receivedBytes += count;
                    if (receivedBytes >= nextReport) {
                        nextReport = receivedBytes + bufferSize;
                        if (listener.onProgress(receivedBytes)) {
                            return;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (listener.onProgress(receivedBytes)) {
                return;
            }
            if (!tempFile.renameTo(file)) {
                throw new IOException("Unable to move " + tempFile + " to " + file);
            }
            complete = true;
        } finally {
            if (!complete) {
                tempFile.delete();
            }
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
