/*
 * Ad manager variant whose constructor, through super(), registers itself as the shared AdManager.
 * It then sets AppConfig.continueSave, creates a VideoSafeSetup and installs a MessagingBridge as
 * BaumHandler's command router. It asks for a rating based on the entries in the video list, and
 * its info bar is an AdBannerController backed by AdPurchaseAction.
 */
package com.JalnoVo.Parole.Android.ads;

import android.app.Application;

import app.ads.AdBannerController;
import app.data.OperationList;
import util.core.AppLog;

import com.JalnoVo.Android.Tools.MessagingBridge;
import com.JalnoVo.Android.Widget.InfoBar;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.Safe.VideoList;
import com.JalnoVo.Parole.Android.Safe.VideoSafeSetup;
import com.JalnoVo.Parole.files.share.AppConfig;

import java.util.Iterator;

public class PremiumAdManager extends AdManager {

	public PremiumAdManager(Application context) {
		super();
		AppConfig.continueSave = "VideoSafe";
		new VideoSafeSetup();
		BaumHandler.setCommandRouter(new MessagingBridge());
	}



	@Override
	public boolean shouldAskRating() {
		OperationList list = VideoList.getInstance();
		if (list == null) return false;
		try {
			// Returns true as soon as two present items have been seen and at least one present
			// item had a non-negative position. For example, [present at -1, present at 3] gives
			// true at the second item. Null and absent items are skipped, and any exception is
			// logged and yields false.
			int count = 0;
			int found = 0;
			Iterator iterator = list.iterator();
			while (iterator.hasNext()) {
				VideoList.VideoItem hit = (VideoList.VideoItem) iterator.next();
				if (hit == null || !hit.isPresent()) continue;
				++count;
				if (hit.getPosition() >= 0) ++found;
				if (count >= 2 && found > 0) return true;
			}
		} catch (Exception e) {
			AppLog.warnWithListener("Rate", e);
		}
		return false;
	}

	@Override
	public InfoBar.OnSlotsChangedListener createInfoBar(ParoleActivity context) {
		return new AdBannerController(context, new AdPurchaseAction(context));
	}

}
