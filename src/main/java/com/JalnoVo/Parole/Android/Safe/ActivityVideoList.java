/*
 * Shows the videos of the shared VideoList in a lazily built list, with rows that show the name,
 * size text, thumbnail, favorite state and a progress bar for items not yet present. New videos
 * come from camera capture, the gallery, the file picker or the attachment browser.
 * onActivityResult passes each result to attachFiles, whose headless loader adds the files to the
 * store and then either commits them or removes them again. ItemLoader takes queued items one at a
 * time and opens each item's vault to fill in its name, size, duration and thumbnail. BusyCounter
 * tracks the rows that show progress and posts list refreshes, and onPause either sets the
 * loader's paused flag or shuts the loader down and saves the order.
 */
package com.JalnoVo.Parole.Android.Safe;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.hydrate.BaseStream;
import app.hydrate.ObjectDomain;
import app.threads.LoopWorker;
import app.threads.TaskManager.Job;
import app.threads.TaskManager.Span;
import app.ui.poster.ProgressTextUpdater;
import util.core.AppLog;
import util.core.StringUtils;

import com.JalnoVo.Android.Tools.ActivityTimer;
import com.JalnoVo.Android.Tools.ContextMenuHelper;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Android.Widget.BarButton;
import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Android.Widget.LazyListAdapter;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Android.Widget.SelectableItem;
import com.JalnoVo.Android.Widget.SelfScrollableContainer;
import com.JalnoVo.Parole.AttachmentInfo;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Ledger;
import com.JalnoVo.Parole.MediaType;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.AutoLock;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Attach.ActivityAttachBrowser;
import com.JalnoVo.Parole.Android.Attach.ActivityShowAnhang;
import com.JalnoVo.Parole.Android.Attach.ActivityShowAnhangDetails;
import com.JalnoVo.Parole.Android.Attach.AttachedPair;
import com.JalnoVo.Parole.Android.Attach.AttachmentFiles;
import com.JalnoVo.Parole.Android.Attach.AttachmentLoader;
import com.JalnoVo.Parole.Android.Attach.TempAttachment;
import com.JalnoVo.Parole.Android.Attach.VideoBookmarks;
import com.JalnoVo.Parole.Android.File.ActivityFileSelect;
import com.JalnoVo.Parole.Android.Safe.VideoList.VideoItem;
import com.JalnoVo.Video.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Zeigen der Liste der Videos
 *
 */
public class ActivityVideoList extends ParoleActivity {

  /**
   * Shared with the rows: they enqueue their items here and use it to find and unlock attachments
   * before opening a viewer.
   */
  private ItemLoader itemLoader = new ItemLoader();                    // Lader für Thumbnails
  private VideoList safeStore;                                         // Aktuelle Liste der Videos
  private BusyCounter busyCounter = new BusyCounter();                 // Beobachten der noch zu erledigenden Loads
  private ActivityVideoList.LineAdapter adapter;
  /**
   * Accepts every option; the move menu entry sets it to a row's item before switching the list
   * into move mode.
   */
  private LazyListView.Selector selector;

  /**
   * Package-private because ScrollPaddingResizer reads and sets its scroll padding.
   */
  LazyListView videoList;

  // Größen der Zeilen
  private LazyListView.ScalingUnitResizer unitResizer;

  public ActivityVideoList() {

  }

  /**
   * Configured once in the static block below and passed to every thumbnail decode in fillItem.
   */
  static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

  static {
    decodeOptions.inPurgeable = true;
    decodeOptions.inInputShareable = true;
  }

