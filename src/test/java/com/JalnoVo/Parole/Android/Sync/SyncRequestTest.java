package com.JalnoVo.Parole.Android.Sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import android.content.Intent;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.JalnoVo.Parole.EncryptedBlob;
import com.JalnoVo.Parole.SyncServerKey;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.ActivityNotificationTarget;

import syncserver.SyncServer;
import util.core.FileNames;

/**
 * A sync request of the server (the notification's IDENTIFY intent, extra "Request"): the open,
 * published vault answers the server's challenge with its key, as a file named by the request.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncRequestTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File folder;
    private SyncServer server;
    private SyncVault vault;
    private EncryptedBlob key;

    @Before
    public void start() throws Exception {
        folder = tmp.newFolder("server");
        server = SyncFixture.startServer(folder);
        vault = SyncFixture.openVault("request");
        SyncFixture.publish(vault);
        key = SyncServerKey.bind(vault);
    }

    @After
    public void stop() {
        SyncFixture.close();
        server.stop();
    }

    private ActivityNotificationTarget identify(String request) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityNotificationTarget.class);
        intent.setAction("com.JalnoVo.Parole.action.IDENTIFY");
        new SyncRequest(request).writeTo(intent);
        return Robolectric.buildActivity(ActivityNotificationTarget.class, intent).setup().get();
    }

    private static String challenge(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Test
    public void serversChallengeIsAnsweredWithTheVaultsKey() throws Exception {
        byte[] data = "challenge-2026-12-14".getBytes("UTF-8");
        String path = challenge(data);
        ActivityNotificationTarget target = identify("0" + FileNames.encode(vault.getOrCreateUuid()) + path);
        File answer = new File(folder, "files/" + path);
        SyncFixture.waitFor("answer", answer::exists);
        assertTrue(target.isFinishing());
        Thread.sleep(200);
        assertArrayEquals(data, key.transform(Files.readAllBytes(answer.toPath()), false));
    }

    /** A request for another vault, or one too short to name a vault, is dropped. */
    @Test
    public void requestForAnotherVaultIsDropped() throws Exception {
        String path = challenge("challenge-2026-12-14".getBytes("UTF-8"));
        assertTrue(identify("0" + FileNames.encode(UUID.randomUUID()) + path).isFinishing());
        assertTrue(identify("0" + FileNames.encode(vault.getOrCreateUuid()) + "abc").isFinishing());
        Thread.sleep(500);
        assertEquals(0, new File(folder, "files").list().length);
    }
}
