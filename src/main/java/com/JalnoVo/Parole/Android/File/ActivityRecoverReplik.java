/*
 * Offers two ways to recover the vault: importing a file through FileImporter using the master's
 * active list, or, when no error message was passed in, listing recovery tokens read from the
 * master, each with a button that runs UseReplToken. The recovering flag is set before the import
 * starts and cleared in both callbacks, so onResume does not close the screen while the file loads
 * in the background. After a successful import, the load state points at the imported file, the
 * file formerly at the destination path is deleted, and the activity finishes.
 */
package com.JalnoVo.Parole.Android.File;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import util.core.StringUtils;

import com.JalnoVo.Parole.RecordStore;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.VaultItem;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Video.R;

import java.io.File;

/** replik recovery */
public class ActivityRecoverReplik extends ParoleActivity {
	/** recover file */
	private Button recoverButton;
	/** display error message */
	private TextView errorView;
	/** recovery tokens if any */
	private ViewGroup tokenContainer;
	private View tokenSection;

	/** recovery in progress */
	private boolean recovering;

	@Override
	protected boolean needsCompleteSync() {
		return false;
	}

	/** true if db usable */
	private boolean isDbUsable() {
		// While an import runs, the master may be replaced, so report usable rather than let
		// onResume finish the screen.
		if (recovering) {
			// loading file in background
			return true;
		}
		// Outside an import, the screen needs an unlocked master with an active list; otherwise
		// onResume finishes it.
		if (currentMaster == null || !currentMaster.isUnlocked()) {
			return false;
		}
		VaultItem active = currentMaster.getActiveList();
		if (active == null) {
			return false;
		}
		return true;
	}

	/**
	 * secure file import
	 */
	protected void importFile() {
		VaultItem active = null;
		try {
			// currentMaster may be null here; the exception is swallowed and active stays null,
			// which leads to the error toast.
			active = currentMaster.getActiveList();
		}
		catch (Exception ex) {
			// ignore
		}
		// need active list
		if (active == null) {
			Toast.makeText(ActivityRecoverReplik.this,
					R.string.arr_recoverError,
					Toast.LENGTH_LONG)
					.show();
			return;
		}
		// Set before the import starts so isDbUsable keeps returning true; onSuccess and onFailure
		// both reset it.
		recovering = true;
		FileImporter imp = new FileImporter(this, active) {
			/**
			 * post notify
			 */
			@Override
			protected void onSuccess(String destination, String passphrase) {
				recovering = false;
				// invalidate offline changes
				ParoleActivity.settings.invalidate();

				// security files
				String deleteFile = destination;
				// The passphrase argument is used as a file path; theFile defaults to it, so the
				// load state still names the imported file if the renames fail.
				String theFile = passphrase;
				boolean moved = false;
				try {
					// The file at destination is moved to a temp name first, freeing that path;
					// deleteFile then points at the temp name instead of destination.
					File dest = createTempFile(destination);
					if (dest != null && new File(destination).renameTo(dest)) {
						deleteFile = dest.getAbsolutePath();
						moved = true;
					}
				}
				catch (Exception ex) {
					// ignore, delete delivery
				}
				// The imported file is moved onto destination only if the old file was moved
				// aside; otherwise destination itself is deleted below.
				if (moved) {
					// move recover file to destination to preserve security files
					try {
						if (new File(passphrase).renameTo(new File(destination))) {
							theFile = destination;
						}
					}
					catch (Exception ex) {
						// ignore
					}
				}
				// Example: if both renames succeed, theFile is destination and deleteFile is the
				// temp path, so the registry step below is skipped.
				ParoleActivity.settings.setLoadState(theFile, null, 0, false, true);
				ParoleActivity.settings.reload();
				if (settings != null && currentMaster != null && currentMaster.isUnlocked()) {
					currentMaster.getResult(settings);
				}

				// delete security files
				try {
					if (!new File(deleteFile).delete()) {
						// error, oops..
						showDeleteError(deleteFile);
					}
					// If the imported file kept its own path, the stale destination entry is
					// dropped from the registry and saved at once.
					if (!StringUtils.equal(destination, theFile)) {
						FileRegistry freg = FileRegistry.getInstance(ActivityRecoverReplik.this);
						freg.removeFile(new File(destination));
						freg.saveToPrefsNow();
					}
				}
				catch (Exception ex) {
					// don't harass user
				}

				// exit
				finish();
			}

			/**
			 * message instead of exception
			 *
			 * @param errorDetail
			 */
			@Override
			protected void onFailure(String errorDetail) {
				recovering = false;
				Toast.makeText(ActivityRecoverReplik.this,
						R.string.arr_recoverError,
						Toast.LENGTH_LONG)
						.show();
				ParoleActivity.settings.reload();
			}
		};
		imp.startImport();
	}

