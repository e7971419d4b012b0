/*
 * Shows the children of one Knoten in a lazy list. onCreate fixes favorites, search, overview and
 * root modes from the node and the intent, and onResume rebuilds the list each time. The rebuild
 * picks a data source by mode, binds it through NodeListAdapter, and reselects a row taken either
 * from the vault's current node or from the PickTask navigation stack. onPause releases the
 * sources and stores the selection and row size for that rebuild. With a PickTask present,
 * navigateTo writes the chosen node into the task and finishes instead of opening viewers, and
 * several menu items are hidden.
 */
package com.JalnoVo.Parole.Android.Modern;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import lib.core.android.args.IntentArgs;
import util.func.AttachCallback;
import util.core.StringUtils;
import app.hydrate.WrappedList;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Tools.DialogTask;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Android.Widget.LazyListAdapter;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.IconCache;
import com.JalnoVo.Parole.Android.PickTask;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.Tools.ActivityGlobalStack;
import com.JalnoVo.Parole.Android.Tools.BatchActionPrompter;
import com.JalnoVo.Parole.BaseListView;
import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.ChildList;
import com.JalnoVo.Parole.FavoritesList;
import com.JalnoVo.Parole.GroupNode;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailFilter;
import com.JalnoVo.Parole.SearchSession;
import com.JalnoVo.Parole.SortOrder;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

import java.util.Objects;

public class ActivityEasyList extends ParoleActivity
{
	/**
	 * The spinner position indexes this array directly, so its order lines up with the entries of
	 * the knotenSort array resource.
	 */
	private static final SortOrder[] sortOrders = new SortOrder[] { SortOrder.Parent, SortOrder.Index, SortOrder.Text, SortOrder.Created, SortOrder.Modified, SortOrder.AbsteigendIndex,
			SortOrder.AbsteigendText, SortOrder.AbsteigendCreated, SortOrder.AbsteigendModified };
	/**
	 * Static, so every instance of this activity hands the same list to its SharedItemListener.
	 */
	public static ClickHandlerList<Object> sharedHolder = new ClickHandlerList<>();

	LazyListView knotenList;
	/**
	 * Replaced by rebuildList on each resume and null before the first one; NodeSelector and
	 * addGroup reach it from outside that method.
	 */
	LazyListView.Selector selector;

	/**
	 * restoredNode is the entry to select again when the list is rebuilt; it is captured in
	 * onPause and recomputed in rebuildList.
	 */
	private Knoten node, restoredNode;
	/**
	 * Rows currently shown: a FavoritesList, SearchSession or ChildList by mode; released in
	 * onPause and dropped in onResume when its vault is no longer currentMaster.
	 */
	private BaseListView dataSource;
	private NodeListAdapter adapter;
	private LazyListView.ScalingUnitResizer unitResizer;
	/**
	 * Set once in onCreate: true only for a childless node that is not a category.
	 */
	private boolean overviewMode;
	private boolean searchMode;
	private boolean favoritesMode;
	private boolean rootMode;
	private TextView emptyText;
	private ProgressBar progressBar;
	private SearchSession searchSource;
	private EditText searchField;
	/**
	 * Non-null when the activity was started with a PickTask argument; loadNode and onCreate both
	 * read it from the call argument.
	 */
	private PickTask navigationStack;
	private boolean reloadOnResume = false;

	/**
	 * Opens the category editor with no node, and only at a childless node; reached from the
	 * add-category item and from the empty text in overview mode.
	 */
	private void addKategorie()
	{
		if (node == null)
			return;
		if (!rootMode)
			return;

		startCall(ActivityEditKategorie.class, null);
	}

	/**
	 * Wraps the shown node in a new GroupNode, selects it in the list and hands it to navigateTo,
	 * which routes it by folder and new status or stores it in the PickTask.
	 */
	private void addGroup()
	{
		Knoten node;

		node = this.node;
		if (node == null)
			return;
		node = new GroupNode(node);
		selector.setValue(node);
		navigateTo(node);
	}

