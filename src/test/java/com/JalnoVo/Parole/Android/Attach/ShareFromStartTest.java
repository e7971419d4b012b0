package com.JalnoVo.Parole.Android.Attach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

import com.JalnoVo.Android.Widget.CheckButton;
import com.JalnoVo.Android.Widget.GeheimEingabe;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.FromStart;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.Android.File.ActivityChangeFile;
import com.JalnoVo.Parole.Android.Safe.ActivityVideoList;
import com.JalnoVo.Parole.Android.Unlock.ActivityB38Create;
import com.JalnoVo.Video.R;

/**
 * Sharing into the vault from the start: a shared text and then a shared file each make one new
 * entry after the quick entry (slot 14), titled with the text or the file, and nothing else; a
 * blank text is nothing to share and the screen closes; a web link goes to the attachment browser.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareFromStartTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void eachShareMakesOneEntry() throws Exception {
        FromStart.setUp();
        Knoten quick = BaumHandler.instance.document.getSlot(14);
        Knoten top = quick.getParent();
        int before = top.getChildren().size();

        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Treffpunkt Bahnhof 18 Uhr");
        ActivityQuickAttach shareText = Robolectric.buildActivity(ActivityQuickAttach.class, text).setup().get();
        shareText.findViewById(R.id.aqa_btnText).performClick();
        assertTrue(shareText.isFinishing());
        assertEquals(before + 1, top.getChildren().size());
        Knoten entry = top.getChildren().get(top.indexOf(quick) + 1);
        assertEquals("Treffpunkt Bahnhof 18 Uhr", entry.getTitle());

        File file = tmp.newFile("plan.txt");
        byte[] bytes = "Gleis 4".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), bytes);
        Intent stream = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        ActivityQuickAttach shareFile = Robolectric.buildActivity(ActivityQuickAttach.class, stream).setup().get();
        shareFile.findViewById(R.id.aqa_btnAttach).performClick();
        AttachScreens.pump(shareFile::isFinishing);
        assertEquals(before + 2, top.getChildren().size());
        Knoten attached = top.getChildren().get(top.indexOf(quick) + 1);
        assertEquals(Uri.fromFile(file).toString(), attached.getTitle());
        assertEquals(0, attached.getChildren().size());
        assertArrayEquals(bytes, AttachScreens.bytesOf(attached.getAttachments().get(0)));
        assertEquals(1, attached.getAttachments().size());
        assertEquals(0, quick.getAttachments().size());

        Intent blank = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "   ");
        assertTrue(Robolectric.buildActivity(ActivityQuickAttach.class, blank).setup().get().isFinishing());
        assertEquals(before + 2, top.getChildren().size());

        // a web link opened with the app goes to the attachment browser
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example.org/offer"));
        ActivityQuickAttach link = Robolectric.buildActivity(ActivityQuickAttach.class, view).setup().get();
        link.findViewById(R.id.aqa_btnBrowse).performClick();
        Intent browser = StartVault.next(link);
        assertEquals(ActivityAttachBrowser.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://shop.example.org/offer", browser.getDataString());
    }

    /**
     * Five files: a shared text offers three of them and "more", the open file ticked; a file
     * chosen through "more" in Change file is ticked, and only it; so is a file button tapped.
     */
    @Test
    public void oneFileIsTickedAtATime() throws Exception {
        ActivityVideoList list = FromStart.setUp();
        for (String name : new String[] { "Ember List", "Tide Table", "Fern Notes", "Moss Log" })
            list = FromStart.secondFile(list, -1, name, "Share-2026", false);
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Buy rope");
        ActivityQuickAttach share = Robolectric.buildActivity(ActivityQuickAttach.class, text).setup().get();
        ViewGroup buttons = share.findViewById(R.id.aqa_fileButtonPanel);
        assertEquals("Moss Log ✓;Master;Ember List;;", ticks(buttons));
        buttons.getChildAt(3).performClick();   // "more"
        Intent more = StartVault.next(share);
        assertEquals(ActivityChangeFile.class.getName(), more.getComponent().getClassName());
        ActivityChangeFile change = Robolectric.buildActivity(ActivityChangeFile.class, more).setup().get();
        LazyListView files = change.findViewById(R.id.tpr_list);
        assertTrue("the file's folder line has a height", ((View) files.getItems().getViewAt(2)).findViewById(R.id.fl_path).getHeight() > 0);
        ((View) files.getItems().getViewAt(2)).findViewById(R.id.fl_name).performClick();   // Tide Table
        shadowOf(share).receiveResult(more, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        assertEquals("Moss Log;Master;Ember List;Tide Table ✓;", ticks(buttons));
        buttons.getChildAt(1).performClick();
        assertEquals("Moss Log;Master ✓;Ember List;Tide Table;", ticks(buttons));
    }

    /**
     * A file made through the hub, not open: a shared text ticked into it asks for its password on
     * the unlock screen; typed there, the text is in that file's tree.
     */
    @Test
    public void textSharedIntoALockedFileArrivesAfterItsPassword() throws Exception {
        ActivityVideoList list = FromStart.secondFile(FromStart.setUp(), -1, "Cove Book", "Cove-2026", false);
        FromStart.secondFile(list, -1, "Tide Table", "Tide-2026", false);
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Fuel dock opens 6 am");
        ActivityController<ActivityQuickAttach> controller = Robolectric.buildActivity(ActivityQuickAttach.class, text).setup();
        ActivityQuickAttach share = controller.get();
        ViewGroup buttons = share.findViewById(R.id.aqa_fileButtonPanel);
        assertEquals("Tide Table ✓;Master;Cove Book;", ticks(buttons));
        buttons.getChildAt(2).performClick();
        share.findViewById(R.id.aqa_btnText).performClick();
        controller.pause();
        Intent asked = StartVault.next(share);
        ActivityB38Create unlock = Robolectric.buildActivity(ActivityB38Create.class, asked).setup().get();
        ((GeheimEingabe) unlock.getFragmentManager().findFragmentById(R.id.b38d_parole)).getPasswordField().setText("Cove-2026");
        unlock.findViewById(R.id.b38d_btnUnlock).performClick();
        FromStart.idle();
        shadowOf(share).receiveResult(asked, shadowOf(unlock).getResultCode(), shadowOf(unlock).getResultIntent());
        controller.resume();
        AttachScreens.pump(share::isFinishing);
        assertTrue(BaumHandler.instance.currentPath.endsWith("Cove Book.vault"));
        Knoten quick = BaumHandler.instance.document.getSlot(14);
        Knoten top = quick.getParent();
        assertEquals("Fuel dock opens 6 am", top.getChildren().get(top.indexOf(quick) + 1).getTitle());
    }

    private static String ticks(ViewGroup buttons) {
        String shown = "";
        for (int i = 0; i < buttons.getChildCount(); i++) {
            CheckButton button = (CheckButton) buttons.getChildAt(i);
            shown += button.getText() + (button.isChecked() ? " ✓;" : ";");
        }
        return shown;
    }
}
