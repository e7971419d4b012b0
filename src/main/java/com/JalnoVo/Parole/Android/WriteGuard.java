package com.JalnoVo.Parole.Android;

import android.content.Context;
import android.widget.Toast;

import app.hydrate.BaseStream;
import app.hydrate.ObjectDomain;
import core.app.hydrate.HostContext;

import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Video.R;

/**
 * Tracks whether editing is allowed. An override, when not null, takes priority over the
 * writability read from the store.
 */
public class WriteGuard {


   private boolean defaultWritable = true;



   public boolean enabled = false;

   private Boolean override;

   public WriteGuard() {
   }

   public final void setOverride(Boolean override) {
      this.override = override;
      refresh();
   }

   public final boolean isReadOnly() {
      return override == null ? !defaultWritable : override;
   }

   public final boolean isWritable() {
      return override == null ? defaultWritable : !override;
   }

   /**
    * Returns true when writable. A missing stream or handle counts as writable.
    */
   public static boolean isStreamWritable(BaseStream baseStream) {
      if (baseStream != null) {
         ObjectDomain domain = baseStream.getDomain();
         HostContext store = domain == null ? null : domain.getStore();
         return store == null ? true : !store.isReadOnly();
      }
      return true;
   }

   public final boolean matchesOverride(boolean writable) {
      return override != null && override == writable;
   }

   public WriteGuard(BaseStream baseStream) {
      updateFrom(baseStream);
   }

   public final boolean updateFrom(BaseStream baseStream) {
      defaultWritable = isStreamWritable(baseStream);
      return refresh();
   }

   public final boolean updateFromItem(Knoten item) {
      defaultWritable = isStreamWritable(item);
      // An item that is not read-only makes the guard writable even when the store is not.
      defaultWritable |= item != null && item.isWritable();
      return refresh();
   }

   /**
    * enabled is the read-only state (its users block edits while it is set, and an override of
    * true forces reading); the default starts to match it, so a later refresh with no override
    * reports no change.
    */
   public WriteGuard(boolean enabled) {
      this.enabled = enabled;
      defaultWritable = !enabled;
   }

   /**
    * Calls onWritableChanged, with the read-only state, only when it actually flips.
    */
   public boolean refresh() {
      boolean readOnly = override == null 
         ? !defaultWritable : override;
      if (enabled != readOnly) {
         enabled = readOnly;
         onWritableChanged(readOnly);
      }
      return enabled;
   }

   public void onWritableChanged(boolean writable) {
   }

   public boolean warnIfReadOnly(Context ctx) {

      // Returns false without a message while writing is allowed, and true when it is not; a toast
      // is shown only when a context is given.
      if (!enabled) return false;

      if (ctx == null) return true;

      Toast.makeText(ctx,
         R.string.txt_msg_fileIsReadOnly,
         Toast.LENGTH_SHORT).show();

      return true;

   }





}
