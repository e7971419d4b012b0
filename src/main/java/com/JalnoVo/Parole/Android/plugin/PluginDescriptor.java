package com.JalnoVo.Parole.Android.plugin;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import util.core.StringUtils;

public class PluginDescriptor {

	/**
	 * @param cont    null prevents loading of icon and name.
	 * @param typedID 0: packageName etc. are set to null
	 */
	public PluginDescriptor(Context cont, int typedID) {
		Drawable icon = null;
		String app = null;
		String name = null;
		int iconID = 0;
		int nameID = 0;

		if (cont != null && typedID != 0) {
			TypedArray af = null;
			try {
				af = cont.getResources().obtainTypedArray(typedID);
				// Runs at most once; the loop exists so break can leave the block early.
				for (;;) {
					String pkg = af.getString(1);
					if (StringUtils.isEmpty(pkg))
						break;

					name = af.getString(0);
					icon = af.getDrawable(2);
					// the package only counts once name and icon could be read
					app = pkg;
					// Reads the icon's resource id only when the drawable itself resolved.
					iconID = icon != null ? af.peekValue(2).resourceId : 0;
					// Index 3 is optional, so shorter arrays get label id 0.
					nameID = af.length() > 3 ? af.peekValue(3).resourceId : 0;
					break;
				}
			}
			catch (Exception e) {}
			finally {
				// The TypedArray must be recycled even after an exception.
				if (af != null) af.recycle();
			}
		}

		this.packageName = app;
		this.icon = icon;
		this.title = name;
		this.labelResId = nameID;
		this.iconResId = iconID;
	}


	public final String packageName;


	public final Drawable icon;


	public final int iconResId;


	public final String title;


	public final int labelResId;
}
