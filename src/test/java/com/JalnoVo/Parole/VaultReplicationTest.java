package com.JalnoVo.Parole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.hydrate.BlockFileStore;
import app.lib.net.Endpoints;

/**
 * Two copies of a vault in this process: the client syncs its list with the server, which serves
 * it through its own replication entry. The changes of either side are replayed on the other, and
 * their trees agree.
 */
@RunWith(RobolectricTestRunner.class)
public class VaultReplicationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SyncVault client;
    private SyncVault server;

    private static SyncVault open(File file) throws Exception {
        return ParoleMessage.entityFromMessage(new ParoleMessage(BlockFileStore.openFile(file.getPath())));
    }

    /** The server starts as a copy of the client's file once the client syncs its list with it. */
    @Before
    public void pair() throws Exception {
        File clientFile = tmp.newFile("client.bin");
        clientFile.delete();
        client = open(clientFile);
        VaultItem list = client.getCurrentList();
        list.serverName = "peer";
        client.addList(list);
        list.getOrCreateUuid();
        client.getRoot().getOrCreateUuid();
        ((ParoleMessage) client.getDomain()).flush();
        File serverFile = new File(tmp.getRoot(), "server.bin");
        Files.copy(clientFile.toPath(), serverFile.toPath());
        server = open(serverFile);
        Endpoints.register("peer", vault -> data -> server.getDomain().process(data));
    }

    @After
    public void unpair() {
        Endpoints.register("peer", null);
    }

    /** Titles and ids of a tree, children in order. */
    private static String tree(Knoten node) {
        List<String> children = new ArrayList<>();
        for (Knoten child : node.getChildren()) {
            children.add(tree(child));
        }
        return node.getTitle() + "/" + node.getOrCreateUuid() + children;
    }

    @Test
    public void treesAgreeAfterSyncInBothDirections() throws Exception {
        Knoten root = client.getRoot();
        Knoten mail = new Knoten(root, Placement.Hinten);
        mail.setTitle("Mail");
        new Knoten(root, Placement.Hinten).setTitle("Bank");
        new Knoten(mail, Placement.Hinten).setTitle("Inbox");

        assertEquals(SyncVault.SyncState.Synced, client.sync());
        assertEquals(tree(root), tree(server.getRoot()));
        assertTrue(new JournalView(client.getCurrentList()).isSettled());

        new Knoten(server.getRoot(), Placement.Hinten).setTitle("Notes");
        assertEquals(SyncVault.SyncState.Synced, client.sync());
        assertEquals(tree(server.getRoot()), tree(root));
        assertEquals(3, root.getChildren().size());
    }

    @Test
    public void movesRenamesAndDeletesAreReplayed() throws Exception {
        Knoten root = client.getRoot();
        Knoten mail = new Knoten(root, Placement.Hinten);
        mail.setTitle("Mail");
        Knoten bank = new Knoten(root, Placement.Hinten);
        Knoten inbox = new Knoten(mail, Placement.Hinten);
        client.sync();

        inbox.moveTo(bank, 0);
        bank.setTitle("Money");
        mail.delete();
        assertEquals(SyncVault.SyncState.Synced, client.sync());

        assertEquals(tree(root), tree(server.getRoot()));
        Knoten served = server.getRoot().getChildren().get(0);
        assertEquals("Money", served.getTitle());
        assertEquals(inbox.getOrCreateUuid(), served.getChildren().get(0).getOrCreateUuid());
        assertEquals(1, server.getRoot().getChildren().size());
    }
}
