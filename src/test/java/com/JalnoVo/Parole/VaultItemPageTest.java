package com.JalnoVo.Parole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.hydrate.BlockFileStore;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A vault page: its shown name from name and alias, its state moves and its flag bits. */
@RunWith(RobolectricTestRunner.class)
public class VaultItemPageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void nameStateAndFlags() throws Exception {
        ParoleMessage domain = new ParoleMessage(BlockFileStore.openFile(new File(tmp.getRoot(), "v.db").getPath()));
        VaultItem page = new VaultItem(domain, true);
        assertTrue(page.isDraft());
        page.setName("Work");
        assertEquals("Work", page.getDisplayName());
        page.setAlias("w");
        assertEquals("Work (w)", page.getDisplayName());

        assertFalse(page.isActive());
        page.promote();
        assertTrue(page.isDeleted());
        assertTrue(page.isActive());
        page.demote();
        assertFalse(page.isDeleted());

        page.setPinned(true);
        assertTrue(page.isPinned());
        assertTrue(page.isDraft());
        page.seal();
        assertTrue(page.isSealed());
        assertFalse(page.isDraft());
        assertTrue(page.isPinned());
    }
}
