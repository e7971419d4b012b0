package com.JalnoVo.Parole.Android.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.widget.EditText;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.hydrate.BlockFileStore;
import util.core.FileNames;
import com.JalnoVo.Parole.ParoleMessage;
import com.JalnoVo.Parole.Android.FromStart;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.StartVault;
import com.JalnoVo.Video.R;

import syncserver.SyncServer;

/**
 * From the start, with the file put on the server: the file hub's recovery address (navigation
 * "File settings" -> Recovery email) is typed, and the screen's own "Sync now" takes it to the
 * server's copy; a second one, kept when the screen is left and shown again, replaces it there
 * with the next sync, and so does an emptied field, which the screen stores as it is.
 */
@RunWith(RobolectricTestRunner.class)
public class RecoveryEmailTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void reset() {
        StartVault.reset();
        ParoleSettings.instance.syncServer.resetToDefault();
    }

    /** The hub from the navigation, its recovery address button pressed. */
    private static ActivityController<ActivityChangeRecovery> open(Activity screen) {
        FromStart.navi(screen, R.id.an_btn_fileSettings);
        ActivityFileVerwaltung hub = FromStart.follow(screen, ActivityFileVerwaltung.class);
        hub.getFragmentManager().findFragmentById(R.id.fv_btn_recoveryEmail).getView().performClick();
        return Robolectric.buildActivity(ActivityChangeRecovery.class, StartVault.next(hub)).setup();
    }

    /** The screen's "Sync now" until the app says "Synchronized"; then the address in the server's copy, read from its file. */
    private static String synced(ActivityChangeRecovery screen, File server) throws Exception {
        ShadowToast.reset();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menuItem_instantSync));
        String synced = screen.getString(R.string.repl_msg_synced);
        FromStart.waitFor("synced", () -> ShadowToast.showedToast(synced));
        File file = new File(server, "vaults/" + FileNames.format(ParoleActivity.currentMaster.getOrCreateUuid(), false) + ".parole");
        ParoleMessage copy = new ParoleMessage(BlockFileStore.openFile(file.getPath()));
        try {
            return ParoleMessage.entityFromMessage(copy).getLogRecord().getEmail();
        } finally {
            copy.unloadAll();
        }
    }

    @Test
    public void addressReachesTheServersCopy() throws Exception {
        File folder = tmp.newFolder("server");
        SyncServer server = FromStart.server(folder);
        try {
            Activity list = FromStart.setUp();
            FromStart.publish(list);
            ActivityController<ActivityChangeRecovery> screen = open(list);
            EditText field = screen.get().findViewById(R.id.acr_eMail);
            assertEquals("", field.getText().toString());
            field.setText("kari.berg@example.org");
            assertEquals("kari.berg@example.org", synced(screen.get(), folder));

            field.setText("ola.nord@example.net");
            screen.get().onBackPressed();
            screen.pause().stop().destroy();
            screen = open(list);
            field = screen.get().findViewById(R.id.acr_eMail);
            assertEquals("ola.nord@example.net", field.getText().toString());
            assertEquals("ola.nord@example.net", synced(screen.get(), folder));

            field.setText("");
            assertEquals("", synced(screen.get(), folder));
        } finally {
            server.stop();
        }
    }
}
