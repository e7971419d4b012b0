package com.JalnoVo.Parole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.hydrate.BlockFileStore;
import app.lib.net.Endpoints;

/**
 * Two vaults in this process: one syncs its list with the other, which serves it through its own
 * replication entry. A served list two versions ahead of what the syncing side knows is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class VaultHandshakeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SyncVault open(String name) throws Exception {
        return ParoleMessage.entityFromMessage(
                new ParoleMessage(BlockFileStore.openFile(new File(tmp.getRoot(), name).getPath())));
    }

    @Test
    public void newerPeerIsRefused() throws Exception {
        SyncVault client = open("client.bin");
        SyncVault server = open("server.bin");
        Endpoints.register("peer", vault -> data -> server.getDomain().process(data));
        try {
            VaultItem list = client.getCurrentList();
            list.serverName = "peer";
            client.addList(list);
            // The server holds the same list, two versions further on than the client knows.
            VaultItem served = new VaultItem(server.getDomain(), false);
            assertTrue(server.getDomain().setUuid(served.getObjectId(), list.getOrCreateUuid()));
            served.serverName = "peer";
            served.version = list.getSerial() + 2;
            try {
                client.sync();
                fail("a newer peer must be refused");
            } catch (VersionException e) {
                assertEquals(2, e.code);
            }
        } finally {
            Endpoints.register("peer", null);
        }
    }
}
