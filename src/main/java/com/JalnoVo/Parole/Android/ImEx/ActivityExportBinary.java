/*
 * Exports the selected node into a new store file named after the node's title. canStart saves the
 * dialog's algorithm, subs and top choices into exportSettings, and runTransfer reads them back to
 * build a task from the node into the new file's root. On success the sync code is copied into the
 * file, the path is recorded as the last export, and onTransferDone shows and registers it; on
 * failure the file is deleted.
 */
package com.JalnoVo.Parole.Android.ImEx;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Toast;

import app.hydrate.BlockFileStore;
import app.hydrate.ObjectDomain;
import app.hydrate.StoreBase;
import util.core.StringUtils;

import com.JalnoVo.Parole.Android.File.FileRegistry;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.ImportResult;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.ParoleMessage;
import com.JalnoVo.Video.R;
import com.JalnoVo.Parole.files.share.AppConfig;

import java.io.File;
import java.io.IOException;

public class ActivityExportBinary extends ActivityTransfer {

	private OptionGroup algorithmGroup;
	private CompoundButton subsCheck;
	private CompoundButton topCheck;

	public ActivityExportBinary() {
		super(false);
	}

	/**
	 * Set only after a successful export; onTransferDone skips the toast and registration while it
	 * is null.
	 */
	private File outputFile;

	@Override
	protected void onTransferDone() {
		if (outputFile == null)
			return;

		Toast.makeText(this, outputFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();

		// Register done
		final FileRegistry registry = FileRegistry.getInstance(this);
		registry.addFile(outputFile);
		registry.saveToPrefsNow();

		this.finish();
	}

	@Override
	protected boolean canStart() {
		if (node == null)
			return false;

		// Reset old file if any
		outputFile = null;

		// Store Parameter
		exportSettings.exportBinAlgorithm.setValue(algorithmGroup.getSelectedIndex());
		exportSettings.binSubs.setValue(subsCheck.isChecked());
		exportSettings.binTop.setValue(topCheck.isChecked());
		return true;
	}

	@Override
	protected void runTransfer() throws IOException {
		if (node == null)
			return;

		// Construct output file name
		final String fileName = node.getTitle();
		// This local shadows the field, so the field stays null until the export has succeeded.
		final File outputFile = exportJob.createFile(fileName, AppConfig.EXTENSION);

		final StoreBase store = BlockFileStore.openFile(outputFile.getAbsolutePath());
		final ObjectDomain entity = new ParoleMessage(store);
		boolean importResult = false;
		try {
			final Knoten root = ParoleMessage.entityFromMessage(entity).getRoot();
			final ImportResult result = createTask(
					exportSettings.exportBinAlgorithm.getValue(),
					node,
					root);

			// With no task for the chosen algorithm, importResult stays false and the finally
			// block deletes the empty file.
			if (result == null)
				return;

			// The export counts as successful only when run returns a non-null value.
			importResult = result.run(
					exportSettings.binSubs.getValue(),
					exportSettings.binTop.getValue()) != null;

			if (importResult && !ParoleActivity.settings.isCodeDisabled()) {
				final ParoleActivity.MasterSync upstream = new ParoleActivity.MasterSync();
				// The sync code is the open file's password kept in the master; the copy gets it too.
				final String syncCode = upstream.getCurrentPassword();
				// An empty code is not stored, so the copy gets no password.
				if (!StringUtils.isEmpty(syncCode))
					upstream.storePassword(ParoleMessage.entityFromMessage(entity), syncCode);
			}
		}
		finally {
			entity.unloadAll();

			// Remove the file of an export that did not succeed
			if (!importResult)
				outputFile.delete();
		}

		if (!importResult)
			return;

		this.outputFile = outputFile;
		ParoleActivity.settings.lastExportPath = outputFile.getAbsolutePath();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (node == null)
			// Node not found
			return;

		setContentView(R.layout.activity_export_binary);

		// The order of these options fixes the index stored in exportBinAlgorithm: 0 for the first
		// id, up to 3 for the last.
		algorithmGroup = new OptionGroup(R.id.atb_groupAlgorithmus, R.id.atb_algorithmusAdd, R.id.atb_algorithmusTemplate, R.id.atb_algorithmusUntyped, R.id.atb_algorithmusWithLinks);

		subsCheck = (CompoundButton) findViewById(R.id.atb_subs);
		topCheck = (CompoundButton) findViewById(R.id.atb_top);

		// Restores the last saved choices into the freshly created views.
		algorithmGroup.setSelectedIndex(exportSettings.exportBinAlgorithm.getValue());
		subsCheck.setChecked(exportSettings.binSubs.getValue());
		topCheck.setChecked(exportSettings.binTop.getValue());
	}

	@Override
	protected int getDialogTitle() {
		return R.string.aeb_dialogTitle;
	}


}
