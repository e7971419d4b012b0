package com.JalnoVo.Parole.Android.Attach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.hydrate.Timestamp;

import com.JalnoVo.Parole.Attachment;
import com.JalnoVo.Parole.AttachmentInfo;
import com.JalnoVo.Parole.AttachmentLink;
import com.JalnoVo.Parole.AttachmentSession;
import com.JalnoVo.Parole.FileInfo;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Video.R;

/**
 * A paused download that the vault keeps with the bytes it has (state 2) is listed in the background
 * downloads dialog; resumed from there it asks the server for the rest (a byte range) and
 * completes in its node.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadResumeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Serves body over HTTP on loopback, from the byte a range asks for; records the ranges. */
    private static class RangeServer extends Thread {
        final ServerSocket socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        final byte[] body;
        final List<String> ranges = new ArrayList<>();
        /** Body bytes the first answer sends before the connection is reset; 0: none reset. */
        int cut;

        RangeServer(byte[] body) throws Exception {
            this.body = body;
            setDaemon(true);
            start();
        }

        String url() {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/movie.txt";
        }

        @Override
        public void run() {
            try {
                while (true) {
                    try (Socket client = socket.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                        int from = 0;
                        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
                            if (line.toLowerCase().startsWith("range: bytes=")) {
                                from = Integer.parseInt(line.substring(13, line.indexOf('-')));
                                ranges.add(line.substring(7));
                            }
                        String head = (from > 0 ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-" + (body.length - 1) + "/" + body.length
                                : "HTTP/1.1 200 OK") + "\r\nContent-Type: text/plain\r\nAccept-Ranges: bytes\r\nContent-Length: "
                                + (body.length - from) + "\r\nConnection: close\r\n\r\n";
                        OutputStream out = client.getOutputStream();
                        out.write(head.getBytes(StandardCharsets.US_ASCII));
                        if (cut > 0) {
                            out.write(body, from, cut);
                            out.flush();
                            client.setSoLinger(true, 0);
                            cut = 0;
                            continue;
                        }
                        out.write(body, from, body.length - from);
                        out.flush();
                    }
                }
            } catch (Exception e) {
                // closed
            }
        }
    }

    @Test
    public void keptDownloadIsResumedFromItsBytes() throws Exception {
        resume(0);
    }

    /** The resumed answer breaks off: the download goes on after the bytes that had arrived. */
    @Test
    public void resumedDownloadBrokenOffGoesOnFromItsBytes() throws Exception {
        resume(8 * 1024);
    }

    private void resume(int cut) throws Exception {
        final byte[] body = new byte[64 * 1024];
        for (int i = 0; i < body.length; i++)
            body[i] = (byte) ('a' + i % 26);
        RangeServer server = new RangeServer(body);
        server.cut = cut;
        try {
            final Knoten node = AttachScreens.openNode(tmp.getRoot(), "Movies");
            ActivityAttachBrowser.BrowserArgs args = new ActivityAttachBrowser.BrowserArgs();
            args.createSub.set(false);
            ActivityAttachBrowser browser = AttachScreens.call(AttachScreens.caller(), ActivityAttachBrowser.class, node, args, null);

            // what the loader keeps of a download paused after half of it: its bytes, in the vault
            AttachmentSession run = new AttachmentSession(node.getDomain(), true);
            run.setLink(new AttachmentLink(null, null, null));
            final int[] at = { 0 };
            run.loadFrom((buffer, offset, length) -> {
                int n = Math.min(length, body.length / 2 - at[0]);
                System.arraycopy(body, at[0], buffer, offset, n);
                at[0] += n;
                return n > 0 ? n : -1;
            });
            run.setInfo(new AttachmentInfo("text/plain", body.length, null, null, 0, new FileInfo(server.url(), null, Timestamp.now())));
            Attachment paused = run.resolveAttachment(node);
            paused.setState(Attachment.STATE_PAUSED);

            BackgroundDownloadsView.showDialog(browser.menuHelper);
            AttachScreens.pump(() -> ShadowDialog.getLatestDialog() instanceof BackgroundDownloadsView.DownloadsDialog);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(browser.getString(R.string.hd_status_paused), ((TextView) dialog.findViewById(R.id.hd_status)).getText().toString());
            dialog.findViewById(R.id.hd_pause).performClick();
            AttachScreens.pump(() -> node.getAttachments().size() == 1);
            assertEquals("bytes=" + body.length / 2 + "-", server.ranges.get(0));
            assertEquals(cut > 0 ? 2 : 1, server.ranges.size());
            assertArrayEquals(body, AttachScreens.bytesOf(node.getAttachments().get(0)));
            assertEquals(body.length, node.getAttachments().get(0).getInfo().getSize());
            assertEquals(Attachment.STATE_COMPLETE, paused.getState());
        } finally {
            server.socket.close();
        }
    }
}
