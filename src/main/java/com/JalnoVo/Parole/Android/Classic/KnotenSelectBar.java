/*
 * Fragment for a bar holding a back button and a text view. onCreateView inflates the layout and
 * attaches an empty click handler to the back button. setBarVisible shows or hides the fragment's
 * view and sets its RelativePanel child scale to match.
 */
package com.JalnoVo.Parole.Android.Classic;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.JalnoVo.Android.Widget.RelativePanel;
import com.JalnoVo.Video.R;

/**
 * Bar with a back button and a text. The back button currently does nothing.
 */
public class KnotenSelectBar extends Fragment {
	private View rootView;
	private View backButton;

	/**
	 * Returns before a view exists. Otherwise it sets visibility and scale together: VISIBLE with
	 * scale 1, or GONE with scale 0.
	 */
	public void setBarVisible(boolean visible, boolean animated) {
		View view = getView();
		if (view == null) {
			return;
		}
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
		RelativePanel.setChildScale(view, visible ? 1 : 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.knotenselectbar, container, false);

		backButton = rootView.findViewById(R.id.ksb_back);
		TextView text = (TextView) rootView.findViewById(R.id.ksb_text);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// no function
			}
		});

		return rootView;
	}
}
