package com.JalnoVo.Parole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.hydrate.BlockFileStore;
import syncserver.SyncServer;
import util.core.FileNames;

/**
 * The sync server's stand-in over HTTP on a loopback port: a vault syncs with it both ways through
 * Endpoints, and imports the mail that the server keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File serverFolder;
    private SyncServer server;

    @Before
    public void start() throws Exception {
        serverFolder = tmp.newFolder("server");
        server = SyncServer.start(serverFolder);
    }

    @After
    public void stop() {
        server.stop();
    }

    private static SyncVault open(File file) throws Exception {
        return ParoleMessage.entityFromMessage(new ParoleMessage(BlockFileStore.openFile(file.getPath())));
    }

    /**
     * A vault with its own identity (unless address is null); a published one has its list on the
     * server, which keeps a copy of its file.
     */
    private SyncVault vault(String name, String address, boolean published) throws Exception {
        File file = new File(tmp.getRoot(), name + ".parole");
        SyncVault vault = open(file);
        if (address != null)
            vault.operations.setCredential(new Credential(new CardFactory(vault).getFolder(19), address, false));
        if (!published)
            return vault;
        VaultItem list = vault.getCurrentList();
        list.serverName = server.getAddress();
        vault.addList(list);
        list.getOrCreateUuid();
        vault.getRoot().getOrCreateUuid();
        vault.getOrCreateUuid();
        vault.operations.setPublished(true);
        ((ParoleMessage) vault.getDomain()).flush();
        Files.copy(file.toPath(), new File(serverFolder, "vaults/" + FileNames.format(vault.getUuid(), false) + ".parole").toPath());
        return vault;
    }

    private static String tree(Knoten node) {
        List<String> children = new ArrayList<>();
        for (Knoten child : node.getChildren())
            children.add(tree(child));
        return node.getTitle() + "/" + node.getOrCreateUuid() + children;
    }

    /** The server keeps its vaults as vaults/<id>.parole; it starts with a copy of the client's file. */
    @Test
    public void vaultSyncsWithTheServerBothWays() throws Exception {
        SyncVault client = vault("client", null, true);
        VaultItem list = client.getCurrentList();
        File vaultFile = new File(serverFolder, "vaults/" + FileNames.format(client.getUuid(), false) + ".parole");
        Knoten root = client.getRoot();
        Knoten mail = new Knoten(root, Placement.Hinten);
        mail.setTitle("Mail");
        new Knoten(mail, Placement.Hinten).setTitle("Inbox");
        assertEquals(SyncVault.SyncState.Synced, client.sync());

        // a change made in the server's copy, while the server is down, is served back
        server.stop();
        SyncVault served = open(vaultFile);
        new Knoten(served.getRoot(), Placement.Hinten).setTitle("Notes");
        String servedTree = tree(served.getRoot());
        served.getDomain().unloadAll();
        server = SyncServer.start(serverFolder);
        list.serverName = server.getAddress();
        assertEquals(SyncVault.SyncState.Synced, client.sync());
        assertEquals(servedTree, tree(root));
        assertEquals(2, root.getChildren().size());
    }

    /**
     * A mail kept by the server is imported into a vault published there, by the id of its page;
     * a vault that is not published to a server can import none.
     */
    @Test
    public void mailOfTheServerIsImportedIntoThePublishedVault() throws Exception {
        String mailId = server.storeMail("Ann <ann@example.org>", "bob@example.org", "Lunch", "At noon?");
        SyncVault bob = vault("bob", "Bob <bob@example.net>", true);
        assertTrue(bob.operations.canImportMail());
        assertFalse(bob.operations.importMail(FileNames.format(UUID.randomUUID(), false), false, false));
        assertTrue(bob.operations.importMail(mailId, true, true));

        MailConversation got = (MailConversation) bob.operations.getMailRoot().getChildren().get(0);
        assertEquals("Lunch", got.getTitle());
        assertEquals("At noon?", got.getTagList().get(0).getName());
        ReportChannel received = got.getMessageArray()[0];
        assertSame(bob.operations.getCredential(), received.getMainEntry());
        assertEquals("Ann <ann@example.org>", received.getAltEntry().getSharedLabel());
        assertTrue("imported as a blind copy", received.hasFlagSet(2));
        assertTrue("the address it was sent to is bound", bob.operations.getCredential().getTags().contains("bob@example.org"));

        SyncVault local = vault("local", "cid@example.org", false);
        assertFalse(local.operations.canImportMail());
        assertFalse(local.operations.importMail(mailId, false, false));
    }
}
