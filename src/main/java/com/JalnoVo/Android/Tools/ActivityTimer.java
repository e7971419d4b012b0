/*
 * Runs per-activity periodic callbacks on the UI thread, but only while their activity is the one
 * last reported as resumed. Each timer keeps two clocks under a lock on its own activityRef. The
 * shared PosterThread reads postDeadline to decide when to post tick to the decor view, and tick
 * checks nextFire before it calls fire. Static state (the foreground activity, the timers list and
 * the poster) is guarded by the timers lock. Construction and resume start or wake the poster;
 * pause and onActivityDestroyed take timers out of its scan, and the poster exits when it is
 * replaced or when no activity is current and no timers remain.
 */
package com.JalnoVo.Android.Tools;

import android.os.SystemClock;
import android.view.View;
import android.view.Window;

import app.data.WeakRefList;
import app.threads.Signal;
import util.core.AppLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A periodic timer bound to a DialogActivity. Ticks are posted to the activity's decor view by a single static
 * background thread, and only while the activity is in the foreground.
 */

public
class ActivityTimer {



  /**
   * Runs on the UI thread after scheduleTick posts it, and re-checks the foreground and pause
   * state there because either can change between posting and running. Under the lock it moves
   * nextFire past now, so a second queued post in the same slot finds now < nextFire and returns
   * without firing.
   */
  private
  Runnable tick = new Runnable() {

    @Override
    public void
    run() {
      if (!isForeground()) {
        return;
      }
      synchronized (activityRef) {
        if (paused || interval <= 0) {
          return;
        }
        long now = now();
        if (now < nextFire) {
          return;
        }
        nextFire = computeNextFire(now, nextFire);
      }
      // fire with no locks held
      fire();
    }

  };

  /**
   * The activity last passed to onActivityResumed, held weakly. It is null once cleared or once
   * that activity is destroyed while in the foreground, and it is read and written only under the
   * timers lock.
   */
  private static WeakReference<DialogActivity>
  foreground;

  /**
   * Also the monitor that guards interval, postDeadline, nextFire and paused for this timer.
   */
  private WeakReference<DialogActivity>
  activityRef;

  /**
   * Milliseconds between fires, at least 100 once set, and 0 only for a timer created with a
   * non-positive interval.
   */
  private long
  interval;

  /**
   * Time at which the poster should next post tick. It is 0 while paused, which makes the poster
   * skip this timer.
   */
  private long
  postDeadline;

  /**
   * Earliest time at which tick really calls fire; a posted tick that arrives earlier does
   * nothing.
   */
  private long
  nextFire;

  private boolean
  paused;

  private
  final Runnable callback;

  /**
   * Every registered timer for all activities; also the monitor for the static fields.
   */
  private static WeakRefList<ActivityTimer>
  timers = new WeakRefList<ActivityTimer>();

  /**
   * The live poster thread, or null. A new PosterThread installs itself here, and any older one
   * then stops at its next pass.
   */
  private static PosterThread
  poster;


  public
  ActivityTimer(DialogActivity activity, long interval) {
    this(activity, interval, null);
  }

  public
  ActivityTimer(DialogActivity activity, long interval, Runnable fire) {
    super();
    if (activity == null) {
      throw new NullPointerException();
    }
    this.activityRef = new WeakReference<DialogActivity>(activity);
    this.callback = fire;
    if (interval <= 0) {
      this.interval = 0;
      this.paused = true;
    } else {
      // Intervals under 100 ms are raised to 100, so 30 becomes 100. The first fire is one
      // interval after construction, and register starts or wakes the poster.
      this.interval = (interval < 100 ? 100 : interval);
      this.nextFire = (SystemClock.elapsedRealtime() + this.interval);
      this.postDeadline = this.nextFire;
      register(this);
    }
  }

  static
  DialogActivity getCurrentActivity() {
    DialogActivity act;
    synchronized (timers) {
      act = (foreground == null ? null : foreground.get());
    }
    return act;
  }

  /**
   * Returns 0 while paused, which the poster's scan treats as nothing pending.
   */
  private
  long getPostDeadline() {
    synchronized (activityRef) {
      if (paused) {
        return 0;
      }
      return postDeadline;
    }
  }

  private
  long now() {
    return SystemClock.elapsedRealtime();
  }

