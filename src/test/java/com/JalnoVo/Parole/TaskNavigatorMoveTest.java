package com.JalnoVo.Parole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.hydrate.BlockFileStore;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A folder's list view: loading shows its children, and a move in the list is written back. */
@RunWith(RobolectricTestRunner.class)
public class TaskNavigatorMoveTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void movesInTheListReachTheFolder() throws Exception {
        ParoleMessage domain = new ParoleMessage(BlockFileStore.openFile(new File(tmp.getRoot(), "v.db").getPath()));
        SyncVault vault = ParoleMessage.entityFromMessage(domain);
        Knoten folder = new Knoten(vault.getRoot(), Placement.Hinten);
        Knoten a = new Knoten(folder, Placement.Hinten);
        Knoten b = new Knoten(folder, Placement.Hinten);
        Knoten c = new Knoten(folder, Placement.Hinten);

        TaskNavigator view = new TaskNavigator(folder);
        view.refresh();
        assertEquals(3, view.handler.size());
        assertSame(c, view.handler.get(2));

        view.handler.moveRange(2, 1, false);
        assertSame(a, folder.getChildren().get(0));
        assertSame(c, folder.getChildren().get(1));
        assertSame(b, folder.getChildren().get(2));
    }
}
