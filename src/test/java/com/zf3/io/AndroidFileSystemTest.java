/*
 * Checks AndroidFileSystem against the Robolectric application. Assets are looked up in the
 * packaged assets, the files and caches directories match the global context's absolute paths, and
 * fileExists reflects files created on disk.
 */
package com.zf3.io;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.io.File;
import services.ServiceLocator;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AndroidFileSystemTest
{
    @Test
    public void answersFromTheApkAndTheAppDirectories() throws Exception
    {
        var app = ServiceLocator.getInstance().getGlobalContext();
        AndroidFileSystem fs = new AndroidFileSystem();
        // The asset "asset_check.txt" has to exist among the test assets for this check to pass.
        assertTrue(fs.assetExists("asset_check.txt"));
        assertFalse(fs.assetExists("missing.txt"));
        assertEquals(app.getFilesDir().getAbsolutePath(), fs.filesDirectory());
        assertEquals(app.getCacheDir().getAbsolutePath(), fs.cachesDirectory());

        File save = new File(fs.filesDirectory(), "save.bin");
        // fileExists looks at the real file system: it is false before createNewFile and true
        // after.
        assertFalse(fs.fileExists(save.getPath()));
        assertTrue(save.createNewFile());
        assertTrue(fs.fileExists(save.getPath()));
    }
}