  /**
   * Advances to the first slot after now on the interval grid. For example, with fire 1000,
   * interval 100 and now 1350, fire becomes 1100, lapsed is 250, steps is 3 and the result is
   * 1400. A lapse of an exact multiple of the interval still advances to the next slot.
   */
  private
  long computeNextFire(long now, long fire) {
    // A non-positive fire, as when none was ever set, starts the grid one interval from now.
    if (fire <= 0) {
      return (now + interval);
    }
    fire += interval;
    long lapsed = now - fire;
    if (lapsed < 0) {
      return fire;
    }
    long steps = (lapsed / interval) + 1;
    return fire + interval * steps;
  }

  /**
   * Called from the poster thread. It moves postDeadline to the next grid slot before posting, so
   * the poster does not pick this timer again until that slot. It returns quietly if the activity
   * was collected or has no window or decor view; View.post runs tick on the UI thread.
   */
  private
  void scheduleTick() {
    synchronized (activityRef) {
      if (paused) {
        return;
      }
      this.postDeadline = computeNextFire(now(), this.postDeadline);
    }
    DialogActivity activity = activityRef.get();
    if (activity == null) {
      return;
    }
    Window window = activity.getWindow();
    if (window == null) {
      return;
    }
    View decor = window.getDecorView();
    if (decor == null) {
      return;
    }
    decor.post(tick);
  }

  /**
   * Must be called with the timers lock held, as register does. The PosterThread constructor
   * assigns poster and starts the thread.
   */
  private static
  void ensurePoster() {
    PosterThread post = poster;
    if (post == null) {
      new PosterThread();
    } else {
      post.wake();
    }
  }

  /**
   * Acts only when the destroyed activity is the current foreground one. Its timers are collected
   * first and paused afterwards, because pause removes each one from timers through unregister,
   * which would change the list during the loop.
   */
  static
  void onActivityDestroyed(DialogActivity activity) {
    if (activity == null) {
      return;
    }
    synchronized (timers) {
      if (foreground == null || foreground.get() != activity) {
        return;
      }
      foreground = null;

      ArrayList<ActivityTimer> inactive = new ArrayList<ActivityTimer>();
      for (ActivityTimer timer : timers) {
        if (timer == null) {
          continue;
        }
        if (!timer.isCurrent(activity)) {
          continue;
        }
        inactive.add(timer);
      }
      for (ActivityTimer timer : inactive) {
        timer.pause();
      }
    }
  }

  /**
   * Clears foreground if it is this activity or if its referent was already collected. Unlike
   * onActivityDestroyed it leaves the timers registered and unpaused, but tick will not fire them
   * until their activity is resumed again.
   */
  public static
  void clearActivity(DialogActivity activity) {
    if (activity == null) {
      return;
    }
    synchronized (timers) {
      if (foreground == null) {
        return;
      }
      if (activity == foreground.get() || foreground.get() == null) {
        foreground = null;
      }
    }
  }

  /**
   * Makes this activity the foreground and wakes the poster so it rescans for the new activity.
   * When no poster exists, one is started only if timers holds more than one entry after purging.
   */
  static
  void onActivityResumed(DialogActivity activity) {
    if (activity == null) {
      return;
    }
    synchronized (timers) {
      foreground = new WeakReference<DialogActivity>(activity);
      if (poster != null) {
        poster.wake();
      } else {
        timers.purgeCleared();
        if (timers.size() > 1) {
          new PosterThread();
        }
      }
    }
  }

  /**
   * Adds the timer only once even if it is registered again, then starts or wakes the poster under
   * the same lock.
   */
  private static
  void register(ActivityTimer timer) {
    if (timer == null) {
      return;
    }
    synchronized (timers) {
      if (!timers.contains(timer)) {
        timers.add(timer);
      }
      ensurePoster();
    }
  }

  /**
   * Sets nextFire and postDeadline to now, so the first fire comes as soon as the poster posts
   * tick rather than one interval later.
   */
  public
  void resume() {
    synchronized (activityRef) {
      if (!paused) {
        return;
      }
      paused = false;
      nextFire = SystemClock.elapsedRealtime();
      postDeadline = nextFire;
    }
    register(this);
  }

  private static
  void unregister(ActivityTimer timer) {
    if (timer == null) {
      return;
    }
    synchronized (timers) {
      timers.remove(timer);
    }
  }

