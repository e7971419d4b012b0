/*
 * Setup path for an existing file. One button starts registered request 1217 and the other opens
 * the file selector as request 1211. onActivityResult turns either answer into a path for
 * openSelectedFile, which marks setup complete, stores the path and opens the file.
 */
package com.JalnoVo.Parole.Android.Setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.JalnoVo.Parole.Android.File.ActivityFileSelect;
import com.JalnoVo.Parole.Android.File.Directory;
import com.JalnoVo.Parole.Android.File.FileRegistry;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.chooser.file.request.ActivityResultData;
import com.JalnoVo.Video.R;
import util.core.StringUtils;

public class ActivitySetup2b
	extends ActivitySetup
{

	@Override
	protected boolean isDialogAllowed() {
		return false;
		}
	@Override
	protected boolean usesB38Lock() {
		return false;
		}
	@Override
	protected boolean needsCompleteSync() {
		return false;
		}

	@Override
	protected void updateTitle() {
		setTitle(R.string.ksu_title2b);
	}

	/**
	 * Fetched in onCreate; every path returned by the selector is added to it.
	 */
	private FileRegistry fileStore;

	private void openSelectedFile(String selectedFile) {

		// An empty or null path is ignored, so setup is not marked complete.
		if (StringUtils.isEmpty(selectedFile)) {
			return;
			}

		markSetupCompleted();
		// the chosen file is the app's file from now on, as a file made in 2a
		ParoleSettings.instance.file.setValue(selectedFile);
		openFile(selectedFile, null);
		}

	@Override
	protected void onActivityResult(int request, int result, Intent data)
	{

		switch (request) {
			case 1211: {
				// A cancelled, invalid or empty selection breaks out to the superclass call at the
				// end of the method.
				if (result != RESULT_OK) {
					break;
					}

	        	ActivityFileSelect.SelectionResult selection = new ActivityFileSelect.SelectionResult();
	        	selection.readFrom(data);

				if (!selection.valid) {
					break;
					}
				String[] selectedList = selection.selected.get();
				if (selectedList == null || selectedList.length < 1) {
					break;
					}
				// All selected paths are registered but only the first is opened, so ["a", "b"]
				// registers both and opens "a".
				for (int i = 0; i < selectedList.length; i++) {
					fileStore.addPath(true, selectedList[i]);
					}

				openSelectedFile(selectedList[0]);
				super.onActivityResult(request, result, data);
				return;
				}

			case 1217: {

				// Request 1217 accepts RESULT_OK or result code 2. A null path ends handling
				// without the superclass call.
				if (result != RESULT_OK && result != 2) {
					break;
					}

				ActivityResultData resultData = new ActivityResultData();
				resultData.readFrom(data);
	            String path = resultData.path.get();
				if (path == null) {
					return;
					}

				openSelectedFile(path);
				return;
				}
			}
		super.onActivityResult(request, result, data);
		}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setup_new_2b);

		fileStore = FileRegistry.getInstance(this);

		View btn2_b = findViewById(R.id.ksu_get);
		View btn2_c = findViewById(R.id.ksu_pick);

		btn2_b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startRegistered(1217, null);
				}
			});

		btn2_c.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ActivityFileSelect.FileSelectArgs args = new ActivityFileSelect.FileSelectArgs();
				Directory.scanDirectories(ActivitySetup2b.this);
				// The selector starts in the external directory, or in the internal one when there
				// is none. It uses "/" as root, filter 1 and single selection.
				Directory dir = Directory.getExternal();
				if (dir == null) {
					dir = Directory.getInternal();
					}
				if (dir != null) {
					args.startPath.set(dir.path);
					}
				args.rootPath.set("/");
				args.filterNr.set(1);
				args.multiSelect.set(false);

				startRegistered(1211, args);
				}
			});

		}

	@Override
	protected void onResume() {

		super.onResume();
		if (isFinishing()) {
			return;
			}
		}

	}
