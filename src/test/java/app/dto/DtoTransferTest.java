package app.dto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.robolectric.RuntimeEnvironment;

import com.JalnoVo.Parole.files.share.FileListing;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Dto fields to and from bundles, intents and XML files, the plugin scan with no plugin installed,
 * and a DtoService answering Messenger requests.
 */
@RunWith(RobolectricTestRunner.class)
public class DtoTransferTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fieldsTravelThroughIntentAndBundle() {
        FileListing.ShareRequest request = new FileListing.ShareRequest();
        request.fileName.set("vault.pv");
        request.unlockedTill.set(1234L);
        request.missing.set(true);
        Intent intent = new Intent();
        request.writeRequest(intent);

        FileListing.ShareRequest received = new FileListing.ShareRequest();
        received.readRequest(intent);
        assertTrue(received.restored);
        assertEquals("vault.pv", received.fileName.get());
        assertEquals(Long.valueOf(1234L), received.unlockedTill.get());
        assertTrue(received.missing.get());
        assertTrue(received.triggerLoad.get());

        FileListing.ShareRequest none = new FileListing.ShareRequest();
        none.readRequest(new Intent());
        assertFalse(none.restored);
        assertEquals(Long.valueOf(Long.MIN_VALUE), none.unlockedTill.get());

        Bundle state = new Bundle();
        received.saveState(state);
        FileListing.ShareRequest restored = new FileListing.ShareRequest();
        restored.restoreState(state);
        assertEquals("vault.pv", restored.fileName.get());
    }

    @Test
    public void listOfDtosSurvivesAnXmlFile() throws Exception {
        FileListing.ListRequest list = new FileListing.ListRequest();
        ArrayList<FileListing.ListResult> items = new ArrayList<>();
        for (String name : new String[] {"a.pv", "b <&> c.pv"}) {
            FileListing.ListResult r = new FileListing.ListResult();
            r.fileName.set(name);
            r.backgroundSync.set(name.startsWith("b"));
            items.add(r);
        }
        list.items.set(items);
        File file = tmp.newFile("list.xml");
        list.writeXml(file);

        FileListing.ListRequest back = new FileListing.ListRequest();
        back.readXml(file);
        List<FileListing.ListResult> read = back.items.get();
        assertEquals(2, read.size());
        assertEquals("a.pv", read.get(0).fileName.get());
        assertEquals("b <&> c.pv", read.get(1).fileName.get());
        assertArrayEquals(new boolean[] {false, true},
                new boolean[] {read.get(0).backgroundSync.get(), read.get(1).backgroundSync.get()});
    }

    /** Two string lists, as a screen keeps its picked files and links. */
    public static class Picks extends Dto {
        public final StringArrayField files = new StringArrayField("files", null);
        public final StringArrayField urls = new StringArrayField("urls", null);
    }

    @Test
    public void stringArraysSurviveAnXmlFile() throws Exception {
        Picks picks = new Picks();
        picks.files.set(new String[] {"a.pv", "b.pv", "c.pv"});
        picks.urls.set(new String[] {"http://x.example/1", "http://x.example/2"});
        File file = tmp.newFile("picks.xml");
        picks.writeXml(file);

        Picks back = new Picks();
        back.readXml(file);
        assertArrayEquals(new String[] {"a.pv", "b.pv", "c.pv"}, back.files.get());
        assertArrayEquals(new String[] {"http://x.example/1", "http://x.example/2"}, back.urls.get());
    }

    @Test
    public void pluginScanFindsNoneInstalled() {
        PluginRegistry registry = new PluginRegistry(RuntimeEnvironment.getApplication(), "Parole");
        assertTrue(registry.getRegistered().isEmpty());
        assertFalse(registry.hasPlugins());
        assertTrue(registry.getRetryPlugins().isEmpty());
    }

    /**
     * A service whose request 1 echoes the file name and fails for "fail"; request 2 has no
     * request Dto.
     */
    public static class EchoService extends DtoService {
        @Override
        protected RequestHandler<?, ?> handlerFor(final int messageCode) {
            return new RequestHandler<FileListing.ShareRequest, FileListing.ListResult>() {
                @Override
                protected FileListing.ShareRequest createData() {
                    return messageCode == 1 ? new FileListing.ShareRequest() : null;
                }

                @Override
                protected FileListing.ListResult handle(FileListing.ShareRequest params) {
                    if ("fail".equals(params.fileName.get())) throw new IllegalStateException("no file");
                    FileListing.ListResult result = new FileListing.ListResult();
                    result.fileName.set(params.fileName.get() + "!");
                    return result;
                }
            };
        }
    }

    private Message ask(Messenger service, int what, String fileName) throws Exception {
        final List<Message> replies = new ArrayList<>();
        Message request = Message.obtain(null, what);
        request.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(Message.obtain(msg));
            }
        });
        if (fileName != null) {
            FileListing.ShareRequest dto = new FileListing.ShareRequest();
            dto.fileName.set(fileName);
            Bundle data = new Bundle();
            data.putBundle("PluginRequest", dto.toBundle());
            request.setData(data);
        }
        service.send(request);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, replies.size());
        return replies.get(0);
    }

    @Test
    public void serviceAnswersRequestsAndErrors() throws Exception {
        EchoService service = Robolectric.setupService(EchoService.class);
        Messenger messenger = new Messenger(service.onBind(new Intent()));

        Message ok = ask(messenger, 1, "vault.pv");
        assertEquals(0, ok.arg2);
        FileListing.ListResult result = new FileListing.ListResult();
        result.restoreFrom(ok.getData().getBundle("PluginResponse"));
        assertEquals("vault.pv!", result.fileName.get());

        Message failed = ask(messenger, 1, "fail");
        assertEquals(1, failed.arg2);
        assertEquals("no file", failed.getData().getString("ErrorMessage"));
        assertEquals(IllegalStateException.class.getName(), failed.getData().getString("ErrorType"));

        assertEquals(3, ask(messenger, 1, null).arg2);
        Message noDto = ask(messenger, 2, "vault.pv");
        assertEquals(2, noDto.arg2);
        assertNull(noDto.getData().getBundle("PluginResponse"));
    }
}
