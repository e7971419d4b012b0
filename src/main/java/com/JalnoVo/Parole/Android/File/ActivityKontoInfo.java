/*
 * Shows sync traffic statistics for the current master and one account row per note it collects,
 * and offers account menu actions. onCreate leaves at once unless a published master exists, then
 * wires views and click handlers. onResume and onContentShown refresh the statistics and rebuild
 * the rows. A refresh renews tokens for the active list in a ReportTask and rebuilds the rows when
 * the task auto-dismisses. The master-account menu item caches its availability in
 * masterKontoAvailable, and on selection resolves an account id and uses a token for it. OK
 * results for request 1220 or from ActivityShop also start a refresh.
 */
package com.JalnoVo.Parole.Android.File;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Tools.RelativeTimeFormatter;
import com.JalnoVo.Parole.ByteCounter;
import com.JalnoVo.Parole.Ledger;
import com.JalnoVo.Parole.Note;
import com.JalnoVo.Parole.Android.ActivityShop;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.TokenCreator;
import com.JalnoVo.Parole.VaultItem;
import com.JalnoVo.Video.R;
import app.ui.poster.ReportTask;
import app.hydrate.Timestamp;
import util.core.FileSizeFormatter;
import util.core.StringUtils;
import util.core.FileNames;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Anzeige von Kontenbilanzen
 * und Gesamtdatenvolumen für Synchronisierungen
 */
public class ActivityKontoInfo extends ParoleActivity {

	/**
	 * Copied from the byte counter's stamp in updateStatistics; null or zero is shown as "-".
	 */
	private Timestamp lastSyncTime;
	private String statisticsMask;
	/**
	 * Bound to syncSinceText in onCreate; its onUpdate callback runs updateSyncSince again so the
	 * relative text stays current.
	 */
	private RelativeTimeFormatter sinceUpdater;
	private ViewGroup kontenContainer;
	private View kontenEmptyView;

	@Override
	protected boolean needsCompleteSync() {
		return false;
	}

	/**
	 * lastSyncTime is only set by updateStatistics, so before the first statistics pass this shows
	 * "-".
	 */
	private void updateSyncSince() {
		if (lastSyncTime == null || lastSyncTime.isZero()) {
			syncSinceText.setText("-");
		} else {
			syncSinceText.setText(sinceUpdater.format(lastSyncTime.getMillis()));
		}
	}

	private View statisticsSection;
	private TextView syncAllText;
	private TextView syncLastText;
	private TextView syncSinceText;

	/**
	 * The totals line uses totalSent/totalReceived and the last line uses the pending values, both
	 * passed through formatStatistics.
	 */
	private void updateStatistics() {
		if (!canSync()) {
			statisticsSection.setVisibility(View.GONE);
			return;
		}
		statisticsSection.setVisibility(View.VISIBLE);
		// currentMaster is non-null here because canSync returned true.
		ByteCounter counter = currentMaster.getSyncInfo().getByteCounter();
		syncAllText.setText(formatStatistics(
				counter.totalSent(),
				counter.totalReceived()));
		syncLastText.setText(formatStatistics(
				counter.pendingSent,
				counter.pendingReceived));
		lastSyncTime = counter.stamp;
		updateSyncSince();
	}

	/**
	 * Returns whether any row was created; updateKontenView clears the container before calling
	 * this.
	 */
	private boolean fillKontenList() {
		ArrayList<Note> bundles = currentMaster.collectNotes();
		// An empty collection returns false, which lets updateKontenView show the empty view.
		if (bundles.size() < 1) return false;

		// current as first item
		{
			Note current = currentMaster.findSelectedNote();
			// The note is moved only when found at index above zero, e.g. [A,B,C] with current C
			// gives index 2 and becomes [C,A,B].
			int n = (current == null ? -1 : bundles.indexOf(current));
			if (n > 0) {
				bundles.remove(n);
				bundles.add(0, current);
			}

			// remove duplicates
			if (bundles.size() > 0) {
				// Duplicates are dropped after the move, keeping first occurrences by equals, so
				// the current note stays at the front: [C,A,C] becomes [C,A].
				ArrayList<Note> newlist = new ArrayList();
				for (Note b : bundles) {
					if (!newlist.contains(b)) {
						newlist.add(b);
					}
				}
				bundles = newlist;
			}
		}

		// create bundle items and collect vaults
		ArrayList<AccountInfoView> items = new ArrayList();
		ArrayList<VaultItem> vaults = new ArrayList();
		boolean found = false;
		// One row per note in bundles order, so an index into bundles is also an index into items,
		// as used below.
		for (Note b : bundles) {
			items.add(new AccountInfoView(b, kontenContainer));
			VaultItem v = b.getParent();
			if (v != null && !vaults.contains(v)) {
				vaults.add(v);
			}
			// found ends up true exactly when bundles is non-empty.
			found = true;
		}

		// set vault balance to items
		for (VaultItem v : vaults) {
			// For each distinct parent vault, the note the master returns for it gets its balance
			// refreshed, but only if that note has a row.
			Note b = currentMaster.findNote(v);
			if (b == null) {
				continue;
			}
			int n = bundles.indexOf(b);
			if (n >= 0) {
				items.get(n).updateBalanceView();
			}
		}

		return found;
	}

