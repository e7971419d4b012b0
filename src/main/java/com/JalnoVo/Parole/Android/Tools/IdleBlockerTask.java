package com.JalnoVo.Parole.Android.Tools;

import com.JalnoVo.Parole.Android.ExecutionMode;

/** Abstrakte Task-Basis, die nur die Konstruktoren weiterreicht. */
public abstract class IdleBlockerTask extends ScheduledTask {

  /**
   * Both constructors register the task with the scheduler right away.
   */
  protected IdleBlockerTask(ExecutionMode modeStarted, int priority) {
    super(modeStarted, priority);
  }

  protected IdleBlockerTask(ExecutionMode modeStarted) {
    super(modeStarted);
  }

} // class IdleBlockerTask
