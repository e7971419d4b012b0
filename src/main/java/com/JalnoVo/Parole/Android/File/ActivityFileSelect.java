/*
 * Lets the user browse folders and either check files to open or type a name to save, then returns
 * the absolute paths and the last folder as the activity result. onCreate reads the launch
 * arguments and any restored state into currentPath, rootPath, the mode flags and the filter.
 * onResume starts a FileLoaderThread, and each navigateTo hands it a path; the thread clears and
 * refills the shared entries list in sorted order, which FileListAdapter binds to FileLineView
 * rows. Rows load image and video thumbnails on a background queue and post them back only while
 * the row still shows the same entry. StoragePaths turns this app's and sibling apps' data folders
 * into labelled display paths and into the virtual "@" apps overview.
 */
package com.JalnoVo.Parole.Android.File;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.data.ArrayShadowList;
import app.dto.Dto;
import lib.core.android.args.IntentArgs;
import app.threads.SerialExecutor;
import app.threads.Signal;
import app.ui.LayoutUtils;
import util.core.FileSizeFormatter;
import util.core.NullsFirstComparator;
import util.core.StringOrderComparator;
import util.core.StringUtils;
import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Tools.DialogTask;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Tools.RelativeTimeFormatter;
import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Android.Widget.BarButton;
import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Android.Widget.LazyListAdapter;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Android.Widget.SelectableItem;
import com.JalnoVo.Android.Widget.SelfScrollableContainer;
import com.JalnoVo.Parole.MediaType;
import com.JalnoVo.Parole.Android.Attach.AnhangThumb;
import com.JalnoVo.Parole.Android.Attach.AttachThumbs;
import com.JalnoVo.Parole.Android.Attach.AttachmentFiles;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import app.core.ThemeAttrs.SiblingApps;
import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Video.R;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Objects;

/**
 * Activity for file system selection.
 * Can be used for open and save actions.
 */
public class ActivityFileSelect extends ParoleActivity {
	/**
	 * Activity startup arguments.
	 */
	public static class FileSelectArgs extends IntentArgs {
		// Initial path
		public final Dto.StringField startPath = new Dto.StringField("startPath", "/");
		// Root path
		public final Dto.StringField rootPath = new Dto.StringField("rootPath", "/");
		// activate save mode, pre-set name
		public final Dto.StringField saveName = new Dto.StringField("saveName", null);
		// number of the file filter to use
		public final Dto.IntField filterNr = new Dto.IntField("filterNr", 0);
		// allow multi-select by checkbox
		public final Dto.BooleanField multiSelect = new Dto.BooleanField("multiSelect", true);
		// the "ok" icon may return even without a selected file
		public final Dto.BooleanField selectPath = new Dto.BooleanField("selectPath", false);
		// add "Internal" menu item
		public final Dto.BooleanField allowInternal = new Dto.BooleanField("allowInternal", false);
	}
	
	/**
	 * Activity result.
	 */
	public static class SelectionResult extends IntentArgs {
		// selected paths
		public final Dto.StringArrayField selected = new Dto.StringArrayField("selected", null);
		// return last used path
		public final Dto.StringField lastPath = new Dto.StringField("lastPath", null);
	}
	
	/**
	 * Persisted State.
	 */
	private static class PathState extends Dto {
		// current path
		public final Dto.StringField currentPath = new Dto.StringField();
		// current root
		public final Dto.StringField rootPath = new Dto.StringField();
	}
	
	/**
	 * Each of these three overrides answers false for this screen.
	 */
	@Override
	protected boolean usesB38Lock() {
		return false;
	}
	
	@Override
	protected boolean needsCompleteSync() {
		return false;
	}
	
	@Override
	protected boolean isDialogAllowed() {
		return false;
	}
	
	/**
	 * Package-private because ListPaddingResizer reads and sets its scroll padding.
	 */
	LazyListView fileList;
	/**
	 * Shared between threads: the loader thread clears it and inserts into it sorted, the adapter
	 * shows it, and getSelectedPaths takes a snapshot of it.
	 */
	private final ArrayShadowList<FileEntry> entries = new ArrayShadowList<>();
	private TextView pathView;
	private EditText nameEdit;
	private Drawable defaultNameBackground;
	/**
	 * Exists only between onResume and onPause; navigateTo calls loader.requestPath, so it needs
	 * this to be set.
	 */
	private FileLoaderThread loader;
	private boolean saveMode = false;
	private boolean multiSelect = true;
	/**
	 * When set, the ok icon may return a result with no file checked.
	 */
	private boolean selectPathMode;
	private FileFilter fileFilter;
	/**
	 * Folder being listed, or "@" for the virtual apps overview.
	 */
	private String currentPath;
	/**
	 * Back navigation stops here; navigateTo only ever moves it to an ancestor.
	 */
	private String rootPath;
	private String saveName;
	private DialogActivity.IconController okButton;
	/**
	 * Queue for thumbnail loading; onDestroy switches it off.
	 */
	private SerialExecutor executor = new SerialExecutor();
	private LazyListView.ScalingUnitResizer unitResizer;
	private FileSelectArgs args;
	private boolean showInternal;
	/**
	 * Folder that was open when "Internal" was chosen, so the SD item can go back to it.
	 */
	private String internalPath;
	private StoragePaths storagePaths;
	
