package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Android.Tools.DialogTask;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Placement;
import com.JalnoVo.Parole.ShellVault;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

/**
 * The lock dialog of a node, shown as the tree screens show it: it locks the node with its
 * subnodes while the vault is unlocked.
 */
@RunWith(RobolectricTestRunner.class)
public class KnotLockDialogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void close() {
        ShellVault.close();
        ParoleSettings.instance.lockDialogIncludeSub.setValue(true);
        ParoleSettings.instance.save();
    }

    private KnotLockDialog show(Knoten node) {
        ActivityErrorRecovery screen = Robolectric.buildActivity(ActivityErrorRecovery.class).setup().get();
        final DialogManager manager = DialogManager.fromContext(screen);
        DialogTask<KnotLockDialog> task = new DialogTask<KnotLockDialog>(screen) {
            @Override
            public KnotLockDialog createDialog() {
                return new KnotLockDialog(manager, node);
            }
        };
        task.show();
        shadowOf(Looper.getMainLooper()).idle();
        return task.dialog;
    }

    @Test
    public void nodeIsLockedWithItsSubnodes() {
        SyncVault vault = ShellVault.open(tmp.getRoot(), "locks");
        assertTrue(vault.setPassword("secret pass"));
        Knoten node = new Knoten(vault.getRoot(), Placement.Hinten);
        Knoten child = new Knoten(node, Placement.Hinten);
        ParoleSettings.instance.lockDialogIncludeSub.setValue(true);

        KnotLockDialog dialog = show(node);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.kld_btn_lock).performClick();
        assertTrue(node.isLocked());
        assertTrue(child.isLocked());
        assertFalse(dialog.isShowing());
    }
}
