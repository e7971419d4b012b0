/*
 * Shows details of the vault file that is currently open: its path, display name, size, box id,
 * stored statistics, whether a password is saved, whether it is published, and how it relates to
 * the master file. onCreate binds the views and their listeners. onResume and onContentShown then
 * refresh everything from the shared state on ParoleActivity (settings and currentMaster). Menu
 * entries empty the trash, flush the domain to disk, or recompute statistics in a ReportTask,
 * whose result is shown beside the stored figures. A long press on the box id opens a web page
 * built from the server URL, and the edit box opens the rename/move dialog inherited from
 * ActivityFileSupport.
 */
package com.JalnoVo.Parole.Android.File;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import common.base.ui.ClipboardHelper;
import app.ui.poster.ReportTask;
import util.core.FileNames;
import util.core.FileSizeFormatter;
import util.core.StringUtils;
import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Tools.DialogTask;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Parole.Android.Unlock.PasswordStore;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Setup.SetupConfig;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.VaultItem;
import com.JalnoVo.Video.R;

import java.io.File;
import java.io.IOException;

public class ActivityFileInfo extends ActivityFileSupport {
	
	private TextView punkteView;
	private TextView punkteComputedView;
	private View boxEdit;
	private View boxIdCopy;
	private View savedParoleWarning;
	private TextView boxIdView;
	private TextView fileSizeView;
	private TextView filePathView;
	private TextView fileNameView;
	private View syncedBoxenInfo;
	private Button savedParoleRemoveButton;
	private ImageView masterRelationIcon;
	private TextView masterRelationText;
	private View masterRelationReset;
	private View masterRelation;
	
	/**
	 * Counting runs in doWork and the result is drawn in onAutoDismiss. If there is no master,
	 * counters stays null and showPunkte returns without showing anything.
	 */
	private void computePunkte() {
		new ReportTask(menuHelper, R.string.afi_taskCompute) {
			private SyncVault.Stats counters;
			@Override
			protected void onAutoDismiss() {
				showPunkte(punkteComputedView, counters, true);
				// When the fresh count differs from the stored stats, the stored stats are rotated
				// and their view is redrawn, so the two views can be compared.
				if (counters != null && currentMaster != null && !counters.sameAs(currentMaster.getStats())) {
					currentMaster.getStats().rotate();
					showPunkte(punkteView, currentMaster.getStats(), false);
				}
			}
			@Override
			protected void doWork() {
				if (currentMaster == null) return;
				counters = currentMaster.newStats();
			}
		}.start();
	}
	
	/**
	 * Returns -1 when there is no master, no current path, or any Throwable; updateFileInfo shows
	 * -1 as "?". File.length gives 0 rather than -1 for a missing file, so a missing file shows as
	 * a zero size.
	 */
	private long getFileSize() {
		if (currentMaster == null) return -1;
		String currentFile = ParoleActivity.settings.currentFile;
		if (currentFile == null) return -1;
		try {
			return new File(currentFile).length();
		} catch (Throwable e) {
			return -1;
		}
	}
	
	/**
	 * Reads the static ParoleActivity.currentMaster, so the result follows whatever vault is open
	 * at the time of the call.
	 */
	private boolean isSavedParole() {
		SyncVault m = ParoleActivity.currentMaster;
		if (m == null) return false;
		return PasswordStore.hasPassword(m);
	}
	
