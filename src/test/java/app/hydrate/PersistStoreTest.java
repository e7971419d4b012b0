package app.hydrate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import core.app.hydrate.RegistryBuilder;

/**
 * A domain in a block file: values under int keys are saved, the file is closed and opened again,
 * and the values come back lazily through refs; the same with encrypted records.
 */
@RunWith(RobolectricTestRunner.class)
public class PersistStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final byte[] FIRST = "first value".getBytes();
    private static final byte[] SECOND = "second, longer value".getBytes();

    private UUID uuid;

    private int[] writeTwo(String path, RegistryBuilder builder) throws Exception {
        ObjectDomain domain = new ObjectDomain(BlockFileStore.openFile(path), builder);
        ByteArrayValue a = new ByteArrayValue(domain, FIRST);
        ByteArrayValue b = new ByteArrayValue(domain, SECOND);
        assertTrue(a.getKey() > 0 && b.getKey() > a.getKey());
        uuid = b.getOrCreateUuid();
        domain.flush();
        assertFalse(a.isModified());
        domain.unloadAll();
        return new int[] {a.getKey(), b.getKey()};
    }

    private void readBack(String path, RegistryBuilder builder, int[] keys) throws Exception {
        ObjectDomain domain = new ObjectDomain(BlockFileStore.openFile(path), builder);
        ObjectDomain.Ref<ByteArrayValue> second = domain.refTo(keys[1]);
        assertNull(second.getLoaded());
        assertArrayEquals(SECOND, second.get().getBytes());
        assertArrayEquals(FIRST, domain.<ByteArrayValue>loadAs(keys[0]).getBytes());
        assertEquals(keys[1], second.get().getKey());
        assertSame(second.get(), domain.findByUuid(uuid));
    }

    @Test
    public void savedValuesReadBackThroughRefsAfterReopen() throws Exception {
        String path = new File(tmp.getRoot(), "plain.db").getPath();
        int[] keys = writeTwo(path, null);
        readBack(path, null, keys);
    }

    @Test
    public void cachedStreamKeepsItsBlocksAcrossReopen() throws Exception {
        String path = new File(tmp.getRoot(), "blocks.db").getPath();
        byte[] data = new byte[40];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        ObjectDomain domain = new ObjectDomain(BlockFileStore.openFile(path));
        CachedStream stream = new CachedStream(domain, new Streams.ArrayStream(data, false), 16);
        assertEquals(3, stream.getBlockCount());
        int key = stream.getKey();
        domain.unloadAll();

        domain = new ObjectDomain(BlockFileStore.openFile(path));
        ByteSource in = domain.<CachedStream>loadAs(key).openStream();
        byte[] back = new byte[40];
        int n = 0;
        while (n < back.length) {
            int r = in.read(back, n, back.length - n);
            assertTrue(r > 0);
            n += r;
        }
        assertArrayEquals(data, back);
    }

    @Test
    public void cachedStreamReadsTheRightByteAfterTwoSeeksInABlock() throws Exception {
        String path = new File(tmp.getRoot(), "seek.db").getPath();
        byte[] data = new byte[40];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        ObjectDomain domain = new ObjectDomain(BlockFileStore.openFile(path));
        ByteSource in = new CachedStream(domain, new Streams.ArrayStream(data, false), 16).openStream();
        assertEquals(3, in.seek(3));
        assertEquals(5, in.seek(5));
        byte[] back = new byte[4];
        assertEquals(4, in.read(back, 0, 4));
        assertArrayEquals(new byte[] {data[5], data[6], data[7], data[8]}, back);
    }

    @Test
    public void aStoreOfOneRecordTakesItsRewriteAfterReopen() throws Exception {
        String path = new File(tmp.getRoot(), "one.db").getPath();
        StoreBase store = BlockFileStore.openFile(path);
        store.write(0, FIRST);
        store.close(true);
        store = BlockFileStore.openFile(path);
        store.write(0, SECOND);
        store.close(true);
        assertArrayEquals(SECOND, BlockFileStore.openFile(path).read(0));
    }

    @Test
    public void encryptedRecordsHideTheirBytesAndReadBack() throws Exception {
        String path = new File(tmp.getRoot(), "sealed.db").getPath();
        RegistryBuilder builder = new RegistryBuilder();
        builder.encrypted = true;
        int[] keys = writeTwo(path, builder);
        String raw = new String(Files.readAllBytes(new File(path).toPath()), "ISO-8859-1");
        assertFalse(raw.contains("second, longer value"));
        readBack(path, builder, keys);
    }
}
