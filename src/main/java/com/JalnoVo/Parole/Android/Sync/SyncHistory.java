/*
 * Keeps one in-process list of sync entries, one per file name, saved in the "Syncs" shared
 * preferences as numbered keys (name0, synced0, …) plus a count. getInstance creates the instance
 * on the first call and loads it through the application context when one is known. record finds
 * or adds the entry for a path, sets its result and saves, all while holding the list's lock. Only
 * entries marked synced are written and read back; flush removes the others from memory.
 */
package com.JalnoVo.Parole.Android.Sync;

import android.content.Context;
import android.content.SharedPreferences;

import app.data.ArrayShadowList;
import util.func.Matcher;

import util.core.StringUtils;

public class SyncHistory extends ArrayShadowList<SyncEntry> {
  /**
   * The first non-null context's application context, kept for persist.
   */
  private static Context appContext;
  private static SyncHistory instance;

  public static synchronized SyncHistory getInstance(Context context)
  {
    if ((appContext == null) && (context != null)) {
      Context ctx = context.getApplicationContext();
      if (ctx != null)
        appContext = ctx;
    }
    if (instance != null)
      return instance;

    instance = new SyncHistory();
    if (appContext != null)
      context = appContext;
    // Without any context the instance stays empty; later calls return it as is and never load it.
    if (context == null)
      return instance;
    instance.load(context);
    return instance;
  }

  private boolean load(Context context)
  {
    if (context==null) return  false;
    String area = "Syncs";
    SharedPreferences pref = context.getSharedPreferences(area, Context.MODE_PRIVATE);

    int pos = -1;
    // With no stored count, nothing is loaded and false is returned.
    pos = pref.getInt("count", -1);
    if (pos < 0) return false;

    for (int i=0; i< pos; i++)
    {
      String name = pref.getString("name" + i, null);
      if (name == null) continue;

      boolean synced = false;
      // The try/catch covers a key stored with another type, where SharedPreferences throws
      // instead of returning the default.
      try{ synced = pref.getBoolean("synced" + i, false);} catch (Throwable t){}
      // Entries not marked synced are skipped, which matches what save writes.
      if (synced==false) continue;

      String error = null;
      error = pref.getString("error" + i, error);

      long started = 0;
      try{ started = pref.getLong("started" + i, 0);} catch (Throwable t){}

      long duration = 0;
      try{ duration = pref.getLong("duration" + i, 0);} catch (Throwable t){}

      boolean newMail = false;
      try{ newMail = pref.getBoolean("newMail" + i, false);} catch (Throwable t){}

      SyncEntry ent = new SyncEntry(name, error, started, duration, synced);
      ent.setNewMail(newMail);
      add(ent);
    }
    return true;
  }

  private void save(Context context){
    String area = "Syncs";
    SharedPreferences pref = context.getSharedPreferences(area, Context.MODE_PRIVATE);

    SharedPreferences.Editor edit = pref.edit();
    // Counts written slots, so saved entries are renumbered without gaps. For [A synced, B not, C
    // synced], save writes name0=A, name1=C, count=2. Older slots past count remain in the file,
    // but load ignores them.
    int synced = 0;
    for (int i=0, count=size (); i<count; i++) {


      SyncEntry curr = get (i);
      if (curr.isSynced() == false) continue;

      edit.putString("name" + synced, curr.getName());
      edit.putString("error" + synced, curr.getError());
      edit.putBoolean("newMail" + synced, curr.isNewMail());
      edit.putLong("started" + synced, curr.getStarted());
      edit.putLong("duration" + synced, curr.getDuration());
      edit.putBoolean("synced" + synced, curr.isSynced());
      synced++;
    }
    edit.putInt("count", synced);
    // commit writes synchronously before returning.
    edit.commit();
  }

  /* clean the Sync-History */
  public void flush() {
    // The index advances only when an entry is kept, because remove shifts the following entries
    // down one place.
    for (int i = 0; i< size();) {

      if (this.get (i).isSynced())
        i++;
      else
        this.remove (i);
    }
  }

  public boolean persist()
  {
    if (appContext==null) return false;
    save(appContext);
    return true;
  }

  /** Records a sync run of the file at path that started at started and ended now, and saves the history. */
  public static void record(Context context, String path, long started, String error) {
    if (path == null) return;
    SyncHistory history = getInstance(context);
    synchronized (history) {
      history.findOrAdd(path).setResult(error, started);
      history.persist();
    }
  }

  /**
   * Matches by name with StringUtils.equal. A new entry is created with synced false and zero
   * times, which save skips.
   */
  public SyncEntry findOrAdd(final String name)
  {
    SyncEntry entry = super.findFirst(new Matcher<SyncEntry>() {
      @Override
      public boolean matches(SyncEntry check) {
        return StringUtils.equal(name, check.getName());
      }
    });
    if (entry != null)
      return entry;

    entry =new SyncEntry(name, null, 0, 0, false);
    add(entry);
    return entry;
  }
}
