/*
 * Tracks whether any node reachable over the Wearable API reports a named capability, and passes
 * state changes on to views. Watchers for the same capability share a static registry entry keyed
 * by name, along with the last node list seen. The first watcher for a name starts a one-time
 * getCapability query on a background connection. Later updates arrive through
 * onCapabilityChanged, called from the listener service. handleCapability turns a node list into a
 * state and pushes it to every watcher, and each watcher posts the change to its view's thread.
 * All registry access locks on watchersByName.
 */
package com.JalnoVo.Parole.wear.helper;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * a capability can be set to usable or not by various nodes
 */
public class CapabilityWatcher {

    /**
     * Key into both static maps. It stays null when the constructor gets a null view.
     */
    private String capabilityName;


    /**
     * Held weakly so the watcher does not keep the view alive. A cleared reference marks the
     * watcher as dead for hasLiveWatchers and updateState.
     */
    private WeakReference<View> viewRef;

    // 0: not watching, 1: watching without reachable nodes, 2: nodes with the capability reachable
    private int state = 0;

    /**
     * Watchers per capability name. This map is also the lock that guards both static maps.
     */
    private static final HashMap<String, ArrayList<CapabilityWatcher>> watchersByName = new HashMap<>();

    // nodes last reported for each capability
    private static final HashMap<String, ArrayList<Node>> nodesByName = new HashMap<>();


    /**
     * Ignores names that no one watches. Before storing nodes, it prunes watchers whose views were
     * collected. If none remain, both map entries are dropped, so a later register starts a fresh
     * query. The state is 2 when the reported node list is non-empty and 1 otherwise.
     */
    private static void handleCapability(CapabilityInfo i) {
        synchronized (watchersByName) {

            if (watchersByName.size() < 1) return;
            String name = i.getName();
            ArrayList<CapabilityWatcher> iw = watchersByName.get(name);
            if (iw == null) {
                return;
            }
            if (!hasLiveWatchers(iw)) {
                watchersByName.remove(name);
                nodesByName.remove(name);
                return;
            }

            nodesByName.put(name, new ArrayList<>(i.getNodes()));

            int state = 1;
            if (i.getNodes().size() > 0) state = 2;

            for (CapabilityWatcher w : iw) {
                w.setState(state);
            }

        }
    }

    /**
     * Removes watchers with cleared views from iw in place, and returns true only if at least one
     * is left. Example: with three watchers and one dead view, the list shrinks to two and the
     * method returns true. When every watcher is dead, it returns false without touching the list
     * and leaves removal of the whole entry to the caller.
     */
    private static boolean hasLiveWatchers(ArrayList<CapabilityWatcher> iw) {
        if (iw == null || iw.size() < 1) return false;

        ArrayList<CapabilityWatcher> removing = new ArrayList<>();
        for (CapabilityWatcher w : iw) {
            if (!w.hasView()) {
                removing.add(w);
            }
        }
        if (removing.size() >= iw.size()) return false;
        iw.removeAll(removing);
        return true;
    }


    /**
     * Runs on the view's thread through post. If the view vanished between posting and running,
     * the watcher unregisters itself instead of notifying.
     */
    private void updateState(int state) {
        if (hasView()) {
            onStateChanged(state);
        } else {
            unregister();
        }
    }


    /**
     * The state is stored at once on the calling thread, so repeated reports of the same state
     * stop here. Only the callback is deferred to the view's queue. If the view is already gone,
     * nothing is posted and the watcher stays listed until a later prune.
     */
    private void setState(int state) {
        if (this.state == state) return;
        this.state = state;

        final int toState = state;

        View v = viewRef.get();
        if (v == null) return;
        v.post(new Runnable() {
            @Override
            public void run() {
                updateState(toState);
            }
        });
    }

    /**
     * called by callback. not called if there is no view to update
     */
    protected void onStateChanged(int state) {

    }


    /**
     * Package-private entry point used by WatchListenerService.onCapabilityChanged.
     */
    static void onCapabilityChanged(CapabilityInfo c) {
        handleCapability(c);
    }


    /**
     * Uses the default capability name, and registers only if the package lookup in the full
     * constructor succeeds.
     */
    public CapabilityWatcher(View view) {
        this(view, false, null);
    }

    /**
     * Starts at state 1. When the name is already watched, it joins the existing list and moves to
     * 2 at once if the stored node list is non-empty, skipping the query. The two maps gain and
     * lose a name together, so nodes is non-null there. Otherwise it creates both entries and
     * queries reachable nodes through a background connection.
     */
    private void register(View view) {
        state = 1;


        synchronized (watchersByName) {

            ArrayList<CapabilityWatcher> iw = watchersByName.get(capabilityName);
            if (iw != null) {
                iw.add(this);
                ArrayList<Node> nodes = nodesByName.get(capabilityName);
                if (nodes.size() > 0) {
                    setState(2);
                }
                return;
            }

            iw = new ArrayList<CapabilityWatcher>();
            iw.add(this);

            watchersByName.put(capabilityName, iw);
            nodesByName.put(capabilityName, new ArrayList<Node>());


            WearConnection c = new WearConnection(view.getContext());
            c.execute(new ClientTask() {
                @Override
                public void run(GoogleApiClient client) {
                    //the callback only comes when the state actually changed. not up the start.
                    // make sure we get the current state
                    CapabilityApi.GetCapabilityResult result = Wearable.CapabilityApi.getCapability(
                            client,
                            capabilityName,
                            CapabilityApi.FILTER_REACHABLE
                    ).await();

                    // A failed query is dropped, which leaves the watchers at state 1 until a
                    // change callback arrives.
                    if (result.getStatus().isSuccess()) {
                        handleCapability(result.getCapability());
                    }
                }

                @Override
                public void onNoContext() {

                }
            });
        }
    }


    /**
     * With a null view, the watcher stays at state 0 and never registers. A null capabilityName
     * falls back to the ps_capability_store string resource. Passing force skips the
     * installed-package check.
     */
    public CapabilityWatcher(View view, boolean force, String capabilityName) {
        super();

        viewRef = new WeakReference<View>(view);
        if (view == null) return;

        if (capabilityName == null) {
            capabilityName = view.getContext().getString(WearResources.ps_capability_store);
        }

        this.capabilityName = capabilityName;

        if (force) {
            register(view);
        } else {
            // stays at 0 unless the wearable companion app is installed
            PackageManager pm = view.getContext().getPackageManager();
            // An absent package surfaces as NameNotFoundException, which is swallowed below.
            try {
                PackageInfo packageInfo = pm.getPackageInfo("com.google.android.wearable.app", PackageManager.GET_META_DATA);
                if (packageInfo != null) {
                    register(view);
                }
            } catch (PackageManager.NameNotFoundException ignored) {

            }

        }
    }


    /**
     * Removes this watcher. When it was the last one for its name, both map entries go, so the
     * next register for that name queries again.
     */
    private void unregister() {
        synchronized (watchersByName) {
            ArrayList<CapabilityWatcher> iw = watchersByName.get(capabilityName);
            if (iw == null) return;
            iw.remove(this);
            if (iw.size() > 0) return;

            watchersByName.remove(capabilityName);
            nodesByName.remove(capabilityName);
        }


    }


    public boolean hasView() {
        return viewRef.get() != null;
    }


    /**
     * The state changes in setState before the posted callback runs, so it can be ahead of the
     * last value passed to onStateChanged.
     */
    public int getState() {
        return state;
    }


}
