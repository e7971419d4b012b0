/*
 * Lists the entries held in settings.attachCache and pastes the chosen ones under the root node
 * restored in onCreate, either by moving or by copying them. onCreate wires up the views and
 * options, and initDenyFlags then works out from the root, the intent options and the settings
 * mode which kinds of paste are refused. Each ItemView binds its SelectionItem at once from
 * settings.stackVault, or, when the item is not cached, through the StackAdapter's pending queue,
 * which opens the item's document by name on the list's thread. The execute button starts a
 * PasteTask that groups the unflagged items by document name, opens each document inside a
 * ReportTask, pastes item by item and reports the count at the end. The first node a paste
 * produces becomes the activity's call result through setRoot.
 */
package com.JalnoVo.Parole.Android.Tools;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.JalnoVo.Android.Tools.MeasureSpecs;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Android.Widget.ImageCheck;
import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Android.Widget.LazyListAdapter;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Android.Widget.LazySelectable;
import com.JalnoVo.Android.Widget.SelfScrollableContainer;
import com.JalnoVo.Parole.AttachmentInfo;
import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.GroupNode;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.MediaType;
import com.JalnoVo.Parole.Placement;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.TagContainer;
import com.JalnoVo.Parole.Android.Attach.AnhangThumb;
import com.JalnoVo.Parole.Android.Attach.AttachmentFiles;
import com.JalnoVo.Parole.Android.IconCache;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Tools.SelectionList.SelectionItem;
import com.JalnoVo.Parole.Android.Unlock.PasswordStore;
import com.JalnoVo.Video.R;
import lib.core.android.args.IntentArgs;
import app.ui.poster.ReportTask;
import app.hydrate.SeekableSource;
import app.hydrate.LazyStream;
import app.hydrate.ObjectDomain;
import util.core.StringUtils;
import app.threads.TaskManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * Mit einem "GlobalStack" können Einträge von einem Konto in ein Anderes verschoben werden.
 */
