// Stand-in for Google Play services (wearable), which is not served here: only the members the app
// calls. It behaves as a phone with no watch connected: no node is reachable, and messages fail.
package com.google.android.gms.wearable;

import android.net.Uri;

public interface DataItem {
    Uri getUri();
    byte[] getData();
}
