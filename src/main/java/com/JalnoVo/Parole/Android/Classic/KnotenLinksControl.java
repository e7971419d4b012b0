/*
 * Fragment listing the Knoten linked to a bound Knoten in a LazyListView fed by a SubTaskList. The
 * add button and the empty-list view both dispatch a new LinkAction through Channels.onStartTask.
 * When the pick succeeds, the action links the picked item to the Knoten it captured. Handlers on
 * Channels.onUnlink remove a link, and handlers on Channels.onStop enter move mode, which hides
 * the add button. bindKnoten touches linkList when the Knoten changes, so onCreateView must run
 * first. The optional checkbox is checked whenever the list is non-empty.
 */
package com.JalnoVo.Parole.Android.Classic;

import android.app.Fragment;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import util.core.AppLog;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Widget.BarButton;
import com.JalnoVo.Android.Widget.LazyListAdapter;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.PickTask;
import com.JalnoVo.Parole.Android.Modern.KnotenZeileLink;
import com.JalnoVo.Parole.Android.WriteGuard;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.SubTaskList;
import com.JalnoVo.Video.R;

/**
 * Shows the links of a Knoten and lets the user add links.
 */
public class KnotenLinksControl extends Fragment {
  /**
   * The currently bound Knoten; null until bindKnoten.
   */
  Knoten knoten;
  private View rootView;
  LazyListView linkList;

  /**
   * Data source of the list adapter. bindKnoten sets its owner, and it is reloaded after each link
   * change.
   */
  SubTaskList selectedLinks = new SubTaskList();

  private String linkPrefix;
  private Checkable checkbox;

  private View emptyListView;
  private LazyListView.ScalingUnitResizer paddingResizer;

  /**
   * Uses one layout for every row. getItem reads the Knoten back from the row view.
   */
  private class LinkAdapter extends LazyListAdapter<Knoten, KnotenZeileLink> {
    private int layoutId;

    public LinkAdapter(int layoutId) {
      super();
      this.layoutId = layoutId;
    }

    @Override protected int getLayoutId(Knoten item) {
      return this.layoutId;
    }

    @Override protected Knoten getItem(KnotenZeileLink view) {
      return view.getKnoten();
    }

    @Override protected void bind(KnotenZeileLink view, Knoten item) {
      view.setKnoten(item);
    }
  }

  /**
   * Links the picked item to the Knoten that was bound when the action was created.
   */
  private class LinkAction extends PickTask {
    /**
     * Captured when the action is built, so a pick that completes after a rebind still links to
     * the Knoten that was bound at click time.
     */
    private Knoten knoten;

    public LinkAction() {
      knoten = KnotenLinksControl.this.knoten;
    }

    /**
     * Stops on a failed pick, a null item or an item that is already linked. An exception is
     * logged and stops before any reload. The list reloads only if the fragment still shows the
     * same Knoten.
     */
    @Override protected void onInit(boolean success) {

      if (!success) {
        return;
      }
      try {
        Knoten item = getItem();
        success = item != null && !knoten.getLinks().contains(item);
        if (success)
          knoten.add(item);
      } catch (Exception e) {
        AppLog.warnWithListener("KnotenLinksControl", "link", e);
        return;
      }
      if (!success) {
        return;
      }
      if (KnotenLinksControl.this.knoten == knoten) {
        selectedLinks.reload();
      }
    }

    /**
     * If getTitle throws, including for a null knoten, only the prefix is returned.
     */
    @Override public String describe() {
      try {
        return linkPrefix + " " + knoten.getTitle();
      } catch (Exception e) {
      }
      return linkPrefix;
    }
  }

