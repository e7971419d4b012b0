/*
 * Abstract list-row view group that shows one Knoten. It arranges child views found by id in
 * onFinishInflate: expander, icon, art badge, header and path text and a filler line from the
 * left, and status, handle, admin-link and count views from the right. setKnoten binds a node and
 * refreshes the admin link and art badge. onMeasure and onLayout then place the children from the
 * row height, the indent (by level or IndentScroll offset) and the horizontal offset stored by
 * setScroll. Taps, long clicks, Enter and D-pad keys and context-menu items become Channels
 * dispatches or direct edits of the node and its vault.
 */
package com.JalnoVo.Parole.Android.Classic;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.Toast;

import app.data.OperationList;
import app.hydrate.BaseStream;
import app.hydrate.ObjectDomain;
import app.threads.TaskManager;
import app.ui.LayoutUtils;
import app.ui.poster.ReportTask;

import com.JalnoVo.Android.Tools.ContextMenuHelper;
import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Android.Widget.LazyListAdapter;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Android.Widget.ListItemAction;
import com.JalnoVo.Android.Widget.IndentScroll;
import com.JalnoVo.Android.Widget.SeekableReader;
import com.JalnoVo.Android.Widget.SelectableItem;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.ImEx.ActivityImEx;
import com.JalnoVo.Parole.Android.IconCache;
import com.JalnoVo.Parole.Android.KnotenExpander;
import com.JalnoVo.Parole.Android.KnotenHeaderText;
import com.JalnoVo.Parole.Android.KnotenStatusIndicator;
import com.JalnoVo.Parole.Android.Mail.ActivityMail;
import com.JalnoVo.Parole.Android.Mail.ActivityReceivers;
import com.JalnoVo.Parole.Android.Mail.MailSettingsChecker;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.BaseListView;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.SortOrder;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.TagContainer;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.TypeResolver;
import com.JalnoVo.Parole.AttributedItem;
import com.JalnoVo.Parole.RecordWriter;
import com.JalnoVo.Video.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Anzeige für einen Knoten.<br/>
 */
abstract public class KnotenView extends ViewGroup implements Checkable, SeekableReader, SelectableItem, ListItemAction
{
  // View statuses
  private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

  // Layout
  protected int itemHeight;
  /**
   * When true, onLayout posts a relayout on every pass in which the header still requests layout,
   * not only on the first such pass.
   */
  protected boolean relayoutOnChange;
  /**
   * Recomputed each time the context menu is created: true only for a valid node whose isEditable
   * returns true. Many controllers' isItemEnabled require it, so those items stay disabled until a
   * menu has been created for such a node.
   */
  protected boolean readOnly;
  protected ImageFitView iconView;
  /**
   * Result of the last IconCache.bind in updateIcon; onMeasure and onLayout give the icon a column
   * only while this is true.
   */
  protected boolean iconVisible = false;
  protected KnotenStatusIndicator statusIndicator;
  protected KnotenExpander expander;
  protected ImageView artView;
  protected ImageView adminLinkView;
  protected AutoSizeText countText;
  /**
   * Filler line right of the header text. onMeasure measures it and sets its visibility whenever
   * it runs, so an inflated layout needs a view with id trl_line.
   */
  protected ImageView lineView;
  protected ImageView strikeLineView;
  protected View handleView;
  /**
   * Horizontal scroll in pixels, set through setScroll; onLayout shifts the left start by its
   * negative and onMeasure adds it to the room available for the header.
   */
  protected int scrollOffset;
  /**
   * Left inset recomputed in every onMeasure: row height times indentLevel, or the negated
   * IndentScroll offset when sizeInfo is set, plus one row height when an expander exists.
   */
  private int indentOffset;
  /**
   * When set, its offset replaces the indentLevel-based indentation in onMeasure.
   */
  protected IndentScroll.Scroller sizeInfo;
  /**
   * Pixel bounds from dimension resources, read only when an art view exists, used by onMeasure to
   * clamp the art width.
   */
  private int artMinWidth, artMaxWidth;

  /**
   * Reloaded from the fastStatus setting by beforeMeasure and set by a successful icon long click;
   * while true, an icon click first tries to start a drag.
   */
  protected boolean dragging;
  /**
   * Whether the header requested layout during the previous onLayout, so a request that persists
   * posts only one extra layout unless relayoutOnChange is set.
   */
  private boolean headerAttention;

  /**
   * Selection as reported by the list through setListSelected; syncListSelected copies it into the
   * checked state and the header.
   */
  protected boolean listSelected;
  /**
   * Set when setLazySelected dispatches a selection and cleared when the list confirms it, so
   * repeated lazy requests send only one dispatch.
   */
  protected boolean lazySelectPending;
  // Backing data
  protected Knoten knoten;
  /**
   * Reference taken in setKnoten from the bound node; getKnoten resolves it again when the held
   * node reports itself invalid.
   */
  private ObjectDomain.Ref<Knoten> knotenRef;
  /**
   * Depth used for indentation, one row height per level, when no sizeInfo is set; 0 gives no
   * indent.
   */
  protected int indentLevel = 0;
  /**
   * While true, onInterceptTouchEvent keeps all touches from the children, taps do not open the
   * node and an icon long click does not start a drag.
   */
  protected boolean inactive = false;

  //
  protected KnotenHeaderText headerText;
  protected AutoSizeText pathText;
  /**
   * Checkable state; setChecked refreshes the drawable state so onCreateDrawableState can merge
   * CHECKED_STATE_SET.
   */
  private boolean checked = false;
  /**
   * Created by setupContextMenu. Every KnotenMenu add method registers listeners on it, so
   * setupContextMenu must have run before a builder is used.
   */
  protected ContextMenuHelper contextMenu;
  /**
   * Makes onMenuItemsAdded run once per view, on the first menu creation for a valid node, so
   * listeners are not registered a second time.
   */
  private boolean menuAdded;

  public KnotenView(Context context)
  {
    this(context, null);
  }

  public KnotenView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  // ---------------------------------------------------------------------------
  // ---------------------------------------------------------------------------
  // Private Helpers
  // ---------------------------------------------------------------------------
  private int getAdminLinkLevel()
  {
    // Drawable level for the admin link icon: 2 when the node itself has admin flag 16, 1 when it
    // only inherits that flag, and 0 when no node is bound, neither flag is set, or either check
    // throws.
    if (knoten == null)
      return 0;
    try
    {
      if (knoten.hasAdminFlag (16))
        return 2;
      if (knoten.hasInheritedAdminFlag (16))
        return 1;
    }
    catch (Exception ex)
    {
    }
    return 0;
  }

