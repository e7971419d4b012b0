package com.JalnoVo.Parole.Android.Attach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import android.content.Intent;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Video.R;

/**
 * Sharing into the vault: a file sent with ACTION_SEND is attached, after a tap on attach, to a
 * copy of the quick entry (slot 14) titled with the shared item; a shared text becomes such a copy;
 * a web link opened with the app (VIEW) goes to the attachment browser.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickAttachShareTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sharedFileIsAttachedToACopyOfTheQuickEntry() throws Exception {
        AttachScreens.caller();
        AttachScreens.openNode(tmp.getRoot(), "Other");
        SyncVault vault = BaumHandler.instance.document;
        File file = tmp.newFile("shared.txt");
        Files.write(file.toPath(), "shared words".getBytes(StandardCharsets.UTF_8));
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        final ActivityQuickAttach quick = Robolectric.buildActivity(ActivityQuickAttach.class, send).setup().get();
        assertFalse(quick.isFinishing());
        quick.findViewById(R.id.aqa_btnAttach).performClick();
        AttachScreens.pump(quick::isFinishing);

        Knoten quickEntry = vault.getSlot(14);
        assertEquals(0, quickEntry.getAttachments().size());
        Knoten copy = quickEntry.getParent().getChildren().get(quickEntry.getParent().indexOf(quickEntry) + 1);
        assertEquals(Uri.fromFile(file).toString(), copy.getTitle());
        assertEquals(1, copy.getAttachments().size());
        assertEquals("text/plain", copy.getAttachments().get(0).getInfo().getMimeType());
    }

    @Test
    public void sharedTextBecomesAnEntryAndALinkOpensTheBrowser() throws Exception {
        AttachScreens.caller();
        AttachScreens.openNode(tmp.getRoot(), "Other");
        SyncVault vault = BaumHandler.instance.document;
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Buy milk");
        ActivityQuickAttach text = Robolectric.buildActivity(ActivityQuickAttach.class, send).setup().get();
        assertTrue(text.findViewById(R.id.aqa_btnText).isShown());
        text.findViewById(R.id.aqa_btnText).performClick();
        assertTrue(text.isFinishing());
        Knoten quickEntry = vault.getSlot(14);
        assertEquals("Buy milk", quickEntry.getParent().getChildren().get(quickEntry.getParent().indexOf(quickEntry) + 1).getTitle());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example.org/offer"));
        ActivityQuickAttach link = Robolectric.buildActivity(ActivityQuickAttach.class, view).setup().get();
        assertFalse(link.findViewById(R.id.aqa_btnText).isShown());
        link.findViewById(R.id.aqa_btnBrowse).performClick();
        Intent browser = AttachScreens.started(link);
        assertEquals(ActivityAttachBrowser.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://shop.example.org/offer", browser.getDataString());
    }
}
