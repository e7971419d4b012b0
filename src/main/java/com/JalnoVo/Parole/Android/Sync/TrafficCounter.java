package com.JalnoVo.Parole.Android.Sync;

import java.util.concurrent.atomic.LongAdder;

/**
 * The bytes the app moved to and from the sync server since it started: posted to a session,
 * received in replies, and downloaded as files. totals is what TrafficView shows.
 */
public class TrafficCounter {
  public static final LongAdder sent = new LongAdder();
  public static final LongAdder received = new LongAdder();
  public static final LongAdder transfer = new LongAdder();
  public static final TrafficCounter totals = new TrafficCounter();

  private long upBytes;
  private long downBytes;

  /** Takes the current counts, so a view shows one consistent pair until the next update. */
  public void update() {
    upBytes = sent.sum();
    downBytes = received.sum() + transfer.sum();
  }

  public long getUpBytes() {
    return upBytes;
  }

  public long getDownBytes() {
    return downBytes;
  }
}
