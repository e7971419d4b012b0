/*
 * Open handler for file rows. In widget mode it stores the clicked file for the widget. Otherwise
 * it opens the file through the owning activity, which then finishes.
 */
package com.JalnoVo.Parole.Android.File;

import util.core.StringUtils;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;

class WidgetSelectHandler extends ClickHandlerList<FileItem>.ClickHandler
{
  final ActivityChangeFile owner;

  WidgetSelectHandler(
      ActivityChangeFile $owner,
      ClickHandlerList<FileItem> h,
      DialogActivity activity )
  {
    h.super(activity);
    owner = $owner;
  }

  @Override
  public boolean onClick(FileItem file)
  {
    if (file == null)
      return false;
    if (owner.widgetMode)
    {
      // A widget id of 0 means none was delivered, so the click is refused.
      if (owner.appWidgetId == 0)
        return false;
      owner.saveWidgetSelection(file);
      return true;
    }
    // Entries with computeStatus 2 are not opened and report false.
    if (file.computeStatus() == 2)
      return false;
    if (!StringUtils.equal(file.getPath(), ActivityChangeFile.loadState().currentFile))
    {
      ParoleSettings p = ParoleSettings.instance;
      // Flagged only when the clicked file differs from the currently loaded one.
      p.paroleSavedUse.setValue(true);
    }
    if (owner.returnResultMode) {
      // The load state is recorded only when the activity opens the file itself; in result mode
      // the caller receives the path instead.
      ActivityChangeFile.loadState().setLoadState(file.getPath(), null, 0, false, true);
    }
    owner.openPath(file.getPath(), null);
    return true;
  }

}
