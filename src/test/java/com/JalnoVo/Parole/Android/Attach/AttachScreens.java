package com.JalnoVo.Parole.Android.Attach;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.hydrate.SeekableSource;
import lib.core.android.args.IntentArgs;

import com.JalnoVo.MiniWeb.ResourceSource;
import com.JalnoVo.MiniWeb.ServerConfig;
import com.JalnoVo.MiniWeb.WebServer;

import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Placement;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.Safe.ActivityVideoList;

/**
 * Set-up shared by the attach part's tests: a vault opened the way the app opens it (BaumHandler),
 * a node in it, and screens started by a calling screen with the argument the app hands over.
 */
public final class AttachScreens {

    private AttachScreens() {
    }

    /** Opens a new vault file in dir as the app's current file and adds a node titled title. */
    public static Knoten openNode(File dir, String title) {
        BaumHandler.instance.open(new File(dir, "notes.vault").getPath(), null, 0, true, false);
        assertNotNull(BaumHandler.instance.document);
        Knoten node = new Knoten(BaumHandler.instance.document.getRoot(), Placement.Hinten);
        node.setTitle(title);
        return node;
    }

    /** The video safe's list, which ActivityMain starts; here it serves as the screen that calls. */
    public static ParoleActivity caller() {
        return Robolectric.buildActivity(ActivityVideoList.class).setup().get();
    }

    /** Starts type from caller with startCall(argument, args, uri) and builds the intent it sent. */
    public static <T extends Activity> T call(ParoleActivity caller, Class<T> type, Object argument, IntentArgs args, Uri uri) {
        assertTrue(ParoleActivity.startCall(caller, type, argument, args, uri));
        return Robolectric.buildActivity(type, started(caller)).setup().get();
    }

    /** The next intent the activity started. */
    public static Intent started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** The bytes of an attachment, read from its data in the vault. */
    public static byte[] bytesOf(Knoten.Attachment attachment) throws Exception {
        SeekableSource data = attachment.openStream();
        byte[] bytes = new byte[data.getLength()];
        for (int at = 0, n; at < bytes.length; at += n)
            assertTrue((n = data.read2(bytes, at, bytes.length - at)) > 0);
        return bytes;
    }

    /** What in holds, to its end (null: nothing). */
    public static byte[] readAll(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer, 0, buffer.length)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** A MiniWeb server on loopback that serves the files of root. */
    public static WebServer serve(File root) throws Exception {
        ServerConfig config = new ServerConfig();
        try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            config.setPort(free.getLocalPort());
        }
        config.setupMimeTypes();
        config.getRoot().register(new ResourceSource("", root.getPath(), RuntimeEnvironment.getApplication()));
        WebServer server = new WebServer(config);
        server.start();
        return server;
    }

    /** Runs main-thread tasks until done (background jobs post back to it). */
    public static void pump(BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            if (!looper.isIdle())
                looper.runOneTask();
            else
                Thread.sleep(2);
        }
        assertTrue(done.getAsBoolean());
    }
}
