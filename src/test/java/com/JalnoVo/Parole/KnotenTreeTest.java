package com.JalnoVo.Parole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.hydrate.BlockFileStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A tree of nodes in a vault: children in order, flags, move, duplicate, trash and restore. */
@RunWith(RobolectricTestRunner.class)
public class KnotenTreeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Knoten child(Knoten parent, String title) {
        Knoten node = new Knoten(parent, Placement.Hinten);
        node.setTitle(title);
        return node;
    }

    @Test
    public void buildsMovesAndTrashesNodes() throws Exception {
        ParoleMessage domain = new ParoleMessage(BlockFileStore.openFile(new File(tmp.getRoot(), "v.db").getPath()));
        SyncVault vault = ParoleMessage.entityFromMessage(domain);
        final List<Knoten> added = new ArrayList<>();
        vault.addListener(new SyncListener() {
            public void onChanged() {}
            public void onCurrentChanged() {}
            public void onStateChanged(Knoten node) {}
            public void onNodeAdded(Knoten node) { added.add(node); }
            public void onClosed() {}
            public app.threads.Signal getSignal() { return null; }
        });
        Knoten root = vault.getRoot();
        Knoten a = child(root, "a");
        Knoten b = child(root, "b");
        Knoten c = child(a, "c");
        assertEquals(3, added.size());
        assertSame(a, c.getParent());

        root.moveChild(b, 0);
        assertSame(b, root.getChildren().get(0));
        a.setFlag(44);
        assertTrue(a.hasFlag(44));
        assertFalse(a.hasFlag(3));

        assertTrue(c.moveTo(b, -1));
        assertSame(b, c.getParent());
        assertFalse(a.hasChild(c));
        assertFalse(b.moveTo(c, -1));

        Knoten copy = b.duplicate();
        assertEquals("b", copy.getTitle());
        assertEquals(0, copy.getChildren().size());
        assertSame(copy, root.getChildren().get(root.indexOf(b) + 1));

        assertTrue(a.delete());
        assertNull(a.getParent());
        assertFalse(root.hasChild(a));
        assertTrue(a.restore());
        assertSame(root, a.getParent());

        assertTrue(c.delete());
        vault.emptyTrash();
        assertFalse(c.isValid());
        assertEquals(0, b.getChildren().size());
    }
}
