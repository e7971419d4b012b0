/*
 * Lists the replicas (VaultItem entries) of the current SyncVault in a lazily bound list and lets
 * the user edit two names: the alias of the vault's current list and the name of the replica
 * picked in the list. onCreate wires the list view, adapter, selector and text fields, then
 * loadRepliks fills the shared replikItems source, which onContentShown refills when content is
 * shown without cancel. Each row is a ReplikItemView bound through ReplikAdapter; tapping a row's
 * name goes through the selector into selectReplik, which loads the nick name field. The
 * suppressTextEvents flag is raised around programmatic setText calls so the text watchers do not
 * write those values back into the vault.
 */
package com.JalnoVo.Parole.Android.File;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.data.ArrayShadowList;
import app.hydrate.Timestamp;
import app.hydrate.WrappedList;

import com.JalnoVo.Android.Tools.ContextMenuHelper;
import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Android.Tools.DialogTask;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Tools.RelativeTimeFormatter;
import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Android.Widget.LazyListAdapter;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Android.Widget.LazySelectable;
import com.JalnoVo.Android.Widget.SelfScrollableContainer;
import com.JalnoVo.Parole.Android.ActivityClassic;
import com.JalnoVo.Parole.Android.IconCache;
import com.JalnoVo.Parole.Android.PickTask;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.VaultItem;
import com.JalnoVo.Video.R;

public class ActivityReplikList extends ParoleActivity {
	private EditText localNameField;
	private View nickNameLabel;
	private EditText nickNameField;
	/**
	 * True only while the code itself fills localNameField or nickNameField; both text watchers
	 * return early while it is set.
	 */
	private boolean suppressTextEvents;
	
	/**
	 * Read once in onCreate from the app state; when true, row titles append the replica's tag in
	 * parentheses.
	 */
	private boolean showNickNames;
	
	private LazyListView.Selector replikSelector;
	
	/**
	 * Replica whose name the nick name field edits; null when nothing is selected, which keeps the
	 * field disabled.
	 */
	private VaultItem selectedReplik;

	/**
	 * Backing list handed to the adapter in onCreate; loadRepliks clears and refills it in place,
	 * so the adapter keeps the same source object.
	 */
	private ArrayShadowList<VaultItem> replikItems = new ArrayShadowList<>();
	private LazyListView listView;

	/**
	 * Package-visible so ReplikUnitResizer can read its base item size when persisting it.
	 */
	LazyListView.ScalingUnitResizer unitResizer;
	
	/**
	 * Row views hold their own replica, so getItem reads it back from the view; the layout id is 0
	 * because createView builds the view itself.
	 */
	private class ReplikAdapter extends LazyListAdapter<VaultItem, ReplikItemView> {
		@Override
		protected int getLayoutId(VaultItem task) {
			return 0;
		}
		@Override
		protected ReplikItemView createView(VaultItem replik) {
			return new ReplikItemView();
		}
		@Override
		protected void bind(ReplikItemView view, VaultItem replik) {
			view.bindReplik(replik);
		}
		@Override
		protected VaultItem getItem(ReplikItemView view) {
			return view.registerWithParents();
		}
	}
	
	/**
	 * Shows the menu resource for this screen and binds its file and help entries.
	 */
	private void setupMenu() {
		super.showMenuItem(R.menu.activity_replik_list);
		MenuBinder menuBinder = new MenuBinder();
		menuBinder.bindFile();
		menuBinder.bindHelp();
	}
	
	/**
	 * Read-only details for one replica: display name, name, and the time since its last sync, or
	 * the never-synced string when that timestamp is null or zero.
	 */
	private class ReplikDetailsDialog extends Dialog {
		private VaultItem replik;
		private TextView syncedView;
		private RelativeTimeFormatter syncedUpdater;
		
		public ReplikDetailsDialog(VaultItem replik) {
			super(menuHelper.getThemedContext());
			if (replik == null) {
				dismiss();
				return;
			}
			this.replik = replik;
			setContentView(R.layout.replik_details);
			setTitle(R.string.arl_details_header);
			
			TextView nameView = findViewById(R.id.rdd_name);
			nameView.setText(this.replik.getDisplayName());
			nameView = findViewById(R.id.rdd_nickName);
			nameView.setText(this.replik.getName());
			
			syncedView = findViewById(R.id.rdd_synced);
			Timestamp u = this.replik.getLastSync();
			if (Timestamp.isNullOrZero(u))
				syncedView.setText(R.string.arl_synced_never);
			else {
				// The formatter recomputes the relative text on each update from the captured
				// timestamp, so the label keeps aging while the dialog is open.
				syncedUpdater = new RelativeTimeFormatter(syncedView, 25) {
					@Override
					protected void onUpdate() {
						syncedView.setText(syncedUpdater.format(u.getMillis()));
					}
				};
				syncedUpdater.refresh();
			}
		}
	}
	
