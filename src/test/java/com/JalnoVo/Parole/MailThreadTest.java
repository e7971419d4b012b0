package com.JalnoVo.Parole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.hydrate.BlockFileStore;
import app.hydrate.ObjectDomain;
import app.hydrate.StringCodecs;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A mail thread: each recipient gets a message (ReportChannel), kept in the order added. */
@RunWith(RobolectricTestRunner.class)
public class MailThreadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void messagesStayInOrderAndAreRemovedByRecipient() throws Exception {
        ParoleMessage domain = new ParoleMessage(BlockFileStore.openFile(new File(tmp.getRoot(), "v.db").getPath()));
        SyncVault vault = ParoleMessage.entityFromMessage(domain);
        Knoten book = new Knoten(vault.getRoot(), Placement.Hinten);
        Credential ann = new Credential(book, "Ann <ann@example.org>", true);
        Credential bob = new Credential(book, "bob@example.org", true);
        Credential cid = new Credential(book, "cid@example.org", true);

        MailConversation thread = new MailConversation(vault.getRoot());
        assertTrue(thread.addKey(ann));
        assertTrue(thread.addKey(bob));
        assertTrue(thread.addKey(cid));
        assertFalse("a recipient is held once", thread.addKey(bob));

        ReportChannel[] messages = thread.getMessageArray();
        assertEquals(3, messages.length);
        assertSame(ann, ObjectDomain.resolve(messages[0].getMainLink()));
        assertSame(cid, ObjectDomain.resolve(messages[2].getMainLink()));
        assertSame(messages[1], thread.reportFor(bob));

        assertTrue(thread.removeByKey(bob));
        assertNull(thread.reportFor(bob));
        messages = thread.getMessageArray();
        assertEquals(2, messages.length);
        assertSame(cid, ObjectDomain.resolve(messages[1].getMainLink()));
    }

    @Test
    public void framesOfATempStoreMoveToThePendingStoreFromAnotherThreadToo() throws Exception {
        ParoleMessage domain = new ParoleMessage(BlockFileStore.openFile(new File(tmp.getRoot(), "v.db").getPath()));
        SyncVault vault = ParoleMessage.entityFromMessage(domain);
        TagContainer first = new TagContainer(vault.getRoot());
        first.getFieldListRef().accepts(new TempStore(vault.getDomain()));
        first.prepareFrames();
        assertTrue(StringCodecs.isEmpty(first.getFieldListRef()));

        TagContainer second = new TagContainer(vault.getRoot());
        second.getFieldListRef().accepts(new TempStore(vault.getDomain()));
        Thread mover = new Thread(second::prepareFrames);
        mover.setDaemon(true);
        mover.start();
        mover.join(2000);
        assertFalse("the first move is over", mover.isAlive());
        assertTrue(StringCodecs.isEmpty(second.getFieldListRef()));
    }
}
