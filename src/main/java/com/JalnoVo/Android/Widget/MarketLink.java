package com.JalnoVo.Android.Widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Button to link to an app entry in the market.
 * 
 */
public class MarketLink extends ImageView {
	/**
	 * One cache is shared by every link, so the market icon is looked up at most once per process,
	 * unless the lookup is still running.
	 */
	private static IconCache iconCache = new IconCache();

	private class IconApplier implements Runnable {
		/** Posts itself to the link's message queue. */
		public IconApplier() {
			// post can fail if the view is not yet usable; the failure is only printed and that
			// link keeps its own image.
			try {
				post(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Runs on the view's thread, since the icon was loaded on a background thread.
		 */
		public void run() {
			try {
				if (iconCache.icon != null) {
					setImageDrawable(iconCache.icon);
				} else if (resultListener != null) {
					resultListener.onIconUnavailable();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static class IconCache {
		Drawable icon;
		boolean iconMissing;
		/**Pending icon requests*/
		private ArrayList<MarketLink> pending;

		/**
		 * Apply the icon if it is loaded.
		 * @return true if no icon has to be loaded for the link
		 */
		private boolean applyCachedIcon(MarketLink from) {
			// A lookup that already failed is not retried; the link keeps its own image.
			if (iconMissing)
				return true;

			if (icon == null)
				return false;

			try {
				from.setImageDrawable(icon);
				return true;
			} catch (Exception e) {
			}
			// A failure to set the icon still counts as done, so no new load is started for this
			// link.
			return true;
		}

		/**
		 * Get the appropriate icon for the link.
		 */
		public void requestIcon(MarketLink to) {
			if (applyCachedIcon(to))
				return;

			// The first request creates the pending list and starts the loader; later ones only
			// join the list until the load finishes.
			synchronized (iconCache) {
				if (pending != null) {
					pending.add(to);
					return; // We are already waiting for the task
				}
				pending = new ArrayList<MarketLink>();
				pending.add(to);
			}

			new Thread(new Runnable() {
				public void run() {
					loadIcon();
				}
			}).start();
		}

		/**
		 * Load the market app's icon and hand it to the waiting links.
		 */
		protected void loadIcon() {
			Drawable dr = null;
			try {
				// The first pending link's context supplies the package manager; any failure
				// leaves the icon null and marks it missing.
				PackageManager pm = pending.get(0).getContext()
						.getPackageManager();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Any market search URI is enough to find the activity that handles market links.
				intent.setData(Uri.parse("market://search?q=test"));
				try {
					dr = pm.getActivityIcon(intent);
				} catch (Exception e) {}
				// Falls back to the first resolved activity that gives an icon.
				if (dr == null)
					for (ResolveInfo r : pm.queryIntentActivities(intent, 0)) {
						dr = r.loadIcon(pm);
						if (dr != null)
							break;
					}
			} catch (Exception e) {}

			ArrayList<MarketLink> waiting;
			synchronized (iconCache) {
				icon = dr;
				iconMissing = (icon == null);
				waiting = pending;
				pending = null; // We are done and no longer waiting
			}

			// Each waiting link gets its icon on its own thread; links that ask after the icon is
			// set read it directly.
			for (MarketLink m : waiting)
				m.new IconApplier();
		}
	}

	public interface ResultListener {
		public void onIconUnavailable();

		public void onLaunch();

		public void onLaunchFailed();
	}

	private View.OnClickListener clickListener;
	private String details;
	private ResultListener resultListener;

	/**
	 * Construct.
	 */
	public MarketLink(Context c) {
		this(c, null);
	}

	/**
	 * Construct.
	 */
	public MarketLink(Context c, AttributeSet a) {
		this(c, a, AttrIds.marketLinkStyle);
	}

	/**
	 * Construct.
	 */
	public MarketLink(Context c, AttributeSet a, int defStyle) {
		super(c, a, defStyle);

		// The details attribute may be absent, leaving details null until setDetails, setPackage
		// or setPublisher is called.
		TypedArray t = c.obtainStyledAttributes(a, StyleableAttributes.MarketLink);

		/* Market path of the link */
		setDetails(t.getString(StyleableAttributes.MarketLink_details));

		final boolean replaceIcon = t.getBoolean(
				StyleableAttributes.MarketLink_replaceIcon, true);

		t.recycle();

		/* Now prepare and add listeners */
		super.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openMarket();

				if (clickListener != null)
					clickListener.onClick(v);
			}
		});

		if (replaceIcon)
			iconCache.requestIcon(this);
	}

	public void useOwnPackage() {
		setPackage(getContext().getPackageName());
	}

	/**
	 * Get the details URL.
	 */
	public String getDetails() {
		return details;
	}

	/**
	 * Set the details URL.
	 */
	public void setDetails(String details) {
		this.details = details;
	}

	/**
	 * Keeps the listener; it is called after the market was opened.
	 */
	public void setOnClickListener(OnClickListener onClickListener) {
		clickListener = onClickListener;
	}

	/**
	 * Set the details to the package
	 */
	public void setPackage(String p) {
		details = "details?id=" + p;
	}
	
	/**
	 * Set the one result listener.
	 */
	public void setResultListener(ResultListener l) {
		this.resultListener = l;
	}

	/**
	 * Set the details to the publisher
	 */
	public void setPublisher(String p) {
		details = "search?q=pub:" + p;
	}

	/**
	 * Button pressed, call market or web app.
	 */
	protected void openMarket() {
		if (isEnabled())
			launchMarket();
	}

	/**
	 * Launch the market app on the request.
	 */
	public boolean launchMarket() {
		// The market scheme is tried first; if starting it throws, the same details path is opened
		// on the web store.
		String marketPage = "market://" + details;

		Intent intent = new Intent(Intent.ACTION_VIEW);

		final Context context = getContext();
		final Activity originActivity = (context instanceof Activity) ?
				(Activity)context : null;
				
		try {
			// onLaunch is called before the start is tried, so it can be followed by
			// onLaunchFailed.
			if (resultListener != null)
				resultListener.onLaunch();
			
			intent.setData(Uri.parse(marketPage));

			// From an activity the market is started for a result; other contexts start it
			// plainly.
			if (originActivity != null)
				originActivity.startActivityForResult(intent, 13312);
			else
				context.startActivity(intent);

			return true;
		} catch (Exception e) {
			Log.e("marketLink", "callApp", e);

			try {
				marketPage = "http://play.google.com/store/apps/" + details;

				intent.setData(Uri.parse(marketPage));
				
				if (originActivity != null)
					originActivity.startActivityForResult(intent, 13312);
				else
					context.startActivity(intent);

				return true;
			} catch (Exception ee) {
				Log.e("marketLink", "callWeb", ee);
				if (resultListener != null)
					resultListener.onLaunchFailed();
			}
		}

		return false;
	}
}