	/**
	 * Every controller sets hideWhenDisabled, so its isItemEnabled checks decide visibility as
	 * well as enabling.
	 */
	private void setupMenu()
	{
		MenuBinder binder;

		if (rootMode)
			showMenuItem(R.menu.easy_menu_list);
		else
			showMenuItem(R.menu.easy_menu_kategorie);

		binder = new MenuBinder();
		binder.bindFile();
		binder.bindSettings().bindHelp();

		menuHelper.addMenuListener(R.id.menuItem_showStack, new MenuItemController()
		{
			{
				hideWhenDisabled = true;
			}


			@Override
			public boolean isItemEnabled(MenuItem item)
			{
				if (searchMode)
					return false;

				// The global stack entry appears only outside search and only while
				// settings.attachCache holds entries.
				return !settings.attachCache.isEmpty();
			}


			@Override
			public boolean onItemSelected(MenuItem item)
			{
				startCall(ActivityGlobalStack.class, node);

				return true;
			}
		});

		menuHelper.addMenuListener(R.id.menuItem_add, new MenuItemController()
		{
			{
				hideWhenDisabled = true;
			}


			@Override
			public boolean isItemEnabled(MenuItem item)
			{
				if (node == null)
					return false;
				if (!node.isAlive())
					return false;
				if (favoritesMode)
					return false;
				if (searchMode)
					return false;
				if (rootMode)
					return false;

				// Groups are added only under a live category, and never while in favorites,
				// search or root mode.
				return CardFactory.isCategory(node);
			}


			@Override
			public boolean onItemSelected(MenuItem item)
			{
				if (!isItemEnabled(item))
					return false;

				addGroup();

				return true;
			}
		});

		menuHelper.addMenuListener(R.id.menuItem_addKategory, new MenuItemController()
		{
			{
				hideWhenDisabled = true;
			}


			@Override
			public boolean isItemEnabled(MenuItem item)
			{
				if (node == null)
					return false;
				if (!node.isAlive())
					return false;
				if (navigationStack != null)
					return false;
				if (favoritesMode)
					return false;
				if (searchMode)
					return false;

				// Categories are added only at a childless node, and never while picking.
				return rootMode;
			}


			@Override
			public boolean onItemSelected(MenuItem item)
			{
				if (!isItemEnabled(item))
					return false;

				addKategorie();

				return true;
			}
		});

		menuHelper.addMenuListener(R.id.menuItem_search, new MenuItemController()
		{
			{
				hideWhenDisabled = true;
			}


			@Override
			public boolean isItemEnabled(MenuItem item)
			{
				if (node == null)
					return false;
				if (!node.isAlive())
					return false;
				if (favoritesMode)
					return false;
				if (searchMode)
					return false;

				return true;
			}


			@Override
			public boolean onItemSelected(MenuItem item)
			{
				final IntentExtras extras;

				if (!isItemEnabled(item))
					return false;

				// The new instance reads these extras in onCreate and takes searchMode from their
				// restored flag.
				extras = new IntentExtras();

				startCall(ActivityEasyList.class, node, extras);

				return true;
			}
		});

		menuHelper.addMenuListener(R.id.menuItem_edit, new MenuItemController()
		{
			{
				hideWhenDisabled = true;
			}


			@Override
			public boolean isItemEnabled(MenuItem item)
			{
				if (node == null)
					return false;
				if (!node.isAlive())
					return false;
				if (navigationStack != null)
					return false;
				if (searchMode)
					return false;

				return CardFactory.isCategory(node);
			}


			@Override
			public boolean onItemSelected(MenuItem item)
			{
				openNode(node);

				return true;
			}
		});

		menuHelper.addMenuListener(R.id.menuItem_sortOrder, new MenuItemController()
		{
			{
				hideWhenDisabled = true;
			}


			@Override
			public boolean isItemEnabled(MenuItem item)
			{
				if (node == null)
					return false;
				if (!node.isAlive())
					return false;
				if (navigationStack != null)
					return false;
				if (searchMode)
					return false;

				return CardFactory.isFolder(node);
			}


			@Override
			public boolean onItemSelected(MenuItem item)
			{
				// The dialog applies a new order as soon as the spinner changes, so onCreated has
				// nothing to add.
				new DialogTask<SortOrderDialog>(menuHelper)
				{
					@Override
					public SortOrderDialog createDialog()
					{
						return new SortOrderDialog();
					}


					@Override
					public void onCreated(SortOrderDialog v)
					{
					}
				}.show();

				return true;
			}
		});
	}