  /**
   * Menü der Liste einrichten
   */
  private void setupListMenu() {
    // Each listener below maps one entry of this menu to an action, and every handler returns true
    // to mark the selection as consumed.
    menuHelper.setMenuResId(R.menu.activity_safe_video_list);
    new MenuBinder().bindHelp();
    menuHelper.addMenuListener(R.id.menuItem_selectFile, new MenuItemController() {
      @Override
      public boolean onItemSelected(MenuItem item) {
        selectFile();
        return true;
      }
    });
    menuHelper.addMenuListener(R.id.menuItem_gallery, new MenuItemController() {
      @Override
      public boolean onItemSelected(MenuItem item) {
        pickFromGallery();
        return true;
      }
    });
    menuHelper.addMenuListener(R.id.menuItem_browse, new MenuItemController() {
      @Override
      public boolean onItemSelected(MenuItem item) {
        ActivityAttachBrowser.BrowserArgs args = new ActivityAttachBrowser.BrowserArgs();
        // The browser gets a regex that matches any video type or generic octet-stream, together
        // with a message resource id.
        args.mimeTypeRegEx.set("video/.*|application/octet-stream.*");
        args.mimeTypeMessageId.set(Integer.valueOf(R.string.aab_msg_noVideo));
        startCall(ActivityAttachBrowser.class, null, args, null);
        return true;
      }
    });
    menuHelper.addMenuListener(R.id.menuItem_record, new MenuItemController() {
      @Override
      public boolean onItemSelected(MenuItem item) {
        recordVideo();
        return true;
      }
    });
    menuHelper.addMenuListener(R.id.menuItem_settings, new MenuItemController() {
      @Override
      public boolean onItemSelected(MenuItem item) {
        startCall(ActivityVideoSettings.class, null);
        return true;
      }
    });
  }

  /**
   * Aufgenommenes Video anhängen, falls vorhanden
   */
  private boolean attachRecordedVideo() {
    // tempFile is set by createTempFileUri before the camera starts; returning false lets
    // onActivityResult pass the result on to the superclass.
    if (tempFile == null) return false;
    if (!tempFile.exists() || !tempFile.canRead()) return false;
    attachFiles(new String[] {tempFile.getAbsolutePath()}, true, true);
    return true;
  }

  /**
   * Video mit der Kamera aufnehmen
   */
  private void recordVideo() {
    // Type 2 selects the .mp4 extension; a null Uri means no temp file could be created, and a
    // toast has already been shown.
    Uri tempUri = createTempFileUri(2); if (tempUri == null) return;
    Intent attachIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    attachIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
    try {
      // Request code 101 is matched in onActivityResult; if no capture app can be started, the
      // failure is only logged.
      startActivityForResult(attachIntent, 101);
    } catch (Exception ex) { AppLog.warnWithListener("parole", "capture", ex); }
  }

  /**
   * Holds the file from the latest createTempFileUri call; it is overwritten on each recording and
   * read when result 101 arrives.
   */
  private File tempFile;

  /**
   * Anhang von der Galerie laden
   */
  private void pickFromGallery() {
    Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    galleryIntent.setType("video/*");
    try {
      // Request code 110 is matched in onActivityResult; if no app handles the pick, a toast
      // reports it.
      startActivityForResult(galleryIntent, 110);
    } catch (Exception ex) {
      Toast.makeText(getBaseContext(), R.string.aa_msg_NoGalleryFound, Toast.LENGTH_LONG).show();
    }
  }

  /** Parks the loader and opens the last file when none is open. */
  private void loadData() {
    // Sets the loader's paused flag on every onCreate, so thumbnails are loaded only after
    // onResume calls runLoop.
    itemLoader.startThread();
    if (settings.isOpen()) {
      return;
    }
    // Only when no store is open is the file last stored in the settings opened and reloaded; with
    // none stored, nothing happens.
    String testFile = ParoleSettings.instance.file.getValue();
    if (testFile == null) return;
    settings.openFile(testFile, null, 0, false, false);
    settings.reload();
  }

  protected void updateTitle() {
    setTitle(R.string.app_label);
  }

  /**
   * Auswahl einer Datei über die Dateiauswahl
   */
  protected void selectFile() {
    ActivityFileSelect.FileSelectArgs args = new ActivityFileSelect.FileSelectArgs();
    args.startPath.set(ParoleSettings.instance.attachPath.getValue());
    args.filterNr.set(Integer.valueOf(2));
    args.rootPath.set("/");
    // Request code 1211 is matched in onActivityResult, where the selection goes on to
    // attachSelection.
    startRegistered(1211, args);
  }

