/*
 * Runs the main browsing screen: a list of Knoten nodes shown as a tree, a related list, search
 * results or a recent-visit history, beside detail pages chosen with the main bar's selector.
 * onCreate finds the fragments and views, wires their listeners and creates the channel handlers.
 * onResume rebuilds a back stack of StackEntry objects for the open vault and shows the list that
 * matches navMode. Every selection goes through updateKnoten, which binds the node into the detail
 * fragments and focuses it in the top stack entry. PickTask entries pushed by startTask limit what
 * may be picked and complete when popped, while PanelLayoutControl and OrientationWatcher adapt
 * the layout to the keyboard, panel scales and rotation.
 */
package com.JalnoVo.Parole.Android;

import android.app.FragmentManager;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Checkable;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.hydrate.ObjectDomain;
import core.app.threads.Step;
import app.ui.RotationTracker;
import util.func.AttachCallback;
import app.dto.Dto;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Tools.DialogTask;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Tools.SoftKeyboardDetector;
import com.JalnoVo.Android.Widget.EditTextSIP;
import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Android.Widget.PanoramaSlider;
import com.JalnoVo.Android.Widget.RelativePanel;
import com.JalnoVo.Android.Widget.RelativePanelSplitter;
import com.JalnoVo.Android.Widget.TeilSelector;
import com.JalnoVo.Parole.Android.Attach.ActivityAttach;
import com.JalnoVo.Parole.Android.Unlock.ActivityPasswordGenerator;
import com.JalnoVo.Parole.Android.Classic.ActivityRollen;
import com.JalnoVo.Parole.Android.Classic.KnotenAttachedView;
import com.JalnoVo.Parole.Android.Classic.KnotenFelderView;
import com.JalnoVo.Parole.Android.Classic.KnotenLinksControl;
import com.JalnoVo.Parole.Android.Classic.KnotenPropertyView;
import com.JalnoVo.Parole.Android.Classic.KnotenRowAdapter;
import com.JalnoVo.Parole.Android.Classic.KnotenSelectBar;
import com.JalnoVo.Parole.Android.Classic.KnotenZeileRelated;
import com.JalnoVo.Parole.Android.Classic.MainBar;
import com.JalnoVo.Parole.Android.Mail.ActivityReceivers;
import com.JalnoVo.Parole.Android.Mail.MailControl;
import com.JalnoVo.Parole.Android.Tools.ActivityGlobalStack;
import com.JalnoVo.Parole.FieldListNode;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.BaseListView;
import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.Placement;
import com.JalnoVo.Parole.QuickSearchSession;
import com.JalnoVo.Parole.SearchSession;
import com.JalnoVo.Parole.SortedItemList;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.TreeSession;
import com.JalnoVo.Video.R;

import java.util.List;
import java.util.Stack;

public class ActivityClassic extends ParoleActivity {

  /**
   * Root panel of the layout; every Channels dispatch and handler in this class uses it as the
   * target view.
   */
  private View mainPanel;
  /**
   * Display rotation measured from mainPanel at creation; applyRotation resets it to the current
   * base angle, and OrientationWatcher compares against it.
   */
  private int rotation;
  /**
   * Layout resource chosen in onCreate; handleRestart compares it with getLayoutId() so a changed
   * layout setting restarts the screen.
   */
  private int layoutId;
  // the task of the call that started this screen (a pick), null for plain browsing
  private PickTask callTask;

  SearchControl searchControl;
  private TreeSession treeSession;
  SearchSession searchSession;
  SortedItemList relatedSession;
  private QuickSearchSession quickSearchSession;

  /**
   * True while the splitter reports an active move; it gates saving the rotation in
   * onSaveInstanceState and the OrientationWatcher's restart.
   */
  private boolean splitterMoved;
  private ProgressBar progressBar;
  private DialogActivity.IconController toolbarButton = new IconController();
  /**
   * Node whose related row's handle started a late move mode; onMoveModeChanged moves the related
   * list to its parent and then clears it.
   */
  private Knoten moveOrigin;
  private ALockControl selectLockControl;
  PanelLayoutControl panelControl;
  private OrientationWatcher orientationWatcher;
  /**
   * Whether setExpanded animates the crop change; restoreSizes clears it so the restored scales
   * apply at once, and setExpanded sets it back to true.
   */
  private boolean animateLayout = true;
  DialogActivity.TitleBar actionBar;
  /**
   * Set to ContentMode.BAUM in onCreate when still unset.
   */
  private ContentMode contentMode;

  /**
   * Node bound into the detail fragments; updateKnoten sets it, and onDestroy and resetForVault
   * clear it.
   */
  Knoten currentKnoten;
  /**
   * Open state of currentKnoten saved when move mode starts outside the related list, so it can be
   * restored when move mode ends.
   */
  private boolean savedFlag;
  /**
   * Back stack of list entries: the bottom entry belongs to the vault or to the call task, and
   * every entry above it belongs to a PickTask started by startTask; popTask never removes the
   * bottom entry.
   */
  private Stack<StackEntry> backStack = new Stack<StackEntry>();
  
  /**
   * Which list is shown: 0 none, 1 tree, 2 search results, 3 related list, 4 history, as set by
   * the show methods below.
   */
  int navMode = 0;

  /**
   * Maps the classicLayout setting to a layout resource: values 1 to 4 pick their own layout, and
   * every other value falls back to classic_view_0.
   */
  private int getLayoutId() {
    int id;
    switch (ParoleSettings.instance.classicLayout.getValue()) {
    case 1:
      id = R.layout.classic_view_1;
      break;
    case 2:
      id = R.layout.classic_view_2;
      break;
    case 3:
      id = R.layout.classic_view_3;
      break;
    case 4:
      id = R.layout.classic_view_4;
      break;
    default:
      id = R.layout.classic_view_0;
      break;
    }
    return id;
  }

  /**
   * Search scope: slot 0 of the vault, which setContRoot fills with the chosen top node, or the
   * vault root when slot 0 is empty.
   */
  private Knoten getSearchRoot() {
    Knoten k = currentMaster.getSlot(0);
    return k == null ? currentMaster.getRoot() : k;
  }
  
  /**
   * Top of the shown list: the tree session's root item first, otherwise the related list's end,
   * otherwise null when neither session gives one.
   */
  private Knoten getTreeRoot() {
    Knoten k = null;
    if (treeSession != null)
      k = treeSession.getRootItem();
    if (k != null)
      return k;
    if (relatedSession != null)
      return relatedSession.getEnd();
    return null;
  }
  
  // ------------------------------------------------------------

  private class SavedState extends Dto {
    public final Dto.IntField rotation = new Dto.IntField(-1);
  }

  /**
   * Attached to the search session's listener by runSearch; after each search step it refreshes
   * the list while search is still active, and returning null ends the step chain.
   */
  private Step refreshListener = new Step() {
    @Override
    public Step next() {
      if (searchControl.isActive())
        knotenList.refresh();
      return null;
    }
  };

  MainBar mainBar;
  private KnotenSelectBar selectBar;

  MailControl mailControl;
  KnotenAttachedView attachedView;
  KnotenLinksControl linksControl;
  KnotenPropertyView propertyView;
  KnotenFelderView fieldsView;
  private PanoramaSlider panorama;
  ViewGroup topList;
  private ViewGroup bottomList, panelBottom;
  LazyListView knotenList;
  private LazyListView.ScalingUnitResizer unitResizer;
  private Werbung advertisement;