	private void setupMenu() {
		showMenuItem(R.menu.activity_konto_info);
		MenuBinder mb = new MenuBinder();
		mb.bindFile();
		mb.bindInstantSync();
		menuHelper.addMenuListener(R.id.menuItem_useKontoToken, new MenuItemController() {
			{
				// The item is hidden instead of shown disabled when isItemEnabled returns false.
				hideWhenDisabled = true;
			}

			@Override
			public boolean isItemEnabled(MenuItem Item) {
				return currentMaster != null && settings.syncOnExit;
			}

			@Override
			public boolean onItemSelected(MenuItem item) {
				// Request code 1220 is checked in onActivityResult, where an OK result starts a
				// refresh.
				startRegistered(1220, null);
				return true;
			}
		});

		menuHelper.addMenuListener(R.id.menuItem_useMasterKonto, new MasterKontoListener(this));
	}

	@Override
	protected boolean canSync() {
		// Needs a master that is published and has sync enabled; otherwise the statistics section
		// is hidden.
		return currentMaster != null && currentMaster.operations.isPublished() && currentMaster.getSyncInfo().isSyncEnabled();
	}

	private void startRefresh() {
		if (currentMaster == null) {
			return;
		}
		// doWork renews tokens for the active list and notifies the master and each collected
		// note; onAutoDismiss then rebuilds the rows.
		new ReportTask(menuHelper, R.string.ki_taskRefresh) {
			@Override
			protected void onAutoDismiss() {
				updateKontenView();
			}

			@Override
			protected void doWork() throws Exception {
				new TokenCreator(currentMaster.getActiveList()).refresh();
				currentMaster.notifyChanged();
				for (Note b : currentMaster.collectNotes()) {
					b.notifyChanged();
				}
			}
		}.start();
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Returning before setContentView leaves all view fields unset, so nothing else may run on
		// this instance.
		if (currentMaster == null || !currentMaster.operations.isPublished()) {
			finish();
			return;
		}
		setContentView(R.layout.activity_konto_info);
		setupMenu();

		// Synchronisations-Statistik
		{
			statisticsSection = findViewById(R.id.afi_syncStatistik);
			syncAllText = (TextView) findViewById(R.id.afi_syncAll);
			syncLastText = (TextView) findViewById(R.id.afi_syncLast);
			syncSinceText = (TextView) findViewById(R.id.afi_syncSeit);

			findViewById(R.id.afi_syncReset).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (!canSync()) {
						return;
					}

					// After the commit, updateStatistics re-reads totals, pending values and the
					// stamp from the same counter.
					currentMaster.getSyncInfo().getByteCounter().commit();

					updateStatistics();
				}
			});
		}

		// Konteninformation
		{
			findViewById(R.id.afi_kontenRefresh).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					startRefresh();
				}
			});

			// Created after syncSinceText is looked up because the formatter receives that view.
			sinceUpdater = new RelativeTimeFormatter(syncSinceText, 35) {
				@Override
				protected void onUpdate() {
					updateSyncSince();

				}
			};

			kontenContainer = (ViewGroup) findViewById(R.id.afi_konten);
			kontenEmptyView = findViewById(R.id.afi_kontenNo);
			kontenEmptyView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (currentMaster != null && settings.syncOnExit) {
						startRegistered(1220, null);
					}
				}
			});

			// Refresh
			new KontoRefreshItem(this, Objects.requireNonNull(AccountInfoView.refreshNotifier), kontenContainer);

			// Web link on long click
			new KontoWebLinkItem(this, Objects.requireNonNull(AccountInfoView.longClickNotifier), kontenContainer);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// No return follows finish here; the isFinishing check stops the updates instead.
		if (currentMaster == null || !currentMaster.operations.isPublished())
			finish();
		if (isFinishing())
			return;
		updateStatistics();
		updateKontenView();

		DialogActivity.IconController iconController = new DialogActivity.IconController();
		iconController.setIconResource(R.drawable.btn_konto_token);
	}

	@Override
	protected void onCallResult(CallResult result) {
		// An OK result from ActivityShop starts a refresh; the result still goes to super either
		// way.
		if (result.target == ActivityShop.class) {
			if (result.resultCode == RESULT_OK) {
				startRefresh();
			}
		}
		super.onCallResult(result);
	}

	@Override
	protected void onContentShown(boolean changed) {
		super.onContentShown(changed);
		updateStatistics();
		updateKontenView();
	}

	/**
	 * Anzeige der Statistik: (gesamt)(neueste)
	 */
	private String formatStatistics(long sent, long received) {
		if (statisticsMask == null) {
			// Loaded lazily once and reused for later calls.
			statisticsMask = getResources().getString(R.string.afi_statistikMask);
		}
		long nSum = sent + received;
		// A sum of zero or less skips the mask and shows only a formatted zero, e.g. sent 0 and
		// received 0 give FileSizeFormatter.format(0L).
		return (nSum > 0 ? String.format(statisticsMask,
				FileSizeFormatter.format(sent),
				FileSizeFormatter.format(received),
				FileSizeFormatter.format(sent + received)) : FileSizeFormatter.format(0L));
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1220) {
			if (resultCode == RESULT_OK) {
				startRefresh();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	final void updateKontenView() {
		kontenContainer.removeAllViews();
		boolean items = fillKontenList();
		// Same condition as the empty view's click handler, so the view only appears when clicking
		// it can start request 1220.
		boolean emptyViewVisible = !items && currentMaster != null && settings.syncOnExit;
		kontenEmptyView.setVisibility(emptyViewVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Null means not computed yet; loadMasterKonto fills it once and no code here resets it.
	 */
	Boolean masterKontoAvailable;

	/** Refreshes the accounts when a row asks for it. */
	static class KontoRefreshItem extends ClickHandlerList<Note>.ClickHandler {

		final ActivityKontoInfo owner;

		KontoRefreshItem(ActivityKontoInfo _owner, ClickHandlerList<Note> notifier, View parent) {
			notifier.super(parent);
			owner = _owner;
		}

		@Override
		public boolean onClick(Note note) {
			// Any click reported by the refresh notifier refreshes all accounts, whatever the
			// note.
			owner.startRefresh();
			return true;
		}
	}

	/**
	 * Intercept Longclick to konto item
	 * and construct URL
	 */
	static class KontoWebLinkItem extends ClickHandlerList<Note>.ClickHandler {

		final ActivityKontoInfo owner;

		KontoWebLinkItem(ActivityKontoInfo _owner, ClickHandlerList<Note> notifier, View parent) {
			notifier.super(parent);

			owner = _owner;
		}

		// on Longclick
		@Override
		public boolean onClick(Note note) {
			// Each failed check returns false so the long click is not consumed.
			if (!appState.isOnline()) {
				return false;
			}

			if (note == null) return false;

			VaultItem master = currentMaster.getActiveList();
			// The base address comes from the active list's tag, or the server name when there is
			// no active list.
			String verweistext = (master != null ? master.getTag() : getServerName());

			if (StringUtils.isEmpty(verweistext)) {
				return false;
			}

			Uri url = Uri.parse(verweistext);
			if (url == null)
				return false;
			if (!StringUtils.equal("http", url.getScheme())) {
				return false;
			}
			verweistext = url.getScheme() + "://" + url.getEncodedAuthority() + "/";
			verweistext += "Intern/KontoInfos.ksp?";

			// append current context (vault, bundle item)
			{
				// Master id, sync id and note uuid are each passed through FileNames.encode.
				verweistext += "bid=" + FileNames.encode(currentMaster.getId());
				verweistext += "&rid=" + FileNames.encode(currentMaster.getSyncInfo().getId());
				verweistext += "&iid=" + FileNames.encode(note.getUuid());
			}

			owner.new Navigator().attach(null, null, Uri.parse(verweistext));

			return true;
		}
	}

	static class MasterKontoListener extends MenuItemController {

		final ActivityKontoInfo owner;

		MasterKontoListener(ActivityKontoInfo _owner) {
			super();
			owner = _owner;
			hideWhenDisabled = true;
		}


		@Override
		public boolean onItemSelected(MenuItem item) {
			// Checks again before starting, since selection may come after the state changed.
			if (!isItemEnabled(item)) {
				return false;
			}
			return runMasterKontoTask();
		}

		private boolean runMasterKontoTask() {
			new MasterKontoTask(this, owner.menuHelper, R.string.aukt_task).start();
			return true;
		}

		String selectedKontoId;

		final void resolveKontoId() {
			final String masterName = getServerName();
			// doWork reads selectedKontoId straight after this call returns.
			new KontoIdResolver(this, masterName).run();
		}

		@Override
		public boolean isItemEnabled(MenuItem item) {
			// Checks run in order, and the cached availability is loaded only after all cheaper
			// checks pass.
			SyncVault m = currentMaster;
			if (m == null || !settings.syncOnExit) {
				return false;
			}

			if (settings.isLocked()) {
				return false;
			}

			Ledger ledger = settings.getLedger();
			if (ledger == null) {
				return false;
			}
			if (!m.operations.hasCredential()) {
				return false;
			}
			loadMasterKonto();
			return owner.masterKontoAvailable;
		}

		private void loadMasterKonto() {
			if (owner.masterKontoAvailable != null) {
				return;
			}

			final String masterName = getServerName();

			// onMaster is true only when a list named masterName exists, its note exists, the
			// reminder time is positive and flag 4 is set.
			owner.masterKontoAvailable = new ParoleActivity.MasterSync() {
				@Override
				protected boolean onMaster(SyncVault master) {
					VaultItem masterNote = master.findListByName(masterName);
					if (masterNote == null) {
						return false;
					}
					Note b = master.findNote(masterNote);
					if (b == null) {
						return false;
					}
					if (b.getReminderTime() <= 0) {
						return false;
					}

					if (!b.hasFlag(4)) {
						return false;
					}
					return true;
				}
			}.runWithMaster();
		}

	}

	/** Finds the account of the master file: the note of its list of that name. */
	static class KontoIdResolver {
		private final MasterKontoListener listener;
		private final String masterName;

		KontoIdResolver(MasterKontoListener listener, String masterName) {
			this.listener = listener;
			this.masterName = masterName;
		}

		void run() {
			new ParoleActivity.MasterSync() {
				@Override
				protected boolean onMaster(SyncVault master) {
					VaultItem list = master.findListByName(masterName);
					Note account = (list == null) ? null : master.findNote(list);
					// Null when the list or its note is missing; otherwise the uuid formatted with
					// FileNames.format(..., false).
					listener.selectedKontoId = (account == null) ? null : FileNames.format(account.getUuid(), false);
					return account != null;
				}
			}.runWithMaster();
		}
	}

	static class MasterKontoTask extends ReportTask {

		final MasterKontoListener listener;
		private Note createdItem;

		MasterKontoTask(MasterKontoListener h, DialogManager g, int reportId) {
			super(g, reportId);
			listener = h;
		}

		@Override
		protected void onAutoDismiss() {
			// Toast and row rebuild only when doWork produced a note.
			if (createdItem != null) {
				Toast.makeText(getContext(), R.string.aukt_msg_success, Toast.LENGTH_SHORT).show();
				listener.owner.updateKontenView();
			}
		}

		@Override
		protected void doWork() {
			// Cleared first so an id left from an earlier run cannot pass the check below.
			listener.selectedKontoId = null;
			listener.resolveKontoId();
			if (listener.selectedKontoId == null) return;
			if (currentMaster == null) return;
			VaultItem masterVault = currentMaster.getActiveList();
			if (masterVault == null) return;
			TokenCreator tc = new TokenCreator(masterVault);
			createdItem = tc.useToken(listener.selectedKontoId, true, false);

			if (createdItem != null) {
				// A created note is added to the master's selection before the task finishes.
				currentMaster.addToSelection(createdItem, true);
			}
		}

	}

}