public class ActivityGlobalStack
	extends ParoleActivity
{
	/**
	 * Options read from the launching intent in onCreate; initDenyFlags copies linkOnly into
	 * forceLink, noMoveKnoten into denyPaste and attachToSub into useSubRoot.
	 */
	public static class StackOptions
		extends IntentArgs
	{
		public final BooleanField linkOnlyOption = new BooleanField("linkOnly", false);
		public final BooleanField noMoveNodeOption = new BooleanField("noMoveKnoten", false);
		public final BooleanField attachToSubOption = new BooleanField("attachToSub", false);
	}

	private StackOptions stackOptions;

	/**
	 * Deep-copies a node's subtree under a target node and records whether the original may be
	 * removed afterwards; pasteNode and pasteItem each build one per whole-node paste.
	 */
	private class NodeCopier
	{
		private Knoten source;
		private Knoten target;
		public Knoten copied;

		public NodeCopier(Knoten top, Knoten bottom)
		{
			source = top;
			target = bottom;
		}

		// recursively copy nodes
		public boolean copy()
		{
			// copied is the copy of source itself; failed child copies are ignored, so true only
			// says that the top node was copied.
			copied = copyTree(source, target, false);
			return copied!=null;
		}

		/**
		 * Cleared as soon as the walk visits a Credential, MailConversation or TagContainer; the
		 * test runs before the group check, so such a node counts even where it is not copied;
		 * pasteItem unlinks the original only while this stays true.
		 */
		private boolean removeAllowed = true;

		private Knoten copyTree(Knoten item, Knoten parent, boolean sameLow)
		{
			if(item instanceof Credential
				|| item instanceof MailConversation
				|| item instanceof TagContainer)
				removeAllowed = false;
			// A group is not copied and its subtree is not walked; at the top this makes copy()
			// return false, further down that child is simply left out.
			if(CardFactory.isGroup(item))
				// don't copy groups !
				return null;
			// A null copy ends this branch; for the top node it makes copy() fail.
			Knoten newItem = item.copyTo(parent, false, false);
			if(newItem == null)
				return null;
			for(Knoten child : item.getChildren())
				copyTree(child, newItem, true);
			return newItem;
		}
	}

	/**
	 * Paste switches set by initDenyFlags: useSubRoot sends attachments into one new child of the
	 * root, forceLink limits copies to linking current-master nodes, and inPlaceMode comes from
	 * settings mode 1.
	 */
	private boolean useSubRoot;
	private boolean forceLink;
	private boolean inPlaceMode;
	/**
	 * First node produced by a paste; set only once, by setRoot, and handed back as the call
	 * result.
	 */
	private Knoten mainNode;

	/**
	 * Target of every paste, restored in onCreate; the activity finishes when it is missing or
	 * invalid.
	 */
	private Knoten rootNode;

	/**
	 * denyMove refuses every attachment paste, move or copy, and disables items with copies;
	 * denyAll does the same for whole-node pastes and items without copies; denyPaste refuses
	 * moving whole nodes.
	 */
	private boolean denyMove;
	private boolean denyAll;
	private boolean denyPaste;

	private ImageCheck moveOrCopyCheck;
	private CheckBox autoRemoveCheck;
	private Button executeButton;
	/**
	 * Package-private so that ScrollPaddingResizer can set the list's scroll padding.
	 */
	LazyListView itemList;
	private LazyListView.ScalingUnitResizer sizeResizer;
	private StackAdapter itemsAdapter;

	/**
	 * Base for the stack menu entries: hidden while attachCache is empty; otherwise onItemSelected
	 * runs handleItem on each cached item and refreshes the list once if any call returned true.
	 */
	private class MenuItemAction
		extends MenuItemController
	{
		{ hideWhenDisabled = true; }

		@Override
		public boolean isItemEnabled(MenuItem item)
		{
			return !settings.attachCache.isEmpty();
		}

		@Override
		public boolean onItemSelected(MenuItem item)
		{
			boolean iterationNeeded = false;
			for(SelectionItem sel : settings.attachCache.getItems())
				if(handleItem(sel))
					iterationNeeded = true;
			if(iterationNeeded)
				itemList.refresh();
			return true;
		}

		protected boolean handleItem(SelectionItem sel)
		{
			return false;
		}
	}

	/**
	 * Binds the menu resource and the four stack actions; the all, none and invert actions change
	 * the per-item flag that PasteTask.groupItem uses to skip items.
	 */
	private void setupMenu()
	{
		menuHelper.setMenuResId(R.menu.activity_global_stack);

		new MenuBinder().bind();
		menuHelper.addMenuListener(R.id.menuItem_stackClear,
			new MenuItemAction()
			{
				@Override
				public boolean onItemSelected(MenuItem item)
				{
					// Overrides onItemSelected directly, so the list is not refreshed here.
					settings.attachCache.clear();
					return true;
				}
			});
		// Clears the flag on each flagged item; since groupItem skips flagged items, every item
		// then takes part in the next paste.
		menuHelper.addMenuListener(R.id.menuItem_stackAll,
			new MenuItemAction()
			{
				@Override
				protected boolean handleItem(SelectionItem sel)
				{
					if(sel == null || !sel.isSelected())
						return false;
					sel.setSelected(false);
					return true;
				}
			});
		// Flags each unflagged item, which leaves no item for the next paste.
		menuHelper.addMenuListener(R.id.menuItem_stackNone,
			new MenuItemAction()
			{
				@Override
				protected boolean handleItem(SelectionItem sel)
				{
					if(sel == null || sel.isSelected())
						return false;
					sel.setSelected(true);
					return true;
				}
			});
		// Toggles the flag of every non-null item, so the refresh runs whenever the cache holds a
		// non-null item.
		menuHelper.addMenuListener(R.id.menuItem_stackInvert,
			new MenuItemAction()
			{
				@Override
				protected boolean handleItem(SelectionItem sel)
				{
					if(sel == null)
						return false;
					sel.setSelected(!sel.isSelected());
					return true;
				}
			});
	}

	/**
	 * Mode 2 adds rules per kind of root, mode 1 turns on inPlaceMode, and other mode values add
	 * nothing.
	 */
	private void initDenyFlags()
	{
		// Without a root, or with syncOnExit off, every paste is refused and the intent options
		// are never read, so forceLink, denyPaste and useSubRoot stay false.
		if(rootNode == null || !settings.syncOnExit)
		{
			denyMove = true;
			denyAll = true;
			return;
		}

		if(!rootNode.isEditable())
			denyMove = true;
		forceLink = stackOptions.linkOnlyOption.get();
		denyPaste = stackOptions.noMoveNodeOption.get();
		useSubRoot = stackOptions.attachToSubOption.get();

		switch(ParoleSettings.instance.mode.getValue())
		{
			case 2:
				if(rootNode instanceof Credential) // kein Einfügen direkt in Credential
				{
					denyAll = true;
					// This assignment replaces the value set from isEditable above, so an owned
					// Credential root leaves denyMove false.
					denyMove = !((Credential)rootNode).isOwner();
				}
				else if(CardFactory.isSpecialLink(rootNode)) // kein Einfügen direkt in LinkKonv
				{
					// A special-link root forces linking and refuses attachment pastes.
					forceLink = true;
					denyMove = true;
				}
				else if(CardFactory.isLeaf(rootNode))
					denyAll = true;
				else if(CardFactory.isGroup(rootNode))
					denyMove = true;
				break;
			case 1:
				inPlaceMode = true;
				break;
		}
	}

	private ColorStateList disabledColors;
	/**
	 * Loads the disabled text colors on first use and reuses them for every row.
	 */
	private ColorStateList getDisabledColors()
	{
		if(disabledColors == null)
			disabledColors = getResources().getColorStateList(R.color.ags_textColorItemDisables);
		return disabledColors;
	}

	private ColorStateList warningColors;
	private ColorStateList getWarningColors()
	{
		if(warningColors == null)
			warningColors = getResources().getColorStateList(R.color.textWarning);
		return warningColors;
	}


	/**
	 * Read live by the rows; PasteTask takes its own copy when it is created.
	 */
	private boolean isMoveSelected()
	{
		return moveOrCopyCheck.isChecked();
	}

	/**
	 * The root is checked before any view is touched, so a missing root finishes the activity
	 * without inflating the layout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		rootNode = restoreKnoten(savedInstanceState);
		if(rootNode == null || !rootNode.isValid())
		{
			finish();
			return;
		}
		stackOptions = new StackOptions();
		stackOptions.readFrom(getIntent());
		setContentView(R.layout.activity_global_stack);

		moveOrCopyCheck = this.findViewById(R.id.ags_moveOrcopy);
		autoRemoveCheck = this.findViewById(R.id.ags_autoRemove);
		executeButton = this.findViewById(R.id.ags_btnExecute);
		itemList = this.findViewById(R.id.ags_itemList);
		moveOrCopyCheck.setOnCheckedChangeListener(
			new ImageCheck.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(ImageCheck buttonView, boolean isChecked)
				{
					// Toggling between move and copy relabels the button, re-evaluates each row's
					// enabled state and stores the choice.
					executeButton.setText(isChecked ?
						R.string.ags_btnMove :
						R.string.ags_btnCopy);
					itemList.refresh();
					ParoleSettings.instance.globalStackMove.setValue(isChecked);
				}
			});
		// Both checks start from the last stored choices.
		moveOrCopyCheck.setChecked(ParoleSettings.instance.globalStackMove.getValue());
		autoRemoveCheck.setChecked(ParoleSettings.instance.globalStackAutoRemove.getValue());
		autoRemoveCheck.setOnCheckedChangeListener(
			new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					ParoleSettings.instance.globalStackAutoRemove.setValue(isChecked);
				}
			});
		executeButton.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// A fresh PasteTask on every click, so the mode and auto-remove are taken as
					// they stand at that moment.
					new PasteTask().execute();
				}
			});

		// Rows are 10 to 90 dp high; onResume gives them the tree's row height (zeileSize).
		sizeResizer = new ScrollPaddingResizer(this, Objects.requireNonNull(itemList), 10.0f, 90f, true);
		itemList.setUnitResizer(sizeResizer);
		itemsAdapter = new StackAdapter();
		itemList.setItems(itemsAdapter);
		itemsAdapter.setSource(settings.attachCache.getItems());

		findOriginalExceptionHandler();
		setupMenu();
		initDenyFlags();
	}

	private void findOriginalExceptionHandler()
	{
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stores the row height the user scaled to in zeileSize, so that onResume can restore it.
		ParoleSettings.instance.zeileSize.setValue(sizeResizer.getBaseItemSize());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Skips the restore while finishing, for example after onCreate rejected the root, in
		// which case sizeResizer was never created.
		if(isFinishing())
			return;
		sizeResizer.setBaseItemSize(ParoleSettings.instance.zeileSize.getValue());
	}

	/**
	 * Keeps only the first pasted node: later calls return at once, so the call result names the
	 * first node produced, not the last; mainNode is set even when there is no call result.
	 */
	private void setRoot(Knoten entry)
	{
		if(mainNode != null)
			return;
		mainNode = entry;
		CallResult result = getCallResult();
		if(result != null)
			result.result = mainNode;
	}

	/**
	 * Makes doc usable before its nodes are read: does nothing when it is already connected;
	 * otherwise tries the stored password, and starts a master sync unlock only when that gives no
	 * session.
	 */
	private void refreshDocument(SyncVault doc)
	{
		if(doc.hasValidEndpoint())
			// already connected: return
			return;
		String pw = PasswordStore.getPassword(doc);
		if(pw != null)
		{
			// When the stored password opens the document for 3600000 ms, one hour, a session is
			// available, so no sync is started.
			Object si = doc.unlockWithPassword(pw, 3600000);
			if(si != null)
				// session verfügbar: return
				return;
		}
		ParoleActivity.MasterSync ms = new MasterSync();
		ms.unlockFromMaster(doc);
	}

	/**
	 * One list row: shows the item's document name, a title and icon for the node or attachment it
	 * refers to, a divider while the item is flagged, and greys itself out when a paste in the
	 * current mode is not allowed.
	 */
	protected class ItemView
		extends SelfScrollableContainer
		implements LazySelectable
	{
		private View contentView;
		private View loadingView;
		private View dividerView;
		private AutoSizeText nameView;
		private AutoSizeText headerView;
		private ImageFitView iconView;

		private ColorStateList defaultTextColors;

		private SelectionItem item;

		/**
		 * Per-item state, reset in setItem: accessDenied keeps the header in warning colors, and
		 * canSelectNode and bindItem fill the blocked flags that isPasteAllowed reads.
		 */
		private boolean accessDenied = false;
		private boolean itemDisabled = false;
		private boolean blockedForMove;
		private boolean blockedForCopy;

		private MeasureSpecs measurer = new MeasureSpecs();

		public SelectionItem getItem()
		{
			return item;
		}

		/**
		 * Shows a whole node; canSelectNode is called for its side effect of filling the blocked
		 * flags, which isPasteAllowed reads next.
		 */
		private boolean bindNode(Knoten node)
		{
			if (node == null)
				return showEmptyState();

			if (!loadIcon(node))
				iconView.setImageResource(R.drawable.unknown_folder);
			headerView.setText(node.getTitle());

			iconView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.INVISIBLE);
			canSelectNode(node);
			setItemEnabled(isPasteAllowed());
			return true;
		}

		/**
		 * Example: an item with copies while denyMove is set stays disabled in both modes;
		 * otherwise the blocked flag of the chosen mode decides.
		 */
		private boolean isPasteAllowed()
		{
			if(item == null)
				return false;
			if(item.hasCopies() && denyMove)
				return false;
			if(item.noCopies() && denyAll)
				return false;
			return isMoveSelected() ? !blockedForMove : !blockedForCopy;
		}

		/**
		 * Placeholder while the item's document is being opened; the row waits in the adapter's
		 * pending queue until processDocument binds it.
		 */
		private void showLoading()
		{
			iconView.setVisibility(View.INVISIBLE);
			loadingView.setVisibility(View.VISIBLE);
			headerView.setText("");
			setItemEnabled(false);
			itemsAdapter.enqueueItem(this);
		}

		private void clearContent()
		{
			headerView.setText(null);
			iconView.setVisibility(View.INVISIBLE);
			loadingView.setVisibility(View.INVISIBLE);
		}

		/**
		 * Returns false like the other failure states, so bind methods can return it directly;
		 * accessDenied is set before setItemEnabled so that the warning color wins.
		 */
		private boolean showNoAccess()
		{
			clearContent();
			headerView.setTextColor(getResources().getColorStateList(R.color.textWarning));
			headerView.setText(R.string.ags_noAccess);
			accessDenied = true;
			setItemEnabled(false);
			return false;
		}

		/**
		 * Used whenever the document, domain, node, version or attachment cannot be found; besides
		 * greying the row, it takes the item out of its list.
		 */
		private boolean showEmptyState()
		{
			clearContent();
			setItemEnabled(false);
			item.removeFromList();
			return false;
		}

		/**
		 * The name always follows the enabled state; the header switches to warning colors instead
		 * while accessDenied is set.
		 */
		private void setItemEnabled(boolean enable)
		{
			itemDisabled = !enable;
			ColorStateList headerColors = itemDisabled
				? getDisabledColors()
				: defaultTextColors;
			nameView.setTextColor(headerColors);
			headerView.setTextColor(accessDenied
				? getWarningColors()
				: headerColors);
		}

		/**
		 * Looks up the child views; the icon toggles the item's flag and, with it, the divider.
		 */
		@Override
		protected void onFinishInflate()
		{
			super.onFinishInflate();
			iconView = this.findViewById(R.id.gsil_icon);
			loadingView = this.findViewById(R.id.gsil_loading);
			nameView = this.findViewById(R.id.gsil_fileBezeichnung);
			headerView = this.findViewById(R.id.gsil_header);
			defaultTextColors = headerView.getTextColors();

			dividerView = this.findViewById(R.id.gsil_line_durch);
			dividerView.setVisibility(INVISIBLE);
			iconView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(item == null)
						return;
					// Only the flag and the divider change here; the enabled state is not
					// recomputed.
					item.setSelected(!item.isSelected());
					dividerView.setVisibility(item.isSelected() ? VISIBLE : INVISIBLE);
				}
			});
		}

		/**
		 * Keeps the offered width but forces mode EXACTLY, so the row spans the full width; the
		 * height spec is passed through unchanged.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			this.measurer.setSpecs(widthMeasureSpec, heightMeasureSpec);
			this.measurer.widthSpec.setMode(MeasureSpec.EXACTLY);
			super.onMeasure(this.measurer.widthSpec.value, heightMeasureSpec);
		}

		public ItemView(Activity act, int id)
		{
			super(act);
			contentView = act.getLayoutInflater().inflate(id, this, false);
			addView(contentView);
			// This view is not itself inflated from XML, so without this call the child view
			// fields would stay null.
			onFinishInflate();
		}

		public ItemView()
		{
			this(ActivityGlobalStack.this, R.layout.global_stack_item_line);
		}

		/**
		 * Rebinding the same item is skipped; a new item resets all flags before a full refresh,
		 * because the row may be reused for a different item.
		 */
		public void setItem(SelectionItem item)
		{
			if(this.item == item)
				return;
			this.item = item;
			blockedForCopy = blockedForMove = false;
			itemDisabled = accessDenied = false;

			this.refresh(true);
		}

		/**
		 * Tries the shared icon cache first, then the icon of a conversation's lead address, then
		 * a fixed icon for a TagContainer; false leaves the fallback to the caller.
		 */
		private boolean loadIcon(Knoten node)
		{
			if(node == null)
				return false;
			if(IconCache.bind(node, iconView))
				return true;
			else if(node instanceof MailConversation)
				return loadLinkIcon((MailConversation)node);
			else if(node instanceof TagContainer)
				return showAttachIcon((TagContainer)node);
			else
				return false;
		}

		/**
		 * A partial refresh only updates the divider and the enabled state; a full one also
		 * rebinds the content, at once from settings.stackVault when the item is cached, otherwise
		 * through the pending queue.
		 */
		@Override
		public void refresh(boolean full)
		{
			if(item == null)
				return;
			dividerView.setVisibility(item.isSelected() ? VISIBLE : INVISIBLE);
			setItemEnabled(isPasteAllowed());
			if(!full)
				return;
			headerView.setTextColor(defaultTextColors);
			nameView.setText(item.getNameString());

			if(item.isCached())
				bindFromDoc(settings.stackVault);
			else
				showLoading();
		}

		/**
		 * An item without copies shows the node itself; otherwise the row shows the attachment
		 * whose keys match the item's version.
		 */
		private boolean bindFromDoc(SyncVault doc)
		{
			if(doc == null || item == null)
				return showEmptyState();
			ObjectDomain domain = doc.getDomain();
			if (domain == null)
				return showEmptyState();

			Knoten node = item.resolve(domain);
			if (node == null)
				return showEmptyState();
			if (item.noCopies())
				return bindNode(node);

			ObjectDomain.Ref<LazyStream> version = item.getVersion(domain);
			Knoten.Attachment att = findAttachment(node, version);
			// A missing attachment reaches bindItem as null, which also shows the empty state.
			if (version == null)
				return showEmptyState();
			return bindItem(node, att);
		}

		private boolean loadLinkIcon(MailConversation node)
		{
			if(node == null)
				return false;
			Credential cnt = node.getLeadAddress();
			if(cnt == null)
				return false;
			return IconCache.bind(cnt, iconView);
		}

		private boolean showAttachIcon(TagContainer node)
		{
			iconView.setImageResource(R.drawable.img_at_v0);
			return true;
		}

		/**
		 * A null info means the data cannot be read, so the row shows no access; a non-editable
		 * owner node blocks moving, because a move has to take the attachment out of that node.
		 */
		private boolean bindItem(Knoten node, Knoten.Attachment att)
		{
			if(node == null || att == null)
				return showEmptyState();

			AttachmentInfo info = att.getInfo();
			if(info == null)
				return showNoAccess();

			MediaType type = info.getMediaType();

			showTitle(info, type);
			loadThumbnail(info, type);
			iconView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.INVISIBLE);
			if(!node.isEditable())
				blockedForMove = true;
			setItemEnabled(isPasteAllowed());
			return true;
		}

		/**
		 * Nodes of the current master: a Credential cannot be copied, and a node below the root
		 * cannot be moved. Nodes of other documents: Credentials, conversations and TagContainers
		 * cannot be moved, and outside in-place mode groups can be neither moved nor copied.
		 */
		private boolean canSelectNode(Knoten node)
		{
			if(denyAll || node == null)
				return false;
			boolean mainKnoten = (node.getVault() == currentMaster);

			if(mainKnoten)
			{
				if(node instanceof Credential)
					blockedForCopy = true;
				if(rootNode.isAncestorOf(node))
					blockedForMove = true;
			}
			else
				if(node instanceof Credential)
					blockedForMove = true;
				else if(node instanceof MailConversation || node instanceof TagContainer)
					blockedForMove = true;
				else if(!inPlaceMode && CardFactory.isGroup(node))
					blockedForCopy = blockedForMove = true;

			// forceLink then allows linking only: no moves at all, and copies only from the
			// current master, matching pasteNode.
			if(forceLink)
			{
				blockedForMove = true;
				blockedForCopy = !mainKnoten; // knoten direkt linken
			}
			if(denyPaste)
				blockedForMove = true;
			return isMoveSelected() ? !blockedForMove : !blockedForCopy;
		}

		/**
		 * Falls back from the stored name to a label for the media type, then to no text; any
		 * exception leaves the header empty.
		 */
		private boolean showTitle(AttachmentInfo info, MediaType type)
		{
			if(info == null)
				return showNoAccess();
			String name = info.getName();
			try
			{
				if(name != null)
					headerView.setText(name);
				else
				{
					Integer lbl = AttachmentFiles.typeLabelId(type);
					if(lbl != null)
						headerView.setText(lbl);
					else
						headerView.setText(null);
				}
			}
			catch(Exception ex)
			{
				headerView.setText("");
			}
			return true;
		}

		/**
		 * A null byte array, a failed decode or any exception falls back to the media type's icon,
		 * so the result is true whenever info exists.
		 */
		private boolean loadThumbnail(AttachmentInfo info, MediaType type)
		{
			if(info == null)
				return false;
			try
			{
				byte[] bytes = info.getThumbnail();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				options.inInputShareable = true;

				Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
				if(bm != null)
				{
					iconView.setImageBitmap(bm);
					return true;
				}
			}
			catch(Exception ignored)
			{
			}
			iconView.setImageResource(AnhangThumb.getIcon(type));
			return true;
		}
	}

	/**
	 * Binds SelectionItems to ItemViews and owns the queue of rows whose documents still have to
	 * be opened; each posted run opens one document.
	 */
	private class StackAdapter
		extends LazyListAdapter<SelectionItem, ItemView>
	{
		@Override
		protected SelectionItem getItem(ItemView object)
		{
			return object.getItem();
		}

		@Override
		protected void bind(ItemView object, SelectionItem item)
		{
			object.setItem(item);
		}

		@Override
		protected ItemView createView(SelectionItem item)
		{
			return new ItemView();
		}

		/**
		 * Opens the named document through MasterOpener and binds the waiting rows in onOpened;
		 * any exception counts as false.
		 */
		private boolean openDocument(final String fn)
		{
			try
			{
				return new MasterOpener(fn, false)
				{
					@Override
					protected boolean onOpened(SyncVault doc)
					{
						return processDocument(fn, doc);
					}
				}.run();
			}
			catch(Exception ignored)
			{
			}
			return false;
		}

		/**
		 * Binds every live pending row whose item matches fn and drops every match, stale or not,
		 * so one open serves all rows of that document. Example: the queue [a1, b1, a2] with fn a
		 * binds a1 and a2 and leaves [b1]; the index only moves past non-matches, because a
		 * removal shifts the next entry into place.
		 */
		private boolean processDocument(String fn, SyncVault doc)
		{
			refreshDocument(doc);
			int index = 0;
			boolean bound = false;
			while(index < pendingQueue.size())
			{
				PendingItem pi = pendingQueue.get(index);
				if(!pi.item.matchesName(fn))
					index++;
				else
				{
					if(!pi.isStale())
						pi.view.bindFromDoc(doc);
					pendingQueue.remove(index);
					bound = true;
				}
			}
			return bound;
		}

		/**
		 * Discards stale entries at the head; stale entries further back are dropped by
		 * processDocument or once they reach the head.
		 */
		private PendingItem nextPending()
		{
			while(pendingQueue.size() > 0)
			{
				PendingItem pending = pendingQueue.get(0);
				if(!pending.isStale())
					return pending;
				pendingQueue.remove(0);
			}
			return null;
		}

		private boolean processNext()
		{
			PendingItem next = nextPending();
			if(next == null)
				return false;
			return openDocument(next.item.getName());
		}

		/**
		 * Opens one document per run and reposts itself while entries remain; when processNext
		 * returns false the chain stops, and the remaining entries wait for the next enqueueItem.
		 */
		private Runnable refreshRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				if(!processNext())
					return;
				if(pendingQueue.size() > 0)
					itemList.post(refreshRunnable);
			}
		};

		private ArrayList<PendingItem> pendingQueue = new ArrayList<>();

		/**
		 * A row already queued for the same item is not added twice; each new entry posts the
		 * runnable after 10 ms.
		 */
		void enqueueItem(ItemView itemView)
		{
			PendingItem newItem = new PendingItem(itemView);
			if(pendingQueue.contains(newItem))
				return;
			pendingQueue.add(newItem);
			itemList.postDelayed(refreshRunnable, 10);
		}

		@Override
		protected int getLayoutId(SelectionItem item)
		{
			return R.layout.global_stack_item_line;
		}
	}

	/**
	 * Records a row together with the item it showed when queued, so that a row since reused for
	 * another item is recognised and skipped.
	 */
	private static class PendingItem
	{
		public PendingItem(ItemView iv)
		{
			view = iv;
			item = iv.item;
		}

		ItemView view;
		SelectionItem item;

		public boolean isStale()
		{
			return view == null
				|| item == null
				|| view.item != item; // weil view ggf. recycelt wurde
		}

		@Override
		public boolean equals(Object o)
		{
			if(o instanceof PendingItem)
				return sameAs((PendingItem)o);
			return false;
		}

		/**
		 * Compares both view and item by identity; enqueueItem relies on this through
		 * ArrayList.contains.
		 */
		private boolean sameAs(PendingItem other)
		{
			return view == other.view && item == other.item;
		}
	}

	/** The attachment of node that keeps its data in version; null when it has none. */
	private static Knoten.Attachment findAttachment(Knoten node, ObjectDomain.Ref<LazyStream> version)
	{
		for(Knoten.Attachment att : node.getAttachments())
			if(ObjectDomain.sameRef(att.getKeys(), version))
				return att;
		return null;
	}

	/** Takes the attachment's record out of node. */
	private static void removeAttachment(Knoten node, Knoten.Attachment att)
	{
		node.getReferences().remove(att.getReference());
		node.invalidateCaches();
		node.setModified(true);
	}

	/** A new node below the root that pasted items go into; null when the root takes none. */
	private Knoten createSubRoot()
	{
		return rootNode.isEditable() ? new Knoten(rootNode, Placement.Hinten) : null;
	}

	/**
	 * A single paste run: the fields take the move mode and the auto-remove choice when the task
	 * is created, and doneCount and itemCount, updated during doWork, decide the final toast and
	 * whether the activity closes.
	 */
	private class PasteTask
	{
		private int doneCount = 0;
		private int itemCount = 0;
		private boolean moveMode = isMoveSelected();
		private boolean autoRemove = autoRemoveCheck.isChecked();
		private Knoten targetCache;

		public void execute()
		{
			// A task runs only once; a non-null itemsByName marks it as started.
			if(itemsByName != null)
				return;
			itemsByName = new HashMap<>();
			for(SelectionItem item : settings.attachCache.getItems())
				groupItem(item);
			// With nothing grouped, no ReportTask is started and no toast appears.
			if(itemsByName.size() < 1)
				return;
			new ReportTask(ActivityGlobalStack.this, R.string.ags_btnCopy)
			{
				@Override
				protected void doWork()
				{
					for(String fn : itemsByName.keySet())
					{
						// Cancellation is checked here between documents and in processGroup
						// between items.
						if(TaskManager.isThreadCanceled())
							break;
						processGroup(fn, itemsByName.get(fn));
					}
				}

				@Override
				protected void onAutoDismiss()
				{
					// A run with nothing done shows no toast and leaves the activity open.
					if(doneCount < 1)
						return;
					String doneText = ActivityGlobalStack.this.getResources().getString(
						moveMode ? R.string.ags_doneMove
							: R.string.ags_doneCopy);
					// Example: 2 of 3 grouped items done gives a toast starting with "2 ", and the
					// activity stays open because 2 < 3.
					doneText = "" + doneCount + " " + doneText;
					Toast.makeText(getContext(), doneText, Toast.LENGTH_SHORT).show();
					itemList.refresh();
					// The activity closes only when the done count reaches the number of grouped
					// items.
					if(doneCount >= itemCount)
						ActivityGlobalStack.this.finish();
				}
			}.start();
		}

		private HashMap<String, ArrayList<SelectionItem>> itemsByName;

		/**
		 * Flagged items are left out; the rest are grouped by document name so each document is
		 * opened once. Example: items a1 and a2 of "a" and b1 of "b" give {a:[a1,a2], b:[b1]} and
		 * itemCount 3.
		 */
		private void groupItem(SelectionItem item)
		{
			if(item == null || item.isSelected())
				return;
			String docName = item.getName();

			ArrayList<SelectionItem> list = itemsByName.get(docName);
			if(list == null)
			{
				list = new ArrayList<>();
				itemsByName.put(docName, list);
			}
			list.add(item);
			itemCount++;
		}

		/**
		 * Opens the document, makes it usable with refreshDocument, then pastes its items in list
		 * order and stops on cancellation.
		 */
		private void processGroup(final String fn, final ArrayList<SelectionItem> group)
		{
			new MasterOpener(fn, false)
			{
				@Override
				protected boolean onOpened(SyncVault doc)
				{
					if(doc == null)
						return false;
					refreshDocument(doc);
					for(SelectionItem item : group)
					{
						if(TaskManager.isThreadCanceled())
							break;
						boolean done = processItem(doc, item);
						markDone(item, done);
					}
					return true;
				}
			}.run();
		}

		/**
		 * Only successful items are counted and, with auto-remove on, taken out of the cached
		 * list.
		 */
		private void markDone(SelectionItem item, boolean done)
		{
			if(!done)
				return;
			doneCount++;
			if(autoRemove)
				item.removeFromList();
		}

		/**
		 * With useSubRoot, the first call creates one new child of the root and later calls reuse
		 * it, so all attachments of a run land together; while createSubRoot returns null, each
		 * call tries again and returns null.
		 */
		private Knoten getTargetRoot()
		{
			if(!useSubRoot)
				return rootNode;
			if(targetCache != null)
				return targetCache;
			targetCache = createSubRoot();
			return targetCache;
		}

		/**
		 * stackItem marks items whose document is the current master; items without copies are
		 * pasted as whole nodes, the others as the attachment matching their version.
		 */
		private boolean processItem(SyncVault doc, SelectionItem item)
		{
			if(doc == null)
				return false;
			boolean stackItem = (doc == currentMaster);
			ObjectDomain domain = doc.getDomain();

			Knoten node = item.resolve(domain);
			if(node == null)
				return false;

			if(item.noCopies())
				return pasteResolved(item, node, stackItem);

			ObjectDomain.Ref<LazyStream> version = item.getVersion(domain);
			Knoten.Attachment att = findAttachment(node, version);
			if(version == null || att == null)
				return false;

			return pasteGroupItem(item, node, att, stackItem);
		}

		/**
		 * Moves an attachment to the target. Within the current master it is re-added from its
		 * info and stream, removed from its node, and the item is re-pointed at the target; from
		 * another document its data is first written into a new stream, and the source node must
		 * be editable for the attachment to be dropped there.
		 */
		private boolean pasteByRef(SelectionItem item, Knoten node, Knoten.Attachment att, boolean stackItem)
		{
			if(stackItem)
			{
				if(att == null || getTargetRoot().addAttachment(att.getInfo(), att.getStream()) == null)
					return false;
				// Removal only follows a successful add, so a failed add leaves the source
				// untouched.
				removeAttachment(node, att);
				item.updateId(getTargetRoot());
				return true;
			}
			if(!node.isEditable())
				return false;
			LazyStream resolvedStream = resolveValue(att);
			if(resolvedStream == null)
				return false;
			item.update(getTargetRoot(), resolvedStream);
			removeAttachment(node, att);
			return true;
		}

		/**
		 * Whole-node paste: a move goes to pasteItem, a copy to pasteNode.
		 */
		private boolean pasteResolved(SelectionItem item, Knoten node, boolean stackItem)
		{
			if(denyAll)
				return false;
			return moveMode ? pasteItem(item, node, stackItem)
				: pasteNode(node, stackItem);
		}

		/**
		 * With forceLink, only current-master nodes are linked under the root; a node from another
		 * document is deep-copied under the root; a current-master node is refused when it is a
		 * Credential or when wouldCycle(rootNode) holds, and otherwise linkNode and then a plain
		 * copy are tried.
		 */
		private boolean pasteNode(Knoten node, boolean fastMode)
		{
			if(forceLink)
			{
				if(!fastMode)
					return false;
				rootNode.linkChild(node);
				return true;
			}
			if(!fastMode)
			{
				NodeCopier copier = new NodeCopier(node, rootNode);
				boolean done = copier.copy();
				setRoot(copier.copied);
				return done;
			}
			if(node instanceof Credential || node.wouldCycle(rootNode))
				return false;
			if(linkNode(node))
				return true;

			// Fallback when linkNode refuses: a copy of the node is placed under the root; it takes
			// over the root's title when it has none, the ref and the kind.
			Knoten parent = rootNode.isEditable() ? node.copyTo(rootNode, false, true) : null;
			if(parent == null)
				return false;
			if(!inPlaceMode)
			{
				if(parent instanceof MailConversation)
					((MailConversation)parent).attachToParent();
				String rootTitle = rootNode.getTitle();
				if (!StringUtils.isEmpty(rootTitle) && StringUtils.isEmpty(parent.getTitle()))
					parent.setTitle(rootTitle);
				ObjectDomain.Ref<Knoten> refId = node.getAlternateRef();
				if(!ObjectDomain.isEmptyRef(refId))
					parent.setAlternateRef(refId);
			}
			parent.setType(node.getType());
			rootNode.setModified(true);
			setRoot(parent);
			return true;
		}

		/**
		 * Works only outside in-place mode, with a group root and a node that is a leaf or group
		 * and has a parent; a leaf is also refused when isRootOf holds for the root.
		 */
		private boolean linkNode(Knoten node)
		{
			if(inPlaceMode)
				return false;
			if(!CardFactory.isGroup(rootNode))
				return false;
			if(!CardFactory.isLeaf(node) && !CardFactory.isGroup(node))
				return false;
			if(CardFactory.isRootOf(rootNode) && CardFactory.isLeaf(node))
				return false;
			Knoten parent = node.getParent();
			if(parent == null)
				return false;
			// Copies the whole node under the root; the copy becomes the result node.
			Knoten copy = node.copyTo(rootNode, false, true);
			if(copy == null)
				return false;
			setRoot(copy);
			return true;
		}

		/**
		 * Attachment paste in either mode, refused by denyMove or by a missing or non-editable
		 * target; when a sub-root was created, it becomes the call result.
		 */
		private boolean pasteGroupItem(SelectionItem item, Knoten node, Knoten.Attachment att, boolean stackItem)
		{
			if(denyMove)
				return false;
			Knoten target = getTargetRoot();
			if(target == null || !target.isEditable())
				return false;

			// In copy mode, canPaste performs the copy itself rather than only checking it.
			boolean done = moveMode
				? pasteByRef(item, node, att, stackItem)
				: canPaste(node, att, stackItem);
			if(done && targetCache != null)
				setRoot(targetCache);

			if(done && !inPlaceMode && target.hasFlag(0))
				target.setType(CardFactory.TYPE_CATEGORY);
			return done;
		}

		/**
		 * Moves a whole node. Within the current master, the node is moved under the root and the
		 * result is true in every case; the later steps only decide whether a group node gets the
		 * root's home reference as its alternate ref. From another document, the node is
		 * deep-copied, and the original is unlinked only when the copy met no Credential,
		 * conversation or TagContainer.
		 */
		private boolean pasteItem(SelectionItem item, Knoten node, boolean stackItem)
		{
			if(denyPaste)
				return false;
			if(stackItem)
			{
				Knoten edSlot = currentMaster.getSlot(1);
				// okToAdd holds when the node from getSlot(1) lies below both the root and the
				// node; in that case the alternate ref is left alone.
				boolean okToAdd = (edSlot != null
					&& rootNode.isAncestorOf(edSlot)
					&& node.isAncestorOf(edSlot));
				// The move happens before the checks below, so it stands even when they return
				// early.
				node.moveTo(rootNode);
				if(inPlaceMode)
					return true;

				if(okToAdd)
					return true;
				if(!(node instanceof GroupNode))
					return true;
				if(!CardFactory.isGroup(rootNode))
					return true;
				Knoten root = ObjectDomain.resolve(rootNode.getHomeRef());
				if(root == null)
					return true;
				ObjectDomain.Ref<Knoten> refId = root.ref();
				if(ObjectDomain.isEmptyRef(refId))
					return true;
				((GroupNode)node).setAlternateRef(refId);
				return true;
			}
			if(node instanceof Credential)
				return false;
			else if(node instanceof MailConversation || node instanceof TagContainer)
				return false;
			if(node.isLockedOut())
				return false;

			NodeCopier copier = new NodeCopier(node, rootNode);
			if(!copier.copy())
				return false;
			if(copier.removeAllowed)
				Knoten.unlink(node);
			setRoot(copier.copied);
			item.updateFrom(copier.copied);
			return true;
		}

		/**
		 * Copies an attachment to the target: within the current master by adding it from its info
		 * and stream, otherwise by writing its data into a new stream; the parameter currentMaster
		 * hides the field of the same name.
		 */
		public boolean canPaste(Knoten node, Knoten.Attachment att, boolean currentMaster)
		{
			if(currentMaster)
				return getTargetRoot().addAttachment(att.getInfo(), att.getStream()) != null;
			return resolveValue(att) != null;
		}

		/**
		 * Opens att's data and attaches it to the target root; returns null when the info or the
		 * source stream is missing or when attaching throws.
		 */
		private LazyStream resolveValue(Knoten.Attachment att)
		{
			AttachmentInfo info = att.getInfo();
			if(info == null)
				return null;
			SeekableSource src = att.openStream();
			if(src == null)
				return null;
			try
			{
				Knoten target = getTargetRoot();
				return target.attachStream(info, src);
			}
			catch(Exception ignored)
			{
			}
			return null;
		}
	}
}
