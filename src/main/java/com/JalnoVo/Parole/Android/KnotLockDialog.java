/*
 * Dialog that locks, unlocks or removes the key of one node, with two checkboxes whose states
 * persist in ParoleSettings. While shown it polls the node's vault status every 10 to 100 ms,
 * closing itself once there is no status and enabling the lock and unlock buttons by the node's
 * state. Each action applies its change to the node and then dismisses the dialog.
 */
package com.JalnoVo.Parole.Android;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.AutoLock;
import com.JalnoVo.Video.R;

public class KnotLockDialog extends Dialog {

   /**
    * Node the dialog acts on; every action does nothing when it is null.
    */
   private Knoten document;

   private CheckBox allCheck;
   private CheckBox includeSubCheck;

   private Button lockButton;
   private Button unlockButton;
   private Button removeKeyButton;

   /**
    * Marks the poll as live: onStop clears it so a run already queued does nothing, and onStart
    * posts only while it is null.
    */
   private Runnable pendingUpdate;

   public KnotLockDialog(DialogManager dm, Knoten document) {
      super(dm.getThemedContext());
      setContentView(R.layout.knoten_lock_dialog);
      setTitle(R.string.kld_title);

      this.document = document;
      
      allCheck = (CheckBox) findViewById(R.id.kld_chk_alle);
      includeSubCheck = (CheckBox) findViewById(R.id.kld_includeSub);

      removeKeyButton = (Button) findViewById(R.id.kld_btn_keyRemove);
      unlockButton = (Button) findViewById(R.id.kld_btn_unlock);
      lockButton = (Button) findViewById(R.id.kld_btn_lock);
      
      // Also starts the first poll through scheduleUpdate, so pendingUpdate is already set at
      // onStart and no second poll is posted.
      setupControls();
   }

   private void scheduleUpdate() {
      if (document == null) return;

      // The keys of the node are at hand while its vault's unlock holds.
      AutoLock timeout = document.getVault() == null ? null : document.getVault().getSyncStatus();
      // Without a vault or status the dialog closes.
      if (timeout == null) {
         dismiss();
         return;
      }

      // With sub-nodes included both buttons stay enabled; otherwise only the one that changes
      // this node's state, so unlock is enabled only while it is locked.
      boolean enabled = includeSubCheck.isChecked();
      lockButton.setEnabled(enabled || !document.isLocked());
      unlockButton.setEnabled(enabled || document.isLocked());

      // The delay is the remaining time clamped to 10 to 100 ms: 5 ms remaining gives 10, five
      // seconds gives 100, so the check repeats until the dialog stops or the status goes.
      long delay = Math.min(100, Math.max(10,timeout.getRemainingMillis()));
      removeKeyButton.postDelayed(pendingUpdate = updateRunnable, delay);
   }

   private Runnable updateRunnable = new Runnable() {
      @Override
      public void run() {
         // A run left over after onStop finds null and ends the chain.
         if (pendingUpdate == null) return;
         pendingUpdate = null;
         scheduleUpdate();
      }
   };

   @Override
   protected void onStart() {
      super.onStart();
      if (pendingUpdate == null) {
         removeKeyButton.post(pendingUpdate = updateRunnable);
      }
   }

   @Override
   protected void onStop() {
      pendingUpdate = null;
      removeKeyButton.removeCallbacks(updateRunnable);
      super.onStop();
   }


   private void setupControls() {
      // Both checkbox states are read from ParoleSettings and written straight back on change, so
      // they carry over to the next dialog.
      allCheck.setChecked(ParoleSettings.instance.lockDialogAllKeys.getValue());
      allCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ParoleSettings.instance.lockDialogAllKeys.setValue(isChecked);
         }
      });

      includeSubCheck.setChecked(ParoleSettings.instance.lockDialogIncludeSub.getValue());
      includeSubCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ParoleSettings.instance.lockDialogIncludeSub.setValue(isChecked);
         }
      });

      lockButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            applyLock(true);
         }
      });

      unlockButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            applyLock(false);
         }
      });

      removeKeyButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            onRemoveKey();
         }
      });

      scheduleUpdate();

   }

   protected void onRemoveKey() {
      if (document == null) return;
      // The all-keys option removes the keys of every node below as well, not only of this node.
      if (allCheck.isChecked()) {
         document.setToken(null, true);
      } else {
         document.setToken(null, false);
      }
      // Listeners on Channels.onReady receive the node before the dialog closes.
      Channels.onReady.dispatch(removeKeyButton, document);
      dismiss();
   }

   protected void applyLock(boolean lock) {
      if (document == null) return;
      boolean all = includeSubCheck.isChecked();
      // includeSubCheck decides whether the nodes below are locked or unlocked too.
      document.setLocked(lock, all);
      dismiss();
   }

}
