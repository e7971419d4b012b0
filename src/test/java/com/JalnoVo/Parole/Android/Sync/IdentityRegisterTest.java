package com.JalnoVo.Parole.Android.Sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.File.ActivityCreateMailIdentity;
import com.JalnoVo.Video.R;

import syncserver.SyncServer;

/**
 * A published vault creates its mail identity on ActivityCreateMailIdentity: the sync server signs
 * the identity's new public key, the vault keeps the server's key and the identity as its own.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityRegisterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SyncServer server;

    @Before
    public void start() throws Exception {
        server = SyncFixture.startServer(tmp.newFolder("server"));
    }

    @After
    public void stop() {
        SyncFixture.close();
        server.stop();
    }

    @Test
    public void publishedVaultCreatesItsIdentityWithTheServer() throws Exception {
        SyncVault vault = SyncFixture.openVault("identity");
        assertFalse("no server to register with", vault.operations.register());
        SyncFixture.publish(vault);

        ActivityCreateMailIdentity screen = Robolectric.buildActivity(ActivityCreateMailIdentity.class).setup().get();
        ((EditText) screen.findViewById(R.id.acmi_name)).setText("Alice");
        screen.findViewById(R.id.acmi_btnCreate).performClick();
        SyncFixture.waitFor("identity", () -> vault.operations.hasCredential());
        Credential own = vault.operations.getCredential();
        assertEquals(own, vault.operations.getConfirmed());
        assertNotNull(vault.operations.getServerKey());
        assertFalse("registered once", vault.operations.register());
        vault.sync();   // the identity's sealed values go to the server by their token's id, not its local key
    }
}
