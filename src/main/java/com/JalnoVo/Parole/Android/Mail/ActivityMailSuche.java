/*
 * Provides a search screen over the mail nodes under the current node. Each edit in the search
 * field builds a text filter that the list loader applies, and the rows show matching
 * conversations and tag containers. The loader and the list adapter are rebuilt on every resume
 * and dropped on pause and destroy, so the search bar only filters once onResumeHook has installed
 * a loader. A conversation matches by the inherited text test or by the visible titles of its
 * messages' main or alternate entries, and a tag container matches by the inherited test or by its
 * frame entries. Pressing back hands the selector's value to the caller and may make a chosen
 * conversation the current node of its vault.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.JalnoVo.Android.Widget.EbeneIndikator;
import com.JalnoVo.Android.Widget.EditTextSIP;
import com.JalnoVo.Android.Widget.LazyListAdapter;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.Tools.IdleLock;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.MailFilter;
import com.JalnoVo.Parole.ReportChannel;
import com.JalnoVo.Parole.SearchLoader;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.TagContainer;
import com.JalnoVo.Video.R;

import java.util.List;

public class ActivityMailSuche extends ActivityMailList
{
  private IdleLock resumeTracker = new IdleLock();
  private SearchAdapter searchAdapter;
  private SearchLoader model;
  private SearchBar searchBar;

  /**
   * Text filter that looks inside conversations and tag containers beyond the inherited test;
   * accepts rejects every other node type.
   */
  private static class SearchFilter extends SearchLoader.TextFilter
  {
    public SearchFilter(String s)
    {
      super(s, false, true);
    }

    /**
     * A channel matches when either its main or its alternate entry matches; a null channel never
     * matches.
     */
    protected boolean matchesEntry(ReportChannel ebene)
    {
      if (ebene == null)
        return false;
      return matchesItem(ebene.getMainEntry()) || matchesItem(ebene.getAltEntry());
    }

    /**
     * Null or hidden credentials never match, so only visible entries contribute their title to a
     * hit.
     */
    protected boolean matchesItem(Credential iC)
    {
      if (iC == null || !iC.isVisible())
        return false;
      return matchesEntry(iC.getTitle());
    }

    /**
     * Tests the conversation itself first, then walks its messages in order and stops at the first
     * match, so messages after a hit are not visited. A message whose resolveLinks call returns
     * true marks the conversation touched, so filtering can change conversation state.
     */
    private boolean matchesGroup(MailConversation p, boolean trace)
    {
      if (super.accepts(p, trace))
        return true;
      ReportChannel[] rolleArray = p.getMessageArray();
      if (rolleArray == null)
        return false;
      for(int i = 0; i < rolleArray.length; i++)
      {
        if (rolleArray[i].resolveLinks())
          p.touch();
        if (matchesEntry(rolleArray[i]))
          return true;
      }
      return false;
    }

    private boolean matchesRef(TagContainer.TagEntry ep)
    {
      return matchesEntry(ep == null? null : ep.getValue());
    }

    /**
     * Follows the same pattern for tag containers: the inherited test first, then the value of
     * each frame entry; a null entry list leaves only the inherited test.
     */
    private boolean matchesContainer(TagContainer tag, boolean trace)
    {
      if (super.accepts(tag, trace))
        return true;
      List<TagContainer.TagEntry> epList = tag.getFrameEntries();
      if (epList == null)
        return false;
      for(TagContainer.TagEntry ep : epList)
      {
        if (matchesRef(ep))
          return true;
      }
      return false;
    }

    @Override
    public boolean accepts(Knoten k, boolean trace)
    {
      if (k instanceof MailConversation)
        return matchesGroup((MailConversation)k, trace);
      if (k instanceof TagContainer)
        return matchesContainer((TagContainer)k, trace);
      return false;
    }
  }

  /**
   * Owns the search text field and whether filtering is on. While active, each text change
   * replaces the loader's filter, and deactivating sets the filter to null.
   */
  private class SearchBar
  {
    private boolean active;
    private EditTextSIP textField;

    public SearchBar()
    {
      SipController ctrlSuche = new SipController();
      ctrlSuche.setConfigBoolRes(R.bool.show_search_title_icon);
      textField = ctrlSuche.getInput();
      ctrlSuche.setActionVisible(true);
      ctrlSuche.setReducedLimit(1);
      // Fires after every edit, so the list is refiltered on each keystroke rather than on submit.
      textField.addTextChangedListener(new TextWatcher()
      {
        @Override
        public void afterTextChanged(Editable arg0)
        {
          runSearch();
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }
      });
      textField.setOnKeyListener(new View.OnKeyListener()
      {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event)
        {
          // Only the key-down half is handled, so Enter or the D-pad centre leaves search mode
          // once per press, and other keys fall through to the field.
          if (event.getAction() == KeyEvent.ACTION_DOWN)
          {
            switch(keyCode)
            {
              case KeyEvent.KEYCODE_ENTER:
              case KeyEvent.KEYCODE_DPAD_CENTER:
                setActive(false);
                return true;
              default:
                break;
            }
          }
          return false;
        }
      });
      textField.setOnEditorActionListener(new TextView.OnEditorActionListener()
      {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
        {
          // The keyboard's search action only hides the soft input, because the text watcher has
          // already applied the filter.
          if (actionId == EditorInfo.IME_ACTION_SEARCH)
          {
            textField.dismissSip(true);
            return true;
          }
          return false;
        }
      });
    }

    public void setActive(boolean aktiv)
    {
      // Repeated calls with the same state are ignored, so the title bar input mode and the filter
      // are not reset again.
      if (active == aktiv)
        return;
      active = aktiv;
      getActiveTitleBar().setInputMode(active);
      if (active)
        runSearch();
      else
        model.setFilter((MailFilter) null);
    }

    /**
     * Needs app state, active mode and a loader. onCreate activates the bar before any loader
     * exists, so that first call returns here, and the filter is first applied from onResumeHook.
     */
    public void runSearch()
    {
      if (getAppState() == null)
        return;
      if (!active)
        return;
      if (model == null)
        return;
      model.setFilter(new SearchFilter(textField.getText().toString()));
      textField.requestFocus();
    }
  }

  /**
   * List row for a search hit; its level indicator is always set to 0, so hits show no thread
   * indentation.
   */
  private class SearchRow extends ClickableMailListItem
  {
    private EbeneIndikator ebeneView;

    public SearchRow()
    {
      super(ActivityMailSuche.this, R.layout.mail_zeile);
    }

    private void setupRowMenu()
    {
      MailListItem.ItemMenuBuilder builder =
          new MailListItem.ItemMenuBuilder(this, R.menu.easy_mail_zeile);
      builder.addToStackItem();
      builder.addToggleReadItem();
      builder.addArchiveItem();
      builder.addDeleteItem();
    }

    @Override
    protected void onFinishInflate()
    {
      super.onFinishInflate();
      ebeneView = (EbeneIndikator)findViewById(R.id.cz_ebene);
      setupRowMenu();
    }

    private void updateBackground()
    {
      ebeneView.setEbene(0);
    }

    @Override
    protected void bindContent()
    {
      super.bindContent();
      updateBackground();
    }

    @Override
    public void setLazySelected(boolean selected)
    {
      super.setLazySelected(selected);
      // Deselection only resets the indicator, while selection rebinds the whole row content.
      if (!selected)
        updateBackground();
      else
        bindContent();
    }
  }

  private class SearchAdapter extends LazyListAdapter<Knoten, SearchRow>
  {
    @Override
    protected SearchRow createView(Knoten mail)
    {
      return new SearchRow();
    }

    @Override
    protected void bind(SearchRow view, Knoten mail)
    {
      view.setKnoten(mail);
    }

    @Override
    protected Knoten getItem(SearchRow view)
    {
      return view.getKnoten();
    }

    @Override
    protected int getLayoutId(Knoten mail)
    {
      return R.layout.mail_zeile;
    }

    /**
     * Also stores the loader in the activity's model field, which runSearch reads; the loader is
     * reset before its item list becomes the adapter source.
     */
    public void bindModel(SearchLoader newModel)
    {
      model = newModel;
      if (model == null)
        return;
      model.reset();
      setSource(model.getItems());
    }
  }

  /**
   * runSearch does nothing while this shared master vault is null.
   */
  static SyncVault getAppState()
  {
    return ParoleActivity.currentMaster;
  }

  private void initListeners()
  {
    showMenuItem(R.menu.activity_mail_suche);
    MenuActions actions = new MenuActions();
    actions.addExecuteItem();
  }

  // Hands the selected entry back to the calling activity
  private void returnSelection()
  {
    if (selector == null)
      return;
    Object o = selector.getValue();
    CallResult cr = getCallResult();
    if (cr != null)
      cr.result = o;
    // When the search was started on a conversation, the vault's current node is left alone;
    // otherwise a chosen conversation becomes current in its own vault.
    if (currentKnoten instanceof MailConversation)
      return;
    if (o instanceof MailConversation)
    {
      MailConversation p = (MailConversation)o;
      p.getVault().setCurrent(p);
    }
  }

  @Override
  public void onBackPressed()
  {
    // The selection is handed back before the activity starts finishing.
    returnSelection();
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Without a current node, no layout or search bar is created.
    if (currentKnoten == null)
      return;
    restoredKnoten = currentKnoten.getVault().getCurrent();
    setContentView(R.layout.activity_mail_suche);
    searchBar = new SearchBar();
    searchBar.setActive(true);
    emptyView.setText(R.string.ams_leer);
    // Tapping the empty-result text closes the search.
    emptyView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View ebene)
      {
        finish();
      }
    });
    initListeners();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    model = null;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // The idle lock blocks only between onResume and onPause.
    resumeTracker.setBlocking(false);
    // The loader is dropped on pause, so runSearch does nothing until the next resume builds a new
    // one.
    model = null;
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    resumeTracker.setBlocking(true);
    if (isFinishing())
      return;
    onResumeHook();
  }

  @Override
  protected void onResumeHook()
  {
    // A fresh loader is made for the current node on each resume, and the search bar reapplies the
    // text already in the field, so the filter survives pause and resume.
    model = new SearchLoader(currentKnoten);
    setSelectionRefresher(model);
    searchAdapter = new SearchAdapter();
    searchAdapter.bindModel(model);
    listView.setItems(searchAdapter);
    searchBar.runSearch();
  }
}
