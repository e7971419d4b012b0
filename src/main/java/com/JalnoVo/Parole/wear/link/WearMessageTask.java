package com.JalnoVo.Parole.wear.link;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.JalnoVo.Parole.wear.helper.ClientTask;
import com.JalnoVo.Parole.wear.helper.MessageMatcher;
import com.JalnoVo.Parole.wear.helper.MessageRouting;
import com.JalnoVo.Parole.wear.helper.WatchListenerService;
import com.JalnoVo.Parole.wear.helper.WearConnection;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends one message, filled by fillData, to watch nodes on path + "/" + request id; the answers
 * come back on path + "/response/" + request id (see MessageSink). Callbacks run on the
 * WearConnection thread, the timeout on the main thread.
 */
public abstract class WearMessageTask implements MessageMatcher {
    private static final long TIMEOUT_MS = 30000;

    protected final Context context;
    private final String path;
    private final boolean expectResponse;
    private final String requestId = UUID.randomUUID().toString();
    private final AtomicInteger pending = new AtomicInteger();
    private volatile boolean active;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (!active) return;
            active = false;
            onTimeout();
        }
    };

    private static class NodeListener extends MessageRouting.MessageListener {
        final String nodeId;

        NodeListener(String nodeId) {
            this.nodeId = nodeId;
        }
    }

    public WearMessageTask(Context context, String path) {
        this(context, path, true);
    }

    /**
     * @param expectResponse false for a notice that gets no answer
     */
    public WearMessageTask(Context context, String path, boolean expectResponse) {
        this.context = context;
        this.path = path;
        this.expectResponse = expectResponse;
    }

    protected abstract void fillData(DataMap dataMap);

    protected abstract void onResponse(WearEvent evt);

    /** attemptsLeft: the number of nodes the message goes to; 0 when no watch offers it. */
    protected void onRetry(int attemptsLeft) {
    }

    protected void onTimeout() {
    }

    /** The message could not be sent to evt.nodeId (null when the context was gone). */
    protected void onFailure(WearEvent evt) {
    }

    public void send(final String nodeId) {
        execute(new ClientWork() {
            @Override
            public void run(GoogleApiClient client) {
                sendWith(client, Collections.singletonList(nodeId));
            }
        });
    }

    /** To the first reachable node with the capability named by the string resource. */
    public void sendToCapability(int capabilityRes) {
        toCapability(capabilityRes, false);
    }

    /** To every reachable node with the capability, each of which may answer. */
    public void requestFromCapability(int capabilityRes) {
        toCapability(capabilityRes, true);
    }

    private void toCapability(int capabilityRes, final boolean all) {
        final String capability = context.getString(capabilityRes);
        execute(new ClientWork() {
            @Override
            public void run(GoogleApiClient client) {
                CapabilityApi.GetCapabilityResult result = Wearable.CapabilityApi.getCapability(
                        client, capability, CapabilityApi.FILTER_REACHABLE).await();
                ArrayList<String> nodeIds = new ArrayList<>();
                if (result.getStatus().isSuccess()) {
                    for (Node node : result.getCapability().getNodes()) {
                        nodeIds.add(node.getId());
                        if (!all) break;
                    }
                }
                onRetry(nodeIds.size());
                sendWith(client, nodeIds);
            }
        });
    }

    private interface ClientWork {
        void run(GoogleApiClient client);
    }

    private void execute(final ClientWork fn) {
        new WearConnection(context).execute(new ClientTask() {
            @Override
            public void run(GoogleApiClient client) {
                fn.run(client);
            }

            @Override
            public void onNoContext() {
                onFailure(new WearEvent(null, null));
            }
        });
    }

    private void sendWith(GoogleApiClient client, List<String> nodeIds) {
        DataMap dataMap = new DataMap();
        fillData(dataMap);
        byte[] data = dataMap.toByteArray();
        if (expectResponse && !nodeIds.isEmpty()) {
            active = true;
            pending.set(nodeIds.size());
            handler.postDelayed(timeout, TIMEOUT_MS);
        }
        for (String nodeId : nodeIds) {
            if (expectResponse) WatchListenerService.registerHandler(this, new NodeListener(nodeId));
            MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(
                    client, nodeId, path + "/" + requestId, data).await();
            if (!result.getStatus().isSuccess()) {
                onFailure(new WearEvent(nodeId, null));
                if (expectResponse) answered();
            }
        }
    }

    /** Once every node answered or failed, the task stops waiting. */
    private void answered() {
        if (pending.decrementAndGet() > 0) return;
        active = false;
        handler.removeCallbacks(timeout);
    }

    @Override
    public String getPath(MessageRouting.MessageListener listener) {
        return path + "/response/" + requestId;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void dispatch(MessageRouting.MessageListener listener) {
        onResponse(new WearEvent(((NodeListener) listener).nodeId, listener.data));
        answered();
    }
}
