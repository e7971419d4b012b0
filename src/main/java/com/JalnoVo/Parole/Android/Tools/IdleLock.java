package com.JalnoVo.Parole.Android.Tools;

import com.JalnoVo.Parole.Android.ExecutionMode;

/**
 * Meldet bei Bedarf einen Task im Modus {@link ExecutionMode#IdleBlocker} an.
 * Solange er angemeldet ist, werden Hintergrund-Idle-Tasks zurückgehalten.
 * Der Task selbst führt keine inhaltliche Operation aus.
 */
public class IdleLock {

  /** Der aktuell angemeldete Blocker-Task */
  private IdleBlockerTask blocker;
  
  /** Kennung, ob der Blocker gerade angemeldet ist */
  private boolean active;
  
  /**
   * Schaltet das Blockieren ein oder aus. 
   * Dazu wird der Blocker-Task angemeldet oder abgebrochen. 
   * @param blocking
   */
  public void setBlocking(boolean blocking) {
    // Repeated calls with the same value do nothing, so at most one blocker task exists at a time.
    if (active == blocking)
      return;
    // (1) Wenn nötig einen Task einsetzen
    if (blocking) {
      // Priority 0 makes the progress text fall back to the default resource.
      blocker = new IdleBlockerTask(ExecutionMode.IdleBlocker, 0) {
        @Override
        protected void onCleanup() {
          // A cancelled, older blocker can still finish later; it must not clear the reference to
          // a newer one.
          if (this != blocker) // Bin nicht mehr aktuell
            return;
          blocker = null; // Nicht mehr nötig
          active = false; 
        }

        @Override
        protected void doWork() {
        }
      };
      // Without a scheduler, attach does nothing, yet the lock still counts as active until the
      // next setBlocking(false).
      blocker.attach();
      active = true;
    } // if, ..., um einen Task einzusetzen
    // (2) .. ., um ihn abzunehmen
    else {
      // Cancelling an IdleBlocker in state Executed runs complete() at once, which calls onCleanup
      // while blocker still points to it.
      if (blocker != null)
        blocker.cancel();
      blocker = null;
      active = false;
    } // else, um den Blocker abzunehmen
  } // setBlocking
  
} // class IdleLock
