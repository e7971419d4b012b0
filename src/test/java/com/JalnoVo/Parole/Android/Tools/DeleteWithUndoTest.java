package com.JalnoVo.Parole.Android.Tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import android.app.DialogFragment;
import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.hydrate.WrappedList;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Placement;
import com.JalnoVo.Parole.ShellVault;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.ActivityErrorRecovery;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Video.R;

/**
 * Nodes are deleted behind the undo notice, as the list screens do it: undo puts them back; when
 * the notice times out they stay deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteWithUndoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void close() {
        ShellVault.close();
    }

    /** Deletes node behind the notice; the outcome is "undone" or "done" once the notice closed. */
    private DialogFragment delete(ParoleActivity screen, Knoten node, AtomicReference<String> outcome) throws Exception {
        assertTrue(new BatchActionPrompter(screen, node) {
            @Override
            protected void onFinished(WrappedList<Knoten> items) {
                outcome.set("done");
            }

            @Override
            protected void onFailed(WrappedList<Knoten> items) {
                outcome.set("undone");
            }
        }.start());
        ShellVault.waitFor("undo notice", () -> screen.getFragmentManager().findFragmentByTag("undo") != null);
        return (DialogFragment) screen.getFragmentManager().findFragmentByTag("undo");
    }

    @Test
    public void undoRestoresAndTimeoutKeepsTheDelete() throws Exception {
        SyncVault vault = ShellVault.open(tmp.getRoot(), "undo");
        Knoten root = vault.getRoot();
        Knoten kept = new Knoten(root, Placement.Hinten);
        Knoten gone = new Knoten(root, Placement.Hinten);
        ParoleActivity screen = Robolectric.buildActivity(ActivityErrorRecovery.class).setup().get();

        AtomicReference<String> outcome = new AtomicReference<>();
        DialogFragment notice = delete(screen, kept, outcome);
        assertFalse("deleted while the notice shows", root.getChildren().contains(kept));
        notice.getDialog().findViewById(R.id.ud_btnUndo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame("undone", outcome.get());
        assertSame(root, kept.getParent());

        outcome.set(null);
        notice = delete(screen, gone, outcome);
        assertNotNull(notice);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ShellVault.waitFor("timed out", () -> outcome.get() != null);
        assertSame("done", outcome.get());
        assertFalse(root.getChildren().contains(gone));
        assertTrue(root.getChildren().contains(kept));
    }
}
