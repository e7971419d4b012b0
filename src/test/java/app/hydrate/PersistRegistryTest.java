package app.hydrate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.index.Indexed;
import core.app.hydrate.RegistryBuilder;
import core.app.hydrate.TypeRegistry;

/**
 * The type registry (keys by number, version checks, migration of moved keys) and the replication
 * of one domain's changes to another through process(byte[]).
 */
@RunWith(RobolectricTestRunner.class)
public class PersistRegistryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public static class Alpha extends BaseStream {
        String name;

        Alpha(ObjectDomain domain, String name) {
            super(domain, true);
            this.name = name;
        }

        Alpha(Context3 context) {
            super(context, true);
        }
    }

    public static class Beta extends BaseStream {
        int count;
        @Persist.Version(2)
        String note;

        Beta(ObjectDomain domain, int count) {
            super(domain, true);
            this.count = count;
        }

        Beta(Context3 context) {
            super(context, true);
        }
    }

    public static class Flags extends BaseStream {
        boolean[] set;
        String name;

        Flags(ObjectDomain domain, boolean[] set, String name) {
            super(domain, true);
            this.set = set;
            this.name = name;
        }

        Flags(Context3 context) {
            super(context, true);
        }
    }

    /** Creates an Alpha in the receiving domain and answers with its key. */
    public static class Put extends AbstractHandler {
        String name;

        Put() {
        }

        Put(Context3 context) {
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            session.write(new Ack(new Alpha(session.getDomain(), name).getKey()));
        }
    }

    /** Creates an Alpha in the receiving domain named by the list's names, and answers with its key. */
    public static class PutAll extends AbstractHandler {
        TypedList<String> names;

        PutAll() {
        }

        PutAll(Context3 context) {
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            session.write(new Ack(new Alpha(session.getDomain(), String.join(",", names)).getKey()));
        }
    }

    public static class Ack implements Indexed {
        int key;

        Ack(int key) {
            this.key = key;
        }

        Ack() {
        }
    }

    private static RegistryBuilder builder(int version, int minVersion, Class<?>... types) {
        RegistryBuilder b = new RegistryBuilder();
        b.typeId = 4711;
        b.version = version;
        b.minVersion = minVersion;
        for (Class<?> t : types)
            b.register(t);
        return b;
    }

    private ObjectDomain open(String name, RegistryBuilder b) throws Exception {
        return new ObjectDomain(BlockFileStore.openFile(new File(tmp.getRoot(), name).getPath()), b);
    }

    @Test
    public void numberedKeysAndVersionChecks() throws Exception {
        RegistryBuilder b = builder(2, 1, Alpha.class);
        b.register(Beta.class, 7);
        TypeRegistry registry = new TypeRegistry(b);
        assertEquals(7, registry.defaultSession().findSerializer(Beta.class).getKey());
        assertEquals(TypeRegistry.FIRST_FREE_KEY, registry.defaultSession().findSerializer(Alpha.class).getKey());
        assertEquals(7, registry.getInfo().keyTable.resolve(1, 2)[0]);

        ObjectDomain v1 = open("v.db", builder(1, 1, Alpha.class, Beta.class));
        int key = new Beta(v1, 3).getKey();
        v1.unloadAll();

        ObjectDomain v2 = open("v.db", builder(2, 1, Alpha.class, Beta.class));
        assertEquals(3, v2.<Beta>loadAs(key).count);
        assertEquals(ObjectDomain.MigrationState.Migrate, v2.getMigrationState());
        v2.unloadAll();
        try {
            open("v.db", builder(3, 3, Alpha.class, Beta.class));
            fail("a store older than minVersion opened");
        } catch (CorruptDataException expected) {
        }
    }

    @Test
    public void movedTypeKeysAreMigrated() throws Exception {
        ObjectDomain before = open("m.db", builder(1, 1, Alpha.class, Beta.class));
        int a = new Alpha(before, "moved").getKey();
        int b = new Beta(before, 5).getKey();
        before.unloadAll();

        ObjectDomain after = open("m.db", builder(1, 1, Beta.class, Alpha.class));
        assertTrue(after.needsMigration());
        assertEquals(ObjectDomain.MigrationState.Migrate, after.getMigrationState());
        after.saveDirty();
        after.unloadAll();

        ObjectDomain again = open("m.db", builder(1, 1, Beta.class, Alpha.class));
        assertEquals(ObjectDomain.MigrationState.OK, again.getMigrationState());
        assertEquals("moved", again.<Alpha>loadAs(a).name);
        assertEquals(5, again.<Beta>loadAs(b).count);
    }

    @Test
    public void booleanArraysReadBackAfterReopen() throws Exception {
        boolean[] set = {true, false, true, true, false, false, false, false, true};
        ObjectDomain before = open("f.db", builder(1, 1, Flags.class));
        int key = new Flags(before, set, "after the flags").getKey();
        before.unloadAll();

        Flags back = open("f.db", builder(1, 1, Flags.class)).loadAs(key);
        assertArrayEquals(set, back.set);
        assertEquals("after the flags", back.name);
    }

    @Test
    public void aUuidMovedToAnotherRecordStaysFoundWhenTheOldOneIsDeleted() throws Exception {
        ObjectDomain domain = open("u.db", builder(1, 1, Alpha.class));
        Alpha old = new Alpha(domain, "old tail");
        Alpha tail = new Alpha(domain, "new tail");
        UUID id = old.getOrCreateUuid();
        domain.setUuid(tail.getKey(), id);
        old.release((byte) 3);
        assertSame(tail, domain.findByUuid(id));
    }

    @Test
    public void replicationCarriesChangesAndAnswers() throws Exception {
        ObjectDomain sender = open("s.db", builder(1, 1, Alpha.class, Put.class, Ack.class, PutAll.class));
        ObjectDomain receiver = open("r.db", builder(1, 1, Alpha.class, Put.class, Ack.class, PutAll.class));
        Put put = new Put();
        put.name = "sent";
        Ack ack = new ObjectDomain.ReplicationBuilder(sender, receiver).add(put).commitFor(Ack.class);
        assertEquals("sent", receiver.<Alpha>loadAs(ack.key).name);

        // one list held by two records of one replication (a mail sent twice in one sync) reaches both
        PutAll first = new PutAll(), second = new PutAll();
        first.names = second.names = new TypedList<>();
        first.names.add("Ann");
        first.names.add("Bea");
        Object[] acks = new ObjectDomain.ReplicationBuilder(sender, receiver).add(first).add(second).commit();
        assertEquals(2, acks.length);
        for (Object each : acks)
            assertEquals("Ann,Bea", receiver.<Alpha>loadAs(((Ack) each).key).name);

        byte[] reply = receiver.process(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        try {
            new ObjectDomain.ReplicationBuilder(sender, data -> reply).add(put).commit();
            fail("a corrupt reply was accepted");
        } catch (CorruptDataException expected) {
        }
    }
}
