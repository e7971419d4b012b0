/*
 * Runs ClientTask callbacks against a freshly connected Wearable API client on one shared
 * background thread. execute queues the task on a static single-thread executor, so tasks from
 * every instance run one at a time in submission order. Each run builds a client from the weakly
 * held context, connects with a ten-second limit, runs the task and disconnects. When the context
 * is already gone, the task's onNoContext runs instead of run.
 */
package com.JalnoVo.Parole.wear.helper;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class WearConnection {
    private final static String TAG = "d";

    /**
     * Held weakly so that queued work does not keep the context alive.
     */
    private WeakReference<Context> contextRef;

    /**
     * Always returns false, so callers can return its result directly as their failure value.
     */
    private boolean runFallback(ClientTask fn) {
        fn.onNoContext();
        return false;
    }

    public Context getContext() {
        return contextRef.get();
    }

    public WearConnection(Context context) {
        super();
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Checks the context again on the worker thread, since it may have been collected after
     * queueing. A failed or timed-out connection returns false without calling either callback. An
     * exception from the task is logged and gives false, and the client is disconnected on every
     * path.
     */
    private boolean executeWithClient(final ClientTask fn) {

        Context context = getContext();
        if (context == null) return runFallback(fn);

        GoogleApiClient client = new GoogleApiClient.Builder(context)
                .addApi(Wearable.API)
                .build();

        ConnectionResult connectionResult =
                client.blockingConnect(10, TimeUnit.SECONDS);

        if (!connectionResult.isSuccess() || !client.isConnected()) {
            client.disconnect();
            return false;
        }

        try {
            fn.run(client);
            return true;
        } catch (Exception ex) {
Log.e(TAG, "execute", ex);
        } finally {
            client.disconnect();
        }
        return false;
    }

    public boolean hasContext() {return getContext() != null;}

    /**
     * Static, so this one thread is shared by all WearConnection instances.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * A return of true means the task was queued, not that it finished, and the background result
     * is discarded. A null task returns false and nothing runs.
     */
    public boolean execute(final ClientTask fn) {
        if (fn == null) return false;

        if (!hasContext()) return runFallback(fn); // no context left: run the fallback right away

        executor.execute(new Runnable() {
            @Override
            public void run() {
                executeWithClient(fn);
            }
        });
        return true;
    }

}
