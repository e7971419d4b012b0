/*
 * Receives Wearable API events for the app and routes incoming messages to registered handlers.
 * The handlers live in one static list shared by every instance. A SinkHandler passes messages
 * under a path prefix to a MessageSink and sends any returned bytes back to the sender. A
 * PathHandler fires its listener once for an exact path. onMessageReceived walks the list in
 * registration order, stops at the first handler that claims the message, and drops handlers that
 * report Done or Old. Capability changes go on to CapabilityWatcher, while the remaining callbacks
 * log and in some cases call the base class.
 */
package com.JalnoVo.Parole.wear.helper;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.ArrayList;
import java.util.List;

public class WatchListenerService extends WearableListenerService {

    private static String TAG = "ParoleWatchListenerService";

    // created lazily on first use
    private WearConnection client;

    /**
     * Builds one WearConnection per service instance on first use, with the static handlers list
     * serving as the lock.
     */
    public WearConnection getClient() {
        synchronized (handlers) {
            if (client == null) client = new WearConnection(this);
            return client;
        }
    }

    /**
     * Static, so setup runs only once per process even if the service is created again.
     */
    private static boolean initialized = false;


    /**
     * New handlers are appended, so earlier registrations get the first chance at each message.
     */
    public static void registerSink(MessageSink ms) {
        synchronized (handlers) {
            handlers.add(new SinkHandler(ms));
        }
        Log
                .i(TAG, "registered Sink")
        ;
    }

    public static void registerHandler(MessageMatcher mr, MessageRouting.MessageListener l) {
        synchronized (handlers) {
            handlers.add(new PathHandler(mr, l));
        }
    }


    /**
     * Other means the message is not for this handler. Reuse means it was handled and the handler
     * stays. Done means it was handled and the handler is removed. Old means the handler is stale
     * and is removed without handling.
     */
    private static enum HandleResult {
        Other, Reuse, Done, Old
    }

    private static abstract class EventHandler {

        public abstract HandleResult handle(WatchListenerService s, MessageEvent m);
    }


    private static class SinkHandler extends EventHandler {

        private MessageSink sink;

        public SinkHandler(MessageSink sink) {
            super();
            this.sink = sink;
        }

        @Override
        public HandleResult handle(WatchListenerService s, MessageEvent m) {
            // A closed sink reports Old whatever the path, so onMessageReceived drops it.
            if (sink.isClosed()) return HandleResult.Old;
            if (!m.getPath().startsWith(sink.getPathPrefix())) return HandleResult.Other;
            byte[] data = null;
            // An exception from the sink is logged and treated as no response. The handler still
            // claims the message and stays registered.
            try {
                data = sink.handleMessage(s, m.getData());
            } catch (Exception ex) {
                Log.e(TAG, "sink " + sink.getPathPrefix(), ex);
            }

            if (data != null) {
                // These values are captured as finals because the reply is sent later, on the
                // connection's executor thread.
                final String sourceNode = m.getSourceNodeId();
                final String requestId = sink.getRequestId(m.getPath());
                Log.i(TAG, "response for id " + requestId);
                final byte[] payload = data;


                s.getClient().execute(new ClientTask() {
                    @Override
                    public void run(GoogleApiClient client) {


                        // The reply path comes from the sink, using the request id that was
                        // derived from the incoming path.
                        String responsePath = sink.getResponsePath(requestId);

                        Log.i(TAG, "response to " + responsePath);
                        MessageApi.SendMessageResult result =
                                Wearable.MessageApi.sendMessage(client, sourceNode, responsePath, payload).await();
                        if (!result.getStatus().isSuccess()) {
                            Log.e(TAG, String.format("Error sending data using MessageApi (error code = %d)", result.getStatus().getStatusCode()));
                        }
                    }

                    @Override
                    public void onNoContext() {

                    }
                });
            }

            // Returned whether or not a reply was sent, so a sink claims every message under its
            // prefix and stays registered.
            return HandleResult.Reuse;

        }
    }


    private static class PathHandler extends EventHandler {

        private MessageMatcher matcher;
        private MessageRouting.MessageListener listener;
        private String path;


        public PathHandler(MessageMatcher m, MessageRouting.MessageListener l) {
            super();

            this.matcher = m;
            this.listener = l;

            // The path is computed once here, and matching always compares against this stored
            // value.
            this.path = matcher.getPath(listener);
        }

        @Override
        public HandleResult handle(WatchListenerService s, MessageEvent m) {
            if (!matcher.isActive()) return HandleResult.Old;
            if (!m.getPath().equals(path)) return HandleResult.Other;

            // The data is decoded into a DataMap only when present. Otherwise the listener's data
            // field keeps its earlier value.
            if (m.getData() != null) listener.data = DataMap.fromByteArray(m.getData());

            matcher.dispatch(listener);

            return HandleResult.Done;
        }
    }


    private static final ArrayList<EventHandler> handlers = new ArrayList<EventHandler>();

    /**
     * Handlers are collected for removal and removed only after the loop, so the list is not
     * changed while it is being iterated.
     */
    @Override
    public void onMessageReceived(MessageEvent m) {
        ArrayList removing = new ArrayList();
        Log
                .i(TAG, "message received");
        boolean handled = false;
        synchronized (handlers) {
            for (EventHandler i : handlers) {
                HandleResult result = i.handle(this, m);
                // Done falls through into Reuse, so it both marks the handler for removal and
                // marks the message as handled. Example: with handlers [closed sink, matching
                // PathHandler, other], the sink returns Old and is removed, the PathHandler
                // returns Done and is removed, and the loop stops before the third.
                switch (result) {
                    case Done:
                        removing.add(i);
                    case Reuse:
                        handled = true;
                        break;
                    case Old:
                        removing.add(i);
                        break;
                }

                if (handled) break;
            }
            handlers.removeAll(removing);
        }

        Log
                .i(TAG, "message handled + " + handled)
        ;
        // Messages that no handler claimed go to the base implementation.
        if (!handled) super.onMessageReceived(m);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log
                .i(TAG, "created")
        ;
        // The static flag is checked under the handlers lock, so concurrent creations run setup
        // only once.
        synchronized (handlers) {
            if (initialized) return;
            setup();
            initialized = true;
        }
    }

    /**
     * Subclasses override this to register sinks and handlers. It runs once per process, from the
     * first onCreate.
     */
    protected void setup() {
        // override
    }

    @Override
    public void onDataChanged(DataEventBuffer d) {
        Log
                .i(TAG, "data changed ")
        ;
        // Each event is frozen into a standalone copy before its URI is read. The events are only
        // logged.
        for (DataEvent d1 : FreezableUtils.freezeIterable(d)) {
            Uri uri = d1.getDataItem().getUri();

            Log
                    .i(TAG, "data changed " + uri.toString())
            ;

        }
    }




    @Override
    public void onChannelOpened(Channel c) {
        Log.i(TAG, "channel opened ");
        super.onChannelOpened(c);
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo c) {
        super.onCapabilityChanged(c);
        Log
                .i(TAG, "capablity changed " + c.getName())
        ;
        // Forwards the change so that watchers for this capability name update their states.
        CapabilityWatcher.onCapabilityChanged(c);
    }

    @Override
    public void onConnectedNodes(List<Node> n) {
        Log.i(TAG, "nodes connected " + n.size());
        super.onConnectedNodes(n);
    }


    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);
        Log.i(TAG, "connected");
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        super.onPeerDisconnected(peer);

        Log.i(TAG, "disconnected");
    }

    @Override
    public boolean onUnbind(Intent intent) {

        Log.i(TAG, "unbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "destroy");
        super.onDestroy();
    }
}
