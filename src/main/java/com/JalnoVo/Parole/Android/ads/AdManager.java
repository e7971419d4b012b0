/*
 * Holds the app-wide ad manager and the info bar action that leads to the shop or the market page.
 * getInstance returns whichever manager was constructed last, because the constructor stores
 * itself as the instance. That lets a subclass such as PremiumAdManager replace the base one
 * simply by being constructed. The base manager's hooks all return null or false or do nothing,
 * and subclasses override the ones they need. AdPurchaseAction loads its purchase id lazily in
 * isDone, and reset then decides between the shop activity and the market page.
 */
package com.JalnoVo.Parole.Android.ads;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;

import util.func.Computation;
import util.core.StringUtils;

import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Android.Widget.InfoBar;
import com.JalnoVo.Android.Widget.MarketLink;
import com.JalnoVo.Parole.Android.ActivityShop;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParolePluginManager;
import com.JalnoVo.Parole.Android.Setup.SetupConfig;
import com.JalnoVo.Video.R;

public class AdManager {
	/**
	 * Written by the constructor rather than only by getInstance, so the most recently constructed
	 * manager of any subclass is the one handed out.
	 */
	protected static AdManager instance;

	public static AdManager getInstance() {
		// A plain base manager is created here only when no manager, base or subclass, has been
		// constructed yet.
		if (instance == null) instance = new AdManager();



		return instance;
	}

	protected AdManager() {
		new Computation<String>() {
			@Override
			public String compute() {
				ParolePluginManager status = BaumHandler.instance.networkStatus;
				return status == null ? null : status.ownVersionCode();
			}
		};
		// Registering here is what makes a directly constructed subclass, such as
		// PremiumAdManager, the shared instance.
		instance = this;
		new DefaultAdStub();
	}

	/**
	 * The base hooks below return null or false or do nothing, so with this class alone no ads,
	 * info bar or rating prompt appear.
	 */
	public String lookupString(String id, String defaultValue) {
		return null;
	}

	public void addMenuItems(DialogActivity context, Menu menu) {
	}

	public void onStateChanged(DialogManager manager) {
	}

	public InfoBar.OnSlotsChangedListener createInfoBar(ParoleActivity context) {
		return null;
	}

	public boolean isAdFree() {
		return false;
	}

	public boolean shouldShowAd(Activity context) {
		return false;
	}

	public boolean shouldAskRating() {
		return false;
	}

	/**
	 * A replacement token for a mail identity, made from a phrase and a token text; the base
	 * manager makes none (null), like its strings and ads above.
	 */
	public String makeToken(String phrase, String token) {
		return null;
	}



	/**
	 * Info bar callback that opens the shop or the market page.
	 */
	protected class AdPurchaseAction implements InfoBar.InfoBarCallback {
		/**
		 * Read at most once from resources by isDone; skuChecked records that the read has
		 * happened.
		 */
		private String sku;
		private boolean skuChecked = false;
		private final Context context;
		/**
		 * Filled only when the resource id is empty, from the network status version code, and may
		 * stay null.
		 */
		private String fallbackSku;

		public AdPurchaseAction(Context context) {
			super();
			this.context = context;
		}

		/**
		 * Without a fallback package there is nothing to open, so this returns false; otherwise
		 * the result of launchMarket is returned.
		 */
		private boolean openMarket() {
			if (StringUtils.isEmpty(fallbackSku)) return false;
			MarketLink link = new MarketLink(context);
			link.setPackage(fallbackSku);
			return link.launchMarket();
		}

		/**
		 * When keepData is set the shop is never opened, and reset goes on to its other cases.
		 */
		private boolean openShop() {
            if (SetupConfig.instance.keepData) return false;
            ParoleActivity.startCall(context, ActivityShop.class, null);
            return true;
		}

		private boolean hasSku() {
            return !StringUtils.isEmpty(sku);
		}

		/**
		 * Flow: if isDone is false nothing happens. With keepData off, isDone is true and the shop
		 * opens. With keepData on and a resource id present, nothing opens. Only with keepData on,
		 * an empty id and a fallback package does the market page open.
		 */
		@Override
		public void reset() {
            if (!isDone()) return;
			if (openShop()) return;
			if (hasSku()) return;
            openMarket();
		}

		@Override
		public boolean isBusy() {
			return ParoleActivity.isPremiumOrTrial();
		}

		@Override
		public boolean isDone() {
            // With keepData off, the id is never loaded and the action always counts as done.
            if (!SetupConfig.instance.keepData) return true;
			if (!skuChecked) {
				skuChecked = true;
				sku = context.getResources().getString(R.string.adMob_noAdSku);
				// The fallback is consulted only when the resource string is empty, and a null
				// network status leaves it null.
				if (StringUtils.isEmpty(sku)) {
					ParolePluginManager status = BaumHandler.instance.networkStatus;
					fallbackSku = status == null ? null : status.ownVersionCode();
				}
			}
			// The action is done when either id is non-empty; if both are empty, reset does
			// nothing.
			return (!StringUtils.isEmpty(sku) || !StringUtils.isEmpty(fallbackSku));
		}
	}
}
