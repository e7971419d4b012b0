package com.JalnoVo.Parole.Android.Mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.JalnoVo.Parole.CardField;
import com.JalnoVo.Parole.FieldListNode;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.TagList;
import com.JalnoVo.Video.R;

/** The fields of a card: a field added in the field dialog is written to the card's tag list when the screen is left. */
@RunWith(RobolectricTestRunner.class)
public class ActivityFelderListTest {

    @After
    public void close() {
        MailVault.close();
    }

    @Test
    public void addedFieldIsSavedToTheCard() throws Exception {
        FieldListNode card = card();
        ActivityController<ActivityFelderList> screen = MailVault.start(ActivityFelderList.class, card);

        assertTrue(shadowOf(screen.get()).clickMenuItem(R.id.menuItem_add));
        MailVault.waitFor("field dialog", () -> ShadowDialog.getLatestDialog() instanceof EditFieldDialog);
        EditFieldDialog dialog = (EditFieldDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.afd_label)).setText("Phone");
        ((EditText) dialog.findViewById(R.id.afd_content)).setText("555 1234");
        dialog.findViewById(R.id.afd_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the field's content line has a height", screen.get().findViewById(R.id.fz_content).getHeight() > 0);
        screen.pause();

        TagList tags = card.getTagList();
        assertEquals(2, tags.size());
        assertEquals("555 1234", tags.get(1).getName());
    }

    /** The note edited (its text and a hint) keeps its name and hint: the screen opened again shows both. */
    @Test
    public void editDialogOfAFieldHasTheEditTitle() throws Exception {
        FieldListNode card = card();
        ActivityController<ActivityFelderList> screen = MailVault.start(ActivityFelderList.class, card);

        EditFieldDialog dialog = edit(screen);
        assertEquals("Edit the field", shadowOf(dialog).getTitle().toString());
        ((EditText) dialog.findViewById(R.id.afd_hint)).setText("at home");
        ((EditText) dialog.findViewById(R.id.afd_content)).setText("hi");
        dialog.findViewById(R.id.afd_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause();

        dialog = edit(MailVault.start(ActivityFelderList.class, card));
        assertEquals("note", ((EditText) dialog.findViewById(R.id.afd_label)).getText().toString());
        assertEquals("at home", ((EditText) dialog.findViewById(R.id.afd_hint)).getText().toString());
        assertEquals("hi", card.getTagList().get(0).getName());
    }

    /** The first field's edit button tapped: its dialog. */
    private static EditFieldDialog edit(ActivityController<ActivityFelderList> screen) throws InterruptedException {
        screen.get().findViewById(R.id.fz_edit).performClick();
        MailVault.waitFor("field dialog", () -> ShadowDialog.getLatestDialog() instanceof EditFieldDialog && ShadowDialog.getLatestDialog().isShowing());
        return (EditFieldDialog) ShadowDialog.getLatestDialog();
    }

    /** A published card with a note "hello", the vault's current node. */
    private static FieldListNode card() throws Exception {
        SyncVault vault = MailVault.open("felder", "Bob <bob@example.net>");
        vault.operations.setPublished(true);
        FieldListNode card = new FieldListNode(vault.getRoot());
        card.getTagList().addEntry(new CardField("note"), "hello");
        vault.setCurrent(card);
        return card;
    }
}
