package com.JalnoVo.Parole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.hydrate.BlockFileStore;
import app.hydrate.StringCodecs;
import com.JalnoVo.Parole.crypto.CipherHalf;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A contact's credential: its address, custom fields, tags and a share request. */
@RunWith(RobolectricTestRunner.class)
public class CredentialFieldsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SyncVault vault;
    private Knoten book;
    private Credential ann;

    @Before
    public void setUp() throws Exception {
        ParoleMessage domain = new ParoleMessage(BlockFileStore.openFile(new File(tmp.getRoot(), "v.db").getPath()));
        vault = ParoleMessage.entityFromMessage(domain);
        book = new Knoten(vault.getRoot(), Placement.Hinten);
        ann = new Credential(book, "Ann Lee <ann@example.org>", true);
    }

    @Test
    public void addressAndTagsMatch() {
        assertEquals("Ann Lee <ann@example.org>", ann.getSharedLabel());
        assertTrue(ann.isFlaggedShared());
        ann.addTag("ANN@example.org");
        assertTrue(ann.hasTag("ANN@example.org", true));
        assertFalse(ann.hasTag("ann@example.org", true));
        assertTrue(ann.hasTag("Ann <ann@example.org>", false));
        assertFalse(ann.hasTag("bob@example.org", false));
        ann.removeTag("ANN@example.org");
        assertFalse(ann.hasTag("ANN@example.org", true));
    }

    @Test
    public void customFieldsAreSetUpdatedAndCleared() {
        assertTrue(ann.setCustomField("phone", "123"));
        assertTrue(ann.setCustomField("room", "4"));
        assertTrue(ann.setCustomField("phone", "456"));
        assertEquals("456", ann.findCustomFieldValue("phone"));
        assertEquals("4", ann.findCustomFieldValue("room"));
        assertTrue(ann.setCustomField("phone", null));
        assertNull(ann.findCustomFieldValue("phone"));
        assertFalse(ann.setCustomField("fax", null));
    }

    @Test
    public void shareRequestKeepsTheUserName() throws Exception {
        // The vault's own keys, as a replication binds them when the account is set up.
        EncryptedPayload keys = new EncryptedPayload(vault.getDomain(), CipherHalf.create(1), true);
        vault.bindRefs(keys.ref(), new EncryptedBlob(keys).ref());
        assertTrue(ann.requestShare("ann"));
        assertEquals("ann", ann.getPasswordText());
        ann.setFlagged(false);
        assertFalse(ann.requestShare("ann"));
        assertNull(ann.getPasswordText());
    }

    @Test
    public void onlyTheOwnerKeepsPgpKeyEntries() throws Exception {
        Credential me = new Credential(book, "me@example.org", false);
        vault.operations.setCredential(me);
        PgpPrivateKey key = new PgpPrivateKey(vault.getDomain(), "me@example.org",
                new StringCodecs<String>(me.getKeyRecord(), "secret"));
        assertFalse(ann.addSecretEntrySource(key.ref()));
        assertTrue(me.addSecretEntrySource(key.ref()));
        assertEquals("secret", me.getSecretText(new Address("Me <ME@example.org>")));
        assertNull(me.getSecretText(new Address("ann@example.org")));
    }
}
