package com.JalnoVo.Parole.Android.Setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import syncserver.SyncServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.JalnoVo.Parole.Android.ActivityMain;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Parole.Android.Unlock.UnlockVault;
import com.JalnoVo.Video.R;

/** The setup's choice after a new file (3a): keep it on the phone only, or publish it. */
@RunWith(RobolectricTestRunner.class)
public class SetupLocalOrPublishTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void localKeepsTheFileOnThePhoneAndGoesToTheStart() throws Exception {
        UnlockVault.newProcess();
        String path = StartVault.setUp(RuntimeEnvironment.getApplication(), "Local.vault", "local123");
        BaumHandler.instance.initialize(RuntimeEnvironment.getApplication());
        BaumHandler.instance.open(path, "local123", 600_000, true, true);
        ParoleSettings.instance.setupUseLocal.setValue(false);
        ParoleSettings.instance.setupCompleted.setValue(0);
        assertEquals(2, ActivitySetup.nextSetupStep());    // file made, not yet published nor local

        ActivitySetup3a setup = Robolectric.buildActivity(ActivitySetup3a.class).setup().get();
        assertEquals(View.GONE, setup.findViewById(R.id.ksu_publishError).getVisibility());
        setup.findViewById(R.id.ksu_local).performClick();
        assertTrue(ParoleSettings.instance.setupUseLocal.getValue());
        assertEquals(3, ActivitySetup.nextSetupStep());
        assertTrue(setup.isFinishing());
        assertEquals(ActivityMain.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void publishPutsTheFileOnTheServer() throws Exception {
        UnlockVault.newProcess();
        SyncServer server = SyncServer.start(tmp.newFolder("server"));
        try {
            String path = StartVault.setUp(RuntimeEnvironment.getApplication(), "Publish.vault", "publish1");
            BaumHandler.instance.initialize(RuntimeEnvironment.getApplication());
            BaumHandler.instance.open(path, "publish1", 600_000, true, true);
            ParoleSettings.instance.syncServer.setValue(server.getAddress());
            ParoleSettings.instance.setupUseLocal.setValue(false);
            ParoleSettings.instance.setupCompleted.setValue(0);
            SyncVault vault = ParoleActivity.currentMaster;

            ActivitySetup3a setup = Robolectric.buildActivity(ActivitySetup3a.class).setup().get();
            setup.findViewById(R.id.ksu_again).performClick();
            assertTrue(UnlockVault.pumpUntil(() -> vault.operations.isPublished() && vault.findListByName(ParoleActivity.getServerName()) != null));
            // then the identity is registered with the server
            assertTrue(UnlockVault.pumpUntil(() -> vault.operations.hasCredential()));
            Intent next = null;
            for (int i = 0; (next == null) && (i < 100); i++) {    // the task ends, its report closes
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next = StartVault.next(setup);
            }
            // the server keeps the file's name for its mail: the token step (3b) is done, the setup goes on
            assertEquals(ActivitySetup4.class.getName(), next.getComponent().getClassName());
        } finally {
            server.stop();
        }
    }
}
