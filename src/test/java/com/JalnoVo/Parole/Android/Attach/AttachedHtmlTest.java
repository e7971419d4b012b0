package com.JalnoVo.Parole.Android.Attach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.hydrate.Timestamp;

import com.JalnoVo.Parole.AttachmentInfo;
import com.JalnoVo.Parole.FileInfo;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Video.R;

/**
 * A saved HTML page shown by ActivityShowAnhang loads under its own URL, served from the vault like
 * what it loads from its node's other attachments; other links open in
 * the attachment browser, and with links off other resources are blocked.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachedHtmlTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Knoten.Attachment attach(Knoten node, String mime, String url, byte[] data) {
        return node.attachBytes(new AttachmentInfo(mime, data.length, null, null, 0, new FileInfo(url, null, Timestamp.now())), data);
    }

    @Test
    public void pageIsShownWithItsSiblingsAndLinksLeaveIt() throws Exception {
        Knoten node = AttachScreens.openNode(tmp.getRoot(), "Saved page");
        String page = "<html><body><img src=\"logo.png\"><a href=\"http://other.example/\">on</a></body></html>";
        Knoten.Attachment html = attach(node, "text/html", "http://site.example/page.html", page.getBytes(StandardCharsets.UTF_8));
        byte[] logo = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
        attach(node, "image/png", "http://site.example/logo.png", logo);

        ParoleActivity caller = AttachScreens.caller();
        ActivityShowAnhang shown = AttachScreens.call(caller, ActivityShowAnhang.class, new AttachedPair(node, html), null, null);
        final AttachedHtmlView view = shown.findViewById(R.id.asa_html);
        AttachScreens.pump(() -> shadowOf(view).getLastLoadedUrl() != null);
        assertEquals("http://site.example/page.html", shadowOf(view).getLastLoadedUrl());

        WebViewClient client = shadowOf(view).getWebViewClient();
        WebResourceResponse text = client.shouldInterceptRequest(view, "http://site.example/page.html");
        assertEquals("text/html", text.getMimeType());
        assertEquals(page, new String(AttachScreens.readAll(text.getData()), StandardCharsets.UTF_8));
        WebResourceResponse served = client.shouldInterceptRequest(view, "http://site.example/logo.png");
        assertEquals("image/png", served.getMimeType());
        assertArrayEquals(logo, AttachScreens.readAll(served.getData()));
        assertNull("links on: other resources load", client.shouldInterceptRequest(view, "http://other.example/ad.png"));

        assertTrue(client.shouldOverrideUrlLoading(view, "http://other.example/"));
        Intent browser = AttachScreens.started(shown);
        assertEquals(ActivityAttachBrowser.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://other.example/", browser.getDataString());

        view.setLoadLinks(false);
        assertFalse(view.isLinkBlocked());
        assertEquals(0, AttachScreens.readAll(client.shouldInterceptRequest(view, "http://other.example/ad.png").getData()).length);
        assertTrue(view.isLinkBlocked());
    }
}