  /**
   * Ergebnis von Aufnahme, Galerie oder Dateiauswahl verarbeiten
   *
   * @param requestCode Request
   * @param resultCode Ergebnis
   * @param data zugehörige Daten
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A branch returns early only when it has consumed the result, so a failed capture, a failed
    // gallery pick and every file-picker result reach the superclass call below.
    switch (requestCode) {
      case 101: { // Aufnahme
        if (resultCode == RESULT_OK) {
          Toast.makeText(this, R.string.anhang_Image, Toast.LENGTH_LONG).show();
          if (attachRecordedVideo()) return;
        }
        break;
      }

      case 110: { // Galerie
        if (resultCode == RESULT_OK && data != null) {
          if (attachFromUri(data.getData(), true)) return;
        }
        break;
      }

      case 1211: { // Dateiauswahl
        if (resultCode == RESULT_OK) {
          ActivityFileSelect.SelectionResult result = new ActivityFileSelect.SelectionResult();
          // The result is attached only when readFrom marks it valid.
          result.readFrom(data);
          if (result.valid) attachSelection(result);
        }
        break;
      }
    } // Switch
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // appState is initialized only if it is not yet ready, so a recreated activity does not
    // initialize it again.
    if (!appState.isReady()) appState.init();
    setContentView(R.layout.activity_safe_video_list);
    // The shared store is both the adapter's source and the target of attach, reorder and bookmark
    // updates.
    safeStore = VideoList.getInstance(getBaseContext());
    if (!appState.isNavigationEnabled()) getNavi().setEnabled(false);

    float density = getResources().getDisplayMetrics().density; // Dichte ermitteln
    // 16 dp of extra left scroll padding in pixels; for example, density 2.0 gives 32 px, which
    // ScrollPaddingResizer adds to the row unit size.
    float scrollPadding = density * 16f;
    videoList = (LazyListView) findViewById(R.id.asvl_videoList);
    // Row units range from 25 to 150, and the base item size is restored from the value the
    // resizer stores in the settings.
    unitResizer = new ScrollPaddingResizer(this, Objects.requireNonNull(videoList), 25f, 150f, true, scrollPadding);
    unitResizer.setScale(1.2f);
    unitResizer.setBaseItemSize(ParoleSettings.instance.zeileSizeMedia.getValue().intValue());
    videoList.setUnitResizer(unitResizer);

    // Requests to enter or leave move mode are always allowed, and the mode changes themselves are
    // ignored.
    videoList.setMoveModeInformer(new LazyListView.MoveModeInformer() {
      public void onMoveModeChanged(boolean onOff) { }
      public boolean onMoveModeRequested(boolean onOff) { return true; }
    });

    // Selector is an inner class of LazyListView, so it needs the list instance; requireNonNull
    // throws if the layout lacks the list.
    selector = Objects.requireNonNull(videoList).new Selector() {
      public boolean canSelect(Object option) {
        return true;
      }
    };
    videoList.setSelector(selector);

    adapter = new LineAdapter();
    videoList.setItems(adapter);
    // Filling the adapter from the store lets rows be created and bound lazily through
    // LineAdapter.
    adapter.setSource(safeStore);

    setupListMenu();
    loadData();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Saves the store after the superclass teardown, on every destroy.
    safeStore.save();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Thread parken oder abschließen
    if (isFinishing()) {
      // Only when finishing is the loader shut down and the adapter's current order written to the
      // store and flushed; a plain pause just sets the paused flag so that no new loads start.
      itemLoader.shutdown(false);
      safeStore.storeOrder(adapter.getSource());
      safeStore.flush();
    } else { // Nur pausieren
      itemLoader.startThread();
    }
  }

  protected void onResume() {
    super.onResume();
    ParoleSettings.instance.mode.setValue(10);
    SyncVault mst = currentMaster;
    // Loading resumes only if a vault is current and has a valid endpoint; otherwise the loader
    // stays paused.
    if (mst != null && mst.hasValidEndpoint()) {
      itemLoader.runLoop();
    }
  }

  /**
   * Temporäre Datei anlegen und deren Uri liefern
   */
  private Uri createTempFileUri(int type) {
    // The external cache is preferred, and the internal cache is the fallback when
    // getExternalCacheDir returns null.
    File tempDir = getExternalCacheDir();
    if (tempDir == null) tempDir = getCacheDir();
    // Type 1 gives .jpg and any other type gives .mp4.
    String fileExt = (type == 1) ? ".jpg" : ".mp4";
    try {
      tempFile = File.createTempFile("Temp", fileExt, tempDir);
      // The authority must match a FileProvider declared for this app, or getUriForFile throws and
      // the catch below logs it.
      return FileProvider.getUriForFile(this, "com.JalnoVo.Video", tempFile);
    } catch (Exception ex) {
      AppLog.errorWithThrowable("parole", "tempFile", ex);
    }
    // Reached only on failure; tempFile may still name a created file if only the Uri step failed.
    Toast.makeText(this, R.string.anhang_msg_notempdir, Toast.LENGTH_LONG).show();
    return null;
  }

