/*
 * Base activity that offers a dialog for renaming a vault file and moving it to another directory.
 * The OK button is enabled only while isNameValid holds for the typed name and the chosen
 * directory. commitRename first tries File.renameTo. If that fails, it copies the file in a
 * ReportTask, deleting the source only after a complete copy. finishMove then reports the outcome,
 * points the FileItem at the new file, and reloads settings when the moved file was the open one.
 * copyFile and finishMove share the writeDenied flag.
 */
package com.JalnoVo.Parole.Android.File;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import app.threads.TaskManager;
import app.ui.poster.ReportTask;
import util.core.StringUtils;
import com.JalnoVo.Android.Tools.AppPermissions;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Ledger;
import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Video.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class ActivityFileSupport extends ParoleActivity {

	protected class RenameFileDialog extends Dialog {

		private EditText nameEdit;
		private Button okButton;
		/**
		 * Compared by reference with file.getInfo() to tell whether the user picked a different
		 * directory.
		 */
		private Directory selectedDir;
		private FileItem file;
		private boolean writeDenied;
		private DirectoryPicker dirChooser;
		
		public RenameFileDialog(FileItem file) {
			super(getNaviContext());
			setContentView(R.layout.dialog_rename_file);
			setTitle(R.string.drf_title);
			this.file = file;
			nameEdit = findViewById(R.id.drf_name);
			okButton = findViewById(R.id.drf_btn_ok);
			dirChooser = new DirectoryPicker((Spinner)findViewById(R.id.drf_dir));
			dirChooser.setSelectionListener(new DirectoryPicker.SelectionListener() {
				@Override
				public void onDirectorySelected(DirectoryPicker sender, Directory selection) {
					if (selection == null) return;
					selectedDir = selection;
					okButton.setEnabled(isNameValid());
				}
			});
			// The dialog starts on the file's own directory with its current name, so OK stays
			// disabled until the name or the directory changes.
			selectedDir = this.file.getInfo();
			dirChooser.selectDirectory(selectedDir);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (commitRename()) dismiss();
				}
			});
			okButton.setEnabled(false);
			((Button) findViewById(R.id.drf_btn_cancel)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			nameEdit.setText(this.file.getName());
			nameEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					okButton.setEnabled(isNameValid());
				}
			});
		}

		private boolean isNameValid() {
			// Any change of directory allows the same name to be kept, as long as the target
			// file does not exist yet.
			String newName = nameEdit.getText().toString();
			// For example, typing "notes" with directory /sdcard/x is valid only if
			// /sdcard/x/notes plus the app's extension does not exist yet; blank names are
			// rejected.
			if (selectedDir == file.getInfo() && StringUtils.equal(newName, file.getName())) return false;
			if (StringUtils.isBlank(newName)) return false;
			File dir = new File(selectedDir.path);
			File dst = new File(dir, newName + AppConfig.EXTENSION);
			return !dst.exists();
		}
		
		/**
		 * Success needs a non-null target and no write denial. When writing was denied and storage
		 * permission is missing, the user is prompted for it. On failure, a current file gets its
		 * settings reloaded and its device state restored through getResult(dev).
		 */
		private boolean finishMove(File dst, boolean modifiedCurrent, Ledger dev) {
			boolean success = dst != null;
			if (writeDenied) {
				AppPermissions.setContext(getContext());
				if (!AppPermissions.hasWriteStoragePermission()) {
					new MissingPluginPrompt(R.array.plugin_writeSD).show();
				}
				success = false;
			}
			Toast.makeText(
					getContext(),
					success ? R.string.drf_moved : R.string.drf_notmoved,
					Toast.LENGTH_SHORT).show();
			if (!success) {
				if (!modifiedCurrent) return false;
				if (currentMaster == null) {
					ParoleActivity.settings.reload();
				}
				if (currentMaster != null && dev != null) {
					currentMaster.getResult(dev);
				}
				return false;
			}
			// When the file's extension is stripped, the masterFile setting is also pointed at the
			// new path.
			if (file.isExtensionStripped()) {
				ParoleSettings.instance.masterFile.setValue(dst.getPath());
			}
			file.setFile(dst);
			if (!modifiedCurrent) return true;
			// The open file's load state is switched to the new path before settings are reloaded,
			// so the reload opens the moved file.
			ParoleActivity.settings.setLoadState(dst.getPath(), null, 0, false, false);
			ParoleActivity.settings.reload();
			if (currentMaster != null) {
				currentMaster.getResult(dev);
			}
			return success;
			
		}
		
		/**
		 * The file is copied in 1024-byte chunks with progress reported through a Span, and
		 * cancellation is checked after each chunk. A FileNotFoundException from opening either
		 * stream sets writeDenied; other IOExceptions propagate to doWork.
		 */
		private void copyFile(File src, File dst) throws IOException {
			FileOutputStream fos = null;
			FileInputStream fis = null;
			boolean success = false;
			try {
				byte[] buffer = new byte[1024];
				TaskManager.Span span = new TaskManager.Span();
				try {
					fos = new FileOutputStream(dst, false);
					fis = new FileInputStream(src);
					int rc;
					span.startRun(src.length(), (byte) 1);
					while ((rc = fis.read(buffer)) >= 0) {
						fos.write(buffer, 0, rc);
						span.addProgress(rc);
						if (TaskManager.isThreadCanceled()) {
							break;
						}
					}
					// only a copy read to the end is complete
					success = rc < 0;
					if (success) {
						src.delete();
					}
				} catch (FileNotFoundException e) {
					writeDenied = true;
				}
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {
					}
				}
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
					}
				}
				if (!success) {
					// remove the incomplete copy
					dst.delete();
				}
			}
		}
		
		/**
		 * Returns true only when a direct rename succeeded and the dialog may be dismissed at
		 * once. In the copy path it returns false, and onAutoDismiss dismisses the dialog after
		 * finishMove.
		 */
		protected boolean commitRename() {
			try {
				String newName = nameEdit.getText().toString();
				if (StringUtils.equal(newName, file.getName())) {
					if (selectedDir == file.getInfo()) {
						return false;
					}
				}
				if (StringUtils.isBlank(newName)) return false;
				File dir = new File(selectedDir.path);
				File dst = new File(dir, newName + AppConfig.EXTENSION);
				if (dst.exists()) return false;
				final File src = new File(file.getPath());
				boolean modifiedCurrent = StringUtils.equal(ParoleActivity.settings.currentFile, file.getPath())
										&& currentMaster!= null;
				Ledger dev = null;
				// For the open file, the device is captured and settings are invalidated before
				// the file is touched, so finishMove can restore the state afterwards.
				if (modifiedCurrent) {
					dev = currentMaster.getDevice();
					ParoleActivity.settings.invalidate();
				}
				if (src.renameTo(dst)) {
					return finishMove(dst, modifiedCurrent, dev);
				}
				// renaming failed, copy the file in a background task instead
				final Ledger fDev = dev;
				final File fDst = dst;
				final boolean fModifiedCurrent = modifiedCurrent;
				new ReportTask(menuHelper, R.string.drf_actionMoveFile) {
					@Override
					protected void onDetailsToggled(boolean hidden) {
						super.onDetailsToggled(hidden);
					}
					@Override
					protected void doWork() throws IOException {
						copyFile(src, fDst);
					}
					@Override
					protected void onAutoDismiss() {
						super.onAutoDismiss();
						finishMove(fDst, fModifiedCurrent, fDev);
						RenameFileDialog.this.dismiss();
					}
				}.start();
				return false;
			} catch (Exception e) {
				// Any exception is reported as a failed move with nothing to restore.
				return finishMove(null, false, null);
			}
		}
	}	
	
}
