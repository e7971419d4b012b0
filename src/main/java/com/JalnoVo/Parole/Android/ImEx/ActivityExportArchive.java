/*
 * Exports the open master as a byte-for-byte copy of its file. runTransfer takes a settings hold
 * and the master's device state, copies the file into a new one from exportJob, then opens the
 * copy, passes the device state to it, marks it unpublished and stores the sync code.
 * finishArchive runs when the transfer ends or the task details are toggled; it keeps or deletes
 * the copy, releases the hold and passes the device state back to the master. While that state is
 * held, canSync returns false.
 */
package com.JalnoVo.Parole.Android.ImEx;

import android.os.Bundle;
import android.widget.Toast;

import app.hydrate.ObjectDomain;
import app.hydrate.StoreBase;
import app.threads.TaskManager;

import com.JalnoVo.Parole.Android.File.FileRegistry;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Ledger;
import com.JalnoVo.Parole.ParoleMessage;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Video.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ActivityExportArchive extends ActivityTransfer {

	/**
	 * Set only once the output stream is open, so finishArchive has a file to delete when the copy
	 * stops part way.
	 */
	private File archiveFile;
	/**
	 * Becomes true only after the copy has been opened and given the device state; finishArchive
	 * keeps the file only then.
	 */
	private boolean archiveReady;
  /**
   * Device state taken from the master in runTransfer and cleared in finishArchive; while it is
   * non-null, syncing is blocked.
   */
  private Ledger pendingTask;

	public ActivityExportArchive() {
		super(false);
	}

	/**
	 * Returns true only for a finished archive. The finally block runs on every return, including
	 * the early one for a null file, so the hold taken in runTransfer is released and the device
	 * state goes back to the master each time.
	 */
	private boolean finishArchive() {
		try {
			if ( null == archiveFile )
				return false;

			if ( archiveReady )
				ParoleActivity.settings.lastExportPath = archiveFile.getAbsolutePath();
			else
				archiveFile.delete();

			return archiveReady;
		} finally {
			ParoleActivity.settings.release();
      final SyncVault master = ParoleActivity.currentMaster;
      if ( null != master && null != pendingTask )
        master.getResult(pendingTask);
      pendingTask = null;
		}
	}

	@Override
	protected boolean canSync() {
		return null == pendingTask;
	}

	@Override
	protected void onTaskDetailsToggled(boolean show) {
		// Toggling the task details also closes out the archive, releasing the hold and the device
		// state.
		finishArchive();
	}

	@Override
	protected void onTransferDone() {
		if (!finishArchive())
			return;

		Toast.makeText(this, archiveFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();

		// Register done
		final FileRegistry registry = FileRegistry.getInstance(this);
		registry.addFile(archiveFile);
		registry.saveToPrefsNow();

		this.finish();
	}

	@Override
	protected boolean canStart() {
		if (node == null)
			return false;

		// Reset old file if any
		archiveFile = null;
		return true;
	}

	@Override
	protected void runTransfer() throws IOException {
    final String masterFile = ObjectDomain.getPath(ParoleActivity.currentMaster);
    final File inputfile = new File(masterFile);
    final String fileName = ExportJob.baseName(masterFile);
    final File outputFile = exportJob.createFile(fileName, AppConfig.EXTENSION);

    String syncCode;
    if (ParoleActivity.settings.isCodeDisabled())
      syncCode = null;
    else
      syncCode = new ParoleActivity.MasterSync().getCurrentPassword();

    // Taken before the early return below, so it pairs with the release in finishArchive.
    ParoleActivity.settings.hold();

    // If the master has no device state but a syncer is active, the copy is skipped.
    pendingTask = ParoleActivity.currentMaster.getDevice();
		if (null == pendingTask && ParoleActivity.currentMaster.hasActiveSyncer())
      return;

		final TaskManager.Span task = new TaskManager.Span();
		task.setLimit(R.string.aea_taskCopy);
		// The progress total is the input file's length in bytes, matching the byte counts added
		// in the loop.
		task.startRun(inputfile.length(), (byte) 1);

		final InputStream inputStream = new FileInputStream(inputfile);
		try {
		final OutputStream outputStream = new FileOutputStream(outputFile);
		try {

		// Set before any bytes are written, so a partial copy left by an exception or a cancel is
		// still known to finishArchive.
		archiveFile = outputFile;

		byte[] buffer = new byte[1024];
		int length;
		while ((length = inputStream.read(buffer)) > 0) {
			// Stopping here leaves a partial file; archiveReady is not set, so finishArchive
			// deletes it.
			if (TaskManager.isThreadCanceled())
				break;
			outputStream.write(buffer, 0, length);
			task.addProgress(length);
		}

		} finally {
		// Cleanup
		outputStream.close();
		}
		} finally {
		inputStream.close();
		}

		// A cancelled copy is never opened or handed the device state.
		if (TaskManager.isThreadCanceled())
			return;

		// Open the copy to verify it and to hand over the pending state.
		final StoreBase store = StoreBase.open(outputFile.getAbsolutePath());
		final ObjectDomain entity = new ParoleMessage(store);
		try {
        final SyncVault root = ParoleMessage.entityFromMessage(entity);
        if ( null != pendingTask )
          root.getResult(pendingTask);
        // The copy is not published: it must not sync as the master's own list.
        root.operations.setPublished(false);

			archiveReady = true;

      if ( null != syncCode ) {
        final ParoleActivity.MasterSync upstream = new ParoleActivity.MasterSync();
        upstream.storePassword(root, syncCode);
			}
		}
		finally {
			// Unloads the copy's objects whether or not the hand-over succeeded.
			entity.unloadAll();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (node == null)
			// Node not found
			return;

		setContentView(R.layout.activity_export_archive);
	}

	@Override
	protected int getDialogTitle() {
		return R.string.aea_dialogTitle;
	}
}
