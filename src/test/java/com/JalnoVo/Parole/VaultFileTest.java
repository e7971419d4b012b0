package com.JalnoVo.Parole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.hydrate.BlockFileStore;

/**
 * A vault file: ParoleMessage on a block file with a SyncVault as its root, closed and opened
 * again; its password is set, locked, unlocked, refused when wrong, and changed.
 */
@RunWith(RobolectricTestRunner.class)
public class VaultFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void vaultIsCreatedClosedAndReopened() throws Exception {
        String path = new File(tmp.getRoot(), "vault.bin").getPath();
        ParoleMessage file = new ParoleMessage(BlockFileStore.openFile(path));
        SyncVault vault = ParoleMessage.entityFromMessage(file);
        assertNotNull(vault);
        UUID id = vault.getId();
        Knoten card = new CardFactory(vault).create();
        assertTrue(card.getTagList().addNamed("url", "https://example.org/") != null && card.getTagList().commit());
        file.flush();
        file.unloadAll();

        ParoleMessage again = new ParoleMessage(BlockFileStore.openFile(path));
        SyncVault reopened = ParoleMessage.entityFromMessage(again);
        assertNotNull(reopened);
        assertEquals(id, reopened.getId());
        assertEquals("https://example.org/", reopened.getSlot(14).getChildren().get(0).getTagList().get(0).getName());
    }

    private SyncVault reopen(String path, ParoleMessage file) throws Exception {
        file.flush();
        file.unloadAll();
        return ParoleMessage.entityFromMessage(new ParoleMessage(BlockFileStore.openFile(path)));
    }

    @Test
    public void passwordIsSetLockedUnlockedRefusedAndChanged() throws Exception {
        String path = new File(tmp.getRoot(), "locked.bin").getPath();
        ParoleMessage file = new ParoleMessage(BlockFileStore.openFile(path));
        SyncVault vault = ParoleMessage.entityFromMessage(file);
        assertFalse(vault.setPassword("abc"));
        assertTrue(vault.setPassword("abcd"));
        assertTrue(vault.hasPassword());

        vault = reopen(path, file);
        assertFalse(vault.isUnlocked());
        assertNull(vault.unlockWithPassword("abce", 0));
        assertFalse(vault.isUnlocked());
        assertNotNull(vault.unlockWithPassword("abcd", 0));
        assertTrue(vault.isUnlocked());

        assertTrue(vault.setPassword("other pass"));
        vault = reopen(path, (ParoleMessage) vault.getDomain());
        assertNull(vault.unlockWithPassword("abcd", 0));
        assertNotNull(vault.unlockWithPassword("other pass", 0));
        assertTrue(vault.isUnlocked());
    }
}
