// Stand-in for Google Play services (wearable), which is not served here: only the members the app
// calls. It behaves as a phone with no watch connected: no node is reachable, and messages fail.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class MessageApi {
    /** Status code when the node a message is sent to is not connected. */
    public static final int TARGET_NODE_NOT_CONNECTED = 4000;
    public static final int UNKNOWN_REQUEST_ID = -1;

    public interface SendMessageResult extends Result {
        int getRequestId();
    }

    /** Fails: no node is connected to receive it. */
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        final Status status = new Status(TARGET_NODE_NOT_CONNECTED);
        return new PendingResult<SendMessageResult>(new SendMessageResult() {
            @Override
            public int getRequestId() {
                return UNKNOWN_REQUEST_ID;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
