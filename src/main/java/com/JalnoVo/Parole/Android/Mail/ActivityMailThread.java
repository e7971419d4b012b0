/*
 * Shows the message tree under the current node as a list whose rows are indented by depth, can be
 * expanded or collapsed, and mark a level linking them to the vault's selected node. On each
 * resume a new loader is built for the current node; its accept hook returns true for null or
 * collapsed nodes, and the row menu refreshes it after toggling expansion. When the current node
 * is a conversation or tag container without children, resume also starts a simpler screen, and
 * the call result that comes back finishes this one. The activity menu offers search, add and
 * mark-all-read actions.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Widget.LazyListAdapter;
import com.JalnoVo.Parole.Android.Modern.ActivityEasyKnoten;
import com.JalnoVo.Parole.Android.Modern.ActivityEasyKnotenEdit;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.MessageLoaderBase;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.TagContainer;
import com.JalnoVo.Video.R;

public class ActivityMailThread extends ActivityMailList
{
  private MessageLoaderBase model;
  private ThreadAdapter adapter;
  /**
   * Set on each resume; true while the current node is a childless conversation or tag container.
   */
  private boolean easyMode = false;
  /**
   * Extra indentation added to every row's level: 1 when the indentThread setting is on, otherwise
   * 0.
   */
  private int ebeneOffset = 0;
  /**
   * Indicator colours loaded in onCreate: darunterColor for rows under the selected node and
   * normalColor for the rest.
   */
  private ColorStateList normalColor, darunterColor;

  private class ThreadRow extends ClickableMailListItem
  {
    public ThreadRow()
    {
      super(ActivityMailThread.this, R.layout.mail_zeile);
    }

    private void setupRowMenu()
    {
      MailListItem.ItemMenuBuilder builder =
          new MailListItem.ItemMenuBuilder(this, R.menu.easy_mail_thread_zeile);
      builder.addToStackItem();
      builder.addToggleReadItem();
      builder.addArchiveItem();
      builder.addDeleteItem();
      // The toggle shows only when editing is allowed and the row's node has children, and its
      // title follows the current expanded state.
      builder.helper.addListener(R.id.menuItemKnoten_toggleExpand, new MenuItemController()
      {
        { hideWhenDisabled = true; }
        @Override
        public boolean isItemEnabled(MenuItem item)
        {
          if (!ParoleActivity.settings.allowEdit || knoten == null ||
              !knoten.hasChildren())
            return false;
          item.setTitle(knoten.isExpanded()?
              R.string.menu_knoten_collapse : R.string.menu_knoten_expand);
          return true;
        }

        @Override
        public boolean onItemSelected(MenuItem item)
        {
          Knoten k = knoten;
          if (k == null)
            return false;
          // Flips expansion, rebinds this row so the expander updates, then refreshes the loader,
          // whose accept hook depends on expansion.
          boolean expand = !k.isExpanded();
          k.setExpanded(expand);
          bindMail();
          model.refresh();
          return true;
        }
      });
      builder.helper.addListener(R.id.menuItem_add, new MenuItemController()
      {
        { hideWhenDisabled = true; }
        @Override
        public boolean isItemEnabled(MenuItem item)
        {
          return ParoleActivity.settings.allowEdit && knoten != null;
        }

        @Override
        public boolean onItemSelected(MenuItem item)
        {
          // Adds below this row's node, unlike the activity menu item, which adds below the
          // selected node.
          ActivityMailThread.this.addKnoten(knoten);
          return true;
        }
      });
    }

    /**
     * Cache for updateBackground: the vault's selected node and this row's node at the last colour
     * update.
     */
    private Knoten node, nodeRow;

    /**
     * Returns the level to mark as selected on this row's indicator. When the vault selection and
     * the row's node are unchanged the previous marker is kept, and the colour update is skipped
     * too.
     */
    private int updateBackground()
    {
      SyncVault sv = knoten.getVault();
      if (sv == null)
        return 0;
      Knoten oldNode = node;
      node = sv.getCurrent();
      if (node == null)
        return 0;
      // Compares by identity; only a different selected node, or a recycled row bound to another
      // node, recomputes the ancestor and colour.
      if (oldNode == node && nodeRow == knoten)
        return ebeneIndikator.getSelectedEbene();
      nodeRow = knoten;
      Knoten dad = node.findAnchor(knoten);
      boolean darunter = knoten.isUnder(node);
      ebeneIndikator.setNormalColor(darunter ? darunterColor : normalColor);
      if (dad == null)
        return 0;
      // Example: with indentation on, a row at level 3 below the current node has ebene 4; if the
      // row lies 2 levels below its anchor, level 4 - 2 = 2 is marked.
      return ebeneIndikator.getEbene() - knoten.getLevelBelow(dad);
    }

    private void bindMail()
    {
      if (knoten == null)
        return;
      // A negative level means the node is not placed below the current node, so the row shows
      // level 0 with no selected mark and its expander is left as it was.
      int ebene = knoten.getLevelBelow(currentKnoten);
      if (ebene < 0)
      {
        ebeneIndikator.setEbene(0);
        return;
      }
      ebeneIndikator.setEbene(ebene + ebeneOffset);
      ebeneIndikator.setSelectedEbene(updateBackground());
      if (expanderView != null)
      {
        // The expander only appears on collapsed nodes that have children.
        expanderView.setVisibility(knoten.isExpanded() ||
            !knoten.hasChildren()? View.GONE : View.VISIBLE);
      }
    }

    @Override
    protected void bindContent()
    {
      super.bindContent();
      bindMail();
    }

    @Override
    protected void onFinishInflate()
    {
      super.onFinishInflate();
      setupRowMenu();
    }

    @Override
    public void setLazySelected(boolean selected)
    {
      super.setLazySelected(selected);
      // Deselection only redoes the level and colour work, while selection rebinds the whole row
      // content.
      if (!selected)
        bindMail();
      else
        bindContent();
    }
  }

  private class ThreadAdapter extends LazyListAdapter<Knoten, ThreadRow>
  {
    @Override
    protected ThreadRow createView(Knoten mail)
    {
      return new ThreadRow();
    }

    @Override
    protected void bind(ThreadRow view, Knoten mail)
    {
      view.setKnoten(mail);
    }

    @Override
    protected Knoten getItem(ThreadRow view)
    {
      return view.getKnoten();
    }

    @Override
    protected int getLayoutId(Knoten mail)
    {
      return R.layout.mail_zeile;
    }

    /**
     * Also stores the loader in the activity's model field, which the row menu refreshes; the
     * loader is reset before its items become the adapter source.
     */
    public void bindModel(MessageLoaderBase newModel)
    {
      model = newModel;
      if (model == null)
        return;
      model.reset();
      setSource(model.getItems());
    }
  }

  private void clearSelection()
  {
    // Intentionally empty
  }

  private void setupMenu()
  {
    showMenuItem(R.menu.activity_mail_thread);
    MenuBinder menuBinder = new MenuBinder();
    menuBinder.bindFile();
    menuBinder.bindHelp();
    offerSearchKey();
    MenuActions actions = new MenuActions();
    actions.addExecuteItem();
    actions.addMarkAllReadItem();
    menuHelper.addMenuListener(R.id.menuItem_add, new MenuItemController()
    {
      @Override
      public boolean isItemEnabled(MenuItem item)
      {
        // Adding from the activity menu requires an open current node and edit permission.
        return isCurrentOpen() &&
          ParoleActivity.settings.allowEdit;
      }
      @Override
      public boolean onItemSelected(MenuItem item)
      {
        if (currentKnoten == null)
          return false;
        ActivityMailThread.this.addToSelection();
        return true;
      }
    });
    menuHelper.addMenuListener(R.id.menuItem_search, new MenuItemController()
    {
      { hideWhenDisabled = true; }
      @Override
      public boolean isItemEnabled(MenuItem item)
      {
        return ActivityMailThread.this.isCurrentOpen();
      }
      @Override
      public boolean onItemSelected(MenuItem item)
      {
        // Search runs over the current node, and a conversation it returns is read back in
        // onCallResult.
        ActivityMailThread.this.startCall(ActivityMailSuche.class, currentKnoten);
        return true;
      }
    });
  }

  /**
   * Adds below the vault's selected node when that node lies under the current node, or else below
   * the current node itself.
   */
  private void addToSelection()
  {
    if (currentKnoten == null)
      return;
    Knoten k = currentKnoten.getVault().getCurrent();
    if (k == null || !k.isUnder(currentKnoten))
      k = currentKnoten;
    addKnoten(k);
  }

  /**
   * True for a childless conversation or tag container; it decides easy mode in onResume and,
   * after a call returns, whether this screen just closes.
   */
  private boolean updateTitle2()
  {
    return currentKnoten != null && !currentKnoten.hasChildren() && (currentKnoten instanceof MailConversation || currentKnoten instanceof TagContainer);
  }

  @Override
  protected void onKnotenAction(final Knoten knoten)
  {
    super.onKnotenAction(knoten);
    // An action on the displayed node itself closes the thread view; actions on other rows keep it
    // open.
    if (knoten == currentKnoten)
      finish();
  }

  @Override
  protected void onCallResult(CallResult result)
  {
    super.onCallResult(result);
    if (currentKnoten == null)
      return;
    // In easy mode this screen only forwards results: when a delete is pending, the returned data
    // and result code go to this activity's own caller, and the screen finishes in either case.
    if (easyMode && updateTitle2())
    {
      if (pendingDeleteKnoten != null)
      {
        CallResult me = getCallResult();
        if (me != null)
          me.data = result.data;
        setResult(result.resultCode);
      }
      finish();
      return;
    }
    // Results from the easy screens: code 345 with a conversation sets restoredKnoten to it, code
    // 348 is passed on through finishCall, and other codes are ignored.
    if (ActivityEasyKnoten.class.isAssignableFrom(result.target))
    {
      switch(result.resultCode)
      {
        case 345:
          if (result.result instanceof MailConversation)
            restoredKnoten = (Knoten)result.result;
          break;
        case 348:
          finishCall(result);
          break;
      }
    }
    // A conversation picked in search likewise becomes restoredKnoten.
    if (ActivityMailSuche.class.isAssignableFrom(result.target))
    {
      if (result.result instanceof MailConversation)
        restoredKnoten = (Knoten)result.result;
    }
  }

  @Override
  protected void onContentShown(boolean on)
  {
    // A missing or no-longer-alive current node closes the screen before any title or menu
    // refresh.
    if (currentKnoten == null || !currentKnoten.isAlive())
    {
      finish();
      return;
    }
    refreshStateAndMenu();
    setTitle(currentKnoten.getName());
    super.onContentShown(on);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (currentKnoten == null)
      return;
    restoredKnoten = currentKnoten.getVault().getCurrent();
    setContentView(R.layout.activity_easy_list);
    // Both colour lists are loaded here, before rows bind, because updateBackground applies them.
    normalColor = getResources().getColorStateList(R.color.mailEbeneNormal);
    darunterColor = getResources().getColorStateList(R.color.mailEbeneDarunter);
    IconController iconController = new IconController();
    iconController.setIconResource(R.drawable.img_btn_mail_thread);
    setupMenu();
    clearSelection();
    attachList(listView);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // The loader is dropped on pause, and onResumeHook makes a new one.
    model = null;
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    if (isFinishing())
      return;
    if (currentKnoten == null)
      return;
    // Re-read on every resume, so a changed setting takes effect on the next return to this
    // screen.
    ebeneOffset = (ParoleSettings.instance.indentThread.getValue()? 1 : 0);
    easyMode = updateTitle2();
    if (easyMode)
    {
      // The cast in the next branch holds because updateTitle2 admits only conversations and tag
      // containers, and containers are handled here first. A conversation whose owner attaches
      // opens ActivityEasyKnotenEdit; otherwise it opens ActivityEasyKnoten.
      if (currentKnoten instanceof TagContainer)
      {
        startCall(ActivityEasyKnoten.class, currentKnoten);
      }
      else if (((MailConversation)currentKnoten).tryAttachOwner())
      {
        startCall(ActivityEasyKnotenEdit.class, currentKnoten);
      }
      else
      {
        startCall(ActivityEasyKnoten.class, currentKnoten);
      }
    }
    // The list is built in easy mode too, after the easy screen has been started.
    onResumeHook();
  }

  @Override
  protected void onResumeHook()
  {
    // Makes the displayed node current in the shared master vault.
    ParoleActivity.currentMaster.setCurrent(currentKnoten);
    setTitle(currentKnoten.getName());
    model = new MessageLoaderBase(currentKnoten)
    {
      @Override
      protected boolean accept(Knoten k)
      {
        // Returns true for null or collapsed nodes, so expanding or collapsing a row changes this
        // hook's answer and needs a refresh.
        return (k == null || !k.isExpanded());
      }
    };
    setSelectionRefresher(model);
    adapter = new ThreadAdapter();
    adapter.bindModel(model);
    listView.setItems(adapter);
  }
}
