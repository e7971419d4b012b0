/*
 * A Dialog that tracks fragments added while it is open and removes them all in one transaction
 * when it is dismissed. On construction it finds the DialogActivity behind the context, unwrapping
 * ContextWrapper layers. It then registers itself as that activity's fragmentHost. On dismiss it
 * clears that link only if the link still points to this dialog, so a newer dialog's registration
 * is kept.
 */
package com.JalnoVo.Android.Tools;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.ArrayList;

/**
 * Automatically removes fragments on dismiss.
 *
 */
public class FragmentDialog
    extends Dialog
{
  private ArrayList<Fragment> fragments;

  DialogActivity activity;


  public FragmentDialog(Context context, int theme)
  {
    super(context, theme);
    attachActivity(context);
  }


  public FragmentDialog(Context context)
  {
    super(context);
    attachActivity(context);
  }

  private DialogActivity findDialogActivity(Context context)
  {
    if (context == null)
      return null;
    if (context instanceof DialogActivity)
      return (DialogActivity)context;
    if (context instanceof ContextWrapper)
    {
      ContextWrapper cw = (ContextWrapper)context;
      return findDialogActivity(cw.getBaseContext());
    }

    return null;
  }


  private void attachActivity(Context context)
  {
    activity = findDialogActivity(context);
    if (activity != null)
      activity.fragmentHost = this;
  }


  @Override
  public void dismiss()
  {
    super.dismiss();

    // Fragments are recorded only when an activity was found, so this check also skips the
    // transaction when nothing was added.
    if (fragments != null && activity != null)
    {
      FragmentManager fm = activity.getFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      for (Fragment f : fragments)
        ft.remove(f);
      ft.commit();
    }

    if (activity != null && activity.fragmentHost == this)
      activity.fragmentHost = null;
  }


  void clearFragments()
  {
    fragments = null;
  }


  void addFragment(Fragment f)
  {
    if (f == null) return;
    // Without an activity there is no fragment manager to remove the fragment from at dismiss, so
    // the fragment is not tracked.
    if (activity == null)
      return;

    if (fragments == null)
      fragments = new ArrayList<Fragment>();
    fragments.add(f);

  }

}
