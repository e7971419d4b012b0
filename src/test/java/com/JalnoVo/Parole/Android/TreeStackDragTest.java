package com.JalnoVo.Parole.Android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Android.Classic.KnotenView;
import com.JalnoVo.Parole.Android.Tools.ActivityGlobalStack;
import com.JalnoVo.Parole.Android.Unlock.UnlockVault;
import com.JalnoVo.Video.R;

/** Rows of the tree editor from the start: nodes put on the stack and pasted, a row dragged (a screen tall enough for the rows). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class TreeStackDragTest {

    @After
    public void close() {
        BaumHandler.instance.attachCache.clear();
        ParoleSettings.instance.globalStackMove.resetToDefault();
        StartVault.reset();
    }

    @Test
    public void nodesPutOnTheStackAreCutAndCopiedIntoAFolder() throws Exception {
        ActivityClassic classic = FromStart.tree();
        Knoten root = classic.currentKnoten;
        Knoten[] cards = addTwoCards(classic, root);
        // the mistake: with nothing on the stack there is nothing to paste
        assertFalse(shadowOf(classic).clickMenuItem(R.id.menuItem_paste));
        for (Knoten card : cards) {
            rowMenu(classic, card, R.id.menuItemKnoten_toStack);
            assertEquals(" put on the stack", ShadowToast.getTextOfLatestToast());
        }

        // cut: the switch turned to "Move"
        Knoten folder = root.getChildren().get(1);
        paste(classic, folder, "2 moved");
        assertSame(folder, cards[0].getParent());
        assertSame(folder, cards[1].getParent());

        // copy: the switch turned back
        rowMenu(classic, cards[0], R.id.menuItemKnoten_toStack);
        Knoten other = root.getChildren().get(2);
        paste(classic, other, "1 copied");
        assertTrue(cards[0].isDescendantOf(other));
    }

    @Test
    public void aDraggedRowLandsWhereItIsDropped() throws Exception {
        ActivityClassic classic = FromStart.tree();
        Knoten root = classic.currentKnoten;
        Knoten[] cards = addTwoCards(classic, root);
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

    /** The folder tapped, "paste", the stack screen's switch turned, its button. */
    private static void paste(ActivityClassic classic, Knoten folder, String done) throws Exception {
        row(classic, folder).findViewById(R.id.trl_header).performClick();
        FromStart.idle();
        assertTrue(shadowOf(classic).clickMenuItem(R.id.menuItem_paste));
        ActivityGlobalStack stack = FromStart.follow(classic, ActivityGlobalStack.class);
        stack.findViewById(R.id.ags_moveOrcopy).performClick();
        stack.findViewById(R.id.ags_btnExecute).performClick();
        assertTrue(UnlockVault.pumpUntil(stack::isFinishing));
        assertEquals(done, ShadowToast.getTextOfLatestToast());
    }

    /** "add" on the root, the root tapped again, "add" again: two new cards under the root. */
    private static Knoten[] addTwoCards(ActivityClassic classic, Knoten root) throws Exception {
        assertTrue(shadowOf(classic).clickMenuItem(R.id.menuItem_add));
        FromStart.idle();
        Knoten first = classic.currentKnoten;
        row(classic, root).findViewById(R.id.trl_header).performClick();
        FromStart.idle();
        assertTrue(shadowOf(classic).clickMenuItem(R.id.menuItem_add));
        FromStart.idle();
        Knoten second = classic.currentKnoten;
        assertSame(root, first.getParent());
        assertSame(root, second.getParent());
        return new Knoten[] { first, second };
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
