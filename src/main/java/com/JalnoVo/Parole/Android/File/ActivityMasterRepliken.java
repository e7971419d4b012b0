/*
 * Lets the user decide, per replication target, whether to load it now, ignore it or defer it,
 * then carries out the choice. onCreate builds one ReplikRow per target from the call argument,
 * plus a shared "all" row when there are two or more targets. Row listeners keep the three boxes
 * of a row mutually exclusive; the "all" row pushes its choice to every row and is cleared again
 * when a single row changes. startReplication removes the tokens of ignored targets, fetches the
 * load targets through UseReplToken, and commits the master's track view and closes only once
 * every non-deferred row is handled.
 */
package com.JalnoVo.Parole.Android.File;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Replication;
import com.JalnoVo.Video.R;

import java.util.ArrayList;
import java.util.HashMap;

import util.core.StringUtils;

public class ActivityMasterRepliken extends ParoleActivity {

	private class GlobalChoiceListener implements CompoundButton.OnCheckedChangeListener {

		public int position;

		public GlobalChoiceListener(int position) {
			super();
			this.position = position;
		}

		@Override
		public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
			// Unchecking never propagates; only the newly checked box defines the choice.
			if (!isChecked) {
				return;
			}
			allRow.selectChoice(position);
			// The flag stops the row listeners fired by the loop from clearing the "all" row that
			// is being applied.
			updating = true;
			for (ReplikRow other : rows) {
				other.selectChoice(position);
			}
			updating = false;
		};

	}

	private class ReplikRow {

		/**
		 * Cache of the last value computed by currentChoice.
		 */
		private int state;
		private Replication.Target item;
		private TextView nameView;
		private CompoundButton ignoreBox;
		private CompoundButton loadBox;
		private CompoundButton laterBox;

		public ReplikRow(ViewGroup parent) {
			super();
			nameView = parent.findViewById(R.id.mrl_name);
			laterBox = parent.findViewById(R.id.mrl_later);
			loadBox = parent.findViewById(R.id.mrl_load);
			ignoreBox = parent.findViewById(R.id.mrl_ignore);
		}

		/**
		 * Entfernt das Token des Replik-Zieles, denn die Replik wird manuell vorgenommen
		 */
		public void removeToken() {
			if (item == null) {
				return;
			}
			new ParoleActivity.MasterSync() {
				@Override
				protected boolean onMaster(SyncVault vault) {
					// Removal only goes into a fresh track view; it takes effect when
					// commitTrackView commits.
					vault.newTrackView().remove(item.getKey());
					return true;
				}				
			}.runWithMaster();
		}
		
		/**
		 * @return 2 for ignore, 1 for load, 0 for later
		 */
		public int currentChoice() {
			// Ignore wins over load, load over later; a row with no box checked counts as later
			// (0) and is left untouched.
			if (ignoreBox.isChecked()) {
				state = 2;
			}
			else if (loadBox.isChecked()) {
				state = 1;
			}
			else {
				state = 0;
			}
			return state;
		}

		public void bindAllListeners() {
			nameView.setText(R.string.mrl_labelAll);
			laterBox.setOnCheckedChangeListener(new GlobalChoiceListener(0));
			loadBox.setOnCheckedChangeListener(new GlobalChoiceListener(1));
			ignoreBox.setOnCheckedChangeListener(new GlobalChoiceListener(2));			
		}

		public void bind(Replication.Target item) {
			this.item = item;
			nameView.setText(this.item.getDisplayName());
			laterBox.setOnCheckedChangeListener(new RowChoiceListener(0));
			loadBox.setOnCheckedChangeListener(new RowChoiceListener(1));
			ignoreBox.setOnCheckedChangeListener(new RowChoiceListener(2));			
		}

		void clearChoices() {
			laterBox.setChecked(false);
			loadBox.setChecked(false);
			ignoreBox.setChecked(false);	
		}
		
		/**
		 * 0 checks later, 1 load, 2 ignore; any other value leaves all three boxes unchecked.
		 */
		void selectChoice(int position) {
			// clear all
			clearChoices();
			// and set the new one
			if (position == 2) {
				loadBox.setChecked(false);
				laterBox.setChecked(false);
				ignoreBox.setChecked(true);
			}
			else if (position == 1) {
				ignoreBox.setChecked(false);
				laterBox.setChecked(false);
				loadBox.setChecked(true);
			}
			else if (position == 0) {
				ignoreBox.setChecked(false);
				loadBox.setChecked(false);
				laterBox.setChecked(true);
			} 
			else {
				clearChoices();
			}
		}
		
		private class RowChoiceListener implements CompoundButton.OnCheckedChangeListener {

			public int position;
	
			public RowChoiceListener(int position) {
				super();
				this.position = position;
			}
	
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				if (!isChecked) {
					return;
				}
				selectChoice(position);
				// A manual change in a single row means the rows no longer share one choice, so
				// the "all" row is cleared; allRow is null when only one target exists.
				if (!updating && allRow != null) {
					allRow.clearChoices();
				}
			}

		}

	}

	/**
	 * The button that starts the replicator phase
	 */
	private Button doButton;
	
	/**
	 * The info about available replicator inputs
	 */
	private TextView infoText;
	
	/**
	 * The directory selector
	 */
	private DirectoryPicker dirSpinnerAdapter;
	
	/**
	 * The container of the replicator list element
	 */
	private ViewGroup repliksContainer;
	
	/**
	 * The prototype of the replicator line
	 */
	private ViewGroup lineContainer;
	
	/**
	 * A special row, that defines default handling for all rows present
	 */
	private ReplikRow allRow;
	
	/**
	 * Set to true, while update process is running
	 */
	private boolean updating;
	
	/**
	 * The set of rows, that handle replicator inputs
	 */
	private ArrayList<ReplikRow> rows;

	/**
	 * The replication targets to handle
	 */
	private Replication.Target[] replikItems = null;
	
	/**
	 * Commits the track view of the current master
	 */
	private void commitTrackView() {
		if (currentMaster == null) {
			return;
		}
		new ParoleActivity.MasterSync() {
			@Override
			protected boolean onMaster(SyncVault vault) {
				vault.newTrackView().commit();
				return true;
			}				
		}.runWithMaster();
	}	
	
	/**
	 * Doing the work.
	 */
	protected void startReplication() {
		if (currentMaster == null) {
			finish();
			return;
		}
		// Counts rows that need no loading: ignored rows and load rows without a usable location;
		// their tokens are removed right away.
		int noped = 0;
		final HashMap<String, ReplikRow> map = new HashMap<>();
		ArrayList<String> list = new ArrayList<>();
		for (ReplikRow r : rows) {
			final int ahh = r.currentChoice();
			if (ahh == 0) {
				continue;
			}
			if (ahh != 2) {
				String name = r.item.getLocation();
				if (name != null) {
					name = name.trim();
				}
				// A load row whose trimmed location is null or empty falls through and is treated
				// like an ignored row.
				if (!StringUtils.isEmpty(name)) {
					map.put(name, r);
					list.add(name);
					continue;
				}
			}
			noped++;
			r.removeToken();
		}
		// Example: two rows, both ignored, gives noped 2 of 2, so the removals are committed and
		// the screen closes without loading.
		if (noped >= rows.size()) {
			commitTrackView();
			finish();
			return;
		}
		// Reached when some rows are deferred and none load; the screen closes without committing,
		// so the removals stay uncommitted.
		if (list.size() < 1) {
			finish();
			return;
		}
		// deal with loaders only
		final int remaining = list.size();
		new UseReplToken(this, dirSpinnerAdapter.getSelectedPath()) {
			private int added = 0;
			@Override
			protected void onTokenAdded(String name) {
				added++;
				ReplikRow row = map.get(name);
				if (row != null) {
					row.removeToken();
				}					
			}
			@Override
			protected void onFinished() {
				// The first fetched token becomes the reload path; commit and close happen only if
				// each requested name came back through onTokenAdded, otherwise the screen stays
				// open.
				settings.reloadPath = this.firstToken();
				if (added >= remaining) {
					commitTrackView();
					ActivityMasterRepliken.this.finish();
				}
			}
		}.fetchTokens(list, null);
	}
	
	@Override
	protected void onCreate(final Bundle state) {
		super.onCreate(state);
		
		setContentView(R.layout.activity_master_repliken);
		doButton = findViewById(R.id.amr_btnDo);
		infoText = findViewById(R.id.amr_info);
		dirSpinnerAdapter = new DirectoryPicker((Spinner)findViewById(R.id.amr_dir));
		doButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startReplication();
			}
		});
		
		repliksContainer = findViewById(R.id.amr_repliken);
		lineContainer = findViewById(R.id.mrl_zeile);
		// The call argument is the array of targets; its length is shown in the info text.
		replikItems = (Replication.Target[]) super.getCallArgument();
		String tmp = getResources().getString(R.string.amr_info);
		infoText.setText( String.format(tmp, replikItems.length) ); 
		
		// Zeilen zusammenbauen
		rows = new ArrayList<>();
		
		ReplikRow zeile = new ReplikRow(lineContainer);
		// With a single target the prototype line becomes that target's row and no "all" row
		// exists.
		if (replikItems.length < 2) {
			rows.add(zeile);
			zeile.bind(replikItems[0]);
		}
		else {
			// With several targets the prototype line turns into the "all" row and each target
			// gets its own inflated line appended to the container.
			zeile.bindAllListeners();
			allRow = zeile;
			LayoutInflater inflater = getLayoutInflater();
			for (int i = 0; i < replikItems.length; i++) {
				ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.master_replik_line, repliksContainer, false);
				repliksContainer.addView(parent);
				zeile = new ReplikRow(parent);
				zeile.bind(replikItems[i]);
				rows.add(zeile);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Closes the screen when it was started without targets.
		if (replikItems == null || replikItems.length < 1) {
			finish();
		}
	}

}
