/*
 * Checks that a file in the audio cache directory can be reached through the app's FileProvider:
 * getUriForFile maps it to a content URI under the audio_cache path, and the content resolver
 * reads its bytes back.
 */
package com.dalroren.hisn.almuslim.kamilan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileProviderWrapperTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void servesACachedFileThroughAContentUri() throws Exception {
        // Taking the directory from an AudioCacheMap puts the file where the cache itself writes;
        // mkdirs creates the directory before the write.
        File directory = new File(new AudioCacheMap(1, null).getDirectory());
        directory.mkdirs();
        File file = new File(directory, "track.mp3");
        Files.write(file.toPath(), new byte[] {7, 8, 9});

        Uri uri = FileProvider.getUriForFile(host.app, "com.dalroren.hisn.almuslim.kamilan.fileprovider", file);
        // The URI joins the provider authority, the audio_cache path name and the file name.
        assertEquals("content://com.dalroren.hisn.almuslim.kamilan.fileprovider/audio_cache/track.mp3", uri.toString());
        byte[] read = new byte[3];
        try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            assertEquals(3, in.read(read));
        }
        assertArrayEquals(new byte[] {7, 8, 9}, read);
    }
}
