package com.JalnoVo.Parole.Android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.os.Looper;
import android.view.KeyEvent;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Android.Classic.KnotenView;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

/** The tree editor (ActivityClassic) on an open vault. */
@RunWith(RobolectricTestRunner.class)
public class ClassicTreeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void close() {
        StartVault.reset();
    }

    @Test
    public void showsTreeAddsChildAndSearches() throws Exception {
        SyncVault vault = TreeVault.open(tmp.getRoot());
        Knoten root = vault.getRoot();
        root.setTitle("root");
        TreeVault.child(root, "alpha");
        TreeVault.child(root, "beta");
        ActivityClassic classic = Robolectric.buildActivity(ActivityClassic.class).setup().get();
        TreeVault.idle();
        assertFalse(classic.isFinishing());
        assertEquals(Arrays.asList("root", "alpha", "beta"), TreeVault.rows(classic.knotenList));

        // "add" puts a new node under the selected one and selects it
        assertTrue(shadowOf(classic).clickMenuItem(R.id.menuItem_add));
        TreeVault.idle();
        Knoten added = classic.currentKnoten;
        assertSame(root, added.getParent());
        assertTrue(TreeVault.rows(classic.knotenList).contains(null));

        // a typed letter starts a search from the tree
        classic.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        TreeVault.waitFor("search rows", () -> classic.navMode == 2 && TreeVault.rows(classic.knotenList).equals(Arrays.asList("alpha", "beta")));
    }

    @Test
    public void deleteFromMenuTrashesAfterUndoNotice() throws Exception {
        SyncVault vault = TreeVault.open(tmp.getRoot());
        Knoten alpha = TreeVault.child(vault.getRoot(), "alpha");
        ActivityClassic classic = Robolectric.buildActivity(ActivityClassic.class).setup().get();
        TreeVault.idle();
        // a tap on a row (onLogin) selects the node
        Channels.onLogin.dispatch(classic.knotenList, alpha);
        assertSame(alpha, vault.getCurrent());
        assertTrue(shadowOf(classic).clickMenuItem(R.id.menuItem_delete));
        TreeVault.waitFor("undo notice", () -> classic.getFragmentManager().findFragmentByTag("undo") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(alpha.getParent());
        assertFalse(vault.getRoot().hasChild(alpha));
    }

    @Test
    public void pickCallEndsWithTheChosenNode() throws Exception {
        SyncVault vault = TreeVault.open(tmp.getRoot());
        Knoten beta = TreeVault.child(vault.getRoot(), "beta");
        ActivityClassic host = Robolectric.buildActivity(ActivityClassic.class).setup().get();
        final Knoten[] picked = new Knoten[1];
        SelectKnotenCall call = new SelectKnotenCall() {
            @Override
            protected void onResult(boolean ok) {
                picked[0] = ok ? knoten : vault.getRoot();
            }
        };
        ActivityClassic picker = TreeVault.call(host, ActivityClassic.class, call);
        Channels.onLogin.dispatch(picker.knotenList, beta);
        // the tick in the title bar ends the pick
        picker.getIconView().performClick();
        assertSame(beta, picked[0]);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void rowMenuDeletesItsNode() throws Exception {
        SyncVault vault = TreeVault.open(tmp.getRoot());
        Knoten alpha = TreeVault.child(vault.getRoot(), "alpha");
        ActivityClassic classic = Robolectric.buildActivity(ActivityClassic.class).setup().get();
        TreeVault.idle();
        KnotenView row = null;
        for (int i = 0; i < classic.knotenList.getChildCount(); i++)
            if (classic.knotenList.getChildAt(i) instanceof KnotenView && ((KnotenView) classic.knotenList.getChildAt(i)).getKnoten() == alpha)
                row = (KnotenView) classic.knotenList.getChildAt(i);
        // the row's context menu: "delete" (onTick) starts the delete with its undo notice
        assertTrue(row.findViewById(R.id.trl_header).showContextMenu());
        assertTrue(classic.onContextItemSelected(new RoboMenuItem(R.id.menuItemKnoten_delete)));
        TreeVault.waitFor("undo notice", () -> classic.getFragmentManager().findFragmentByTag("undo") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(vault.getRoot().hasChild(alpha));
    }
}