	private void registerChannelHandlers()
	{
		// None of these handlers is stored in a field. The nodeClicked handler returns true
		// without acting, and onStop clicks go to NodeSelector, which selects the node and enters
		// move mode.
		Objects.requireNonNull(Channels.nodeClicked).new ClickHandler(knotenList)
		{
			@Override
			public boolean onClick(Knoten item)
			{
				return true;
			}
		};

		new OpenKnotenListener(this, Objects.requireNonNull(Channels.onOpenKnoten), knotenList);

		new EditKnotenListener(this, Objects.requireNonNull(Channels.onEditKnoten), knotenList);

		new SharedItemListener(this, Objects.requireNonNull(sharedHolder), knotenList);

		new ParoleSelectionAdapter(this, Objects.requireNonNull(Channels.pairSignal), knotenList);

		new NodeSelector(this, Objects.requireNonNull(Channels.onStop), knotenList);
	}

	/**
	 * True only when an open currentMaster exists and the shown node is alive and belongs to that
	 * same vault; onResume restarts navigation otherwise.
	 */
	private boolean isNodeCurrent()
	{
		if ((currentMaster == null) || (!currentMaster.isOpen()))
			return false;
		if ((node == null) || (!node.isAlive()))
			return false;

		return (node.getVault() == currentMaster);
	}

	/**
	 * Accepts only non-folder items whose parent is a folder. An empty search text lets every such
	 * item pass; otherwise the text filter decides.
	 */
	private class SearchFilter implements MailFilter
	{
		private SearchSession.TextFilter filter;


		public SearchFilter(String aText)
		{
			if (!StringUtils.isEmpty(aText))
				filter = new SearchSession.TextFilter(aText, false, true, true);
		}


		@Override
		public boolean accepts(Knoten item, boolean immutable)
		{
			if (item == null)
				return false;
			if (CardFactory.isFolder(item))
				return false;
			if (!CardFactory.isFolder(item.getParent()))
				return false;

			if (filter == null)
				return true;

			return filter.accepts(item, immutable);
		}
	}

