package com.JalnoVo.Parole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.hydrate.BlockFileStore;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The fields of a node through its tag list: entries added are kept in the node's field list. */
@RunWith(RobolectricTestRunner.class)
public class FieldListTagsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void entriesAreStoredInTheFieldList() throws Exception {
        ParoleMessage domain = new ParoleMessage(BlockFileStore.openFile(new File(tmp.getRoot(), "v.db").getPath()));
        SyncVault vault = ParoleMessage.entityFromMessage(domain);
        FieldListNode node = new FieldListNode(vault.getRoot());
        TagList tags = node.getTagList();
        assertNotNull(tags.addEntry(new CardField("mail", "E-mail", (short) 0, (byte) 1), "ann@example.org"));
        tags.addEntry(new CardField("note"), "hello");
        tags.commit();

        assertEquals(2, node.loadFieldList().size());
        assertEquals("ann@example.org", node.loadFieldList().get(0).getValue());
        assertEquals("E-mail", tags.get(0).getTagOrNull().getLabel());
        assertEquals("hello", tags.get(1).getName());

        FieldListNode copy = new FieldListNode(vault.getRoot());
        TagList copied = copy.getTagList();
        assertNotNull(copied.addNamed("room", "4"));
        assertTrue(((ProviderTagList) copied).replaceTags(node.loadFieldList()));
        assertFalse(((ProviderTagList) copied).replaceTags(node.loadFieldList()));
        copied.commit();
        assertEquals(2, copy.loadFieldList().size());
        assertEquals("hello", copy.loadFieldList().get(1).getValue());
    }

    @Test
    public void groupEditsAreStoredAsBindings() throws Exception {
        ParoleMessage domain = new ParoleMessage(BlockFileStore.openFile(new File(tmp.getRoot(), "g.db").getPath()));
        SyncVault vault = ParoleMessage.entityFromMessage(domain);
        Knoten owner = new Knoten(vault.getRoot(), Placement.Hinten);
        GroupNode group = new GroupNode(owner);
        TagList bindings = group.getTagList();
        assertNotNull(bindings.addNamed("phone", "123"));
        assertNotNull(bindings.addEntry(new CardField("mail", "E-mail", (short) 0, (byte) 1), "ann@example.org"));
        assertTrue(bindings.commit());

        assertEquals(2, group.getBindings().size());
        assertEquals(2, owner.getDefinitions().size());
        bindings.flush();
        assertEquals(2, bindings.size());
        assertEquals("123", bindings.get(0).getName());
        assertEquals("E-mail", bindings.get(1).getTagOrNull().getLabel());
    }
}