  /**
   * The order matters: the saved rotation can change the layout setting before getLayoutId picks
   * the layout, and the fragments and views must exist before bindControls, the handlers and the
   * menu use them.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SavedState state = new SavedState();
    state.restoreState(savedInstanceState);
    // A restored rotation can rewrite classicLayout, so it has to run before the layout id is
    // read.
    if (state.restored)
      applyRotation(state.rotation.get());
    layoutId = getLayoutId();
    setContentView(layoutId);
    mainPanel = findViewById(R.id.main_panel);
    rotation = RotationTracker.getRotation(mainPanel);

    actionBar = getActiveTitleBar();
    FragmentManager fragMan = getFragmentManager();
    selectBar = (KnotenSelectBar) fragMan.findFragmentById(R.id.main_selectBar);
    searchControl = new SearchControl();
    ((SearchBar) fragMan.findFragmentById(R.id.main_search)).bind(this);

    mainBar = (MainBar) fragMan.findFragmentById(R.id.main_bar);
    linksControl = (KnotenLinksControl) fragMan.findFragmentById(R.id.main_links);
    attachedView = (KnotenAttachedView) fragMan.findFragmentById(R.id.main_anhang);
    propertyView = (KnotenPropertyView) fragMan.findFragmentById(R.id.main_knotenProperties);
    mailControl = (MailControl) fragMan.findFragmentById(R.id.main_versand);
    fieldsView = (KnotenFelderView) fragMan.findFragmentById(R.id.main_knotenFelder);
    advertisement = (Werbung) fragMan.findFragmentById(R.id.main_werbung);

    // link checkables
    attachedView.setCheckbox((Checkable) findViewById(R.id.mainbar_marker_2));
    linksControl.setCheckbox((Checkable) findViewById(R.id.mainbar_marker_3));
    mailControl.setCheckable((Checkable) findViewById(R.id.mainbar_marker_4));

    // find views
    panorama = (PanoramaSlider) findViewById(R.id.main_panorama);
    topList = (ViewGroup) findViewById(R.id.main_knotenListOben);
    bottomList = (ViewGroup) findViewById(R.id.main_knotenListUnten);
    knotenList = (LazyListView) findViewById(R.id.main_knotenList);
    panelBottom = (ViewGroup) findViewById(R.id.main_panelUnten);
    // Layouts without a separate bottom panel use the panorama slider as the bottom panel, which
    // the keyboard detector and the scale code then measure.
    if (panelBottom == null)
      panelBottom = panorama;

    // init
    selectBar.setBarVisible(false, false);
    searchControl.setActive(false, false);
    searchControl.listener = refreshListener;
    panorama.setSlidePosition(0);

    RelativePanel.setChildScale(topList, 0);

    // Both controls look up views in their constructors, so they must be created after
    // setContentView and before bindControls uses them.
    selectLockControl = new ALockControl();
    panelControl = new PanelLayoutControl();

    bindControls();

    InstallActions();
    installResultHandlers();

    if (contentMode == null)
      contentMode = ContentMode.BAUM;
    
    installMenu();
    attachPanorama(panorama);

    // A node handed in is shown; a task (PickTask or node pick) runs as the bottom stack entry.
    Object argument = getCallArgument();
    // PickTask.of turns the call argument into the task that onResume places as the bottom stack
    // entry; a Knoten argument also becomes the vault's current node.
    callTask = PickTask.of(argument);
    if (argument instanceof Knoten && currentMaster != null)
      currentMaster.setCurrent((Knoten) argument);
  }

  /**
   * Creates one handler object per channel, each bound to this activity and a target view; a
   * handler whose onClick returns true has consumed the dispatch, and false lets it pass on.
   */
  private void InstallActions() {
    // The channels that the rows, fragments and menus of this screen send on, each with the
    // handler class that acts on it (the moved-out action classes of this folder, or the nested
    // ones below where none fits).
    new TitleAction(Channels.onTitleChanged, mainPanel);
    new OpenItem(this, Channels.onOpenKnoten, mainPanel);
    new MarkAndSelect(this, Channels.onSelectKnoten, mainPanel);
    new RefreshCurrent(this, Channels.onRefresh, mainPanel);
    new AddKnotenAction(Channels.onAdd, mainPanel);
    new ShowStackAction(Channels.onShowStack, mainPanel);
    // Handlers are registered on these five channels too; the moved-out classes that
    // match their types take them (nothing sends on onSync, onResume, genericSignal or actionShow
    // yet; a link row's onStop is taken by the links control first).
    new CloneItem(this, Channels.onSync, mainPanel);
    new PickTeil(this, Channels.onStop, mainPanel);
    new DuplicateCurrent(this, Channels.onResume, mainPanel);
    new HidePanel(this, Channels.genericSignal, mainPanel);
    new DismissAll(this, Channels.actionShow, mainPanel);

    new SearchSubmit(this, Channels.actionOpen, mainPanel);
    new SearchClear(this, Channels.actionClose, mainPanel);

    new DeleteItem(this, Channels.onEvent, mainPanel);
    new CreateAction(Channels.onCreateLock, mainPanel);
    new RedrawAction(Channels.onPositionChange, mainPanel);
    new ActionSelect(this, Channels.onStartTask, mainPanel);
    new AddKnotenAction(Channels.onKnotenAdd, mainPanel);
    new AddContentAction(Channels.onAddContent, mainPanel);
    new ResetAll(this, Channels.onData, mainPanel);
    new ItemSelect(this, Channels.onAlert, mainPanel);
    new DeleteItem(this, Channels.onTick, mainPanel);
    new StartAction(Channels.onSetTopKnoten, mainPanel);
    new MoveItem(this, Channels.onMoveKnoten, mainPanel);
    new MarkFavorite(this, Channels.onCancelled, mainPanel);
    new ToggleFlag(this, Channels.onPaused, mainPanel);
    new Navigate(this, Channels.onResumed, mainPanel);
    new RelatedAction(Channels.onOpenRelated, mainPanel);

    // These three handlers take the activity itself as their target instead of mainPanel.
    new ShowProperties(this, Channels.onReset, this);
    new ShowDetail(this, Channels.onReceipt, this);
    new SyncLock(this, Channels.onSyncLock, this);
  }

  /** Shows the title of the selected node, published on onTitleChanged, unless a task owns the title. */
  private class TitleAction extends ClickHandlerList<String>.ClickHandler {
    TitleAction(ClickHandlerList<String> list, View target) {
      list.super(target);
    }

    @Override
    public boolean onClick(String title) {
      // Returning false leaves the title to the task entry.
      if (isTaskActive())
        return false;
      // A null title is shown as an empty title.
      setTitle(title == null ? "" : title);
      return true;
    }
  }

  /** Opens the stack screen for the node whose menu asked for it. */
  private class ShowStackAction extends ClickHandlerList<Knoten>.ClickHandler {
    ShowStackAction(ClickHandlerList<Knoten> list, View target) {
      list.super(target);
    }

    @Override
    public boolean onClick(Knoten knoten) {
      return showStack(knoten);
    }
  }

  /** A long press on a node without a lock: the lock dialog creates one. */
  private class CreateAction extends ClickHandlerList<Knoten>.ClickHandler {
    CreateAction(ClickHandlerList<Knoten> list, View target) {
      list.super(target);
    }

    @Override
    public boolean onClick(final Knoten knoten) {
      // A null node cannot get a lock, so the dispatch is not consumed.
      if (knoten == null)
        return false;
      new DialogTask<KnotLockDialog>(ActivityClassic.this) {
        @Override
        public KnotLockDialog createDialog() {
          return new KnotLockDialog(manager, knoten);
        }

        @Override
        public void onFinished(KnotLockDialog result) {
          knotenList.refresh();
        }
      }.show();
      return true;
    }
  }

  /** A node is about to change its place among its siblings: the rows are drawn again. */
  private class RedrawAction extends ClickHandlerList<Knoten>.ClickHandler {
    RedrawAction(ClickHandlerList<Knoten> list, View target) {
      list.super(target);
    }

    @Override
    public boolean onClick(Knoten knoten) {
      // The refresh is posted so that it runs after the place change has been applied, not before
      // it.
      knotenList.post(new Runnable() {
        @Override
        public void run() {
          knotenList.refresh();
        }
      });
      return true;
    }
  }

  /** Starts the task that adds a chosen node as content of the given one. */
  private class AddContentAction extends ClickHandlerList<Knoten>.ClickHandler {
    AddContentAction(ClickHandlerList<Knoten> list, View target) {
      list.super(target);
    }

    @Override
    public boolean onClick(Knoten knoten) {
      if (knoten == null)
        return false;
      return startTask(new AddContentTask(knoten));
    }
  }

  /** Adds a new node under the given one and opens it on the fields page. */
  private class AddKnotenAction extends ClickHandlerList<Knoten>.ClickHandler {
    AddKnotenAction(ClickHandlerList<Knoten> list, View target) {
      list.super(target);
    }

    @Override
    public boolean onClick(Knoten parent) {
      if (parent == null || !parent.canAddChild())
        return false;
      // The new node is built under the parent with automatic placement.
      Knoten child = new FieldListNode(parent, Placement.Auto);
      // The parent is expanded so the new node shows under it in the tree.
      if (!parent.isExpanded())
        parent.setExpanded(true);
      // Both sessions are refreshed so the new child appears in whichever list is shown.
      if (relatedSession != null)
        relatedSession.refresh();
      if (treeSession != null)
        treeSession.refresh();
      // showDetails is true, so updateKnoten switches to a detail page for editing the new node.
      return selectKnoten(child, true);
    }
  }

  /** A row of the related list was opened: the list centres on that node. */
  private class RelatedAction extends ClickHandlerList<Knoten>.ClickHandler {
    RelatedAction(ClickHandlerList<Knoten> list, View target) {
      list.super(target);
    }

    @Override
    public boolean onClick(Knoten knoten) {
      if (knoten == null || navMode != 3 || relatedSession == null)
        return false;
      relatedSession.setStart(knoten);
      return selectKnoten(knoten, false);
    }
  }

  /** Makes the given node the top of the tree. */
  private class StartAction extends ClickHandlerList<Knoten>.ClickHandler {
    StartAction(ClickHandlerList<Knoten> list, View target) {
      list.super(target);
    }

    @Override
    public boolean onClick(Knoten knoten) {
      return setTopKnoten(knoten);
    }
  }

