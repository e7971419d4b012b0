package com.JalnoVo.Parole.Android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Android.Classic.KnotenView;
import com.JalnoVo.Parole.Android.Tools.ActivityGlobalStack;
import com.JalnoVo.Parole.Android.Unlock.UnlockVault;
import com.JalnoVo.Video.R;

import syncserver.SyncServer;

/** Rows of the tree editor from the start: nodes duplicated, put on the stack and pasted, moved into the node above, a row dragged (a screen tall enough for the rows). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class TreeStackDragTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SyncServer server;

    @After
    public void close() {
        BaumHandler.instance.attachCache.clear();
        ParoleSettings.instance.globalStackMove.resetToDefault();
        ParoleSettings.instance.syncServer.resetToDefault();
        StartVault.reset();
        if (server != null)
            server.stop();
    }

    @Test
    public void nodesPutOnTheStackAreCopiedAndMovedIntoAFolder() throws Exception {
        server = FromStart.server(tmp.newFolder("server"));
        // the stack pastes into a published file: "Put on server" from the tree's navigation, which adds no node
        ActivityClassic classic = FromStart.tree();
        Knoten root = classic.currentKnoten;
        int before = root.getChildren().size();
        FromStart.publish(classic);
        assertEquals(before, root.getChildren().size());
        Knoten[] nodes = add(classic, root, "Tresor", "Ausweis", "Pass", "Karte");
        row(classic, nodes[0]).findViewById(R.id.trl_header).performClick();
        FromStart.idle();
        ClassicTreeTest.addField(classic, "Code", "4711");
        // the mistake: with nothing on the stack there is nothing to paste
        assertFalse(shadowOf(classic).clickMenuItem(R.id.menuItem_paste));

        // copy (the switch as it starts), Pass struck out on the stack: the originals stay, their copies land in the folder
        Knoten folder = root.getChildren().get(1);
        toStackAndPaste(classic, folder, false, "2 copied", nodes[2], nodes[0], nodes[1], nodes[2]);
        assertSame(root, nodes[0].getParent());
        assertSame(root, nodes[1].getParent());
        assertEquals(List.of("Tresor", "Ausweis"), titles(folder));
        // the copy is a card with Tresor's field
        ClassicTreeTest.select(classic, folder.getChildren().get(0));
        assertEquals("Code=4711;", ClassicTreeTest.shownFields(classic.findViewById(R.id.kfv_table)));

        // move: the switch turned, Pass (still on the stack) taken in again
        toStackAndPaste(classic, folder, true, "2 moved", nodes[2], nodes[3]);
        assertSame(folder, nodes[2].getParent());
        assertSame(folder, nodes[3].getParent());
        assertEquals(List.of("Tresor", "Ausweis", "Pass", "Karte"), titles(folder));
        List<String> left = titles(root);
        assertEquals(List.of("Tresor", "Ausweis"), left.subList(left.size() - 2, left.size()));
    }

    @Test
    public void theStackStaysOpenWhileAnItemIsLeft() throws Exception {
        server = FromStart.server(tmp.newFolder("server"));
        ActivityClassic classic = FromStart.tree();
        Knoten root = classic.currentKnoten;
        FromStart.publish(classic);
        Knoten folder = root.getChildren().get(1);
        Knoten tresor = add(classic, root, "Tresor")[0];
        // the folder itself on the stack too: it is not copied into itself, so it stays there
        for (Knoten node : new Knoten[] { tresor, folder })
            rowMenu(classic, node, R.id.menuItemKnoten_toStack);
        row(classic, folder).findViewById(R.id.trl_header).performClick();
        FromStart.idle();
        assertTrue(shadowOf(classic).clickMenuItem(R.id.menuItem_paste));
        ActivityGlobalStack stack = FromStart.follow(classic, ActivityGlobalStack.class);
        stack.findViewById(R.id.ags_btnExecute).performClick();
        FromStart.waitFor("1 copied", () -> "1 copied".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of("Tresor"), titles(folder));
        assertFalse("the stack closed with the folder left on it", stack.isFinishing());
    }

    @Test
    public void duplicatesShowRightAfterTheirNodes() throws Exception {
        ActivityClassic classic = FromStart.tree();
        Knoten root = classic.currentKnoten;
        Knoten tresor = add(classic, root, "Tresor")[0];
        ClassicTreeTest.addField(classic, "Code", "4711");
        Knoten[] cards = { tresor, add(classic, root, "Karte")[0] };
        for (Knoten card : cards) {
            rowMenu(classic, card, R.id.menuItemKnoten_duplicate);
            Knoten copy = root.getChildren().get(root.getChildren().indexOf(card) + 1);
            assertEquals(card.getTitle(), copy.getTitle());
            assertSame(copy, classic.currentKnoten);
            row(classic, copy);
        }
        assertEquals("Karte", classic.currentKnoten.getTitle());
        ClassicTreeTest.select(classic, root.getChildren().get(root.getChildren().indexOf(cards[0]) + 1));
        assertEquals("Code=4711;", ClassicTreeTest.shownFields(classic.findViewById(R.id.kfv_table)));
        // the mistake: the root has no parent to hold a copy
        int count = root.getChildren().size();
        rowMenu(classic, root, R.id.menuItemKnoten_duplicate);
        assertEquals(count, root.getChildren().size());
    }

    @Test
    public void nodesMoveIntoTheCardAboveThem() throws Exception {
        ActivityClassic classic = FromStart.tree();
        Knoten root = classic.currentKnoten;
        Knoten[] nodes = add(classic, root, "Bank", "Carport", "Garten");
        rowMenu(classic, nodes[1], R.id.menuItemKnoten_movePrev2Sub);
        rowMenu(classic, nodes[2], R.id.menuItemKnoten_movePrev2Sub);
        assertEquals(List.of("Carport", "Garten"), titles(nodes[0]));
        assertSame(nodes[0], root.getChildren().get(root.getChildren().size() - 1));
        // the mistake: the card's first node has nothing above it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row(classic, nodes[0]).findViewById(R.id.trl_expander).performClick();
        FromStart.idle();
        assertTrue(row(classic, nodes[1]).findViewById(R.id.trl_header).showContextMenu());
        assertFalse(classic.onContextItemSelected(new RoboMenuItem(R.id.menuItemKnoten_movePrev2Sub)));
        assertEquals(List.of("Carport", "Garten"), titles(nodes[0]));
    }

    @Test
    public void aDraggedRowLandsWhereItIsDropped() throws Exception {
        ActivityClassic classic = FromStart.tree();
        Knoten root = classic.currentKnoten;
        Knoten[] cards = add(classic, root, "Bank", "Garten");
        List<Knoten> children = root.getChildren();
        Knoten above = children.get(children.indexOf(cards[0]) - 1);
        KnotenView first = rowMenu(classic, cards[0], R.id.menuItemKnoten_move);
        assertTrue(classic.knotenList.isMoveMode());

        // the first card dragged up by one row, then held (a long press on the dragged row drops it)
        float x = 100, y = first.getTop() + first.getHeight() / 2f;
        touch(classic, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++)
            touch(classic, MotionEvent.ACTION_MOVE, x, y - i * first.getHeight() / 10f);
        touch(classic, MotionEvent.ACTION_UP, x, y - first.getHeight());
        y = first.getTop() + first.getHeight() / 2f;
        touch(classic, MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        touch(classic, MotionEvent.ACTION_UP, x, y);

        assertFalse(classic.knotenList.isMoveMode());
        assertEquals(children.indexOf(above) - 1, children.indexOf(cards[0]));
        // and the tree shows it so: its rows are the root, then its children
        assertEquals(children.indexOf(cards[0]) + 1, classic.knotenList.getItems().getSource().indexOf(cards[0]));
    }

    /**
     * Row menu "To stack" on each node, the folder tapped, "paste"; on the stack screen, whose rows
     * are as high as the tree's, measured at that size, and show their titles over their files, the icon of toggle's
     * row (it is struck out or taken in again), the switch turned to move or not, its button.
     */
    private static void toStackAndPaste(ActivityClassic classic, Knoten folder, boolean move, String done, Knoten toggle, Knoten... nodes) throws Exception {
        for (Knoten node : nodes) {
            rowMenu(classic, node, R.id.menuItemKnoten_toStack);
            assertEquals(node.getTitle() + " put on the stack", ShadowToast.getTextOfLatestToast());
        }
        row(classic, folder).findViewById(R.id.trl_header).performClick();
        FromStart.idle();
        assertTrue(shadowOf(classic).clickMenuItem(R.id.menuItem_paste));
        ActivityGlobalStack stack = FromStart.follow(classic, ActivityGlobalStack.class);
        LazyListView lines = stack.findViewById(R.id.ags_itemList);
        View toggleLine = null;
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < lines.getChildCount(); i++) {
            View line = lines.getChildAt(i);
            AutoSizeText header = line.findViewById(R.id.gsil_header);
            if (header == null)
                continue;    // the list's scroll bars
            assertEquals(classic.knotenList.getItemSize(), line.getHeight());
            // the row is measured at the size it is laid out at, so its title has a size and draws
            assertEquals(line.getWidth() + "x" + line.getHeight(), line.getMeasuredWidth() + "x" + line.getMeasuredHeight());
            if (header.getWidth() > 0 && header.getHeight() > 0)
                shown.add(header.getText().toString());
            assertTrue("the node's file line has a height", line.findViewById(R.id.gsil_fileBezeichnung).getHeight() > 0);
            if (toggle.getTitle().contentEquals(header.getText()))
                toggleLine = line;
        }
        for (Knoten node : nodes)
            assertTrue(node.getTitle() + " shown in " + shown, shown.contains(node.getTitle()));
        toggleLine.findViewById(R.id.gsil_icon).performClick();
        if (move)
            stack.findViewById(R.id.ags_moveOrcopy).performClick();
        stack.findViewById(R.id.ags_btnExecute).performClick();
        assertTrue(UnlockVault.pumpUntil(stack::isFinishing));
        assertEquals(done, ShadowToast.getTextOfLatestToast());
    }

    /** For each title: the root tapped, "add", the title typed on the new node's page. */
    private static Knoten[] add(ActivityClassic classic, Knoten root, String... titles) throws Exception {
        Knoten[] added = new Knoten[titles.length];
        for (int i = 0; i < titles.length; i++) {
            row(classic, root).findViewById(R.id.trl_header).performClick();
            FromStart.idle();
            assertTrue(shadowOf(classic).clickMenuItem(R.id.menuItem_add));
            FromStart.idle();
            ((EditText) classic.findViewById(R.id.kpc_kopf)).setText(titles[i]);
            FromStart.idle();
            added[i] = classic.currentKnoten;
            assertSame(root, added[i].getParent());
        }
        return added;
    }

    private static List<String> titles(Knoten parent) {
        List<String> titles = new ArrayList<>();
        for (Knoten child : parent.getChildren())
            titles.add(child.getTitle());
        return titles;
    }

    private static KnotenView row(ActivityClassic classic, Knoten knoten) throws Exception {
        KnotenView[] found = new KnotenView[1];
        assertTrue(UnlockVault.pumpUntil(() -> {
            for (int i = 0; i < classic.knotenList.getChildCount(); i++)
                if (classic.knotenList.getChildAt(i) instanceof KnotenView && ((KnotenView) classic.knotenList.getChildAt(i)).getKnoten() == knoten)
                    found[0] = (KnotenView) classic.knotenList.getChildAt(i);
            return found[0] != null;
        }));
        return found[0];
    }

    /** The row's context menu, and one of its items. */
    private static KnotenView rowMenu(ActivityClassic classic, Knoten knoten, int item) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        KnotenView row = row(classic, knoten);
        assertTrue(row.findViewById(R.id.trl_header).showContextMenu());
        assertTrue(classic.onContextItemSelected(new RoboMenuItem(item)));
        FromStart.idle();
        return row;
    }

    private static void touch(ActivityClassic classic, int action, float x, float y) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        classic.knotenList.dispatchTouchEvent(event);
        event.recycle();
        FromStart.idle();
    }
}