	/**
	 * The size text is always written, even without a master; only path, name and box id depend on
	 * currentMaster.
	 */
	private void updateFileInfo() {
		String fmt = getResources().getString(R.string.afi_fileSizeMask);
		String fs;
		long sz = getFileSize();
		if (sz < 0) {
			fs = "?";
		} else {
			fs = FileSizeFormatter.format(sz);
		}
		fileSizeView.setText(String.format(fmt, fs));

		if (currentMaster == null || ParoleActivity.settings.currentFile == null) {
			filePathView.setText("?");
			fileNameView.setText("?");
		} else {
			String cf = ParoleActivity.settings.currentFile;
			filePathView.setText(cf);
			FileItem file = ParoleActivity.settings.getFileRecord();
			
			// The display name falls back to the full path when settings holds no FileItem for the
			// current file.
			fileNameView.setText(file == null ? ParoleActivity.settings.currentFile : file.getName()); 
		}
		// The box id and its copy button are hidden when there is no master or the master has no
		// lists.
		boolean f = currentMaster == null || currentMaster.getLists().size() < 1;
		if (f) {
			boxIdView.setVisibility(View.GONE);
			boxIdCopy.setVisibility(View.GONE);
		} else {
			boxIdView.setText(FileNames.format(ParoleActivity.currentMaster.getId(), true));
			boxIdView.setVisibility(View.VISIBLE);
			boxIdCopy.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A master that is currently open always shows the master icon. Otherwise the registry kind
	 * chooses the view: 0 unknown, 1 not added (the only case that shows the reset button), 2
	 * added. Any other kind, or a null FileItem, leaves the previous icon and text in place.
	 */
	private void updateMasterRelation() {
		if (currentMaster == null) return;
		// The reset button is hidden first, so that only the kind 1 branch makes it visible again.
		masterRelationReset.setVisibility(View.GONE);
		if (ParoleActivity.settings.isCurrentFileOpen()) {
			masterRelationIcon.setImageResource(R.drawable.img_masterrelation_master);
			masterRelationText.setText(R.string.afi_master);
		} else {
			FileItem file = FileRegistry.getInstance(this).findOrCreate(currentMaster);
			if (file == null) return;
			switch (file.getKind()) {
				case 0:
					masterRelationIcon.setImageResource(R.drawable.img_masterrelation_unnown);
					masterRelationText.setText(R.string.afi_masterUnknown);
					break;
				case 1:
					masterRelationIcon.setImageResource(R.drawable.img_masterrelation_noadd);
					masterRelationText.setText(R.string.afi_masterNoAdd);
					masterRelationReset.setVisibility(View.VISIBLE);
					break;
				case 2:
					masterRelationIcon.setImageResource(R.drawable.img_masterrelation_added);
					masterRelationText.setText(R.string.afi_masterFound);
					break;
			}
		}
	}
	
	private void updateSavedParoleViews() {
		boolean show = isSavedParole();
		savedParoleRemoveButton.setVisibility(show ? View.VISIBLE : View.GONE);
		savedParoleWarning.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	private void updateSyncedBoxenInfo() {
		// The info box is visible only while the master reports that its operations are published.
		boolean f = currentMaster != null && currentMaster.operations.isPublished();
		syncedBoxenInfo.setVisibility(f ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * The bin and flush entries are enabled only while a master exists and settings are enabled.
	 * The compute entry also needs appState to be ready, and it is hidden instead of greyed out.
	 */
	private void setupMenu() {
		showMenuItem(R.menu.activity_file_info);
		ParoleActivity.MenuBinder mb = new ParoleActivity.MenuBinder();
		mb.bindFile();
		mb.bindInstantSync();
		menuHelper.addMenuListener(R.id.menuItem_emptyBin, new MenuItemController() {
			@Override
			public boolean isItemEnabled(MenuItem item) {
				return currentMaster != null && ParoleActivity.settings.settingsEnabled;
			}
			@Override
			public boolean onItemSelected(MenuItem item) {
				if (currentMaster == null) return false;
				currentMaster.emptyTrash();
				Toast.makeText(ActivityFileInfo.this, R.string.afi_binEmpty, Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		menuHelper.addMenuListener(R.id.menuItem_flush, new MenuItemController() {
			@Override
			public boolean isItemEnabled(MenuItem item) {
				return currentMaster != null && ParoleActivity.settings.settingsEnabled;
			}
			@Override
			public boolean onItemSelected(MenuItem item) {
				if (currentMaster == null) return false;
				try {
					currentMaster.getDomain().flush();
				} catch (IOException e) {
					// On an IOException the exception text is shown and the file info is not
					// refreshed.
					Toast.makeText(ActivityFileInfo.this, e.toString(), Toast.LENGTH_LONG).show();
					return false;
				}
				Toast.makeText(ActivityFileInfo.this, R.string.afi_flushed, Toast.LENGTH_SHORT).show();
				// The view is refreshed after a successful flush, so the displayed size is read
				// from the file after its data has been written out.
				updateFileInfo();
				return true;
			}
		});
		menuHelper.addMenuListener(R.id.menuItem_computePunkte, new MenuItemController() {
			{
				// An instance initializer of the anonymous controller sets hideWhenDisabled before
				// the controller is registered.
				hideWhenDisabled = true;
			}
			@Override
			public boolean isItemEnabled(MenuItem item) {
				return currentMaster != null && appState.isReady();
			}
			@Override
			public boolean onItemSelected(MenuItem item) {
				computePunkte();
				return true;
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_info);
		setupMenu();
		punkteView = findViewById(R.id.afi_punkte);
		punkteComputedView = findViewById(R.id.afi_punkteComputed);
		fileSizeView = findViewById(R.id.afi_fileSize);
		filePathView = findViewById(R.id.afi_filePath);
		fileNameView = findViewById(R.id.afi_file);
		boxEdit = findViewById(R.id.afi_boxEdit);
		boxIdView = findViewById(R.id.afi_boxId);
		boxIdCopy = findViewById(R.id.afi_boxIdCopy);
		savedParoleRemoveButton = findViewById(R.id.afi_savedParoleRemove);
		savedParoleWarning = findViewById(R.id.afi_savedParoleWarning);
		syncedBoxenInfo = findViewById(R.id.afi_syncedBoxenInfo);
		masterRelationIcon = findViewById(R.id.afi_masterRelationIcon);
		masterRelationText = findViewById(R.id.afi_masterRelationText);
		masterRelationReset = findViewById(R.id.afi_masterRelationReset);
		masterRelation = findViewById(R.id.afi_masterRelation);
		// The computed-statistics view stays hidden until showPunkte fills it after a computation.
		punkteComputedView.setVisibility(View.GONE);
		boxIdCopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ClipboardHelper(ActivityFileInfo.this).copy(boxIdView.getText().toString());
				Toast.makeText(ActivityFileInfo.this, R.string.afi_msg_copiedToClipboard, Toast.LENGTH_SHORT).show();
			}
		});
		boxIdView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The URL comes from the active list's tag, or from the server name when no list
				// is active. Only the exact scheme "http" is accepted, so "https" or a blank value
				// ends here without opening anything.
				if (!appState.isReady()) return false;
				VaultItem list = currentMaster.getActiveList();
				String url = list != null ? list.getTag() : ParoleActivity.getServerName();
				if (StringUtils.isBlank(url)) return false;
				Uri u = Uri.parse(url);
				if (u == null) return false;
				if (!StringUtils.equal("http", u.getScheme())) return false;
				// keep only scheme and host part of the url
				String s = u.getScheme() + "://" + u.getEncodedAuthority() + "/";
				s += "Intern/BaumInfo.ksp?bid=";
				s += FileNames.encode(currentMaster.getId());
				s += "&rid=";
				s += FileNames.encode(currentMaster.getCurrentList().getUuid());
				startExternal(new Intent(Intent.ACTION_VIEW, Uri.parse(s)));
				// Returns false even after opening the page, so the long click is reported as not
				// consumed.
				return false;
			}
		});
		savedParoleRemoveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes null as the password, then re-reads PasswordStore.hasPassword so the
				// button and the warning follow the stored state.
				PasswordStore.storePassword(currentMaster, null);
				updateSavedParoleViews();
			}
		});
		masterRelationReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileItem file = FileRegistry.getInstance(ActivityFileInfo.this).findOrCreate(currentMaster);
				if (file == null) return;
				// Kind 0 is the state that updateMasterRelation shows as unknown, and the redraw
				// hides the reset button again.
				file.setKind((byte) 0);
				updateMasterRelation();
			}
		});
		boxEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final FileItem item = ParoleActivity.settings.getFileRecord();
				// Renaming needs a FileItem record; once the dialog finishes, the name and path
				// views are refreshed.
				if (item == null) return;
				new DialogTask<RenameFileDialog>(menuHelper) {
					@Override
					public void onFinished(RenameFileDialog result) {
						updateFileInfo();
					}
					@Override
					public RenameFileDialog createDialog() {
						return new RenameFileDialog(item);
					}
				}.show();
			}
		});
		if (SetupConfig.instance.debugMode) {
			masterRelation.setVisibility(View.GONE);
		}
	
	}
	
	@Override
	protected boolean needsCompleteSync() {
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// finish() does not stop this method, so the isFinishing check is what keeps the getStats
		// call below from running without a master.
		if (currentMaster == null) finish();
		if (isFinishing()) return;
		updateFileInfo();
		showPunkte(punkteView, currentMaster.getStats(), false);
		updateSyncedBoxenInfo();
		updateSavedParoleViews();
		updateMasterRelation();
		setTitle(R.string.fv_btn_fileInfo);
		new DialogActivity.IconController().setIconResource(R.drawable.btn_replikinfo);
	}
	
	@Override
	protected void onContentShown(boolean openSuccess) {
		super.onContentShown(openSuccess);
		// The views are refreshed again once the content has been shown, using the stored stats
		// rather than computed ones.
		updateFileInfo();
		showPunkte(punkteView, currentMaster.getStats(), false);
		updateSyncedBoxenInfo();
	}
	
	private void showPunkte(TextView view, SyncVault.Stats counters, boolean computed) {
		if (view == null || counters == null) return;
		int id = R.string.afi_punkteMaskDaten;
		// Computed counts always use afi_punkteMask. Stored counts use it only when the
		// showKnotenAnzahl setting is on, and use afi_punkteMaskDaten otherwise.
		if (ParoleSettings.instance.showKnotenAnzahl.getValue() || computed) {
			id = R.string.afi_punkteMask;
		}
		String mask = getResources().getString(id);
		// The mask receives three arguments in this order: node count, value count, and the weight
		// formatted as a file size.
		String t = String.format(mask, counters.getNodes(), counters.getValues(), FileSizeFormatter.format(counters.getWeight()));
		view.setText(t);
		view.setVisibility(View.VISIBLE);
	}

}
