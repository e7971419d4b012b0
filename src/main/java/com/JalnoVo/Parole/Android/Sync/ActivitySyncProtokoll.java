/*
 * Shows the sync history as a resizable lazy list. onCreate loads the file registry and the sync
 * history, flushes the history, reads the plural time-unit strings, and connects an adapter to the
 * history; onResume then hands that adapter to the list. Each row looks up the entry's path in the
 * file registry and shows the name, folder, error, start time and duration. Tapping a name marks
 * that path for loading and defers turning off the showSyncLog setting. The menu's clear item
 * empties the history, saves it and notifies the settings.
 */
package com.JalnoVo.Parole.Android.Sync;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Android.Widget.LazyListAdapter;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Android.Widget.LazySelectable;
import com.JalnoVo.Android.Widget.SelfScrollableContainer;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Video.R;

public class ActivitySyncProtokoll extends ParoleActivity {
	private com.JalnoVo.Parole.Android.File.FileRegistry fileStore;
	private SyncHistory syncLog;

	private String[] timeUnits;

	private LazyListView listView;
	private SyncEntryAdapter adapter;

	private class SyncEntryAdapter extends LazyListAdapter<SyncEntry,SyncEntryView> {
		@Override
		protected SyncEntry getItem(SyncEntryView view) {
			// Returns the entry last passed to bindEntry, or null if the view was never bound.
			return view.registerWithParents();
		}
		@Override
		protected int getLayoutId(SyncEntry item) {
			return 0;
		}
		@Override
		protected void bind(SyncEntryView view,SyncEntry item) {
			view.bindEntry(item);
		}
		@Override
		protected SyncEntryView createView(SyncEntry item) {
			return new SyncEntryView();
		}
	}
	
	private class SyncEntryView extends SelfScrollableContainer implements LazySelectable {
		private View rootView;
		private AutoSizeText nameText;
		private AutoSizeText dirText;
		private AutoSizeText errorText;
		private AutoSizeText timeText;

		private com.JalnoVo.Android.Tools.RelativeTimeFormatter timeFormatter;
		private SyncEntry entry;
		
		public SyncEntryView() {
			super(ActivitySyncProtokoll.this);
			
			// Inflated without attaching, then added by hand, so the findViewById calls below
			// search this container's own children.
			rootView=getLayoutInflater().inflate(R.layout.sync_eintrag_line,this,false);
			addView(rootView);
			
			nameText=(AutoSizeText)findViewById(R.id.sel_name);
			dirText=(AutoSizeText)findViewById(R.id.sel_dir);
			errorText=(AutoSizeText)findViewById(R.id.sel_error);
			timeText=(AutoSizeText)findViewById(R.id.sel_zeit);
			
			/* Refresh the time text whenever the formatter updates. */
			timeFormatter=new com.JalnoVo.Android.Tools.RelativeTimeFormatter(timeText,25) {
				@Override
				protected void onUpdate() {
					updateTimeText();
				}
			};
			
			nameText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View ref) {
					// Taps on a row that is not bound to an entry are ignored.
					if (entry==null)
						return;
					ActivitySyncProtokoll.this.openEntry(entry.getName());
				}
			});
		}
		
		private void refreshText() {
			if (entry==null)
				return;
			String name=entry.getName();
			if (name==null)
				return;
			com.JalnoVo.Parole.Android.File.FileItem file=fileStore.findByPath(name);
			// A path with no matching registry item is shown raw, and the folder line is cleared
			// so text from a recycled row does not remain.
			if (file==null) {
				nameText.setText(name);
				dirText.setText(null);
			}
			else {
				nameText.setText(file.getName());
				dirText.setText(file.getInfoTitle());
			}
			
			if (entry.getError()==null) {
				// GONE rather than INVISIBLE, so a row without an error takes up no space for it.
				errorText.setVisibility(View.GONE);
			}
			else {
				errorText.setVisibility(View.VISIBLE);
				errorText.setText(entry.getError());
			}

			updateTimeText();
		}

		public SyncEntry registerWithParents() {
			return entry;
		}
		
		protected void updateTimeText() {
			if (entry==null)
				return;
			String text=timeFormatter.format(entry.getStarted());
			/* Append the duration */
			long sec=entry.getDuration()/1000;
			if (sec<2)
				text+=" ["+"<2"+timeUnits[0]+"]";
			else if (sec<120)
				text+=" ["+sec+" "+timeUnits[0]+"]";
			else if (sec<7200)
				text+=" ["+(sec/60)+" "+timeUnits[1]+"]";
			timeText.setText(text);
		}
		
		@Override
		public void setLazySelected(boolean flag) {
			super.setLazySelected(flag);
			// Selection is passed to the root and to both name texts so they show the selected
			// state.
			rootView.setSelected(flag);
			nameText.setSelected(flag);
			dirText.setSelected(flag);
		}
		
		public void bindEntry(SyncEntry value) {
			entry=value;
			refreshText();
		}
		
		/** Refreshes the texts when the view is shown */
		@Override
		public void refresh(boolean visible) {
			// Texts are only rebuilt when the view becomes visible, so off-screen rows do no work.
			if (visible)
				refreshText();
		}
	}
	
	@Override
	protected boolean isDialogAllowed() {
		return false;
	}

	@Override
	protected boolean usesB38Lock() {
		return false;
	}

	/**
	 * Sets up the options menu; the clear item stays enabled only while the log has entries.
	 */
	private void setupMenu() {
		super.showMenuItem(R.menu.activity_sync_protokoll);
		MenuBinder binder=new MenuBinder();
		binder.bindHelp();
		menuHelper.addMenuListener(R.id.menuItem_protokollClear, new MenuItemController() {
			@Override
			public boolean isItemEnabled(MenuItem item) {
				// Clear stays disabled while the history is empty.
				return syncLog.size()>0;
			}
			@Override
			public boolean onItemSelected(MenuItem item) {
				syncLog.clear();
				// The cleared history is saved before listeners are notified, so they see the
				// stored empty state.
				syncLog.persist();
				settings.notifyChanged();
				return true;
			}
		});
	}

	private boolean openEntry(String path) {
		if (path==null)
			return false;
		// A null path returns false before any settings change.
		settings.setLoadState(path,null,0,false,true);
		
		new DeferredAction() {
			@Override
			protected void execute(Navigator nav) {
				ParoleSettings.instance.showSyncLog.setValue(false);
			}
		};
		return true;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_sync_protokoll);

		fileStore=com.JalnoVo.Parole.Android.File.FileRegistry.getInstance(this);
		syncLog=SyncHistory.getInstance(this);
		syncLog.flush();

		// Index 0 holds the seconds label and index 1 the minutes label, as used in
		// updateTimeText.
		timeUnits=getResources().getStringArray(R.array.zeitPlural);
		
		listView=(LazyListView)findViewById(R.id.asp_list);
		listView.setItemSize(ParoleSettings.instance.zeileSizeSync.getValue());
		// Row size can be scaled between 20 and 200, and each change is saved back into the same
		// setting that was read above.
		listView.setUnitResizer(listView.new ScalingUnitResizer(20.0F,200.0F,true) {
			@Override
			public void onItemSizeChanged(int value) {
				ParoleSettings.instance.zeileSizeSync.setValue(value);
			}
		});
		
		adapter=new SyncEntryAdapter();
		adapter.setSource(syncLog);
		
		setupMenu();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Setting the adapter in onResume rebuilds the list each time the activity returns to the
		// foreground.
		listView.setItems(adapter);
	}
}