	/**
	 * Handles logic, filenames and displayed parth strings for storage areas
	 */
	private class StoragePaths {
		// data folders of the sibling apps
		private final ArrayList<SiblingApps.SiblingApp> siblingApps;
		// name of the files folder in the app storage area
		private final String appFolderName;
		// Our local data root: parent of the files folder
		private final String dataRoot;
		// root for other app storage areas
		private final String rootDir;
		
		private final String internalLabel;
		private final String appsLabel = getResources().getString(R.string.afs_appsFolderName);

		public StoragePaths() {
			siblingApps = SiblingApps.getSiblings();
			File dir = getFilesDir();
			appFolderName = dir.getName();
			// Example: a files folder "/d/u/app/files" gives appFolderName "files" and dataRoot
			// "/d/u/app".
			dataRoot = dir.getParent() != null ? dir.getParent() : dir.getPath();
			dir = dir.getParentFile();
			// Two levels up from the files folder, so "/d/u/app/files" gives rootDir "/d/u"; null
			// if either parent is missing.
			dir = dir != null ? dir.getParentFile() : null;
			rootDir = dir == null ? null : dir.getAbsolutePath();
			internalLabel = getResources().getString(R.string.afs_prefixInternal);
		}
		
		/**
		 * true for the data folder of a sibling app outside its files folder,
		 * or for exactly its files folder
		 */
		public boolean isAppFolderPath(String path) {
			// Example with a sibling dataDir "/d/u/sib": "/d/u/sib" and "/d/u/sib/cache" give
			// true, "/d/u/sib/files" gives true, "/d/u/sib/files/Pics" gives false. The first
			// sibling whose dataDir is a prefix decides.
			if (StringUtils.isBlank(path)) return false;
			for (SiblingApps.SiblingApp app : siblingApps) {
				if (path.startsWith(app.dataDir)) {
					String fp = app.dataDir + "/" + appFolderName;
					if (path.startsWith(fp)) return fp.length() == path.length();
					return true;
				}
			}
			return false;
		}
		
		public boolean isUnderRootDir(String path) {
			// Blank path or unknown rootDir gives false.
			return StringUtils.isBlank(path) || rootDir == null
					? false : path.startsWith(rootDir);
		}
		
		/**
		 * true if path lies outside the app storage areas or below the files folder of an app
		 */
		public boolean isExternalPath(String path) {
			if (StringUtils.isBlank(path)) return false;
			// Anything outside rootDir, such as "/sdcard/Music", counts as external.
			if (!path.startsWith(rootDir)) return true;
			
			for (SiblingApps.SiblingApp app : siblingApps) {
				if (path.startsWith(app.dataDir)) {
					String d = app.dataDir + "/" + appFolderName;
					// Only paths strictly below a files folder are external; the files folder
					// itself is not.
					if (path.startsWith(d)) return path.length() > d.length();
					return false;
				}
			}
			// Under rootDir but in no sibling's data folder: not external.
			return false;
		}
		
		/** more than one sibling app installed? */
		public boolean hasMultipleRoots() {
			return siblingApps.size() > 1;
		}
		
		/** translate actual folder path to displayed path */
		public String toDisplayPath(String currentPath) {
			// "@" alone shows the apps label, and "@x" shows "x".
			if (StringUtils.isBlank(currentPath)) return "/";
			// show artificial path "@" as "Apps"
			if (currentPath.startsWith("@")) {
				return currentPath.length() < 2
						? appsLabel : currentPath.substring(1);
			}
			if (rootDir == null) return currentPath;
			if (!currentPath.startsWith(rootDir)) return currentPath;
	
			// This app's own storage is checked before the siblings and gets the internal label.
			if (currentPath.startsWith(dataRoot)) {
				return formatPath(dataRoot, currentPath, internalLabel);
			}
			for (SiblingApps.SiblingApp app : siblingApps) {
				if (currentPath.startsWith(app.dataDir)) {
					currentPath = formatPath(app.dataDir, currentPath, app.label);
					break;
				}
			}
			return currentPath;
		}
		
		/** app-internal filesystem root */
		public String getAppFolder() {
			return dataRoot + "/" + appFolderName;
		}
	
		/**
		 * Replaces the files folder prefix, or else the data folder prefix, with label plus ":";
		 * the rest is cut from the activity's currentPath field. Example: root "/d/u/sib",
		 * currentPath "/d/u/sib/files/Pics" gives label + ":/Pics", and "/d/u/sib/cache" gives
		 * label + ":/cache".
		 */
		private String formatPath(String root, String path, String label) {
			String filesRoot = root + "/" + appFolderName;
			if (path.startsWith(filesRoot)) {
				return label + ":" + currentPath.substring(filesRoot.length());
			}
			return label + ":" + currentPath.substring(root.length());
		}
	}
	
	/**
	 * Filter that includes sub-directories to allow navigation
	 */
	private class DirectoryAcceptingFilter implements FileFilter {
		private FileFilter delegate;
		
