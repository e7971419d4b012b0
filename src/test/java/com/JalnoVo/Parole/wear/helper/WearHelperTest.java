package com.JalnoVo.Parole.wear.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.JalnoVo.Parole.wear.link.WearEvent;
import com.JalnoVo.Parole.wear.link.WearMessageTask;
import com.JalnoVo.Parole.wear.link.WearPaths;
import com.JalnoVo.Parole.wear.link.WearServiceBase;
import com.JalnoVo.Parole.wear.link.WearUnlockHandler;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class WearHelperTest {
    private static final Node WATCH = new Node() {
        @Override
        public String getId() {
            return "watch-1";
        }

        @Override
        public String getDisplayName() {
            return "Watch";
        }
    };

    private static CapabilityInfo capability(final String name, final Node... nodes) {
        return new CapabilityInfo() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public Set<Node> getNodes() {
                return new HashSet<>(java.util.Arrays.asList(nodes));
            }
        };
    }

    /** Waits until the WearConnection tasks queued so far have run. */
    private static void drainConnections(Context context) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        new WearConnection(context).execute(new ClientTask() {
            @Override
            public void run(GoogleApiClient client) {
                done.countDown();
            }

            @Override
            public void onNoContext() {
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void wearConnectionRunsTaskConnectedAndFindsNoWatch() throws Exception {
        final AtomicBoolean connected = new AtomicBoolean();
        final AtomicInteger nodes = new AtomicInteger(-1);
        final CountDownLatch done = new CountDownLatch(1);
        assertTrue(new WearConnection(RuntimeEnvironment.getApplication()).execute(new ClientTask() {
            @Override
            public void run(GoogleApiClient client) {
                connected.set(client.isConnected());
                nodes.set(Wearable.NodeApi.getConnectedNodes(client).await().getNodes().size());
                done.countDown();
            }

            @Override
            public void onNoContext() {
            }
        }));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(connected.get());
        assertEquals(0, nodes.get());

        final AtomicBoolean noContext = new AtomicBoolean();
        assertFalse(new WearConnection(null).execute(new ClientTask() {
            @Override
            public void run(GoogleApiClient client) {
            }

            @Override
            public void onNoContext() {
                noContext.set(true);
            }
        }));
        assertTrue(noContext.get());
    }

    @Test
    public void capabilityWatcherReportsStates() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view);
        final List<Integer> reported = Collections.synchronizedList(new ArrayList<Integer>());

        // without the companion app, nothing is watched
        assertEquals(0, new CapabilityWatcher(view).getState());

        CapabilityWatcher watcher = new CapabilityWatcher(view, true, null) {
            @Override
            protected void onStateChanged(int state) {
                reported.add(state);
            }
        };
        assertEquals(1, watcher.getState());
        drainConnections(activity);
        assertEquals(1, watcher.getState());

        WatchListenerService service = Robolectric.setupService(WatchListenerService.class);
        String name = activity.getString(WearResources.ps_capability_store);
        service.onCapabilityChanged(capability(name, WATCH));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, watcher.getState());
        service.onCapabilityChanged(capability(name));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, watcher.getState());
        assertEquals(java.util.Arrays.asList(2, 1), reported);
    }

    @Test
    public void listenerServiceHandsMessageToHandlerAndSendsReply() throws Exception {
        final List<String> received = Collections.synchronizedList(new ArrayList<String>());
        WearServiceBase.register(new WearUnlockHandler(WearPaths.PATH_UNLOCK, true) {
            @Override
            protected boolean handle(Context context, DataMap sent, DataMap answer) {
                received.add(sent.getString(WearPaths.KEY_NAME));
                return true;
            }
        });
        WearServiceBase service = Robolectric.setupService(WearServiceBase.class);
        final DataMap sent = new DataMap();
        sent.putString(WearPaths.KEY_NAME, "vault");
        service.onMessageReceived(new MessageEvent() {
            @Override
            public String getPath() {
                return WearPaths.PATH_UNLOCK + "/7";
            }

            @Override
            public byte[] getData() {
                return sent.toByteArray();
            }

            @Override
            public String getSourceNodeId() {
                return WATCH.getId();
            }

            @Override
            public int getRequestId() {
                return 1;
            }
        });
        assertEquals(Collections.singletonList("vault"), received);
        drainConnections(service);
        List<String> log = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ParoleWatchListenerService")) log.add(item.msg);
        assertTrue(log.toString(), log.contains("response to " + WearPaths.PATH_UNLOCK + "/response/7"));
        // no watch is connected: sending the reply fails
        assertTrue(log.toString(), log.contains("Error sending data using MessageApi (error code = 4000)"));
    }

    @Test
    public void messageTaskFindsNoWatchAndReportsFailure() throws Exception {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        WearMessageTask task = new WearMessageTask(RuntimeEnvironment.getApplication(), WearPaths.PATH_PULL) {
            @Override
            protected void fillData(DataMap dataMap) {
                dataMap.putString(WearPaths.KEY_NAME, "vault");
            }

            @Override
            protected void onResponse(WearEvent evt) {
                events.add("response");
            }

            @Override
            protected void onRetry(int attemptsLeft) {
                events.add("retry " + attemptsLeft);
            }

            @Override
            protected void onFailure(WearEvent evt) {
                events.add("failure " + evt.nodeId);
            }
        };
        task.requestFromCapability(WearResources.ps_capability_store);
        task.send(WATCH.getId());
        drainConnections(RuntimeEnvironment.getApplication());
        assertEquals(java.util.Arrays.asList("retry 0", "failure watch-1"), events);
        assertFalse(task.isActive());
    }
}
