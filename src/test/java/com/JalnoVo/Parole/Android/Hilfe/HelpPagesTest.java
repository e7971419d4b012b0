package com.JalnoVo.Parole.Android.Hilfe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.JalnoVo.Android.Widget.IdRes;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.Attach.AttachScreens;
import com.JalnoVo.Video.R;

/**
 * The help of a screen: ActivityHelp loads the page for the calling screen from the app's local
 * web server; its index (helpindex.asp, made by HelpIndexPage) lists the help pages of the screens,
 * and HelpSelectDialog picks the help of another screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpPagesTest {

    private static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void helpPageAndIndexAreServedLocally() throws Exception {
        ParoleActivity caller = AttachScreens.caller();
        caller.showHelp();
        ActivityHelp help = Robolectric.buildActivity(ActivityHelp.class, AttachScreens.started(caller)).setup().get();
        final WebView web = help.findViewById(R.id.html);
        AttachScreens.pump(() -> shadowOf(web).getLastLoadedUrl() != null);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.endsWith("/res/raw/help_safe.html"));
        assertTrue(fetch(page).toLowerCase().contains("<html"));

        assertTrue(shadowOf(help).clickMenuItem(R.id.menuItem_helpIndex));
        String index = shadowOf(web).getLastLoadedUrl();
        assertTrue(index, index.endsWith("/res/raw/helpindex.asp?A=ActivityVideoList"));
        String list = fetch(index);
        assertTrue(list, list.contains("<h2>ActivityAttach</h2>"));
        assertTrue(list, list.contains("<a href=\"help_attach.html\">"));
        assertTrue(list, list.contains("<a href=\"help_safe.html\">"));

        assertTrue(shadowOf(help).clickMenuItem(R.id.menuItem_helpSelect));
        AttachScreens.pump(() -> ShadowDialog.getLatestDialog() instanceof HelpSelectDialog);
        HelpSelectDialog select = (HelpSelectDialog) ShadowDialog.getLatestDialog();
        Spinner screens = select.findViewById(R.id.aqi_activity);
        screens.setSelection(select.activityNames.indexOf("ActivityAttach"));
        shadowOf(Looper.getMainLooper()).idle();
        select.findViewById(R.id.ah_go).performClick();
        AttachScreens.pump(() -> shadowOf(web).getLastLoadedUrl().endsWith("/res/raw/help_attach.html"));
    }

    /** The quick info of a screen (a block of quickinfo.xml) is served as its text. */
    @Test
    public void quickInfoIsServedAsItsText() throws Exception {
        ParoleActivity caller = AttachScreens.caller();
        caller.showHelp();
        ActivityHelp help = Robolectric.buildActivity(ActivityHelp.class, AttachScreens.started(caller)).setup().get();
        final WebView web = help.findViewById(R.id.html);
        AttachScreens.pump(() -> shadowOf(web).getLastLoadedUrl() != null);
        String info = fetch(shadowOf(web).getLastLoadedUrl().replace("help_safe.html", "quickinfo_body.asp?b=safe"));
        assertTrue(info, info.contains("<div>The video safe keeps each video in a locked vault file.</div>"));
    }

    /** The screen's menu, as the menu key drops it down, offers Help; tapped, it opens the help. */
    @Test
    public void menuOffersHelp() {
        ParoleActivity caller = AttachScreens.caller();
        caller.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup lines = ShadowDialog.getLatestDialog().findViewById(IdRes.tbd_main);
        TextView help = null;
        for (int i = 0; i < lines.getChildCount(); i++) {
            TextView label = lines.getChildAt(i).findViewById(IdRes.tbl_label);
            if ("Help".contentEquals(label.getText()))
                help = label;
        }
        assertTrue("Help in the menu", help != null && help.isEnabled());
        help.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityHelp.class.getName(), AttachScreens.started(caller).getComponent().getClassName());
    }
}
