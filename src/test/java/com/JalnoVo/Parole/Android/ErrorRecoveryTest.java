package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.hydrate.HydratorException;
import com.JalnoVo.Android.Widget.GeheimEingabe;
import com.JalnoVo.Parole.ShellVault;
import com.JalnoVo.Parole.Android.Safe.ActivityVideoList;
import com.JalnoVo.Parole.Android.Unlock.UnlockVault;
import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Video.R;
import syncserver.SyncServer;

/**
 * The crash screen shows the error handed in "recover" and saves its log. After a damaged file it
 * names a last file it cannot rebuild, and asks for the password of a published one before the rebuild.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorRecoveryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static ActivityErrorRecovery show(Throwable error) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityErrorRecovery.class).putExtra("recover", error);
        return Robolectric.buildActivity(ActivityErrorRecovery.class, intent).setup().get();
    }

    @Test
    public void errorIsShownAndItsLogSaved() throws Exception {
        ActivityErrorRecovery screen = show(new IllegalStateException("disk gone"));
        assertEquals("disk gone", ((TextView) screen.findViewById(R.id.ed_msg)).getText().toString());
        screen.findViewById(R.id.ed_save).performClick();
        File[] logs = AppConfig.getLogDir().listFiles((dir, name) -> name.startsWith("Log "));
        assertNotNull(logs);
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("IllegalStateException: disk gone"));
    }

    @Test
    public void damagedLastFileIsNamedAsNotRecoverable() throws Exception {
        File damaged = new File(RuntimeEnvironment.getApplication().getFilesDir(), "damaged.vault");
        Files.write(damaged.toPath(), "not a vault".getBytes());
        BaumHandler.instance.initialize(RuntimeEnvironment.getApplication());
        ParoleSettings.instance.file.setValue(damaged.getPath());
        try {
            ActivityErrorRecovery screen = show(new HydratorException("bad block", (Object[]) null));
            TextView hint = screen.findViewById(R.id.ed_msg2);
            assertEquals(View.VISIBLE, hint.getVisibility());
            assertEquals(screen.getString(R.string.aer_txtInkonsistantNoRecover) + " " + damaged.getPath(), hint.getText().toString());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.ed_msgRecoverToken).getVisibility());
        } finally {
            ShellVault.close();
        }
    }

    /**
     * From the start, the file put on the server (the stand-in), then the crash page as the crash
     * handler starts it in a new process: the published last file's password is asked for, a wrong
     * one is refused; the right one closes the dialog, and as the published list is tagged with the
     * server but not sealed, the page says that the file has no server to rebuild it from.
     */
    @Test
    public void publishedLastFileAsksForItsPasswordBeforeTheRebuild() throws Exception {
        SyncServer server = FromStart.server(tmp.newFolder("server"));
        try {
            ActivityVideoList list = FromStart.setUp();
            FromStart.publish(list);
            String path = BaumHandler.instance.currentPath;
            FromStart.leave(list);
            UnlockVault.newProcess();
            ActivityErrorRecovery screen = show(new HydratorException("bad block", (Object[]) null));
            FromStart.idle();
            Dialog asked = ShadowDialog.getLatestDialog();
            assertTrue(asked.isShowing());
            GeheimEingabe input = (GeheimEingabe) screen.getFragmentManager().findFragmentById(R.id.dap_parole);
            input.setText("Wrong-2026");
            asked.findViewById(R.id.dap_btnOk).performClick();
            assertTrue("asked again", asked.isShowing());
            input.setText(FromStart.PASSWORD);
            asked.findViewById(R.id.dap_btnOk).performClick();
            FromStart.idle();
            assertFalse(asked.isShowing());
            TextView hint = screen.findViewById(R.id.ed_msg2);
            assertEquals(screen.getString(R.string.aer_txtInkonsistantNoServer) + " " + path, hint.getText().toString());
        } finally {
            StartVault.reset();
            server.stop();
        }
    }
}
