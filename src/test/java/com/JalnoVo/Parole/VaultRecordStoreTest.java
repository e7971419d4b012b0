package com.JalnoVo.Parole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.hydrate.BlockFileStore;
import app.hydrate.StringCodecs;
import app.hydrate.Timestamp;

/**
 * Stored tokens of a vault's record store: uses are counted down, a retained outcome spends the
 * record, and records past their time are pruned.
 */
@RunWith(RobolectricTestRunner.class)
public class VaultRecordStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Timestamp inHours(int hours) {
        return Timestamp.fromMillis(System.currentTimeMillis() + hours * 3600_000L);
    }

    @Test
    public void usesAreCountedAndExpiredRecordsPruned() throws Exception {
        Timestamp now = Timestamp.now();
        RecordStore.StoredRecord twice = new RecordStore.StoredRecord((byte) 1, "twice", inHours(1), 2);
        assertTrue(twice.allowsScope(now));
        twice.applyOutcome(new RecordStore.RetentionScope(now, false));
        assertEquals(1, twice.getRemaining());
        assertTrue(twice.allowsScope(now));
        twice.applyOutcome(new RecordStore.RetentionScope(now, false));
        assertFalse(twice.allowsScope(now));

        RecordStore.StoredRecord kept = new RecordStore.StoredRecord((byte) 1, "kept", inHours(1), 3);
        kept.applyOutcome(new RecordStore.RetentionScope(now, true));
        assertEquals(0, kept.getRemaining());

        ParoleMessage file = new ParoleMessage(BlockFileStore.openFile(new File(tmp.getRoot(), "v.bin").getPath()));
        SyncVault vault = ParoleMessage.entityFromMessage(file);
        RecordStore store = vault.getRecordStore();
        RecordStore.RecordBinding live = new RecordStore.RecordBinding(new StringCodecs<>(vault.getToken(),
                new RecordStore.StoredRecord((byte) 1, "live", inHours(1), 1)));
        RecordStore.RecordBinding old = new RecordStore.RecordBinding(new StringCodecs<>(vault.getToken(),
                new RecordStore.StoredRecord((byte) 1, "old", inHours(-1), 1)));
        store.addEntry(live.ref());
        store.addEntry(old.ref());
        assertTrue(store.pruneExpired());
        assertEquals(Arrays.asList(live), new java.util.ArrayList<>(store.entries));
        assertFalse(store.pruneExpired());
    }
}
