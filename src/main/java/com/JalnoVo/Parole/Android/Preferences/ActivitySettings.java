/*
 * Gives settings screens a list of SettingItem rows that refreshItems updates on every resume.
 * Each item looks up its LineButton fragment by id, routes clicks to onItemClicked, and joins the
 * list only when the fragment exists. Subclasses override isVisibleState and isEnabledState.
 * BooleanSetting flips a PreferenceStore boolean on click and shows the check state with an on or
 * off text.
 */
package com.JalnoVo.Parole.Android.Preferences;

import android.view.View;

import com.JalnoVo.Android.Tools.PreferenceStore;
import com.JalnoVo.Android.Widget.ImageCheck;
import com.JalnoVo.Android.Widget.LineButton;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Video.R;

import java.util.ArrayList;

/**
 * Basic class for settings.
 */
public class ActivitySettings extends ParoleActivity {
  
  /**
   * Items add themselves from their constructor, so the list holds them in creation order.
   */
  protected ArrayList<SettingItem> items = new ArrayList<>();

  protected void refreshItems () {
    for (SettingItem li: items) {
      li.refresh();
      }
    }
  
  @Override
  protected void onResume () {
    super.onResume();
    refreshItems();
    }

  /** A line entry. */
  public class SettingItem {
    protected LineButton lineButton;

    /** Link to view.
     *  @param id Button reference
     */
    public SettingItem (int id) {
      // If no fragment has this id, the constructor stops early: no click listener is set and the
      // item is never added to items, so refreshItems skips it.
      lineButton = (LineButton)getFragmentManager().findFragmentById(id);
      if (lineButton == null) {
        return;
        }
      lineButton.setClickListener(new View.OnClickListener() {
        @Override
        public void onClick (View view) {
          onItemClicked();
          }
        });
      // This runs inside the base constructor, before a subclass constructor assigns its own
      // fields. For example, BooleanSetting.setting is still null here, and refreshCheck returns
      // early in that case.
      items.add(this);
      }

    protected void setLabel (final String s) {
      lineButton.setSubText(s);
      }

    public LineButton getButton () {
      return lineButton;
      }

    public void refresh () {
      // A hidden line is only set to GONE, and its enabled state is applied again only once it is
      // visible.
      View  v = lineButton.getRootView();
      if (!isVisibleState())
        v.setVisibility(View.GONE);
      else {
        v.setVisibility(View.VISIBLE);
        v.setEnabled(isEnabledState());
        }
      }

    /** Showing and hiding of the line, default is visible.
     */
    protected boolean isVisibleState () {
      return true;
      }

    /** Enabled / disabled, default is enabled.
     */
    protected boolean isEnabledState () {
      return true;
      }

    protected void setLabelResId (int id) {
      lineButton.setSubTextRes(id);
      }

    public void setVisibilityValue (int i) {
      lineButton.getRootView().setVisibility(i);
      }

    protected void onItemClicked () {
      }

    }

  /** "On/Off" selection.
   */
  public class BooleanSetting extends SettingItem {
    private String onText, offText;
    private int onResId, offResId;
    private PreferenceStore.BooleanEntry setting;

    /** Constructor.
     *  @param id View reference.
     *  @param bSetting Behavior variable.
     */
    public BooleanSetting (int id, final PreferenceStore.BooleanEntry bSetting) {
      // The item registers itself in super before setting is assigned. Any refresh in between
      // finds setting null and returns early.
      super(id);
      setting = bSetting;
      }

    @Override
    protected void onItemClicked () {
      if (setting == null)
        return;  // Not available
      // The click toggles the stored value and then redraws the icon and text from the stored
      // value, not from a local copy.
      final boolean isEnabled = setting.getValue();
      setting.setValue(!isEnabled);
      refreshCheck();
      ImageCheck imgCheck = lineButton.getIcon();
      imgCheck.setChecked(setting.getValue());
      }

    /** Variable text for off-Label.
     */
    public BooleanSetting setOffResId (int offResId) {
      // Returns this so the setters can be chained after the constructor, for example new
      // BooleanSetting(id, entry).setOnResId(a).setOffResId(b).
      this.offResId = offResId;
      return this;
      }

    /** Variable text for on-Label.
     */
    public BooleanSetting setOnResId (int onResId) {
      this.onResId = onResId;
      return this;
      }

    @Override
    public void refresh () {
      super.refresh();
      refreshCheck();
      }

    /** Aktualisiert die Anzeige.
     */
    public void refreshCheck () {

      if (setting == null)
        return;  // Not available

      ImageCheck imgCheck = lineButton.getIcon();
      boolean    checked  = setting.getValue();
      imgCheck.setChecked(checked);
      // The checked state picks the on or off texts. The fallback strings as_boolOn and as_boolOff
      // are used when no id was set.
      if (checked)
        applyText(onText, onResId, R.string.as_boolOn);
      else
        applyText(offText, offResId, R.string.as_boolOff);
      }

    /**
     * The branch depends on onText, not on the text passed in. When onText is null, a non-zero
     * provided id wins over the default: offResId 0 shows as_boolOff.
     */
    private void applyText (final String providedText, final int providedId, final int defaultId) {
      if (onText != null)
        lineButton.setSubText(providedText);
      else
        lineButton.setSubTextRes(providedId != 0 ? providedId : defaultId);
      }

    }

  }
