package com.JalnoVo.Parole.Android.Mail;

import android.os.Bundle;

import app.hydrate.ObjectDomain;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.TagContainer;

/**
 * Base of the mail screens that show the mail of one node (a folder, a thread or a tag
 * container): the list screens and the chat view. It keeps the node the screen shows, offers the
 * mail search on the search key, and tells the vault's listeners when the screen changed the
 * node's mail state. The member names are the ones the screens call.
 */
public class ActivityMailsBasis extends ParoleActivity {
	private ObjectDomain.Ref<Knoten> shownRef;
	private boolean searchOffered;

	@Override
	public void onBackPressed() {
		if (isNormalMode() && onUnreadBack()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public boolean onSearchRequested() {
		Knoten scope = (searchOffered && isNormalMode()) ? getSearchScope() : null;
		if (scope == null) {
			return super.onSearchRequested();
		}
		startCall(ActivityMailSuche.class, scope);
		return true;
	}

	/**
	 * Back may lead to the list of unread mail instead of leaving; true when it did.
	 */
	protected boolean onUnreadBack() {
		return false;
	}

	/**
	 * True while the screen shows its mail the normal way. A mode such as a row selection answers
	 * false: then Back does not lead to the unread list and the search key is not taken.
	 */
	protected boolean isNormalMode() {
		return true;
	}

	/**
	 * The node the screen was called with, or the one saved in the instance state; the screen
	 * shows it from now on.
	 */
	protected Knoten loadKnoten(Bundle savedInstanceState) {
		Knoten knoten = restoreKnoten(savedInstanceState);
		shownRef = (knoten == null) ? null : ObjectDomain.refOf(knoten);
		return knoten;
	}

	/**
	 * The node loaded by loadKnoten, or null when there is none or it is gone.
	 */
	private Knoten getShownKnoten() {
		return (shownRef == null) ? null : ObjectDomain.resolve(shownRef);
	}

	/**
	 * Starts a new mail below parent.
	 */
	protected boolean addKnoten(Knoten parent) {
		if (parent == null) {
			return false;
		}
		saveBeforeHandover();
		return startMail(parent, null, true);
	}

	/**
	 * Opens the node in the mail screen that shows its kind.
	 */
	protected void showKnoten(Knoten knoten) {
		if (knoten != null) {
			saveBeforeHandover();
			openMailThread(knoten);
		}
	}

	/**
	 * Offers the search of the shown mail on the device's search key (typing starts it too); the
	 * screens call it while their menus are built. True when there is mail to search.
	 */
	protected boolean offerSearchKey() {
		searchOffered = getSearchScope() != null;
		if (searchOffered) {
			setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		}
		return searchOffered;
	}

	/**
	 * After read, archive or delete marks changed the mail below the shown node: the vault's
	 * listeners (the navigation's unread button, other open screens) are told the node's state
	 * changed.
	 */
	protected void refreshShownState() {
		Knoten shown = getShownKnoten();
		if (shown != null && shown.isValid()) {
			shown.refreshState();
		}
	}

	/**
	 * The content is shown again: mail may have come in or changed while it was hidden, so the
	 * state is announced again and the menu is built anew.
	 */
	protected void refreshStateAndMenu() {
		refreshShownState();
		refreshMenu();
	}

	/**
	 * Called before the screen hands over to another mail screen (showKnoten, addKnoten): what the
	 * screen holds goes into the vault. Here the shown node's state is announced; the chat view
	 * also writes its draft.
	 */
	protected void saveBeforeHandover() {
		refreshShownState();
	}

	/**
	 * Where the search key searches: the shown folder; for a conversation or a tag container the
	 * mail boxes (slot 28).
	 */
	private Knoten getSearchScope() {
		Knoten shown = getShownKnoten();
		if (shown != null && !(shown instanceof MailConversation) && !(shown instanceof TagContainer)) {
			return shown;
		}
		SyncVault master = ParoleActivity.currentMaster;
		return (master == null) ? null : master.getSlot(28);
	}
}
