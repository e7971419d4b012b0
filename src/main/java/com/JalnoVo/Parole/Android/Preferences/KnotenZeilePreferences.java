package com.JalnoVo.Parole.Android.Preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.JalnoVo.Parole.Android.Classic.KnotenView;
import com.JalnoVo.Parole.Android.IconCache;

/**
 * Betreut eine Zeile, wird für die Knotendarstellung als Preference verwendet.
 */
public class KnotenZeilePreferences extends KnotenView {

  private boolean expanded = false;
  private boolean selected = false;
  private int level        = 0;
  private int statusLevel  = 0;

  public KnotenZeilePreferences (Context context) {
    this(context, null);
    }

  public KnotenZeilePreferences (Context context, AttributeSet attrs) {
    super(context, attrs);
    }

  /** Updates icon, status, expander and selection. */
  @Override
  public void refresh () {
    showLevelIcon();
    updateStatusIndicator();
    updateExpander();
    updateSelected();
    }

  /**
   * Shows the icon for the current level.
   */
  public void showLevelIcon () {
    // Level 0 hides the icon, but the image for index 0 is still set.
    iconVisible = level > 0;
    if (iconView != null)
      iconView.setImageResource(IconCache.byIndex(level).resId);
    }

  /** Switches to the next icon, after the last one back to index 1. */
  private void cycleLevel () {
    // After the last index the level wraps back to 1, so cycling never returns to the hidden level
    // 0.
    level += 1;
    if (level >= IconCache.count())
      level = 1;
    showLevelIcon();
    }

  /** Update Expander icon. */
  private void updateExpander () {
    if (expander != null)
      expander.setLevel(expanded ? 1 : 0);
    }

  /** Update the selection indicator. */
  private void updateSelected () {
    setChecked(selected);
    // headerText has no null check, unlike expander and statusIndicator, so the layout must
    // provide it.
    headerText.setSelectedKnoten(selected);
    }

  /** Update the status indicator. */
  private void updateStatusIndicator () {
    if (statusIndicator != null)
      statusIndicator.setStatusLevel(statusLevel);
    }

  /**
   * Set the layout parameter for the height of the row.
   * @param h Row height.
   */
  void setLineHeight (int h) {
    getLayoutParams().height = h;
    requestLayout();
    }

  /** Initial state and click handlers. */
  @Override
  protected void onFinishInflate () {
    super.onFinishInflate();

    //-- Default settings ------------------
    level       = IconCache.positionOf(45);
    refresh();

    //-- Auf- und Zuklappen -----------------------------------
    if (expander != null) {
      expander.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick (View view) {
          expanded = !expanded;
          updateExpander();
          }
        });
      }

    //-- Einkreisen: ----------------------------------------
    headerText.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick (View view) {
        selected = !selected;
        updateSelected();
        }
      });

    //-- Symbol auswählen: ------------------------------------------
    iconView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick (View v) {
        cycleLevel();
        }
      });
    
    this.statusIndicator.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick (View v) {
        // The status cycles through 0, 1, 2, 3 and back to 0.
        statusLevel = (statusLevel + 1) % 4;
        updateStatusIndicator();
        }
      });

    }
  
  }