  /**
   * Daten wurden nach einem Aufruf geliefert
   * @param result Rückgabeergebnisse
   */
  protected void onCallResult(CallResult result) {
    // When the viewer closes, the attachment's playback bookmark is stored as the position of the
    // currently open file; failures are ignored so the list still refreshes.
    if (result.target == ActivityShowAnhang.class) {
      Object finished = result.argument;
      if (finished instanceof AttachedPair) {
        AttachedPair pair = ((AttachedPair) finished);
        try {
          int position = VideoBookmarks.getBookmark(pair.anhang);
          safeStore.setPosition(settings.currentFile, position);
          busyCounter.fire();
        } catch (Exception ignored) { }
      }
      videoList.refresh();
    }
    if (result.target == ActivityShowAnhangDetails.class) {
      videoList.refresh();
    }
    super.onCallResult(result);
  }

  /**
   * Hochladen der bei der Auswahl übergebenen Dateien
   * @param names Namen der zu ladenden Dateien
   */
  private void attachFiles(final String[] names, final boolean deleteNonVideo, final boolean addNonVideo) {
    // Null or empty names do nothing.
    if (names == null || names.length < 1) return;

    // doWork runs when startHeadless below starts the loader; getActiveSession and getConfig read
    // the per-file fields set there.
    AttachmentLoader loader = new AttachmentLoader(menuHelper, R.string.task_attachFile) {
      TempAttachment tempAttachment;
      File file;

      // Lesen der Dateien
      protected void doWork() throws Exception {
        // The span first counts all names and is then restarted with the number of existing files;
        // for example, three names with one missing file give a run of 2.
        Span lastSpan = new Span(); lastSpan.startRun(names.length, (byte) 0);
        ArrayList<VideoList.VideoItem> myList = new ArrayList();
        for (int i = 0; i < names.length; i++) {
          // Missing paths are skipped silently, and addFile puts each existing file into the
          // shared store before it loads.
          File checkFile = new File(names[i]); if (!checkFile.exists()) continue;
          myList.add(safeStore.addFile(checkFile));
        }
        lastSpan.startRun(myList.size(), (byte) 0); if (myList.size() < 1) return;
        for (VideoItem item : myList) {
          // Kept as loader fields because getActiveSession reads tempAttachment while loadFile
          // runs.
          file = item.getFile();         // Quelldateiname
          tempAttachment = new TempAttachment(itemLoader);
          lastSpan.setLabel(item.getDisplayName());
          // Linking the item to the progress reporter lets its row show progress during the load;
          // the link is removed after each file.
          item.attachTask(progressReporter);
          boolean result;
          boolean done = false;
          // done stays false only if loadFile throws; the finally block then deletes the temp
          // data, removes the item and unlinks its task before the exception propagates.
          try {
            result = super.loadFile(file, false, addNonVideo); done = true;
          } finally {
            if (!done) { tempAttachment.deleteTemp(); safeStore.remove(item); item.attachTask(null); }                  // Temp-Files löschen
          }
          // A true result commits the temp attachment to the item; false discards it and drops the
          // item, so only loaded files stay listed.
          if (result) tempAttachment.commit(item);
          else { tempAttachment.deleteTemp(); safeStore.remove(item); }
          item.attachTask(null);
          lastSpan.addProgress(1L);
          // Each finished file triggers a list refresh.
          busyCounter.fire();
        }
      }

      @Override
      protected ObjectDomain getConfig() {
        // A null session gives a null config.
        BaseStream currentSession = getActiveSession();
        return (currentSession == null) ? null : currentSession.getDomain();
      }

      // Für den Anhang
      @Override
      protected Knoten getActiveSession() {
        // Returns the attachment of the temp attachment created for the file currently loading in
        // doWork.
        return tempAttachment.getAttachment();
      }

    };
    loader.startHeadless();
  }


  /**
   * Anhängen einer Datei
   */
  private void attachSelection(ActivityFileSelect.SelectionResult result) {
    if (result == null) return;
    String[] names = result.selected.get();
    if (names == null || names.length < 1) return;
    // Stores the last browsed folder, which selectFile uses as the next start path.
    ParoleSettings.instance.attachPath.setValue(result.lastPath.get());
    attachFiles(names, false, true);
  }