		public DirectoryAcceptingFilter(FileFilter delegate) {
			this.delegate = delegate;
		}
		
		@Override
		public boolean accept(File file) {
			// Directories always pass so the user can navigate into them; only plain files go to
			// the delegate.
			return file.isDirectory()
					? true : delegate.accept(file);
		}
	}
	
	/**
	 * One list row: either a real file or folder, or a virtual folder with a null file whose path
	 * is held in label.
	 */
	private static class FileEntry {
		private String extension;
		private String baseName;
		private boolean selected;
		private boolean isDirectory;
		private File file;
		private boolean isParentLink;
		private String label;
		
		/**
		 * Splits at the last dot. Example: "clip.tar.mp4" gives baseName "clip.tar" and extension
		 * "mp4"; ".nomedia" gives "" and "nomedia"; a name without a dot keeps the whole name and
		 * a null extension.
		 */
		private void splitExtension() {
			baseName = file.getName();
			extension = null;
			int pos = baseName.lastIndexOf('.');
			if (pos >= 0) {
				extension = baseName.substring(pos + 1);
				baseName = baseName.substring(0, pos);
			}
		}
		
		/** virtual folder entry without a file, e.g. a sibling app root or the apps overview */
		public FileEntry(String label, String path, boolean parentLink) {
			this.file = null;
			// For virtual entries the path is kept in label and the shown text in baseName;
			// getPath, getAbsolutePath and getName depend on this.
			this.label = path;
			this.isDirectory = true;
			this.baseName = label;
			this.extension = null;
			this.isParentLink = parentLink;
		}
		
		/** normal folders and files */
		public FileEntry(File aFile, boolean parentLink) {
			isParentLink = parentLink;
			file = aFile;
			isDirectory = file.isDirectory();
		}
		
		public String getDisplayName() {
			// An up-link shows as ".. (Music)" when its folder is named Music.
			return !isParentLink
					? getBaseName()
					: ".. (" + getBaseName() + ")";
		}
		
		public String getBaseName() {
			// Worked out on first use; virtual entries already have baseName, so they are never
			// split and their extension stays null.
			if (baseName == null) splitExtension();
			return baseName;
		}
		
		public String getPath() {
			return file == null ? label : file.getPath();
		}
		
		public long getSize() {
			// Folders, up-links and virtual entries report 0, so no size is read for them.
			return isDirectory || isParentLink || file == null
					? 0
					: file.length();
		}
		
		public boolean isSelected() {
			return selected;
		}

		public long getLastModified() {
			// 0 for virtual entries, which makes refreshContent leave out the time.
			return file == null ? 0 : file.lastModified();
		}
		
		public String getAbsolutePath() {
			return file == null ? label : file.getAbsolutePath();
		}

		public String getExtension() {
			if (baseName == null) splitExtension();
			return extension;
		}

		public String getName() {
			return file == null ? baseName : file.getName();
		}
	
		public void setSelected(boolean setSelected) {
			this.selected = setSelected;
		}
		
		private final static Comparator<String> stringComparator =
				new StringOrderComparator();
		
		private static final Comparator<FileEntry> nameComparator = new Comparator<FileEntry>() {
			
			@Override
			public int compare(FileEntry o1, FileEntry o2) {
				return stringComparator.compare(o1.getBaseName(), o2.getBaseName());
			}
		};
		
		private static final Comparator<FileEntry> entryComparator = new Comparator<FileEntry>() {
			/**
			 * Sort order
			 * <ul>
			 * <li>up-link [..]</li>
			 * <li>Folders, alphabetically</li>
			 * <li>Files, alphabetically</li>
			 * </ul>
			 */
			@Override
			public int compare(FileEntry o1, FileEntry o2) {
				// The up-link sorts before everything, then folders before files, each group by
				// StringOrderComparator on the base name.
				if (o1.isParentLink) return -1;
				if (o2.isParentLink) return +1;
				if (o1.isDirectory) {
					if (!o2.isDirectory) return -1;
					return nameComparator.compare(o1, o2);
				} else {
					if (o2.isDirectory) return +1;
					return nameComparator.compare(o1, o2);
				}
			}
		};
		
		/**
		 * The order FileLoaderThread uses for every insert.
		 */
		private static final Comparator<FileEntry> sortComparator =
				new NullsFirstComparator<>(entryComparator);
	}
	
	/**
	 * binds file entries to file line views
	 */
	private class FileListAdapter extends LazyListAdapter<FileEntry, FileLineView> {
		@Override
		protected int getLayoutId(FileEntry item) {
			// All rows share one layout.
			return R.layout.datei_dlg_fileline;
		}
		
		@Override
		protected FileLineView createView(FileEntry item) {
			return new FileLineView();
		}
		
		@Override
		protected void bind(FileLineView view, FileEntry item) {
			view.bindEntry(item);
		}

		@Override
		protected FileEntry getItem(FileLineView view) {
			// Rows know their entry, so the adapter reads the item back from the view.
			return view.getEntry();
		}
	}
	
