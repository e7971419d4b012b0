/*
 * Posts a runnable to a view's message queue and keeps posting it again until it runs. Each
 * successful post joins a shared static list, and a background thread wakes every 10 ms to repost
 * entries last posted more than 10 ms earlier. It drops entries whose view has been collected or
 * whose activity is finishing. The wrapper runs the work at most once, from whichever queued copy
 * comes first, and removes its entry.
 */
package app.ui.poster;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class PendingPost {

	/**
	 * Shared by all instances and guarded by synchronizing on the list itself.
	 */
	private  static ArrayList<PendingPost> pendingPosts = new ArrayList<PendingPost>();

	private WeakReference<View>  viewRef;
	private long 				lastPostTime;
	private PostRunnable		runnable;
	private boolean				cancelled;

    /**
     * Whether the first view.post succeeded; it is also false for a null view, and such a post is
     * never tracked.
     */
    public final boolean		posted;

	private static Thread checkThread;

	private static void startCheckThread() {
		checkThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						runChecks();
					} catch (Throwable t) {
						Log.e("Poster", "check", t);
					}
					synchronized (pendingPosts) {
						if (pendingPosts.size() >= 1) {
							checkThread = null;
							continue;
						}
					}
					checkThread = null;
					return;
				}
			}
		});
		checkThread.start();
	}

    private static class NoOpPost extends PendingPost {
        protected NoOpPost(View view, Runnable r) {
            super(view, r);
        }

        @Override
        public void onRun() {
        }
    }

    private class PostRunnable implements Runnable {
		public final Runnable task;

		public PostRunnable(Runnable r) {
			task = r;
		}

		@Override
		public void run() {
			// Reposting can leave several copies queued; the first to run sets cancelled and
			// removes the entry, so later copies return without running the task.
			if (cancelled) {
				return;
			}
			cancelled = true;
			removePending(PendingPost.this);
			// When no task was given, the subclass's onRun does the work.
			if (task == null) {
				onRun();
			} else {
				task.run();
			}
		}

	}

    public abstract void onRun();

    static void runChecks() {
		checkPending();
	}

	private static void removePending(PendingPost post) {
		synchronized (pendingPosts) {
			pendingPosts.remove(post);
		}
	}

	private boolean repost() {
		if (viewRef == null) {
			return false;
		}
		View view = viewRef.get();
		if (view == null) {
			return false;
		}
		Context ctx = view.getContext();
		if (ctx == null) {
			return false;
		}
		// A finishing activity stops reposting, and checkPending then removes the entry.
		if ((ctx instanceof Activity) && ((Activity)ctx).isFinishing()) {
			return false;
		}
		lastPostTime = SystemClock.elapsedRealtime();
		view.post(runnable);
		return true;
	}


	public PendingPost(View view) {
        this(view, null);
     }

	protected PendingPost(View view, Runnable r) {
		if (view == null) {
			posted = false;
			return;
		}
		viewRef = new WeakReference<View>(view);
		lastPostTime = SystemClock.elapsedRealtime();
		runnable = new PostRunnable(r);
		posted = view.post(runnable);
		if (posted) {
			addPending(this);
		} else {
			runnable = null;
		}
	}

	private static void addPending(PendingPost post) {
		synchronized (pendingPosts) {
			pendingPosts.add(post);
			if (checkThread == null) {
				startCheckThread();
			}
		}
	}

    public static boolean post(View view, Runnable r) {
        if (view == null) {
            return false;
        }
        return (new NoOpPost(view, r)).posted;
    }

	private static void checkPending() {
		while (true) {
			PendingPost[] posts;
			synchronized (pendingPosts) {
				if (pendingPosts.size() < 1) {
					return;
				}
				posts = new PendingPost[pendingPosts.size()];
				// Copied under the lock so that reposting runs without holding it.
				posts = pendingPosts.toArray(posts);
			}
			// re-post every runnable that has not run within 10 ms
			final long timeout = SystemClock.elapsedRealtime() - 10;
			for (int i = 0; i < posts.length; i++) {
                PendingPost post = posts[i];
                if (post.cancelled) {
                    continue;
                }
                if (post.lastPostTime >= timeout) {
                    continue;
                }
                if (!post.repost()) {
                    removePending(post);
                }
            }
			try {
				Thread.sleep(10);
			} catch (InterruptedException ignored) {
			}
		}
	}

}