  /**
   * Determine icon for knoten art
   *
   * @return Icon index
   */
  private int getKnotenArt()
  {
    // Picks the art drawable level by node kind, checked in this order: mail conversations, tag
    // containers, credentials, fields. Any other node, or no node, gives 0, which updateKnotenArt
    // turns into a hidden art view.
    if (knoten == null)
      return 0;

    // Mail stuff
    if (knoten instanceof MailConversation)
    {
      MailConversation mc = (MailConversation)knoten;
      if (!mc.isUnread())
      {
        return 1;
      }
      if (mc.hasLead())
      {
        return 2;
      }
      // Reached only for an unread conversation without a lead; such a conversation gets 3 when
      // tryAttachOwner returns true and 4 otherwise, while a read one gets 1 and an unread one
      // with a lead gets 2.
      if (mc.tryAttachOwner())
      {
        return 3;
      }
      return 4;
    }

    if (knoten instanceof TagContainer)
    {
      return 2;
    }
    if (knoten instanceof Credential)
    {
      Credential kt = (Credential)knoten;
      // Owner wins with 5. A non-owner without a shared label gets 6. A shared credential gets 10
      // when isUnflaggedShared holds and 9 otherwise.
      if (kt.isOwner())
      {
        return 5;
      }
      else if (!kt.hasSharedLabel())
      {
        return 6;
      }
      else if (kt.isUnflaggedShared())
      {
        return 10;
      }
      else
        return 9;
    }
    if (knoten.isField())
    {
      // Choosing the level for a field also sets flag 64 on its first definition, so this method
      // has a side effect. get(0) requires the field to have at least one definition.
      AttributedItem at = knoten.getDefinitions().get(0);
      at.setFlag ((short) 64);
      return 8;
    }

    return 0;
  }
  //
  private CharSequence getPfad()
  {
    // Builds the ancestor path from the outermost node down, leaving out the root and the node
    // itself, joined with " / ". Example: for root > A > B > node, B is inserted first, then A is
    // inserted before it, and the walk stops at root because its parent is null, giving "A / B".
    // For a node directly under the root the list stays empty and the result is an empty string.
    if (knoten == null)
      return null;

    ArrayList<CharSequence> ll = new ArrayList<CharSequence>();
    Knoten kp = knoten.getParent();
    while (kp != null)
    {
      Knoten kx = kp.getParent();
      if (kx == null)
        break;
      ll.add (0, kp.getName());
      kp = kx;
    }
    return TextUtils.join (" / ", ll);
  }
  //
  private void setupAdminLink()
  {
    // Installs the admin link's click handlers and sets its first visibility. It is called from
    // onFinishInflate, before any node is bound, and returns at once when the layout has no admin
    // link view.
    if (adminLinkView == null)
      return;
    adminLinkView.setOnClickListener (new OnClickListener()
    {
      public void onClick (View v)
      {
        // Toggles whether the vault's slot-16 node is among this node's links: removes it when
        // present, adds it otherwise. Then it updates the icon and dispatches onAlert. Nothing
        // changes when that slot is empty or holds this node.
        Knoten adminLink = knoten.getVault().getSlot(16);
        if ((adminLink == knoten) || (adminLink == null))
          return;

        // Change parent
        if (knoten.getLinks().contains (adminLink))
          knoten.removeItem (adminLink);
        else
          knoten.add (adminLink);

        // Change visibility of our icon
        updateAdminLink();

        // Need to refresh the current tab
        Channels.onAlert.dispatch(KnotenView.this,  null);
      }
    });


    // A long press dispatches onPaused with the node instead of toggling, then updates the icon,
    // and always consumes the event.
    adminLinkView.setOnLongClickListener (new OnLongClickListener()
    {
      @Override
      public boolean onLongClick (View v)
      {
        Channels.onPaused.dispatch(KnotenView.this, knoten);
        // Change visibility of our icon
        updateAdminLink();
        return true;
      }
    });
    updateAdminLinkVisibility();
  }
  // Helper
  protected boolean hitsExpander (MotionEvent ev)
  {
    // True when the event point falls inside the expander's hit rectangle; false when the row has
    // no expander.
    return isPointInView (expander, ev);
  }

  /**
   * Starts a drag only for a bound, draggable node by dispatching onReset. The result tells the
   * icon listeners whether a drag began.
   */
  protected boolean tryDrag()
  {
    if ((knoten != null) && (knoten.isDraggable()))
    {
      Channels.onReset.dispatch(this,  knoten);
      return true;
    }
    return false;
  }

  /**
   * Shared by the header and icon click listeners; an inactive row ignores the tap.
   */
  public void onTap()
  {
    if (!inactive)
      openKnoten();
  }
  public void beforeMeasure()
  {
    // Reloads drag mode from the fastStatus setting. It runs when onLayout sees the row's top move
    // and when a different node is bound, so a drag flag set by a long click lasts only until
    // then.
    dragging = ParoleSettings.instance.fastStatus.getValue();
  }
  // ---------------------------------------------------------------------------
  // Verlängerte Helfer
  // ---------------------------------------------------------------------------
  protected BaseListView getAbgleicher()
  {
    // Reaches the BaseListView through the enclosing list's adapter. Null when the row is not
    // inside a LazyListView whose adapter is a KnotenRowAdapter.
    KnotenRowAdapter li = getZeileList();
    return (li == null ) ? null : li.getBaseListView();
  }
  // ---------------------------------------------------------------------------
  // Zur Nutzung
  // ---------------------------------------------------------------------------
  /**
   * (Re-) Login the backing knoten
   *
   * @return The knoten
   */
  public Knoten getKnoten()
  {
    // Returns the held node, re-resolving it through knotenRef when the node reports itself
    // invalid. The resolved value, which may be null, replaces the field for later calls.
    Knoten bs = knoten;
    if (bs != null && !bs.isValid())
    {
      knoten = ObjectDomain.resolve (knotenRef);
      if (knoten != null)
        knoten = knoten;
    }
    return knoten;
  }
  // List view
  protected LazyListView getListView()
  {
    // Walks the whole parent chain to the nearest LazyListView ancestor, so a row nested inside
    // intermediate view groups still finds its list. Null when there is none.
    ViewParent  p = getParent();
    while (p != null)
    {
      if (p instanceof LazyListView)
      {
        return (LazyListView)p;
      }
      p = p.getParent();
    }
    return null;
  }
  //
  protected KnotenRowAdapter getZeileList()
  {
    // Null when there is no list or when the list's adapter is some other LazyListAdapter type.
    LazyListView lv = getListView();
    if (lv == null)
      return null;
    LazyListAdapter  la = lv.getItems();
    return (la instanceof KnotenRowAdapter) ? (KnotenRowAdapter)la : null;
  }
  //
  protected void onPressed()
  {
    if (knoten == null)
    {

    }
  }
  //
  protected void openKnoten()
  {
    // Dispatches onOpenKnoten unless the node is top level while isDragEnabled returns true. Since
    // isDragEnabled returns false in this class, every bound node opens here unless a subclass
    // overrides it.
    if (knoten != null)
    {
      if (!knoten.isTopLevel() || !isDragEnabled())
      {
        Channels.onOpenKnoten.dispatch(this, knoten);
      }
    }
  }

  @Override
  public boolean isChecked()
  {
    return checked;
  }
  // ---------------------------------------------------------------------------
  // Interne Updater
  // ---------------------------------------------------------------------------
  protected void updateAdminLink()
  {
    // Updates visibility first and sets the drawable level from getAdminLinkLevel only when the
    // icon ends up shown.
    if (adminLinkView == null)
      return;
    if (updateAdminLinkVisibility())
    {
      Drawable dr = adminLinkView.getDrawable();
      if (dr != null)
        dr.setLevel (getAdminLinkLevel());
    }
  }

  protected boolean updateAdminLinkVisibility()
  {
    if (adminLinkView == null)
      return false;
    // Shown only when the showAdminLink setting is on, a node is bound and open, and its vault has
    // a slot-16 node. The slot is read only after the first checks pass, so getVault is never
    // reached for a missing node. GONE removes the icon's column from measure and layout. Callers
    // receive the decision so they can skip further work.
    boolean show = ParoleSettings.instance.showAdminLink.getValue() && (knoten != null) && knoten.isOpen();
    if (show)
    {
      show = knoten.getVault().getSlot(16) != null;
    }
    adminLinkView.setVisibility (show ? View.VISIBLE : View.GONE);
    return show;
  }
  //
  protected void updateKnotenArt()
  {
    // Level 0 hides the art view with GONE, so onMeasure and onLayout reserve no width for it; any
    // other level shows it.
    if (artView == null)
      return;
    int level = getKnotenArt();
    Drawable dr = artView.getDrawable();
    if (dr != null)
      dr.setLevel (level);
    artView.setVisibility (level<1 ? View.GONE : View.VISIBLE);
  }
  //
  protected void updateHeader()
  {
    // Requires a bound node. A new node whose name is null or empty shows the neuerKnoten string
    // instead. setDefaultText gets a reference comparison with getName's result, which is true
    // when that placeholder was substituted.
    String tx = knoten.getName();
    if (knoten.isNew() && ((tx == null) || (tx.length()<1)))
    {
      tx = getContext().getString(R.string.neuerKnoten);
    }
    headerText.setText (tx);
    headerText.setDefaultText (tx != knoten.getName());
  }
  // Icon (re-) create on demand
  public void updateIcon()
  {
    // IconCache.bind reports whether an icon was bound. That result sets the icon's visibility
    // and, through iconVisible, whether measure and layout give it a square column.
    iconVisible = IconCache.bind (knoten, iconView);
    iconView.setVisibility (iconVisible ? View.VISIBLE : View.GONE);
  }

  protected void updatePath()
  {
    // Uses pathText without a check, so only rows whose layout has a trl_pfad view can call this.
    pathText.setText (getPfad());
  }

  // ---------------------------------------------------------------------------
  // Kontextmenü
  // ---------------------------------------------------------------------------
  protected void setupContextMenu (int menuId)
  {
    setupContextMenu (menuId, true);
  }