  /**
   * Adds the classic menu and binds each menu item to a controller; isItemEnabled decides whether
   * an item is active, and with hideWhenDisabled set a disabled item is hidden instead.
   */
  private void installMenu() {
    showMenuItem(R.menu.classic_menu);
    ParoleActivity.MenuBinder binder = new ParoleActivity.MenuBinder();
    binder.bindFile();
    binder.bindSettings();
    binder.bindHelp();
    binder.bindInstantSync();

    menuHelper.addMenuListener(R.id.menuItem_search, new MenuItemController() {
      @Override
      public boolean onItemSelected(MenuItem item) {
        // The search item goes through the same actionOpen channel as the search key and typed
        // characters, with no start term.
        return Channels.actionOpen.dispatch(mainPanel, null);
      }
    });
    menuHelper.addMenuListener(R.id.menuItem_delete, new MenuItemController() {
      @Override
      public boolean isItemEnabled(MenuItem item) {
        return currentMaster != null && currentMaster.isEditable();
      }

      @Override
      public boolean onItemSelected(MenuItem item) {
        if (currentMaster == null)
          return false;
        // Deleting is sent on the onEvent channel with the current node, where DeleteItem takes
        // it.
        Channels.onEvent.dispatch(mainPanel, currentMaster.getCurrent());
        return true;
      }
    });
    menuHelper.addMenuListener(R.id.menuItem_add, new MenuItemController() {
      @Override
      public boolean isItemEnabled(MenuItem item) {
        return currentMaster != null && currentMaster.isEditable();
      }

      @Override
      public boolean onItemSelected(MenuItem item) {
        if (currentMaster == null)
          return false;
        // The add target is the related list's start in related mode; otherwise it is the top
        // stack entry's node, falling back to the vault's current node.
        Knoten target;
        if (navMode == 3)
          target = relatedSession.getStart();
        else {
          StackEntry backTop = backStack.peek();
          target = backTop == null ? null : backTop.getKnoten();
          if (target == null)
            target = currentMaster.getCurrent();
        }
        Channels.onAdd.dispatch(mainPanel, target);
        return true;
      }
    });
    menuHelper.addMenuListener(R.id.menuItem_paste, new MenuItemController() {
      {
        hideWhenDisabled = true;
      }

      @Override
      public boolean isItemEnabled(MenuItem item) {
        // What was put on the stack (the app's clipboard) is pasted into the current node.
        if (currentMaster == null || ParoleActivity.settings.globalStack.isEmpty() || !currentMaster.isEditable())
          return false;
        Knoten target = currentMaster.getCurrent();
        return target == null ? false : target.canAddChild();
      }

      @Override
      public boolean onItemSelected(MenuItem item) {
        if (!isItemEnabled(item))
          return false;
        // The stack screen pastes its entries (nodes or attachments) into the node it is opened for.
        return showStack(currentMaster.getCurrent());
      }
    });
    menuHelper.addMenuListener(R.id.menuItem_viewList, new MenuItemController() {
      {
        hideWhenDisabled = true;
      }

      @Override
      public boolean isItemEnabled(MenuItem item) {
        // Only one of the two view items shows at a time: the list item while the tree is
        // configured and the tree item while the related list is; both send onResumed, which
        // Navigate takes.
        return !ParoleSettings.instance.showRelatedList.getValue();
      }

      @Override
      public boolean onItemSelected(MenuItem item) {
        Channels.onResumed.dispatch(mainPanel, null);
        return true;
      }
    });
    menuHelper.addMenuListener(R.id.menuItem_viewTree, new MenuItemController() {
      {
        hideWhenDisabled = true;
      }

      @Override
      public boolean isItemEnabled(MenuItem item) {
        return ParoleSettings.instance.showRelatedList.getValue();
      }

      @Override
      public boolean onItemSelected(MenuItem item) {
        Channels.onResumed.dispatch(mainPanel, null);
        return true;
      }
    });
    menuHelper.addMenuListener(R.id.menuItem_viewSwitch, new MenuItemController() {
      @Override
      public boolean onItemSelected(MenuItem item) {
        // Adds two quarter turns: rotation 3 gives (3 + 2) % 4 = 1. The screen restarts only when
        // applyRotation changed the layout setting.
        if (applyRotation((rotation + 2) % 4))
          restartActivity();
        return true;
      }
    });
    menuHelper.addMenuListener(R.id.menuItem_viewRotate, new MenuItemController() {
      @Override
      public boolean onItemSelected(MenuItem item) {
        // Adds one quarter turn: rotation 3 gives (3 + 1) % 4 = 0.
        if (applyRotation((rotation + 1) % 4))
          restartActivity();
        return true;
      }
    });
    menuHelper.addMenuListener(R.id.menuItem_viewRootAsTop, new MenuItemController() {
      {
        hideWhenDisabled = true;
      }

      @Override
      public boolean isItemEnabled(MenuItem item) {
        if (currentMaster == null)
          return false;
        // Offered only when slot 0 holds a top node other than the vault root; choosing it calls
        // setTopKnoten(null), which resets the top to the root.
        Knoten top = currentMaster.getSlot(0);
        return top != null && top != currentMaster.getRoot();
      }

      @Override
      public boolean onItemSelected(MenuItem item) {
        setTopKnoten(null);
        return true;
      }
    });
    menuHelper.addMenuListener(R.id.menuItem_viewQuickLinks, new MenuItemController() {
      {
        hideWhenDisabled = true;
      }

      @Override
      public boolean isItemEnabled(MenuItem item) {
        if (currentMaster == null)
          return false;
        // The quick links item is offered only when slot 16 of the vault is filled.
        return currentMaster.getSlot(16) != null;
      }

      @Override
      public boolean onItemSelected(MenuItem item) {
        if (currentMaster == null)
          return false;
        // Flips the showAdminLink setting, widens or removes the right scroll padding to match,
        // and notifies the vault so the rows are drawn again.
        boolean isOn = !ParoleSettings.instance.showAdminLink.getValue();
        ParoleSettings.instance.showAdminLink.setValue(isOn);
        updateScrollPadding();
        currentMaster.notifyStateChanged();
        currentMaster.notifyChanged();
        return true;
      }
    });
    menuHelper.addMenuListener(R.id.menuItem_roles, new MenuItemController() {
      {
        hideWhenDisabled = true;
      }

      @Override
      public boolean isItemEnabled(MenuItem item) {
        return currentMaster != null
            && ParoleActivity.settings.rolesEnabled;
      }

      @Override
      public boolean onItemSelected(MenuItem item) {
        // Opens the roles screen, offered only when a vault is open and roles are enabled in the
        // settings.
        startCall(ActivityRollen.class, null);
        return true;
      }
    });
    menuHelper.addMenuListener(R.id.menuItem_pwdGenerator, new MenuItemController() {
    	{hideWhenDisabled = true;}
    	@Override
    	public boolean isItemEnabled(MenuItem item) {
    		// Offered only when the fields page of the current node provides password generator
    		// info.
    		return currentKnoten != null && fieldsView.getPasswordGeneratorInfo() != null;
    	}
    	
    	@Override
    	public boolean onItemSelected(MenuItem item) {
    		ActivityPasswordGenerator.GeneratorResult g = fieldsView.getPasswordGeneratorInfo();
    		// Request code 1212 matches the GeneratorTask registered in installResultHandlers.
    		if (g != null)
    			startRegistered(1212, g);
    		return true;
    	}
    });
    
    menuHelper.addMenuListener(R.id.menuItem_showStack, new MenuItemController() {
    	{hideWhenDisabled = true;}
    	@Override
    	public boolean isItemEnabled(MenuItem item) {
    		// Hidden while the global stack is locked in the settings or no node is selected.
    		return currentKnoten != null && !ParoleActivity.settings.stackLocked.get();
    	}
    	
    	@Override
    	public boolean onItemSelected(MenuItem item) {
    		showStack(currentKnoten);
    		return true;
    	}
    });
  }

  private void installResultHandlers() {
    // Registers the result handler for request code 1212, the code used by the password generator
    // menu item.
    new GeneratorTask(this, 1212);
  }
  
  // ------------------------------------------------------------

  /** Bind control callbacks and finish setup */
  private void bindControls() {
    // While the splitter is being dragged, soft keyboard input is disabled globally, and
    // splitterMoved records that the layout was adjusted by hand.
    mainBar.splitter.setOnMoveListener(new RelativePanelSplitter.OnMoveListener() {
      @Override
      public void onMove(boolean active) {
        splitterMoved = active;
        EditTextSIP.sipDisabled = active;
      }
    });
    mainBar.selector.setOnSlideChangedListener(new TeilSelector.SlideListener() {
      @Override
      public void onSlide(float position, boolean active) {
        // Dragging across the selector slides the panorama along with it.
        panorama.setSlidePosition(position);
      }
    });
    // handle split panel teil select
    mainBar.selector.setOnRangeTeilChangedListener(new TeilSelector.IndexListener() {
      // Runs when the shown page range changes: pages 0, 2 and 3 hide the keyboard, while pages
      // above 3 refresh the list instead.
      @Override
      public void onIndex(int index) {
        if (index == 0)
          hideSIP(mainPanel);
        else if (index > 3)
          knotenList.refresh();
        else if (index == 3)
          hideSIP(mainPanel);
        else if (index == 2)
          hideSIP(mainPanel);

        // disable content SIP if not page 1
        fieldsView.setAutoFocus(index == 1);
        if (index == 1) {
          fieldsView.setKnoten(currentKnoten);
          fieldsView.refresh();
        }

        // Leaving page 3 ends a link move that may still be running.
        if (index != 3)
          linksControl.cancelMoveMode();

        // On page 0 (no detail page) the select lock button is not needed, so it is unlocked
        // there.
        selectLockControl.setUnlocked(index == 0);
        publishTitle();
      }
    });
    mainBar.selector.setOnTeilChangedListener(new TeilSelector.IndexListener() {
      @Override
      public void onIndex(int index) {
        // Only page numbers 0 to 5 are stored as the page to reopen for a node; updateKnoten reads
        // this value back when showing details.
        if (index <= 5)
          ParoleSettings.instance.teilKnoten.setValue(index);
        fieldsView.onVisibilityChanged(index == 1);
        // Properties can be edited only while page 5 is shown.
        propertyView.setEditable(index == 5);
        knotenList.refresh();
      }
    });
    mainBar.selector.setOnLongClickListener(new TeilSelector.IndexListener() {
      @Override
      public void onIndex(int index) {
        // A long press on page 2 opens the attach screen for the current node, and on page 3 it
        // starts a link role task; nothing happens without a current node.
        if (currentKnoten == null)
          return;
        if (index == 2)
          startCall(ActivityAttach.class, currentKnoten);
        else if (index == 3)
          startTask(new LinkRoleTask(currentKnoten));
      }
    });
    // The image splitter mirrors the classicLayoutRotate setting and writes each change back to
    // it; onConfigurationChanged reads that setting.
    mainBar.imageSplitter.setChecked(ParoleSettings.instance.classicLayoutRotate.getValue());
    mainBar.imageSplitter.setAutoCheck(true);
    mainBar.imageSplitter.setOnCheckedChangeListener(new ImageFitView.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(ImageFitView v, boolean isChecked) {
        ParoleSettings.instance.classicLayoutRotate.setValue(isChecked);
      }
    });
  	