	/**
	 * One row: name, size and modification time, icon or thumbnail, and a checkbox. Clicking the
	 * row goes to onLineClicked and the checkbox goes to applyChecked.
	 */
	private class FileLineView extends SelfScrollableContainer implements SelectableItem {
		private AutoSizeText nameText;
		private AutoSizeText infoText;
		private ImageFitView iconView;
		private FileEntry entry;
		private RelativeTimeFormatter sizeUpdater;
		private String sizePrefix;
		private BarButton checkBox;
		private SelfScrollableContainer contentView;
		
		public FileLineView() {
			super(ActivityFileSelect.this);
			// The layout is inflated into this view itself.
			getLayoutInflater().inflate(R.layout.datei_dlg_fileline, this);
			nameText = findViewById(R.id.ddf_name);
			infoText = findViewById(R.id.ddf_info);
			iconView = findViewById(R.id.ddf_icon);
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					FileLineView.this.onLineClicked();
				}
			});
			contentView = findViewById(R.id.ddf_content);
			checkBox = findViewById(R.id.ddf_check);
			checkBox.setOnCheckedChangeListener(new BarButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(BarButton barButton, boolean checked) {
					applyChecked(checked);
				}
			});
		}

		private int getIconResource() {
			if (entry.isParentLink) {
				return R.drawable.img_btn_folderup_v0;
			} else if (entry.isDirectory) {
				return R.drawable.folder_standard_c;
			}
			// Files get an icon chosen by the media type of their extension.
			MediaType typ = AttachmentFiles.getTypeForExtension(entry.getExtension());
			return AnhangThumb.getIcon(typ);
		}
		
		private void refreshContent() {
			// Rows get rebound to other entries, so the old time updater is stopped before
			// anything else.
			if (sizeUpdater != null) {
				sizeUpdater.stop();
			}
			
			if (entry == null) return;
			checkBox.setChecked(entry.isSelected());
			nameText.setText(entry.getDisplayName());
			iconView.setImageResource(getIconResource());
			sizePrefix = "";
			// Folders and up-links get no size and no checkbox.
			if (entry.isDirectory || entry.isParentLink) {
				// invisible, but still take space
				checkBox.setVisibility(INVISIBLE);
			} else {
				// The size plus a space; the time text is added after it.
				sizePrefix = FileSizeFormatter.format(entry.getSize()) + " ";
				checkBox.setVisibility(VISIBLE);
			}
			MediaType type = AttachmentFiles.getTypeForExtension(entry.getExtension());
			if (type == MediaType.Image || type == MediaType.Video) {
				// The task queues itself in its constructor, so no reference is kept here.
				new ThumbnailTask(this, entry);
			}
			final long lastModified = entry.getLastModified();
			// A zero time, as for virtual entries, leaves only the size prefix.
			if (lastModified <= 0) {
				sizeUpdater = null;
				infoText.setText(sizePrefix);
			} else {
				sizeUpdater = new RelativeTimeFormatter(infoText, 25) {
					@Override
					protected void onUpdate() {
						// Each update redraws the fixed size prefix followed by the newly
						// formatted time.
						infoText.setText(sizePrefix + format(lastModified));
					}
				};
				sizeUpdater.refresh();
			}
		}
		
		/**
		 * Clicking on a folder or the up-link navigates there
		 */
		private boolean openIfDirectory() {
			if (entry == null || !(entry.isDirectory || entry.isParentLink)) return false;
			navigateTo(entry.getAbsolutePath());
			return true;
		}
		
		FileEntry getEntry() {
			return entry;
		}
		
		SerialExecutor getThumbQueue() {
			return executor;
		}
		
		protected boolean onLineClicked() {
			// Folders navigate. In save mode a file's name is copied into the name field, which
			// also updates the exists marker. Otherwise the check is toggled; with multi-select
			// the row stays, and without it the selection is delivered at once, which finishes the
			// activity.
			if (entry == null) return false;
			if (entry.isDirectory || entry.isParentLink) {
				return openIfDirectory();
			} else if (saveMode) {
				nameEdit.setText(entry.getName());
				return false;
			} else {
				applyChecked(!entry.isSelected());
				if (multiSelect) return true;
				return deliverSelection(false);
			}
		}
		
		/** Show the given entry */
		void bindEntry(FileEntry value) {
			entry = value;
			refreshContent();
		}
		
		/**
		 * Keeps the content view, row, entry and checkbox in step; the entry's flag is what
		 * getSelectedPaths reads.
		 */
		protected void applyChecked(boolean value) {
			contentView.setSelected(value);
			setSelected(value);
			entry.setSelected(value);
			checkBox.setChecked(value);
			super.setChecked(value);
		}

		@Override
		public void beforeMeasure() {
			
		}
	}
	
	/**
	 * Loads the thumbnail for a file line in the background.
	 */
	private static class ThumbnailTask implements Runnable {
		// the view that shows the entry
		private WeakReference<FileLineView> viewRef;
		// indicates the entry for wich a thumbnail is created
		private FileEntry entry;
		// queue that runs the task
		private WeakReference<SerialExecutor> queueRef;
		
		/**
		 * Creates the new load task and posts it to the local thumbnail queue.
		 */
		public ThumbnailTask(FileLineView view, FileEntry entry) {
			// Without a view nothing is queued.
			if (view == null) return;
			viewRef = new WeakReference<>(view);
			this.entry = entry;
			this.queueRef = new WeakReference<>(view.getThumbQueue());
			// queue the task after a short delay
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					SerialExecutor thread = queueRef.get();
					if (thread == null) return;
					FileLineView view = viewRef.get();
					if (view == null) return;
					// only while the view still shows the same entry
					if (view.getEntry() != ThumbnailTask.this.entry) return;
					// Runs run() on the activity's thumbnail queue, off the UI thread.
					thread.execute(ThumbnailTask.this);
				}
			}, 100);
		}
	
		@Override
		public void run() {
			FileLineView view = viewRef.get();
			if (view == null) return;
			// only while the view still shows the same entry
			if (view.getEntry() != this.entry) return;
			// Decoding happens here on the queue thread; only the finished bitmap is posted to the
			// UI thread.
			Bitmap bitmap = loadThumbnail();
			if (bitmap == null) return;
			final Bitmap thumb = bitmap;
			// post result to foreground
			view.post(new Runnable() {
				@Override
				public void run() {
					FileLineView view = viewRef.get();
					if (view == null) return;
					// only while the view still shows the same entry
					if (view.getEntry() != ThumbnailTask.this.entry) return;
					view.iconView.setImageBitmap(thumb);
				}
			});
		}
	
		/**
		 * Images go through AttachThumbs and videos through ThumbnailUtils at micro size; any
		 * other type gives null and the icon stays.
		 */
		private Bitmap loadThumbnail() {
			if (entry == null) return null;
			MediaType typ = AttachmentFiles.getTypeForExtension(entry.getExtension());
			if (typ == MediaType.Image) return AttachThumbs.decodeThumbnailBitmap(entry.getPath());
			if (typ == MediaType.Video) return ThumbnailUtils.createVideoThumbnail(entry.getPath(),
					MediaStore.Images.Thumbnails.MICRO_KIND);
			return null;
		}
	}
	
	/**
	 * marks the name field when the target file already exists
	 */
	private void updateNameBackground() {
		// Runs on each name edit, each navigation and each resume.
		if (!saveMode) return;
		if (targetExists()) {
			nameEdit.setBackgroundResource(R.drawable.file_exists_background);
		} else {
			LayoutUtils.setBackgroundCompat(nameEdit, defaultNameBackground);
		}
	}
	
	/**
	 * Example: currentPath "/sdcard/Docs" and name "a.txt" give true only if "/sdcard/Docs/a.txt"
	 * exists. A blank path, a blank name or a missing folder give false.
	 */
	private boolean targetExists() {
		if (!saveMode) return false;
		if (StringUtils.isBlank(currentPath)) return false;
		String name = nameEdit.getText().toString();
		if (StringUtils.isBlank(name)) return false;
		File f = new File(currentPath);
		if (!f.exists()) return false;
		return new File(f, name).exists();
	}
	
	/**
	 * Sets up the menu items
	 */
	private void setupMenu() {
		// Save mode and open mode use different menu resources; listeners are registered for every
		// id either way.
		if (saveMode) {
			showMenuItem(R.menu.file_select_save);
		} else {
			showMenuItem(R.menu.file_select);
		}

		menuHelper.addMenuListener(R.id.menuItem_cancel, new MenuItemController() {
			@Override
			public boolean onItemSelected(MenuItem item) {
				finish();
				return true;
			}
		});
		
		menuHelper.addMenuListener(R.id.menuItem_save, new MenuItemController() {
			@Override
			public boolean onItemSelected(MenuItem item) {
				// An empty name consumes the click without returning anything.
				if (StringUtils.isEmpty(nameEdit.getText().toString())) return true;
				SelectionResult res = new SelectionResult();
				// The name is resolved against the current folder, so the result is an absolute
				// path.
				File file = new File(currentPath, nameEdit.getText().toString());
				res.selected.set(new String[] { file.getAbsolutePath() });
				res.lastPath.set(currentPath);
				Intent intent = new Intent();
				res.writeTo(intent);
				setResult(Activity.RESULT_OK, intent);
				finish();
				return true;
			}
		});
		
		menuHelper.addMenuListener(R.id.menuItem_createFolder, new MenuItemController() {
			@Override
			public boolean isItemEnabled(MenuItem menuItem) {
				// Enabled only when the current folder is writable; any exception counts as not
				// writable.
				if (StringUtils.isBlank(currentPath)) return false;
				try {
					File f = new File(currentPath);
					return f.canWrite();
				} catch (Exception e) {
					return false;
				}
			}

			@Override
			public boolean onItemSelected(MenuItem item) {
				showCreateFolderDialog();
				return true;
			}
		});
		
		menuHelper.addMenuListener(R.id.menuItem_SD, new MenuItemController() {
			{
				hideWhenDisabled = true;
			}
			
			@Override
			public boolean isItemEnabled(MenuItem menuItem) {
				// Shown only while inside the app storage area and when an SD card folder is
				// known.
				return storagePaths.isUnderRootDir(currentPath)
						 && AppConfig.getSdCardDir() != null;
			}

			@Override
			public boolean onItemSelected(MenuItem item) {
				// Goes back to the folder that was open before "Internal", otherwise to the SD
				// card root.
				if (internalPath != null) {
					navigateTo(internalPath);
				} else {
					File dir = AppConfig.getSdCardDir();
					if (dir == null) return false;
					navigateTo(dir.getPath());
				}
				return true;
			}
		});
		
		menuHelper.addMenuListener(R.id.menuItem_Internal, new MenuItemController() {
			{
				hideWhenDisabled = true;
			}
			
			@Override
			public boolean isItemEnabled(MenuItem menuItem) {
				// Shown only when allowed and while outside the app storage area.
				return showInternal && !storagePaths.isUnderRootDir(currentPath);
			}

			@Override
			public boolean onItemSelected(MenuItem item) {
				// Remembers where the user came from before jumping into this app's files folder.
				internalPath = currentPath;
				navigateTo(storagePaths.getAppFolder());
				return true;
			}
		});

	}

	/**
	 * collects the absolute paths of all checked entries, null if none
	 */
	private String[] getSelectedPaths() {
		FileEntry[] tmp = new FileEntry[0];
		// Snapshot, because the loader thread may change the list meanwhile.
		FileEntry[] filesArray = entries.toArray(tmp);
		if (filesArray == null || filesArray.length < 0) return null;
		ArrayList<FileEntry> filesList = new ArrayList<>();
		
		for (int i = 0; i < filesArray.length; i++) {
			if (filesArray[i].isSelected()) {
				filesList.add(filesArray[i]);
			}
		}
		
		// No checked entries gives null, not an empty array.
		if (filesList.size() < 1) return null;
		
		String[] paths = new String[filesList.size()];
		int i = 0;
		
		// Only file rows can be checked, as folder rows hide their checkbox and navigate on click,
		// so file is set here.
		for (FileEntry item : filesList) paths[i++] = item.file.getAbsolutePath();
		return paths;
	}

	/**
	 * shows the current path
	 */
	private void updatePathView() {
		pathView.setText(storagePaths.toDisplayPath(currentPath));
	}
	
	@Override
	public void onBackPressed() {
		// Returns checked files, or a changed save name, first. Otherwise steps up one folder
		// while below rootPath: with rootPath "/sdcard", back at "/sdcard/Music/Rock" goes to
		// "/sdcard/Music", and at "/sdcard" it leaves the activity.
		if (deliverSelection(true)) return;
		if (currentPath.startsWith(rootPath) && !StringUtils.equal(currentPath, rootPath)) {
			File parent = new File(currentPath).getParentFile();
			if (parent != null) {
				navigateTo(parent.getAbsolutePath());
				return;
			}
		}
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.datei_dlg_select);
		getNavi().setEnabled(false);
		
		PathState state = new PathState();
		state.restoreState(savedInstanceState);
		
		args = new FileSelectArgs();
		args.readFrom(getIntent());
		// storagePaths must exist before updatePathView and the showInternal check below use it.
		storagePaths = new StoragePaths();
		fileList = findViewById(R.id.dds_fileList);
		unitResizer = new ListPaddingResizer(this, Objects.requireNonNull(fileList), 25, 150, true);
		if (ParoleSettings.instance.zeileSizeFile.getValue() > 0)
			unitResizer.setBaseItemSize(ParoleSettings.instance.zeileSizeFile.getValue());
		fileList.setUnitResizer(unitResizer);
		LazyListAdapter<FileEntry, FileLineView> itemAdapter = new FileListAdapter();
		fileList.setItems(itemAdapter);
		itemAdapter.setSource(entries);
		pathView = findViewById(R.id.dds_pfad);

		// load configuration
		rootPath = state.rootPath.get();
		currentPath = state.currentPath.get();
		if (rootPath == null) rootPath = currentPath = args.startPath.get();
		if (rootPath == null) currentPath = rootPath = "/";
		// Internal access is offered when the caller allows it or when the start folder is already
		// in app storage.
		showInternal = args.allowInternal.get() | storagePaths.isUnderRootDir(currentPath);

		updatePathView();
		nameEdit = findViewById(R.id.dds_name);
		defaultNameBackground = nameEdit.getBackground();
		saveName = args.saveName.get();

		saveMode = saveName != null;
		
		if (saveMode) {
			nameEdit.setText(saveName);
		} else {
			nameEdit.setVisibility(View.GONE);
			findViewById(R.id.dds_linie2).setVisibility(View.GONE);
		}
		
		// Filter 0, or any number not listed, keeps fileFilter null, so listFiles returns
		// everything. Filter 1 also enables the Internal item.
		switch (args.filterNr.get()) {
			case 1:
				fileFilter = AppConfig.FILTER;
				showInternal = true;
				break;
			case 2:
				fileFilter = AttachmentFiles.videoFilter;
				break;
			case 3:
				fileFilter = AttachmentFiles.audioFilter;
				break;
		}

		if (fileFilter != null) {
			// Wrapped so folders stay visible for navigation.
			fileFilter = new DirectoryAcceptingFilter(fileFilter);
		}

		// Save mode always uses single selection.
		multiSelect = saveMode ? false : args.multiSelect.get();
		selectPathMode = args.selectPath.get();
		
		okButton = new DialogActivity.IconController();
		okButton.setIconDrawable(R.drawable.img_btn_tick);
		okButton.setIconOpensMenu(true);
		okButton.setIconClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The tick icon delivers as "ok", so selectPath mode may return with nothing
				// checked.
				deliverSelection(false);
			}
		});
		
		nameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
			@Override
			public void afterTextChanged(Editable editable) {
				updateNameBackground();
			}
		});
		
		setupMenu();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Switches the thumbnail queue off.
		executor.setActive(false);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The thread ends for good here; onResume creates a new one.
		loader.stopThread();
		loader = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The loader must exist before navigateTo calls requestPath; a fresh thread has no pending
		// path, so the current folder is always reloaded.
		loader = new FileLoaderThread();
		navigateTo(currentPath);
		loader.start();
		updateNameBackground();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		PathState state = new PathState();
		// Both paths are saved so onCreate can restore them in place of the launch arguments.
		state.currentPath.set(currentPath);
		state.rootPath.set(rootPath);
		state.saveState(outState);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Asynchronous file listing
	 */
	private class FileLoaderThread extends Thread {
		private Signal signal = new Signal(true);
		private boolean stopped;
		private boolean pathChanged;
		private String pendingPath;
		private Comparator<FileEntry> sortOrder = FileEntry.sortComparator;
		
		public FileLoaderThread() { }
		
		/** re-collect the folder contents. */
		private void reloadEntries() {
			// first be quick at clearing
			entries.clear();
			
			// then collect items
			if (stopped) return;
			// Taking the path and clearing the flag together means a request made after this point
			// marks the listing as stale.
			String path;
			synchronized (signal) {
				pathChanged = false;
				path = pendingPath;
			}

			// Only a bare "@" loads the app roots; "@x" leaves the list empty.
			if (path.startsWith("@")) {
				loadRootsIfBlank(path.substring(1));
			} else {
				loadPath(path);
			}

		}
		
		/**
		 * Navigation entries come first, then the folder contents; the result is always true.
		 */
		private boolean loadPath(String pathName) {
			File path = new File(pathName);
			addNavigationEntries(path);
			listDirectory(path);
			return true;
		}

		private void listDirectory(File path) {
			// Checked again after listFiles, which may take a while, so a stale listing is dropped
			// before any insert.
			if (pathChanged) return;
			if (!path.isDirectory()) return;
			if (!path.canRead()) return;
			File[] files = path.listFiles(fileFilter);
			if (files == null) return;
			if (pathChanged) return;

			for (int i = 0; i < files.length; i++) {
				// skip hidden folders
				if (files[i].isDirectory() && files[i].getName().startsWith(".")) {
					continue;
				}

				addEntry(new FileEntry(files[i], false));
			}
		}

		private void addEntry(FileEntry item) {
			entries.insertSorted(item, sortOrder);
		}
	
		public void requestPath(String path) {
			// A request for the path that is already pending is ignored.
			if (StringUtils.equal(pendingPath, path)) return;
			synchronized (signal) {
				pathChanged = true;
				pendingPath = path;
				signal.set();
			}
		}
		
		@Override
		public void run() {
			while (!stopped) {
				signal.await();
				signal.reset();
				if (stopped) return;
				try {
					reloadEntries();
				} catch (Exception e) {
					Log.e("fileSelect", "fill", e);
				}
			}
		}

		private void loadRootsIfBlank(String pathName) {
			if (StringUtils.isBlank(pathName)) {
				loadStorageRoots();
			}
		}
		
		/** fill collection with all available root folders */
		private boolean loadStorageRoots() {
			// With fewer than two sibling apps this app's files folder is listed directly.
			// Otherwise each sibling gets one virtual folder pointing at its files folder.
			ArrayList<SiblingApps.SiblingApp> dirs = SiblingApps.getSiblings();
			if (dirs.size() < 2) {
				return loadPath(storagePaths.getAppFolder());
			}
			for (SiblingApps.SiblingApp app : dirs) {
				addEntry(new FileEntry(app.label, app.dataDir + "/" + storagePaths.appFolderName, false));
			}
			return false;
		}

		/**
		 * Outside app storage, or below a files folder, the real parent becomes the up-link. A
		 * files folder itself, when there are several sibling apps, gets a virtual up-link to "@".
		 * Example: "/d/u/sib/files" gets ".. (Apps)" leading to "@".
		 */
		private void addNavigationEntries(File path) {
			if (path == null) return;
			String pathName = path.getPath();
			if (storagePaths.isExternalPath(pathName)) {
				File father = path.getParentFile();
				if (father != null) addEntry(new FileEntry(father, true));
			} else if (storagePaths.isAppFolderPath(pathName) && storagePaths.hasMultipleRoots()) {
				addEntry(new FileEntry(storagePaths.appsLabel, "@", true));
			}
		}
		
		public void stopThread() {
			// Setting the signal wakes a waiting run() so it sees stopped and returns.
			synchronized (signal) {
				stopped = true;
				signal.set();
			}
		}
	}
	
	/**
	 * Returns the selection to the calling activity.
	 *
	 * returns true if results were delivered
	 */
	private boolean deliverSelection(boolean backPressed) {
		// Save mode: an empty name returns nothing, and back with the preset name unchanged
		// returns nothing so back can navigate instead. Open mode: checked files are returned.
		// With nothing checked, only the ok icon in selectPath mode returns, with a null selection
		// and the last folder.
		if (saveMode) {
			String s = nameEdit.getText().toString();
			if (StringUtils.isEmpty(s)) return false;
			if (backPressed && StringUtils.equal(s, saveName)) return false;
			return returnResult(new String[] { new File(currentPath, s).getAbsolutePath() });
		}
		
		// first get the number of checked files
		int count = 0;
		String[] items = getSelectedPaths();
		if (items != null) count = items.length;
		// if we got a valid collection then it is the result
		if (count > 0) {
			return returnResult(items);
		}
		
		// without checked files only the ok icon returns, and only in selectPath mode
		if (selectPathMode && !backPressed) return returnResult(items);
		return false;
	}
	
	/**
	 * Changes the path and requests asynchronous update of the listed entries
	 */
	private void navigateTo(String path) {
		if (StringUtils.isBlank(path)) return;
		// Example: with rootPath "/sdcard/Music", going to "/sdcard" moves rootPath there, while
		// going to "/sdcard/Music/Rock" leaves it.
		if (rootPath.startsWith(path)) rootPath = path; // move up. cannot move down.

		currentPath = path;
		updatePathView();
		// Listing happens on the loader thread; the remaining steps refresh the UI for the new
		// folder.
		loader.requestPath(path);
		fileList.scrollTo(0, 0);
		refreshMenu();
		updateNameBackground();
	}
	
	private void showCreateFolderDialog() {
		new DialogTask<CreateFolderDialog>(menuHelper) {
			@Override
			public CreateFolderDialog createDialog() {
				CreateFolderDialog dlg = new CreateFolderDialog();
				// An unwritable folder shows a toast, and createDialog returns null instead of a
				// dialog.
				if (!dlg.parentDir.canWrite()) {
					Toast.makeText(ActivityFileSelect.this, R.string.dcf_fehler, Toast.LENGTH_LONG).show();
					return null;
				}
				return dlg;
			}

			@Override
			public void onCreated(CreateFolderDialog dialog) {

			}
		}.show();
	}
	
	private class CreateFolderDialog extends Dialog {
		private Button okButton;
		private Button cancelButton;
		private View errorView;
		private File parentDir;
		private EditText nameField;
		
		public CreateFolderDialog() {
			super(getNaviContext());
			setContentView(R.layout.dialog_create_folder);
			setTitle(R.string.dcf_title);
			// The parent is fixed when the dialog is built, so later navigation does not change
			// it.
			parentDir = new File(currentPath);
			okButton = findViewById(R.id.dcf_btnOk);
			cancelButton = findViewById(R.id.dcf_btnCancel);
			nameField = findViewById(R.id.dcf_name);
			errorView = findViewById(R.id.dcf_fehler);
			errorView.setVisibility(View.GONE);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();
				}
			});
			
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					createFolder();
				}
			});
			
			nameField.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
				@Override
				public void afterTextChanged(Editable editable) {
					onNameChanged();
				}
			});
		}
		
		private void onNameChanged() {
			// Each edit hides the last error and enables ok only for a usable name.
			errorView.setVisibility(View.GONE);
			okButton.setEnabled(hasValidName());
		}
		
		private boolean hasValidName() {
			return getNewFolder() != null;
		}
		
		private void createFolder() {
			File folder = getNewFolder();
			if (folder == null) return;
			// On failure the error stays shown and ok stays disabled until the name is edited
			// again; on success the list moves into the new folder.
			if (!folder.mkdirs()) {
				errorView.setVisibility(View.VISIBLE);
				okButton.setEnabled(false);
			} else {
				navigateTo(folder.getAbsolutePath());
				dismiss();
			}
		}
		
		private File getNewFolder() {
			String name = nameField.getText().toString();
			// Blank names, names with "/" and names that already exist give null, which disables
			// ok.
			if (StringUtils.isBlank(name)) return null;
			if (name.contains("/")) return null;
			try {
				File f = new File(parentDir, name);
				if (f.exists()) return null;
				return f;
			} catch (Exception e) {
				return null;
			}
		}
	}
	
	/**
	 * Writes the paths (possibly null) and the current folder, sets RESULT_OK and finishes; always
	 * returns true.
	 */
	private boolean returnResult(String[] selectedFiles) {
		SelectionResult res = new SelectionResult();
		res.selected.set(selectedFiles);
		res.lastPath.set(currentPath);
		Intent intent = new Intent();
		res.writeTo(intent);
		setResult(Activity.RESULT_OK, intent);
		finish();
		return true;
	}
}
