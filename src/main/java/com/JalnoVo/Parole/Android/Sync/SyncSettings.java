/*
 * Holds the sync preferences in one shared instance and derives sync times on a grid of interval
 * steps anchored at the stored nextSync. applySchedule copies the most recent grid time, the
 * period in milliseconds and the allowed network level into a SyncStatus. ensureLoaded moves
 * nextSync to the first grid point after now. isSyncDue checks the files setting, the current
 * network level and the time. syncNow attaches the context, loads, records the times and saves, in
 * that order.
 */
package com.JalnoVo.Parole.Android.Sync;

import android.content.Context;

import com.JalnoVo.Android.Tools.PreferenceStore;
import com.JalnoVo.Parole.Plugin.Trust.SyncStatus;

import app.ui.NetworkLevel;

public class SyncSettings extends PreferenceStore{
  public static final SyncSettings INSTANCE = new SyncSettings();

  /**
   * The interval is in minutes, 60 by default.
   */
  public final IntEntry networkSetting = new IntEntry("syncNetwork", true, 1);
  public final IntEntry filesSetting = new IntEntry("syncFiles", true, 1);
  public final BooleanEntry exitSetting = new BooleanEntry("syncOnExit", true, false);
  public final IntEntry intervalSetting = new IntEntry("syncIntervall", true, 60);
  public final LongEntry lastSync = new LongEntry("syncLast", true, 0L);
  public final LongEntry nextSync = new LongEntry("syncNext", true, 0L);
  public final BooleanEntry showSyncNotification = new BooleanEntry("syncShowSyncNotification", true, true);
  public final BooleanEntry showMailNotification = new BooleanEntry("syncShowMailNotification", true, true);
  public final BooleanEntry backgroundNewFlag = new BooleanEntry("syncBackgroundNewFiles", true, true);

  public void applySchedule(SyncStatus current)
   {
     // Leaves current unchanged when files sync is off (level below 1), the interval is not
     // positive or the network setting is below 1.
     if (current == null) return;
    int level = filesSetting.getValue();
    if (level < 1) return;
    long intervall = intervalSetting.getValue();
    if (intervall <=0) return;
    int network = networkSetting.getValue();
    if (network < 1) return;

    // minutes to milliseconds
    intervall *= 60000L;

    long next = System.currentTimeMillis();
    long compare  = nextSync.getValue();
    // Integer division picks the most recent grid point not after now. With a 3600000 ms interval,
    // nextSync 1000000 and now 8500000, the quotient is 2 and next is 8200000. When now is before
    // nextSync, the quotient is 0 or less and next stays at nextSync.
    long sollSQ = (next - compare) /intervall;
     if (sollSQ > 0)
      next = compare + sollSQ*intervall;
     else
      next = compare;

    current.next.set(next);
    current.periode.set(intervall);
    current.networkLevel.set(network);
  }

  public void ensureLoaded()
  {
    long intervall = intervalSetting.getValue();

    if (intervall <=0) return;

    intervall *=  60000L;
    long nextSoll = System.currentTimeMillis();
    long compare  = nextSync.getValue();

    long sollSQ = (nextSoll - compare) /intervall;
    // Adding one step gives the first grid point after now; with the numbers above that is
    // 11800000. A nextSync of 0 anchors the grid at the epoch.
    nextSoll = compare + (sollSQ+1)*intervall;
    nextSync.setValue(nextSoll);
  }

  /**
   * Records a sync started now: the time of the last sync, and the next one on the interval's grid.
   */
  public void syncNow(Context context)
  {
    // Loading before the change and saving after it makes the update start from the stored values
    // and keep them.
    attach(context);
    load();
    lastSync.setValue(System.currentTimeMillis());
    ensureLoaded();
    save();
  }

  public boolean isSyncDue(boolean includeExit)
  {
    int level = filesSetting.getValue();
    if (level < 1) return false;

    // The current network level must be at least 1 and no higher than the configured maximum; a
    // setting of 1 allows only level 1.
    level = NetworkLevel.levelOf(this.application);
    if (level < 1) return false;

    int maxLevel = networkSetting.getValue();
    if (level > maxLevel) return  false;
    // When an exit sync is requested and syncOnExit is on, the sync is due whatever the time.
    if (includeExit && exitSetting.getValue()) return  true;

    long last = nextSync.getValue();
      // A nextSync of 0 means no sync has been scheduled, so none is due.
      if (last <=0) return false;

    return (last <= System.currentTimeMillis());
  }
}
