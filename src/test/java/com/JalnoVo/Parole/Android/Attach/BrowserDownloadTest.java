package com.JalnoVo.Parole.Android.Attach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.MiniWeb.WebServer;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Video.R;

/**
 * The download button of ActivityAttach opens the browser for the node; a URL typed into its
 * field is loaded, and "attach" downloads it from the (local) server into a new node under it;
 * "save URL" keeps the URL in a new card's field.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserDownloadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void typedUrlIsDownloadedIntoTheNode() throws Exception {
        File site = tmp.newFolder("site");
        byte[] bytes = "Invoice 7: 12 EUR".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(site, "invoice.txt").toPath(), bytes);
        WebServer server = AttachScreens.serve(site);
        try {
            Knoten node = AttachScreens.openNode(tmp.getRoot(), "Bills");
            ActivityAttach attach = AttachScreens.call(AttachScreens.caller(), ActivityAttach.class, node, null, null);
            ParoleSettings.instance.mode.setValue(1);
            attach.findViewById(R.id.aa_download).performClick();
            Intent toBrowser = AttachScreens.started(attach);
            final ActivityAttachBrowser browser = Robolectric.buildActivity(ActivityAttachBrowser.class, toBrowser).setup().get();
            EditText url = browser.getActiveTitleBar().getSipInput();
            String address = server.getConfig().getBaseUrl() + "/invoice.txt";
            url.setText(address);
            url.onEditorAction(EditorInfo.IME_ACTION_GO);
            WebView web = browser.findViewById(R.id.aab_browser);
            assertEquals(address, shadowOf(web).getLastLoadedUrl());
            shadowOf(web).getWebViewClient().onPageStarted(web, address, null);
            assertTrue(shadowOf(browser).clickMenuItem(R.id.menuItem_attach));
            AttachScreens.pump(() -> node.getChildren().size() == 1 && node.getChildren().get(0).getAttachments().size() == 1);
            Knoten.Attachment got = node.getChildren().get(0).getAttachments().get(0);
            assertEquals("text/plain", got.getInfo().getMimeType());
            assertArrayEquals(bytes, AttachScreens.bytesOf(got));
            assertTrue(shadowOf(browser).clickMenuItem(R.id.menuItem_saveUrl));
            assertEquals(address, node.getChildren().get(1).getTagList().get(0).getName());
        } finally {
            server.stop();
        }
    }
}
