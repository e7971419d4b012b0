/*
 * Confirmation dialog shown after a repl token run ends. Its message depends on whether the master
 * node was renamed, OK hands the stored name back to the owning ReplToken through deliver, and No
 * only dismisses the dialog.
 */
package com.JalnoVo.Parole.Android.Classic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.JalnoVo.Android.Tools.DialogTask;
import com.JalnoVo.Video.R;

class ReplTokenDialog extends DialogTask<Dialog>
{
  final ParoleToken.ReplToken owner;
  /**
   * True when the run renamed the master node, which selects the message about the master.
   */
  final boolean applied;
  final String text;

  ReplTokenDialog(ParoleToken.ReplToken owner, Context context, boolean ok, String name)
  {
    super(context);
    this.owner = owner;
    this.applied = ok;
    this.text = name;
  }

  @Override
  public Dialog createDialog()
  {
    AlertDialog.Builder builder = createBuilder();
    builder
      .setTitle(R.string.sfrl_downloaded_title)
      .setMessage(applied ? R.string.sfrl_downloaded_ok_master : R.string.sfrl_downloaded_ok)
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          // deliver opens text as a file in the current ParoleActivity, passing along the token's
          // key.
          owner.deliver(text);
        }

      })
      .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          dialog.dismiss();
        }

      });
    return builder.create();
  }

  @Override
  public void onShown(Dialog dialog)
  {
  }
}
