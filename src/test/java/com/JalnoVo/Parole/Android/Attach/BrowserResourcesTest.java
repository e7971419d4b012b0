package com.JalnoVo.Parole.Android.Attach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.JalnoVo.Android.Widget.AutoSizeText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.MiniWeb.WebServer;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Video.R;

/**
 * The browser's resources of a page: ActivitySelectUrl lists what the page loaded, probes each
 * URL's type and size on the server, and "get" hands one back to the browser, which downloads it
 * into the node. A browser called to deliver a URL (deliverUrl) returns the page's URL instead.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserResourcesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** The browser as the app's Navigator starts it for node, showing the page at url. */
    private ActivityAttachBrowser browse(ParoleActivity caller, Knoten node, ActivityAttachBrowser.BrowserArgs args, String url) {
        ActivityAttachBrowser browser = AttachScreens.call(caller, ActivityAttachBrowser.class, node, args, null);
        WebView web = browser.findViewById(R.id.aab_browser);
        web.loadUrl(url);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        return browser;
    }

    @Test
    public void probedResourceIsDownloadedIntoTheNode() throws Exception {
        File site = tmp.newFolder("site");
        Files.write(new File(site, "page.html").toPath(), "<html><body>x</body></html>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(site, "notes.txt").toPath(), "twelve bytes".getBytes(StandardCharsets.UTF_8));
        WebServer server = AttachScreens.serve(site);
        try {
            Knoten node = AttachScreens.openNode(tmp.getRoot(), "Site");
            ParoleSettings.instance.mode.setValue(1);
            ActivityAttachBrowser.BrowserArgs args = new ActivityAttachBrowser.BrowserArgs();
            args.createSub.set(false);
            String base = server.getConfig().getBaseUrl();
            ActivityAttachBrowser browser = browse(AttachScreens.caller(), node, args, base + "/page.html");
            WebView web = browser.findViewById(R.id.aab_browser);
            WebViewClient client = shadowOf(web).getWebViewClient();
            client.onLoadResource(web, base + "/notes.txt");

            assertTrue(shadowOf(browser).clickMenuItem(R.id.menuItem_resources));
            Intent toSelect = AttachScreens.started(browser);
            final ActivitySelectUrl select = Robolectric.buildActivity(ActivitySelectUrl.class, toSelect).setup().get();
            layout(select);
            final AutoSizeText info = select.findViewById(R.id.asuz_info);
            AttachScreens.pump(() -> info.getText().toString().contains("text/plain"));
            assertTrue("the type line has a height", info.getHeight() > 0);
            select.findViewById(R.id.asuz_get).performClick();
            assertTrue(select.isFinishing());
            assertEquals(1, shadowOf(select).getResultCode());

            shadowOf(browser).receiveResult(toSelect, 1, shadowOf(select).getResultIntent());
            AttachScreens.pump(() -> node.getAttachments().size() == 1);
            assertEquals("text/plain", node.getAttachments().get(0).getInfo().getMimeType());
        } finally {
            server.stop();
        }
    }

    @Test
    public void browserCalledForAUrlDeliversIt() throws Exception {
        Knoten node = AttachScreens.openNode(tmp.getRoot(), "Login");
        ActivityAttachBrowser.BrowserArgs args = new ActivityAttachBrowser.BrowserArgs();
        args.deliverUrl.set(true);
        ActivityAttachBrowser browser = browse(AttachScreens.caller(), node, args, "https://mail.example.org/login");
        assertTrue(shadowOf(browser).clickMenuItem(R.id.menuItem_attach));
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertEquals("https://mail.example.org/login", shadowOf(browser).getResultIntent().getDataString());
        assertEquals(0, node.getAttachments().size());
    }
}
