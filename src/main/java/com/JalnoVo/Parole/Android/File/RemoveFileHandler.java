/*
 * Delete handler for file rows: removes the clicked entry from the owning activity's registry and
 * returns what remove reports, or false for a null entry.
 */
package com.JalnoVo.Parole.Android.File;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Tools.DialogActivity;

class RemoveFileHandler extends ClickHandlerList<FileItem>.ClickHandler
{
  final ActivityChangeFile owner;

  RemoveFileHandler(
      ActivityChangeFile $owner,
      ClickHandlerList<FileItem> h,
      DialogActivity activity)
  {
    // Created as an inner instance of the given handler list.
    h.super(activity);
    owner = $owner;
  }

  @Override
  public boolean onClick(FileItem file)
  {
    if (file == null)
      return false;
    return owner.fileList.remove(file);
  }
}
