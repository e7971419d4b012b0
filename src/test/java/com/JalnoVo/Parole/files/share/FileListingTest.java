package com.JalnoVo.Parole.files.share;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileListingTest {

    @Test
    public void listsTheVaultFilesOfTheAppFolder() throws Exception {
        File dir = Files.createTempDirectory("share").toFile();
        new File(dir, "a" + AppConfig.EXTENSION).createNewFile();
        new File(dir, "notes.txt").createNewFile();
        new File(dir, "sub" + AppConfig.EXTENSION).mkdir();

        FileListing.ShareRequest req = new FileListing.ShareRequest();
        req.appDir.set(dir.getPath());
        FileListing.listFiles(req);
        assertEquals("a" + AppConfig.EXTENSION + "/", req.appFiles.get());

        // A folder that does not exist leaves the listing as it was.
        req.appDir.set(new File(dir, "missing").getPath());
        FileListing.listFiles(req);
        assertEquals("a" + AppConfig.EXTENSION + "/", req.appFiles.get());
    }
}
