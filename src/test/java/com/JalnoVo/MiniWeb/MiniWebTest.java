package com.JalnoVo.MiniWeb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MiniWebTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static HttpURLConnection get(ServerConfig config, String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(config.getBaseUrl() + path).openConnection();
        c.setInstanceFollowRedirects(false);
        return c;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        return out.toString("UTF-8");
    }

    @Test
    public void serverAnswersFileRedirectAndErrorWithThreeWorkersAtMost() throws Exception {
        File root = tmp.newFolder("site");
        Files.write(new File(root, "hello.txt").toPath(), "Hello".getBytes(StandardCharsets.UTF_8));
        assertTrue(new File(root, "docs").mkdir());
        int port;
        try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        final ServerConfig config = new ServerConfig();
        config.setPort(port);
        config.setupMimeTypes();
        config.getRoot().register(new ResourceSource("", root.getPath(), RuntimeEnvironment.getApplication()));
        WebServer server = new WebServer(config);
        final AtomicInteger workers = new AtomicInteger();
        server.setEventListener(new WebServer.EventListener() {
            @Override
            public void onEvent(ServerEvent event) {
                if (event.type == ServerEventType.ThreadStarted) workers.incrementAndGet();
            }
        });
        server.start();
        try {
            assertTrue(server.isRunning());
            HttpURLConnection c = get(config, "/hello.txt");
            assertEquals(200, c.getResponseCode());
            assertEquals("text/plain", c.getContentType());
            assertEquals(5, c.getContentLength());
            assertEquals("MiniWeb", c.getHeaderField("Server"));
            assertEquals("Hello", read(c.getInputStream()));

            c = get(config, "/docs");
            assertEquals(301, c.getResponseCode());
            assertEquals("docs/", c.getHeaderField("Location"));

            c = get(config, "/missing.txt");
            assertEquals(404, c.getResponseCode());
            assertEquals("text/html", c.getContentType());
            assertTrue(read(c.getErrorStream()).contains("<h1>404 Not Found</h1>"));

            ExecutorService clients = Executors.newFixedThreadPool(8);
            ArrayList<Future<String>> answers = new ArrayList<>();
            for (int i = 0; i < 16; i++) {
                answers.add(clients.submit(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return read(get(config, "/hello.txt").getInputStream());
                    }
                }));
            }
            for (Future<String> answer : answers) assertEquals("Hello", answer.get());
            clients.shutdown();
            assertTrue(workers.get() >= 1 && workers.get() <= 3);
        } finally {
            server.stop();
        }
        assertFalse(server.isRunning());
        try {
            new Socket(InetAddress.getLoopbackAddress(), port).close();
            fail("still listening");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void headersKeepLatinDigitsUnderAnArabicLocale() throws Exception {
        File root = tmp.newFolder("site");
        Files.write(new File(root, "hello.txt").toPath(), "Hello".getBytes(StandardCharsets.UTF_8));
        int port;
        try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        ServerConfig config = new ServerConfig();
        config.setPort(port);
        config.setupMimeTypes();
        config.getRoot().register(new ResourceSource("", root.getPath(), RuntimeEnvironment.getApplication()));
        WebServer server = new WebServer(config);
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        server.start();
        try {
            HttpURLConnection c = get(config, "/hello.txt");
            assertEquals(200, c.getResponseCode());
            assertEquals(5, c.getContentLength());
            assertEquals("Hello", read(c.getInputStream()));
        } finally {
            server.stop();
            Locale.setDefault(before);
        }
    }

    @Test
    public void templateFillsVariablesAndLoops() {
        Template page = new Template("<h1><%title%></h1><%:body%><ul><%[row%><li><%item%></li><%]row%></ul>");
        page.setVar("title", "Tom & <Jerry>");
        page.setVar("body", "<p>raw</p>");
        Template.Value rows = page.getVar("row");
        rows.getTemplate().setVar("item", "a");
        rows.getTemplate().setVar("item", "b");
        assertEquals("<h1>Tom &amp; &lt;Jerry&gt;</h1><p>raw</p><ul><li>a</li><li>b</li></ul>", page.render());
    }
}
