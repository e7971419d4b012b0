package com.JalnoVo.Parole.Android.Sync;

/**
 * One file in the sync history: its path, the error of its last sync (null when it went well),
 * when that sync started and how long it took (ms), whether it synced and brought new mail.
 */
public class SyncEntry {
  private final String name;
  private String error;
  private long started;
  private long duration;
  private boolean synced;
  private boolean newMail;

  public SyncEntry(String name, String error, long started, long duration, boolean synced) {
    this.name = name;
    this.error = error;
    this.started = started;
    this.duration = duration;
    this.synced = synced;
  }

  /** A sync run of the file that ended now: it started at started (ms), error null when it went well. */
  public void setResult(String error, long started) {
    this.error = error;
    this.started = started;
    this.duration = System.currentTimeMillis() - started;
    this.synced = true;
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
