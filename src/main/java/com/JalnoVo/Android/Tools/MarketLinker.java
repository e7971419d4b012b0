package com.JalnoVo.Android.Tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * MarketLinker
 * <p/>
 * Call the Google market app to view a given package.
 */

public class MarketLinker
	{
	private String query; // the docid or search query.
	private Context context;

	public MarketLinker(Context ctx)
		{
		this.context = ctx;
		}

	public void setQuery(String q) { query = q; }

	public Context getContext() { return context; }

	/**
	 * Show the market page of this app itself.
	 *
	 * @return true if able to launch the market app
	 */
	public boolean rateApp()
		{
		usePackageName();
		return launchStore();
		}

	public MarketLinker usePackageName()
		{
		selectPackage(getContext().getPackageName());
		return this;
		}

	/**
	 * Start an activity to view the given market package. It does not
	 * start a download, but rather it shows the market site for the app.
	 *
	 * @return true on success
	 */
	public boolean launchStore()
		{
		String schemeUrl = "market://"+query;
		Intent call = new Intent(Intent.ACTION_VIEW);
		Context ctx = getContext();
		Activity act = ctx instanceof Activity ? (Activity) ctx : null;
		if (act==null)
			call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// try the market application
		try
			{
			// The same intent is reused for the browser fallback, so only its data URI changes
			// between the two attempts.
			call.setData(Uri.parse(schemeUrl));
			// From an Activity the store is started with request code 13312; any other context
			// starts it without a result.
			if (act!=null)
				act.startActivityForResult(call, 13312);
			else
				ctx.startActivity(call);
			return true;
			}
		catch (Exception x)
			{
			Log.e("marketLink", "callApp", x);
			}
		// try browser
		try
			{
			// Reached only if launching the market URI threw, typically when no app handles the
			// market scheme.
			call.setData(Uri.parse("http://play.google.com/store/apps/"+query));
			if (act!=null)
				act.startActivityForResult(call, 13312);
			else
				ctx.startActivity(call);
			return true;
			}
		catch (Exception x)
			{
			Log.e("marketLink", "callWeb", x);
			}
		// Both attempts failed; each failure has already been logged.
		return false;
		}

	/** Specify that subsequent calls to launchStore will query the
	 * given package.
	 */
	public MarketLinker selectPackage(String packageId)
		{
		// Replaces any query set earlier, e.g. "com.example" gives "details?id=com.example".
		query = "details?id="+packageId;
		return this;
		}

	}