  protected void setupContextMenu (int menuId, boolean onHeader)
  {
    // Does nothing when the context provides no DialogManager. The menu anchors to the header when
    // onHeader is true and a header exists, otherwise to the row itself.
    DialogManager dlgm = DialogManager.fromContext (getContext());
    if (dlgm == null)
      return;
    View view;
    if (onHeader)
      view = headerText;
    else
      view = this;
    View target = (view == null) ? this : view;
    contextMenu = new ContextMenuHelper (target, menuId)
    {
      @Override
      protected boolean canShow (DialogManager.MenuContext mc)
      {
        // Stores the current node as the menu context's data and allows the menu only when a node
        // is bound.
        return (mc.data = knoten) != null;
      }

      @Override
      protected void onCreateContextMenu (ContextMenu menu, DialogManager.MenuContext mc)
      {
        // Works on a local copy of the node. An invalid or missing node leaves readOnly false and
        // returns before hiding items or adding listeners. When readOnly is true the readonly item
        // is hidden. Listeners are added through onMenuItemsAdded only on the first creation for a
        // valid node.
        Knoten bs = knoten;
        boolean open = (bs != null) && bs.isValid();
        readOnly = open && knoten.isEditable();
        if (!open)
          return;
        if (readOnly)
        {
          MenuItem item = menu.findItem (R.id.menuItemKnoten_readonly);
          if (item != null)
            item.setVisible (false);
        }
        if (!menuAdded)
        {
          menuAdded = true;
          onMenuItemsAdded (new KnotenMenu());
        }
      }
    };
    dlgm.registerContextMenu (contextMenu);
  }

  // ---------------------------------------------------------------------------
  // Aufspaltung in Bearbeiter
  // ---------------------------------------------------------------------------

