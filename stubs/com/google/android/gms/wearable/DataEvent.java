// Stand-in for Google Play services (wearable), which is not served here: only the members the app
// calls. It behaves as a phone with no watch connected: no node is reachable, and messages fail.
package com.google.android.gms.wearable;

import com.google.android.gms.common.data.Freezable;

public interface DataEvent extends Freezable<DataEvent> {
    int TYPE_CHANGED = 1;
    int TYPE_DELETED = 2;

    int getType();
    DataItem getDataItem();
}
