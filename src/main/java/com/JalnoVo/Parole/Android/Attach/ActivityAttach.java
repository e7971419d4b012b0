/*
 * Lets the user add content to a document restored from the saved state: a camera photo or video,
 * an audio recording, a gallery pick, a system document or in-app file selection, a download, or a
 * paste from the stack screen. Buttons start external activities or registered calls, each with
 * its own request code, and onActivityResult and onCallResult route each result to a helper. Local
 * files become an AttachJob run on a background ReportTask, while content and downloaded URIs go
 * to an AttachmentLoader. The move-or-copy toggle, mirrored to the attachDelete setting, decides
 * whether the source is removed after attaching. Camera output goes to tempFile, which is carried
 * through the saved state so the result can still be found after the activity is recreated.
 */
package com.JalnoVo.Parole.Android.Attach;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import app.hydrate.LazyStream;
import app.hydrate.FileSource;
import app.hydrate.ObjectDomain;
import app.hydrate.Timestamp;
import app.hydrate.Streams.SourceStream;
import app.hydrate.Streams.TrackedStream;
import app.threads.TaskManager;
import app.ui.poster.ReportTask;
import util.core.AppLog;
import util.core.StringUtils;
import lib.core.android.args.IntentArgs;

import com.JalnoVo.Android.Tools.AppPermissions;
import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Tools.DialogTask;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Widget.ImageCheck;
import com.JalnoVo.Parole.AttachmentInfo;
import com.JalnoVo.Parole.FileInfo;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MediaType;
import com.JalnoVo.Parole.Android.File.ActivityFileSelect;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Tools.ActivityGlobalStack;
import com.JalnoVo.Video.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ActivityAttach extends ParoleActivity {

	/**
	 * The file the camera app writes into. createTempFileUri sets it, onSaveInstanceState and
	 * onCreate carry it across recreation, and onActivityResult reads it again for request codes
	 * 100 and 101.
	 */
	private File tempFile;
	/**
	 * Target of every attachment; when it cannot be restored, onCreate finishes the activity
	 * before any view is built.
	 */
	private Knoten	document;

	private ImageButton buttonImage, buttonVideo;
	private ImageButton buttonAudio, buttonFile, buttonDownload, buttonGallery;
	/**
	 * Checked means move: the source is deleted after attaching. Its state starts from the
	 * attachDelete setting and is written back to it.
	 */
	private ImageCheck	moveOrCopy;

	/**
	 * One static span shared by all jobs; it receives the step message ids given to setLimit and
	 * the progress of the TrackedStream while a file is streamed.
	 */
	private static final TaskManager.Span	progress	= new TaskManager.Span();

	protected boolean isRootActivity() {
		return false;
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);

		document = restoreKnoten(state);
		if (document == null) {
			finish();
			return;
		}

		// AppPermissions receives this activity as its context before the download and audio
		// buttons query permissions through it.
		AppPermissions.setContext(this);
		setContentView(R.layout.activity_attach);

		buttonImage		= (ImageButton)findViewById(R.id.aa_image);
		buttonVideo		= (ImageButton)findViewById(R.id.aa_video);
		buttonAudio		= (ImageButton)findViewById(R.id.aa_audio);
		buttonFile		= (ImageButton)findViewById(R.id.aa_file);
		buttonDownload	= (ImageButton)findViewById(R.id.aa_download);
		buttonGallery	= (ImageButton)findViewById(R.id.aa_gallery);
		// The toggle is placed in the title bar when one is active, otherwise in the header area
		// (see inflateHeaderItem).
		moveOrCopy		= (ImageCheck)inflateHeaderItem(R.layout.move_or_copy);

		buttonImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				takePhoto();
			}
		});

		buttonVideo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				recordVideo();
			}
		});

		buttonAudio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				recordAudio();
			}
		});

		buttonGallery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The toggle state chooses the request code: checked gives 111 (move), unchecked
				// gives 110 (copy).
				pickFromGallery("*/*", moveOrCopy.isChecked());
			}
		});

		buttonFile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectFile();
			}
		});

		buttonDownload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without internet permission, a prompt for the network plugin is shown instead of
				// the download browser.
				if (!AppPermissions.hasInternetPermission())
					new MissingPluginPrompt(R.array.plugin_network).show();
				else
					new Navigator().attach(document, null, null);
			}
		});

		// The stored value is applied before the listener is registered, so loading it does not
		// write it back to the setting.
		moveOrCopy.setChecked(ParoleSettings.instance.attachDelete.getValue().booleanValue());
		moveOrCopy.setOnCheckedChangeListener(new ImageCheck.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(ImageCheck c, boolean val) {
				ParoleSettings.instance.attachDelete.setValue(val);
			}
		});

		// Restores the camera target so that a capture result arriving after recreation still
		// finds its file.
		if (state != null && state.containsKey("tempFile"))
			tempFile = new File(state.getString("tempFile"));
		setupMenu();
	}

	// -----------------------------------------------------------------------------
	//
	// Optionenmenu reagieren
	//
	// -----------------------------------------------------------------------------

	/** Puts a view into the title bar, or above the content when the title bar is not shown. */
	private View inflateHeaderItem(int layout)
	{
		DialogActivity.TitleBar bar = getActiveTitleBar();
		if (bar != null)
			return bar.addExtraView(layout);
		// With no title bar, the view is inflated with attachToRoot false and then added, so the
		// inflated view itself is returned rather than the header.
		ViewGroup header = (ViewGroup)findViewById(R.id.aa_header);
		View view = getLayoutInflater().inflate(layout, header, false);
		header.addView(view);
		return view;
	}

	private void setupMenu()
	{
		menuHelper.setMenuResId(R.menu.activity_attach);

		menuHelper.addMenuListener(R.id.menuItem_paste,
				new MenuItemController() {
					{
						// Hides the paste item instead of showing it greyed out whenever
						// isItemEnabled returns false.
						hideWhenDisabled = true;
					}
					@Override
					public boolean isItemEnabled(MenuItem item) {
						// Paste is offered only for a valid, writable document whose parent is
						// editable.
						return document != null && document.isValid() &&
								document != null && document.isWritable() && document.getParent().isEditable();
					}
					@Override
					public boolean onItemSelected(MenuItem item) {
						// The stack screen pastes its entries into the current document, and the
						// activity closes right after.
						startCall(ActivityGlobalStack.class, document, new ActivityGlobalStack.StackOptions());
						finish();
						return true;
					}
				});
	}

	private void takePhoto()
	{
		try {
			// Id 1 gives a .jpg temp file. A null URI means creation failed, and createTempFileUri
			// has already shown a toast.
			Uri uri = createTempFileUri(1);
			if (uri == null)
				return;

			// Hole Foto aus dem Kamera-Programm ab
			Intent cameraIntent =
					new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uri);
			// Marks that an external app is in front. onActivityResult clears it on return, and
			// the catch clears it if the camera cannot be started.
			settings.externalActive = true;
			// Request code 100 sends the result to attachImage with tempFile.
			startActivityForResult(cameraIntent, 100);

		} catch (Exception e) {
			settings.externalActive = false;
			AppLog.warnWithListener("attach", "foto", e);
		}
	}

	private void recordVideo()
	{
		// The flag is set before the temp file is created and is reset again if that fails.
		settings.externalActive = true;
		// Any id other than 1, such as this 2, gives a .mp4 temp file.
		Uri uri = createTempFileUri(2);
		if (uri == null) {
			settings.externalActive = false;
			return;
		}

		// Hole Video aus dem Kamera-Programm ab
		Intent videoIntent =
				new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		videoIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uri);
		settings.externalActive = true;
		try {
			// Request code 101 sends the result to attachVideo with tempFile.
			startActivityForResult(videoIntent, 101);
		} catch (Exception e) {
			settings.externalActive = false;
			AppLog.warnWithListener("attach", "video", e);
		}
	}

	protected void selectFile()
	{
		// The toggle selects the request code: 113 moves the chosen document, 112 copies it.
		boolean select = moveOrCopy.isChecked();
		// From KitKat on, the system document picker is tried first; if starting it throws,
		// control falls through to the in-app file browser.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		    try {
                Intent fileIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
            	fileIntent.setType("*/*");
                startActivityForResult(fileIntent, select ? 113 : 112);
                return;
            } catch (Exception e) {
		        AppLog.warnWithListener("attach", "select doc", e);
            }
        }

		// The in-app browser opens at the last used attach path and can browse from the filesystem
		// root; its answer arrives as request code 1211.
		ActivityFileSelect.FileSelectArgs myArgs = new ActivityFileSelect.FileSelectArgs();
		myArgs.startPath.set(ParoleSettings.instance.attachPath.getValue());
		myArgs.rootPath.set("/");
		startRegistered(1211, myArgs);
	}

	private void recordAudio()
	{
		if (document == null)
			return;

		// With permission, the recorder starts as call 1213. Before Android 6, or when the
		// permission is not declared, no runtime request is possible, so a plugin prompt is shown.
		// Otherwise the permission is requested with code 102.
		if (AppPermissions.hasRecordAudioPermission())
			startRegistered(1213, (IntentArgs) null);
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !AppPermissions.isRecordAudioDeclared())
			new MissingPluginPrompt(R.array.plugin_recordAudio).show();
		else
			androidx.core.app.ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.RECORD_AUDIO}, 102);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults)
	{
		// Only answers to request 102 are handled; a denial leaves the screen unchanged.
		if (requestCode == 102 && permissions != null && permissions.length >= 1) {
			if (grantResults [0] != PackageManager.PERMISSION_GRANTED)
				return;

			// The cached permission state is cleared before the recorder is started.
			AppPermissions.clearPermissionCache();

			startRegistered(1213, (IntentArgs) null);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (tempFile != null)
			state.putString("tempFile", tempFile.getAbsolutePath());
	}

	// -----------------------------------------------------------------------------
	//
	// Aufruf beantworten
	//
	// -----------------------------------------------------------------------------

	@Override
	protected void onActivityResult(int requestCode,
								   int resultCode, Intent data)
	{
		// Any result means the external app has returned, so the flag is cleared before
		// dispatching.
		settings.externalActive = false;
		switch (requestCode) {
			case 100:
				if (resultCode == RESULT_OK) {
					Toast.makeText(this,
							R.string.anhang_Image, Toast.LENGTH_LONG).show();
					// Capture results pass true for both flags, so the job records no FileInfo and
					// runJob deletes the temp file once the task dismisses.
					attachImage(tempFile, true, true);
				}
				break;

			case 101:
				if (resultCode == RESULT_OK) {
					Toast.makeText(this,
							R.string.anhang_Image, Toast.LENGTH_LONG).show();
					attachVideo(tempFile, true, true);
				}
				break;

			// Result of the in-app file browser; only a result marked valid is attached.
			case 1211:	// file selection result
				if (resultCode == RESULT_OK) {
					ActivityFileSelect.SelectionResult result = new ActivityFileSelect.SelectionResult();
					result.readFrom(data);
					if (result.valid)
						attachSelected(result);
				}
				break;

			case 110:	// select picture
			case 111:	// select and move picture
				// Gallery picks are resolved to a local path by attachUri. On success the method
				// returns without calling super; otherwise the user gets a no-access toast.
				if (resultCode == RESULT_OK && data != null) {
					Uri uri = data.getData();
					boolean move = requestCode == 111;
					if (attachUri(uri, move))
						return;
					Toast.makeText(ActivityAttach.this,
							R.string.acf_warn_file_no_access, Toast.LENGTH_LONG).show();
				}
				break;

			case 113:	// select and move doc
			case 112:	// select and copy doc
				if (resultCode == RESULT_OK && data != null) {
					Uri uri = data.getData();
					boolean move = requestCode == 113;
					// Document-picker results go through attachFromUri, which handles file and
					// content schemes.
					attachFromUri(uri, move);
				}
				break;

			case 1213:	// record Audio
				if (resultCode != RESULT_OK)
					break;

				// A successful recording without data, like any handled recording result, returns
				// without reaching super.
				if (data == null)
					return;

				Uri		audio	= data.getData();
				int		len		= data.getIntExtra("duration", 0);
				String	name	= data.getStringExtra("title");

				// The duration and title extras feed the loader's size and name hooks in
				// attachAudio.
				if (audio != null && audio.isAbsolute())
					attachAudio(audio, len, name);
				return;

		}
		// Unknown codes, and handled codes that break out, reach the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

    private boolean attachUri(Uri uri, boolean move)
    {
        if (uri == null)
            return false;

		String path;
		// A file URI carries its path directly; any other URI is queried for the media DATA
		// column, which holds a filesystem path.
		if (StringUtils.equal("file", uri.getScheme()))
			path = uri.getPath();
		else {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
			if (cursor == null)
				return false;
			// An empty cursor means there is no path to read.
			if (!cursor.moveToFirst()) {
				cursor.close();
				return false;
			}
			int column_index = cursor
					.getColumnIndex(proj[0]);
			// When the column is missing the path is null, and the method returns false.
			path = (column_index < 0) ? null : cursor.getString(column_index);
			cursor.close();
		}

		if (path == null)
			return false;

		File file = new File(path);
		// An unreadable or absent file makes the caller show the no-access toast.
		if (!file.exists() || !file.canRead())
			return false;

		// Files typed as video get a video-thumbnail job; all others are treated as images, with
		// keepFile false and deleteAfter equal to move.
		if (AttachmentFiles.typeOfFile(file) == MediaType.Video)
			return attachVideo(file, false, move);

		return attachImage(file, false, move);
    }

	/**
	 * Asks whether to pick the missing file from the gallery. picked records that the pick button
	 * closed it and is read after dismissal by showPickMissing.
	 */
	private class PickMissingDialog extends Dialog
	{
		private boolean		picked;
		private Button		btnPick;
		private Button		btnCancel;

		public PickMissingDialog()
		{
			super(menuHelper.getThemedContext());
			setContentView(R.layout.attach_pick_missing);

			btnPick		= (Button)findViewById(R.id.pmf_btnPick);
			btnCancel	= (Button)findViewById(R.id.pmf_btnCancel);

			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});

			btnPick.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					picked = true;
					dismiss();
				}
			});
		}
	}

	/**
	 * If the user agrees, the gallery opens with the given MIME filter and select true, so the
	 * pick returns as code 111 and the chosen file is moved.
	 */
	private void showPickMissing(final String filter)
	{
		new DialogTask<PickMissingDialog>(menuHelper) {

			public PickMissingDialog createDialog() {
				return new PickMissingDialog();
			}
			public void onFinished(PickMissingDialog dialog) {
				if (!dialog.picked)
					return;

				pickFromGallery(filter, true);
			}
		}.show();
	}

	@Override
	protected void onCallResult(CallResult result)
	{
		// Only a successful result from the attach browser is handled here. Its URI is loaded with
		// no MIME type and the activity finishes, even if data is null; other results go to the
		// superclass.
		if (result.target == ActivityAttachBrowser.class)	// Download Attachment
			if (result.resultCode == ParoleActivity.RESULT_OK) {
				if (result.data != null) {
					attachWithType(result.data.getData(), null, R.string.task_attachDownload, true);
				}
				finish();
				return;
			}

		super.onCallResult(result);
	}

	// -----------------------------------------------------------------------------
	//
	// Aktion implementieren
	//
	// -----------------------------------------------------------------------------

	private void attachAudio(final Uri uri, final int duration, final String title)
	{
		// The loader finishes the activity after its own dismissal handling. The hooks below adapt
		// size, name, config and target for a recording.
		new AttachmentLoader(menuHelper, R.string.task_attachAudio) {
			protected void onAutoDismiss() {
				super.onAutoDismiss();
				ActivityAttach.this.finish();
			}
			protected void doWork() throws Exception {
				super.loadUri(uri, "audio/3gpp");
			}
			protected int adjustMaxSize(int len) {
				// The recorder's duration replaces a non-positive length. For example, len 0 with
				// duration 4200 yields 4200, while len 512 stays 512.
				return duration > 0 && len <= 0 ? duration : len;
			}
			protected String processName(String n) {
				// The title extra, when present, replaces the name the loader derived.
				return title != null ? title : n;
			}

			protected ObjectDomain getConfig() { return document == null ? null : document.getDomain(); }

			protected Knoten getActiveSession() { return document; }

			protected boolean isRecording() { return true; }

			protected boolean isTempStorage() { return true; }
		}.start();
	}

	private Uri createTempFileUri(int id) {
        // Erzeuge temporaere Datei
        File cacheDir = getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, so the internal
        // cache is used instead.
        if (cacheDir == null)
			cacheDir = getCacheDir();

		String ext = id == 1 ? ".jpg" : ".mp4";
        try {
            // The file is stored in tempFile before its URI is returned, so onActivityResult can
            // find the capture later.
            tempFile = File.createTempFile("Temp", ext, cacheDir);
            return Uri.fromFile(tempFile);
        } catch (Exception e) {
            AppLog.errorWithThrowable("attach", "tempFile", e);
            Toast.makeText(this, R.string.anhang_msg_notempdir, Toast.LENGTH_LONG).show();
        }
		return null;
	}

    /**
     * Run on a background task: run() measures the file, builds an AttachmentInfo through
     * createResultFromThumb, streams the file into document, and then may remove the source. pages
     * must be set before createResult reads it.
     */
    private class AttachJob
    {
    	public final File	file;
    	public final boolean	deleteAfter, keepFile;
    	private int	pages;

		public AttachJob(File file, boolean move, boolean delete) {
			this.file		= file;
			// Camera captures pass (true, true), which sets both flags. Selections pass (false,
			// move), so deleteAfter equals move and keepFile is false. Gallery picks pass (false,
			// move) as well.
			deleteAfter		= move || delete;
			keepFile		= move;
		}

		private boolean fail() {
			// On failure, a keepFile job still goes through deleteFromMediaStore; the result is
			// always false.
			if (keepFile)
				deleteFromMediaStore();
			return false;
		}

		private void deleteFromMediaStore()
		{
			if (!deleteAfter && !keepFile)
				return;

			// The MediaStore row is deleted only when purgeAsync reports success, and it is
			// matched by its absolute path in the DATA column.
			if (AttachmentFiles.purgeAsync(file) && deleteAfter)
				try {
					ContentResolver cr = getContentResolver();
					String where = MediaStore.Images.Media.DATA + "=?";
					String[] selectionArgs = new String[] { file.getAbsolutePath() };
					cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, selectionArgs);
				} catch (Exception e) { }
		}

		public void deleteTempFile() {
			// Only keepFile jobs, such as camera captures, lose their file here.
			if (keepFile && file != null)
				file.delete();
		}

		protected AttachThumbs.ThumbnailResult loadThumbnail()
		{
			// If decoding throws or returns null, the step label switches to the no-thumbnail
			// message and null is returned.
			progress.setLimit(R.string.anhang_msg_create_thumb);
			AttachThumbs.ThumbnailResult	result = null;
			try {
				result = AttachThumbs.decodeThumbnail(
						file.getAbsolutePath(), null);
			} catch (Exception e) { }

			if (result == null)
				progress.setLimit(R.string.anhang_msg_no_thumb);

			return result;
		}

		protected AttachmentInfo emptyResult() {
			// A result with no thumbnail and dimen -1, the same shape the thumbnail paths use when
			// decoding fails.
			return createResult(null, null, -1);
		}

		protected FileInfo buildFileInfo()
		{
			// keepFile jobs, such as camera captures, carry no FileInfo.
			if (file == null || keepFile)
				return null;

			Timestamp	mtime	= Timestamp.fromMillis(file.lastModified());
			// java.io.File exposes no creation time, so epoch zero is stored.
			Timestamp	ctime	= Timestamp.fromMillis(0L);

			// Bits: 1 schreibgeschuetzt, 2 versteckt, 4 ausfuehrbar
			int	flags	= 0;
			// For example, a read-only hidden file gives flags 1 | 2 = 3.
			if (!file.canWrite())
				flags	|= 1;
			if (file.isHidden())
				flags	|= 2;
			if (file.canExecute())
				flags	|= 4;
			return new FileInfo((byte)1,
					file.getAbsolutePath(), ctime, mtime, flags);
		}

		protected AttachmentInfo createResultFromThumb() {
			// The base version throws, so every job has to be a subclass that overrides it;
			// attachImage, attachVideo, attachSelected and attachFile all do.
			throw new NullPointerException();
		}

		protected byte[] loadThumbBytes()
		{
			progress.setLimit(R.string.anhang_msg_create_thumb);
			byte[] thumbData = null;
			try {
				thumbData = AttachThumbs.makeVideoThumbnail(file.getAbsolutePath());
			} catch (Exception e) { }
			// A video that yields no frame gets the no-thumbnail label and a null byte array.
			if (thumbData == null)
				progress.setLimit(R.string.anhang_msg_no_thumb);

			return thumbData;
		}

		protected String mimeType() {
			return AttachmentFiles.getMimeForFile(file);
		}

		public boolean run()
		{
			// A missing file or document fails without calling fail(), so nothing is purged.
			if (file == null || document == null ||
				!file.exists() || !file.canRead())
				return false;

			// Öffne Quelldatei
			progress.setLimit(R.string.anhang_msg_load);

			FileSource	request = null;
			try {
				request = new FileSource(file, false);
				// This first open only reads the length into pages and is closed in finally; the
				// file is opened again for streaming.
				pages = (int)request.length();
			} catch (IOException e) {
				AppLog.errorWithThrowable("attach", "open", e);
				TaskManager.postUnhandledError(e);
				return fail();
			} finally {
				if (request != null)
					try {
						request.close();
					} catch (IOException e) {}
			}

			// Vorbereiten des Thumbnails
			AttachmentInfo info = createResultFromThumb();
			// A cancelled task stops here, before any data reaches the document.
			if (TaskManager.isThreadCanceled())
				return fail();

			// Verbinden der Datei mit dem Dokument
			request = null;
			try {
				progress.setLimit(R.string.anhang_msg_attach);
				request = new FileSource(file, false);
				SourceStream	in		= new SourceStream(request);
				TrackedStream	tracked	= new TrackedStream(in, progress);

				// attachStream reads through the TrackedStream, which reports to the shared
				// progress span. A null result ends the job with false without calling fail.
				LazyStream temp = document.attachStream(info, tracked);
				System.gc();

				if (temp == null)
					return false;

				// The stream is committed first and then saved.
				temp.commit();
				temp.save();

			} catch (IOException e) {
				AppLog.errorWithThrowable("attach", "load", e);
				TaskManager.postUnhandledError(e);
				return fail();
			} finally {
				if (request != null)
					try {
						request.close();
					} catch (IOException e) {}
			}
			// The source is removed only after a successful attach.
			deleteFromMediaStore();
			return true;
		}

		protected AttachmentInfo createResult(byte[] thumb, String thumbType, int dimen)
		{
			// Combines the file's MIME type, the length measured in run, the thumbnail and the
			// FileInfo.
			FileInfo	fileInfo	= buildFileInfo();

			return new AttachmentInfo(mimeType(),
					pages, thumb, thumbType, dimen, fileInfo);
		}
	}

    private boolean attachImage(final File imageFile, boolean saveInMediaStore, boolean purge)
    {
        // A missing or empty file offers picking an image from the gallery instead of starting a
        // job.
        if (!imageFile.exists() || imageFile.length() <= 0) {
			showPickMissing("image/*");
            return false;
        }

        // Starte job mit Parameter
		AttachJob job =  new AttachJob(imageFile, saveInMediaStore, purge) {
			protected AttachmentInfo createResultFromThumb() {
				AttachThumbs.ThumbnailResult	thumb = super.loadThumbnail();
				if (thumb == null)
					return createResult(null, null, -1);
				// The thumbnail's rotation is passed negated in the dimen slot.
				return createResult(thumb.data,
						null, -thumb.rotation);
			}
		};
        return runJob(R.string.task_attachImage, job);
    }

    private boolean runJob(int titleId, final AttachJob job)
    {
        // doWork runs the job, and its return value decides the result code in onAutoDismiss;
        // runJob itself returns true as soon as the task is started.
        ReportTask task =
                new ReportTask(menuHelper, titleId) {
                    private volatile boolean ok;
                    protected void doWork() {
                        // The return value of run() decides the result code set in onAutoDismiss.
                        ok = job.run();
                    }
                    protected void onAutoDismiss() {
                        ActivityAttach.this.setResult(ok ? RESULT_OK : RESULT_CANCELED);
                        ActivityAttach.this.finish();
                        // The temp file is deleted after finishing, whether or not the job
                        // succeeded.
                        job.deleteTempFile();
                    }
                };
        task.enableBackground();
        task.start();
        return true;
    }

	private boolean attachVideo(final File videoFile, boolean saveInMediaStore, boolean purge)
    {
        // A missing or empty video offers a gallery pick with a video filter.
        if (!videoFile.exists() || videoFile.length() <= 0) {
			showPickMissing("video/*");
            return false;
        }

        // Starte job mit Parameter
        AttachJob job = new AttachJob(videoFile, saveInMediaStore, purge) {
            protected AttachmentInfo createResultFromThumb() {
                byte[] thumbData = loadThumbBytes();
                // Video results always pass dimen -1; the thumbnail bytes may be null.
                return createResult(thumbData, null, -1);
            }
        };
		return runJob(R.string.task_attachVideo, job);
	}

    private void pickFromGallery(String filter, boolean select)
	{
        // Picks from the images collection, narrowed by the type filter. Code 111 moves the chosen
        // file, 110 copies it.
        Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType(filter);

        int requestCode = select ? 111 : 110;
        try {
            startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            // No installed app handles the pick intent.
            Toast.makeText(ActivityAttach.this, R.string.aa_msg_NoGalleryFound, Toast.LENGTH_LONG).show();
        }
	}

	private boolean attachFromUri(Uri uri, boolean move)
	{
		if (uri == null)
			return false;

		String scheme = uri.getScheme();
		if (scheme == null)
			return false;

		if (StringUtils.equal("file", scheme)) {
			// Only absolute file URIs are used; schemes other than file and content return false.
			if (!uri.isAbsolute())
				return false;

			String path = uri.getPath();
			return attachFile(new File(path), move);
		}

		if (StringUtils.equal("content", scheme))
			return attachContent(uri, move);
		return false;
	}

	private void attachWithType(final Uri uri, final String mime, int error, final boolean finish)
	{
		// A null or relative URI is ignored without feedback. The int named error is handed to the
		// loader, here the download task string.
		if (uri != null && uri.isAbsolute()) {
			new AttachmentLoader(menuHelper, error) {
				protected void doWork() throws Exception {
					super.loadUri(uri, mime);
				}
				protected void onAutoDismiss() {
					super.onAutoDismiss();
					if (finish)
						ActivityAttach.this.finish();
				}

				protected ObjectDomain getConfig() { return document == null ? null : document.getDomain(); }

				protected Knoten getActiveSession() { return document; }
			}.start();
		}
	}

	private void attachSelected(final ActivityFileSelect.SelectionResult result)
	{
		if (result == null)
			return;

		final String[] pp = result.selected.get();
		if (pp == null || pp.length < 1)
			return;

		// The folder last shown in the browser becomes the start path for the next selection.
		ParoleSettings.instance.attachPath.setValue(result.lastPath.get());
		final boolean move = moveOrCopy.isChecked();

		ReportTask task =
				new ReportTask(menuHelper, R.string.task_attachFile) {
					protected void doWork() {
						TaskManager.Span	span = new TaskManager.Span();
						// One unit per file, so three files advance the span through 1, 2 and 3.
						span.startRun(pp.length, (byte)0);
						for (int i = 0; i < pp.length; ++i) {
							File	file = new File(pp [i]);
							span.setLabel(file.getName());
							// Selected files never set keepFile, so they carry a FileInfo, and
							// their source is deleted after attaching only when move is set.
							AttachJob	job = new AttachJob(file, false, move) {
								protected AttachmentInfo createResultFromThumb()
								{
									MediaType type = AttachmentFiles.typeOfFile(this.file);
									if (type == MediaType.Image) {
										AttachThumbs.ThumbnailResult thumb = super.loadThumbnail();
										if (thumb != null)
											return createResult(thumb.data, null, -thumb.rotation);
									}
									return super.emptyResult();
								}
							};
							// The result is ignored, so one failing file does not stop the rest,
							// and the activity result is always OK.
							job.run();
							span.addProgress(1L);
						}
					}
					protected void onAutoDismiss() {
						ActivityAttach.this.setResult(RESULT_OK);
						ActivityAttach.this.finish();
					}
				};
		task.enableBackground();
		task.start();
	}

	private boolean attachFile(final File file, final boolean move)
	{
		if (file == null)
			return false;

		if (!file.exists() || !file.canRead())
			return false;

		ReportTask task =
				new ReportTask(menuHelper, R.string.task_attachFile) {
					private volatile boolean ok;
					protected void doWork() {
						TaskManager.Span	span	= new TaskManager.Span();
						span.setLabel(file.getName());

						AttachJob	job	= new AttachJob(file, false, move) {
							protected AttachmentInfo createResultFromThumb() {
								// Images get a rotated thumbnail when decoding works; any other
								// type, or a failed decode, gets an empty result.
								MediaType type = AttachmentFiles.typeOfFile(this.file);
								if (type == MediaType.Image) {
									AttachThumbs.ThumbnailResult thumb = super.loadThumbnail();
									if (thumb != null)
										return createResult(thumb.data, null, -thumb.rotation);
								}
								return super.emptyResult();
							}
						};
						// The result code set on dismissal reflects this single job's outcome.
						ok = job.run();
					}
					protected void onAutoDismiss() {
						ActivityAttach.this.setResult(ok ? RESULT_OK : RESULT_CANCELED);
						ActivityAttach.this.finish();
					}
				};
		task.enableBackground();
		task.start();
		return true;
	}

	private boolean attachContent(final Uri uri, boolean move)
	{
		if (uri == null)
			return false;

		Cursor	cursor= getContentResolver().query(
				uri, null, null, null, null, null);

		String	displayName	= null;
		// Only the first row is read, for the display name, size and flags.
		if (cursor != null && cursor.moveToFirst())  // default to first line
			try {
				displayName = cursor.getString(cursor.getColumnIndex(
						OpenableColumns.DISPLAY_NAME));
				int	idx	= cursor.getColumnIndex(OpenableColumns.SIZE);

				int		len		= 0;
				if (!cursor.isNull(idx))
					len			= cursor.getInt(idx);
				// A move survives only from KitKat on, and only when the provider's flags allow
				// deletion. Without FLAG_SUPPORTS_DELETE it turns into a copy.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
						move) {
					idx = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_FLAGS);
					int flags	= idx < 0 ? 0 : cursor.getInt(idx);
					if ((flags & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) == 0)
						move = false;
				} else
					move = false;
			} catch (Exception e) {
			} finally {
				cursor.close();
			}
		else if (cursor != null)
			cursor.close();

		final String	name = displayName;
		final boolean	deleteOriginal = move;

		String mime = getContentResolver().getType(uri);
		if (mime != null &&
				mime.startsWith("*"))
			mime = null;
		final String ff = mime;

		new AttachmentLoader(menuHelper, R.string.task_attachFile) {
			protected String processName(String n) {
				// The display name from the query replaces the loader's name; it is null when the
				// query gave no row.
				return name;
			}
			protected void onAutoDismiss() {
				super.onAutoDismiss();
				// The original is deleted after loading whatever the outcome, because onAutoDismiss
				// does not check success.
				if (deleteOriginal && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					try {
						DocumentsContract.deleteDocument(
								ActivityAttach.this.getContentResolver(), uri);
					} catch (FileNotFoundException e) {
						AppLog.errorWithThrowable("attacher", "delete", e);
					}

				// The activity reports OK and closes after every load, since onAutoDismiss does
				// not check success.
				ActivityAttach.this.setResult(RESULT_OK);
				ActivityAttach.this.finish();
			}
			protected void doWork() throws Exception {
				super.loadUri(uri, ff);
			}
			protected ObjectDomain getConfig() { return document.getDomain(); }

			protected Knoten getActiveSession() { return document; }
		}.start();
		return true;
    }
}
