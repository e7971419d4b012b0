package com.JalnoVo.Parole.Android.Sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Parole.ParoleMessage;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.Android.File.ActivitySyncServer;
import com.JalnoVo.Parole.chooser.file.request.ActivityResultData;
import com.JalnoVo.Video.R;

import app.hydrate.StoreBase;
import syncserver.SyncServer;

/**
 * The server screen lists the vaults of the account on the sync server; one is fetched by its
 * entry (SyncJob: r, d) and activated against the server, and its path handed back.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFileTest {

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