  private boolean attachFromUri(Uri uri, boolean deleteNonVideo) {
    // Queries the media DATA column, which holds a file system path for media store Uris.
    String[] path = new String[] { MediaStore.MediaColumns.DATA };
    Cursor cursor = getContentResolver().query(uri, path, null, null, null);
    // A null cursor means the result is not consumed.
    if (cursor == null) return false;
    // Without a row carrying the file path column no path is taken.
    String picturePath = null;
    try {
      int column = cursor.getColumnIndex(path[0]);
      if (cursor.moveToFirst() && column >= 0) picturePath = cursor.getString(column);
    } finally {
      // The cursor is closed even if reading throws.
      cursor.close();
    }
    if (picturePath == null) return false;
    File fileToUpload = new File(picturePath);
    // The path must be a readable file, and only files classified as video are attached; false
    // lets onActivityResult pass the result on.
    if (!fileToUpload.exists() || !fileToUpload.canRead()) return false;
    String[] names = new String[] { fileToUpload.getAbsolutePath() };
    if (AttachmentFiles.typeOfFile(fileToUpload) != MediaType.Video) return false;
    attachFiles(names, false, deleteNonVideo);
    return true;
  }

  /**
   * ActivityTimer created with a delay of 0 and a 200 ms interval; it is paused while no row shows
   * progress. fire is also called directly after loads and bookmark updates.
   */
  private class BusyCounter extends ActivityTimer  {

    private Object lock = new Object();
    private Runnable refreshRunnable = new Runnable() {
      public void run() {
        videoList.refresh();
      }
    };
    /**
     * Number of rows currently showing progress.
     */
    private int busyCount = 0;

    public BusyCounter() {
      super(ActivityVideoList.this, 0L);
      setInterval(200L);
    }

    /**
     * Works under the lock; for example, 0 to 1 resumes the timer, 1 to 2 leaves it running, and 1
     * to 0 pauses it, while any value below 1 pauses it.
     */
    private void adjustBusy(int delta) {
      synchronized (lock) {
        busyCount += delta;
        if (busyCount < 1) pause();
        else if (busyCount == 1) resume();
      }
    }

    @Override
    public void fire() {
      // post runs the refresh on the list's UI thread, so worker threads can call fire.
      videoList.post(refreshRunnable);
    }

    /**
     * Paired with endBusy(): setProgressVisible and resetViews call these only when progressVisible
     * flips, which keeps busyCount balanced.
     */
    public void startBusy() {
      adjustBusy(1);
    }

    public void endBusy() {
      adjustBusy(-1);
    }
  }

  /**
   * Queue of pending items and list of items being loaded, both guarded by the activeItems
   * monitor; while paused is set, no item is taken.
   */
  private class ItemLoader extends LoopWorker {
    private boolean paused;
    /**
     * Items taken from the queue for loading; enqueue skips items found here, and a row removes
     * its item here to force a reload.
     */
    private ArrayList<VideoItem> activeItems = new ArrayList();
    private ArrayList<VideoItem> pendingItems = new ArrayList();

    private void loadThumbnail(final VideoItem item) {
      // Opens the item's vault and fills the item in onOpened; when run returns true, the list is
      // refreshed.
      MasterOpener opener = new MasterOpener(item.getPath(), false) {
        // Daten laden
        protected boolean onOpened(SyncVault master) {
          return fillItem(item, master);
        }
      };
      if (opener.run()) busyCounter.fire();
    }

    /**
     * Takes at most one item per pass under the lock and loads it outside the lock; for example,
     * with the queue [A, B] one pass takes A, requests a restart and loads A, and B waits for the
     * next pass.
     */
    protected void doWork() {
      VideoItem item = null; boolean load = false;
      synchronized (activeItems) {
        if (!paused && pendingItems.size() > 0) {
          item = pendingItems.remove(0); load = item.isPresent();
          // restart is requested for every taken item, present or not, so items that are not
          // present are dropped without stopping the queue.
          if (load) activeItems.add(item); restart();
        }
      }
      if (load) loadThumbnail(item);
      synchronized (activeItems) {
        // While paused, no restart is requested; runLoop restarts the loop later.
        if (paused) return;
        if (pendingItems.size() > 0) restart();
      }
    }

    /**
     * Sets the paused flag; a second call does nothing.
     */
    public void startThread() {
      synchronized (activeItems) {
        if (paused) return;
        paused = true;
      }
    }

    /**
     * Clears the flag and restarts only if the loader was paused, so repeated calls add no
     * restarts.
     */
    public void runLoop() {
      synchronized (activeItems) {
        if (!paused) return;
        paused = false;
      }
      restart();
    }

