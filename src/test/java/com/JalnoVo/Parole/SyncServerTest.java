package com.JalnoVo.Parole;

import static org.junit.Assert.assertEquals;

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
import syncserver.SyncServer;
import util.core.FileNames;

/**
 * The sync server's stand-in over HTTP on a loopback port: a vault syncs with it both ways through
 * Endpoints.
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
    private SyncVault vault(String name) throws Exception {
        File file = new File(tmp.getRoot(), name + ".parole");
        SyncVault vault = open(file);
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
        SyncVault client = vault("client");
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
}
