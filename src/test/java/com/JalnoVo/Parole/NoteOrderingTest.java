package com.JalnoVo.Parole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import app.hydrate.BlockFileStore;
import app.hydrate.Timestamp;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Notes of the current list: selected in order, reordered, and found by their reminder flag. */
@RunWith(RobolectricTestRunner.class)
public class NoteOrderingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void notesAreSelectedReorderedAndFoundByReminder() throws Exception {
        ParoleMessage domain = new ParoleMessage(BlockFileStore.openFile(new File(tmp.getRoot(), "v.db").getPath()));
        SyncVault vault = ParoleMessage.entityFromMessage(domain);
        VaultItem list = vault.getCurrentList();
        Note first = new Note(domain);
        Note second = new Note(domain);
        Note elsewhere = new Note(domain);
        // A note received into a list carries its list, as the replication stores it.
        first.parent = list.ref();
        second.parent = list.ref();

        vault.addToSelection(first, false);
        vault.addToSelection(second, false);
        vault.addToSelection(elsewhere, false);
        vault.addToSelection(first, false);
        assertEquals(Arrays.asList(first, second), vault.getSelection());

        vault.getNoteOrdering().reorder(list, Arrays.asList(second, first));
        assertSame(second, vault.getSelection().get(0));
        assertNull(vault.findSelectedNote());

        Note.Reminder reminder = new Note.Reminder();
        reminder.flags = 2;
        first.schedule = reminder;
        assertSame(first, vault.findSelectedNote());
    }

    @Test
    public void aReminderIsOverdueOnlyOnceItsDayHasPassed() throws Exception {
        Note note = new Note(new ParoleMessage(BlockFileStore.openFile(new File(tmp.getRoot(), "r.db").getPath())));
        Note.Reminder reminder = new Note.Reminder();
        reminder.enabled = true;
        reminder.interval = 1;
        note.schedule = reminder;
        reminder.baseDate = Timestamp.fromMillis(Timestamp.nowMillis() + 2 * 86400000L);
        assertFalse(note.hasOverdueReminder());
        reminder.baseDate = Timestamp.fromMillis(Timestamp.nowMillis() - 2 * 86400000L);
        assertEquals(2, reminder.getElapsedDays());
        assertTrue(note.hasOverdueReminder());
    }
}
