// Stand-in for Google Play services (wearable), which is not served here: only the members the app
// calls. It behaves as a phone with no watch connected: no node is reachable, and messages fail.
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {
    private final ArrayList<DataEvent> events;

    public DataEventBuffer(List<DataEvent> events) {
        this.events = new ArrayList<>(events);
    }

    public int getCount() {
        return events.size();
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }

    public void release() {
        events.clear();
    }
}
