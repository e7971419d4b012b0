/*
 * Lists the files known to a shared FileRegistry in a LazyListView, one FileLineView per entry
 * bound through FileLineAdapter, and finishes once a file is chosen. onCreate fills the static
 * FileActions lists with the open and delete handlers, so row clicks reach WidgetSelectHandler and
 * RemoveFileHandler, and both come back to openPath or fileList. openPath either returns the
 * chosen path to the caller with result code 3 or opens the file itself, depending on
 * returnResultMode. In widget-configure mode a click stores the file for appWidgetId instead. The
 * list is saved on every pause, and entries marked archived are deleted from disk when Back is
 * pressed.
 */
package com.JalnoVo.Parole.Android.File;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Tools.ContextMenuHelper;
import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Tools.DialogTask;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Tools.RelativeTimeFormatter;
import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Android.Widget.FadingEdge;
import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Android.Widget.LazyListAdapter;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Android.Widget.LazySelectable;
import com.JalnoVo.Android.Widget.SelfScrollableContainer;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.Sync.SyncSettings;
import com.JalnoVo.Parole.Android.widgets.BoxWidgetProvider;
import com.JalnoVo.Parole.Android.widgets.BoxWidgetStore;
import com.JalnoVo.Parole.Styleables;
import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Parole.chooser.file.request.ActivityResultData;
import com.JalnoVo.Parole.chooser.file.request.ShareRequest;
import com.JalnoVo.Video.R;
import util.core.StringUtils;
import app.hydrate.Timestamp;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public class ActivityChangeFile extends ActivityFileSupport
{
  private LazyListView listView;
  /**
   * Read from the configure intent's extras with a default of 0, and a value of 0 blocks row
   * clicks in widget mode (see linkClicked and WidgetSelectHandler).
   */
  int appWidgetId    = AppWidgetManager.INVALID_APPWIDGET_ID;
  
  /**
   * When false, openPath hands the path back to the caller as a result instead of opening the
   * file; set from ShareRequest.returnToMain.
   */
  boolean returnResultMode = true;
  /** Special mode for widget creation */
  boolean widgetMode;
  /**
   * Package-private so that RemoveFileHandler can remove entries from it.
   */
  FileRegistry    fileList;
  private FileLineAdapter adapter;
  /** Special mode for device sync file selection */
  private boolean syncMode;

  /** The click handlers of the rows: open a file, delete it, open its folder. */
  static final class FileActions
  {
    /**
     * Static, so the lists outlive any single activity instance; assembleHandlers adds the open
     * and delete handlers in onCreate.
     */
    static final ClickHandlerList<FileItem> openHandlers = new ClickHandlerList<>();
    static final ClickHandlerList<FileItem> deleteHandlers = new ClickHandlerList<>();
    static final ClickHandlerList<Directory> directoryHandlers = new ClickHandlerList<>();
  }

  /** Lets the separate handler classes reach the protected load state. */
  static BaumHandler loadState()
  {
    return ParoleActivity.settings;
  }

  @Override
  protected boolean isDialogAllowed()
  {
    return false;
  }

  @Override
  protected boolean needsCompleteSync() { return false; }

  @Override
  protected boolean usesB38Lock() { return false; }

  /**
   * Inflates the options menu and wires each item.
   */
  private void setupMenu()
  {
    showMenuItem(R.menu.activity_change_file);
    new MenuBinder().bindFile();

    menuHelper.addMenuListener(R.id.menuItem_search, new MenuItemController() {
      public boolean onItemSelected(MenuItem item) {
        // Opens the file selector for a single file, rooted at "/" and starting in the current
        // entry's directory; the answer comes back to onActivityResult as request 1211.
        var args = new ActivityFileSelect.FileSelectArgs();
        args.startPath.set(currentFileInfo().path);
        args.rootPath.set("/");
        args.filterNr.set(1);
        args.multiSelect.set(false);
        args.allowInternal.set(true);
        startRegistered(1211, args);
        return true;
      }
    });

    menuHelper.addMenuListener(R.id.menuItem_add, new MenuItemController() {
      public boolean onItemSelected(MenuItem item) {
        // Requests 1218 and 1217 share one result branch in onActivityResult, which opens the
        // returned path.
        startRegistered(1218, null);
        return true;
      }
    });
    menuHelper.addMenuListener(R.id.menuItem_useToken, new MenuItemController() {
      public boolean onItemSelected(MenuItem item) {
        startRegistered(1217, null);
        return true;
      }
    });

    // Read once, when the menu is built; both cleanup items return this captured value, so a later
    // change in appState is not reflected until the menu is set up again.
    var cleanupAllowed = appState.showsCleanupItems();
    menuHelper.addMenuListener(R.id.menuItem_deleteAll, new MenuItemController() {
      {
        hideWhenDisabled = true;
      }
      public boolean isItemEnabled(MenuItem item) {
        return cleanupAllowed;
      }
      public boolean onItemSelected(MenuItem item) {
        ActivityChangeFile.this.deleteAllFiles();
        return true;
      }
    });
    menuHelper.addMenuListener(R.id.menuItem_filesClean, new MenuItemController() {
      {
        hideWhenDisabled = true;
      }
      public boolean isItemEnabled(MenuItem item) {
        return cleanupAllowed;
      }
      public boolean onItemSelected(MenuItem item) {
        ActivityChangeFile.this.pruneFileList();
        return true;
      }
    });
    menuHelper.addMenuListener(R.id.menuItem_useQR, new MenuItemController() {
      {
        hideWhenDisabled = true;
      }
      public boolean isItemEnabled(MenuItem item) {
        return appState.canScanQr();
      }
      public boolean onItemSelected(MenuItem item) {
        startCall(ActivityScanQR.class, null);
        return true;
      }
    });
  }

  /**
   * Assemble handlers for various UI actions.
   */
  private void assembleHandlers()
  {
    var openHandlers = Objects.requireNonNull(FileActions.openHandlers);
    // Each handler is created as an inner instance of its list (h.super), which ties it to that
    // list, so the objects are not kept in a field here.
    new WidgetSelectHandler(this, openHandlers, this);
    new RemoveFileHandler(this, FileActions.deleteHandlers, this);
  }

  /**
   * Keeps only entries whose computeStatus is 3 and whose owner is null. For example, statuses {3
   * with owner null, 3 with owner "x", 2} keep only the first entry. Nothing is removed from
   * fileList when no entry matches.
   */
  private void pruneFileList()
  {
    ArrayList<FileItem> remove = new ArrayList<>();
    for (FileItem item : fileList)
    {
      int status = item.computeStatus();
      if (status != 3)
      {
        remove.add(item);
        continue;
      }
      if (item.getOwner() == null)
        continue;
      remove.add(item);
    }
    if (remove.size()< 1)
      return;
    fileList.removeAll(remove);
  }

  /** Cleanup all file data */
  private void deleteAllFiles()
  {
    // listFiles returns null on an I/O error; in that case, or when no file matches the filter,
    // the registry is left untouched.
    File[] f = getFilesDir().listFiles(AppConfig.FILTER);
    if (f == null || f.length < 1)
      return ;
    for (File file: f)
      file.delete();
    for (FileItem item : fileList)
    {
      // Statuses must be refreshed after the deletes so that pruneFileList sees the files as gone
      // and drops them.
      item.refreshStatus();
    }
    pruneFileList();
  }

  /** Remove all files marked for deletion. */
  private void purgeDeletedFiles()
  {
    // Guards against a Back press before onCreate has set the registry.
    if (fileList == null)
      return;
    ArrayList<FileItem> removed = new ArrayList<>();
    for (FileItem item : fileList)
    {
      if (!item.isArchived())
        continue;
      File file = new File(item.getPath());
      // An entry whose file cannot be deleted stays in the list and stays archived, so it is tried
      // again on the next Back press.
      if (!file.delete())
        continue;
      removed.add(item);
    }
    if (removed.size() < 1)
      return;
    // The toast count covers only the files actually deleted, and the plural form is chosen from
    // that same number.
    Toast.makeText(this,
        getResources().getQuantityString(
              R.plurals.acf_deletedMask, removed.size(), removed.size()),
          Toast.LENGTH_LONG).show();
    fileList.removeAll(removed);
  } // purgeDeletedFiles

  /**
   * Falls back to the internal directory when the registry has no current item, so the search menu
   * always gets a start path.
   */
  private Directory currentFileInfo()
  {
    FileItem item = fileList.getCurrentItem();
    if (item != null)
      return item.getInfo();
    return Directory.getInternal();
  }

  private void checkStoragePermission()
  {
    // Does nothing unless the settings flag the file as unwritable; loadDone is set before any
    // permission step runs.
    if (!settings.fileUnwritable)
      return;
    settings.loadDone = true;
  
    int status = ContextCompat.checkSelfPermission(
        this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (status == PackageManager.PERMISSION_GRANTED)
    {
      // Even when the permission is already granted, the request is made, so
      // onRequestPermissionsResult receives a grant and finishes the activity.
      requestStoragePermission();
      return;
    }
    // When Android asks for a rationale, a dialog explains the need first and OK starts the
    // request; Cancel leaves the permission unrequested.
    boolean detail = ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (detail)
    {
      new DialogTask<>(menuHelper) {
        public void onFinished(Dialog dialog) {}
        public Dialog createDialog() {
          return createBuilder()
                  .setPositiveButton(
                      android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                          requestStoragePermission();
                        }
                      })
                  .setNegativeButton(android.R.string.cancel, null)
                  .setMessage(R.string.per_file)
                  .setTitle(R.string.per_fileTitle)
                  .create();
        }
      }.show();
    }
    else
      requestStoragePermission();
  
  }

  private void requestStoragePermission()
  {
    var permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    // onRequestPermissionsResult does not check this request code.
    ActivityCompat.requestPermissions(this, permissions, 9832);
  }

  private void saveFileList()
  {
    // Writes to preferences first, then to the file; both use the same registry instance.
    FileRegistry list = fileList;
    list.saveToPrefsNow();
    list.saveToFile();
  }

  final void updateListPadding()
  {
    // In sync mode the right scroll padding is 70% of the row size, for example a size of 100
    // gives 70; otherwise it is 0. ResizeUnitListener calls this again after each resize.
    float right = syncMode ? listView.getScaleItemSize() * 0.7f : 0;
    listView.setScrollPadding(new RectF(0, 0, right, 0));
  }

  @Override
  protected void onActivityResult(
                    int requestCode,
                    int resultCode,
                    Intent data)
  {
    switch (requestCode)
    {
    case 1211:
      // Every selected path is added to the registry, then only the first is opened; openPath
      // finishes the activity.
      if (resultCode == RESULT_OK)
      {
        ActivityFileSelect.SelectionResult r = new ActivityFileSelect.SelectionResult();
        r.readFrom(data);
        if (!r.valid)
          break;
        String paths[] = r.selected.get();
        if (paths == null || paths.length < 1)
          break;
        for (int n = 0; n < paths.length; n++)
        {
          String path = paths[n];
          fileList.addPath(true, path);
        }
        // Open the first selected file.
        openPath(paths[0], null);
      }
      break;
    case 1218:
    case 1217:
      // Result code 2 is accepted like RESULT_OK for both requests.
      if (RESULT_OK == resultCode || resultCode == 2)
      {
        ActivityResultData args = new ActivityResultData();
        args.readFrom(data);
        String path = args.path.get();
        // A missing path returns without calling super and leaves the activity open; a handled
        // path returns too, so super runs only for other cases.
        if (path == null)
          return;
        openPath(path, args.name.get());
        return;
      }
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  } // onActivityResult

  @Override
  public void onBackPressed()
  {
    purgeDeletedFiles();
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_change_file);
    // The registry and Directory must be ready before the handlers and menu are built, because
    // both reach fileList and currentFileInfo.
    fileList = FileRegistry.getInstance(this);
    Directory.init(this);
    assembleHandlers();
    setupMenu();
    SyncSettings.INSTANCE.attach(this);
    SyncSettings.INSTANCE.ensureLoaded();

    Intent intent = getIntent();
    ShareRequest args = new ShareRequest();
    args.readFrom(intent);
    // A valid share request puts its file at the head of the list; with finishAfter set, the list
    // is saved and the activity ends before any view is set up, so onResume must rely on its
    // isFinishing check because listView and adapter stay null.
    if (args.valid)
    {
      fileList.addFirst(
          args.filePath.get(), args.folder.get(), args.replace.get());
      widgetMode = args.keepOpen.get();
      returnResultMode = args.returnToMain.get();
      if (args.finishAfter.get())
      {
        saveFileList();
        finish();
        return;
      } //if
    } // if
    String action = intent.getAction();
    // The widget id defaults to 0 when the extra is absent, which disables row clicks (see
    // linkClicked).
    if (StringUtils.equal(action,
          AppWidgetManager.ACTION_APPWIDGET_CONFIGURE))
    {
      widgetMode = true;
      Bundle extras = intent.getExtras();
      if (extras != null)
        appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    } // if

    // A direct select request skips the list: when the file's extension is stripped and its status
    // is 3, the load state is recorded and the path is opened at once, and the activity finishes
    // before the list view is created.
    if (StringUtils.equal(
          intent.getAction(), "com.JalnoVo.Parole.Action.SelectFile"))
    {
      Log.i("parole", "Selected file");
      String path = intent.getStringExtra("ExtraFilePath");
      if (path != null)
      {
        Log.i("parole", "open path " + path);
        FileItem file = new FileItem(false, path);
        if (file.isExtensionStripped() &&
            file.computeStatus() == 3)
        {
          settings.setLoadState(path, null, 0, false, true);
          openPath(path, null);
          return;
        }
      }
    } // if
    listView = (LazyListView )findViewById(R.id.tpr_list);
    // The stored row size is applied only when positive; otherwise the list keeps its default. The
    // resizer limits sizes to 20–200 and saves each change.
    if (ParoleSettings.instance.zeileSizeParoleFile.getValue() > 0)
      listView.setItemSize(ParoleSettings.instance.zeileSizeParoleFile.getValue());
    listView.setUnitResizer(new ResizeUnitListener(
        this, Objects.requireNonNull(listView),
        20.0f,200f, true));
    adapter = new FileLineAdapter();
    // The adapter is attached to the list only in onResume.
    adapter.setSource(fileList);

    new DialogActivity.IconController().setIconResource(
        R.drawable.btn_switchfile);
  } // onCreate

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saving on pause keeps checkbox, archive and rename changes when the activity is left without
    // a selection.
    saveFileList();
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions,
      int[] grantResults)
  {
    // Finishes only when the first result is a grant; a denial leaves the list open, and the
    // request code is not checked.
    if (grantResults != null &&
        grantResults.length >= 1 &&
        grantResults[0] == PackageManager.PERMISSION_GRANTED)
      finish();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Needed because onCreate can finish early with listView and adapter never set.
    if (isFinishing())
      return;

    SyncSettings syn = SyncSettings.INSTANCE;
    syncMode = syn.filesSetting.getValue() == 1;
    listView.setItems(adapter);
    // The registry finishes its sync before the list is refreshed, so the rows show the synced
    // state.
    fileList.finishSync();
    listView.refresh();
    // A second redraw is posted after 100 ms on top of the immediate refresh.
    listView.postInvalidateDelayed(100);
    updateListPadding();
    if (settings.fileUnwritable)
      checkStoragePermission();
  } // onResume

  /**
   * Always finishes the activity. When returning a result, the path and name go back with result
   * code 3. Otherwise the file is opened only if it differs from settings.currentFile or no master
   * exists, so picking the already-loaded file just closes the list.
   */
  final void openPath(String path, String name)
  {
    if (!returnResultMode)
    {
      ActivityResultData args = new ActivityResultData();
      args.path.set(path);
      args.name.set(name);
      Intent intent = new Intent();
      args.writeTo(intent);
      setResult(3, intent);
    }
    else
    {
      if (!StringUtils.equal(path, settings.currentFile) ||
          ParoleActivity.currentMaster == null)
        openFile(path, null);
    }
    finish();
  } // openPath

  void saveWidgetSelection(FileItem file)
  {
    Context context = this;
    BoxWidgetStore widgets = BoxWidgetStore.getInstance(context);
    // The widget store is saved and the widget redrawn before the result is set, so the widget
    // shows the file at once.
    widgets.setWidget(appWidgetId, file);
    BoxWidgetStore.saveAll();
    BoxWidgetProvider.updateWidget(context,
        AppWidgetManager.getInstance(context), appWidgetId);
    
    Intent result = new Intent();
    // The app widget configure protocol expects the widget id in the result with RESULT_OK;
    // without it the host treats configuration as cancelled.
    result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    setResult(RESULT_OK, result);
    finish();
  } // saveWidgetSelection

  private class FileLineAdapter
      extends LazyListAdapter<FileItem,FileLineView>
  {
    protected int getLayoutId(FileItem item)
    {
      return R.layout.parole_file_line;
    }

    protected FileItem getItem(final FileLineView lineView)
    {
      // Returns the entry the row is currently bound to.
      return lineView.registerWithParents();
    }

    protected void bind(
                final FileLineView lineView,
                final FileItem anchor)
    {
      lineView.setItem(anchor);
    }

    protected FileLineView createView(final FileItem anchor)
    {
      // The anchor is not used here; the row receives its entry later through bind, which calls
      // setItem.
      return new FileLineView();
    }
  }

  private class FileLineView extends SelfScrollableContainer
      implements LazySelectable
  {
    private ColorStateList nameTextColor;
    private ColorStateList errorTextColor;
    private ColorStateList missingTextColor;
    private View lineView;
    private AutoSizeText nameText;
    private AutoSizeText dirText;
    private AutoSizeText pathText;
    /** Archive or restore file */
    private ImageFitView deleteToggleIcon;
    private AutoSizeText errorText;
    private ImageFitView syncIncludeCheck;
    private ImageFitView masterIcon;
    private ImageFitView masterRelationIcon;
    private ImageFitView mailIcon;
    private ImageFitView serverIcon;
    private ImageFitView quickAttachIcon;
    private FadingEdge fadingEdge;

    /**
     * Null until setItem runs; every handler returns early while it is null.
     */
    private FileItem currentFile;
    /**
     * Created lazily by the first positive setHash call and then reused, so each row owns at most
     * one formatter.
     */
    private RelativeTimeFormatter hashLabelLoader;
    private Timestamp currentHash;
  
    public FileLineView()
    {
      super(ActivityChangeFile.this);
      lineView = getLayoutInflater().inflate(
                    R.layout.parole_file_line, this, false);
      addView(lineView);
      nameText = (AutoSizeText ) findViewById(R.id.fl_name);
      dirText = (AutoSizeText ) findViewById(R.id.fl_dir);
      pathText = (AutoSizeText ) findViewById(R.id.fl_path);
      deleteToggleIcon = (ImageFitView )findViewById(R.id.fl_wegdamit);
      errorText = (AutoSizeText ) findViewById(R.id.fl_error);
      syncIncludeCheck = (ImageFitView) findViewById(R.id.fl_sync_include);
      masterIcon = (ImageFitView) findViewById(R.id.fl_isMaster);
      masterRelationIcon = (ImageFitView) findViewById(R.id.fl_masterRelation);
      mailIcon = (ImageFitView) findViewById(R.id.fl_isMail);
      serverIcon = (ImageFitView) findViewById(R.id.fl_isOnServer);
      quickAttachIcon = (ImageFitView) findViewById(R.id.fl_isQuickAttach);
      fadingEdge = (FadingEdge) findViewById(R.id.fl_fadeDistance);
      View.OnClickListener linkClicked = new View.OnClickListener() {
        public void onClick(View view)
        {
          // In widget mode, clicks are ignored while no widget id was delivered (id 0).
          if (!widgetMode || appWidgetId != 0)
            FileActions.openHandlers.dispatch(FileLineView.this, currentFile);
        }
      };
      nameText.setOnClickListener(linkClicked);
      lineView.setOnClickListener(linkClicked);
  
      dirText.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          openFileDirectory();
        }
      });
      pathText.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          openFileDirectory();
        }
      });
      deleteToggleIcon.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view)
        {
          if (currentFile == null)
            return;
          // On an archived entry the toggle restores it through finishTransfer(false); on any
          // other entry it dispatches to the delete handlers, which remove it from the registry.
          if (currentFile.isArchived())
          {
            currentFile.finishTransfer(false);
            refreshButtons();
            return;
          }
          FileActions.deleteHandlers.dispatch(FileLineView.this, currentFile);
        }
      });
      syncIncludeCheck.setOnCheckedChangeListener(new ImageFitView.OnCheckedChangeListener() {
        public void onCheckedChanged(ImageFitView view, boolean checked)
        {
          if (currentFile == null)
            return;
          currentFile.setNeedsSync(checked);
        }
      });
      masterRelationIcon.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v)
        {
          if (currentFile == null)
            return;
          // Only kind 1 can be cleared from the row: it is reset to 0 and the icon drawable
          // follows with level 0.
          if (currentFile.getKind() != 1)
            return;
          currentFile.setKind((byte) 0);
          masterRelationIcon.getDrawable().setLevel(0);
        }
      });
      View.OnLongClickListener longClick = new View.OnLongClickListener() {
        public boolean onLongClick(View view)
        {
          // The row itself is passed as both source and argument, so list-wide long-press handlers
          // receive the row view.
          return LazyListView.longPressHandlers.dispatch(FileLineView.this,  FileLineView.this);
        }
      };
      findViewById(R.id.fl_scrollContent).setOnLongClickListener(longClick);
      dirText.setOnLongClickListener(longClick);
  
      TypedArray ta = getContext().obtainStyledAttributes(Styleables.ParoleFileLine);
      // Takes the first attribute of the ParoleFileLine styleable from the theme and falls back to
      // the text view's own colors when the theme gives none.
      nameTextColor = ta.getColorStateList(0);
      ta.recycle();
      Resources res = getResources();
      if (nameTextColor == null)
        nameTextColor = nameText.getTextColors();
      errorTextColor = res.getColorStateList(
                        R.color.parole_file_line_name_textcolor_error);
      missingTextColor = res.getColorStateList(
                        R.color.parole_file_line_name_textcolor_missing);
  
      buildContextMenu();
    } // FileLineView

    private void buildContextMenu()
    {
      ContextMenuHelper h = new ContextMenuHelper(nameText,
          R.menu.parole_file_line);
      menuHelper.registerContextMenu(h);

      h.addListener(R.id.menuItemFile_remove, new MenuItemController() {
        public boolean isItemEnabled(MenuItem item) {
          // Remove is offered only for remote entries that are not the currently loaded file and
          // not in a special folder.
          if (currentFile == null || !currentFile.remote)
            return false;
          if (StringUtils.equal(
                      settings.currentFile, currentFile.getPath()))
            return false;
          return !currentFile.isInSpecialFolder();
        }
        public boolean onItemSelected(MenuItem item) {
          return FileActions.deleteHandlers.dispatch(FileLineView.this, currentFile);
        }
      });
      h.addListener(R.id.menuItemFile_delete, new MenuItemController() {
        {
          hideWhenDisabled = true;
        }
        public boolean isItemEnabled(MenuItem item) {
          if (currentFile == null || !currentFile.remote)
            return false;
          if (StringUtils.equal(
              settings.currentFile, currentFile.getPath()))
            return false;
          // Archive is offered only for remote, unarchived entries outside special folders that
          // are not the loaded file and whose stored status is 0 or 3; it calls
          // finishTransfer(true), and purgeDeletedFiles later deletes archived files.
          byte status = currentFile.getStatus();
          if (currentFile.isArchived())
            return false;
          if (currentFile.isInSpecialFolder())
            return false;
          if (status == 0 ||
              status == 3)
            return true;
          return false;
        }
        public boolean onItemSelected(MenuItem item) {
          if (currentFile == null)
            return false;
          currentFile.finishTransfer(true);
          refreshButtons();
          return true;
        }
      });
      h.addListener(R.id.menuItemFile_undoDelete, new MenuItemController() {
        {
          hideWhenDisabled = true;
        }
        public boolean isItemEnabled(MenuItem item) {
          // Undo uses the same finishTransfer(false) call as the toggle icon.
          return currentFile != null && currentFile.isArchived();
        }
        public boolean onItemSelected(MenuItem item) {
          if (currentFile == null)
            return false;
          currentFile.finishTransfer(false);
          refreshButtons();
          return true;
        }
      });
      h.addListener(R.id.menuItemFile_rename, new MenuItemController() {
        {
          hideWhenDisabled = true;
        }
        public boolean isItemEnabled(MenuItem item) {
          if (currentFile == null || !currentFile.remote)
            return false;
          if (currentFile.isArchived())
            return false;
          // Rename has the same status rule as archive, 0 or 3, but may target the loaded file.
          byte status = currentFile.getStatus();
          if (status == 0 ||
              status == 3)
            return true;
          return false;
        }
        public boolean onItemSelected(MenuItem item) {
          if (currentFile == null)
            return false;
          return new DialogTask<RenameFileDialog>(menuHelper)
          {
            public void onFinished(RenameFileDialog dialog) {
              refreshItem();
            }

            public RenameFileDialog createDialog() {
              // The dialog is an inner class of the activity, so it is built on the outer instance
              // from getOuter.
              return getOuter().new RenameFileDialog(currentFile);
            }
          }.show();
        }
      });
    }

    private String getFileName()
    {
      return currentFile.getName();
    }

    private String getHashLabel()
    {
      // Null until setHash has received a positive value; the formatter turns the timestamp into
      // relative text.
      if (currentHash == null || hashLabelLoader == null)
        return null;
      return hashLabelLoader.format(currentHash.getMillis());
    }

    /**
     * Updates the delete toggle and the name color from the file state.
     */
    private void refreshButtons()
    {
      if (currentFile == null)
        return;
      // inError is any status other than 2, and synced means an owner string is present. The
      // delete toggle is hidden only for an unsynced, non-archived entry in error. Text color for
      // synced=false and status 2 gives pickTextColor(false,false,…), which is missingTextColor;
      // for status 3, no owner and not selected it gives nameTextColor.
      int status = currentFile.computeStatus();
      boolean inError = status != 2;
      boolean synced = currentFile.getOwner()!= null;
      boolean selected =currentFile.isSelected();
      boolean showDelete = true;
      if (!synced && inError && !currentFile.isArchived())
        showDelete = false;
      
      deleteToggleIcon.getDrawable().setLevel(currentFile.isArchived() ? 1 : 0);
      deleteToggleIcon.setVisibility(showDelete ? VISIBLE : GONE);
      nameText.setTextColor(pickTextColor(synced, inError, selected));
      requestLayout();
      deleteToggleIcon.invalidate();
    } // refreshButtons

    /**
     * Call this method when the currentFile has changed,
     * e.g. after it was renamed.
     */
    private void refreshItem()
    {
      if (currentFile == null)
        return;
      nameText.setText(getFileName());
      pathText.setText(currentFile.getInfoTitle());
      // The owner string doubles as the error text, and it wins over the extra text when both are
      // present.
      String error = currentFile.getOwner();
      boolean syncError = error != null;
      String alternateError = currentFile.getExtra();
      
      setHash(currentFile.getTotalSize());
      refreshDirectory();
      if (syncError)
        errorText.setText(error);
      else if (alternateError != null)
        errorText.setText(alternateError);
      errorText.setVisibility((syncError || alternateError != null) ?
                                  VISIBLE : GONE);
      // At stored status 0, a provisional toggle and color are shown, and refreshButtons runs
      // again 100 ms later, followed by a list refresh, after computeStatus has had a chance to
      // settle.
      if (currentFile.getStatus() == 0)
      {
        deleteToggleIcon.setVisibility(syncError ? VISIBLE : GONE);
        deleteToggleIcon.getDrawable().setLevel(
            currentFile.isArchived() ? 1 : 0);
        nameText.setTextColor( pickTextColor(
                syncError, true, currentFile.isSelected()));
        lineView.postDelayed(new Runnable() {
          public void run() {
            refreshButtons();
            listView.refresh();              
          } // run
        }, 100);
      } else
        refreshButtons();
      // Entries in a special folder show the master icon and hide the relation icon and fading
      // edge; other entries show the relation icon at a level equal to their kind.
      if (currentFile.isInSpecialFolder())
      {
        masterIcon.setVisibility(VISIBLE);
        masterRelationIcon.getDrawable().setLevel(3);
        masterRelationIcon.setVisibility(GONE);
        fadingEdge.setVisibility(GONE);
      } else
      {
        masterIcon.setVisibility(GONE);
        masterRelationIcon.getDrawable().setLevel(currentFile.getKind());
        masterRelationIcon.setVisibility(VISIBLE);
        fadingEdge.setVisibility(VISIBLE);
      }
      mailIcon.setVisibility(currentFile.isAvailable() ? VISIBLE : GONE);
      mailIcon.setChecked(currentFile.isStarred());
      // In sync mode pending entries get a checkbox that reflects isMarked; otherwise pending
      // entries that are not available show the server icon instead.
      if (syncMode)
      {
        serverIcon.setVisibility(GONE);
        syncIncludeCheck.setVisibility(currentFile.isPending() ? VISIBLE : GONE);
        syncIncludeCheck.setChecked(currentFile.isMarked());
      } else
      {
        syncIncludeCheck.setVisibility(GONE);
        serverIcon.setVisibility(
                (currentFile.isPending() && !currentFile.isAvailable()) ?
                VISIBLE : GONE);
      }
      quickAttachIcon.setVisibility(
          currentFile.isDefaultFolder() ? VISIBLE:GONE);
    } // refreshItem

    private void refreshDirectory()
    {
      dirText.setText(getHashLabel());
    }

    protected void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec)
    {
      int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
      // The width is turned into an AT_MOST limit, so the row can measure narrower than the list
      // offers; the height spec passes through unchanged.
      int newSpec = View.MeasureSpec.makeMeasureSpec(widthSize, View.MeasureSpec.AT_MOST);
      super.onMeasure(newSpec, heightMeasureSpec);
    }

    protected void onSizeChanged(final int w, final int h,
                                 final int oldw, final int oldh)
    {
      super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev)
    {
      ev.getAction();
      return super.onTouchEvent(ev);
    }

    @Override
    public void setLazySelected(boolean selected)
    {
      // The selected state is copied to the child views so their color state lists follow the
      // selection.
      super.setLazySelected(selected);
      lineView.setSelected(selected);
      nameText.setSelected(selected);
      dirText.setSelected(selected);
      pathText.setSelected(selected);
    }

    public void setItem(FileItem item)
    {
      currentFile = item;
      refreshItem();
    }

    public FileItem registerWithParents()
    {
      return currentFile;
    }

    protected void openFileDirectory()
    {
      if (currentFile == null)
        return;
      FileActions.directoryHandlers.dispatch(this, currentFile.getInfo());
    }

    @Override
    public void refresh(boolean attached)
    {
      // Rows are rebound only while attached, so detached rows do no work.
      if (attached)
        refreshItem();
    }

    /**
     * The parameters are read by position, not by name: a true first argument gives the error
     * color, a false second argument or a true third gives the missing color, and otherwise the
     * name color is used.
     */
    private ColorStateList pickTextColor(
                          boolean isMissing, boolean isSync, boolean isSelected)
    {
      if (isMissing)
        return errorTextColor;
      else if (!isSync)
        return missingTextColor;
      else if (isSelected)
        return missingTextColor;
      else
        return nameTextColor;
    }

    private void setHash(long hash)
    {
      // A value of 0 or less clears the timestamp, so refreshDirectory then shows no label; an
      // unchanged value keeps the existing timestamp.
      if (hash <= 0)
      {
        currentHash = null;
        return;
      }
      if (currentHash != null &&  currentHash.elapsedMillis() == hash)
        return;
      currentHash = Timestamp.fromMillis(hash);
      if (hashLabelLoader != null)
        return;
      // The formatter calls refreshDirectory on each update, so the label's relative text
      // refreshes without the list rebinding the row.
      hashLabelLoader = new RelativeTimeFormatter(lineView, 25) {
        protected void onUpdate() {
          refreshDirectory();
        }
      };
    } // setHash

    final ActivityChangeFile getOuter() { return ActivityChangeFile.this; } 
  }

}