	/**
	 * setup ui container.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recover_replik);

		errorView = findViewById(R.id.arr_fehler);
		recoverButton = findViewById(R.id.arr_recover);
		tokenContainer = findViewById(R.id.arr_masterToken);
		tokenSection = findViewById(R.id.arr_token);
		tokenSection.setVisibility(View.GONE);

		// An error-message argument both shows the error view and skips the token lookup below.
		String errorMessage = getCallArgument(String.class);
		if (errorMessage == null) {
			errorView.setVisibility(View.GONE);
		}
		else {
			errorView.setText(errorMessage);
			errorView.setVisibility(View.VISIBLE);
		}
		// setup button
		recoverButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				importFile();
			}
		});
		// token recovery?
		if (errorMessage == null) {
			/**
			 * synchronize, load tokens, manage
			 */
			MasterSync mst = new MasterSync() {
				@Override
				protected boolean onMaster(SyncVault m) {
					RecordStore.StoredRecord tokens[] = ActivityUseReplToken.recoverTokens(m);
					// Returns true in every case; a null or empty token list just leaves the token
					// section hidden.
					if (tokens == null || tokens.length <= 0) {
						return true;
					}
					// yes, display section
					tokenSection.setVisibility(View.VISIBLE);
					for (int n = 0; n < tokens.length; n++) {
						// Each row inflates and adds its own view to tokenContainer in its
						// constructor, so no reference is kept.
						new MasterTokenRow(tokens[n]);
					}
					return true;
				}
			};
			mst.runWithMaster();
		}
	}

	/** single file token */
	private class MasterTokenRow {
		private RecordStore.StoredRecord token;
		/** setup, remember */
		public MasterTokenRow(RecordStore.StoredRecord t) {
			token = t;
			View vw = getLayoutInflater().inflate(
					R.layout.master_token_line,
					tokenContainer, false);
			tokenContainer.addView(vw);
			View btn = vw.findViewById(R.id.mtl_btn);
			TextView file = vw.findViewById(R.id.mtl_file);
			TextView tok = vw.findViewById(R.id.mtl_token);
			// Unlimited tokens show an empty remaining count instead of a number.
			file.setText(token.isUnlimited() ? "" : String.valueOf(token.getRemaining()));
			tok.setText(token.getName());
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					recoverWithToken();
				}
			});
		}
		/** use token for recovery */
		protected void recoverWithToken() {
			UseReplToken urt = new UseReplToken(ActivityRecoverReplik.this) {
				@Override
				protected void onFinished() {
					// done
					String deleteFile = firstToken();
					// The path from firstToken becomes both the reload path and the file that is
					// opened.
					if (deleteFile != null) {
						// input file
						settings.reloadPath = deleteFile;
						openFile(deleteFile, null);
					}
				}
			};
			urt.addTokenText(token.getName());
		}
	}

	@Override
	protected void onResume() {
		// Checked before super.onResume, so an unusable master closes the screen even while
		// resuming.
		if (!isDbUsable()) {
			finish();
		}
		super.onResume();
	}
}
