/*
 * Shows the mail identities of the EntryList handed in as the call argument, one row per loaded
 * identity. All unloaded identities share one row that shows their count. rebuildList refills the
 * shadow list that the adapter reads. Each row's toggles add or remove white-list and black-list
 * options on that identity's credential. requestUnloaded fetches the missing identities in a
 * background report task and queues requests for any that stay unloaded. Row size is saved on
 * pause and restored on resume, and channel handlers are wired once in onCreate.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Android.Widget.LazyListAdapter;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Android.Widget.LazySelectable;
import com.JalnoVo.Android.Widget.SelfScrollableContainer;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;
import app.data.ArrayShadowList;
import app.ui.poster.ReportTask;

import java.util.ArrayList;
import java.util.Objects;

public class ActivityIdentities extends ParoleActivity {
	/**
	 * Shared with the adapter through setSource, so rebuildList's changes reach the list view; it
	 * holds the loaded identities plus at most one unloaded one.
	 */
	private ArrayShadowList<MailIdentity> identities = new ArrayShadowList<>();
	EntryList identityModel;
	LazyListView list;
	/**
	 * Set by the first full rebuild in onResume; while it is true and the model is unchanged,
	 * later resumes only refresh rows; requestUnloaded clears it to force a full rebuild.
	 */
	private boolean wasResumed;
	/**
	 * Number of unloaded identities found by the last rebuild; the shared unknown row prefixes it
	 * when above one, so 3 gives "3 " plus the unknown text.
	 */
	private int selectedCount;
	private TextView emptyView;
	private LazyListView.ScalingUnitResizer resizer;

	private class IdentityRow extends SelfScrollableContainer implements LazySelectable {
		private IdentityIcons icon;
		private AutoSizeText nameText, extraText;
		private View scrollingView;
		private MailIdentity identity;

		public IdentityRow() {
			super(ActivityIdentities.this);
			getLayoutInflater().inflate(R.layout.easy_identity_zeile, this);
			// Inflating children into an existing view does not run that view's own
			// onFinishInflate, so it is called here to look up the child views and attach
			// listeners.
			onFinishInflate();
		}

		private ImageFitView whiteToggle, blackToggle;

		/**
		 * Returns null while the row is unbound, which lets the click handlers skip unbound rows.
		 */
		private Credential getSettings() {
			return (identity == null) ? null : identity.getEntry();
		}

		@Override protected void onFinishInflate() {
			super.onFinishInflate();
			icon = findViewById(R.id.eiz_icon);
			nameText = findViewById(R.id.eiz_name);
			extraText = findViewById(R.id.eiz_zusatz);
			scrollingView = findViewById(R.id.eiz_scrolling);
			scrollingView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					Credential cred = getSettings();
					if (cred == null) return;
					// Dispatches the row's credential on the onReceipt channel with this view as
					// source; ActivityIdentities registers a ReceiptIdentities handler on that
					// channel.
					com.JalnoVo.Parole.Android.Channels.onReceipt.dispatch(scrollingView, cred);
				}
			});
			whiteToggle = findViewById(R.id.eiz_listWhite);
			blackToggle = findViewById(R.id.eiz_listBlack);
			// Entry type 25 backs the white list toggle, 26 the black list toggle.
			whiteToggle.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					Credential curr = getSettings();
					if (curr == null) return;
					// The toggle is flipped only at the end, so isChecked here is the state before
					// the click; unchecking removes option 25, while checking adds it, drops
					// option 27 and clears an active black toggle, keeping both lists exclusive.
					if (whiteToggle.isChecked()) {
						curr.removeOption(currentMaster.getSlot(25));
					}
					else {
						curr.tryAddOption(new CardFactory(currentMaster).getFolder(25));
						curr.removeOption(currentMaster.getSlot(27));
						if (blackToggle.isChecked()) {
							blackToggle.toggle();
							curr.removeOption(currentMaster.getSlot(26));
						}
					}
					whiteToggle.toggle();
				}
			});
			blackToggle.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					Credential curr = getSettings();
					// Mirrors the white-list handler with 26 and 25 swapped, so checking black
					// removes option 27 and any white-list option.
					if (blackToggle.isChecked()) {
						curr.removeOption(currentMaster.getSlot(26));
					}
					else {
						curr.tryAddOption(new CardFactory(currentMaster).getFolder(26));
						curr.removeOption(currentMaster.getSlot(27));
						if (whiteToggle.isChecked()) {
							whiteToggle.toggle();
							curr.removeOption(currentMaster.getSlot(25));
						}
					}
					blackToggle.toggle();
				}
			});
		}

		/**
		 * A one-item EntryList feeds the icon; unloaded rows show the unknown text and hide both
		 * toggles; loaded rows reread checked states from the credential only when
		 * willBecomeVisible, so a plain refresh keeps the toggles' current states.
		 */
		@Override public void refresh(boolean willBecomeVisible) {
			if (identity == null) return;
			final EntryList list1 = new EntryList(identityModel.getMaster());
			list1.add(identity);
			icon.setList(list1);
			if (identity.isUnloaded()) {
				String s = getResources().getString(R.string.ac_unknown);
				if (selectedCount > 1) s = selectedCount + " " + s;
				nameText.setText(s);
				extraText.setText(R.string.il_unknownZusatz);
				whiteToggle.setVisibility(View.GONE);
				blackToggle.setVisibility(View.GONE);
			} else {
				whiteToggle.setVisibility(View.VISIBLE);
				blackToggle.setVisibility(View.VISIBLE);
				// Display name and address come from a fresh MailIdentity built from the bound
				// entry and its uuid.
				MailIdentity mailIdentity = new MailIdentity(identity.getEntry(), identity.getUuid());
				MailIdentity.NameAddress info = mailIdentity.getDisplayInfo();
				nameText.setText(info.name);
				extraText.setText(info.address);
				if (willBecomeVisible) {
					Credential curr = identity.getEntry();
					whiteToggle.setChecked(curr.hasSetting(25));
					blackToggle.setChecked(curr.hasSetting(26));
				}
			}
		}

		public MailIdentity registerWithParents() {
			return identity;
		}

		/**
		 * Compares by reference, so only binding a different object rereads the toggle states from
		 * the credential.
		 */
		public void bind(MailIdentity identity) {
			boolean changed = (this.identity != identity);
			this.identity = identity;
			refresh(changed);
		}
	}

	private class IdentityAdapter extends LazyListAdapter<MailIdentity, IdentityRow> {
		@Override protected int getLayoutId(MailIdentity level) {
			return R.layout.easy_identity_zeile;
		}

		@Override protected IdentityRow createView(MailIdentity level) {
			return new IdentityRow();
		}

		/**
		 * Maps a row back to the identity it is bound to, which is null before the first bind.
		 */
		@Override protected MailIdentity getItem(IdentityRow view) {
			return view.registerWithParents();
		}

		@Override protected void bind(IdentityRow view, MailIdentity level) {
			view.bind(level);
		}
	}

	// Known identities get one row each; all unloaded ones share a single row.
	private void rebuildList() {
		// Clearing and zeroing first means a null model leaves an empty list; for example, loaded
		// A plus unloaded U1 and U2 gives [A, U1] with count 2.
		identities.clear();
		selectedCount = 0;
		if (identityModel == null) return;
		MailIdentity firstOne = null;
		for (MailIdentity identity : identityModel.getIdentities()) {
			if (!identity.isUnloaded()) identities.add(identity);
			else {
				++selectedCount;
				if (firstOne == null) firstOne = identity;
			}
		}
		// The representative unloaded row always comes after all loaded rows.
		if (firstOne != null) identities.add(firstOne);
	}

	/**
	 * Returns false with no model, no vault or no unloaded identity, otherwise starts the task and
	 * returns true; doWork counts successful fetches, and dismissing or toggling details runs
	 * finishRequest.
	 */
	protected boolean requestUnloaded() {
		if (identityModel == null) return false;
		SyncVault master = identityModel.getMaster();
		if (master == null) return false;
		// A snapshot taken before the task starts, so identities added to the model later are not
		// fetched.
		final ArrayList<MailIdentity> selected = new ArrayList<>();
		for (MailIdentity id : identityModel.getIdentities()) {
			if (id.isUnloaded()) selected.add(id);
		}
		if (selected.size() < 1) return false;
		new ReportTask(menuHelper, R.string.aumt_task) {
			private int requested;

			private void finishRequest() {
				sendRequests();
				if (requested < 1) return;
				// Clearing the flag makes the next onResume do a full rebuild, and rebuildList now
				// regroups identities that the fetch loaded.
				wasResumed = false;
				rebuildList();
			}

			private void sendRequests() {
				boolean sent = false;
				for (MailIdentity id : selected) {
					// Skips identities that the fetch in doWork has loaded meanwhile, so only
					// those still missing are queued and the toast appears only if one was.
					if (!id.isUnloaded()) continue;
					id.queueRequest(master);
					sent = true;
				}
				if (sent) Toast.makeText(getContext(),
						R.string.mc_requestedIdentityNoConn, Toast.LENGTH_SHORT).show();
			}

			@Override protected void onDetailsToggled(boolean show) {
				finishRequest();
			}

			@Override protected void onAutoDismiss() {
				finishRequest();
			}

			@Override protected void doWork() {
				for (MailIdentity id : selected) {
					// Only non-null results count, so a batch where every fetch fails leaves the
					// list as it is.
					if (master.operations.fetchCredential(id.getUuid(), true) == null) continue;
					++requested;
				}
			}
		}.start();
		return true;
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the model the activity finishes at once, and onResume also returns early on a
		// null model.
		identityModel = (EntryList) getCallArgument(EntryList.class);
		if (identityModel == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_easy_list);
		list = findViewById(R.id.el_knotenList);
		// Size change notices are ignored here; the base size is saved in onPause and restored in
		// onResume instead.
		resizer = list.new ScalingUnitResizer(30, 210, true) {
			@Override public void onItemSizeChanged(int newTextSize) {}
		};
		list.setScrollPadding(new RectF(0, 0, 0, 0));
		list.setUnitResizer(resizer);
		// Move mode is refused for both long-press and other requests, so rows cannot be
		// reordered.
		list.setMoveModeInformer(new LazyListView.MoveModeInformer() {
			@Override public boolean onMoveModeRequested(boolean longPress) {
				return false;
			}

			@Override public void onMoveModeChanged(boolean enabled) {}
		});
		IdentityAdapter adapter = new IdentityAdapter();
		list.setItems(adapter);
		adapter.setSource(identities);
		emptyView = findViewById(R.id.el_leer);
		emptyView.setVisibility(View.GONE);
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {}
		});
		DialogActivity.IconController iconController = new DialogActivity.IconController();
		iconController.setIconResource(R.drawable.img_mail_group);
		checkPendingPrompt();
		registerChannelHandlers();
	}

	@Override protected void onPause() {
		super.onPause();
		// Stores the current base row size so the next resume of this screen starts at the same
		// size.
		ParoleSettings.instance.zeileSizeIdentity.setValue(resizer.getBaseItemSize());
	}

	@Override protected void onResume() {
		super.onResume();
		if (isFinishing()) return;
		if (identityModel == null) return;
		// Fast path that redraws existing rows without regrouping identities or restoring the row
		// size.
		if (wasResumed && !identityModel.isChanged()) {
			list.refresh();
			return;
		}
		// A stored value of zero or below leaves the resizer's starting size in place.
		if (ParoleSettings.instance.zeileSizeIdentity.getValue() > 0) {
			resizer.setBaseItemSize(ParoleSettings.instance.zeileSizeIdentity.getValue());
		}
		wasResumed = true;
		rebuildList();
	}

	@Override protected void onContentShown(boolean showsWindow) {
		super.onContentShown(showsWindow);
		// Rebuilds each time content is shown, even when onResume took the fast path.
		rebuildList();
	}

	private void checkPendingPrompt() {
	}

	private void registerChannelHandlers() {
		// requireNonNull throws if a channel is unset, and every handler uses the list as its
		// source view.
		new ReceiptIdentities(this, Objects.requireNonNull(Channels.onReceipt), list);
		new RequestIdentities(this, Objects.requireNonNull(Channels.requestIds), list);
		new SessionIdentities(this, Objects.requireNonNull(Channels.sessionIds), list);
		new RefreshIdentities(this, Objects.requireNonNull(Channels.onPayment), list);
	}
}
