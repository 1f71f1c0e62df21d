/*
 * Tests FileDownloader through AppHost. Each download intent is started as a service, and
 * runUntilIdle runs its worker and the main looper. The test then checks the order of
 * FileDownloader broadcasts and the files left in a TemporaryFolder. A LocalServer serves bodies
 * with chosen content types and status codes. The cancel test adds its own handler, which keeps a
 * response half sent until a latch opens.
 */
package com.dalroren.hisn.almuslim.kamilan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public final AppHost host = new AppHost();
    private final LocalServer server = new LocalServer();

    public FileDownloaderTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Every download built here refuses text/html responses; when toPath is null the extra is
     * still put, with a null value.
     */
    private Intent download(String fromUri, File toPath) {
        Intent intent = new Intent(host.app, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath == null ? null : toPath.getPath());
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    @Test
    public void downloadsAFileWithProgress() throws Exception {
        byte[] body = "ID3 some audio".getBytes("UTF-8");
        File target = new File(folder.getRoot(), "track.mp3");
        host.start(download(server.serve("/a.mp3", "audio/mpeg", 200, body), target));
        host.runUntilIdle();

        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), host.actions("FileDownloader"));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        assertEquals(target.getAbsolutePath(), host.last("FileDownloader", "DOWNLOADED").getStringExtra(FileDownloader.EXTRA_TO_PATH));
        // A small body gets a single PROGRESS broadcast carrying its full length.
        assertEquals(body.length, host.last("FileDownloader", "PROGRESS").getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
    }

    @Test
    public void reportsProgressEveryBufferOfTheTotal() throws Exception {
        // 4.5 MiB: the buffer is the 2 MiB floor, so progress comes at 2 MiB, 4 MiB and the end.
        byte[] body = new byte[9 * 512 * 1024];
        host.start(download(server.serve("/big.mp3", "audio/mpeg", 200, body), new File(folder.getRoot(), "big.mp3")));
        host.runUntilIdle();

        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "PROGRESS", "DOWNLOADED"), host.actions("FileDownloader"));
        Intent last = host.last("FileDownloader", "PROGRESS");
        // 9 × 512 × 1024 is 4718592 bytes, and the final PROGRESS reports that figure both as the
        // bytes read and as the total.
        assertEquals(body.length, last.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(body.length, last.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
    }

    @Test
    public void guessesTheFileNameForADirectoryAndKeepsAnExistingFile() throws Exception {
        // With a directory as the target, the file takes its name from the last segment of the URL
        // path, b.mp3.
        host.start(download(server.serve("/dir/b.mp3", "audio/mpeg", 200, new byte[] {1, 2}), folder.getRoot()));
        host.runUntilIdle();
        File target = new File(folder.getRoot(), "b.mp3");
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(target.toPath()));

        // Not to overwrite: no DOWNLOADING, the existing file is reported as DOWNLOADED.
        host.broadcasts.clear();
        // OVERWRITE is false and the target already exists.
        Intent again = download(server.url("/dir/b.mp3"), target).putExtra(FileDownloader.EXTRA_OVERWRITE, false);
        host.start(again);
        host.runUntilIdle();
        assertEquals(Arrays.asList("DOWNLOADED"), host.actions("FileDownloader"));
    }

    @Test
    public void reportsErrorsAndLeavesNoFile() throws Exception {
        // A null source URI fails before any connection: ERROR carries the invalid-parameters
        // message and no DOWNLOADING comes before it.
        host.start(download(null, folder.getRoot()));
        host.runUntilIdle();
        assertEquals(host.app.getString(R.string.error_invalid_parameters),
                host.last("FileDownloader", "ERROR").getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));

        File page = new File(folder.getRoot(), "page.mp3");
        // The text/html response is refused by its content type even with a charset parameter, and
        // the 404 fails after DOWNLOADING.
        host.start(download(server.serve("/page", "text/html; charset=utf-8", 200, "<html/>".getBytes("UTF-8")), page));
        File missing = new File(folder.getRoot(), "missing.mp3");
        host.start(download(server.serve("/missing", "audio/mpeg", 404, new byte[0]), missing));
        host.runUntilIdle();

        assertEquals(Arrays.asList("ERROR", "DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), host.actions("FileDownloader"));
        assertFalse(page.exists());
        assertFalse(missing.exists());
        // The folder is empty, so no partial or temporary file is left behind either.
        assertEquals(0, folder.getRoot().list().length);
    }

    @Test
    public void cancelStopsOnlyTheRunningDownloadAndLeavesNoFile() throws Exception {
        CountDownLatch cancelSent = new CountDownLatch(1);
        // The handler declares 8 bytes, sends 4 and then waits up to 10 s on the latch, so the
        // download is mid-transfer when the cancels arrive.
        server.server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 8);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[4]);
                out.flush();
                cancelSent.await(10, TimeUnit.SECONDS);
                out.write(new byte[4]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        File target = new File(folder.getRoot(), "slow.mp3");
        File next = new File(folder.getRoot(), "next.mp3");
        FileDownloader downloader = host.start(download(server.url("/slow.mp3"), target));
        // A second download is queued behind the slow one.
        host.start(download(server.serve("/next.mp3", "audio/mpeg", 200, new byte[] {3}), next));
        // Polls until the worker has set progressListener, which the test takes as the transfer
        // being under way.
        while (downloader.progressListener == null) {
            Thread.sleep(10);
        }

        // Another URI cancels nothing; no URI at all cancels the running download.
        host.start(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, server.url("/other.mp3")));
        host.start(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class));
        // Android destroys a service that stopped itself, and with it the downloads queued.
        if (shadowOf(downloader).isStoppedBySelf()) {
            host.services.remove(FileDownloader.class).destroy();
        }
        // Opening the latch releases the server's handler thread, so it can finish its response
        // and the server can close.
        cancelSent.countDown();
        host.runUntilIdle();

        assertTrue(host.actions("FileDownloader").contains("CANCELLED"));
        assertFalse(host.actions("FileDownloader").contains("ERROR"));
        // The queued download still completes after the cancel.
        assertEquals(next.getAbsolutePath(), host.last("FileDownloader", "DOWNLOADED").getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertFalse(target.exists());
    }
}
