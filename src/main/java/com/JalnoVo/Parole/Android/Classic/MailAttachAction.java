/*
 * Adds the mail credentials found in a picked Knoten to a MailConversation as receivers.
 * showAttachDialog dispatches an AttachDialogAction that preselects a section Knoten from the
 * conversation's vault. When the pick succeeds, attachMails runs a ReportTask that collects
 * credentials from the Knoten and adds them through MailControl. When the task auto-dismisses
 * after adding something, onMailsAdded is called.
 */
package com.JalnoVo.Parole.Android.Classic;

import android.content.Context;
import android.view.View;

import app.hydrate.WrappedList;
import app.threads.TaskManager;
import app.ui.poster.ReportTask;

import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.PickTask;
import com.JalnoVo.Parole.Android.Mail.MailControl;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.ParoleMessage;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

/** Fügt einer MailConversation die Empfänger aus einem Knoten hinzu. */
public class MailAttachAction
{
   private View view;
   private MailConversation host;
   private ParoleActivity activity;

   public MailAttachAction(
         MailConversation mc,
         View owner)
   {
      // With a null owner or conversation, all fields stay null and showAttachDialog returns
      // false.
      if (owner == null || mc == null)
         return;
      view = owner;
      host = mc;
      Context context = view.getContext();
      // The activity is kept only for a ParoleActivity context; otherwise the dialog is never
      // started.
      if (context instanceof ParoleActivity)
         activity = (ParoleActivity) context;
   }

   private Knoten findAttachTarget()
   {
      if (host == null || !host.isValid())
         return null;
      SyncVault vault = host.getVault();
      if (vault == null)
         return null;
      // Slot 29 is tried first, and slot 19 is used when it yields null; the result may still be
      // null.
      Knoten section = vault.getSlot(29);
      if (section == null)
         section = vault.getSlot(19);
      return section;
   }

   class AttachDialogAction extends PickTask
   {
      public AttachDialogAction()
      {item = findAttachTarget();}

      @Override
      protected void onInit(boolean ok)
      {
         if (!ok)
            return;
         attachMails(item);
      }

      @Override
      public String describe()
      {
         return activity.getResources().getString(R.string.mc_task_addReceiver);
      }
   }


   public boolean showAttachDialog()
   {
      if (activity == null)
         return false;
      return Channels.onStartTask.dispatch(view, new AttachDialogAction());
   }

   protected void onMailsAdded()
   {throw null;}


   private void attachMails(final Knoten knoten)
   {
      if (host == null || knoten == null || !host.isValid() || !knoten.isValid())
         return;
      // Evaluated on the calling thread before the task starts; when true, the per-receiver loop
      // below is skipped.
      final boolean attachOwner = host.tryAttachOwner();
      new ReportTask(activity, R.string.mc_task_AddReceivers)
      {
         boolean added = false;

         @Override
         protected void onAutoDismiss()
         {
            if (added)
               onMailsAdded();
         }
         
         @Override
         protected void doWork()
         {
            WrappedList<Credential> list =
                  new Credential.CredentialCollector(knoten).collect();
            if (list == null)
               return;
            // Records whether the bulk add changed anything, for onAutoDismiss.
            added = MailControl.addAll(list, MailAttachAction.this.host, false);
            // Cancellation is checked after the bulk add and after each single receiver.
            if (TaskManager.isThreadCanceled())
               return;
            if (attachOwner)
               return;
            // Runs only when attachOwner is false, adding each credential again individually with
            // the flag set to true.
            for (Credential credential : list)
            {
               MailControl.addReceiver(MailAttachAction.this.host, credential, true);
               if (TaskManager.isThreadCanceled())
                  break;
            }
         }
      }.start();
   }

}