  public
  boolean isCurrent(DialogActivity activity) {
    return (activity != null && activity == getActivity());
  }

  public
  DialogActivity getActivity() {
    return activityRef.get();
  }

  /**
   * Non-positive values are ignored and values under 100 are raised to 100. While running,
   * nextFire is realigned by computeNextFire before the new interval is stored, so that step still
   * uses the old interval, and postDeadline is set to match.
   */
  public
  void setInterval(long interval) {
    if (interval <= 0) {
      return;
    }
    interval = (interval < 100 ? 100 : interval);
    synchronized (activityRef) {
      if (this.interval == interval) {
        return;
      }
      if (!paused) {
        if (this.nextFire <= 0) {
          return;
        }
        long now = now();
        long last = this.nextFire - this.interval;
        this.nextFire = computeNextFire(now, last);
        this.postDeadline = this.nextFire;
      }
      this.interval = interval;
    }
  }

  /**
   * Zeroing postDeadline makes the poster skip this timer even before unregister removes it; a
   * tick that is already posted returns at the paused check.
   */
  public
  void pause() {
    synchronized (activityRef) {
      if (paused) {
        return;
      }
      this.paused = true;
      this.postDeadline = 0;
    }
    unregister(this);
  }

  protected
  boolean isForeground() {
    return isCurrent(getCurrentActivity());
  }

  public
  void fire() {
    if (callback != null) {
      callback.run();
    }
  }

  /**
   * A background loop used to wait for the next timer to expire.<br>
   */

  private static
  class PosterThread
          extends Thread {

    /**
     * Static, so each new PosterThread replaces the signal that wake and pump use.
     */
    private static
    Signal clock;

    public
    PosterThread() {
      super("TaktPoster");
      clock = new Signal(true);
      poster = this;
      this.start();
    }

    public
    void wake() {
      clock.set();
    }

    /**
     * Each pass waits for a wake, or for the time until the nearest future deadline. Then, under
     * the timers lock, it picks the overdue timer with the earliest postDeadline among those of
     * the current activity. For example, with now 1000 and deadlines 900, 950 and 1200, the timer
     * at 900 is posted and wait becomes 200. With no current activity the thread waits without a
     * timeout until woken, or exits if no timers remain.
     */
    public
    void pump() {
      long wait = 0L;
      do {
        if (wait > 0L) {
          clock.await(wait);
        } else {
          clock.await();
        }
        clock.reset();
        wait = 0L;
        ActivityTimer atimer = null;
        long now = SystemClock.elapsedRealtime();
        DialogActivity current;
        synchronized (timers) {
          // A newer PosterThread has taken over, so this one ends.
          if (poster != this) {
            return;
          }
          current = (foreground == null ? null : foreground.get());
          timers.purgeCleared();
          if (current == null) {
            if (timers.size() > 0) {
              continue;
            } else {
              poster = null;
              return;
            }
          }
          // wait: time until the nearest pending deadline; atimer: the due timer with the earliest deadline
          long earliest = 0L;
          for (ActivityTimer timer : timers) {
            if (timer == null || !timer.isCurrent(current)) {
              continue;
            }
            long deadline = timer.getPostDeadline();
            if (deadline <= 0) {
              continue;
            }
            if (deadline > now) {
              long delta = deadline - now;
              if (wait > 0L && delta >= wait) {
                continue;
              }
              wait = delta;
              continue;
            }
            if (atimer != null && deadline >= earliest) {
              continue;
            }
            atimer = timer;
            earliest = deadline;
          }
        }
        if (atimer == null) {
          continue;
        }
        // The signal is set before posting so the next pass does not block, and any other due
        // timer is found at once.
        clock.set();
        atimer.scheduleTick();
      } while (true);
    }

    /**
     * pump returns only when the thread is retired. Any throwable is logged and pump is restarted,
     * with an extra garbage collection attempt for OutOfMemoryError.
     */
    @Override
    public
    void run() {
      do {
        try {
          pump();
          return;
        } catch (OutOfMemoryError oome) {
          try {
            System.gc();
            AppLog.warnWithListener("TaktPoster", "OutOfMemory", oome);
          } catch (Throwable ignored) {
          }
        } catch (Throwable t) {
          AppLog.warnWithListener("TaktPoster", "Post", t);
        }
      } while (true);
    }
  }



} // end class: ActivityTimer
