package com.JalnoVo.Parole.Android.Sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.UUID;

import android.content.Intent;
import android.widget.EditText;

import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Parole.Android.File.ActivityCreateMailIdentity;
import com.JalnoVo.Parole.Android.File.ActivitySyncServer;
import com.JalnoVo.Parole.Android.File.ActivityKontoInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.ParoleMessage;
import com.JalnoVo.Parole.Placement;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.chooser.file.request.ActivityResultData;
import com.JalnoVo.Video.R;

import app.hydrate.StoreBase;
import syncserver.SyncServer;

/**
 * The app's "sync now" with the sync server setting pointed at the stand-in: the first one offers
 * to publish the open vault and, confirmed, puts it on the server; later ones carry changes over
 * HTTP both ways, from the menu's sync and from the background sync that BaumHandler starts; a
 * published vault registers its mail identity there; the account's vaults are listed and fetched.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSyncNowTest {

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

    private static String titles(Knoten node) {
        StringBuilder out = new StringBuilder(String.valueOf(node.getTitle())).append('[');
        for (Knoten child : node.getChildren())
            out.append(titles(child)).append(' ');
        return out.append(']').toString();
    }

    @Test
    public void vaultIsPublishedAndSyncsBothWays() throws Exception {
        SyncVault vault = SyncFixture.openVault("sync");
        ActivitySyncProtokoll screen = Robolectric.buildActivity(ActivitySyncProtokoll.class).setup().get();

        screen.startInstantSync();
        SyncFixture.confirmDialog();
        String published = screen.getString(R.string.fv_msg_published);
        SyncFixture.waitFor("published", () -> published.equals(ShadowToast.getTextOfLatestToast()));
        SyncVault served = server.getVault(vault.getOrCreateUuid());
        assertNotNull(served);

        new Knoten(vault.getRoot(), Placement.Hinten).setTitle("Bank");
        screen.startInstantSync();
        SyncFixture.waitFor("sent", () -> titles(served.getRoot()).contains("Bank"));
        assertEquals(titles(vault.getRoot()), titles(served.getRoot()));

        new Knoten(served.getRoot(), Placement.Hinten).setTitle("Notes");
        assertTrue(BaumHandler.instance.requestSync(screen));
        SyncFixture.waitFor("received", () -> titles(vault.getRoot()).contains("Notes"));
        assertEquals(titles(served.getRoot()), titles(vault.getRoot()));

        // the server books no credit: after the background sync the app shows the account
        SyncFixture.waitFor("account", () -> startedKontoInfo(screen));
    }

    private static boolean startedKontoInfo(ActivitySyncProtokoll screen) {
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; )
            if ((next.getComponent() != null) && next.getComponent().getClassName().equals(ActivityKontoInfo.class.getName()))
                return true;
        return false;
    }

    /** The vault keeps its publication when the app opens it again, and goes on syncing. */
    @Test
    public void publishedVaultSyncsAfterItIsOpenedAgain() throws Exception {
        SyncVault vault = SyncFixture.openVault("again");
        SyncFixture.publish(vault);
        SyncVault served = server.getVault(vault.getOrCreateUuid());
        String path = BaumHandler.instance.currentPath;
        BaumHandler.instance.shutdown();

        BaumHandler.instance.open(path, SyncFixture.PASSWORD, 0, true, true);
        SyncVault reopened = com.JalnoVo.Parole.Android.ParoleActivity.currentMaster;
        new Knoten(reopened.getRoot(), Placement.Hinten).setTitle("Later");
        assertTrue(BaumHandler.instance.requestSync(RuntimeEnvironment.getApplication()));
        SyncFixture.waitFor("sent", () -> titles(served.getRoot()).contains("Later"));
    }

    /**
     * A published vault creates its mail identity on ActivityCreateMailIdentity: the server signs
     * the identity's new public key, the vault keeps the server's key and the identity as its own.
     */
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

    /**
     * The server screen lists the vaults of the account on the sync server; one is fetched by its
     * entry (SyncJob: r, d) and activated against the server, and its path handed back.
     */
    @Test
    public void accountsFileIsFetchedAndActivated() throws Exception {
        SyncVault published = SyncFixture.openVault("konto");
        SyncFixture.publish(published);
        UUID id = published.getOrCreateUuid();
        StartVault.reset();

        ActivitySyncServer screen = Robolectric.buildActivity(ActivitySyncServer.class).setup().get();
        screen.findViewById(R.id.sd_btnList).performClick();
        LazyListView sinks = screen.findViewById(R.id.sd_sinkList);
        SyncFixture.waitFor("list", () -> sinks.getItems().getCount() == 1);
        SyncFixture.waitFor("row", () -> sinks.getItems().getViewAt(0) != null);
        ((android.view.View) sinks.getItems().getViewAt(0)).findViewById(R.id.sd_sink_get).performClick();
        SyncFixture.waitFor("fetched", screen::isFinishing);

        assertEquals(2, shadowOf(screen).getResultCode());
        ActivityResultData result = new ActivityResultData();
        result.readFrom(shadowOf(screen).getResultIntent());
        String path = result.path.get();
        assertTrue(new File(path).isFile());
        ParoleMessage file = new ParoleMessage(StoreBase.open(path));
        try {
            SyncVault fetched = ParoleMessage.entityFromMessage(file);
            assertEquals(id, fetched.getOrCreateUuid());
        } finally {
            file.unloadAll();
        }
    }
}