    /**
     * Den Video-Anhang finden
     * @param master SyncVault
     * @return Anhang
     */
    public AttachedPair findAttachment(SyncVault master) {
      // Walks resolved slot 1 to its first child and that child's first attachment; a locked vault
      // or any missing step gives null.
      if (master == null) return null;
      if (!hasAttachment(master)) return null;
      Knoten node = master.getResolvedSlot(1); if (node == null) return null;
      if (node.getChildren().size() < 1) return null;
      node = node.getChildren().get(0); if (node == null) return null;
      Knoten.AttachmentList attachments = node.getAttachments(); if (attachments.size() < 1) return null;
      Knoten.Attachment result = attachments.get(0);
      if (result == null) return null;
      return new AttachedPair(node, result);
    }

    // Ist der Zugriff auf den Inhalt freigegeben?
    public boolean hasAttachment(SyncVault master) {
      // Tries the vault's own sync status, then an unlock through MasterSync, then the result for
      // a device ledger (the cached session, or the current vault's device when the settings are
      // unlocked); the first unlocked result wins.
      if (master == null) return false;
      AutoLock result = master.getSyncStatus();
      if (result != null) {
        if (result.isUnlocked()) return true;
      }
      // Holding the itemLoader monitor keeps these MasterSync unlocks from overlapping each other.
      synchronized (itemLoader) {
        MasterSync opener = new MasterSync();
        result = opener.unlockFromMaster(master);
      }
      if (result != null) {
        if (result.isUnlocked()) return true;
      }
      Ledger device = settings.cachedSession;
      if (device == null) {
        if (settings.isUnlocked()) {
          if (currentMaster != null)
            device = currentMaster.getDevice();
        }
      }
      if (device != null) result = master.getResult(device);
      return (result != null) && result.isUnlocked();
    }

    /**
     * Füllen eines Items
     * @param item Das Item
     * @param master Referenz
     * @return true - OK, veränderter Text
     */
    private boolean fillItem(VideoList.VideoItem item, SyncVault master) {
      // Without an attachment the item is removed and false is returned; otherwise the node name
      // is the default display name, replaced by the info's file name when it is not empty.
      AttachedPair found = findAttachment(master);
      if (found == null) { item.remove(); return false; } // kein Anhang gefunden
      item.setDisplayName(found.knoten.getName());
      byte[] bitmap = null;
      AttachmentInfo info = found.anhang.getInfo();
      if (info != null) {
        bitmap = info.getThumbnail();
        String fileName = info.getFileName();
        if (!StringUtils.isEmpty(fileName)) item.setDisplayName(fileName);
        item.setDuration(info.getDuration());
        item.setSize((int) info.getSize());
      }
      // If the info gave no size, the stream length is tried, and a failure leaves the item
      // unsized.
      if (item.isUnsized()) {
        try {
          item.setSize(found.anhang.openStream().getLength());
        } catch (Exception ignored) { }
      }
      // Without thumbnail bytes the item keeps a null thumbnail, and its row shows the default
      // icon.
      if (bitmap != null) item.thumbnail = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length, decodeOptions);
      return true;
    }