  protected class KnotenMenu
  {
    /**
     * Builder whose methods each register one or more MenuItemControllers on contextMenu and
     * return this for chaining; several controllers set hideWhenDisabled in an instance
     * initializer. Delete is enabled for removable nodes while readOnly holds and passes the node
     * to onTick.
     */
    public final KnotenMenu addDelete()
    {
      contextMenu.addListener (R.id.menuItemKnoten_delete, new MenuItemController()
      {
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          return readOnly && (knoten != null) && knoten.isRemovable();
        }

        public boolean onItemSelected (MenuItem item)
        {
          return Channels.onTick.dispatch(KnotenView.this, knoten);
        }
      });
      return this;
    }
    public final KnotenMenu addToStack()
    {
      // Enabled for any bound node regardless of readOnly. Selecting adds the node to
      // BaumHandler's registry, shows its name in a short toast through msg_toStack and dispatches
      // onEvent with no payload.
      contextMenu.addListener (R.id.menuItemKnoten_toStack, new MenuItemController()
      {
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          return (knoten != null);
        }

        public boolean onItemSelected (MenuItem item)
        {
          if (knoten == null)
            return false;
          BaumHandler.instance.registry.addFile (knoten);
          String msg = knoten.getName();
          msg = KnotenView.this.getResources().getString (R.string.msg_toStack, msg);
          Toast.makeText (KnotenView.this.getContext(), msg, Toast.LENGTH_SHORT).show();
          Channels.onEvent.dispatch(KnotenView.this,  null);
          return true;
        }
      });
      return this;
    }
    public final KnotenMenu addShowStackItem()
    {
      contextMenu.addListener (R.id.menuItemKnoten_showStack, new MenuItemController()
      {
        {
          hideWhenDisabled = true;
        }
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          // Offered only while readOnly holds and the registry has at least one entry.
          return readOnly && (knoten != null) && !BaumHandler.instance.registry.isEmpty();
        }

        public boolean onItemSelected (MenuItem item)
        {
          // Copies the field first so the null check and the dispatch see the same node.
          Knoten kt = knoten;
          return (kt == null) ? false : Channels.onShowStack.dispatch(KnotenView.this, kt);
        }
      });
      return this;
    }

    public final KnotenMenu addSortItems()
    {
      // Select menu items
      contextMenu.addListener (R.id.menuItemKnoten_sortHeader, new MenuItemController()
      {
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          return readOnly && (knoten != null);
        }

        @Override
        public boolean onItemSelected (MenuItem item)
        {
          // The Text, Created and Modified items all go through sortBy, which sorts the child list
          // in place with that order's comparator.
          return sortBy (SortOrder.Text);
        }
      });

      contextMenu.addListener (R.id.menuItemKnoten_sortCreated, new MenuItemController()
      {
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          return readOnly && (knoten != null);
        }

        @Override
        public boolean onItemSelected (MenuItem item)
        {
          return sortBy (SortOrder.Created);
        }
      });

      contextMenu.addListener (R.id.menuItemKnoten_sortModified, new MenuItemController()
      {
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          return readOnly && (knoten != null);
        }

        @Override
        public boolean onItemSelected (MenuItem item)
        {
          return sortBy (SortOrder.Modified);
        }
      });


      contextMenu.addListener (R.id.menuItemKnoten_sortReverse, new MenuItemController()
      {
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          return readOnly && (knoten != null);
        }

        @Override
        public boolean onItemSelected (MenuItem item)
        {
          if (knoten == null)
            return false;
          // Reverses the current child order in place without sorting first, so selecting it twice
          // restores the original order.
          Collections.reverse (knoten.getChildren());
          return true;
        }
      });

      return this;
    }

    public final KnotenMenu addTypeApply()
    {
      contextMenu.addListener (R.id.menuItemKnoten_typeApply2Sub, new MenuItemController()
      {
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          return readOnly && (knoten != null);
        }

        public boolean onItemSelected (MenuItem item)
        {
          // Instanciate resolver
          TypeResolver tr = new TypeResolver (knoten.getVault());
          // Builds a TypeResolver on the node's vault and dispatches onRefresh only when applyType
          // reports a change; the item always reports handled.
          if (tr.applyType (knoten))
          {
            Channels.onRefresh.dispatch(KnotenView.this, knoten);
          }
          return true;
        }
      });
      return this;
    }

    public final KnotenMenu addTypeFromParent()
    {
      contextMenu.addListener (R.id.menuItemKnoten_typeFromParent, new MenuItemController()
      {
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          return readOnly && (knoten != null);
        }

        public boolean onItemSelected (MenuItem item)
        {
          // isTop is read before resolving. A null parent type ends quietly. A different node is
          // selected, and when this node was top level the resolved node first becomes its vault's
          // current node. Resolving to this node itself only refreshes it.
          boolean isTop = knoten.isTopLevel();
          TypeResolver tr = new TypeResolver (knoten.getVault());
          Knoten kt = tr.resolveParent (knoten);
          if (kt == null)
            return true;
          if (kt != knoten)
          {
            if (isTop)
            {
              kt.getVault().setCurrent(kt);
            }
            Channels.onSelectKnoten.dispatch(KnotenView.this,  kt);
          }
          else
          {
            Channels.onRefresh.dispatch(KnotenView.this, knoten);          }
          return true;
        }
      });
      return this;
    }


    public final KnotenMenu addFeldDefinition()
    {
      contextMenu.addListener (R.id.menuItemKnoten_addFeldDefinition, new MenuItemController()
      {
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          return readOnly && (knoten != null);
        }
        public boolean onItemSelected (MenuItem item)
        {
          // Works on a local copy of the field. A missing node or a null result from createItem
          // returns false without selecting anything.
          Knoten kt = knoten;
          if (kt == null)
            return false;
          // The new definition shows in the property panel of its node, which gets selected.
          if (RecordWriter.createItem (kt) == null)
            return false;
          return Channels.onSelectKnoten.dispatch(KnotenView.this,  kt);
        }
      });
      return this;
    }

    public final KnotenMenu addNew()
    {
      contextMenu.addListener (R.id.menuItemKnoten_add, new MenuItemController()
      {
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          return readOnly && (knoten != null);
        }
        public boolean onItemSelected (MenuItem item)
        {
          // Creating the child is left to the onKnotenAdd listeners.
          return Channels.onKnotenAdd.dispatch(KnotenView.this, knoten);
        }
      });
      return this;
    }

    public final KnotenMenu addContent()
    {
      contextMenu.addListener (R.id.menuItemKnoten_addContent, new MenuItemController()
      {
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          // Besides readOnly, the node must accept children through canAddChild.
          return readOnly && (knoten != null) && knoten.canAddChild();
        }
        public boolean onItemSelected (MenuItem item)
        {
          Channels.onAddContent.dispatch(KnotenView.this, knoten);
          return true;
        }
      });
      return this;
    }

    public final KnotenMenu addLink()
    {
      contextMenu.addListener (R.id.menuItemKnoten_addLink, new MenuItemController()
      {
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          return readOnly && (knoten != null);
        }
        public boolean onItemSelected (MenuItem item)
        {
          Channels.onLinkAdd.dispatch(KnotenView.this,  knoten);
          return true;
        }
      });
      return this;
    }

    public final KnotenMenu addMail()
    {
      contextMenu.addListener (R.id.menuItemKnoten_addMail, new MenuItemController()
      {
        {
          hideWhenDisabled = true;
        }
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          // Offered only when the vault's operations have a credential. Selecting wraps the node
          // in a new MailConversation and selects that wrapper instead of the node.
          return readOnly && (knoten != null) && knoten.getVault().operations.hasCredential();
        }
        @Override
        public boolean onItemSelected (MenuItem item)
        {
          Knoten kt = knoten;
          if (kt == null)
            return false;
          MailConversation mc = new MailConversation (kt);
          return Channels.onSelectKnoten.dispatch(KnotenView.this, mc);
        }
      });
      return this;
    }

    public final KnotenMenu addMailExtend()
    {
      contextMenu.addListener (R.id.menuItemKnoten_mailExtend, new MenuItemController()
      {
        {
          hideWhenDisabled = true;
        }
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          return readOnly && (knoten instanceof MailConversation) &&
              ((MailConversation)knoten).hasLead();
        }

        public boolean onItemSelected (MenuItem item)
        {
          // Copies every lead address of the source conversation into a destination and opens it.
          // The destination is the source's parent when that is a MailConversation, or a new
          // conversation built from the source when findParent returns null. A parent of any other
          // type returns false.
          Knoten oKn = knoten;
          if (!(oKn instanceof MailConversation))
            return false;

          MailConversation source = (MailConversation)oKn;
          Credential [] pp = source.getLeadAddresses();

          // find destination we fill with the keys from the source
          MailConversation dest = null;
          oKn = source.findParent();
          if (oKn instanceof MailConversation)
          {
            dest = (MailConversation)oKn;
          }
          if (oKn == null)
          {
            dest = new MailConversation (source);
          }
          if (dest == null)
            return false;
          for (Credential ky : pp)
            dest.addKey (ky);
          Channels.onOpenKnoten.dispatch(KnotenView.this, dest);
          return true;
        }
      });
      return this;
    }

    public final KnotenMenu addMailReply()
    {
      contextMenu.addListener (R.id.menuItemKnoten_mailReply, new MenuItemController()
      {
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          return readOnly && (knoten instanceof MailConversation) &&
              ((MailConversation)knoten).hasLead();
        }

        @Override
        public boolean onItemSelected (MenuItem item)
        {
          Knoten oKn = knoten;
          if (!(oKn instanceof MailConversation))
            return false;

          MailConversation source = (MailConversation)oKn;
          // Uses the same destination rule as the extend item but adds only the single lead
          // address, and returns false when there is none.
          Credential lead = source.getLeadAddress();
          if (lead == null)
            return false;

          // find destination we fill with the reply key
          MailConversation dest = null;
          oKn = source.findParent();
          if (oKn instanceof MailConversation)
          {
            dest = (MailConversation)oKn;
          }
          else if (oKn == null)
          {
            dest = new MailConversation (source);
          }
          if (dest == null)
            return false;
          dest.addKey (lead);
          Channels.onOpenKnoten.dispatch(KnotenView.this, dest);
          return true;
        }
      });
      return this;
    }

    public final KnotenMenu addMailItem()
    {
      contextMenu.addListener (R.id.menuItemKnoten_mail, new MenuItemController()
      {
        {
          hideWhenDisabled = true;
        }
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          // Needs readOnly, an editable node that is not already a conversation, and a vault with
          // a credential.
          return	(readOnly && (knoten != null) && knoten.isEditable() && !(knoten instanceof MailConversation))
              &
              knoten.getVault().operations.hasCredential();
        }
        @Override
        public boolean onItemSelected (MenuItem item)
        {
          Knoten kt = knoten;
          if (kt == null)
            return false;
          MailConversation mc = new MailConversation (kt);
          return Channels.onSelectKnoten.dispatch(KnotenView.this, mc);
        }
      });
      return this;
    }

    public final KnotenMenu addMailActions()
    {
      contextMenu.addListener (R.id.menuItemKnoten_mailActions, new MenuItemController()
      {
        {
          hideWhenDisabled = true;
        }
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          // Enabled for any mail conversation, independent of readOnly. Selecting returns true for
          // a conversation and false otherwise, with no other effect.
          return (knoten instanceof MailConversation);
        }
        public boolean onItemSelected (MenuItem item)
        {
          Knoten kt = knoten;
          if (!(kt instanceof MailConversation))
            return false;
          return true;
        }
      });
      return this;
    }
    public final KnotenMenu addMailAddressbook()
    {
      // Mail address book
      contextMenu.addListener (R.id.menuItemKnoten_mailAdressbuch, new MenuItemController()
      {
        {
          hideWhenDisabled = true;
        }
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          return readOnly && (knoten instanceof MailConversation);
        }
        public boolean onItemSelected (MenuItem item)
        {
          // Starts ActivityReceivers through ParoleActivity.startCall with the conversation as
          // payload.
          Knoten kt = knoten;
          if (!(kt instanceof MailConversation))
            return false;
          MailConversation mc = (MailConversation)kt;
          ParoleActivity.startCall (getActivity(), ActivityReceivers.class, mc);
          return true;
        }
      });
      return this;
    }
    public final KnotenMenu addMailPickRecipient()
    {
      // Attach a mail to mail recipient
      contextMenu.addListener (R.id.menuItemKnoten_mailPickReceipient, new MenuItemController()
      {
        {
          hideWhenDisabled = true;
        }
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          return readOnly && (knoten instanceof MailConversation);
        }

        public boolean onItemSelected (MenuItem item)
        {
          // Opens MailAttachAction's attach dialog for the conversation. When mails are added,
          // onTreeChanged is dispatched with no payload.
          KnotenView kv = KnotenView.this;
          Knoten knx = kv.knoten;
          if (!(knx instanceof MailConversation))
            return false;
          MailConversation mc = (MailConversation)knx;
          MailAttachAction maa = new MailAttachAction (mc, kv)
          {
            @Override
            protected void onMailsAdded()
            {
              // refresh tree later
              Channels.onTreeChanged.dispatch(KnotenView.this, null);
            }
          };
          maa.showAttachDialog();
          return true;
        }
      });
      return this;
    }
    public final KnotenMenu addMailSend()
    {
      contextMenu.addListener (R.id.menuItemKnoten_mailSend, new MenuItemController()
      {
        {
          hideWhenDisabled = true;
        }
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          // Enabled only while readOnly holds, for a primary conversation that has an unsent
          // message.
          if (!readOnly)
            return false;
          Knoten knx = knoten;
          if (!(knx instanceof MailConversation))
            return false;
          MailConversation mc = (MailConversation)knx;
          if (!mc.isPrimary())
            return false;
          return mc.hasUnsentMessage();
        }

        public boolean onItemSelected (MenuItem item)
        {
          // Get mail conversation
          Knoten knx = knoten;
          if (!(knx instanceof MailConversation))
            return false;
          final MailConversation n = (MailConversation)knx;
          if (!n.isPrimary())
            return false;

          // Sending needs a ParoleActivity as context; with any other context it returns false
          // without starting the task.
          Context xp = KnotenView.this.getContext();
          if (!(xp instanceof ParoleActivity))
            return false;
          final ParoleActivity activity = (ParoleActivity)xp;

          (new ReportTask (activity, R.string.mc_task_Send)
          {
            // Number of lead addresses that insertKey accepted in doWork; onAutoDismiss reads it
            // to decide whether to report success.
            int count;
            @Override
            protected void doWork()
            {
              Credential[] addresses = n.getLeadAddresses();
              // The loop stops early once TaskManager reports the thread canceled, so count can
              // end below the number of addresses.
              for (int scan = 0; ((scan < addresses.length) && (!TaskManager.isThreadCanceled())); scan++)
              {
                if (n.insertKey (addresses[scan]))
                  count++;
              }
            }
            @Override
            protected void onAutoDismiss()
            {
              // The sent toast and the MailSettingsChecker run only when at least one address was
              // inserted; zero insertions dismiss silently.
              if (count > 0)
              {
                Toast.makeText (activity, R.string.mc_msg_Sent, Toast.LENGTH_LONG).show();
                new MailSettingsChecker (getContext());
              }
            }
          }).start();
          return true;
        }
      });
      return this;
    }

    public final KnotenMenu addMailToggleRead()
    {
      contextMenu.addListener (R.id.menuItemKnoten_mailToggleRead, new MenuItemController()
      {
        {
          hideWhenDisabled = true;
        }
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          if (!readOnly)
            return false;
          Knoten knx = knoten;
          if (!(knx instanceof MailConversation))
            return false;
          MailConversation mc = (MailConversation)knx;
          // Besides deciding enablement, this retitles the item: mark-read for an unread
          // conversation, mark-unread otherwise, so the label follows the state each time
          // enablement is checked.
          if (!mc.hasLead())
            return false;
          // Specify text
          item.setTitle (mc.isUnread() ? R.string.menu_knoten_mailMarkRead : R.string.menu_knoten_mailMarkUnread);
          return true;
        }
        public boolean onItemSelected (MenuItem item)
        {
          Knoten kt = knoten;
          if (!(kt instanceof MailConversation))
            return false;

          MailConversation mc = (MailConversation)kt;
          // Toggles: a read mail becomes unread and the other way round.
          boolean iR = !mc.isUnread();
          // Example: an unread conversation gives iR false, so setRead(true); a read one gives iR
          // true, so setRead(false).
          mc.setRead (!iR);
          return true;
        }
      });
      return this;
    }

    public final KnotenMenu addMove()
    {
      contextMenu.addListener (R.id.menuItemKnoten_move, new MenuItemController()
      {
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          // Root nodes and nodes whose canMove returns false are excluded; the move itself is left
          // to onMoveKnoten listeners.
          return	readOnly && (knoten != null)
              && knoten.canMove() &&
              !knoten.isRoot();
        }

        public boolean onItemSelected (MenuItem item)
        {
          return Channels.onMoveKnoten.dispatch(KnotenView.this,  knoten);
        }
      });
      //
      return this;
    }
    //
    public final KnotenMenu addMoveItems()
    {
      // Intern Up/Down
      contextMenu.addListener (R.id.menuItemKnoten_moveNext2Sub, new MenuItemController()
      {
        {
          hideWhenDisabled = true;
        }
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          // Requires a following sibling. Example: with three siblings, indexes 0 and 1 qualify
          // and index 2 does not.
          if (!readOnly || (knoten == null))
            return false;
          if (knoten.isRoot())
            return false;
          return knoten.getIndex() < knoten.getSiblings().size() - 1;
        }
        public boolean onItemSelected (MenuItem item)
        {
          // Enablement is checked again before the move, and the vault is saved right after it;
          // the other move items below follow the same order.
          if (!isItemEnabled (item))
            return false;
          knoten.moveIntoNext();
          knoten.getVault().save();
          return true;
        }
      });
      contextMenu.addListener (R.id.menuItemKnoten_movePrev2Sub, new MenuItemController()
      {
        {
          hideWhenDisabled = true;
        }
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          if (!readOnly || (knoten == null))
            return false;
          if (knoten.isRoot())
            return false;
          // Requires a preceding sibling, so index 0 is excluded.
          return knoten.getIndex() > 0;
        }

        public boolean onItemSelected (MenuItem item)
        {
          if (!isItemEnabled (item))
            return false;
          knoten.moveIntoPrev();
          knoten.getVault().save();
          return true;
        }
      });

      // Sub list enter
      contextMenu.addListener (R.id.menuItemKnoten_moveSub2Next, new MenuItemController()
      {
        {
          hideWhenDisabled = true;
        }
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          // Requires at least one child and a node that is not the root.
          return readOnly && (knoten != null) &&
              (knoten.getChildren().size() > 0) &&
              !knoten.isRoot();
        }

        public boolean onItemSelected (MenuItem item)
        {
          if (!isItemEnabled (item))
            return false;
          knoten.moveSubsToNext();
          knoten.getVault().save();
          return true;
        }
      });
      // External Up/down
      contextMenu.addListener (R.id.menuItemKnoten_moveNext2Parent, new MenuItemController()
      {
        {
          hideWhenDisabled = true;
        }
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          if (!readOnly || (knoten == null))
            return false;
          OperationList lst = knoten.getSiblings();
          if ((lst==null) || (lst.size()<2))
            return false;           // Only single list - up and down not posible
          if (knoten.getParent().getParent() == null)
            return false;           // Parent is a root container (not allowed to remove from)
          // Example: with siblings [a, b, c], a and b qualify and c does not; a node missing from
          // the list gives index -1 and is rejected.
          int idx = lst.indexOf (knoten);
          return ((idx >= 0) && (idx<lst.size()-1));
        }

        public boolean onItemSelected (MenuItem item)
        {
          if (!isItemEnabled (item))
            return false;
          knoten.moveOutNext();
          knoten.getVault().save();
          return true;
        }
      });
      contextMenu.addListener (R.id.menuItemKnoten_movePrev2Parent, new MenuItemController()
      {
        {
          hideWhenDisabled = true;
        }
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          if (!readOnly || (knoten == null))
            return false;
          OperationList lst = knoten.getSiblings();
          if ((lst==null) || (lst.size()<2))
            return false;           // Single list - nothing to be done
          if (knoten.getParent().getParent() == null)
            return false;           // Can't be members of root
          // Example: with siblings [a, b, c], b and c qualify; a at index 0 or a missing node does
          // not.
          return lst.indexOf (knoten) > 0;
        }
        public boolean onItemSelected (MenuItem item)
        {
          if (!isItemEnabled (item))
            return false;
          knoten.moveOutPrev();
          knoten.getVault().save();
          return true;
        }
      });
      //-- Folder operations
      contextMenu.addListener (R.id.menuItemKnoten_moveSiblings2Sub, new MenuItemController()
      {
        {
          hideWhenDisabled = true;
        }
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          if (!readOnly || (knoten == null))
            return false;
          OperationList lst = knoten.getSiblings();
          // Requires at least one sibling besides the node itself.
          return (lst!=null) && (lst.size()>1);
        }

        public boolean onItemSelected (MenuItem item)
        {
          if (!isItemEnabled (item))
            return false;
          knoten.moveSiblingsIntoSub();
          knoten.getVault().save();
          return true;
        }
      });


      contextMenu.addListener (R.id.menuItemKnoten_moveLinked2Sub, new MenuItemController()
      {
        {
          hideWhenDisabled = true;
        }
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          // Rather than moving anything, this turns on linked mode for the node and dispatches
          // onAlert with it.
          return readOnly && (knoten != null) && (knoten.getLinks().size()>0);
        }

        public boolean onItemSelected (MenuItem item)
        {
          if (!isItemEnabled (item))
            return false;
          knoten.setLinkedMode (true);
          Channels.onAlert.dispatch(KnotenView.this,  knoten);
          return true;
        }
      });

      return this;
    }

    public final KnotenMenu addAsTop()
    {
      // Top (functions / features)
      contextMenu.addListener (R.id.menuItemKnoten_asTop, new MenuItemController()
      {
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          return (knoten != null);
        }

        public boolean onItemSelected (MenuItem item)
        {
          // A node without a vault is ignored but still reported as handled.
          if (knoten.getVault() == null)
            return true;
          Channels.onSetTopKnoten.dispatch(KnotenView.this, knoten);
          return true;
        }
      });
      contextMenu.addListener (R.id.menuItemKnoten_rootAsTop, new MenuItemController()
      {
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          return (knoten != null);
        }

        public boolean onItemSelected (MenuItem item)
        {
          // Sets the vault's root as top, not this node; a missing vault is ignored.
          SyncVault tKn = knoten.getVault();
          if (tKn == null)
            return true;
          Channels.onSetTopKnoten.dispatch(KnotenView.this, tKn.getRoot());
          return true;
        }
      });

      return this;
    }

    public final KnotenMenu addDeleteLinked()
    {
      contextMenu.addListener (R.id.menuItemKnoten_deleteLinked, new MenuItemController()
      {
        {
          hideWhenDisabled = true;
        }
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          return readOnly && (knoten != null) && (knoten.getLinks().size()>0);
        }
        public boolean onItemSelected (MenuItem item)
        {
          if (!isItemEnabled (item))
            return false;
          // Iterates over a copy of the links so removeItem can change the live list during the
          // loop. Each linked node is detached and then destroyed; null entries are skipped.
          ArrayList<Knoten> kx = new ArrayList<Knoten> (knoten.getLinks());
          for (Knoten kFrom : kx)
          {
            if (kFrom == null)
              continue;
            knoten.removeItem (kFrom);
            kFrom.destroy();
          }
          return true;
        }
      });
      return this;
    }


    public final KnotenMenu addDeleteSubs()
    {
      contextMenu.addListener (R.id.menuItemKnoten_deleteSubs, new MenuItemController()
      {
        {
          hideWhenDisabled = true;
        }

        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          return readOnly && (knoten != null) && (knoten.getChildren().size()>0);
        }

        public boolean onItemSelected (MenuItem mi)
        {
          if (!isItemEnabled (mi))
            return false;
          // Iterates over a snapshot of the children so destroying them does not disturb iteration
          // over the live list.
          ArrayList<Knoten> kx = new ArrayList<Knoten> (knoten.getChildren());
          for (Knoten kFrom : kx)
          {
            kFrom.destroy();
          }
          return true;
        }
      });
      return this;
    }

    public final KnotenMenu addDuplicate()
    {
      contextMenu.addListener (R.id.menuItemKnoten_duplicate, new MenuItemController()
      {
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          return readOnly && (knoten != null);
        }

        public boolean onItemSelected (MenuItem item)
        {
          // Selects the copy that duplicate returns, not the original node.
          Knoten mylst = knoten.duplicate();
          Channels.onSelectKnoten.dispatch(KnotenView.this,  mylst);
          return true;
        }
      });
      return this;
    }

    public final KnotenMenu addExport()
    {
      contextMenu.addListener (R.id.menuItemKnoten_export, new MenuItemController()
      {
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          return readOnly && (knoten != null);
        }
        public boolean onItemSelected (MenuItem item)
        {
          // Starts ActivityImEx through ParoleActivity.startCall with the node as payload.
          ParoleActivity.startCall (KnotenView.this.getContext(), ActivityImEx.class, knoten);
          return true;
        }
      });
      return this;
    }


    public final KnotenMenu addAdminLink()
    {
      contextMenu.addListener (R.id.menuItemKnoten_asAdminLink, new MenuItemController()
      {
        @Override
        public boolean isItemEnabled (MenuItem item) {
          return knoten != null;
        }

        @Override
        public boolean onItemSelected (MenuItem item)
        {
          // Enabled for any bound node, independent of readOnly; selecting passes the node to
          // onCancelled.
          Channels.onCancelled.dispatch(KnotenView.this, knoten);
          return true;
        }
      });
      return this;
    }


    public final KnotenMenu addShowParent()
    {
      contextMenu.addListener (R.id.menuItemKnoten_showParent, new MenuItemController()
      {
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          // Not offered for the root.
          return (knoten != null) && !knoten.isRoot();
        }

        public boolean onItemSelected (MenuItem item)
        {
          if (knoten.getVault() == null)
            return true;
          Channels.onParentShown.dispatch(KnotenView.this,  knoten);
          return true;
        }
      });
      // Also registers a rootAsTop controller that sets the vault's root as top and ignores a node
      // without a vault.
      contextMenu.addListener (R.id.menuItemKnoten_rootAsTop, new MenuItemController()
      {
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          return (knoten != null);
        }

        public boolean onItemSelected (MenuItem item)
        {
          SyncVault vlt = knoten.getVault();
          if (vlt == null)
            return true;
          Channels.onSetTopKnoten.dispatch(KnotenView.this, vlt.getRoot());
          return true;
        }
      });
      return this;
    }

    public final KnotenMenu addRollen()
    {
      contextMenu.addListener (R.id.menuItemKnoten_rollen, new MenuItemController()
      {
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          return (knoten != null);
        }
        public boolean onItemSelected (MenuItem item)
        {
          if (knoten == null)
            return false;
          // Starts ActivityRollen through ParoleActivity.startCall with the node.
          ParoleActivity.startCall (KnotenView.this.getContext(), ActivityRollen.class, knoten);
          return true;
        }
      });
      return this;
    }

    public final KnotenMenu addRequestIdentityRefresh()
    {
      contextMenu.addListener (R.id.menuItemKnoten_requestIdentityRefresh, new MenuItemController()
      {
        {
          hideWhenDisabled = true;
        }
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          // Only for credentials while readOnly holds. Selecting detaches the credential from its
          // session and shows a short confirmation toast.
          return readOnly && (knoten instanceof Credential);
        }

        @Override
        public boolean onItemSelected (MenuItem item)
        {
          Knoten kt = knoten;
          if (!(kt instanceof Credential))
            return false;
          Credential rl = (Credential)kt;
          // Force identity resolve
          rl.detachFromSession();
          Toast.makeText (KnotenView.this.getContext(), R.string.msg_requestIdentityRefresh, Toast.LENGTH_SHORT).show();
          return true;
        }
      });
      return this;
    }

    public final KnotenMenu addShowMail()
    {
      contextMenu.addListener (R.id.menuItemKnoten_showMail, new MenuItemController()
      {
        @Override
        public boolean isItemEnabled (MenuItem item)
        {
          return readOnly && (knoten instanceof MailConversation);
        }
        public boolean onItemSelected (MenuItem item)
        {
          Knoten kt = knoten;
          if (!(kt instanceof MailConversation))
            return false;

          // Makes the conversation its vault's current node before starting ActivityMail with no
          // payload.
          kt.getVault().setCurrent(kt);
          ParoleActivity.startCall (KnotenView.this.getContext(), ActivityMail.class, null);
          return true;
        }
      });
      return this;
    }

    /**
     * Ends a chain and returns the builder unchanged; it registers nothing.
     */
    public final KnotenMenu end()
    {
      return this;
    }
  }

  protected void addActions (KnotenMenu km)
  {
    // Registers the standard item controllers on the given builder; each call adds its own
    // listeners to contextMenu.
    km.addDelete();
    km.addToStack();
    km.addShowStackItem();
    km.addMove();
    km.addNew();
    km.addFeldDefinition();
    km.addRollen();
    km.addMailActions();
      km.addShowMail();
      km.addMailReply();
      km.addMailExtend();
      km.addMailToggleRead();
      km.addMailSend();
      km.addMailPickRecipient();
      km.addMailAddressbook();
    km.addMail();
    km.addMailItem();
    km.addRequestIdentityRefresh();
    km.addDuplicate();
    km.end();
    km.addLink();
    km.addDeleteLinked();
    km.addDeleteSubs();
    km.addMoveItems();
    // Sort controllers
    km.addSortItems();
    km.addAsTop();
    km.addAdminLink();
    km.addShowParent();
    km.addContent();
    km.addExport();
    // Type Management
    km.addTypeApply();
    km.addTypeFromParent();
  }
  /**
   * Additional hook to be used to provide more menu items by descendants
   */
  protected void onMenuItemsAdded (KnotenMenu km)
  {
  }
  // Drag enablement
  protected boolean isDragEnabled()
  {
    // Subclasses return true to keep top-level nodes from opening in openKnoten.
    return false;
  }

  /**
   * Top edge from the previous onLayout, compared with the new one to detect that the row moved.
   */
  private int lastTop;

  /**
   * Empty hook that setKnoten calls after binding; subclasses update their child views here.
   */
  @Override
  public void refresh()
  {
  }

  /**
   * Posted from onLayout so the extra requestLayout runs after the current pass, when isInLayout
   * no longer drops it.
   */
  private Runnable layoutRunnable = new Runnable()
  {
    public void run()
    {
      requestLayout();
    }
  };

  // ---------------------------------------------------------------------------
  // Event handler
  // ---------------------------------------------------------------------------
  @Override
  public boolean onInterceptTouchEvent (MotionEvent ev)
  {
    // An inactive row intercepts every touch, so no event reaches its children.
    if (inactive)
      return true;

    return super.onInterceptTouchEvent (ev);
  }

  @Override
  public boolean onKeyDown (int keyCode, KeyEvent ev)
  {
    // A disabled row uses default handling. Enter opens at once. D-pad center only starts
    // tracking, so onKeyLongPress can show the context menu and onKeyUp opens the node.
    if (!isEnabled())
      return super.onKeyDown (keyCode, ev);
    switch (keyCode)
    {
    case KeyEvent.KEYCODE_ENTER:
      openKnoten();
      return true;
    case KeyEvent.KEYCODE_DPAD_CENTER:
      ev.startTracking();
      return true;
    }
    return super.onKeyDown (keyCode, ev);
  }

  @Override
  public boolean onKeyLongPress (int keyCode, KeyEvent ev)
  {
    switch (keyCode)
    {
    case KeyEvent.KEYCODE_DPAD_CENTER:
      // Falls back to the default long-press handling when the header shows no menu.
      if (headerText.showContextMenu())
        return true;
      break;
    }
    return super.onKeyLongPress (keyCode, ev);
  }

  @Override
  public boolean onKeyUp (int keyCode, KeyEvent ev)
  {
    switch (keyCode)
    {
    case KeyEvent.KEYCODE_DPAD_CENTER:
      // A canceled key-up falls through to the default handling instead of opening the node.
      if (ev.isCanceled())
        break;
      openKnoten();
      return true;
    }
    return super.onKeyUp (keyCode, ev);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    // Calculate controller size and offset
    int dx = -scrollOffset + indentOffset;
    // Children are placed from dx, the indent minus the scroll offset. The expander goes just left
    // of it; icon, art and header follow to the right. Status, handle, admin link and count are
    // stacked leftward from the right edge in that order. Every child spans from the top to the
    // row height.
    int left = dx;
    int right = r - l;
    // itemHeight is refreshed here from the final bounds, replacing the value onMeasure stored.
    itemHeight = b-t;

    // A row whose top moved reloads drag mode through beforeMeasure before its children are
    // placed.
    if (lastTop != t)
    {
      beforeMeasure();
    }
    lastTop = t;

    int icoSize = itemHeight;

    if (isInEditMode())
      return;


    // placement for expander (left of the indentation)
    if (expander != null)
    {
      expander.getMeasuredWidth();
      // The expander fills a square of row height ending at the indent start; onMeasure already
      // added one row height to indentOffset for it. Example: indentLevel 2, row 48 px, no scroll:
      // indentOffset 96 + 48 = 144, so the expander spans 96 to 144.
      expander.layout (left-icoSize, 0, left, icoSize);
    }

    if (iconVisible)
    {
      // The icon cell is square, and dx advances by one row height past it.
      iconView.layout (dx, 0, dx+=icoSize, icoSize);
    }

    if ((artView != null) && (artView.getVisibility() != View.GONE))
    {
      left = dx + artView.getMeasuredWidth();
      // dx moves past the art width measured in onMeasure.
      artView.layout (dx, 0, dx=left, icoSize);
    }
    if (statusIndicator != null)
    {
      int statWidth = statusIndicator.getMeasuredWidth();
      statusIndicator.layout (right-statWidth, 0, right, icoSize);
      right -= statWidth;
    }

    if ((handleView != null) && (handleView.getVisibility() != View.GONE))
    {
      int handleWidth = handleView.getMeasuredWidth();
      handleView.layout (right-handleWidth, 0, right, icoSize);
      right -= handleWidth;
    }

    if ((adminLinkView != null) && (adminLinkView.getVisibility() != View.GONE))
    {
      int adminWidth = adminLinkView.getMeasuredWidth();
      adminLinkView.layout (right-adminWidth, 0, right, icoSize);
      right -= adminWidth;
    }

    if ((countText != null) && (countText.getVisibility() != GONE))
    {
      int countWidth = countText.getMeasuredWidth();
      countText.layout (right-countWidth, 0, right, icoSize);
      right -= countWidth;
    }


    // The header's right edge is dx plus its measured width, at least one row height, capped by
    // the right-side views. Example: dx 144, row 48, header 300, right 600 gives 444.
    left = Math.min (right, dx + Math.max (icoSize, headerText.getMeasuredWidth()));
    boolean headerAttention2 = headerText.isLayoutRequested();
    // Posts a relayout when the header first starts requesting layout. With relayoutOnChange it
    // posts on every pass while the request persists.
    if (headerAttention2 && (relayoutOnChange || !headerAttention))
    {
      // Need to relayout because layout has changed
      post (layoutRunnable);
    }
    headerAttention = headerAttention2;

    if (pathText == null)
    {
      headerText.layout (dx, 0, left, icoSize);
    }
    else
    {
      // Path takes the lower third
      int splitOffset = icoSize / 3;
      // With a path view, the header takes the top two thirds and the path the bottom third.
      // Example: row 48 gives a split of 16, header 0 to 32, path 32 to 48.
      headerText.layout (dx, 0, left, icoSize-splitOffset);
      // Path text just becomes needed size
      int pathWidth = pathText.getMeasuredWidth();
      // The path gets its own measured width, capped at the right edge; left then marks where the
      // filler line may start.
      left = Math.min (right, dx + pathWidth);
      pathText.layout(dx, icoSize-splitOffset, left, icoSize);
    }

    // The filler line sits at the bottom of the row between the end of the text and the right-side
    // views, only when a gap remains.
    if ((lineView != null) && (left < right))
    {
      int lineHeight = lineView.getMeasuredHeight();
      lineView.layout (left, icoSize-lineHeight, right, icoSize);
    }

    // Strike line over the top of header
    if ((strikeLineView != null) && (strikeLineView.getVisibility() == VISIBLE))
    {
      int lineHeight = strikeLineView.getMeasuredHeight();
      // The strike line is centered vertically and spans the full row width, ignoring indent and
      // scroll.
      int top = (icoSize-lineHeight) / 2;
      strikeLineView.layout (0, top, r-l, top+lineHeight);
    }
  }
  //
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int pxBase = 0;

    int width = 0;
    // Despite its name, this is an UNSPECIFIED spec of size 0, passed for whichever axis should
    // take its natural size.
    int height = View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    int wBase = View.MeasureSpec.getSize(widthMeasureSpec);
    int wMode = View.MeasureSpec.getMode(widthMeasureSpec);
    // The row height the parent offers; 0 lets the header's own measured height decide the row
    // height.
    int additional = MeasureSpec.getSize (heightMeasureSpec);
    // Reset indentation space
    indentOffset = 0;

    // In the layout editor the row is measured as the offered width by 10 pixels, and no children
    // are measured.
    if (isInEditMode())
    {
      setMeasuredDimension (wBase, 10);
      return;
    }

    int rowHeight = 0;
    if (additional > 0)
      rowHeight = pxBase = additional;

    //
    if ((pathText != null) && (additional > 0))
    {
      // Header gets two thirds, path one third
      int hspec = MeasureSpec.makeMeasureSpec (additional/3, MeasureSpec.EXACTLY);
      // The path gets additional/3 and the header the remainder, so no pixel is lost to rounding.
      // Example: 48 gives 16 and 32; 50 gives 16 and 34.
      int hpath = MeasureSpec.makeMeasureSpec (additional-additional/3, MeasureSpec.EXACTLY);
      headerText.measure (height, hpath);
      pathText.measure (height, hspec);
    }
    else
    {
      // Full available size
      headerText.measure (height, heightMeasureSpec);
      // Without an offered height, the header's measured height becomes the row height and the
      // base size of the square columns.
      if (additional <= 0)
        rowHeight = pxBase = headerText.getMeasuredHeight();
    }
    itemHeight = rowHeight;

    // And now - the info from row
    if (sizeInfo == null)
      indentOffset = rowHeight * indentLevel;
    else
      indentOffset = (int)-sizeInfo.getOffset();
    // Width starts with the indentation and then adds each visible column.
    width = indentOffset;

    // place expander
    if (expander != null)
    {
      expander.measure (height, heightMeasureSpec);
      // The expander costs one row height, added to both the width and the indent, so the indent
      // start lies right of it.
      width += pxBase;
      indentOffset += pxBase;
    }

    // Place icon
    if (iconVisible)
    {

      // The icon is measured square from the height spec and counted as one row height.
      iconView.measure (heightMeasureSpec, heightMeasureSpec);
      width += pxBase;
    }

    if ((artView != null) && (artView.getVisibility() != GONE))
    {
      // The art width is a sixth of the row height, clamped to the resource bounds. Example: row
      // 48 gives 8, raised to artMinWidth when that is larger.
      int wbase = additional / 6;
      wbase = Math.max (artMinWidth, Math.min (artMaxWidth, wbase));
      int artWidth = MeasureSpec.makeMeasureSpec (wbase, MeasureSpec.EXACTLY);
      artView.measure (artWidth, heightMeasureSpec);
      width += artView.getMeasuredWidth();
    }

    if (statusIndicator != null)
    {
      statusIndicator.measure (heightMeasureSpec, heightMeasureSpec);
      width += statusIndicator.getMeasuredWidth();
    }

    if ((countText != null) && (countText.getVisibility() != GONE))
    {
      countText.measure(height, heightMeasureSpec);
      width += countText.getMeasuredWidth();
    }

    if ((adminLinkView != null) && (adminLinkView.getVisibility() != GONE))
    {
      adminLinkView.measure(heightMeasureSpec, heightMeasureSpec);
      width += adminLinkView.getMeasuredWidth();
    }

    if ((handleView != null) && (handleView.getVisibility() != GONE))
    {
      handleView.measure (heightMeasureSpec, heightMeasureSpec);
      width += handleView.getMeasuredWidth();
    }

    // Header position
    int hWidthNeeded;
    // hWidth is the room left for the header after the fixed columns, widened by the scroll
    // offset. hWidthNeeded is the wider of the header and path widths.
    int hWidth = wBase - width;
    hWidth += scrollOffset;
    hWidthNeeded = headerText.getMeasuredWidth();
    if (pathText != null)
      hWidthNeeded = Math.max (hWidthNeeded, pathText.getMeasuredWidth());

    // Dynamic width
    width += hWidthNeeded;

    // Line fills the remaining space right of the header
    if (hWidthNeeded < hWidth)
    {
      // Only when the text is narrower than the room does the line get exactly the remainder and
      // become visible. Example: room 400, text 300 gives a 100 px line. Otherwise it is
      // INVISIBLE, not GONE.
      int dynHeight = MeasureSpec.makeMeasureSpec (hWidth-hWidthNeeded, MeasureSpec.EXACTLY);
      lineView.measure(dynHeight, height);
      lineView.setVisibility (VISIBLE);
    }
    else {
      lineView.setVisibility (INVISIBLE);
    }

    if ((strikeLineView != null) && (strikeLineView.getVisibility() != GONE))
    {
      strikeLineView.measure (widthMeasureSpec, height);
    }

    // AT_MOST caps the summed width at the offer, EXACTLY takes the offer, and UNSPECIFIED keeps
    // the full sum.
    switch (wMode)
    {
    case MeasureSpec.AT_MOST:
      width = Math.min (width, wBase);
      break;
    case MeasureSpec.EXACTLY:
      width = wBase;
      break;
    }

    // The measured height is the row height pxBase, not the parent's height spec.
    super.setMeasuredDimension (width, pxBase);
  }

  //
  @Override
  public boolean onTouchEvent(MotionEvent ev)
  {
    // Action value 0 is down for both key and motion events; an active row runs onPressed on it,
    // and the event still goes to the default handler.
    if ((ev.getAction() == KeyEvent.ACTION_DOWN) && !inactive)
    {
      onPressed();
    }
    return super.onTouchEvent (ev);
  }
  //
  public void syncListSelected()
  {
    // Copies the list's selection into both the Checkable state and the header's highlight.
    setChecked (listSelected);
    headerText.setSelectedKnoten (listSelected);
  }
  // Helfer
  protected boolean sortBy(SortOrder mode)
  {
    // Returns false without sorting when no node is bound or the order has no comparator;
    // otherwise sorts the children in place.
    if (knoten == null)
      return false;
    Comparator<Knoten> k = mode.comparator();
    if (k == null)
      return false;
    knoten.getChildren().sort (k);
    return true;
  }

  protected void updateStatus()
  {
    if (statusIndicator != null)
    {
      // Only asks an existing status indicator to recompute its level.
      statusIndicator.refreshLevel();
    }
  }

  @Override
  public void requestLayout()
  {
    // Layout requests are dropped while the view is being laid out (LayoutUtils.requestLayoutSafely
    // posts the ones that must not be lost).
    if (!isInLayout())
      super.requestLayout();
  }

  // ---------------------------------------------------------------------------
  // Event Callbacks
  // ---------------------------------------------------------------------------
  @Override
  public int[] onCreateDrawableState(int extraSpace)
  {
    // Reserves one extra slot so merging the checked state fits in the array.
    final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
    if (isChecked())
    {
      mergeDrawableStates(drawableState, CHECKED_STATE_SET);
    }
    return drawableState;
  }

  @Override
  protected void onFinishInflate()
  {
    super.onFinishInflate();

    if (isInEditMode())
      return;

    // Resolves child views by id once after inflation; in the layout editor nothing is looked up.
    // Views absent from the layout stay null.
    headerText = (KnotenHeaderText)findViewById (R.id.trl_header);

    //
    OnClickListener clk = new OnClickListener()
    {
      @Override
      public void onClick (View v)
      {
        onTap();
      }
    };

    expander = (KnotenExpander)findViewById (R.id.trl_expander);

    if (headerText != null)
    {
      headerText.setOnClickListener (clk);
    }

    iconView = (ImageFitView)findViewById (R.id.trl_icon);
    if (iconView != null)
    {
      iconView.setOnClickListener (new OnClickListener()
      {
        @Override
        public void onClick (View v)
        {
          if (knoten == null)
            return;
          // Without drag mode a click is a tap. In drag mode it first tries to start a drag and
          // falls back to a tap for a node that is not draggable.
          if (!dragging)
          {
            onTap();
          }
          else if (!tryDrag())
          {
            onTap();
          }
        }
      });

      iconView.setOnLongClickListener (new OnLongClickListener()
      {
        @Override
        public boolean onLongClick(View view)
        {
          // Decide if this icon enables dragging or not
          Knoten kt = knoten;
          // A long click starts a drag only for a bound node with a non-empty reference, in an
          // active row, and only when tryDrag succeeds. dragging then stays true until the next
          // beforeMeasure.
          if (kt == null)
            return false;
          if (ObjectDomain.isEmptyRef (ObjectDomain.refOf (kt)))
            return false;
          if (inactive)
            return false;
          if (!tryDrag())
            return false;
          dragging = true;
          return true;
        }
      });
    }

    // --- optionale, extra layout-items ---
    statusIndicator = (KnotenStatusIndicator)findViewById (R.id.trl_status);
    adminLinkView = (ImageView)findViewById (R.id.trl_adminLink);
    // Must come after the admin link lookup; it returns at once when the view is absent.
    setupAdminLink();

    lineView = (ImageView)findViewById (R.id.trl_line);
    pathText = (AutoSizeText)findViewById (R.id.trl_pfad);
    strikeLineView = (ImageView)findViewById (R.id.trl_line_durch);
    countText = (AutoSizeText)findViewById (R.id.trl_anzahl);
    artView = (ImageView)findViewById (R.id.trl_art);
    if (artView != null)
    {
      // Read only when an art view exists, since onMeasure clamps the art width with these bounds.
      artMinWidth = getResources().getDimensionPixelSize (R.dimen.kam_minWidth);
      artMaxWidth = getResources().getDimensionPixelSize (R.dimen.kam_maxWidth);
    }
    handleView = findViewById (R.id.trl_handle);
  }


  // ---------------------------------------------------------------------------
  // Implements Checkable
  // ---------------------------------------------------------------------------
  @Override
  public void setChecked (boolean value)
  {
    // Does nothing for an unchanged value, so the drawable state is refreshed only on a real
    // change.
    if (checked == value)
      return;
    checked = value;
    refreshDrawableState();
  }

  public void setKnoten (Knoten knot)
  {
    // For a different node, the expander is reset to level 2, a layout is requested and drag mode
    // is reloaded. Rebinding the same node skips those steps but still renews the reference and
    // refreshes the admin link, the subclass views and the art badge.
    if (this.knoten != knot)
    {
      if (expander != null)
        expander.setLevel (2);
    }
    if (this.knoten != knot)
    {
      LayoutUtils.requestLayoutSafely (this);
      beforeMeasure();
    }
    this.knoten = knot;
    knotenRef = ObjectDomain.refOf (this.knoten);
    updateAdminLinkVisibility();
    refresh();
    updateKnotenArt();
  }

  @Override
  public void setLazySelected (boolean state) {
    Knoten k = knoten;
    if (k == null)
      return;
    // Dispatches a selection at most once per pending request: only when asked to select, not
    // already list-selected and no dispatch pending. Deselect requests and calls without a node
    // are ignored.
    if (state && !listSelected && !lazySelectPending)
    {
      lazySelectPending = true;
      Channels.onSelectKnoten.dispatch(KnotenView.this, k);
    }
  }

  @Override
  public void setListSelected (boolean state)
  {
    // Confirmation by the list clears the pending flag, so after a later deselect a new lazy
    // request can dispatch again.
    listSelected = state;
    if (listSelected)
      lazySelectPending = false;
  }

  @Override
  public void setScroll (int pPixel)
  {
    // The list sets the offset on every measure and layout pass: only a change asks for a new
    // layout, else each pass would post the next one.
    if (scrollOffset == pPixel)
      return;
    scrollOffset = pPixel;
    LayoutUtils.requestLayoutSafely (this);
  }


  @Override
  public void toggle()
  {
    this.setChecked (!isChecked());
  }

  @Override
  public float getScrollFor (float scrollValue)
  {
    // Do not indent top level list items not having a expander
    float rf = indentOffset;
    // scrollValue is not used. The result is the indent start minus half a row, minus one more row
    // when an expander exists. Example: indentOffset 144, row 48, with expander: 144 - 48 - 24 =
    // 72.
    if (expander != null)
      rf -= itemHeight;
    return (rf - (itemHeight / 2));
  }

  // Helper
  protected boolean isPointInView (View v, MotionEvent ev)
  {
    if (v == null)
      return false;
    // getHitRect gives the child's bounds in this view's coordinates, matching the event's x and y
    // when v is a direct child.
    Rect buten = new Rect();
    v.getHitRect (buten);
    return buten.contains ((int)ev.getX(), (int)ev.getY());
  }


}
