package com.JalnoVo.Parole.Android.Sync;

import com.JalnoVo.Parole.Android.ParoleSettings;

import app.lib.net.Endpoints;
import app.lib.net.Transport;

import java.util.UUID;

/**
 * Reaches the app's sync server, the address of the sync server setting, for a vault.
 */
public class SyncConnector implements Endpoints.Entry {
  @Override
  public Transport open(UUID vault) {
    Endpoints.Entry server = Endpoints.lookup(ParoleSettings.instance.syncServer.getValue());
    return server == null ? null : server.open(vault);
  }
}
