package com.JalnoVo.Parole.Android.Sync;

/**
 * One file in the sync history: its path, the error of its last sync (null when it went well),
 * when that sync started and how long it took (ms), whether it synced and brought new mail.
 */
public class SyncEntry {
  private final String name;
  private final String error;
  private final long started;
  private final long duration;
  private final boolean synced;
  private boolean newMail;

  public SyncEntry(String name, String error, long started, long duration, boolean synced) {
    this.name = name;
    this.error = error;
    this.started = started;
    this.duration = duration;
    this.synced = synced;
  }

  public String getName() {
    return name;
  }

  public String getError() {
    return error;
  }

  public long getStarted() {
    return started;
  }

  public long getDuration() {
    return duration;
  }

  public boolean isSynced() {
    return synced;
  }

  public boolean isNewMail() {
    return newMail;
  }

  public void setNewMail(boolean newMail) {
    this.newMail = newMail;
  }
}
