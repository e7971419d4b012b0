package com.JalnoVo.Parole.Android.Sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.threads.TaskManager;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.crypto.CipherHalf;
import com.JalnoVo.Parole.server.ServerMessages;
import com.JalnoVo.Video.R;

import syncserver.SyncServer;

/**
 * The app's client of the sync server against the stand-in: server tokens and their lifetime,
 * the account, the product file, files by name, and the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncClientTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File folder;
    private SyncServer server;
    private SyncClient client;

    @Before
    public void start() throws Exception {
        folder = tmp.newFolder("server");
        server = SyncFixture.startServer(folder);
        client = new SyncClient(server.getAddress());
    }

    @After
    public void stop() {
        server.stop();
        ParoleSettings.instance.syncServer.resetToDefault();
    }

    @Test
    public void tokenIsKeptForItsLifetimeAndThenFetchedAgain() throws Exception {
        server.tokenSeconds = 1;
        CipherHalf first = client.getToken();
        assertSame(first, client.getToken());
        Thread.sleep(1100);
        assertNotEquals(first.part(0), client.getToken().part(0));
    }

    @Test
    public void accountShowsTheRegisteredDevice() throws Exception {
        UUID device = UUID.randomUUID();
        assertEquals(device, client.registerDevice(device, "phone").deviceId);
        assertNull(client.registerDevice(new UUID(0, 0), "nil"));
        ServerMessages.AccountInfo info = client.getInfo();
        assertEquals(device, info.deviceId);
        assertEquals("phone", info.deviceName);
    }

    /** The shop's client asks once; later calls read the file kept then. */
    @Test
    public void productFileIsDownloadedOnceAndRead() throws Exception {
        File products = new File(folder, "products");
        products.mkdirs();
        Files.write(new File(products, "gold.png").toPath(), new byte[] {1, 2, 3});
        assertEquals(1, client.loadProducts(RuntimeEnvironment.getApplication()).getEntries().size());
        Files.write(new File(products, "silver.png").toPath(), new byte[] {4});
        new File(products, "silver.png").setLastModified(System.currentTimeMillis() + 2000);
        assertEquals(1, client.loadProducts(RuntimeEnvironment.getApplication()).getEntries().size());
        assertEquals(2, new SyncClient(server.getAddress()).loadProducts(RuntimeEnvironment.getApplication()).getEntries().size());
    }

    @Test
    public void fileUploadedIsDownloadedByName() throws Exception {
        byte[] data = "Kontoauszug".getBytes("UTF-8");
        assertFalse(client.uploadFile("", data));
        client.uploadFile("auszug.txt", data);
        File local = new File(tmp.getRoot(), "auszug.txt");
        long counted = TrafficCounter.transfer.sum();
        new SyncJob(server.getAddress(), "auszug.txt", null, local.getPath()).execute();
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));
        assertEquals(counted + data.length, TrafficCounter.transfer.sum());
    }

    /** A serial is refused: the job posts "bad token" and fetches nothing. */
    @Test
    public void licenceIsRefused() throws Exception {
        assertEquals(SyncServer.LICENSE_REFUSED, client.checkLicense("PAROLE-2026-0001", "device").status);
        TaskManager.Job job = new TaskManager.Job(this, 0);
        job.startThread("licence", () -> new SyncJob(server.getAddress(), "PAROLE-2026-0001", "device", null).execute());
        job.getDoneFlag().await(10000);
        TaskManager.Event refused = job.pollFatalEvent();
        job.finish();
        assertEquals(R.string.err_token, refused.code);
        assertEquals(0, new File(folder, "files").list().length);
    }
}
