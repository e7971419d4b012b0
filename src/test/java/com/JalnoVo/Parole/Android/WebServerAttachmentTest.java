package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.JalnoVo.Parole.AttachmentInfo;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Placement;
import com.JalnoVo.Parole.ShellVault;
import com.JalnoVo.Parole.SyncVault;

/** The app's local HTTP server serves a note's attachment under the key it registers, with its MIME type. */
@RunWith(RobolectricTestRunner.class)
public class WebServerAttachmentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WebServer web;

    @After
    public void stop() {
        if (web != null)
            web.clearEntries();
        ShellVault.close();
    }

    @Test
    public void registeredAttachmentIsServedWithItsType() throws Exception {
        SyncVault vault = ShellVault.open(tmp.getRoot(), "web");
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4, 5 };
        Knoten.Attachment attachment = new Knoten(vault.getRoot(), Placement.Hinten)
                .attachBytes(new AttachmentInfo("image/png", png.length, null), png);
        web = new WebServer(RuntimeEnvironment.getApplication());
        String key = web.registerAttachment(attachment);
        assertNotNull(key);
        assertTrue(key, key.endsWith(".png"));
        assertEquals("the same attachment keeps its key", key, web.registerAttachment(attachment));

        HttpURLConnection get = (HttpURLConnection) new URL(web.resolveUrl(key)).openConnection();
        assertEquals(200, get.getResponseCode());
        assertTrue(get.getContentType(), get.getContentType().startsWith("image/png"));
        try (InputStream in = get.getInputStream()) {
            assertArrayEquals(png, in.readAllBytes());
        }

        web.removeEntry(key);
        HttpURLConnection gone = (HttpURLConnection) new URL(web.resolveUrl(key)).openConnection();
        assertEquals(404, gone.getResponseCode());
    }
}