    /**
     * Ignores null items, items that are not present and items already queued or loading, so
     * rebinding a row does not queue the item twice.
     */
    public void enqueue(VideoItem item) {
      if (item == null) return;
      if (!item.isPresent()) return;
      synchronized (activeItems) {
        if (activeItems.contains(item) || pendingItems.contains(item)) return;
        pendingItems.add(item);
      }
      restart();
    }

  }

  /**
   * One list row bound to a VideoItem; beforeMeasure copies the item's state into the views, and
   * the progress state drives the busy counter.
   */
  private class LineHolder extends SelfScrollableContainer implements SelectableItem {
    private AutoSizeText nameText, infoText;
    private ImageFitView iconView;  // Ikon anzeigen
    private View lineView;                    // Gesamte Zeile
    private ProgressBar progressBar;
    private BarButton checkButton;
    private ProgressTextUpdater loader;
    /**
     * True while the bound item is not present locally.
     */
    private boolean progressVisible = false;
    private VideoList.VideoItem item;

    public LineHolder() {
      super(ActivityVideoList.this);
      lineView = getLayoutInflater().inflate(R.layout.activity_safe_video_list_line, this, false);
      addView(lineView);
      nameText = (AutoSizeText) findViewById(R.id.asvll_name);
      infoText = (AutoSizeText) findViewById(R.id.asvll_info);
      iconView = (ImageFitView) findViewById(R.id.asvll_icon);
      progressBar = (ProgressBar) findViewById(R.id.asvll_progress);
      checkButton = (BarButton) findViewById(R.id.asvll_check);
      // Clicks on the line, name, info or icon all open the item in the plain viewer.
      OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
          openItem(false);
        }
      };
      lineView.setOnClickListener(clickListener);
      nameText.setOnClickListener(clickListener);
      infoText.setOnClickListener(clickListener);
      iconView.setOnClickListener(clickListener);
      checkButton.setOnCheckedChangeListener(new BarButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(BarButton source, boolean isChecked) {
          if (item != null) {
            item.setFavorite(isChecked);
          }
        }
      });
      setupMenu();
    }

    /**
     * Hinzufügen eines Kontextmenüs für die Verwaltung
     */
    private void setupMenu() {
      // The context menu is attached to the name text, and each entry is hidden while disabled.
      ContextMenuHelper helper = new ContextMenuHelper(nameText, R.menu.activity_safe_video_list_line);
      menuHelper.registerContextMenu(helper);
      helper.addListener(R.id.menuItemFile_delete, new MenuItemController() {
        {
          hideWhenDisabled = true;
        }

        @Override
        public boolean isItemEnabled(MenuItem item) {
          return (LineHolder.this.item != null && !LineHolder.this.item.removable);
        }

        @Override
        public boolean onItemSelected(MenuItem item) {
          if (!isItemEnabled(item)) return false;
          // Marks the item for removal, resumes it and drops the progress updater; beforeMeasure
          // then shows the removal icon.
          LineHolder.this.item.removable = true; LineHolder.this.item.resume(); LineHolder.this.loader = null;
          beforeMeasure();
          return true;
        }
      });
      helper.addListener(R.id.menuItemFile_undoDelete, new MenuItemController() {
        {
          hideWhenDisabled = true;
        }

        @Override
        public boolean isItemEnabled(MenuItem item) {
          return (LineHolder.this.item != null && LineHolder.this.item.removable);
        }

        @Override
        public boolean onItemSelected(MenuItem item) {
          if (!isItemEnabled(item)) return false;
          LineHolder.this.item.removable = false;
          // Clears the removal mark and starts a download tied to this row; its callback drops the
          // updater and redraws the row.
          LineHolder.this.item.startDownload(lineView, new Runnable() {
            @Override public void run() { clearLoader(); }
          });
          beforeMeasure();
          return true;
        }
      });
      helper.addListener(R.id.menuItem_move, new MenuItemController() {
        {
          hideWhenDisabled = true;
        }

        @Override
        public boolean isItemEnabled(MenuItem item) {
          return (LineHolder.this.item != null);
        }

        @Override
        public boolean onItemSelected(MenuItem item) {
          // Selecting the item first tells move mode which row to move.
          selector.setValue(LineHolder.this.item); videoList.setMoveMode(true); return true;
        }
      });
      helper.addListener(R.id.menuItem_attachmentDetails, new MenuItemController() {
        {
          hideWhenDisabled = true;
        }

        @Override
        public boolean isItemEnabled(MenuItem item) {
          return (LineHolder.this.item != null && LineHolder.this.item.isPresent());
        }

        @Override
        public boolean onItemSelected(MenuItem item) {
          // Opens the details viewer instead of the plain viewer.
          return openItem(true);
        }
      });
    }

    /**
     * Ansicht löschen
     */
    private void resetViews() {
      // For example, a row showing progress that is rebound to another item ends its busy count
      // here before beforeMeasure may start a new one.
      if (progressVisible) busyCounter.endBusy();
      progressVisible = false;
      nameText.setText(null);
      infoText.setText(null);
      iconView.setImageResource(R.drawable.img_attachment_video);
      progressBar.setVisibility(View.GONE);
    }

    /**
     * Fortschrittsanzeige an die laufende Aufgabe des Items koppeln
     */
    private void startThumbnailLoad() {
      // A new updater needs both the job and the span and is attached to the span returned by
      // getPrevious; with an existing updater only the job is needed before its spans are drained.
      VideoItem myItem = item;
      Job loadJob = myItem.loader;
      Span newSpan = myItem.task;
      if (loader == null) {
        if (loadJob == null || newSpan == null) return;
        loader = new ProgressTextUpdater(newSpan.getPrevious(), progressBar, infoText);
      } else {
        if (loadJob == null) return;
      }
      loadJob.drainSpans();
    }

    /**
     * Auffrischung Text und Info
     */
    private void refresh() {
      beforeMeasure();
    }

    /**
     * Fortschrittsanzeige verwerfen und neu zeichnen
     */
    private void clearLoader() { loader = null; beforeMeasure(); }


    public VideoItem registerWithParents() {
      // Lets the adapter read the item bound to this row.
      return item;
    }

    private void setProgressVisible(boolean progressVisible) {
      // Only real changes touch the busy counter; for example, two calls with true count once.
      if (this.progressVisible == progressVisible) return;
      this.progressVisible = progressVisible;
      if (this.progressVisible) busyCounter.startBusy();
      else busyCounter.endBusy();
      progressBar.setVisibility(this.progressVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Öffnen des Items im Betrachter
     * @param showMetadata auch die Metadaten zeigen
     * @return true, wenn der Betrachter gestartet wurde
     */
    private boolean openItem(boolean showMetadata) {
      // Opens the item's file as the current store and checks that it became current and unlocked
      // before looking up the attachment; any failed step returns false without starting a viewer.
      VideoList.VideoItem myItem = item; if (myItem == null) return false;
      if (!myItem.isPresent()) return false;
      settings.openFile(myItem.getPath(), null,0,false, true);
      settings.reload();
      if (!StringUtils.equal(settings.currentFile, myItem.getPath())) return false;
      if (!itemLoader.hasAttachment(currentMaster)) return false;
      AttachedPair attached = itemLoader.findAttachment(currentMaster);
      if (attached == null) return false;
      ActivityShowAnhang.Settings showSettings = new ActivityShowAnhang.Settings();
      // Tells the viewer whether the item is served from the cache.
      showSettings.fromCache.set(Boolean.valueOf(myItem.isCached()));
      Class videoView = (showMetadata) ? ActivityShowAnhangDetails.class :  ActivityShowAnhang.class;
      startCall(videoView, attached, showSettings);
      return true;
    }

    public void bind(VideoList.VideoItem newItem) {
      // Views are cleared first so a recycled row never shows stale text or a stale icon; the item
      // is then queued for loading.
      item = newItem; resetViews(); refresh();
      if (item != null) itemLoader.enqueue(item);
    }

    @Override
    public void beforeMeasure() {
      VideoList.VideoItem item = this.item;
      if (item == null) return;

      nameText.setText(item.getDisplayName());
      Bitmap bitmap = item.thumbnail;
      // The removal icon takes precedence over the thumbnail, and the default video icon is used
      // when there is no thumbnail.
      if (item.removable) iconView.setImageResource(R.drawable.mist_v0);
      else if (bitmap == null) iconView.setImageResource(R.drawable.img_attachment_video);
      else iconView.setImageBitmap(bitmap);

      checkButton.setChecked(item.isFavorite());
      setProgressVisible(!item.isPresent());
      if (!progressVisible) { // Lokal vorhanden
        // An updater on a present item means a load has just finished, so the size text is cleared
        // and the item is taken out of the active list and queued again to read its details.
        if (loader != null) { // Fortschrittsanzeige war aktiv: Daten neu laden
          loader = null; item.setSizeText(null);
          synchronized (itemLoader.activeItems) { itemLoader.activeItems.remove(item); }
          itemLoader.enqueue(item);
        }
        infoText.setText(item.getSizeText());
      } else { // Fortschrittsanzeiger aktualisieren
        // Attaches an updater if none exists yet, then refreshes the progress bar and info text.
        startThumbnailLoad();
        if (loader != null) loader.update();
      }
    }
  }

  /**
   * Creates a LineHolder per row, binds items through it and reads each row's item back through
   * registerWithParents.
   */
  private class LineAdapter extends LazyListAdapter<VideoList.VideoItem, LineHolder> {

    protected LineHolder createView(VideoList.VideoItem model) {
      return new LineHolder();
    }

    protected int getLayoutId(VideoList.VideoItem item) {
      return R.layout.activity_safe_video_list_line;
    }

    protected VideoList.VideoItem getItem(LineHolder view) {
      return view.registerWithParents();
    }

    protected void bind(LineHolder view, VideoList.VideoItem item) {
      view.bind(item);
    }

  }

}
