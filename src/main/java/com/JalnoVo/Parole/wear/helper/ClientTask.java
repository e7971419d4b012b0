package com.JalnoVo.Parole.wear.helper;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Work that WearConnection runs with a connected client, or, when the Context is gone, replaces by
 * onNoContext.
 */
public interface ClientTask {
    void run(GoogleApiClient client);

    void onNoContext();
}
