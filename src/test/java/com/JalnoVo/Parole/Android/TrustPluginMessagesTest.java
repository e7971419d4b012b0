package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.dto.Dto;
import com.JalnoVo.Parole.ShellVault;
import com.JalnoVo.Parole.Plugin.Trust.ForceStopState;
import com.JalnoVo.Parole.Plugin.Trust.SyncStatus;
import com.JalnoVo.Parole.Plugin.Trust.SyncingState;
import syncserver.SyncServer;

/** The Trust plugin's requests to ParoleService by Messenger: start and stop the sync of the last file, read its state. */
@RunWith(RobolectricTestRunner.class)
public class TrustPluginMessagesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SyncServer server;
    private Messenger service;
    private final List<Message> replies = new ArrayList<>();
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Message copy = Message.obtain();
            copy.copyFrom(msg);
            replies.add(copy);
        }
    });

    @Before
    public void start() throws Exception {
        server = SyncServer.start(tmp.newFolder("server"));
        ShellVault.publishedLastFile(tmp.getRoot(), "trusted", server.getAddress());
        service = new Messenger(Robolectric.buildService(ParoleService.class).create().get().onBind(null));
    }

    @After
    public void stop() {
        ShellVault.close();
        server.stop();
    }

    private Message ask(int code, Dto request) throws Exception {
        Message msg = Message.obtain(null, code);
        msg.replyTo = replyTo;
        if (request != null) {
            Bundle data = new Bundle();
            data.putBundle("PluginRequest", request.toBundle());
            msg.setData(data);
        }
        replies.clear();
        service.send(msg);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, replies.size());
        assertEquals(code, replies.get(0).what);
        return replies.get(0);
    }

    private static <T extends Dto> T answer(Message reply, T into) {
        into.restoreFrom(reply.getData().getBundle("PluginResponse"));
        return into;
    }

    @Test
    public void syncIsStartedReadAndStopped() throws Exception {
        Message started = ask(0x100, new ForceStopState());
        assertEquals(0, started.arg2);
        assertTrue(answer(started, new SyncStatus()).syncing.get());
        assertTrue(BaumHandler.instance.isSyncing());
        assertTrue(answer(ask(0x102, new Dto()), new SyncingState()).syncing.get());

        ForceStopState stop = new ForceStopState();
        stop.stop.set(true);
        assertFalse(answer(ask(0x100, stop), new SyncStatus()).syncing.get());
        assertFalse(BaumHandler.instance.isSyncing());
    }

    @Test
    public void requestWithoutValuesStartsNothing() throws Exception {
        assertEquals(3, ask(0x100, null).arg2);
        assertFalse(BaumHandler.instance.isSyncing());
    }
}