	/**
	 * Needs searchField, which onCreate creates only in search mode. Hiding the progress bar is
	 * posted to uiHandler so the view is changed on the UI thread.
	 */
	private BaseListView createSearchSource()
	{
		searchSource = new SearchSession(node);
		searchSource.setOnDone(new AttachCallback()
		{
			@Override
			public void run()
			{
				ActivityEasyList.uiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}
				});
			}
		});

		searchSource.setFilter(new SearchFilter(searchField.getText().toString()));
		searchSource.setOrder(Knoten.SEARCH_ORDER);

		return searchSource;
	}

	/**
	 * selects the current root node again once the prompter reports back,
	 * if it is a child of the shown node.
	 */
	private void promptCurrentRoot()
	{
		SyncVault mail;
		Knoten root;

		// only once
		reloadOnResume = false;

		mail = ParoleActivity.currentMaster;
		if (mail == null)
			return;
		if (node == null)
			return;

		root = mail.getCurrent();
		if (root == null)
			return;
		// Only a direct child of the shown node is prompted; for example, a grandchild as the
		// vault's current node returns here.
		if (root.getParent() != node)
			return;

		new BatchActionPrompter(this, root)
		{
			@Override
			protected void onFailed(WrappedList<Knoten> items)
			{
				// The root is reselected only while it is still attached.
				if (root.isAttached())
					selector.setValue(root);
			}

		}.start();
	}

	/**
	 * Precedence is search, then favorites, then overview, then the plain category text;
	 * getSubtitle follows the same order.
	 */
	private void updateEmptyText()
	{
		if (searchMode)
			emptyText.setText(R.string.ams_leer);
		else
			if (favoritesMode)
			emptyText.setText(R.string.ael_noFav);
		else
				if (overviewMode)
			emptyText.setText(R.string.ael_noData);
		else
			emptyText.setText(R.string.easy_list_leer);
	}

	public void showNodeIcon()
	{
		ImageFitView icon;

		if (node == null)
			return;

		icon = new IconController().getIconView();
		if (icon == null)
			return;

		// The title bar icon is hidden when IconCache cannot bind one for the node.
		if (!IconCache.bind(node, icon))
			getActiveTitleBar().setIconVisible(false);
	}

	@Override
	public String getSubtitle()
	{
		if (searchMode)
			return "Find";

		if (favoritesMode)
			return "Favorites";

		if (overviewMode)
			return "Overview";

		return "Category";
	}

	/**
	 * Without a node or in search, back is plain. In pick mode the task gets init(false) first, in
	 * contrast to the init(true) used when a pick completes. A childless node uses onNavigateUp.
	 */
	@Override
	public void onBackPressed()
	{
		if (node == null)
		{
			super.onBackPressed();

			return;
		}

		if (searchMode)
		{
			super.onBackPressed();

			return;
		}

		if (navigationStack != null)
		{
			navigationStack.init(false);
			super.onBackPressed();

			return;
		}

		if (rootMode)
		{
			onNavigateUp();

			return;
		}

		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		final IntentExtras extras;

		super.onCreate(savedInstanceState);

		// The node must load first because every mode below is derived from it; an invalid node
		// ends the activity before any view is set up.
		node = loadNode(savedInstanceState);

		if ((node == null) || (!node.isValid()))
		{
			finish();

			return;
		}

		favoritesMode = CardFactory.isFavorites(node);
		// Example: 3 children give rootMode false; 0 children give rootMode true, and overviewMode
		// too unless the node is a category.
		rootMode = getChildCount(node) == 0;
		overviewMode = rootMode && (!CardFactory.isCategory(node));

		setContentView(R.layout.activity_easy_list);

		knotenList = (LazyListView)findViewById(R.id.el_knotenList);
		// The base size of 100 is only initial; rebuildList replaces it with the saved zeileSize.
		unitResizer = new ScrollPaddingResizer(this, Objects.requireNonNull(knotenList), 10f, 90f, true);
		unitResizer.setScale(1.2f);
		knotenList.setUnitResizer(unitResizer);
		unitResizer.setBaseItemSize(100);

		knotenList.setMoveModeInformer(new LazyListView.MoveModeInformer()
		{
			@Override
			public boolean onMoveModeRequested(boolean onList)
			{
				// Move mode is refused while searching.
				return !searchMode;
			}


			@Override
			public void onMoveModeChanged(boolean ok)
			{
			}
		});

		// receive navigation intent
		extras = new IntentExtras();
		extras.readFrom(getIntent());
		searchMode = extras.restored;

		navigationStack = PickTask.of(getCallArgument());

		if (searchMode)
		{
			DialogActivity.SipController sipController = new DialogActivity.SipController();
			sipController.setConfigBoolRes(R.bool.show_search_title_icon);

			searchField = sipController.getInput();
			searchField.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}


				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}


				@Override
				public void afterTextChanged(Editable s)
				{
					applySearch(s.toString());
				}
			});

			// The progress bar stays visible until the search source's done callback hides it.
			new ProgressController().setProgressVisible(true);
			progressBar = getActiveTitleBar().getProgressBar();
			progressBar.setIndeterminate(true);
			progressBar.setVisibility(View.VISIBLE);
		}

		emptyText = (TextView)findViewById(R.id.el_leer);
		emptyText.setVisibility(View.GONE);
		updateEmptyText();
		emptyText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tapping the empty text leaves favorites and search, adds a category in overview,
				// and otherwise adds a group.
				if (favoritesMode)
				{
					finish();

					return;
				}

				if (searchMode)
				{
					finish();

					return;
				}

				if (overviewMode)
				{
					addKategorie();
					return;
				}

				addGroup();
			}
		});

		// Both calls need knotenList, so they run after it is looked up; the list gets its adapter
		// only later, in rebuildList.
		setupMenu();
		registerChannelHandlers();

		attachList(knotenList);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		node = null;
		restoredNode = null;

		dataSource = null;

		if (knotenList != null)
		{
			// Detaches the adapter and selector so the list stops pointing at this activity's
			// data.
			knotenList.setItems(null);
			knotenList.setSelector(null);
		}

		if (navigationStack != null)
			navigationStack = null;
	}

	@Override
	protected void onPause()
	{
		// The list scale is saved before sources are closed so rebuildList can restore it.
		ParoleSettings.instance.zeileSize.setValue(unitResizer.getBaseItemSize());
		super.onPause();

		if (dataSource != null)
			dataSource.release();
		if (searchSource != null)
			searchSource.release();

		dataSource = null;
		searchSource = null;
		restoredNode = null;
		// The selection is taken after restoredNode is cleared, so only a Knoten currently
		// selected survives; rebuildList may replace it.
		if (selector != null)
		{
			Object item = selector.getValue();

			if (item instanceof Knoten)
				restoredNode = (Knoten)item;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (isFinishing())
			return;

		// The deferred action restarts navigation when the shown node no longer matches the open
		// vault.
		if (!isNodeCurrent())
		{
			new DeferredAction()
			{
				@Override
				protected void execute(Navigator delegate)
				{
					delegate.restart();
				}
			};

			return;
		}

		// A PickTask that is already loaded closes this level as well.
		if ((navigationStack != null) && (navigationStack.isLoaded()))
		{
			finish();

			return;
		}

		if (reloadOnResume)
			promptCurrentRoot();

		ParoleSettings.instance.mode.setValue(2);

		if (searchSource != null)
		{
			// Sources from a different master are dropped and rebuilt in rebuildList.
			if ((searchSource.getVault() != currentMaster))
				searchSource = null;
		}

		if (dataSource != null)
		{
			if ((dataSource.getVault() != currentMaster))
				dataSource = null;
		}

		// Rebuilt on every resume, since onPause released the sources.
		rebuildList();

		notifyHelpVisibility(true);

		showNodeIcon();
	}

	// //////////////////////////////////////////////////////////////////////////
	//
	// node custom behaviour
	//
	// //////////////////////////////////////////////////////////////////////////

	boolean openNode(Knoten node)
	{
		if (node == null)
			return false;

		if (CardFactory.isCategory(node))
			startCall(ActivityEditKategorie.class, node);
		else
			if (CardFactory.isFolder(node))
				startCall(ActivityEasyList.class, node);
		else
		{
			currentMaster.setCurrent(this.node);
			startCall(ActivityEasyKnotenEdit.class, node);
		}

		return true;
	}

	private void applySearch(String text)
	{
		if (!searchMode)
			return;
		if (searchSource == null)
			return;

		if (progressBar != null)
			progressBar.setVisibility(View.VISIBLE);

		// Each text change replaces the whole filter and shows progress again until the search
		// reports done.
		searchSource.setFilter(new SearchFilter(text));
	}

	/**
	 * Without a PickTask, folders open as a list, new or untitled nodes open in the editor, and
	 * others open in the viewer. With a PickTask, a false setItem aborts, and a new editable node
	 * goes to the editor. A folder then opens a nested list on the same task, and anything else
	 * completes the pick with init(true) and finish.
	 */
	final boolean navigateTo(Knoten node)
	{
		if (node == null)
			return false;
		if (navigationStack == null)
		{
			currentMaster.setCurrent(this.node);
			if (CardFactory.isFolder(node))
				startCall(ActivityEasyList.class, node);
			else
				if (needsEditor(node))
				startCall(ActivityEasyKnotenEdit.class, node);
			else
				startCall(ActivityEasyKnoten.class, node);

			return true;
		}

		if (!navigationStack.setItem(node))
			return false;

		if (node.isNew())
		{
			if (CardFactory.isEditable(node))
			{
				startCall(ActivityEasyKnotenEdit.class, node);

				return true;
			}
		}

		if (CardFactory.isFolder(node))
			startCall(ActivityEasyList.class, navigationStack);
		else
		{
			navigationStack.init(true);
			finish();
		}

		return true;
	}

	/** A row asked to mail its node's address: a new mail to it is started. */
	boolean onPairSelected(Channels.Pair pair, boolean isSelectedView)
	{
		// Both the item and its meta are required before a mail is started.
		if ((pair == null) || (pair.item == null) || (pair.meta == null))
			return false;

		return startMail(pair.item, pair.meta, true);
	}

	/**
	 * True for new nodes and for nodes without a title, so they open in the editor instead of the
	 * viewer.
	 */
	private boolean needsEditor(Knoten node)
	{
		if (node == null)
			return false;
		if (node.isNew())
			return true;
		if (StringUtils.isEmpty(node.getTitle()))
			return true;

		return false;
	}

	@Override
	protected void onCallResult(CallResult result)
	{
		// When the editor returns under a PickTask whose item is still alive, the pick completes
		// and the result is not passed to super.
		if (result.target == ActivityEasyKnotenEdit.class)
		{
			if (navigationStack != null)
			{
				final Knoten node = navigationStack.getItem();

				if ((node != null) && (node.isAlive()))
				{
					navigationStack.init(true);
					finish();

					return;
				}
			}
		}

		// Result code 346 makes the next resume run promptCurrentRoot.
		if (result.resultCode == 346)
			reloadOnResume = true;

		super.onCallResult(result);
	}

	/**
	 * Returns -1 for null, which never equals 0, so a null node cannot count as root.
	 */
	static int getChildCount(Knoten node)
	{
		if (node == null)
			return -1;

		return node.getChildren().size();
	}

	@Override
	protected void onContentShown(boolean onlyWidgets)
	{
		// The node may have become invalid while hidden, so the activity closes instead of showing
		// stale content.
		if ((node == null) || (!node.isValid()))
		{
			finish();

			return;
		}

		refreshList();
		setTitle(node.getTitle());

		super.onContentShown(onlyWidgets);
	}

	/**
	 * Saved state wins. Otherwise the PickTask item is used if it is a folder, else vault slot 1;
	 * with no PickTask the result is null and onCreate finishes.
	 */
	private Knoten loadNode(Bundle savedInstanceState)
	{
		Knoten node;

		// try to restore from the saved state
		node = restoreKnoten(savedInstanceState);
		if (node != null)
			return node;

		// try to read a node as stack item
		navigationStack = PickTask.of(getCallArgument());
		if (navigationStack == null)
			return null;

		node = navigationStack.getItem();
		if (CardFactory.isFolder(node))
			return node;

		return currentMaster.getSlot(1);
	}

	final void refreshList()
	{
		// Does nothing until the first rebuildList has created the adapter.
		if (adapter == null)
			return;

		// request update
		if (progressBar != null)
			progressBar.setVisibility(View.VISIBLE);

		adapter.getBoundSource().refresh();
	}

	private boolean rebuildList()
	{
		Knoten root;
		int len;

		// safety check
		if (node == null)
			return false;

		// First choice: the vault's current node, if it is a direct child of the shown node.
		root = currentMaster.getCurrent();
		if ((root != null) && (root.getParent() == node))
			restoredNode = root;
		else
		{
			if (navigationStack == null)
			{
				// no navigation stack
				currentMaster.setCurrent(node);
				restoredNode = node;
			}
			else
			{
				// The depth of root below the shown node; a value below 1 falls back to the stack
				// item.
				len = (root != null)
						? root.getLevelBelow(node)
						: 0;
				if (len < 1)
				{
					// stack fallback
					root = navigationStack.getItem();
					len = (root != null)
							? root.getLevelBelow(node)
							: 0;
				}

				// walk up to the child of the shown node
				if (len > 1)
				{
					restoredNode = root;
					for (; len > 1; )
					{
						if (restoredNode == null)
							break;

						restoredNode = restoredNode.getParent();
						len--;
					}
				}
			}
		}

		setTitle(node.getTitle());

		// Favorites take precedence over search, and ChildList is the default.
		if (favoritesMode)
			dataSource = new FavoritesList(node);
		else
			if (searchMode)
			dataSource = createSearchSource();
		else
			dataSource = new ChildList(node, rootMode);

		// The argument is a layout resource, which getLayoutId returns for every row.
		adapter = new NodeListAdapter(R.layout.knotenzeile_easy);
		adapter.bindSource(dataSource);

		// The row size stored in onPause is applied before the list takes the adapter.
		final int kh = ParoleSettings.instance.zeileSize.getValue();
		unitResizer.setBaseItemSize(kh);

		knotenList.setItems(adapter);

		// update selection handler
		selector = Objects.requireNonNull(knotenList).new Selector()
		{
			@Override
			public boolean canSelect(Object b)
			{
				return true;
			}
		};

		knotenList.setSelector(selector);
		// The selection is set only after the new selector is installed, and before the source
		// refresh loads data.
		if (restoredNode != null)
			selector.setValue(restoredNode);

		knotenList.stopAutoScroll();

		dataSource.refresh();

		return true;
	}

	/**
	 * Binds each Knoten to a KnotenZeileEasy row and turns duplicating off in favorites mode. It
	 * keeps its source so refreshList can refresh it later.
	 */
	private class NodeListAdapter extends LazyListAdapter<Knoten, KnotenZeileEasy>
	{
		private int		rowHeight;
		private BaseListView	boundSource;

		public NodeListAdapter(int rowHeight)
		{
			this.rowHeight = rowHeight;
		}


		public BaseListView getBoundSource()
		{
			return boundSource;
		}


		@Override
		protected Knoten getItem(KnotenZeileEasy aCell)
		{
			return aCell.getKnoten();
		}


		@Override
		protected void bind(KnotenZeileEasy aCell, Knoten aNode)
		{
			aCell.setKnoten(aNode);

			aCell.canDuplicate = !favoritesMode;
		}


		@Override
		protected int getLayoutId(Knoten item)
		{
			return rowHeight;
		}

		/**
		 * A null source is stored, but setSource is skipped, so the adapter keeps its previous
		 * items.
		 */
		public void bindSource(BaseListView source)
		{
			this.boundSource = source;
			if (boundSource == null)
				return;

			// fetch new data
			setSource(boundSource.getItems());
		}
	}

	/**
	 * Opens on the node's current order, and applies each spinner choice straight to the node
	 * before refreshing dataSource; there is no confirm step.
	 */
	private class SortOrderDialog extends Dialog
	{
		private Spinner sortSpinner;

		public SortOrderDialog()
		{
			super(ActivityEasyList.this);
			setContentView(R.layout.sort_order_dialog);

			setTitle(R.string.kpc_Sort);

			sortSpinner = (Spinner)findViewById(R.id.sod_Sort);

			ArrayAdapter<CharSequence> sortAdapter;
			sortAdapter = ArrayAdapter.createFromResource(getContext(),
					R.array.knotenSort, android.R.layout.simple_spinner_item);
			sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sortSpinner.setAdapter(sortAdapter);

			sortSpinner.setSelection(positionOf(node.getSortOrder()));
			sortSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					if (node == null)
						return;

					node.setSortOrder(sortOrderAt(position));
					dataSource.refresh();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});

		}

		private SortOrder sortOrderAt(int index)
		{
			return sortOrders[index];
		}


		private int positionOf(SortOrder order)
		{
			int i;

			for (i = 0; i < sortOrders.length; i++)
			{
				if (sortOrders[i] == order)
					return i;
			}

			// An order not in the array maps to position 0, Parent.
			return 0;
		}
	}

	/**
	 * Adds nothing to IntentArgs; onCreate reads its restored flag as searchMode.
	 */
	private static class IntentExtras extends IntentArgs
	{
	}
}
