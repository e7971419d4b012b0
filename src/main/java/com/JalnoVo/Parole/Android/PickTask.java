package com.JalnoVo.Parole.Android;

import com.JalnoVo.Parole.Knoten;

public abstract class PickTask {

   private boolean loaded;
   private boolean forced;

   protected Knoten item;

   protected boolean acceptsItem(Knoten item) {
      return true;
   }

   public boolean setItem(Knoten item) {
      if (!acceptsItem(item)) {
         return false;
      }
      this.item = item;
      return true;
   }  

   public Knoten getItem() {
      return item;
   }

   public boolean isLoaded() {
      return loaded;
   }

   /**
    * Forced is sticky: once an init was forced, the instance stays forced. onInit still receives
    * only the current call's value.
    */
   public final void init(boolean forced) {
      this.loaded = true;
      this.forced |= forced;
      onInit(forced);
   }

   protected abstract void onInit(boolean forced);

   public abstract String describe();

   public boolean isAvailable() {
      return true;
   }

   /** A task whose pick is confirmed with a tick; one that only shows an item is not. */
   public boolean isChecked() {
      return true;
   }

   /**
    * The task that a node list's call argument asks for: the PickTask itself, or for a node pick
    * (SelectKnotenCall) one that starts at its node and ends the pick with the node chosen, or
    * none when left; null for any other argument.
    */
   public static PickTask of(Object argument) {
      if (argument instanceof PickTask)
         return (PickTask) argument;
      if (!(argument instanceof SelectKnotenCall))
         return null;
      final SelectKnotenCall call = (SelectKnotenCall) argument;
      PickTask task = new PickTask() {
         @Override
         protected void onInit(boolean picked) {
            call.finish(picked ? item : null);
         }

         @Override
         public String describe() {
            return call.getHeader();
         }
      };
      task.item = call.knoten;
      return task;
   }

}
