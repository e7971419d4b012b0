package com.JalnoVo.Android.Tools;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.JalnoVo.Android.Widget.IdRes;
import com.JalnoVo.Android.Widget.LayoutIds;
import com.JalnoVo.Android.Widget.StyleIds;

/**
 * A short notice with an undo button (layout undo_dialog: ud_text, ud_btnUndo). The listener hears
 * onUndo when the button is pressed, or onTimeout when the notice closes otherwise (time out, back
 * key), exactly once.
 */
public class UndoDialogFragment
    extends DialogFragment
{
  public interface UndoListener
  {
    void onUndo();

    void onTimeout();
  }

  private static final long TIMEOUT_MILLIS = 4000;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable timeout = new Runnable()
  {
    @Override
    public void run()
    {
      close(false);
    }
  };
  private String message;
  private int layoutId = LayoutIds.undo_dialog;
  private UndoListener listener;
  private boolean closed;


  public void setMessage(String message)
  {
    this.message = message;
  }


  /** A layout of one's own needs the views ud_text and ud_btnUndo. */
  public void setLayoutId(int layoutId)
  {
    this.layoutId = layoutId;
  }


  public void setListener(UndoListener listener)
  {
    this.listener = listener;
  }


  private static Activity findActivity(Context context)
  {
    if (context instanceof Activity)
      return (Activity)context;
    if (context instanceof ContextWrapper)
      return findActivity(((ContextWrapper)context).getBaseContext());
    return null;
  }


  /**
   * Shows the notice over the activity of the context. Without a running activity nobody can undo,
   * so the notice times out at once.
   */
  public void show(Context context)
  {
    Activity activity = findActivity(context);
    if (activity == null || activity.isFinishing())
    {
      close(false);
      return;
    }
    show(activity.getFragmentManager(), "undo");
    handler.postDelayed(timeout, TIMEOUT_MILLIS);
  }


  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    Dialog dialog = new Dialog(getActivity(), StyleIds.UndoDialog);
    View view = LayoutInflater.from(getActivity()).inflate(layoutId, null);
    TextView text = (TextView)view.findViewById(IdRes.ud_text);
    if (text != null && message != null)
      text.setText(message);
    View undo = view.findViewById(IdRes.ud_btnUndo);
    if (undo != null)
      undo.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          close(true);
        }
      });
    dialog.setContentView(view);
    return dialog;
  }


  @Override
  public void onCancel(DialogInterface dialog)
  {
    super.onCancel(dialog);
    close(false);
  }


  private void close(boolean undo)
  {
    if (closed)
      return;
    closed = true;
    handler.removeCallbacks(timeout);
    if (getFragmentManager() != null)
      dismissAllowingStateLoss();
    if (listener == null)
      return;
    if (undo)
      listener.onUndo();
    else
      listener.onTimeout();
  }
}
