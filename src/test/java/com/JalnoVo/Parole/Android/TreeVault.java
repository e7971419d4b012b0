package com.JalnoVo.Parole.Android;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Placement;
import com.JalnoVo.Parole.ShellVault;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Android.Widget.LazyListView;

/** Shared set-up of the tree part's tests: a vault opened as the app's file, nodes, screens started by a call. */
public final class TreeVault {

    private TreeVault() {
    }

    /** Opens a new vault as currentMaster (ShellVault) with the root expanded. */
    public static SyncVault open(File folder) {
        StartVault.reset();
        SyncVault vault = ShellVault.open(folder, "tree");
        vault.getRoot().setExpanded(true);
        return vault;
    }

    public static Knoten child(Knoten parent, String title) {
        Knoten node = new Knoten(parent, Placement.Hinten);
        node.setTitle(title);
        return node;
    }

    /** Builds the screen that host started last (host must have started target). */
    public static <T extends Activity> T started(Activity host, Class<T> target) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        org.junit.Assert.assertEquals(target.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(target, intent).setup().get();
        idle();
        return screen;
    }

    /** Starts target the way the app does: host.startCall(target, argument), then the started intent. */
    public static <T extends Activity> T call(ParoleActivity host, Class<T> target, Object argument) {
        host.startCall(target, argument);
        Intent intent = shadowOf(host).getNextStartedActivity();
        T screen = Robolectric.buildActivity(target, intent).setup().get();
        idle();
        return screen;
    }

    /** Runs the main looper until done holds (background jobs post their ends there), at most 10 s. */
    public static void waitFor(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        ShellVault.waitFor(what, done);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles of the nodes a node list shows. */
    public static List<String> rows(LazyListView list) {
        List<String> titles = new ArrayList<>();
        for (Object k : list.getItems().getSource())
            titles.add(((Knoten) k).getTitle());
        return titles;
    }
}
