package com.JalnoVo.Parole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.hydrate.BlockFileStore;
import app.hydrate.ObjectDomain;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lists of nodes: moves made in a list are written back to the nodes that hold them. */
@RunWith(RobolectricTestRunner.class)
public class NodeListsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SyncVault vault;

    @Before
    public void setUp() throws Exception {
        ParoleMessage domain = new ParoleMessage(BlockFileStore.openFile(new File(tmp.getRoot(), "v.db").getPath()));
        vault = ParoleMessage.entityFromMessage(domain);
    }

    @Test
    public void subTaskMovesReachTheOwner() {
        Knoten task = new Knoten(vault.getRoot(), Placement.Hinten);
        Knoten a = new Knoten(task, Placement.Hinten);
        Knoten b = new Knoten(task, Placement.Hinten);
        Knoten c = new Knoten(task, Placement.Hinten);
        SubTaskList list = new SubTaskList();
        list.setOwner(task);
        assertEquals(3, list.size());

        list.moveRange(0, 2, false);
        assertSame(b, list.get(0));
        assertSame(a, list.get(2));
        assertSame(b, task.getChildren().get(0));
        assertSame(c, task.getChildren().get(1));
        assertSame(a, task.getChildren().get(2));
    }

    @Test
    public void playlistMovesReachTheStoredTracks() {
        Knoten tracks = new Knoten(vault.getRoot(), Placement.Hinten);
        vault.setSlot(22, tracks);
        Knoten a = new Knoten(vault.getRoot(), Placement.Hinten);
        Knoten b = new Knoten(vault.getRoot(), Placement.Hinten);
        Knoten c = new Knoten(vault.getRoot(), Placement.Hinten);
        tracks.add(a);
        tracks.add(b);
        tracks.add(c);

        PlaylistQueue queue = new PlaylistQueue(tracks);
        queue.refresh();
        assertEquals(3, queue.handler.size());
        assertSame(c, queue.handler.get(0));

        // The queue shows the newest track first: moving its top row to the bottom puts c first.
        queue.handler.moveRange(0, 2, false);
        assertSame(c, tracks.getItems().get(0));
        assertSame(a, tracks.getItems().get(1));
        assertSame(b, tracks.getItems().get(2));
        queue.refresh();
        assertSame(b, queue.handler.get(0));
        assertSame(c, queue.handler.get(2));
    }

    @Test
    public void mailListMovesReachTheMailRoot() throws Exception {
        Knoten mail = new Knoten(vault.getRoot(), Placement.Hinten);
        vault.setSlot(21, mail);
        MailConversation a = new MailConversation(vault.getRoot());
        MailConversation b = new MailConversation(vault.getRoot());
        MailConversation c = new MailConversation(vault.getRoot());
        Knoten book = new Knoten(vault.getRoot(), Placement.Hinten);
        Credential me = new Credential(book, "me@example.org", false);
        vault.operations.setCredential(me);
        Credential ann = new Credential(book, "ann@example.org", true);
        for (MailConversation thread : new MailConversation[] {a, b, c}) {
            Connection received = new Connection(me);
            received.setRef(ObjectDomain.refOf(ann));
            thread.createReportFor(received);
            mail.add(thread);
        }

        ItemListView view = new ItemListView(mail);
        view.refresh();
        assertEquals(3, view.handler.size());
        assertSame(a, view.handler.get(0));

        view.handler.moveRange(0, 2, false);
        assertSame(b, mail.getItems().get(0));
        assertSame(a, mail.getItems().get(2));
    }

    private Knoten child(Knoten parent, String title) {
        Knoten node = new Knoten(parent, Placement.Hinten);
        node.setTitle(title);
        return node;
    }

    @Test
    public void sortedListsShowAncestorsAndKeepMovesAsManualOrder() {
        Knoten folder = child(vault.getRoot(), "folder");
        Knoten c = child(folder, "c");
        Knoten a = child(folder, "a");
        Knoten b = child(folder, "b");
        folder.setMode(NodeMode.Sorted);

        SortedChildList sortedView = new SortedChildList(folder, false);
        sortedView.refresh();
        assertSame(a, sortedView.handler.get(0));
        assertFalse(sortedView.handler.canMove(0, 2, false));

        SortedItemList view = new SortedItemList(folder, folder);
        view.refresh();
        assertEquals(4, view.handler.size());
        assertSame(folder, view.handler.get(0));
        assertSame(a, view.handler.get(1));
        assertFalse(view.handler.canMove(0, 2, false));

        view.handler.moveRange(3, 1, false);
        assertEquals(NodeMode.Index, folder.getMode());
        assertSame(c, folder.getChildren().get(0));
        assertSame(a, folder.getChildren().get(1));
        assertSame(b, folder.getChildren().get(2));

        SortedChildList manual = new SortedChildList(folder, false);
        manual.refresh();
        manual.handler.moveRange(2, 0, false);
        assertSame(b, folder.getChildren().get(0));
        assertSame(c, folder.getChildren().get(1));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void trackOrderTakesTheRequestedOrder() {
        Knoten album = child(vault.getRoot(), "album");
        Knoten a = child(album, "a");
        Knoten b = child(album, "b");
        Knoten c = child(album, "c");
        TrackOrderSync order = new TrackOrderSync();
        order.track = album;
        order.add(a);
        order.add(b);
        order.add(c);

        ObjectDomain.Ref<Knoten>[] wanted = new ObjectDomain.Ref[] {
                ObjectDomain.refOf(c), ObjectDomain.refOf(a), ObjectDomain.refOf(b)};
        assertTrue(order.applyOrder(wanted, false));
        assertSame(c, order.get(0));
        assertSame(a, order.get(1));
        assertSame(b, order.get(2));
        assertFalse(order.applyOrder(wanted, false));
    }
}