	/**
	 * One list row: name with optional tag, time since last sync, an icon for the linked parent
	 * task and a status icon chosen from the replica's state. The row inflates its content once
	 * and is rebound to other replicas through bindReplik.
	 */
	private class ReplikItemView extends SelfScrollableContainer implements LazySelectable {
		/**
		 * Example: display name "Phone" with tag "A" gives "Phone (A)" when showNickNames is set,
		 * and just "Phone" when it is not or the tag is null.
		 */
		private String buildTitle() {
			if (replik == null)
				return "<null>";
			String s = replik.getDisplayName();
			if (showNickNames) {
				String tag = replik.getTag();
				if (tag != null)
					s += " (" + tag + ")";
			}
			return s;
		}
		private View contentView;
		private AutoSizeText nameView;
		private AutoSizeText syncedView;
		private VaultItem replik;
		private ImageFitView iconView;
		private ImageFitView statusView;
		private RelativeTimeFormatter syncUpdater;
		public ReplikItemView() {
			super(ActivityReplikList.this);
			contentView = getLayoutInflater().inflate(R.layout.sync_dlg_replik, this, false);
			addView(contentView);
			nameView = (AutoSizeText) findViewById(R.id.sd_replik_name);
			syncedView = (AutoSizeText) findViewById(R.id.sd_replik_synced);
			iconView = (ImageFitView) findViewById(R.id.sd_replik_icon);
			statusView = (ImageFitView) findViewById(R.id.sd_replik_status);
			// The context menu handlers read the replik field when they run, so they follow
			// whatever replica the row is bound to at that moment.
			setupContextMenu();
			nameView.setOnClickListener(new View.OnClickListener()  {
				@Override
				public void onClick(View view) {
					// Routes the pick through the list selector, whose canSelect forwards it to
					// selectReplik.
					replikSelector.setValue(replik);
				}
			});
			// Unlike the dialog, this formatter reads replik on each update, so after a rebind it
			// shows the new replica's sync time; a never-synced replica gets an empty label.
			syncUpdater = new RelativeTimeFormatter(nameView, 25) {
				@Override
				protected void onUpdate() {
					if (replik == null)
						return;
					Timestamp t = replik.getLastSync();
					if (Timestamp.isNullOrZero(t))
						syncedView.setText("");
					else {
						String text = syncUpdater.format(t.getMillis());
						syncedView.setText(text);
					}
				}
			};
			// Makes the inflated content fill the row's height.
			ViewGroup.LayoutParams lp = contentView.getLayoutParams();
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			iconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startTaskLink();
				}
			});
		}
		
		/**
		 * Opens ActivityClassic to pick a parent task, starting from the current parent. Only a
		 * confirmed pick is written back with setParent, after which the row redraws. Returns
		 * false when no replica is bound, and the info menu item passes that result on.
		 */
		private boolean startTaskLink() {
			if (replik == null)
				return false;
			startCall(ActivityClassic.class, new PickTask() {
				{
					item = replik.getParent();
				}
				@Override
				protected void onInit(boolean confirmed) {
					if (! confirmed)
						return;
					
					replik.setParent(item);
					refreshViews();
				}
				@Override
				public String describe() {
					return getResources().getString(R.string.arl_task_link);
				}
			});
			
			return true;
		}
		
		/**
		 * The checks are ordered: root and named replicas both get the local icon before untagged,
		 * draft or state are looked at; states 1 and 2 have their own icons and any other state
		 * falls through to the remote icon. Returns 0 when no replica is bound.
		 */
		private int iconForState()  {
			if (replik == null)
				return 0;
			if (replik.isRoot())
				return R.drawable.img_replarten_local;
			if (replik.isNamed())
				return R.drawable.img_replarten_local;
			if (replik.isUntagged())
				return R.drawable.img_replarten_server;
			if (replik.isDraft())
				return R.drawable.img_replarten_preaktiv;
			byte state = replik.getState();
			if (state == 1)
				return R.drawable.img_replarten_inaktiv;
			else
			if (state == 2)
				return R.drawable.img_replarten_deaktiv;
			return R.drawable.img_replarten_remote;
		}
		private void refreshViews() {
			nameView.setText(buildTitle());
			updateIconVisibility();
			updateStatusIcon();
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Keeps the offered width only as an upper bound (AT_MOST), so the content may measure
			// narrower than the parent offers.
			int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
			widthSize = View.MeasureSpec.makeMeasureSpec(widthSize, View.MeasureSpec.AT_MOST);
			super.onMeasure(widthSize, heightMeasureSpec);
		}
		
		/**
		 * Called by the adapter on each bind; a null replica clears the sync label instead of
		 * refreshing the formatter.
		 */
		void bindReplik(VaultItem replik) {
			this.replik = replik;
			refreshViews();

			if (this.replik != null)
				syncUpdater.refresh();
			else
				syncedView.setText("");
		}
		
		@Override
		public void refresh(boolean changed) {
			// Only a change reported by the list triggers a redraw; the sync label is left to its
			// formatter.
			if (changed)
				refreshViews();
		}
		
		@Override
		public void setLazySelected(boolean selected) {
			// The selected state is pushed to the content and name views too, so their own
			// selected appearance follows the row.
			super.setLazySelected(selected);
			contentView.setSelected(selected);
			nameView.setSelected(selected);
		}
		VaultItem registerWithParents() {
			return replik;
		}

		/**
		 * The parent task's icon is shown only when IconCache can bind one; otherwise the view is
		 * set to GONE and takes no space.
		 */
		private void updateIconVisibility() {
			if (replik == null)
				return;
			Knoten task = replik.getParent();
			iconView.setVisibility((IconCache.bind(task, iconView)) ? View.VISIBLE
					                : View.GONE);
		}

		private void updateStatusIcon() {
			int resource = iconForState();
			// A 0 result leaves the status view with whatever image it already had.
			if (resource != 0)
				statusView.setImageResource(resource);
		}
		/**
		 * Registers a context menu on the name view; canShow stores the bound replica as the menu
		 * data and refuses to show for an unbound row.
		 */
		private void setupContextMenu() {
			ContextMenuHelper contextMenu = new ContextMenuHelper(nameView, R.menu.replik_zeile) {
				@Override
				protected boolean canShow(DialogManager.MenuContext ctx) {
					ctx.data = replik;
					return (ctx.data != null);
				}
			};
			menuHelper.registerContextMenu(contextMenu);
			contextMenu.addListener(R.id.menuItemReplik_sperren, new MenuItemController() {
				{ hideWhenDisabled = true; }
				@Override
				public boolean isItemEnabled(MenuItem item) {
					if (replik == null)
						return false;
					if (replik.isSealed())
						return false;
					if (replik.getState() == 2)
						item.setTitle(R.string.arl_menuItemReplikEntsperren);
					else
						item.setTitle(R.string.arl_menuItemReplikSperren);
					return true;
				}
				@Override
				public boolean onItemSelected(MenuItem item) {
					if (replik == null)
						return false;
					if (replik.isSealed())
						return false;
					// Same rule as the title: state 2 is demoted, any other state promoted, then
					// the row redraws to pick up the new status icon.
					if (replik.getState() == 2)
						replik.demote();
					else
						replik.promote();
					refreshViews();
					return true;
				}
			});

			contextMenu.addListener(R.id.menuItemReplik_info, new MenuItemController() {
				@Override
				public boolean isItemEnabled(MenuItem item) {
					return (replik != null);
				}
				@Override
				public boolean onItemSelected(MenuItem item) {
					// The info entry reuses the parent-task pick of the icon tap.
					return startTaskLink();
				}
			});
			contextMenu.addListener(R.id.menuItemReplik_details, new MenuItemController() {
				@Override
				public boolean isItemEnabled(MenuItem item) {
					return (replik != null);
				}
				@Override
				public boolean onItemSelected(MenuItem item) {
					if (replik == null)
						return false;
					// The dialog is built through the menu helper's DialogTask with the replica
					// the row holds when the entry is picked.
					new DialogTask<ReplikDetailsDialog>(menuHelper) {
						@Override
						public ReplikDetailsDialog createDialog() {
							return ActivityReplikList.this.new ReplikDetailsDialog(replik);
						}
						@Override
						public void onCreated(ReplikDetailsDialog dialog) {
						}
					}.show();
					return true;
				}
			});
		}
	}
	
	/**
	 * canSelect hands the item, cast to VaultItem, to selectReplik and returns true, so every pick
	 * is accepted.
	 */
	private class ReplikSelector extends LazyListView.Selector {
		ReplikSelector(LazyListView listView) {
			listView.super();
		}
		@Override
		public boolean canSelect(Object item) {
			selectReplik((VaultItem) item);
			return true;
		}
	}
	
	/**
	 * With no master, or a master whose lists are null, the source is left empty.
	 */
	private void loadRepliks() {
		replikItems.clear();
		SyncVault master = currentMaster;
		WrappedList<VaultItem> replariten = (master == null) ? null : master.getLists();
		if (replariten != null) {
			for (VaultItem ra : replariten) {
				replikItems.add(ra);
			}
		}
	}
	
	/**
	 * Puts the alias of the master's current list in the local name field, or an empty string when
	 * there is no current list; without a master nothing changes. The finally block lowers the
	 * flag even if setText throws.
	 */
	private void showLocalName() {
		SyncVault master = currentMaster;
		if (master == null)
			return;
		try {
			suppressTextEvents = true;
			VaultItem localReplik = master.getCurrentList();
			String ln = (localReplik == null) ? "" : localReplik.getAlias();
			localNameField.setText(ln);
		} finally {
			suppressTextEvents = false;
		}
	}

	@SuppressWarnings("ConstantConditions")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync_dlg_file);

		showNickNames = appState.showReplikTags();
		listView = findViewById(R.id.sd_replikList);
		
		// Row sizes are bounded between 10 and 90 dp along the horizontal axis; the stored size is
		// applied only when positive, so 0 keeps the resizer's own default.
		unitResizer = new ReplikUnitResizer(this, listView, 10f, 90f, true);
		listView.setUnitResizer(unitResizer);
		if (ParoleSettings.instance.zeileSizeSync.getValue() > 0)
			unitResizer.setBaseItemSize(ParoleSettings.instance.zeileSizeSync.getValue());
		
		replikSelector = new ReplikSelector(listView);
		listView.setSelector(replikSelector);
		
		localNameField = findViewById(R.id.sd_localName);
		localNameField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				// User edits go straight to the alias of the master's current list; without a
				// master or current list nothing is stored.
				if (suppressTextEvents)
					return;
				SyncVault master = currentMaster;
				if (master == null)
					return;
				VaultItem localReplik = master.getCurrentList();
				if (localReplik == null)
					return;
				localReplik.setAlias(s.toString());
			}
		});
		localNameField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Enables focus in both modes before requesting it, so after a click the field can
				// take keyboard input.
				localNameField.setFocusable(true);
				localNameField.setFocusableInTouchMode(true);
				localNameField.requestFocus();
			}
		});
		nickNameLabel = findViewById(R.id.sd_nickNameLabel);
		nickNameField = findViewById(R.id.sd_nickName);
		nickNameField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				if (suppressTextEvents)
					return;
				// The typed name goes to the selected replica and the list is asked for a new
				// layout so its rows are measured again.
				if (selectedReplik != null) {
					selectedReplik.setName(s.toString());
					listView.requestLayout();
				}
			}
		});
		// The source is set before loadRepliks fills it; showLocalName then fills the alias, and
		// selectReplik(null) starts with the nick name field disabled.
		ReplikAdapter adapter = new ReplikAdapter();
		listView.setItems(adapter);
		adapter.setSource(replikItems);
		loadRepliks();
		showLocalName();
		selectReplik(null);
		DialogActivity.IconController iconController = new DialogActivity.IconController();
		iconController.setIconResource(R.drawable.btn_listofrepl);

		setupMenu();
	}

	/**
	 * Also reached from the selector on every pick. The nick name label's selected state mirrors
	 * whether a replica is chosen, and the field text is filled under suppressTextEvents so it is
	 * not written back as an edit.
	 */
	private void selectReplik(VaultItem item) {
		selectedReplik = item;
		if (item == null) {
			nickNameField.setEnabled(false);
			nickNameLabel.setSelected(false);
		}
		else {
			nickNameField.setEnabled(true);
			nickNameField.setFocusable(true);
			nickNameField.setFocusableInTouchMode(true);
			nickNameLabel.setSelected(true);
			try {
				suppressTextEvents = true;
				nickNameField.setText(item.getName());
			}
			finally {
				suppressTextEvents = false;
			}
		}
	}

	@Override
	protected void onContentShown(boolean notCancelled) {
		super.onContentShown(notCancelled);
		// Refills the list only when the shown content was not cancelled.
		if (notCancelled)
			loadRepliks();
	}
	
}
