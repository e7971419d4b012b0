package com.JalnoVo.Parole.Android.File;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.JalnoVo.Android.Tools.AppPermissions;
import com.JalnoVo.Android.Widget.MarketLink;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParolePluginManager;
import com.JalnoVo.Parole.Styleables;
import com.JalnoVo.Video.R;
import util.core.StringUtils;

/**
 * User interface for showing the option to install a plugin (if not present).
 * When the plugin is present, this fragment is hidden and the anchor view
 * is shown instead.
 */
public class InstallTrustPlugin extends Fragment {

	private MarketLink trustLink;
	// view ID which is shown when the plugin is present.
	private int anchorViewId;
	private View noMarketView;
	private TextView infoText;

	/** Plugin that this fragment aims to manage (can be absent or visible) */
	private String pluginPackage;
	/** Text to be displayed in the info area. */
	private CharSequence infoMessage;

	private boolean isPluginInstalled() {
		// With no package attribute, presence is taken from the plugin manager's feature flag.
		// Otherwise it depends on a permission check against that package.
		if (StringUtils.isEmpty(pluginPackage)) {
			ParolePluginManager strongRef = getParoleInstance();

			return strongRef != null && strongRef.hasExportPlugin();

		} else {
			AppPermissions.setContext(getActivity());
			return AppPermissions.checkPermission(pluginPackage);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.install_trust_plugin, container, false);
		trustLink = (MarketLink) view.findViewById(R.id.itp_pluginTrust);
		noMarketView = view.findViewById(R.id.itp_no_market);
		infoText = (TextView) view.findViewById(R.id.itp_info);

		trustLink.setPackage("com.JalnoVo.Parole.Plugin.Trust");
		trustLink.setResultListener(new MarketLink.ResultListener() {
			@Override
			public void onIconUnavailable() {}

			@Override
			public void onLaunch() {}

			@Override
			public void onLaunchFailed() {
				trustLink.setVisibility(View.GONE);
				noMarketView.setVisibility(View.VISIBLE);
			}
		});

		if (infoMessage != null) {
			infoText.setText(infoMessage);
		}
		return view;
	}

	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
		// Attribute indexes follow Styleables.InstallTrustPlugin: 0 is the anchor id, 1 the info
		// text, 2 the plugin package.
		TypedArray a = activity.obtainStyledAttributes(attrs, Styleables.InstallTrustPlugin);

		infoMessage = a.getText(1);
		pluginPackage = a.getString(2);
		// 0 means no anchor is set; refreshVisibility then finds no view and leaves visibility
		// unchanged.
		anchorViewId = a.getResourceId(0, 0);

		a.recycle();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (ParoleActivity.appState == null) {
			return;
		}

		// The result is discarded; the call is kept only for any effect it has on the shared state
		// before the refresh.
		ParoleActivity.appState.isExportPluginActive();
		refreshVisibility();
	}

	/** Get the shared plugin manager, or a new one for the current activity. */
	private ParolePluginManager getParoleInstance() {
		if (ParoleActivity.appState != null) {
			return ParoleActivity.appState;
		}

		Activity owner = getActivity();
		if (owner == null) {
			return null;
		}

		// The fallback manager is created per call and is not cached.
		return new ParolePluginManager(owner);
	}

	public void refreshVisibility() {
		if (getActivity() == null) {
			return;
		}
		// The anchor is looked up in the activity, not in this fragment's view, because it is a
		// sibling view.
		View anchor = getActivity().findViewById(anchorViewId);
		if (anchor == null) {
			return;
		}

		boolean present = isPluginInstalled();
		anchor.setVisibility(present ? View.VISIBLE : View.GONE);

		// The fragment and the anchor are always shown in opposite states.
		getView().setVisibility(present ? View.GONE : View.VISIBLE);
	}

}
