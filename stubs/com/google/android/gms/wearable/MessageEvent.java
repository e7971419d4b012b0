// Stand-in for Google Play services (wearable), which is not served here: only the members the app
// calls. It behaves as a phone with no watch connected: no node is reachable, and messages fail.
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();
    byte[] getData();
    String getSourceNodeId();
    int getRequestId();
}
