package com.JalnoVo.Parole;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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

import app.common.hydrate.MemoryStorage;
import app.hydrate.BlockFileStore;
import app.hydrate.EmptyByteSource;
import app.hydrate.ObjectDomain;
import app.lib.net.Endpoints;
import com.JalnoVo.Parole.crypto.CipherHalf;
import com.JalnoVo.Parole.server.ServerMessages;
import com.JalnoVo.Parole.server.UpgradeSource;
import syncserver.SyncServer;
import util.core.FileNames;

/**
 * The sync server's stand-in over HTTP on a loopback port: a vault syncs with it both ways through
 * Endpoints, and a licence request in a server session is refused.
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

    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static SyncVault open(File file) throws Exception {
        return ParoleMessage.entityFromMessage(new ParoleMessage(BlockFileStore.openFile(file.getPath())));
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
        File clientFile = new File(tmp.getRoot(), "client.parole");
        SyncVault client = open(clientFile);
        VaultItem list = client.getCurrentList();
        list.serverName = server.getAddress();
        client.addList(list);
        list.getOrCreateUuid();
        client.getRoot().getOrCreateUuid();
        client.getOrCreateUuid();
        ((ParoleMessage) client.getDomain()).flush();
        File vaultFile = new File(serverFolder, "vaults/" + FileNames.format(client.getUuid(), false) + ".parole");
        Files.copy(clientFile.toPath(), vaultFile.toPath());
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

    @Test
    public void licenceRequestIsRefused() throws Exception {
        String token = new String(get(server.getAddress() + "p"), StandardCharsets.UTF_8).trim();
        CipherHalf key = CipherHalf.parse(token.substring(0, token.indexOf(':')));
        MemoryStorage store = new MemoryStorage();
        store.setSource(new EmptyByteSource());
        UpgradeSource domain = new UpgradeSource(store);
        domain.setServerToken(key);
        String channel = server.getAddress() + "tube/s" + FileNames.format(UUID.nameUUIDFromBytes(key.part(0).getBytes(StandardCharsets.UTF_8)), true);
        ObjectDomain.ReplicationBuilder session = new ObjectDomain.ReplicationBuilder(domain, Endpoints.lookup(channel).open(UUID.randomUUID()));
        ServerMessages.LicenseRequest request = new ServerMessages.LicenseRequest();
        request.serial = "PAROLE-2026-0001";
        request.deviceId = "device";
        session.add(new ServerMessages.Envelope(domain, request, true));
        ServerMessages.Envelope reply = session.commitFor(ServerMessages.Envelope.class);
        assertEquals(SyncServer.LICENSE_REFUSED, ((ServerMessages.LicenseResponse) reply.getContent()).status);
    }
}
