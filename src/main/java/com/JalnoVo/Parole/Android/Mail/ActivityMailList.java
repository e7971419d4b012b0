/*
 * Shows the contents of a mail node as a list of rows, each with a flipper whose position records
 * an action for that row in the shared selectionState, and runs those actions as one batch.
 * onCreate loads currentKnoten and wires the selectionState callbacks, setContentView builds the
 * list view, selector and resizer, onPostCreate finds the archive-folder panel, and onResume
 * checks that the node is still open in currentMaster before refreshing. selectionState is read
 * and written by the activity, by every MailListItem row and by MailBatchTask, and its changes
 * switch the title bar, menu and navigation between normal and selection mode. Per-row context
 * menus come from ItemMenuBuilder and activity menu entries come from MenuActions; most changing
 * actions end in refreshAfterChange.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.hydrate.ObjectDomain;
import app.hydrate.WrappedList;
import app.ui.LayoutUtils;

import com.JalnoVo.Android.Tools.ContextMenuHelper;
import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Tools.TextTarget;
import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Android.Widget.CropPanel;
import com.JalnoVo.Android.Widget.EbeneIndikator;
import com.JalnoVo.Android.Widget.Flipper;
import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Android.Widget.LazySelectable;
import com.JalnoVo.Android.Widget.ScrollPosition;
import com.JalnoVo.Android.Widget.ScrollState;
import com.JalnoVo.Android.Widget.SelfScrollableContainer;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.ExecutionMode;
import com.JalnoVo.Parole.Android.IconCache;
import com.JalnoVo.Parole.Android.Modern.ActivityEasyKnoten;
import com.JalnoVo.Parole.Android.Modern.ActivityEasyKnotenEdit;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.Tools.BatchActionPrompter;
import com.JalnoVo.Parole.Android.Tools.IdleLock;
import com.JalnoVo.Parole.Android.Tools.ScheduledTask;
import com.JalnoVo.Parole.Android.Tools.SelectionState;
import com.JalnoVo.Parole.Address;
import com.JalnoVo.Parole.BaseListView;
import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.GroupNode;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.MailFilter;
import com.JalnoVo.Parole.TagContainer;
import com.JalnoVo.Video.R;

import util.func.AttachCallback;
import app.graphics.RgbColor;
import app.threads.TaskManager;
import app.ui.poster.ReportTask;

public class ActivityMailList extends ActivityMailsBasis {

	/**
	 * Set in setContentView. Rows set its value when opened, onPause copies that value into
	 * restoredKnoten, and onResume writes it back. It is null after onDestroy.
	 */
	protected LazyListView.Selector selector;
	/**
	 * The node whose contents are listed. It is loaded in onCreate, and the activity finishes if
	 * the node is null or dead there, or is no longer open in currentMaster on resume.
	 */
	protected Knoten currentKnoten;
	/**
	 * Read from the at_show_icons resource in onCreate and again on each configuration change.
	 * Rows compare it with their hideOtherIcons in updateExpanded.
	 */
	protected boolean showIcons;
	/**
	 * Copied into each row's MailRowItem and ThreadRowItem when the row binds.
	 */
	protected boolean compactMode;
	/**
	 * Holds the row selected at pause, so that onResume can select it again.
	 */
	protected Knoten restoredKnoten;

	/**
	 * Row-size scaler for listView. Its base size is saved to zeileSizeMail in onPause and
	 * restored in onResume.
	 */
	protected LazyListView.ScalingUnitResizer listResizer;
	protected LazyListView listView;
	protected TextView emptyView;
	/**
	 * Shared with every row and with MailBatchTask. It records an action position per node, and
	 * its callbacks drive the selection-mode UI.
	 */
	protected SelectionState selectionState = new SelectionState();
	/**
	 * The data list that currently feeds the view. It is released in onPause and when replaced.
	 * onResume refreshes it without a null check after onResumeHook, so by then a subclass has to
	 * have supplied it through setSelectionRefresher.
	 */
	private BaseListView listRefresher;
	protected ArchivePanel archivePanel;
	private DialogActivity.TitleBar titleHolder;
	/**
	 * Captured on the first getTitleHolder call, before selection mode changes the title
	 * background. It is put back when selection mode ends.
	 */
	private Drawable titleBackground;
	/**
	 * Set to blocking for as long as a selection is active (see onSelectionChanged).
	 */
	private IdleLock selectionMode = new IdleLock();

	/**
	 * A node that a called screen asked to delete. It is kept until onResume, which deletes it and
	 * then clears this field.
	 */
	protected Knoten pendingDeleteKnoten;

	/**
	 * Fetches the title bar lazily and records its original background on the first call, so that
	 * the background can be restored later.
	 */
	private DialogActivity.TitleBar getTitleHolder() {
		if (titleHolder == null) {
			titleHolder = getActiveTitleBar();
			titleBackground = titleHolder.getTitleBackground();
		}
		return titleHolder;
	}

	private void initListeners() {
		// Called from setContentView once listView exists, because each listener is handed the
		// list view.
		new KnotenChangeListener(this, Channels.knotenChanged, listView);
		new MailChangeListener(this, Channels.mailChanged, listView);
	}

	@Override
	protected void updateTitle() {
		if (!selectionState.isActive()) {
			super.updateTitle();
		} else {
			// In selection mode the title shows the per-action counts instead of the normal title.
			setTitle(selectionBarText());
		}
	}

	@Override
	protected boolean isNormalMode() {
		// A screen in selection mode is not in normal mode.
		return !selectionState.isActive();
	}

	/**
	 * Hook run after a node has been deleted or archived. It does nothing here.
	 */
	protected void onKnotenAction(Knoten knoten) {
	}

	/**
	 * Hook run when an opened row has no parent folder from registerWithParents. It does nothing
	 * here.
	 */
	protected void onKnotenSelected(Knoten knoten) {
	}

	/**
	 * If start returns false, nothing further happens. Otherwise onKnotenAction and
	 * refreshAfterChange run at once, and again from onFinished when the prompter finishes;
	 * onFailed only refreshes.
	 */
	protected void deleteKnoten(Knoten knoten) {
		BatchActionPrompter ensureTask = new BatchActionPrompter(getActivityContext(), knoten) {
			@Override
			protected void onFinished(WrappedList<Knoten> all) {
				onKnotenAction(knoten);
				refreshAfterChange();
			}

			@Override
			protected void onFailed(WrappedList<Knoten> all) {
				refreshAfterChange();
			}
		};

		if (!ensureTask.start()) {
			return;
		}
		onKnotenAction(knoten);
		refreshAfterChange();
	}

	/**
	 * Opens the folder screen for a folder node moved into slot 34 of the vault, and returns false
	 * when currentKnoten, currentMaster or that slot is missing. The source is currentKnoten if it
	 * is an ancestor of the slot; otherwise it is the slot itself.
	 */
	protected boolean openMailFolder() {
		if (currentKnoten == null || currentMaster == null) {
			return false;
		}
		Knoten mailFolder = currentMaster.getSlot(34);
		if (mailFolder == null) {
			return false;
		}
		Knoten source;
		if (currentKnoten.isAncestorOf(mailFolder)) {
			source = currentKnoten;
		} else {
			source = mailFolder;
		}
		Knoten resolved = ObjectDomain.resolve(source.<Knoten>ref());
		Knoten folderProxy = null;
		// If the source resolves to a node that is neither a MailConversation nor a TagContainer,
		// its container is reused. In every other case, and when there is no container, a new
		// GroupNode copying the source's flags, title and icon is built.
		if (!(resolved == null || resolved instanceof MailConversation || resolved instanceof TagContainer)) {
			folderProxy = source.getContainer();
		}
		if (folderProxy == null) {
			GroupNode newFolder = new GroupNode(source);
			folderProxy = newFolder;
			newFolder.setFlags(source.getFlags());
			folderProxy.setTitle(source.getTitle());
			folderProxy.setIconFrom(source);
		}
		folderProxy.moveTo(mailFolder);
		startCall(ActivityMailFolder.class, folderProxy);
		return true;
	}

	@Override
	protected void openNavi() {
		// In selection mode, the navigation action leaves selection instead of opening the
		// navigation.
		if (selectionState.isActive()) {
			clearSelection();
			return;
		}
		super.openNavi();
	}

	/**
	 * onResume finishes the activity when this is false, for example when the node was closed or
	 * now belongs to another vault.
	 */
	private boolean isInCurrentFolder() {
		return currentKnoten != null && currentKnoten.isOpen() &&
				currentKnoten.getVault() == currentMaster;
	}

	protected boolean startBatchIfSelected() {
		if (!selectionState.isActive()) {
			return false;
		} else {
			// The batch task reads its action groups from selectionState and captures the target
			// folder in its constructor.
			new MailBatchTask(this, ExecutionMode.BackgroundBlocking).attach();
			return true;
		}
	}

	private void clearSelection() {
		selectionState.clear();
		// Passes crop 1.0 to the panel, the opposite end of the range from the 0.0 that
		// updateArchivePanel sets.
		archivePanel.setPanelCrop(1.0f);
	}

	/**
	 * Chooses where archived nodes go. A folder picked in the archive panel wins unless it is
	 * currentKnoten itself. Otherwise the result is slot 34 when currentKnoten has flag 28, and
	 * slot 28 when it does not. Example: with no panel choice and no flag 28, slot 28 is returned.
	 * MailBatchTask calls this from its constructor, and archiveKnoten calls it inside doWork.
	 */
	Knoten findTargetFolder() {
		if (currentKnoten == null || currentMaster == null) {
			return null;
		}
		Knoten selectedFolder = archivePanel.currentFolder();
		if (selectedFolder != null && currentKnoten != selectedFolder) {
			return selectedFolder;
		}
		if (currentKnoten.hasFlag(28)) {
			return currentMaster.getSlot(34);
		} else {
			return currentMaster.getSlot(28);
		}
	}

	private void updateSelectionBar() {
		// Runs from selectionState.onAttach and changes the title only while a selection is
		// active.
		if (selectionState.isActive()) {
			getTitleHolder().setTitle(selectionBarText());
		}
	}

	/**
	 * Builds the selection-bar text, e.g. "Read:2 Delete:1 ". Actions with
	 * a zero count are left out, and it returns null when no selection is active.
	 */
	protected String selectionBarText() {
		if (selectionState == null || !selectionState.isActive()) {
			return null;
		}
		// counts[i] is paired with ids[i] by position: the first count is labelled msh_read, the
		// second msh_archive and the third msh_delete. This matches colorForAction's order for
		// actions 1 to 3.
		int[] counts = selectionState.countsOf(1, 3);
		int[] ids = new int[] {R.string.msh_read, R.string.msh_archive, R.string.msh_delete};
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < counts.length; i++) {
			if (counts[i] > 0) {
				sb.append(getResources().getString(ids[i]));
				sb.append(":").append(counts[i]).append(" ");
			}
		}
		return sb.toString();
	}

	/**
	 * Used by the menu entries to decide whether they are enabled.
	 */
	protected boolean isCurrentOpen() {
		return currentKnoten != null && currentKnoten.isOpen();
	}

	/**
	 * Called after any action that changes the list, to refresh the menu, shown state, list data and
	 * archive panel together.
	 */
	protected void refreshAfterChange() {
		refreshMenu();
		refreshShownState();
		refreshNavi();
		updateArchivePanel();
	}

	protected void updateArchivePanel() {
		// isVisible only means the panel view is a CropPanel. Without one, the method does
		// nothing.
		if (!archivePanel.isVisible()) {
			return;
		}
		// The panel is shown only when at least one row has action 2, which colorForAction colours
		// as archive. Its crop is then reset to 0.
		int pendingCount = selectionState.countOf(2);
		archivePanel.setPanelVisible(pendingCount > 0);
		archivePanel.setPanelCrop(0.0f);
	}

	@Override
	public void onBackPressed() {
		// Back leaves selection mode first; only a second press goes back.
		if (!selectionState.isActive()) {
			super.onBackPressed();
		} else {
			clearSelection();
		}
	}

	/**
	 * The list is rebuilt only when the icon resource gives a different value under the new
	 * configuration. Rows then pick up the change through updateExpanded.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		boolean prevIconState = showIcons;
		showIcons = getResources().getBoolean(R.bool.at_show_icons);

		if (prevIconState != showIcons) {
			if (listRefresher != null) {
				listRefresher.refresh();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When this check or the node check below fails, the rest of the setup, including
		// archivePanel, is skipped.
		if (currentMaster == null || currentMaster.getRoot() == null) {
			finish();
			return;
		}
		currentKnoten = loadKnoten(savedInstanceState);
		if (currentKnoten == null || !currentKnoten.isAlive()) {
			finish();
			return;
		}

		showIcons = getResources().getBoolean(R.bool.at_show_icons);

		// onAttach updates the title directly. onChanged posts through listView, so
		// onSelectionChanged runs on the UI thread after the current event.
		selectionState.onAttach = new AttachCallback() {
			@Override
			public void run() {
				updateSelectionBar();
			}
		};
		selectionState.onChanged = new AttachCallback() {
			@Override
			public void run() {
				listView.post(new Runnable() {
					@Override
					public void run() {
						onSelectionChanged(selectionState.isActive());
					}
				});
			}
		};
		archivePanel = new ArchivePanel();
		// folderControl is not found until restoreState runs from onPostCreate, so this call does
		// nothing yet; restoreState calls attachFolders again.
		archivePanel.attachFolders();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		currentKnoten = null;
		listRefresher = null;
		selector = null;
		restoredKnoten = null;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Releasing the list stops it from following the vault while paused. onResume refreshes
		// whichever list onResumeHook supplies.
		if (listRefresher != null) {
			listRefresher.release();
		}
		listRefresher = null;

		restoredKnoten = null;
		// Only a selected value that is a Knoten is kept for restoring.
		if (selector != null) {
			Object selected = selector.getValue();
			if (selected instanceof Knoten) {
				restoredKnoten = (Knoten) selected;
			}
		}
		// Saves the current row size, which onResume applies again.
		ParoleSettings.instance.zeileSizeMail.setValue(listResizer.getBaseItemSize());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after setContentView, so the archive fragment and panel view can be looked up.
		archivePanel.restoreState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate may already have called finish.
		if (isFinishing()) {
			return;
		}
		if (!isInCurrentFolder()) {
			finish();
			return;
		}

		// Records mode 3 in the settings and builds card 34 for currentMaster on every resume.
		ParoleSettings.instance.mode.setValue(3);
		new CardFactory(currentMaster).build(34);

		// Subclasses supply the data list here. listRefresher was cleared in onPause and is
		// refreshed below without a null check.
		onResumeHook();
		int size = ParoleSettings.instance.zeileSizeMail.getValue();
		// The saved row size replaces the one set in setContentView.
		if (size > 0) {
			listResizer.setBaseItemSize(size);
		}

		if (restoredKnoten != null) {
			selector.setValue(restoredKnoten);
		}
		listView.stopAutoScroll();
		listRefresher.refresh();

		// A delete requested by a called screen runs only here, once this activity is in front
		// again. The field is then cleared so that it runs once.
		if (pendingDeleteKnoten != null) {
			deleteKnoten(pendingDeleteKnoten);
			pendingDeleteKnoten = null;
		}
		if (selectionState.isActive()) {
			// Deferred through uiHandler, so the title and menu update after this resume pass has
			// finished.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					updateTitle();
					refreshMenu();
				}
			});
		}
	}

	protected void onResumeHook() {
	}

	/**
	 * Checks for null because this can be called after onPause has cleared listRefresher, for
	 * example when a sendMail task finishes.
	 */
	protected void refreshNavi() {
		if (listRefresher == null) {
			return;
		}
		listRefresher.refresh();
		listRefresher.reset();
	}

	/**
	 * Setzt das Symbol anhand des aktuellen Knotens.
	 */
	protected void updateNoMailText() {
		ImageFitView iconView = getIconView();
		if (iconView == null) {
			return;
		}
		// Falls back to refreshIcon when the icon cache cannot bind the node.
		if (!IconCache.bind(currentKnoten, iconView)) {
			refreshIcon();
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		listView = (LazyListView) findViewById(R.id.el_knotenList);
		// The row height can be scaled between 30 and 210.
		listResizer = new ListSizeResizer(this, listView, 30.0f, 210.0f, true);
		// Scroll padding starts from the list's item size; loadNaviAnimation may change it later.
		setScrollPadding(listView.getItemSize());
		listView.setUnitResizer(listResizer);

		listView.setSecondaryTouched(true);

		emptyView = (TextView) findViewById(R.id.el_leer);
		emptyView.setVisibility(View.GONE);

		// Every value may be selected.
		selector = listView.new Selector() {
			@Override
			public boolean canSelect(Object knoten) {
				return true;
			}
		};
		listView.setSelector(selector);
		initListeners();
	}

	/**
	 * A resource flag for a wide title chooses setKnownName instead of setTitle.
	 */
	protected void setListTitle(String string2) {
		if (getResources().getBoolean(R.bool.mail_activity_title_breit)) {
			setKnownName(string2);
		} else {
			setTitle(string2);
		}
	}

	protected void openFolder(Knoten knoten) {
		// A null node is ignored.
		if (knoten == null) {
			return;
		}
		startCall(ActivityMailFolder.class, knoten);
	}

	@Override
	protected void onCallResult(ParoleActivity.CallResult callResult) {
		super.onCallResult(callResult);
		// Result code 346 carrying a Knoten, from ActivityEasyKnoten or ActivityMailList or a
		// subclass of either, marks that node for deletion. The delete waits for onResume.
		if ((ActivityEasyKnoten.class.isAssignableFrom(callResult.target) ||
				ActivityMailList.class.isAssignableFrom(callResult.target)) &&
				callResult.resultCode == 346 &&
				callResult.result instanceof Knoten) {
			Log.i("parole", "delete Knoten");
			pendingDeleteKnoten = (Knoten) callResult.result;
		}
	}

	@Override
	protected void onContentShown(boolean shown) {
		super.onContentShown(shown);
		// Folder refreshing in the archive panel follows whether the content is shown.
		archivePanel.setFoldersEnabled(shown);
	}

	/**
	 * Applied as negative left and right insets. For example, pad 48 gives RectF(-48, 0, -48, 0).
	 */
	protected void setScrollPadding(int pad) {
		listView.setScrollPadding(new RectF(-pad, 0, -pad, 0));
	}

	protected void loadNaviAnimation(int height) {
		setScrollPadding(height);
	}

	/**
	 * updating is true while a selection is active. Entering selection sets the count title, the
	 * selected title background and the back icon, and disables navigation. Leaving it restores
	 * the saved background, the normal title and the node icon. In both cases selectionMode and
	 * the menu follow.
	 */
	private void onSelectionChanged(boolean updating) {
		if (updating) {
			getTitleHolder().setTitle(selectionBarText());
		}
		selectionMode.setBlocking(updating);
		refreshMenu();
		if (!updating) {
			titleHolder.setTitleBackground(titleBackground);
			updateTitle();
			updateNoMailText();
		} else {
			getTitleHolder().setTitleBarBackground(R.drawable.easy_mail_zeile_background_selected);
			ImageFitView iconView = getIconView();
			if (iconView != null) {
				iconView.setImageResource(R.drawable.img_browse_back);
			}
		}
		getNavi().setEnabled(!updating);
	}

	/**
	 * Returns false for a null or dead node or a missing vault, and otherwise true as soon as the
	 * task is scheduled, whether or not the move later succeeds.
	 */
	protected boolean archiveKnoten(Knoten knoten) {
		if (knoten == null || currentMaster == null) {
			return false;
		}
		if (!knoten.isAlive()) {
			return false;
		}
		new ScheduledTask(ExecutionMode.BackgroundNonBlocking) {
			boolean moved = false;

			@Override
			protected void onUiDone() {
				if (!moved) {
					return;
				}
				onKnotenAction(knoten);
				refreshAfterChange();
			}

			@Override
			protected void doWork() {
				// Runs on the background task. If there is no target, moved stays false and
				// onUiDone skips the hook and refresh.
				Knoten target = findTargetFolder();
				if (target == null) {
					return;
				}
				moved = knoten.moveTo(target);
				// Nodes moved under slot 34 are also marked read.
				if (moved && target.isUnder(currentMaster.getSlot(34))) {
					knoten.setRead(true);
				}
			}
		}.attach();
		return true;
	}

	protected void setSelectionRefresher(BaseListView selection) {
		// Passing the same list again does nothing, so it is not released and reattached.
		if (listRefresher == selection) {
			return;
		}
		// A list replaced before the pause (ActivityMailSuche builds one on each of its two resume
		// calls) is let go as onPause lets go the last: it would keep listening to the vault.
		if (listRefresher != null) {
			listRefresher.release();
		}
		listRefresher = selection;
		// selectionState is pointed at the new list.
		selectionState.attachList(listRefresher);
	}

	protected boolean sendMail(MailConversation knotenMail) {
		// Returns false without starting a task when there is no unsent message.
		if (knotenMail == null || !knotenMail.hasUnsentMessage()) {
			return false;
		}
		new ReportTask(menuHelper, R.string.mc_task_Send) {
			int sentCount;

			@Override
			protected void doWork() {
				Credential[] senders = knotenMail.getLeadAddresses();
				// addReceiver is tried for each lead address until the task is cancelled, and each
				// success is counted.
				for (int i = 0; i < senders.length && !TaskManager.isThreadCanceled(); i++) {
					if (MailControl.addReceiver(knotenMail, senders[i], true)) {
						sentCount++;
					}
				}
			}

			@Override
			protected void onAutoDismiss() {
				// Only a nonzero count refreshes the list and starts a MailSettingsChecker.
				if (sentCount > 0) {
					refreshNavi();
					new MailSettingsChecker(getContext());
				}
			}
		}.start();
		return true;
	}

	/**
	 * Builds a filter matching a given node. A TagContainer whose vault credential is valid gives
	 * a filter by that credential, a MailConversation with a lead entry gives a filter by that
	 * address, and anything else gives null.
	 */
	protected abstract static class MailFilters {

		public static MailFilter forKnoten(Knoten knoten) {
			if (knoten instanceof TagContainer) {
				Credential credential = ((TagContainer) knoten).getVault().operations.getCredential();
				if (credential != null && credential.isValid()) {
					return new CredentialFilter(credential);
				}
			} else if (knoten instanceof MailConversation) {
				Address address = ((MailConversation) knoten).getLeadEntry();
				if (address != null) {
					return new AddressFilter(address);
				}
			}
			return null;
		}

		private static class AddressFilter implements MailFilter {
			private Address address;

			@Override
			public boolean accepts(Knoten knoten, boolean deep) {
				// Compares by reference, so a mail matches only when it holds the same Address
				// instance.
				return knoten instanceof MailConversation && ((MailConversation) knoten).getLeadEntry() == address;
			}

			@Override
			public String toString() {
				return new MailIdentity(address).getDisplayName();
			}

			private AddressFilter(Address address) {
				this.address = address;
			}
		}

		private static class CredentialFilter implements MailFilter {
			private Credential credential;

			@Override
			public boolean accepts(Knoten knoten, boolean deep) {
				if (knoten instanceof TagContainer) {
					Credential other = ((TagContainer) knoten).getVault().operations.getCredential();
					// credential is never null here, because forKnoten only builds this filter for
					// a non-null credential.
					if (credential.equals(other)) {
						return true;
					}
				}
				return false;
			}

			@Override
			public String toString() {
				return credential.toString();
			}

			private CredentialFilter(Credential credential) {
				this.credential = credential;
			}
		}
	}

	/**
	 * Wraps the archive-folder fragment and its panel view. Until restoreState has found them,
	 * every method does nothing or returns false or null.
	 */
	protected class ArchivePanel {

		protected ArchiveFolderControl folderControl;
		private View panelView;
		private CropPanel cropPanel;

		public ArchivePanel() {
		}

		public boolean isReady() {
			return folderControl != null && panelView != null;
		}

		public boolean isVisible() {
			// True when the panel view is a CropPanel, not when it is on screen; isPanelShown
			// checks the view's visibility.
			return cropPanel != null;
		}

		public boolean isPanelShown() {
			return panelView != null && panelView.getVisibility() == View.VISIBLE;
		}

		public void attachFolders() {
			if (folderControl != null) {
				folderControl.setSelectedFolder(currentKnoten);
			}
		}

		public Knoten currentFolder() {
			return folderControl == null ? null : folderControl.getSelectedFolder();
		}

		public void setFoldersEnabled(boolean enabled) {
			if (folderControl != null) {
				folderControl.refreshFolders(enabled);
			}
		}

		public void setPanelVisible(boolean enabled) {
			if (!isReady()) {
				return;
			}
			panelView.setVisibility(enabled ? View.VISIBLE : View.GONE);
			folderControl.setVisible(enabled);
			// The choice is also stored in the showArchiveFolders setting.
			ParoleSettings.instance.showArchiveFolders.setValue(enabled);
		}

		public void togglePanel() {
			setPanelVisible(!isPanelShown());
		}

		public void setPanelCrop(float crop) {
			if (cropPanel != null) {
				cropPanel.setCropBottom(crop, false);
			}
		}

		public void restoreState(Bundle savedInstanceState) {
			folderControl = (ArchiveFolderControl) getFragmentManager().findFragmentById(R.id.ac_archiveFolders);
			panelView = findViewById(R.id.ac_archiveFolders_panel);
			if (panelView instanceof CropPanel) {
				cropPanel = (CropPanel) panelView;
			}

			if (!isReady()) {
				return;
			}

			// The panel always starts hidden, and accepting a folder in it opens it through
			// openMailFolder.
			setPanelVisible(false);
			attachFolders();
			ArchiveFolderControl.acceptEvent.new PanelCallback(panelView) {
				@Override
				public boolean onAccept(Object selected) {
					return openMailFolder();
				}
			};
		}
	}

	/**
	 * Row that opens its node on tap. An unlocked node becomes the selection first. A mail whose
	 * lead is not ready then opens in the edit screen, and any other node opens in
	 * ActivityEasyKnoten.
	 */
	protected class ClickableMailListItem extends MailListItem {

		public ClickableMailListItem(Activity context, int layoutResourceID) {
			super(context, layoutResourceID);
		}

		@Override
		protected void onFinishInflate() {
			super.onFinishInflate();

			innerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (knoten == null) {
						return;
					}
					if (!knoten.isLocked()) {
						outerList().selector.setValue(knoten);
					}
					if (mail != null && !mail.isLeadReady()) {
						outerList().startCall(ActivityEasyKnotenEdit.class, mail);
					} else {
						outerList().startCall(ActivityEasyKnoten.class, knoten);
					}
				}
			});

			statusIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mail == null) {
						return;
					}
					// The status icon opens the editor only for a mail whose lead is not ready.
					if (!mail.isLeadReady()) {
						outerList().startCall(ActivityEasyKnotenEdit.class, mail);
					}
				}
			});
		}

		@Override
		public void setLazySelected(boolean selected) {
			super.setLazySelected(selected);
			// Selecting the row touches its mail.
			if (selected) {
				if (mail != null) {
					mail.touch();
				}
			}
		}

		private ActivityMailList outerList() {
			return ActivityMailList.this;
		}
	}

	/**
	 * One row of the list, bound to a node through setKnoten. A mail binds through MailRowItem, a
	 * TagContainer through ThreadRowItem, and any other node as a plain folder. The senderFlipper
	 * value is the row's action position in selectionState and is kept in step with the row's
	 * scroll state through scrollBinding.
	 */
	protected class MailListItem extends SelfScrollableContainer implements LazySelectable {

		private boolean scrolling;
		private ScrollState.Binding.Callback scrollBinding;

		protected Knoten knoten;
		protected MailConversation mail;
		protected TagContainer folder;
		protected MailRowItem mailRow;
		private ThreadRowItem folderRow;
		protected AutoSizeText identitiesText;
		private AutoSizeText dateText;
		private AutoSizeText contentText1;
		private AutoSizeText contentText2;
		private AutoSizeText folderNameText;
		protected IdentityIcons senderIcons;
		protected IdentityIcons otherIcons;
		protected ImageFitView statusIcon;
		protected AutoSizeText countText;
		protected View editFolderView;
		protected View attachView;
		protected EbeneIndikator ebeneIndikator;
		protected View expanderView;
		protected Flipper senderFlipper;
		protected ImageFitView flagIcon;

		protected boolean hideOtherIcons;
		protected boolean expanded;
		protected View innerView;
		protected View selectBackground;

		private ScrollState scrollState = new ScrollState(0.0f);

		public MailListItem(Activity context, int layoutResourceID) {
			super(context);
			// Inflates into itself and then calls onFinishInflate directly to look up the child
			// views.
			context.getLayoutInflater().inflate(layoutResourceID, this);
			onFinishInflate();
		}

		protected void updateExpanded() {
			// Equal values mean hideOtherIcons is out of date. For example, showIcons true with
			// hideOtherIcons true flips it to false and makes otherIcons visible. When the two
			// already differ, nothing changes.
			if (hideOtherIcons != showIcons) {
				return;
			}
			hideOtherIcons = !showIcons;
			int mode = hideOtherIcons ? View.GONE : View.VISIBLE;

			ViewGroup otherIconList = otherIcons;
			if (otherIconList != null) {
				otherIconList.setVisibility(mode);
			}
		}

		/**
		 * Returns the folder a row opens into: a mail's top folder, or the TagContainer itself. A
		 * plain folder gives null, so openKnotenAction falls back to onKnotenSelected.
		 */
		public Knoten registerWithParents() {
			if (knoten == null) {
				return null;
			}
			if (mail != null) {
				return mail.getTopFolder();
			} else if (folder != null) {
				return folder;
			} else {
				return null;
			}
		}

		protected void clearContent() {
		}

		protected void bindContent() {
			if (mail != null) {
				bindMail();
			} else if (folder != null) {
				bindFolderItem();
			} else if (knoten != null) {
				bindFolder();
			}
			// The background is updated after every bind, whichever kind of node the row holds.
			updateBackground();
		}

		private void updateBackground() {
			float flipValue = senderFlipper.getValue();
			// At 0 or below, the selection colour is cleared and the row item paints the row, or
			// the row gets no background when there is no item.
			if (flipValue <= 0) {
				selectBackground.setBackgroundColor(0);
				if (mailRow != null) {
					mailRow.applyTo(innerView, expanded);
				} else if (folderRow != null) {
					folderRow.applyTo(innerView, expanded);
				} else {
					LayoutUtils.setBackgroundCompat(innerView, null);
				}
			} else {
				int fromAction = (int) flipValue;
				int colorFrom = colorForAction(fromAction);
				int bgColor;
				// A value between two actions blends their colours linearly. For example, 1.25
				// gives fromAction 1, with 0.75 of action 1's colour plus 0.25 of action 2's.
				if (flipValue != fromAction) {
					RgbColor fromBlend = RgbColor.of(colorFrom);
					RgbColor toBlend = RgbColor.of(colorForAction(fromAction + 1));
					fromBlend = fromBlend.scale(fromAction + 1 - flipValue);
					toBlend = toBlend.scale(flipValue - fromAction);
					bgColor = fromBlend.plus(toBlend).toArgb();
				} else {
					bgColor = colorFrom;
				}
				innerView.setBackgroundResource(R.drawable.easy_mail_zeile_background_selection);
				selectBackground.setBackgroundColor(bgColor);
			}
		}

		private void bindMail() {
			if (mail == null) {
				return;
			}
			setIsFolder(false);
			folderRow = null;
			// A new MailRowItem is built on every bind, taking the current expanded and compact
			// settings.
			mailRow = new MailRowItem(getContext(), mail);
			mailRow.expanded = expanded;
			mailRow.compact = compactMode;
			mailRow.reload();

			// An expanded mail is marked read when hasMailFlag holds, that is, when it has no
			// group threads and its thread group is empty.
			if (expanded && hasMailFlag()) {
				mailRow.markRead();
			}
			clearContent();

			identitiesText.setText(mailRow.getToList().toText());

			mailRow.applyContent(contentText1);
			mailRow.applyDate((TextTarget) dateText);
			boolean showCount = mailRow.applyCount(countText);

			// With other icons hidden, senderIcons shows the To list instead of the Bcc list, and
			// the Cc icons are hidden.
			if (senderIcons != null) {
				if (!hideOtherIcons) {
					senderIcons.setList(mailRow.getBccList());
				} else {
					senderIcons.setList(mailRow.getToList());
				}
			}
			if (otherIcons != null) {
				if (hideOtherIcons) {
					otherIcons.setVisibility(GONE);
				} else {
					otherIcons.setList(mailRow.getCcList());
				}
			}
			if (attachView != null) {
				// The attachment marker shows only when the mail has attachments and applyCount
				// reported no count.
				attachView.setVisibility(!showCount && mail.getAttachments().size() > 0 ? VISIBLE : GONE);
			}
			mailRow.applyTo(statusIcon, expanded);
			if (flagIcon != null) {
				flagIcon.setChecked(mail.hasFlag(44));
			}
		}

		private boolean hasMailFlag() {
			if (mail == null) {
				return false;
			}
			if (mail.hasGroupThreads()) {
				return false;
			}
			return mail.getThreadGroup().isGroupEmpty();
		}

		protected void bindFolderItem() {
			if (folder == null) {
				return;
			}
			// A TagContainer row shows the status icon, date and flag, just as a mail row does.
			setIsFolder(false);
			mailRow = null;
			folderRow = new ThreadRowItem(getContext(), folder);
			folderRow.expanded = expanded;
			folderRow.compact = compactMode;

			identitiesText.setText(folderRow.getSubject());
			folderRow.applyContent(contentText1);
			folderRow.applyDate((TextTarget) dateText);
			boolean showCount = folderRow.applyCount(countText);
			if (senderIcons != null) {
				senderIcons.setMail(folder.getVault(), folderRow.getSender());
			}
			if (otherIcons != null) {
				if (hideOtherIcons) {
					otherIcons.setVisibility(GONE);
				} else {
					otherIcons.setVisibility(VISIBLE);
					// otherIcons shows the vault's credential as the identity.
					otherIcons.setIdentity(folder.getVault().operations.getCredential(), false);
				}
			}
			folderRow.applyTo(innerView, expanded);
			folderRow.applyTo(statusIcon, expanded);
			if (attachView != null) {
				attachView.setVisibility(!showCount && folderRow.hasAttachments() ? VISIBLE : GONE);
			}
			if (flagIcon != null) {
				flagIcon.setChecked(folder.hasFlag(44));
			}
		}

		private void bindFolder() {
			// A plain node shows the folder name and the edit control. Its subject line is always
			// expanded and compact.
			setIsFolder(true);
			mailRow = null;
			folderRow = null;
			if (senderIcons != null) {
				senderIcons.setList(null);
				// When the icon cache cannot bind the node, the sender icons become INVISIBLE,
				// which keeps their space in the layout.
				if (!IconCache.bind(knoten, senderIcons.getFirstIconView())) {
					senderIcons.setVisibility(View.INVISIBLE);
				}
			}
			if (otherIcons != null) {
				otherIcons.setList(null);
				otherIcons.setVisibility(hideOtherIcons ? View.GONE : View.INVISIBLE);
			}
			SubjectMailLine subjectFolderRow = new SubjectMailLine(getContext(), knoten);
			subjectFolderRow.expanded = true;
			subjectFolderRow.compact = true;

			identitiesText.setText("");
			contentText1.setText("");
			subjectFolderRow.applyContent(folderNameText);
			subjectFolderRow.applyDate((TextTarget) dateText);
			subjectFolderRow.applyCount(countText);
			subjectFolderRow.applyTo(innerView);

			if (attachView != null) {
				attachView.setVisibility(GONE);
			}
		}

		public Knoten getKnoten() {
			return knoten;
		}

		public MailConversation getKnotenMail() {
			return mail;
		}

		private void setIsFolder(boolean isFolder) {
			// Null views are skipped by setViewShown.
			setViewShown(editFolderView, isFolder);
			setViewShown(folderNameText, isFolder);
			setViewShown(statusIcon, !isFolder);
			setViewShown(dateText, !isFolder);
			setViewShown(flagIcon, !isFolder);
		}

		private void setViewShown(View view, boolean shown) {
			if (view != null) {
				view.setVisibility(shown ? VISIBLE : GONE);
			}
		}

		/**
		 * Action 0 uses the row's own accent or background colour, so blending away from 0 starts
		 * from the row's normal look. Unknown actions give 0.
		 */
		private int colorForAction(int action) {
			switch (action) {
				case 0:
					return getPrimaryInnerBackgroundColor();
				case 1:
					return getResources().getColor(R.color.ms_markRead);
				case 2:
					return getResources().getColor(R.color.ms_archive);
				case 3:
					return getResources().getColor(R.color.ms_delete);
				default:
					return 0;
			}
		}

		private int getPrimaryInnerBackgroundColor() {
			if (mailRow != null) {
				return mailRow.getAccentColor();
			} else if (folderRow != null) {
				return folderRow.getBackgroundColor();
			} else {
				return 0;
			}
		}

		protected void openKnotenIfRead() {
			if (knoten == null) {
				return;
			}
			// Only nodes that are both unlocked and alive become the selection.
			if (!knoten.isLocked() && knoten.isAlive()) {
				selector.setValue(knoten);
			}
		}

		protected boolean onIconClick(MailIdentity item) {
			return onClickToggle();
		}

		protected boolean onIconLongClick(MailIdentity item) {
			return false;
		}

		protected boolean onLongClickSelect() {
			// A node at action position 0, or an index below 1, changes nothing. Otherwise
			// selectRange(0, position) runs, and the list is refreshed only when it reports a
			// change.
			int position = selectionState.indexOf(getKnoten());
			if (position < 1) {
				return false;
			}
			if (!selectionState.selectRange(0, position)) {
				return false;
			}
			listView.refresh();
			return true;
		}

		protected boolean onClickToggle() {
			if (!selectionState.toggle(getKnoten())) {
				return false;
			}
			// After a toggle, the flipper and the scroll binding jump to
			// selectionState.position().
			senderFlipper.setValue(selectionState.position());
			scrollBinding.setValue((float) selectionState.position());
			return true;
		}

		protected void openKnotenAction() {
			if (knoten == null) {
				return;
			}
			selector.setValue(knoten);
			knoten.touch();

			Knoten folderProxy = registerWithParents();
			if (folderProxy != null) {
				showKnoten(folderProxy);
			} else {
				onKnotenSelected(knoten);
			}
		}

		@Override
		protected void onFinishInflate() {
			super.onFinishInflate();
			innerView = findViewById(R.id.cz_inner);
			selectBackground = findViewById(R.id.cz_selectBackground);
			identitiesText = (AutoSizeText) findViewById(R.id.cz_identities);
			dateText = (AutoSizeText) findViewById(R.id.cz_datum);
			contentText1 = (AutoSizeText) findViewById(R.id.cz_inhalt1);
			contentText2 = (AutoSizeText) findViewById(R.id.cz_inhalt2);
			folderNameText = (AutoSizeText) findViewById(R.id.cz_folderName);
			countText = (AutoSizeText) findViewById(R.id.cz_anzahl);
			editFolderView = findViewById(R.id.cz_editFolder);
			// Text that overflows the first content line is passed on to the second line.
			contentText2.setText(null);
			contentText1.setOverflow(new AutoSizeText.OverflowListener() {
				@Override
				public void onOverflow(CharSequence rest) {
					contentText2.setText(rest);
				}
			});

			senderIcons = (IdentityIcons) findViewById(R.id.mz_iconsSender);
			otherIcons = (IdentityIcons) findViewById(R.id.mz_iconsOther);
			statusIcon = (ImageFitView) findViewById(R.id.cz_statusIcon);
			attachView = findViewById(R.id.cz_hasAttach);
			ebeneIndikator = (EbeneIndikator) findViewById(R.id.cz_ebene);
			expanderView = findViewById(R.id.mz_expander);
			flagIcon = (ImageFitView) findViewById(R.id.cz_flag);

			senderFlipper = (Flipper) findViewById(R.id.mz_flipperSender);
			scrollBinding = scrollState.binding.create();
			if (senderFlipper != null) {
				senderFlipper.setOnValueChangedListener(new Flipper.OnValueChangedListener() {
					@Override
					public void onValueChanged(float value) {
						updateBackground();
						setFlipperValue(value);
					}
				});
				senderFlipper.setOnVisibleIndexChangedListener(new Flipper.OnVisibleIndexChangedListener() {
					@Override
					public void onIndexChanged(int newIndex) {
						setFlipperIndex(newIndex);
					}
				});
				// Positions are bounded by the last flipper child.
				scrollBinding.setMaxIndex(senderFlipper.getChildCount() - 1);
				senderFlipper.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onClickToggle();
					}
				});
				senderFlipper.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return onLongClickSelect();
					}
				});
			}

			// The hidden state is taken from the inflated layout; updateExpanded then reconciles
			// it with showIcons.
			hideOtherIcons = otherIcons == null || otherIcons.getVisibility() != VISIBLE;
			updateExpanded();

			// The date opens the messages screen only if mailAsMessages was on when the row was
			// inflated.
			if (dateText != null && ParoleSettings.instance.mailAsMessages.getValue()) {
				dateText.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						outerList().startCall(ActivityMessages.class, getKnoten());
					}
				});
			}
			if (editFolderView != null) {
				editFolderView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (knoten != null) {
							outerList().openFolder(knoten);
						}
					}
				});
			}
			if (ebeneIndikator != null) {
				ebeneIndikator.setSelectedColor(getResources().getColorStateList(R.color.mailEbeneSelected));
				ebeneIndikator.setEbene(0);
			}
			if (expanderView != null) {
				expanderView.setVisibility(GONE);
			}
			if (flagIcon != null) {
				flagIcon.setOnCheckedChangeListener(new ImageFitView.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(ImageFitView view, boolean checked) {
						setMailFlag(checked);
					}
				});
			}

			View panel = findViewById(R.id.cz_rightPanel);
			if (panel != null && flagIcon != null) {
				// With auto-check off, tapping the flag itself does not toggle it. Only the panel
				// clicks toggle it, and only while the flag is enabled.
				flagIcon.setAutoCheck(false);
				panel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (flagIcon.isEnabled()) {
							flagIcon.toggle();
						}
					}
				});
			}
			panel = findViewById(R.id.cz_rightPanelClicker);
			if (panel != null && flagIcon != null) {
				flagIcon.setAutoCheck(false);
				panel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Mail and thread rows toggle the flag, while plain folder rows open the
						// folder instead.
						if (mailRow != null || folderRow != null) {
							if (flagIcon.isEnabled()) {
								flagIcon.toggle();
							}
						} else if (knoten != null) {
							outerList().openFolder(knoten);
						}
					}
				});
			}
			if (senderIcons != null) {
				senderIcons.setOnIconClickListener(new IdentityIcons.IconActionListener() {
					@Override
					public boolean onIconAction(int requestCode, MailIdentity item) {
						return onIconClick(item);
					}
				});
				senderIcons.setOnIconLongClickListener(new IdentityIcons.IconActionListener() {
					@Override
					public boolean onIconAction(int requestCode, MailIdentity item) {
						return onIconLongClick(item);
					}
				});
			}
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);

			// The binding width follows the flipper width after every layout.
			scrollBinding.setWidth(senderFlipper.getWidth());
		}

		public void setKnoten(Knoten item) {
			// Binding the same node again skips the position reset and only rebinds content. A new
			// node jumps the flipper and scroll state to its index in selectionState.
			if (knoten != item) {
				knoten = item;
				mail = item instanceof MailConversation ? (MailConversation) item : null;
				folder = item instanceof TagContainer ? (TagContainer) item : null;

				float position = selectionState.indexOf(knoten);
				senderFlipper.setValue(position);
				scrollBinding.setValue(position);
				// Pushes the reset position to the container without animation.
				super.onScrollChanged(scrollState.position, false, 1);

				updateBackground();
				requestLayout();
			}
			bindContent();
		}

		/**
		 * Flag 44 is the same flag that flagIcon shows as checked when the row binds.
		 */
		protected void setMailFlag(boolean value) {
			if (knoten == null) {
				return;
			}
			if (value) {
				knoten.setFlag(44);
			} else {
				knoten.clearFlag(44);
			}
		}

		private void setFlipperIndex(int position) {
			if (knoten == null) {
				return;
			}
			// Writes the flipper's visible index back to selectionState for this node.
			selectionState.setPosition(knoten, position);
		}

		@Override
		protected void applyScrollOffset(float value) {
			super.applyScrollOffset(value);
			scrollState.position.setPosition(value);
		}

		/**
		 * Keeps the archive panel's crop in step with the flipper while it moves. It is skipped
		 * without a CropPanel, or when more than one row already has action 2. This row's own
		 * action 2 is not counted; when no other row has it, the crop is |2 - value|, so a value
		 * of 1.5 gives 0.5 and 2 gives 0. Otherwise the crop is 0.
		 */
		protected void setFlipperValue(float value) {
			if (!archivePanel.isVisible()) {
				return;
			}
			int tickCount = selectionState.countOf(2);
			if (tickCount > 1) {
				return;
			}
			int index = selectionState.indexOf(knoten);
			if (index == 2) {
				tickCount--;
			}
			float crop = 0.0f;
			if (tickCount <= 0) {
				crop = Math.max(0.0f, Math.abs(2.0f - value));
			}
			archivePanel.setPanelVisible(true);
			archivePanel.setPanelCrop(crop);
		}

		@Override
		public void onScrollChanged(ScrollPosition to, boolean animated, int mode) {
			scrollState.updateFrom(to);
			super.onScrollChanged(scrollState.position, animated, mode);

			boolean scroll2 = animated && mode == 1;
			// Unless the flipper is settling, its value follows the scroll binding.
			if (!senderFlipper.isStabilizing()) {
				senderFlipper.setValue(scrollBinding.value());
			}

			// An animated scroll in mode 1 counts as scrolling. When it stops,
			// setIsDiesesScrolling snaps the binding to the flipper's visible index and settles
			// the flipper.
			setIsDiesesScrolling(scroll2);
		}

		@Override
		public ScrollPosition getScroll() {
			// The flipper value is pushed into the binding first, so the reported scroll matches
			// the flipper. The shared scrollState object is returned.
			scrollBinding.setValue(senderFlipper.getValue());
			ScrollPosition position = super.getScroll();
			scrollState.position.updateFrom(position);
			return scrollState;
		}

		@Override
		public void setLazySelected(boolean selected) {
			super.setLazySelected(selected);
			setSelected(selected);
		}

		@Override
		public void refresh(boolean force) {
			bindContent();
		}

		@Override
		public void enable(boolean selected) {
			// Only enabling does anything: icons and content are rebound, and the flipper is
			// resynced when its visible index differs from the node's index.
			if (selected) {
				updateExpanded();
				bindContent();

				if (knoten != null) {
					int position = selectionState.indexOf(knoten);
					if (senderFlipper.getVisibleIndex() != position) {
						float value = position;
						scrollBinding.setValue(value);
						senderFlipper.setValue(value);
					}
				}
				updateBackground();
			}
		}

		private void setIsDiesesScrolling(boolean isScrolling) {
			if (scrolling == isScrolling) {
				return;
			}
			scrolling = isScrolling;

			if (!scrolling) {
				scrollBinding.setValue((float) senderFlipper.getVisibleIndex());

				senderFlipper.settle();
			}
		}

		private ActivityMailList outerList() {
			return ActivityMailList.this;
		}

		/**
		 * Registers a context menu for this row. canShow stores the row's current node in the menu
		 * context and shows the menu only when there is a node. Each add method returns the
		 * builder, so calls can be chained.
		 */
		protected class ItemMenuBuilder {

			protected final ContextMenuHelper helper;

			public ItemMenuBuilder(View view, int contextMenuId) {
				helper = new ContextMenuHelper(view, contextMenuId) {
					@Override
					protected boolean canShow(DialogManager.MenuContext ctx) {
						ctx.data = knoten;
						return ctx.data != null;
					}
				};
				menuHelper.registerContextMenu(helper);
			}

			public ItemMenuBuilder addToStackItem() {
				helper.addListener(R.id.menuItemKnoten_toStack, new MenuItemController() {
					@Override
					public boolean onItemSelected(MenuItem item) {
						Knoten mStack = getKnoten();
						if (mStack == null) {
							return false;
						}
						BaumHandler.instance.registry.addFile(mStack);
						String name = mStack.getTitle();
						String msg = getResources().getString(R.string.msg_toStack, name);
						Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
						Channels.onEvent.dispatch(MailListItem.this, null);
						return true;
					}
					@Override
					public boolean isItemEnabled(MenuItem item) {
						return getKnoten() != null;
					}
				});
				return this;
			}

			public ItemMenuBuilder addSendItem() {
				helper.addListener(R.id.menuItem_sendMail, new MenuItemController() {
					{
						hideWhenDisabled = true;
					}
					@Override
					public boolean onItemSelected(MenuItem item) {
						return outerList().sendMail(mail);
					}
					@Override
					public boolean isItemEnabled(MenuItem item) {
						// Like the other row entries, this is enabled only while
						// settings.syncOnExit is set.
						return settings.syncOnExit && mail != null && mail.hasUnsentMessage();
					}
				});
				return this;
			}

			public ItemMenuBuilder addDeleteItem() {
				helper.addListener(R.id.menuItem_delete, new MenuItemController() {
					@Override
					public boolean onItemSelected(MenuItem item) {
						Knoten k = knoten;
						if (k == null) {
							return false;
						}
						outerList().deleteKnoten(k);
						return true;
					}
					@Override
					public boolean isItemEnabled(MenuItem item) {
						return settings.syncOnExit && knoten != null;
					}
				});
				return this;
			}

			public ItemMenuBuilder addToggleReadItem() {
				helper.addListener(R.id.menuItemKnoten_mailToggleRead, new MenuItemController() {
					{
						hideWhenDisabled = true;
					}

					@Override
					public boolean onItemSelected(MenuItem item) {
						// Marks the mail read in the background and then refreshes the shown state
						// on the UI thread.
						new ScheduledTask(ExecutionMode.BackgroundNonBlocking) {
							@Override
							protected void doWork() {
								mail.setRead(true);
							}

							@Override
							protected void onUiDone() {
								refreshShownState();
							}
						}.attach();
						return true;
					}

					@Override
					public boolean isItemEnabled(MenuItem item) {
						return settings.syncOnExit && mail != null && mail.isIncoming();
					}
				});
				return this;
			}

			public ItemMenuBuilder addArchiveItem() {
				helper.addListener(R.id.menuItem_mailArchive, new MenuItemController() {
					@Override
					public boolean onItemSelected(MenuItem item) {
						return outerList().archiveKnoten(knoten);
					}

					@Override
					public boolean isItemEnabled(MenuItem item) {
						// Disabled when slot 28 is missing. Nodes under slot 28 get the archive
						// title, and all other nodes get the restore title.
						if (!settings.syncOnExit || knoten == null) {
							return false;
						} else {
							Knoten archiveTarget = currentMaster.getSlot(28);
							if (archiveTarget == null) {
								return false;
							} else if (!knoten.isUnder(archiveTarget)){
								item.setTitle(R.string.menu_mailArchiveRestore);
							} else {
								item.setTitle(R.string.menu_mailArchive);
							}
						}
						return true;
					}
				});
				return this;
			}
		}
	}

	/**
	 * Adds activity-level menu entries. Each method returns this, so calls can be chained.
	 */
	protected class MenuActions {

		protected MenuActions addMarkAllReadItem() {
			menuHelper.addMenuListener(R.id.menuItem_markAllRead, new MenuItemController() {
				{
					hideWhenDisabled = true;
				}
				@Override
				public boolean onItemSelected(MenuItem item) {
					// With a selection, the selected items are marked read and the selection is
					// cleared when done. Otherwise everything in currentKnoten is marked read.
					if (selectionState.selectedCount() > 0) {
						new MarkAllReadTask(selectionState.selectedItems(), true) {
							@Override
							protected void onUiDone() {
								super.onUiDone();
								selectionState.clear();
								refreshMenu();
							}

							@Override
							protected void register() {
								refreshAfterChange();
							}
						}.attach();
					} else {
						new MarkAllReadTask(currentKnoten, true) {
							@Override
							protected void register() {
								refreshAfterChange();
								refreshMenu();
							}
						}.attach();
					}
					return true;
				}

				@Override
				public boolean isItemEnabled(MenuItem item) {
					// Enabled only when currentKnoten is open and nothing is selected.
					return isCurrentOpen() && selectionState.selectedCount() < 1;
				}
			});
			return this;
		}

		protected MenuActions addSearchItem() {
			offerSearchKey();
			return this;
		}

		@Deprecated
		protected MenuActions addMenuItemsLegacy() {
			return this;
		}

		protected MenuActions addExecuteItem() {
			menuHelper.addMenuListener(R.id.menuItem_executeSelected, new MenuItemController() {
				{
					hideWhenDisabled = true;
				}

				@Override
				public boolean onItemSelected(MenuItem item) {
					// Nothing runs without at least one selected item.
					if (selectionState.selectedCount() < 1) {
						return false;
					}
					return startBatchIfSelected();
				}

				@Override
				public boolean isItemEnabled(MenuItem item) {
					return isCurrentOpen() && selectionState.selectedCount() > 0;
				}
			});
			return this;
		}

		protected MenuActions addArchiveToggleItem() {
			menuHelper.addMenuListener(R.id.menuItem_toggleArchiveFolders, new MenuItemController() {
				{
					hideWhenDisabled = true;
				}

				@Override
				public boolean onItemSelected(MenuItem item) {
					archivePanel.togglePanel();
					return true;
				}

				@Override
				public boolean isItemEnabled(MenuItem item) {
					// Always reports disabled, so with hideWhenDisabled set this entry stays
					// hidden.
					return false;
				}
			});
			return this;
		}

		@Deprecated
		protected MenuActions addMenuItemsObsolete() {
			return this;
		}
	}
}