    // The collapse button exists only in some layouts: a click toggles the image splitter, and a
    // long press shows the history list.
    View mainbar_collapse = mainBar.splitterButton;
    if (mainbar_collapse != null) {
      mainbar_collapse.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mainBar.imageSplitter.performClick();
        }
      });
      mainbar_collapse.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
        	Toast.makeText(ActivityClassic.this, "History", Toast.LENGTH_SHORT).show();
        	showHistory();
        	return true;
        }
      });
    }

    // bind list controls
    unitResizer = new ListResizer(this, knotenList, 10, 90, true);
    unitResizer.setBaseItemSize(ParoleSettings.instance.zeileSize.getValue());
    knotenList.setUnitResizer(unitResizer);

    knotenList.setMoveModeInformer(new LazyListView.MoveModeInformer() {
      // Move mode is refused without a current node or when WriteGuard reports the vault as
      // read-only. Outside the related list the node is collapsed first, and its open state is
      // kept in savedFlag for the end of move mode.
      @Override
      public boolean onMoveModeRequested(boolean isActive) {
        if (currentKnoten == null)
          return false;
        if (!isActive)
          return true;
        WriteGuard guard = new WriteGuard(currentMaster);
        if (guard.warnIfReadOnly(ActivityClassic.this))
          return false;
        if (navMode != 3) {
          boolean openFlag = currentKnoten.isExpanded();
          savedFlag = openFlag;
          if (savedFlag)
            currentKnoten.setExpanded(false);
        }
        if (treeSession != null)
          treeSession.setMoveMode(true);
        if (relatedSession != null)
          relatedSession.setMoveMode(true);
        return true;
      }

      @Override
      public void onMoveModeChanged(boolean update) {
        if (update)
          return;
        Knoten oldOrigin = moveOrigin;
        moveOrigin = null;
        if (currentKnoten == null)
          return;
        if (navMode != 3) {
          currentKnoten.setOpen(savedFlag);
          savedFlag = false;
        }
        if (treeSession != null)
          treeSession.setMoveMode(false);
        if (relatedSession != null) {
          if (oldOrigin != null)
            relatedSession.setStart(oldOrigin.getParent());
          relatedSession.setMoveMode(false);
        }
        moveOrigin = null;
        // The node may have a new parent now, so its properties and mail container are bound
        // again.
        propertyView.bindKnoten(currentKnoten);
        mailControl.setContainer(currentKnoten);
      }
    });
    knotenList.setOnScrollStartOverSelectedListener(new LazyListView.OnScrollStartListener() {
      @Override
      public boolean onStart() {
        if (navMode != 3)
          return false;
        View item = knotenList.getSelectedItem();
        if (item instanceof KnotenZeileRelated) {
          KnotenZeileRelated zeile = (KnotenZeileRelated) item;
          if (zeile.getOnHandle()) {
            Log.i("parole", "start late MoveMode");
            moveOrigin = zeile.getKnoten();
            return true;
          }
        }
        return false;
      }
    });

    // The advertisement fragment is optional in the layout.
    if (advertisement != null)
      advertisement.scheduleAdRefresh();
  }
  
  // ------------------------------------------------------------
  
  private void closeSessions() {
    if (treeSession != null)
      treeSession.close();
    if (searchSession != null)
      searchSession.close();
    if (relatedSession != null)
      relatedSession.release();
    treeSession = null;
    searchSession = null;
    relatedSession = null;
  }

  /**
   * The recent-visit list is the item list of the vault node that CardFactory finds by kind 47; it
   * is null without a vault or without such a node.
   */
  private List<Knoten> getTabbarStack() {
    if (currentMaster == null)
      return null;
    List<Knoten> tabbarStack = null;

    Knoten tabBar = new CardFactory(currentMaster).findByKind(47);
    if (tabBar != null)
      tabbarStack = tabBar.getItems();
    return tabbarStack;
  }

  // true if the top entry belongs to a task
  final boolean isTaskActive() {
    if (backStack.size() < 1)
      return false;
    return backStack.peek().fromItem;
  }

  /**
   * Quick links show only when slot 16 is filled and the showAdminLink setting is on;
   * updateScrollPadding reserves room for them.
   */
  private boolean showsQuickLinks() {
    if (currentMaster == null)
      return false;
    if (currentMaster.getSlot(16) == null)
      return false;
    return ParoleSettings.instance.showAdminLink.getValue();
  }
  
  /**
   * Back steps out of one state at a time, in this order: link move mode, list move mode, search,
   * history, the top task, and finally an open detail page. It returns false only when none of
   * these applies, and the system back then runs.
   */
  private boolean handleBack() {
    // handle key back
    if (linksControl.cancelMoveMode())
      return true;
    if (knotenList.cancelMoveMode())
      return true;
    if (searchControl.isActive()) {
      searchControl.close();
      return true;
    }
    if (navMode == 4) {
    	showDefaultList();
      return true;
    }

    // popTask(false) cancels the top task instead of completing it.
    if (popTask(false))
      return true;

    if (panelControl.collapseTeil())
      return true;
    return false;
  }

  /**
   * The title goes out on the onTitleChanged channel, where TitleAction ignores it while a task is
   * active.
   */
  private void publishTitle() {
    Channels.onTitleChanged.dispatch(mainPanel, currentKnoten == null ? null : currentKnoten.getTitle());
  }
  
  // restarts when the layout setting changed while the screen was away
  private boolean handleRestart() {
    // The setting may have been changed on another screen; a different layout id means the current
    // views no longer match the setting.
    if (getLayoutId() == layoutId)
      return false;
    restartActivity();
    return true;
  }

  // restart to apply the changed layout
  private void restartActivity() {
    // Restarting with the same intent rebuilds the screen with the layout that now follows from
    // the settings.
    startActivity(getIntent());
    finish();
  }

  private void saveControlState() {
    // The page and the search state are stored so that onResume can put them back.
    ParoleSettings.instance.teil.setValue(mainBar.selector.getTeil());
    ParoleSettings.instance.suche.setValue(Boolean
    		.valueOf(searchControl.isActive()));
  }

  /**
   * Chooses the first list after resetForVault: search results while search is active, otherwise
   * the configured default list. It does nothing when a list mode is already set.
   */
  private void startNavigation() {
    if (navMode != 0)
      // already navigating
      return;
    if (clearIfNoVault())
      return;

    if (searchControl.isActive())
      // in search, switch to results
      showSearchResults();
    else // start tree or related mode
      showDefaultList();
  }

  // clears the list when no vault is open
  private boolean clearIfNoVault() {
    // Without a vault the list loses its items and selector and navMode falls back to 0; the
    // return value tells callers to stop.
    if (currentMaster != null)
      return false;

    knotenList.setItems(null);
    knotenList.setSelector(null);
    navMode = 0;
    return true;
  }

  final void showSearchResults() {
    if (clearIfNoVault())
      return;

    // The search session is kept while it belongs to the current vault and only gets the current
    // scope; otherwise a new one is built on the search root.
    navMode = 2;
    if (searchSession == null || searchSession.getVault() != currentMaster)
      searchSession = new SearchSession(getSearchRoot());
    else
      searchSession.setScope(getSearchRoot());
    
    KnotenRowAdapter adapter = new KnotenRowAdapter(R.layout.knotenzeilesuche);
    adapter.setSource(searchSession);
    // Search rows use a larger scale (1.5) than the tree and related rows (1.0).
    knotenList.setItemSelectorPadding(0);
    unitResizer.setScale(1.5f);
    knotenList.setItems(adapter);
    knotenList.scrollToStart();
    // The progress bar is taken from the title bar once and set to indeterminate; runSearch shows
    // it, and the attach callback hides it.
    if (progressBar == null) {
      progressBar = getActiveTitleBar().getProgressBar();
      progressBar.setIndeterminate(true);
    }
    // The callback posts the hiding through uiHandler so the view is changed on the handler's
    // thread.
    searchSession.attach(new AttachCallback() {
      @Override
      public void run() {
        uiHandler.post(new Runnable() {
          @Override
          public void run() {
            if (progressBar != null)
              progressBar.setVisibility(View.GONE);
          }
        });
      }
    });
    searchControl.bindSession(searchSession);
  }
	
  // tree or related list, as configured
  private void showDefaultList() {
    if (clearIfNoVault())
      return;
    if (ParoleSettings.instance.showRelatedList.getValue())
      showRelated();
    else
      showTree();
  }

  final void showTree() {
    if (clearIfNoVault())
      return;

    // we should have an entry here
    StackEntry addEntry = backStack.peek();
    if (addEntry == null)
      return;

    navMode = 1;
    Knoten user = addEntry.getKnoten();
    if (user != null) {
      try {
        // Any exception from collapsing the node is ignored, so the tree is still shown.
        user.setOpen(false);
      } catch (Exception ignored) {}
    }

    if (treeSession == null || treeSession.getVault() != currentMaster)
      treeSession = new TreeSession(currentMaster);
    // The tree session is rebuilt only when missing or bound to another vault; its start comes
    // from getTreeStart and is expanded down to the entry's node, so that node is visible.
    Knoten start = getTreeStart(currentMaster.getSlot(0));
    if (start != null)
      start = start.expandTo(user);
    treeSession.setStart(start);
    KnotenRowAdapter adapter = new KnotenRowAdapter(
        R.layout.knotenzeilebaum);
    adapter.setSource(treeSession);
    knotenList.setItemSelectorPadding(0);
    unitResizer.setScale(1.0f);
    knotenList.setItems(adapter);
    // The selected row is scrolled into view before the session refreshes its rows.
    knotenList.showSelected();
    treeSession.refresh();
  }

  private void showHistory() {
    if (clearIfNoVault())
      return;
    StackEntry backTop = backStack.peek();
    if (backTop == null)
      return;
    List<Knoten> tabbarStack = getTabbarStack();
    if (tabbarStack == null)
      return;
    // History opens only from the tree or related list (navMode 1 or 3), with a stack entry and a
    // recent-visit list present; back leaves it through showDefaultList.
    if (!(navMode == 1 || navMode == 3))
      return;

    navMode = 4;
    // The quick search session is rebuilt only when missing or bound to another vault, otherwise
    // it is refreshed with the existing list.
    if (quickSearchSession == null || quickSearchSession.getVault() != currentMaster)
      // no session or owner changed
      quickSearchSession = new QuickSearchSession(currentMaster,
    		  tabbarStack);
    KnotenRowAdapter adapter = new KnotenRowAdapter(R.layout.knotenzeilesuche);
    adapter.setSource(quickSearchSession);
    knotenList.setItemSelectorPadding(0);
    unitResizer.setScale(1.5f);
    knotenList.setItems(adapter);
    knotenList.scrollToStart();
    quickSearchSession.refresh();
  }
  
  // show related list
  final void showRelated() {
    StackEntry entry = backStack.peek();
    if (entry == null)
      return;
    Knoten top = currentMaster.getSlot(0);
    // An empty slot 0 is filled with the vault root; the local top stays null, so the later
    // fallback to the root applies.
    if (top == null) {
      currentMaster.setSlot(0, currentMaster.getRoot());
    }
    
    navMode = 3;
    // The related list starts from the top entry's node as adjusted by getRelatedStart; a missing
    // or dead start falls back to slot 0 and then to the root.
    Knoten cont = getRelatedStart(entry.getKnoten());
    if (cont == null || !cont.isAlive())
      cont = top;
    if (cont == null)
      cont = currentMaster.getRoot();
    // An existing session of the same vault only moves its start; otherwise a new list runs from
    // the start node to the node in slot 0.
    if (relatedSession != null && relatedSession.getVault() == currentMaster)
      relatedSession.setStart(cont);
    else
      relatedSession = new SortedItemList(cont, currentMaster.getSlot(0));
    KnotenRowAdapter adapter = new KnotenRowAdapter(R.layout.knotenzeilerelated);
    adapter.setSource(relatedSession);
    // Related rows use a selector padding of 1, while the tree and search lists use 0.
    knotenList.setItemSelectorPadding(1);
    unitResizer.setScale(1.0f);
    knotenList.setItems(adapter);
    knotenList.showSelected();
    relatedSession.refresh();
  }

  final void updateScrollPadding() {
    // The right scroll padding equals one scaled row size while quick links show, which reserves a
    // column for them; otherwise it is 0.
    float scaleRight;
    if (showsQuickLinks())
      scaleRight = knotenList.getScaleItemSize();
    else
      scaleRight = 0;
    knotenList.setScrollPadding(new RectF(0, 0, scaleRight, 0));
  }

  // ------------------------------------------------------------
  // fragment API
  // ------------------------------------------------------------

  @Override
  public void onBackPressed() {
    if (handleBack())
      return;
    super.onBackPressed();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // When rotation following is on and applyRotation changed the layout setting, the screen
    // restarts to use the new layout.
    if (ParoleSettings.instance.classicLayoutRotate.getValue() && applyRotation(rotation))
      restartActivity();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  	// The node is cleared with revalidate set; updateKnoten returns at once for null, so the
  	// fragments are unbound one by one below.
  	updateKnoten((Knoten) null, false, true);
  	closeSessions();
    currentKnoten = null;
    if (propertyView != null)
      propertyView.bindKnoten(null);
    if (linksControl != null)
      linksControl.bindKnoten(null);
    if (attachedView != null)
      attachedView.bindObject(null);
    if (fieldsView != null)
      fieldsView.setKnoten(null);
    if (mailControl != null)
      mailControl.setContainer(null);
    if (knotenList != null) {
      knotenList.setItems(null);
      knotenList.setSelector(null);
    }
    backStack.clear();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (handleKey(keyCode, event))
      return true;
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onPause() {
    // The page and search state are saved before the superclass pause runs.
    saveControlState(); // save control stats

    super.onPause();
    // Panel scales are saved only while the panel is idle, so a layout squeezed by the keyboard is
    // never stored.
    panelControl.saveIfUnchanged();

    // Stopping the watcher ends its polling at its next run; onResume creates a new one.
    if (orientationWatcher != null)
      orientationWatcher.stop();
    orientationWatcher = null;
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (isFinishing())
      return;
    
    // Scales are restored before the restart check, and the restart check comes first among the
    // rest, because a restart makes the remaining setup pointless.
    panelControl.restoreSizes();
    if (handleRestart())
      return;
    settings.setResumed(this);
    ParoleSettings.instance.mode.setValue(1);
    // The call task is read into a local and handed to resetForVault, which makes it the bottom
    // entry of the rebuilt stack.
    PickTask afterIntent = callTask;
    int zs = ParoleSettings.instance.zeileSize.getValue();
    unitResizer.setBaseItemSize(zs);
    mainBar.selector.setTeilAnimated(ParoleSettings.instance.teil.getValue(), false);
    // A stored active search is reopened through the actionOpen channel; otherwise any open search
    // is closed.
    if (ParoleSettings.instance.suche.getValue())
      Channels.actionOpen.dispatch(mainPanel, null);
    else
      searchControl.close();
    knotenList.stopAutoScroll();
    if (mainBar.selector.getTeil() == 2)
      attachedView.refresh();
    // The stack and sessions are rebuilt for the current vault on each resume, since the vault may
    // have changed while the screen was away.
    resetForVault(currentMaster, afterIntent);
    orientationWatcher = new OrientationWatcher();
    orientationWatcher.start();
    mailControl.reloadList();
    refreshMenu();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    saveControlState(); // save control stats
    // The rotation is saved only after the splitter was moved, so onCreate applies it only after a
    // manual layout change.
    if (splitterMoved) {
      SavedState state = new SavedState();
      state.rotation.set(rotation);
      state.saveState(outState);
    }
  }

  @Override
  public boolean onSearchRequested() {
    return Channels.actionOpen.dispatch(mainPanel, null);
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (isFinishing())
      onAfterRestart();
  }

  // ------------------------------------------------------------

  final boolean setTopKnoten(Knoten knoten) {
    if (currentMaster == null)
      return false;
    // A node from another vault or outside the vault root is ignored; null or an ignored node
    // means the vault root becomes the top.
    if (knoten != null && !(knoten.getVault() == currentMaster && knoten.isInside(currentMaster.getRoot())))
      knoten = null;
    if (knoten == null)
      knoten = currentMaster.getRoot();
    Knoten old = currentMaster.getCurrent();
    // The current node is kept when it lies inside the new top, and is otherwise moved to the top
    // itself.
    if (old == null || !old.isInside(knoten))
      currentMaster.setCurrent(knoten);
    setContRoot(knoten);
    selectKnoten(currentMaster.getCurrent(), false);
    return true;
  }

  final boolean showParent(Knoten knoten) {
    // Goes to the parent of a node of the current vault; roots and nodes without a parent are
    // refused. When the parent lies outside the shown list's top, the top moves to the parent
    // first.
    if (knoten == null || knoten.getVault() != currentMaster || knoten.isRoot())
      return false;
    Knoten parent = knoten.getParent();
    if (parent == null)
      return false;
    Knoten treeRoot = getTreeRoot();
    if (treeRoot != null && !parent.isInside(treeRoot) )
      setContRoot(parent);
    currentMaster.setCurrent(parent);
    selectKnoten(parent, false);
    return true;
  }

  final boolean showStack(Knoten knoten) {
    if (knoten == null)
      return false;
    int teil = mainBar.selector.getTeil();
    ActivityGlobalStack.StackOptions options = new ActivityGlobalStack.StackOptions();
    // The stack screen is limited to links while the links page (3) is shown.
    options.linkOnlyOption.set(Boolean.valueOf(teil == 3));
    startCall(ActivityGlobalStack.class, knoten, options);
    return true;
  }

  /** The help page of the shown part of the screen. */
  public String getHelpTopic() {
    if (mainBar == null || mainBar.selector == null)
      return null;
    String info = null;
    // Page 0 and unknown pages give no topic, so null is returned.
    switch (mainBar.selector.getTeil()) {
    case 1:
      info = "Content";
      break;
    case 2:
      info = "Attachments";
      break;
    case 3:
      info = "Links";
      break;
    case 4:
      info = "Mail";
      break;
    case 5:
      info = "Properties";
      break;
    }
    return info;
  }

  @Override
  protected void onFileChanged() {
    super.onFileChanged();
    // A changed file can change the attachments and the links checkbox.
    attachedView.refresh();
    linksControl.refreshCheckbox();
  }
  
  @Override
  public boolean onNavigateUp() {
    // The up button first completes the top task (back true); only without a task does the default
    // up navigation run.
    if (popTask(true))
      return true;
    return super.onNavigateUp();
  }

  @Override
  protected void onCallResult(CallResult info) {
    // A return from the receivers screen reloads the mail list; processing then continues below.
    if (info.target == ActivityReceivers.class)
      mailControl.reloadList();
    // The icon chooser of the fields page: the node takes the chosen node's icon.
    if (info.result instanceof ActivitySelectKnotenByIcon.SelectionState) {
      Knoten chosen = ((ActivitySelectKnotenByIcon.SelectionState) info.result).chosen;
      // The icon selection result is consumed here even when no node was chosen, so it never
      // reaches the superclass.
      if (chosen != null && currentKnoten != null) {
        currentKnoten.setIconFrom(chosen);
        fieldsView.refresh();
        knotenList.refresh();
      }
      return;
    }
    super.onCallResult(info);
  }

  @Override
  protected void onSynced(boolean full) {
    // After a sync every session and the attachments are refreshed, and the current node is
    // rebound with revalidate so the fragments show the synced data.
    super.onSynced(full);
    attachedView.refresh();
    if (treeSession != null)
      treeSession.refresh();
    if (searchSession != null)
      searchSession.refresh();
    if (relatedSession != null)
      relatedSession.refresh();
    updateKnoten(currentMaster.getCurrent(), false, true);
    knotenList.refresh();
  }

  // ------------------------------------------------------------

  // related mode starting point to filtered home
  private Knoten getRelatedStart(Knoten anchor) {
    if (anchor == null)
      anchor = currentMaster.getRoot();
    if (anchor == null)
      return null;

    // anchor is, or should be descendant of filter where we start
    Knoten tabbarFilter = currentMaster.getSlot(17);
    int level = anchor.getLevelBelow(tabbarFilter);
    if (level > 1)
      anchor = anchor.getParent();
    else if (level >= 0)
      // the filter itself is the start
      return tabbarFilter;
    // The chosen start is marked with 17.
    anchor.setMark(17);
    return anchor;
  }

  /**
   * Picks the tree's start: the given node, else slot 0, used only when it lies inside the vault
   * root; otherwise slot 1, else the root.
   */
  private Knoten getTreeStart(Knoten backHome) {
    if (currentMaster == null)
      return null;

    Knoten start = backHome;
    if (start == null)
      start = currentMaster.getSlot(0);
    if (start != null)
      if (!start.isInside(currentMaster.getRoot()))
        start = null;
    if (start != null)
      return start;

    start = currentMaster.getSlot(1);
    if (start == null)
      start = currentMaster.getRoot();
    return start;
  }

  /**
   * Polls every 100 ms while running, restarting the screen when the display has turned by a half
   * turn after the splitter was moved.
   */
  private class OrientationWatcher implements Runnable {
    private boolean running;
    private boolean scheduled;

    private boolean shouldRotate() {
      if (!splitterMoved)
        return false;
      int nr = RotationTracker.getRotation(mainPanel);
      // Only a half turn counts: rotation 1 and a measured 3 give equal parity, so it rotates,
      // while a measured 2 has a different parity and does not.
      return (nr != rotation && nr % 2 == rotation % 2);
    }

    private void schedule() {
      // The scheduled flag keeps only one pending post, even when start and run overlap.
      if (scheduled)
        return;
      scheduled = true;
      mainPanel.postDelayed(this, 100);
    }

    public void start() {
      if (running)
        return;
      // Without a main panel there is nothing to measure, so the watcher never starts.
      if (mainPanel == null)
        return;
      running = true;
      schedule();
    }

    public void stop() {
      running = false;
    }

    @Override
    public void run() {
      // The flag is cleared first so schedule can post again; a stopped watcher lets the chain end
      // here.
      scheduled = false;
      if (!running)
        return;
      if (shouldRotate()) {
        // applyRotation(rotation) rewrites the layout setting for the new base angle; polling ends
        // once a restart is decided.
        if (applyRotation(rotation))
          restartActivity();
      } else
        schedule();
    }
  }

  // ------------------------------------------------------------

  // lock button shown while a task selects a knoten and details are open
  private class ALockControl {
    private boolean locked, unlocked, dismissed;
    private View lockButton;
    private View warningView;

    public ALockControl() {
      lockButton = findViewById(R.id.main_selectLock);
      warningView = findViewById(R.id.csl_warning);
      // Layouts without the lock button skip all setup, and updateVisibility then does nothing.
      if (lockButton == null)
        return;

      warningView.setVisibility(View.GONE);
      lockButton.setVisibility(View.GONE);
      lockButton.setClickable(true);
      lockButton.setLongClickable(true);
      lockButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
          // A click shows the warning view; a long press hides the button until the lock is
          // released.
          warningView.setVisibility(View.VISIBLE);
        }
      });
      lockButton.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View arg0) {
          if (dismissed)
            return true;
          dismissed = true;
          updateVisibility();
          return true;
        }
      });
    }

    public void setUnlocked(boolean unlock) {
      if (unlocked == unlock)
        return;
      unlocked = unlock;
      updateVisibility();
    }

    public void setLocked(boolean lock) {
      if (locked == lock)
        return;
      locked = lock;
      // Releasing the lock hides the warning and resets the dismissal, so the next task shows the
      // button again.
      if (!locked) {
        warningView.setVisibility(View.GONE);
        dismissed = false;
      }
      updateVisibility();
    }

    private boolean shouldShow() {
      if (!locked)
        return false;
      if (unlocked)
        return false;
      if (dismissed)
        return false;
      return true;
    }

    private void updateVisibility() {
      if (lockButton == null)
        return;
      lockButton.setVisibility(shouldShow() ? View.VISIBLE : View.GONE);
    }
  }

  // ------------------------------------------------------------

  class SearchControl {
    /**
     * Step attached to the search session after each search; onCreate sets it to refreshListener.
     */
    public Step listener;
    private boolean active, conditionMet;
    private EditTextSIP text;

    public SearchControl() {
      DialogActivity.SipController controller = new DialogActivity.SipController();
      controller.setConfigBoolRes(R.bool.show_search_title_icon);
      text = controller.getInput();
      text.addTextChangedListener(new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
          // Every edit starts a new search immediately.
          runSearch();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
            int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
            int count) {}
      });
      text.setCondition(new EditTextSIP.SipCondition() {
        @Override
        public boolean isMet() {
          return conditionMet;
        }
      });
      text.setOnKeyListener(new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
          // Enter or the D-pad centre key on key down closes the search.
          if (event.getAction() == KeyEvent.ACTION_DOWN)
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
              close();
              return true;
            }
          return false;
        }
      });
      text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          // The keyboard's search action only hides the keyboard, keeping the search and its
          // results.
          if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            text.dismissSip(true);
            return true;
          }
          return false;
        }
      });
    }

    private void refreshMode() {
      applyInputMode();
    }

    private void runSearch() {
      // A search needs an open vault, active search mode and a search session; showSearchResults
      // creates the session.
      if (currentMaster == null)
        return;

      if (!active)
        return;
      if (searchSession == null)
        return;
      // After starting the search the progress bar is shown, and the listener is attached so the
      // list refreshes as results come in.
      searchSession.search(text.getText().toString(), true, true);
      if (progressBar != null)
        progressBar.setVisibility(View.VISIBLE);
      searchSession.listener.attach(listener);
    }

    public void applyInputMode() {
      getActiveTitleBar().setInputMode(active);
    }

    /**
     * The teil argument is not read. When activating without an input yet, the title bar's input
     * is used. Turning search off hides the keyboard, and the new state also sets whether the
     * keyboard may open and the title bar's input mode.
     */
    public void setActive(boolean self, boolean teil) {
      if (self && text == null) {
        DialogActivity.TitleBar ab = getActiveTitleBar();
        if (ab != null)
          text = ab.getSipInput();
      }

      if (active && !self)
        text.dismissSip(false);
      active = self;
      conditionMet = active;
      refreshMode();
      runSearch();
    }

    public Boolean isActive() {
      return Boolean.valueOf(active);
    }

    public boolean isTyping() {
      return active && text.isFocused();
    }

    public void bindSession(SearchSession searchSession) {
      // The session is already held by the activity's searchSession field; binding only reruns the
      // search with the current text.
      runSearch();
    }

    public boolean start(String term) {
      // With a term the text is filled, the cursor is put at its end and the keyboard is held
      // back; without one the input is focused and the keyboard may open.
      setActive(true, true);

      if (term != null) {
        text.setText(term);
        text.setSelection(term.length());
        conditionMet = false;
      } else {
        conditionMet = true;
        text.requestFocus();
      }
      return true;
    }

    public void close() {
      // Closing switches back to the default list before search is deactivated, then restores the
      // panel layout.
      if (!isActive())
        return;
      showDefaultList();
      setActive(false, true);
      panelControl.resetPanel();
    }
  }

  // ------------------------------------------------------------
  // panel layout
  // ------------------------------------------------------------

  class PanelLayoutControl {
    private float[] savedScales;
    private boolean mode_anim;
    RelativePanel panel;
    private SoftKeyboardDetector keyboard;
    /**
     * True while the list sits in the bottom panel.
     */
    boolean mode_bottomActive = false;

    private static final int IDLE = 0;
    private static final int SEARCH = 1;
    private static final int EDIT_FIELDS = 2;
    private static final int EDIT_LINKS = 3;

    private int mode = IDLE;

    public PanelLayoutControl() {
      panel = (RelativePanel) findViewById(R.id.main_panel);
      keyboard = new SoftKeyboardDetector(panelBottom);
      ((RelativePanel) topList.getParent()).addScaleListener(topList,
          new RelativePanel.ScaleListener() {
            @Override
            public void onScaleChanged(float scale) {
              // A positive top list scale means the list belongs in the top panel, and setExpanded
              // follows it; the new sizes are saved when idle.
              setExpanded(scale > 0);
              saveSizes();
            }
          });
      panel.setPanelSizeListener(new RelativePanel.PanelSizeListener() {
        @Override
        public void onPanelSizeChanged(float fullW, float fullH, float factor) {
          // The mode is chosen again after a size change, posted so the keyboard detector sees the
          // new size.
          panel.post(new Runnable() {
            @Override
            public void run() {
              refreshMode();
            }
          });
        }
      });
    }

    private void refreshMode() {
      boolean isVis;
      int nextMode;
      isVis = keyboard.isKeyboardVisible();
      // Without a keyboard the panel is idle; with one, typing in search wins over editing fields,
      // and any other keyboard use stays idle.
      if (!isVis)
        nextMode = IDLE;
      else {
        // keyboard is visible
        if (searchControl.isTyping())
          nextMode = SEARCH;
        else if (fieldsView.isEditMode())
          nextMode = EDIT_FIELDS;
        else
          nextMode = IDLE;
      }

      applyMode(nextMode);
    }

    private void saveSizes() {
      // Scales are stored only when idle, because keyboard modes shrink the panels on purpose.
      if (mode != IDLE)
        return;
      float factor1 = RelativePanel.getChildScale(topList);
      float factor2 = RelativePanel.getChildScale(panelBottom);
      ParoleSettings.instance.scaleListeOben.setValue(factor1);
      ParoleSettings.instance.scaleListeUnten.setValue(factor2);
    }
    
    void resetPanel() {
      panel.animateLayout(true);
    }

    public void saveIfUnchanged() {
      if (mode == IDLE)
        saveSizes();
    }

    public boolean collapseTeil() {
      if (mode_bottomActive)
        return false;
      // Back collapses an open detail page to page 0, except while the list is pinned to the
      // bottom panel or no page is open.
      if (mainBar.selector.getTeil() < 1)
        // already collapsed
        return false;
      mainBar.selector.setTeilAnimated(0, true);
      return true;
    }

    public void changeMode(int nextMode) {
      // Changes only between keyboard modes: from IDLE, or to IDLE, nothing happens here.
      if (mode == IDLE)
        return;
      if (nextMode == IDLE)
        return;
      applyMode(nextMode);
    }

    public boolean isExpanded() {
      return mode_bottomActive;
    }

    public void restoreSizes() {
      float factor1 = ParoleSettings.instance.scaleListeOben.getValue();
      float curFactor = RelativePanel.getChildScale(topList);
      // Equal scales need no change; otherwise animation is turned off for the next setExpanded,
      // and a stored top scale of 0 or less gives the bottom panel the full scale.
      if (curFactor == factor1)
        return;
      animateLayout = false;
      if (factor1 <= 0) {
        RelativePanel.setChildScale(panelBottom, 1);
        RelativePanel.setChildScale(topList, 0);
      } else {
        RelativePanel.setChildScale(panelBottom, ParoleSettings.instance.scaleListeUnten.getValue());
        RelativePanel.setChildScale(topList, factor1);
      }
    }

    private void applyMode(int nextMode) {
      // Leaving IDLE saves the current scales and the pinned state, so that returning to IDLE
      // restores both.
      if (mode == nextMode)
        return;

      // we are changing
      if (mode == IDLE) {
        savedScales = panel.getScales();
        mode_anim = mode_bottomActive;
        saveSizes();
      }
      // do the changes that match each mode
      switch (nextMode) {
      case SEARCH:
        // Search hides the main bar and, when the list is pinned below, also the bottom panel,
        // leaving room for results above the keyboard.
        if (mode_bottomActive)
          RelativePanel.setChildScale(panelBottom, 0);
        searchControl.applyInputMode();
        RelativePanel.setChildScale(mainBar.getView(), 0);
        mainBar.getView().setVisibility(View.INVISIBLE);
        panel.animateLayout(false);
        resetPanel();
        break;

      case EDIT_FIELDS:
        // Editing fields forces page 1 and gives the bottom panel the whole space, with the top
        // list and main bar collapsed.
        mainBar.selector.setTeilAnimated(1, false);
        RelativePanel.setChildScale(mainBar.getView(), 0);
        mainBar.getView().setVisibility(View.INVISIBLE);
        RelativePanel.setChildScale(topList, 0);
        RelativePanel.setChildScale(panelBottom, 1);
        panel.animateLayout(false);
        break;

      case EDIT_LINKS:
        mainBar.selector.setTeilAnimated(3, false);
        RelativePanel.setChildScale(mainBar.getView(), 0);
        mainBar.getView().setVisibility(View.INVISIBLE);
        RelativePanel.setChildScale(topList, 0);
        panel.animateLayout(false);
        break;

      case IDLE:
        // Back to idle the main bar returns, the saved scales and pinned state are restored, and
        // an active search lays out the panel again.
        mainBar.getView().setVisibility(View.VISIBLE);
        panel.setScales(savedScales);
        searchControl.applyInputMode();
        setExpanded(mode_anim);
        panel.animateLayout(false);
        if (searchControl.isActive())
          resetPanel();
        break;
      }
      mode = nextMode;
      if (actionBar != null) {
        boolean enabled;
        // The title bar helper is disabled while editing fields unless titleBarWhenEdit is set.
        enabled = mode != EDIT_FIELDS || ParoleSettings.instance.titleBarWhenEdit.getValue();
        actionBar.setHelperEnabled(enabled);
      }
    }

    public boolean isIdle() {
      return mode == IDLE;
    }

    /** The list is pinned in the bottom panel (expanded mode). */
    public boolean isPinned() {
      return mode_bottomActive;
    }

    /** A detail page is shown beside the list. */
    public boolean isVisible() {
      return mainBar.selector.getTeil() > 0;
    }

    void setExpanded(boolean downToggle) {
      // Moves the list into the bottom or top panel and crops the selector by one part when
      // pinned: with six parts the crop is 1/6, about 0.167. Page 0 is disabled while pinned.
      if (mode_bottomActive == downToggle)
        return;
      mode_bottomActive = downToggle;
      if (mode_bottomActive)
        moveList(bottomList, topList);
      else
        moveList(topList, bottomList);

      // Orientation 0 of the selector is treated as horizontal, so the crop comes from the left;
      // otherwise it comes from the top.
      boolean horiz = mainBar.selector.getOrientation() == 0;
      float factor1 = mode_bottomActive ? (1f / mainBar.selector.getAnzahl()) : 0;
      if (horiz)
        mainBar.cropPanel.setCropLeft(factor1, animateLayout);
      else
        mainBar.cropPanel.setCropTop(factor1, animateLayout);

      mainBar.selector.setTeilEnabled(!mode_bottomActive, 0);
      // Animation is turned back on after each change, undoing restoreSizes.
      animateLayout = true;
      knotenList.showSelected();
    }
  }

  // ------------------------------------------------------------
  // task that links the chosen knoten to another one
  class LinkRoleTask extends PickTask {
    private String title;
    private Knoten knoten;

    public LinkRoleTask(Knoten parentKnoten) {
      title = getString(R.string.menuRolle_link);
      this.knoten = parentKnoten;
    }

    @Override
    protected void onInit(boolean forward) {
      // The link is made only when the task completes forward; a cancelled task leaves the node
      // unchanged.
      if (forward)
        knoten.linkTo(item);
    }

    @Override
    public String describe() {
      return title;
    }
  }
  
  // ------------------------------------------------------------
  // task that adds the chosen knoten as content
  class AddContentTask extends PickTask {
    private String title;
    private Knoten knoten;

    public AddContentTask(Knoten knoten) {
      this.title = getString(R.string.task_knoten_addContent);
      this.knoten = knoten;
    }

    @Override
    protected void onInit(boolean forward) {
      // Nothing is added when cancelled, when either node is missing, when the node would be added
      // to itself or when it cannot take children; after an add the vault is notified.
      if (!forward)
        return;
      if (knoten == null || item == null)
        return;
      if (knoten == item)
        return;
      if (!knoten.canAddChild())
        // can't write
        return;
      knoten.addChild(item);
      knoten.getVault().notifyChanged();
    }

    @Override
    public String describe() {
      return title;
    }
  }
  
  // ------------------------------------------------------------
  private class StackEntry {
    /**
     * Reference to the tree start in use before syncTree moved the top to an anchor; setActive
     * restores it as the top.
     */
    private ObjectDomain.Ref<Knoten> ref;
    public final PickTask item;
    public final LazyListView.Selector selector;
    
    private final String title;
    private final boolean fromItem;

    public StackEntry(PickTask item) {
      this.item = item;

      // The task's selector starts on the task's item.
      selector = knotenList.new Selector(this.item.getItem()) {
        @Override
        public boolean canSelect(Object knoten) {
          if (!(knoten instanceof Knoten))
            return false;
          Knoten newK = (Knoten) knoten;
          // A task entry only accepts nodes its PickTask allows, which limits what can be picked
          // while the task runs.
          return StackEntry.this.item.acceptsItem(newK);
        }
      };
      
      this.title = item.describe();
      this.fromItem = true;
    }

    public StackEntry(SyncVault master) {
      this.item = null;
      // The vault entry's selector writes each accepted selection to the vault's current node and
      // accepts any Knoten.
      selector = knotenList.new Selector(master.getCurrent()) {
        @Override
        public boolean canSelect(Object knoten) {
          if (!(knoten instanceof Knoten))
            return false;
          Knoten newK = (Knoten) knoten;
          master.setCurrent(newK);
          return true;
        }
      };
      this.title = "";
      this.fromItem = false;
    }

    /**
     * In related mode the list start is kept when it lies inside the entry's node or is the node's
     * parent; otherwise the list restarts at the node's parent, or at the node when it has none,
     * and that start is marked with 17.
     */
    private void syncRelated() {
      if (navMode != 3 || relatedSession == null)
        return;
      Knoten k = getKnoten();
      if (k == null)
        return;
      
      Knoten sessionRel = relatedSession.getStart();
      if (sessionRel != null) {
        if (sessionRel.isInside(k))
          return;
        if (k.getParent() == sessionRel)
          return;
      }
      
      Knoten parent = k.getParent();
      if (parent != null)
        k = parent;
      relatedSession.setStart(k);
      k.setMark(17);
    }
    
    /**
     * Finds the node's anchor under the tree start; when the anchor differs from that start, the
     * anchor becomes the top and the old start is kept in ref for setActive.
     */
    private void syncTree() {
      Knoten k = getKnoten();
      if (k == null)
        return;
      Knoten r = getTreeStart(ObjectDomain.resolve(ref));
      k = k.findAnchor(r);
      if (k == null)
        return;
      
      if (k != r) {
        setContRoot(k);
        ref = ObjectDomain.refOf(r);
      } else if (r != getTreeRoot() && !ObjectDomain.isEmptyRef(ref))
        setContRoot(k);
    }
    
    // rebuild from stack
    public void activate() {
      Knoten k = getKnoten();
      ref = null;
      // A new selection is needed when the node is detached or differs from the bound node;
      // otherwise a refresh is enough.
      boolean refresh = k != null && (!k.isAttached() || k != currentKnoten);
      if (k != null && navMode == 1)
        k.setOpen(false);
      
      syncTree();
      syncRelated();
      
      knotenList.setSelector(selector);
      
      DialogActivity.TitleBar bar = getActiveTitleBar();
      if (fromItem) {
        bar.setMaxItemCount(0);
        setTitle(title);
        
        int resId = R.drawable.img_browse_back;
        // A checked task shows a tick icon, every other task a back icon.
        if (item != null && item.isChecked())
          resId = R.drawable.img_btn_tick;
        
        toolbarButton.setIconDrawable(resId);
        toolbarButton.setIconOpensMenu(true);
        toolbarButton.setIconClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // stop animation if any
            knotenList.cancelMoveMode();
            // The icon first completes the task on top; when only the bottom entry remains, that
            // entry's task is completed with the chosen node and the screen finishes.
            if (popTask(true))
              return;
            StackEntry.this.setActive(true);
            finish();
          }
        });
      } else {
        // Vault entries get the normal title bar with up to 100 items and their own title.
        bar.setMaxItemCount(100);
        updateTitle();
        bar.refreshIcon();
        
        toolbarButton.setIconClickListener(null);
        toolbarButton.setIconOpensMenu(false);
      }

      getActiveTitleBar().setIconVisible(!fromItem);
      
      if (refresh) {
        // we changed node
        selectKnoten(k, false);
        knotenList.showSelected();
      } else
        knotenList.refresh();

      // tweak the select lock button
      selectLockControl.setLocked(fromItem);
    }

    public Knoten getKnoten() {
      return (Knoten) selector.getValue();
    }

    public void focus(Knoten focus) {
      // A node the selector refuses, for example one the task does not accept, leaves the entry
      // unchanged.
      if (!selector.canSelect(focus))
        return;
      selector.setValue(focus);
      syncTree();
      syncRelated();
    }

    // completes the task and restores the saved tree root
    public void setActive(boolean is) {
      // The task gets the node chosen in the list before it completes.
      if (item != null) {
        if (is)
          item.setItem(getKnoten());
        item.init(is);
      }
      ObjectDomain.Ref<Knoten> resume = ref;
      if (resume != null) {
        resume.get();
        Knoten r = ObjectDomain.resolve(ref);
        if (r != null && currentMaster != null)
          setContRoot(r);
      }
    }
  }

  // ------------------------------------------------------------
  
  private void moveList(ViewGroup src, ViewGroup dest) {
    // The list is moved only when it is currently in the source group, so repeated calls are
    // harmless.
    if (knotenList.getParent() != src)
      return;
    src.removeView(knotenList);
    dest.addView(knotenList);
  }

  private boolean popTask(boolean back) {
    // The bottom entry starts the screen and is never popped, so at least two entries are needed.
    if (backStack.size() < 2)
      return false; // bottom entry is starter item and must not be popped
    StackEntry next = backStack.pop();
    // The popped task completes or cancels according to back, and the entry below then rebuilds
    // the list and title.
    next.setActive(back);
    StackEntry newBackTop = backStack.peek();
    newBackTop.activate();
    return true;
  }

  /**
   * Rewrites classicLayout so the layout keeps its place when the display turns; it returns true
   * only when the setting was changed, and callers then restart. Example: layout 0 at base angle 3
   * with target 1 gives 0 - 3 + 1 = -2, and (-2 + 8) % 4 = 2.
   */
  private boolean applyRotation(int targetRotation) {
    if (targetRotation < 0)
      return false;
    int baseAngle;
    if (mainPanel == null)
      baseAngle = getWindowManager().getDefaultDisplay().getRotation();
    else
      baseAngle = RotationTracker.getRotation(mainPanel);
    // A target equal to the current angle needs no change.
    if (baseAngle == targetRotation)
      // nothing to do
      return false;
    rotation = baseAngle;
    int classicLayout = ParoleSettings.instance.classicLayout.getValue();
    // Layout settings above 3 are not rotated.
    if (classicLayout > 3)
      return false;

    int layout = classicLayout - baseAngle + targetRotation;
    // Adding 8 before taking the remainder keeps the result between 0 and 3, since the sum is at
    // least -3.
    layout = (layout + 8) % 4;
    ParoleSettings.instance.classicLayout.setValue(layout);
    return true;
  }

  /**
   * Slot 0 holds the top node; the tree starts at it and the related list ends at it.
   */
  private void setContRoot(Knoten knoten) {
    currentMaster.setSlot(0, knoten);
    if (treeSession != null)
      treeSession.setStart(knoten);
    if (relatedSession != null)
      relatedSession.setEnd(knoten);
  }

  /**
   * Pushes a task entry and activates it at once, so its selector and title take over the list.
   */
  public boolean startTask(PickTask mw) {
    if (mw == null)
      return false;
    StackEntry item = new StackEntry(mw);
    backStack.push(item);
    item.activate();
    return true;
  }

  /**
   * Adds a visited node to the recent-visit list, only while no task is on the stack: search mode
   * adds only new nodes, while tree and related mode also move a known node to the front.
   */
  private boolean noteVisited(Knoten knoten) {
    if (knoten == null)
      return false;

    List<Knoten> tabbarStack = getTabbarStack();
    if (tabbarStack == null)
      return false;

    switch (navMode) {
    case 2: {
      if (backStack.size() > 1)
        return false;
      
      moveToFront(knoten, tabbarStack, false);
      return false;
    }
    
    case 1: // default mode
    case 3: { // related links
      if (backStack.size() <= 1) {
        moveToFront(knoten, tabbarStack, true);
        return false;
      }
      break;
    }
    
    default:
      return false;
    }

    return false;
  }

  /**
   * Selects a node without revalidating unchanged fragments.
   */
  boolean selectKnoten(Knoten knoten, boolean showDetails) {
    return updateKnoten(knoten, showDetails, false);
  }
  
  /**
   * Binds a node into the screen: without a vault the current node is cleared, a new node or
   * revalidate rebinds every fragment and the menu, and a node other than the top entry's is
   * focused there. With showDetails, page 0 or a page above 3 switches to the stored page, at
   * least 1.
   */
  boolean updateKnoten(Knoten k, boolean showDetails, boolean revalidate) {
    if (k == null)
      return false;
    boolean isNew = k != currentKnoten;
    // Cleared before the vault check so that without a vault no stale node stays bound.
    currentKnoten = null;
    if (currentMaster == null)
      return false;
    currentKnoten = k;

    StackEntry top = backStack.peek();
    if (top == null)
      // should already have had root item
      return false;
    boolean unchanged = top.getKnoten() == currentKnoten;

    if (isNew || revalidate) {
      propertyView.bindKnoten(k);
      linksControl.bindKnoten(k);
      attachedView.bindObject(k);
      fieldsView.setKnoten(k);
      mailControl.setContainer(k);
      refreshMenu();
    }

    if (isNew)
      noteVisited(currentKnoten);
    // Focusing the top entry lets it update its selection and keep the tree and related list in
    // step.
    if (!unchanged) {
      if (currentKnoten != null) {
        if (navMode == 1)
          currentKnoten.setOpen(false);
        top.focus(currentKnoten);
      }
    }

    if (currentKnoten != null && isNew)
      knotenList.refresh();

    if (showDetails) {
      int teil = mainBar.selector.getTeil();
      if (teil <= 0 || teil > 3) {
        // A stored page of 0 still opens page 1: Math.max(1, 0) gives 1.
        int p = Math.max(1, ParoleSettings.instance.teilKnoten.getValue());
        if (p != teil) {
          mainBar.selector.setTeilAnimated(p, true);
          fieldsView.refresh();
        }
      }
    }

    publishTitle();
    return true;
  }

  // adjust location of 'item' in stack to current position
  // so it appears as recently used.
  private boolean moveToFront(Knoten item, List<Knoten> tabbarStack, boolean withRend) {
    if (tabbarStack == null || item == null)
      return false;
    int index = tabbarStack.indexOf(item);
    if (index < 0)
      tabbarStack.add(0, item);
    else {
      // An item already on the stack moves only when withRend is set and it is not already first.
      // Otherwise it is moved to the front.
      if (!withRend || index == 0)
        return false;
      if (index > 0) {
        tabbarStack.add(0, tabbarStack.remove(index));
        return true;
      }
    }
    while (tabbarStack.size() > 20)
      // 20 entries max
      tabbarStack.remove(tabbarStack.size() - 1);
    return true;
  }

  /**
   * True when every given session is null or belongs to the current vault.
   */
  private boolean sessionsBelongToVault(BaseListView... list) {
    if (list == null)
      return true;
    for (int i = 0; i < list.length; i++)
      if (list[i] != null)
        if (list[i].getVault() != currentMaster)
          return false;
    return true;
  }

  // current pool changed
  private void resetForVault(SyncVault pool, PickTask mw) {
    if (currentKnoten != null && currentKnoten.getVault() != pool)
      currentKnoten = null;
    backStack.clear();
    if (!sessionsBelongToVault(treeSession, searchSession, relatedSession)) {
      treeSession = null;
      searchSession = null;
      relatedSession = null;
      navMode = 0;
    }
    if (pool != null) {
      StackEntry nextFirst;
      if (mw == null)
        nextFirst = new StackEntry(pool);
      else
        nextFirst = new StackEntry(mw);
      backStack.push(nextFirst);
      // The list is shown before the entry activates, because showTree and showRelated read the
      // top entry and activate then sets the selector on the shown list.
      startNavigation();
      nextFirst.activate();
    } else {
      // Without a vault the list is emptied; selecting null then returns at once in updateKnoten.
      clearIfNoVault();
      selectKnoten((Knoten) null, false);
    }
  }
  
  // forward to search
  private boolean handleKey(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK)
      // handle back key handling
      return handleBack();

    // While searching, keys go to the search input.
    if (searchControl.isActive())
      return false;

    // is this a char we may use?
    int uc = event.getUnicodeChar();
    // Keys without a character, such as arrows, give 0 and are not used.
    if (uc == 0)
      return false;

    // A typed character opens search with that character as its start term.
    char[] chars = new char[] { (char) uc };
    String input = new String(chars);
    Channels.actionOpen.dispatch(mainPanel, input);
    return true;
  }
}
