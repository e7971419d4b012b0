package com.JalnoVo.Parole.Android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Placement;
import com.JalnoVo.Parole.Android.Classic.FeldTextControl;
import com.JalnoVo.Parole.Android.Classic.KnotenView;
import com.JalnoVo.Parole.Android.Safe.ActivityVideoList;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

/**
 * The tree editor (ActivityClassic): from the start (the video list's "Tree") it comes to rest,
 * nests nodes and keeps titles and field values; and on an open vault its search, delete and pick.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassicTreeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void close() {
        StartVault.reset();
    }

    /** Opens the tree from the video list's navigation ("Tree"), as a user does. */
    private static ActivityClassic tree(ActivityVideoList list) {
        list.getIconView().performClick();
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.an_btn_admin).performClick();
        settle();
        ActivityClassic classic = FromStart.follow(list, ActivityClassic.class);
        settle();
        return classic;
    }

    /** Runs what is due on the main looper; a screen that keeps posting work never comes to rest. */
    private static void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; (i < 5000) && !looper.isIdle(); i++)
            looper.runOneTask();
        assertTrue("the main looper comes to rest", looper.isIdle());
    }

    /** Menu "add", then the new node's title typed on its page. */
    static Knoten add(ActivityClassic classic, String title) {
        assertTrue(shadowOf(classic).clickMenuItem(R.id.menuItem_add));
        settle();
        ((EditText) classic.findViewById(R.id.kpc_kopf)).setText(title);
        settle();
        return classic.currentKnoten;
    }

    /** A row tap (onOpenKnoten) selects the node. */
    static void select(ActivityClassic classic, Knoten node) {
        Channels.onOpenKnoten.dispatch(classic.knotenList, node);
        settle();
    }

    private static Knoten row(ActivityClassic classic, String title) {
        for (Object k : classic.knotenList.getItems().getSource())
            if (title.equals(((Knoten) k).getTitle()))
                return (Knoten) k;
        return null;
    }

    /** The fields the selected node's page shows, label=value; in order. */
    static String shownFields(View v) {
        if (v instanceof FeldTextControl && ((FeldTextControl) v).getFeld() != null)
            return ((FeldTextControl) v).getFeld().getKey() + "=" + editor(v).getText() + ";";
        String shown = "";
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                shown += shownFields(((ViewGroup) v).getChildAt(i));
        return shown;
    }

    private static FeldTextControl field(View v, String label) {
        if ((v instanceof FeldTextControl) && (((FeldTextControl) v).getFeld() != null) && label.equals(((FeldTextControl) v).getFeld().getKey()))
            return (FeldTextControl) v;
        for (int i = 0; (v instanceof ViewGroup) && (i < ((ViewGroup) v).getChildCount()); i++)
            if (field(((ViewGroup) v).getChildAt(i), label) != null)
                return field(((ViewGroup) v).getChildAt(i), label);
        return null;
    }

    /** The first text field in v. */
    public static EditText editor(View v) {
        if (v instanceof EditText)
            return (EditText) v;
        for (int i = 0; (v instanceof ViewGroup) && (i < ((ViewGroup) v).getChildCount()); i++)
            if (editor(((ViewGroup) v).getChildAt(i)) != null)
                return editor(((ViewGroup) v).getChildAt(i));
        return null;
    }

    /** The page's add-field button and its dialog. */
    static void addField(ActivityClassic classic, String label, String value) {
        classic.findViewById(R.id.kfv_btnAddField).performClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.afd_label)).setText(label);
        ((EditText) dialog.findViewById(R.id.afd_content)).setText(value);
        dialog.findViewById(R.id.afd_ok).performClick();
        settle();
    }

    @Test
    public void treeComesToRestWhenOpenedReopenedAndScrolled() throws Exception {
        ActivityVideoList list = FromStart.setUp();
        ActivityClassic classic = tree(list);
        add(classic, "Bank");
        add(classic, "Garden");
        classic.onBackPressed();
        classic = tree(list);
        // a drag up scrolls the setup's folders away and the new nodes' rows into view
        View rows = classic.knotenList;
        long t = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 160, 0));
        for (int i = 1; i <= 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, 100, 160 - 20 * i, 0));
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 100, -240, 0));
        settle();
        String shown = "";
        for (int i = 0; i < classic.knotenList.getChildCount(); i++)
            if ((classic.knotenList.getChildAt(i) instanceof KnotenView) && (classic.knotenList.getChildAt(i).getVisibility() == View.VISIBLE))
                shown += ((AutoSizeText) classic.knotenList.getChildAt(i).findViewById(R.id.trl_header)).getText() + ";";
        assertTrue(shown, shown.contains("Garden;"));
        // the lock checks (each 250 ms) leave the title bar's menu as it is
        ViewGroup bar = classic.findViewById(R.id.tb_actionPanel);
        View item = bar.getChildAt(0);
        assertNotNull(item);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertSame(item, bar.getChildAt(0));
    }

    /** The row that shows the node. */
    private static View rowView(ActivityClassic classic, Knoten node) {
        for (int i = 0; i < classic.knotenList.getChildCount(); i++)
            if ((classic.knotenList.getChildAt(i) instanceof KnotenView) && (((KnotenView) classic.knotenList.getChildAt(i)).getKnoten() == node))
                return classic.knotenList.getChildAt(i);
        return null;
    }

    /** The header text of the row that shows the node, as drawn. */
    private static String rowHeader(ActivityClassic classic, Knoten node) {
        View row = rowView(classic, node);
        return row == null ? null : String.valueOf(((AutoSizeText) row.findViewById(R.id.trl_header)).getText());
    }

    @Test
    public void typedTitleShowsInTheRow() throws Exception {
        ActivityClassic classic = tree(FromStart.setUp());
        Knoten lindenhof = add(classic, "Lindenhof");
        assertEquals("Lindenhof", rowHeader(classic, lindenhof));
        ((EditText) classic.findViewById(R.id.kpc_kopf)).setText("Lindenhof Nord");
        settle();
        assertEquals("Lindenhof Nord", rowHeader(classic, lindenhof));
    }

    /** In the default (light) theme the title's letters stand apart from the list behind them; no strike line over the row. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rowTitleReadsOnTheListWithoutStrikeLine() throws Exception {
        ActivityClassic classic = tree(FromStart.setUp());
        View row = rowView(classic, add(classic, "Kastanie"));
        View header = row.findViewById(R.id.trl_header);
        // the row drawn on the window's background
        TypedValue back = new TypedValue();
        classic.getTheme().resolveAttribute(android.R.attr.colorBackground, back, true);
        Bitmap shot = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        shot.eraseColor(back.data);
        row.draw(new Canvas(shot));
        float apart = 0;
        for (int x = header.getLeft(); x < header.getRight(); x++)
            for (int y = header.getTop(); y < header.getBottom(); y++)
                apart = Math.max(apart, Math.abs(Color.luminance(shot.getPixel(x, y)) - Color.luminance(back.data)));
        assertTrue("title apart from the background by " + apart, apart > 0.5f);
        assertNotEquals(View.VISIBLE, row.findViewById(R.id.trl_line_durch).getVisibility());
    }

    @Test
    public void historyListsTheVisitedNodes() throws Exception {
        ActivityClassic classic = tree(FromStart.setUp());
        Knoten bank = add(classic, "Bank");
        Knoten garden = add(classic, "Garden");
        select(classic, bank);
        classic.findViewById(R.id.mainbar_splitterButton).performLongClick();
        settle();
        ArrayList<Object> shown = new ArrayList<>();
        for (Object k : classic.knotenList.getItems().getSource())
            shown.add(k);
        assertEquals(Arrays.asList(bank, garden), shown.subList(0, 2));
    }

    @Test
    public void expanderHidesAndShowsTheChildren() throws Exception {
        ActivityClassic classic = tree(FromStart.setUp());
        Knoten bank = add(classic, "Bank");
        Knoten garden = add(classic, "Garden");
        Knoten root = bank.getParent();
        View expander = null;
        for (int i = 0; i < classic.knotenList.getChildCount(); i++)
            if ((classic.knotenList.getChildAt(i) instanceof KnotenView) && (((KnotenView) classic.knotenList.getChildAt(i)).getKnoten() == root))
                expander = classic.knotenList.getChildAt(i).findViewById(R.id.trl_expander);
        expander.performClick();
        settle();
        assertEquals(Arrays.asList(root), new ArrayList<>(classic.knotenList.getItems().getSource()));
        expander.performClick();
        settle();
        assertTrue(classic.knotenList.getItems().getSource().containsAll(Arrays.asList(root, bank, garden)));
    }

    @Test
    public void rowWithoutTitleComesToRest() throws Exception {
        // a kept node without a title (as other screens save one) has an empty header in its row
        SyncVault vault = TreeVault.open(tmp.getRoot());
        new Knoten(vault.getRoot(), Placement.Hinten).saveNew();
        ActivityClassic classic = Robolectric.buildActivity(ActivityClassic.class).setup().get();
        settle();
        assertEquals(Arrays.asList(null, null), TreeVault.rows(classic.knotenList));
    }

    @Test
    public void nodesNestUnderANodeTheUserAdded() throws Exception {
        ActivityVideoList list = FromStart.setUp();
        ActivityClassic classic = tree(list);
        Knoten bank = add(classic, "Bank");
        // "add" selects the new node, so the next "add" puts its child there
        assertSame(bank, add(classic, "Garden").getParent());
        classic.onBackPressed();
        classic = tree(list);
        assertSame(row(classic, "Bank"), row(classic, "Garden").getParent());
        list = FromStart.restart(classic, list);
        classic = tree(list);
        assertEquals("Bank", row(classic, "Garden").getParent().getTitle());
    }

    @Test
    public void titlesAndFieldValuesAreKept() throws Exception {
        ActivityVideoList list = FromStart.setUp();
        ActivityClassic classic = tree(list);
        Knoten root = classic.currentKnoten;
        add(classic, "Bank");
        Knoten garden = add(classic, "Garden");
        addField(classic, "Schluessel", "Regal 3");
        addField(classic, "Code", "4711");
        // a new field without a value is not added
        addField(classic, "Leer", "");
        select(classic, root);
        select(classic, garden);
        assertEquals("Schluessel=Regal 3;Code=4711;", shownFields(classic.findViewById(R.id.kfv_table)));
        // left (the app saves) and opened again; in edit mode a value typed over the old one
        classic.onBackPressed();
        FromStart.leave(classic);
        classic = tree(list);
        select(classic, garden);
        classic.findViewById(R.id.kfv_edit).performClick();
        settle();
        editor(field(classic.findViewById(R.id.kfv_table), "Code")).setText("0815");
        select(classic, root);
        list = FromStart.restart(classic, list);
        classic = tree(list);
        assertNotNull(row(classic, "Bank"));
        select(classic, row(classic, "Garden"));
        assertEquals("Schluessel=Regal 3;Code=0815;", shownFields(classic.findViewById(R.id.kfv_table)));
    }

    /** A field emptied to be typed anew, the app paused and resumed meanwhile (the pause writes the node): the value typed after is kept. */
    @Test
    public void valueTypedAfterAPauseIsKept() throws Exception {
        ActivityVideoList list = FromStart.setUp();
        list.getIconView().performClick();
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.an_btn_admin).performClick();
        settle();
        ActivityController<ActivityClassic> tree = Robolectric.buildActivity(ActivityClassic.class, StartVault.next(list)).setup();
        ActivityClassic classic = tree.get();
        settle();
        Knoten root = classic.currentKnoten;
        Knoten garden = add(classic, "Garden");
        addField(classic, "Code", "4711");
        editor(field(classic.findViewById(R.id.kfv_table), "Code")).setText("");
        tree.pause().stop().restart().start().resume();
        settle();
        editor(field(classic.findViewById(R.id.kfv_table), "Code")).setText("0815");
        select(classic, root);
        select(classic, garden);
        assertEquals("Code=0815;", shownFields(classic.findViewById(R.id.kfv_table)));
    }

    @Test
    public void typedLetterSearchesTheTree() throws Exception {
        SyncVault vault = TreeVault.open(tmp.getRoot());
        Knoten root = vault.getRoot();
        root.setTitle("root");
        TreeVault.child(root, "alpha");
        TreeVault.child(root, "beta");
        ActivityClassic classic = Robolectric.buildActivity(ActivityClassic.class).setup().get();
        TreeVault.idle();
        assertEquals(Arrays.asList("root", "alpha", "beta"), TreeVault.rows(classic.knotenList));
        // a typed letter starts a search from the tree; the most recently changed comes first, so the order follows the clock
        classic.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        TreeVault.waitFor("search rows", () -> classic.navMode == 2 && new HashSet<>(TreeVault.rows(classic.knotenList)).equals(new HashSet<>(Arrays.asList("alpha", "beta"))));
    }

    @Test
    public void deleteFromMenuTrashesAfterUndoNotice() throws Exception {
        SyncVault vault = TreeVault.open(tmp.getRoot());
        Knoten alpha = TreeVault.child(vault.getRoot(), "alpha");
        ActivityClassic classic = Robolectric.buildActivity(ActivityClassic.class).setup().get();
        TreeVault.idle();
        // a tap on a row (onOpenKnoten) selects the node
        Channels.onOpenKnoten.dispatch(classic.knotenList, alpha);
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
        Channels.onOpenKnoten.dispatch(picker.knotenList, beta);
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
