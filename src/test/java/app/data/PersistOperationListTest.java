package app.data;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * List operations queued in a SyncDomain and carried over the SyncLinks between bound lists, both
 * ways and through converters.
 */
@RunWith(RobolectricTestRunner.class)
public class PersistOperationListTest {

    @Test
    public void operationsReachLinkedLists() {
        ArrayShadowList<String> source = new ArrayShadowList<>();
        source.add("a");
        ArrayShadowList<String> mirror = new ArrayShadowList<>();
        mirror.bindIdentity(source);
        assertEquals(Arrays.asList("a"), new ArrayList<>(mirror));

        source.add("b");
        source.add(0, "c");
        source.remove(1);
        assertEquals(Arrays.asList("c", "b"), new ArrayList<>(mirror));

        mirror.add("d");
        assertEquals(Arrays.asList("c", "b", "d"), new ArrayList<>(source));

        ArrayShadowList<Integer> lengths = new ArrayShadowList<>();
        lengths.bindConverted(source, new Converter<String, Integer>() {
            @Override
            public Integer get(String item) {
                return item.length();
            }
        }, null);
        source.set(0, "long");
        assertEquals(Arrays.asList(4, 1, 1), new ArrayList<>(lengths));
        assertEquals(Arrays.asList("long", "b", "d"), new ArrayList<>(mirror));
    }

    @Test
    public void weakListIteratorRemovesWhatNextReturned() {
        WeakRefList<String> list = new WeakRefList<>();
        String a = "a", b = "b", c = "c";
        list.add(a);
        list.add(b);
        list.add(c);
        java.util.Iterator<String> it = list.iterable.iterator();
        assertEquals("a", it.next());
        assertEquals("b", it.next());
        it.remove();
        assertEquals("c", it.next());
        assertEquals(Arrays.asList("a", "c"), new ArrayList<>(list));
    }

    @Test
    public void sizeOnAnotherThreadWaitsForTheRunningTask() throws Exception {
        ArrayShadowList<String> list = new ArrayShadowList<>();
        CountDownLatch taskRuns = new CountDownLatch(1);
        CountDownLatch goOn = new CountDownLatch(1);
        Thread runner = new Thread(() -> list.enqueue(() -> {
            taskRuns.countDown();
            try {
                goOn.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            list.add("a");
        }));
        runner.start();
        taskRuns.await();
        int[] size = {-1};
        Thread reader = new Thread(() -> size[0] = list.size());
        reader.start();
        reader.join(200);
        goOn.countDown();
        reader.join();
        runner.join();
        assertEquals(1, size[0]);
    }
}
