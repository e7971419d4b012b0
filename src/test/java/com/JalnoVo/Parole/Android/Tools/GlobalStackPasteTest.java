package com.JalnoVo.Parole.Android.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Placement;
import com.JalnoVo.Parole.ShellVault;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.ActivityErrorRecovery;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Video.R;
import syncserver.SyncServer;

/** A note put on the global stack is moved under the node the stack screen was called for (in a published file). */
@RunWith(RobolectricTestRunner.class)
public class GlobalStackPasteTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SyncServer server;

    @After
    public void close() {
        BaumHandler.instance.attachCache.clear();
        ParoleSettings.instance.globalStackMove.setValue(false);
        ParoleSettings.instance.save();
        ShellVault.close();
        if (server != null)
            server.stop();
    }

    @Test
    public void stackedNoteIsMovedUnderTheTarget() throws Exception {
        // the stack pastes only into a file that syncs on exit: a published one
        server = SyncServer.start(tmp.newFolder("server"));
        ShellVault.publishedLastFile(tmp.getRoot(), "stack", server.getAddress());
        SyncVault vault = ShellVault.open(tmp.getRoot(), "stack");
        Knoten source = new Knoten(vault.getRoot(), Placement.Hinten);
        source.setTitle("Source");
        Knoten note = new Knoten(source, Placement.Hinten);
        note.setTitle("Note");
        Knoten target = new Knoten(vault.getRoot(), Placement.Hinten);
        target.setTitle("Target");
        assertTrue(BaumHandler.instance.globalStack.addFile(note));
        ParoleSettings.instance.globalStackMove.setValue(true);

        // called as the node screens call it: startCall with the target node
        ParoleActivity caller = Robolectric.buildActivity(ActivityErrorRecovery.class).setup().get();
        assertNotNull(caller.startCall(ActivityGlobalStack.class, target));
        Intent call = shadowOf(caller).getNextStartedActivity();
        ActivityGlobalStack stack = Robolectric.buildActivity(ActivityGlobalStack.class, call).setup().get();
        stack.findViewById(R.id.ags_btnExecute).performClick();
        ShellVault.waitFor("moved", () -> note.getParent() == target);
        assertSame(target, note.getParent());
        assertEquals(0, source.getChildren().size());
    }
}
