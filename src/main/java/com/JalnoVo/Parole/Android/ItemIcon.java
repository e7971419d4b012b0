package com.JalnoVo.Parole.Android;

import com.JalnoVo.Parole.Knoten;

public abstract class ItemIcon {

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

}
