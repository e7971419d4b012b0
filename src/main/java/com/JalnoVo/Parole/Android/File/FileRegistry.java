package com.JalnoVo.Parole.Android.File;

import android.content.Context;
import android.content.SharedPreferences;

import app.data.ArrayShadowList;
import app.hydrate.ObjectDomain;
import app.threads.TaskManager;
import util.func.AttachCallback;
import util.func.Computation;
import util.func.Matcher;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.files.share.AppConfig;
import util.core.Holder;
import util.core.StreamUtils;
import util.core.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Process-wide registry of FileItem entries, persisted both to the "Files" shared preferences and
 * to the XML list file returned by AppConfig.getListFile().
 */
public class FileRegistry extends ArrayShadowList<FileItem>
{
  private static FileRegistry instance;
  private static Context appContext;
  private int notificationCounter;
  private boolean loaded;
  private FileRegistry()
  {
  }
  /**
   * Adds the item under the list lock unless an equal item is already present. Returns true only
   * when this call added it; a null item or one whose isExtensionStripped() is false is rejected
   * without taking the lock.
   */
  private boolean enqueueTask(final FileItem item)
  {
    if (item == null || !item.isExtensionStripped())
      return false;
    final Holder<FileItem> result = new Holder<>();
    super.enqueue(new AttachCallback() {
      @Override
      public void run()
      {
        // The contains check and the add run inside one locked block, so two threads enqueueing
        // the same path cannot both add it.
        if (FileRegistry.this.contains(item))
          return;
        FileRegistry.this.add(item);
        result.value = item;
      }
    });
    return (result.value != null);
  }
  /**
   * The first non-null context supplies the application context that later saves use. Loading
   * happens once, on the first call that has a context: preferences first, and the XML list only if the
   * preferences hold no "count".
   */
  public static FileRegistry getInstance(Context context)
  {
    if (appContext == null && context != null) {
      Context app = context.getApplicationContext();
      if (app != null)
        appContext = app;
    }
    // This check-then-create is not synchronized, so concurrent first calls could each build and
    // load an instance.
    if (instance == null)
      instance = new FileRegistry();
    else if (instance.loaded)
      return instance;
    Context usecontext=appContext!=null?appContext:context;
    // Without any context the instance stays empty until a later call supplies one.
    if (usecontext==null)
        return instance;
    instance.loaded = true;
    if (!instance.loadFromPrefs(usecontext))
      instance.loadFromXml();
    return instance;
  }
  /**
   * Writes entry i under numbered keys ("name0", "sync0", ...). The key names do not match the
   * getters; loadFromPrefs must read the same keys in the same pairing.
   */
  private void saveToPrefs(Context context)
  {
    SharedPreferences prefs = context.getSharedPreferences("Files", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    int count = size();
    // loadFromPrefs reads only indices below "count", so stale higher-numbered keys from a longer
    // earlier list are ignored.
    editor.putInt("count", count);
    editor.putInt("notification", notificationCounter);
    for (int i = 0; i < count; i++) {
      FileItem item = get(i);
      editor.putString("name" + i, item.getPath());
      editor.putString("error" + i, item.getOwner());
      editor.putBoolean("sync" + i, item.isAvailable());
      editor.putInt("masterRelation" + i, item.getKind());
      editor.putBoolean("ersatz" + i, item.isMarked());
      editor.putBoolean("mail" + i, item.isLocked());
      editor.putBoolean("onserver" + i, item.isPending());
      editor.putBoolean("incomplete" + i, item.isSelected());
      editor.putBoolean("needSync" + i, item.needsSyncFlag());
      editor.putBoolean("hasNewUnread" + i, item.isStarred());
      editor.putLong("lastSync" + i, item.getTotalSize());
      editor.putString("syncError" + i, item.getLabel());
      editor.putInt("lastMode" + i, item.getSortKey());
      editor.putInt("lastUnread" + i, item.getDepth());
      editor.putInt("lastPending" + i, item.getOffset());
      editor.putInt("notification" + i, item.getPosition());
      editor.putString("baumId" + i, item.getExtra());
    }
    // commit() writes synchronously, so this call blocks until the preferences are stored.
    editor.commit();
  }
  /**
   * Fallback loader for when the preferences hold no list. Any parse failure returns false, and
   * entries already added before the failure stay in the registry.
   */
  private boolean loadFromXml()
  {
    File file = AppConfig.getListFile();
    if (file == null || !file.exists())
      return false;
    try {
      com.JalnoVo.Parole.store.files.FileListXml.Document doc = new com.JalnoVo.Parole.store.files.FileListXml.Document();
      doc.load(file);
      if (!doc.loaded)
        return false;
      ArrayList<com.JalnoVo.Parole.store.files.FileListXml.Entry> entries = doc.entries.get();
      if (entries == null)
        return false;
      for (com.JalnoVo.Parole.store.files.FileListXml.Entry record : entries) {
        String path = (String) record.path.get();
        if (path == null)
          continue;
        addPath(true, path);
        FileItem item = findByPath(path);
        if (item == null)
          continue;
        item.setAvailable(record.available.get());
        String owner = (String) record.owner.get();
        // A null owner skips only setOwner; availability has already been applied to this entry.
        if (owner == null)
          continue;
        item.setOwner(owner);
      }
      return true;
    } catch (Throwable ignore) {
      return false;
    }
  }
  /**
   * Saves to preferences before the XML file. Does nothing before getInstance has created the
   * registry.
   */
  public static void saveNow()
  {
    if (instance == null)
      return;
    instance.saveToPrefsNow();
    instance.saveToFile();
  }
  /** The entry of the file that is open now, or null. */
  public FileItem getCurrentItem()
  {
    return findByPath(ParoleActivity.settings.currentFile);
  }
  public FileItem findOrCreate(String path)
  {
    if (path == null)
      return null;
    FileItem item = findByPath(path);
    if (item != null)
      return item;
    addPath(false, path);
    return findByPath(path);
  }
  /**
   * Reports whether any entry has needsSyncFlag() or isSelected() set.
   */
  public boolean hasSyncOrSelection()
  {
    return super.evaluate(new Computation<Boolean>() {
      @Override
      public Boolean compute()
      {
        for (FileItem item : FileRegistry.this) {
          if (item.needsSyncFlag() || item.isSelected())
            return Boolean.valueOf(true);
        }
        return Boolean.valueOf(false);
      }
    });
  }
  public void resetSync()
  {
    super.enqueue(new AttachCallback() {
      @Override
      public void run()
      {
        for (FileItem item : FileRegistry.this)
          item.reloadInfo();
      }
    });
  }
  public void cancelSync()
  {
    super.enqueue(new AttachCallback() {
      @Override
      public void run()
      {
        for (FileItem item : FileRegistry.this)
          item.refreshStatus();
      }
    });
  }
  public void finishSync()
  {
    super.enqueue(new AttachCallback() {
      @Override
      public void run()
      {
        for (FileItem item : FileRegistry.this)
          item.clearStatus();
      }
    });
  }
  /**
   * Only overwrites an existing list file and never creates one, so an install without the file
   * keeps its state in preferences alone.
   */
  public boolean saveToFile()
  {
    File file = AppConfig.getListFile();
    if (file == null || !file.exists())
      return false;
    try {
      com.JalnoVo.Parole.store.files.FileListXml.Document doc = buildXmlDocument();
      doc.save(file);
      return true;
    } catch (Throwable ex) {
      return false;
    }
  }
  public boolean saveToPrefsNow()
  {
    if (appContext == null)
      return false;
    saveToPrefs(appContext);
    return true;
  }
  public com.JalnoVo.Parole.store.files.FileListXml.Document buildXmlDocument()
  {
    com.JalnoVo.Parole.store.files.FileListXml.Document doc = new com.JalnoVo.Parole.store.files.FileListXml.Document();
    ArrayList<com.JalnoVo.Parole.store.files.FileListXml.Entry> records = new ArrayList<>();
    Iterator<FileItem> it = iterator();
    while (it.hasNext()) {
      FileItem fi = it.next();
      com.JalnoVo.Parole.store.files.FileListXml.Entry record = fi.toRecord();
      records.add(record);
    }
    doc.entries.set(records);
    return doc;
  }
  public FileItem findOrCreate(SyncVault owner)
  {
    return findOrCreate(ObjectDomain.getPath(owner));
  }
  /**
   * Runs the directory scan and the legacy copy before reading, so a preference file copied from a
   * sibling package is what gets read. A missing "count" (-1) means no saved list and returns
   * false.
   */
  private boolean loadFromPrefs(Context context)
  {
    if (context == null)
      return false;
    Directory.scanDirectories(context);
    migrateLegacy(context);
    SharedPreferences prefs = context.getSharedPreferences("Files", Context.MODE_PRIVATE);
    int count = prefs.getInt("count", -1);
    if (count < 0)
      return false;
    notificationCounter = prefs.getInt("notification", 0);
    for (int i = 0; i < count; i++) {
      String path = prefs.getString("name" + i, null);
      if (path == null)
        continue;
      addPath(true, path);
      FileItem item = findByPath(path);
      if (item == null)
        continue;
      boolean active;
      // Each read is wrapped because a key stored earlier with a different type makes the typed
      // getter throw; the default value is used instead.
      try {
        active = prefs.getBoolean("sync" + i, false);
      } catch (Throwable ignore) {
        active = false;
      }
      item.setAvailable(active);
      boolean marked;
      try {
        marked = prefs.getBoolean("ersatz" + i, false);
      } catch (Throwable ignore) {
        marked = false;
      }
      item.setMarked(marked);
      int rel;
      try {
        rel = prefs.getInt("masterRelation" + i, 0);
      } catch (Throwable ignore) {
        rel = 0;
      }
      boolean noAdd;
      try {
        noAdd = prefs.getBoolean("noAddMaster" + i, false);
      } catch (Throwable ignore) {
        noAdd = false;
      }
      // the older "noAddMaster" flag without a stored relation maps to relation 1
      if (noAdd && rel == 0)
        rel = 1;
      item.setKind((byte)rel);
      boolean locked;
      try {
        locked = prefs.getBoolean("mail" + i, false);
      } catch (Throwable ignore) {
        locked = false;
      }
      item.setLocked(locked);
      boolean pending;
      try {
        pending = prefs.getBoolean("onserver" + i, false);
      } catch (Throwable ignore) {
        pending = false;
      }
      item.setPending(pending);
      boolean selected;
      try {
        selected = prefs.getBoolean("incomplete" + i, false);
      } catch (Throwable ignore) {
        selected = false;
      }
      item.setSelected(selected);
      boolean needsSync;
      try {
        needsSync = prefs.getBoolean("needSync" + i, false);
      } catch (Throwable ignore) {
        needsSync = false;
      }
      item.setNeedsSync(needsSync);
      boolean starred;
      try {
        starred = prefs.getBoolean("hasNewUnread" + i, false);
      } catch (Throwable ignore) {
        starred = false;
      }
      item.setStarred(starred);
      long sizeValue;
      try {
        sizeValue = prefs.getLong("lastSync" + i, 0);
      } catch (Throwable ignore) {
        sizeValue = 0;
      }
      item.setTotalSize(sizeValue);
      int sortVal;
      try {
        sortVal = prefs.getInt("lastMode" + i, 0);
      } catch (Throwable ignore) {
        sortVal = 0;
      }
      item.setSortKey(sortVal);
      int depthVal;
      try {
        depthVal = prefs.getInt("lastUnread" + i, 0);
      } catch (Throwable ignore) {
        depthVal = 0;
      }
      item.setDepth(depthVal);
      int offsetVal;
      try {
        offsetVal = prefs.getInt("lastPending" + i, 0);
      } catch (Throwable ignore) {
        offsetVal = 0;
      }
      item.setOffset(offsetVal);
      // Owner and label are applied only when present, leaving the FileItem's own defaults
      // otherwise; "baumId" is applied even when null.
      String ownerVal = prefs.getString("error" + i, null);
      if (ownerVal != null)
        item.setOwner(ownerVal);
      String labelVal = prefs.getString("syncError" + i, null);
      if (labelVal != null)
        item.setLabel(labelVal);
      int positionVal;
      try {
        positionVal = prefs.getInt("notification" + i, 0);
      } catch (Throwable ignore) {
        positionVal = 0;
      }
      item.setPosition(positionVal);
      String baumVal = prefs.getString("baumId" + i, null);
      item.setExtra(baumVal);
    }
    return true;
  }
  /**
   * Returns false when the path is rejected or already listed; callers then look the entry up with
   * findByPath.
   */
  public boolean addPath(boolean treated, String path)
  {
    FileItem item = new FileItem(treated, path);
    return enqueueTask(item);
  }
  public FileItem addFor(SyncVault owner)
  {
    return findByPath(ObjectDomain.getPath(owner));
  }
  /**
   * Moves the entry for this path to index 0, inserting it if absent. The pending flag is set when
   * the pending argument is false.
   */
  public void addFirst(String path, String ownerLabel, boolean pending)
  {
    if (path == null)
      return;
    final FileItem item = new FileItem(true, path);
    if (!item.isExtensionStripped())
      return;
    super.enqueue(new AttachCallback() {
      @Override
      public void run()
      {
        int pos = indexOf(item);
        if (pos < 0)
          add(0, item);
        else
          moveRange(pos, 0, true);
        FileItem first = get(0);
        if (!pending)
          first.setPending(true);
        first.setOwner(ownerLabel);
      }
    });
  }
  /**
   * With no ids this reduces to the hasSyncOrSelection() check. Otherwise each entry whose
   * getExtra() is in ids gets needsSync set; entries already selected or needing sync are not
   * checked against ids.
   */
  public boolean markDone(final ArrayList<String> ids)
  {
    if (ids == null || ids.size() < 1)
      return hasSyncOrSelection();
    return super.evaluate(new Computation<Boolean>() {
      @Override
      public Boolean compute()
      {
        boolean found = false;
        for (FileItem item : FileRegistry.this) {
          if (item.needsSyncFlag() || item.isSelected())
            found = true;
          else {
            String key = item.getExtra();
            if (!StringUtils.isEmpty(key) && ids.contains(key)) {
              item.setNeedsSync(true);
              found = true;
            }
          }
        }
        return found;
      }
    });
  }
  public boolean addFile(File path)
  {
    if (path == null)
      return false;
    FileItem entry = new FileItem(true, path);
    int state = entry.computeStatus();
    // Only files whose computeStatus() returns 3 are registered.
    if (state != 3)
      return false;
    return enqueueTask(entry);
  }
  private static boolean copyFile(File src, File dst)
  {
    if (dst == null)
      return false;
    // Throws if dst has no parent directory. Errors while opening or copying are posted to
    // TaskManager and give false, so callers only see the boolean.
    dst.getParentFile().mkdirs();
    InputStream in = null;
    OutputStream out = null;
    try {
      in = new FileInputStream(src);
      out = new FileOutputStream(dst);
      StreamUtils.copy(in, out, null);
      return true;
    } catch (FileNotFoundException ex) {
      TaskManager.postUnhandledError(ex);
    } catch (IOException ex) {
      TaskManager.postUnhandledError(ex);
    } finally {
      if (in != null) try { in.close(); } catch (IOException ignore) {}
      if (out != null) try { out.close(); } catch (IOException ignored) {}
    }
    return false;
  }
  public boolean removeFile(File target)
  {
    if (target == null)
      return false;
    FileItem item = findByPath(target.getAbsolutePath());
    if (item == null)
      return false;
    return remove(item);
  }
  private boolean importFromApp(File baseDir, File targetFile, String suffix)
  {
    File appDir = new File(baseDir, suffix);
    if (!appDir.exists())
      return false;
    File prefDir = new File(appDir, "shared_prefs");
    File prefFile = new File(prefDir, "Files.xml");
    if (!prefFile.exists())
      return false;
    boolean copied = copyFile(prefFile, targetFile);
    return copied;
  }
  // copies the file list preferences from a sibling app package when this app has none yet
  private void migrateLegacy(Context context)
  {
    if (context == null)
      return;
    try {
      File filesDir = context.getFilesDir();
      File dataDir = filesDir.getParentFile();
      File prefsDir = new File(dataDir, "shared_prefs");
      File prefFile = new File(prefsDir, "Files.xml");
      if (prefFile.exists())
        return;
      File parentDir = dataDir.getParentFile();
      if (importFromApp(parentDir, prefFile, "com.JalnoVo.Parole.Plugin.File"))
        return;
      importFromApp(parentDir, prefFile, "com.JalnoVo.Parole.Solo");
    } catch (Exception ignore) {
    }
  }
  public FileItem findByPath(final String path)
  {
    if (path == null)
      return null;
     return (FileItem)findFirst(new Matcher<FileItem>() {
      @Override
      public boolean matches(FileItem item)
      {
        return item != null && path.equals(item.getPath());
      }
    } );
  }
  /**
   * Each entry gets a number from the shared counter the first time it is asked for, and keeps
   * that number afterwards. For example, with the counter at 4, a new entry gets 5 and later calls
   * return 5 again. The counter is persisted only by saveToPrefs.
   */
  public int incrementNotification(SyncVault owner)
  {
    FileItem item = findOrCreate(ObjectDomain.getPath(owner));
    if (item == null)
      return 0;
    int current = item.getPosition();
    if (current > 0)
      return current;
    notificationCounter++;
    item.setPosition(notificationCounter);
    return notificationCounter;
  }
}