  /**
   * The callback is empty, and nothing in this fragment reads the guard's state.
   */
  private WriteGuard lockState = new WriteGuard(false) {
    @Override public void onWritableChanged(boolean readOnly) {
    }
  };
  private BarButton addLinkButton;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.knoten_links_control, container, false);
    linkList = (LazyListView) rootView.findViewById(R.id.klc_knotenLinkList);

    // The resizer is built with bounds 10 and 90 and inPixelUnit true. It resets the left scroll
    // padding whenever the item size changes.
    paddingResizer = new ScrollPaddingResizer(linkList, 10, 90, true);
    linkList.setUnitResizer(paddingResizer);

    linkList.setOnLeerChangeListener(new LazyListView.OnLeerChangeListener() {
      @Override public void onEmptyChanged(boolean isEmpty) {
        if (checkbox != null) {
          checkbox.setChecked(!isEmpty);
        }
      }
    });
    LazyListAdapter<Knoten, KnotenZeileLink> adapter = new LinkAdapter(R.layout.knotenzeile_knotenlink);
    adapter.setSource(selectedLinks);
    linkList.setItems(adapter);

    linkList.stopAutoScroll();
    // The initial left padding equals the current item size, before the resizer reports any
    // change.
    linkList.setScrollPadding(new RectF(linkList.getItemSize(), 0, 0, 0));

    linkList.setMoveModeInformer(new LazyListView.MoveModeInformer() {
      // Move mode is always granted, and the add button is hidden for as long as it lasts.
      @Override public boolean onMoveModeRequested(boolean forMove) {
        return true;
      }

      @Override public void onMoveModeChanged(boolean enable) {
        addLinkButton.setVisibility(enable ? View.GONE : View.VISIBLE);
      }
    });
    addLinkButton = (BarButton) rootView.findViewById(R.id.klc_addLink);
    addLinkButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // A fresh action on each click captures the Knoten bound at that moment.
        Channels.onStartTask.dispatch(rootView, new LinkAction());
      }
    });

    linkPrefix = getString(R.string.menuRolle_link);
    emptyListView = rootView.findViewById(R.id.klc_listeLeer);
    emptyListView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Channels.onStartTask.dispatch(rootView, new LinkAction());
      }
    });
    // Needs rootView, which is assigned above.
    bindListeners();

    return rootView;
  }

  private void bindListeners() {
    // The handlers are not stored. Each receives its channel and rootView through the inner
    // ClickHandler constructor.
    new LinkSelectHandler(Channels.onUnlink, rootView);
    new MoveModeHandler(Channels.onStop, rootView);
  }

  public void bindKnoten(Knoten knoten) {
    // Computed before the assignment. Rebinding the same Knoten only updates the guard and the
    // list owner, with no checkbox refresh or scrolling.
    boolean changed = this.knoten != knoten;
    this.knoten = knoten;
    lockState.updateFrom(this.knoten);
    selectedLinks.setOwner(this.knoten);

    if (changed) {
      refreshCheckbox();
      linkList.showSelected();
      linkList.stopAutoScroll();
    }
    if (this.knoten == null) {
    }
  }

  /**
   * Recalculate check-box appearance.
   */
  public void refreshCheckbox() {
    // Reloads before reading the size, so the checkbox reflects the current links. For example, 0
    // links leaves it unchecked.
    selectedLinks.reload();
    if (checkbox != null) {
      checkbox.setChecked(selectedLinks.size() > 0);
    }
  }

  public void setCheckbox(Checkable checkbox) {
    this.checkbox = checkbox;
  }

  /**
   * Reloads the link list when the bound Knoten reports a change for the item.
   */
  private class LinkSelectHandler extends ClickHandlerList<Knoten>.ClickHandler {
    public LinkSelectHandler(ClickHandlerList<Knoten> clickers, View view) {
      clickers.super(view);
    }

    /**
     * Always returns true. The link is removed only if the item is actually linked to the bound
     * Knoten.
     */
    @Override public boolean onClick(Knoten item) {
      if (knoten == null) {
        return true; // no link, no event
      }
      if (item == null || !knoten.getLinks().contains(item)) {
        return true; // no change, no event
      }
      knoten.removeItem(item);
      selectedLinks.reload(); // ensure correct data
      return true;
    }
  }

  private class MoveModeHandler extends ClickHandlerList<Knoten>.ClickHandler {
    public MoveModeHandler(ClickHandlerList<Knoten> clickers, View view) {
      clickers.super(view);
    }

    /**
     * Ignores the item and always switches the list into move mode.
     */
    @Override public boolean onClick(Knoten item) {
      linkList.setMoveMode(true);
      return true;
    }
  }

  /**
   * Keeps the list's left scroll padding in step with the item size.
   */
  private class ScrollPaddingResizer extends LazyListView.ScalingUnitResizer {
    ScrollPaddingResizer(LazyListView owner, float minPadding, float maxPadding, boolean inPixelUnit) {
      owner.super(minPadding, maxPadding, inPixelUnit);
    }

    @Override public void onItemSizeChanged(int adapterUnit) {
      linkList.setScrollPadding(new RectF(adapterUnit, 0, 0, 0));
    }
  }

  public boolean cancelMoveMode() {
    return linkList.cancelMoveMode();
  }
}
