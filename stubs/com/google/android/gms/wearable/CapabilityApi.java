// Stand-in for Google Play services (wearable), which is not served here: only the members the app
// calls. It behaves as a phone with no watch connected: no node is reachable, and messages fail.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.Set;

public class CapabilityApi {
    public static final int FILTER_ALL = 0;
    public static final int FILTER_REACHABLE = 1;

    public interface GetCapabilityResult extends Result {
        CapabilityInfo getCapability();
    }

    /** No node offers any capability, since no watch is connected. */
    public PendingResult<GetCapabilityResult> getCapability(GoogleApiClient client, final String capability, int nodeFilter) {
        final CapabilityInfo info = new CapabilityInfo() {
            @Override
            public String getName() {
                return capability;
            }

            @Override
            public Set<Node> getNodes() {
                return Collections.emptySet();
            }
        };
        return new PendingResult<GetCapabilityResult>(new GetCapabilityResult() {
            @Override
            public CapabilityInfo getCapability() {
                return info;
            }

            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }
        });
    }
}
