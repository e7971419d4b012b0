package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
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
import com.JalnoVo.Parole.SyncVault;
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

    @Test
    public void lastFileWithAPasswordIsAskedFor() throws Exception {
        SyncServer server = SyncServer.start(tmp.newFolder("server"));
        ShellVault.publishedLastFile(tmp.getRoot(), "asked", server.getAddress());
        SyncVault vault = ShellVault.open(tmp.getRoot(), "asked");
        assertTrue(vault.setPassword("secret pass"));
        BaumHandler.instance.shutdown();
        try {
            ActivityErrorRecovery screen = show(new HydratorException("bad block", (Object[]) null));
            shadowOf(Looper.getMainLooper()).idle();
            Dialog asked = ShadowDialog.getLatestDialog();
            assertTrue(asked.isShowing());
            GeheimEingabe input = (GeheimEingabe) screen.getFragmentManager().findFragmentById(R.id.dap_parole);
            input.setText("wrong pass");
            asked.findViewById(R.id.dap_btnOk).performClick();
            assertTrue("asked again", asked.isShowing());
            input.setText("secret pass");
            asked.findViewById(R.id.dap_btnOk).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse("the rebuild starts", asked.isShowing());
        } finally {
            ShellVault.close();
            server.stop();
        }
    }
}
