package com.JalnoVo.Parole.Android.File;

import android.view.View;

import com.JalnoVo.Android.Widget.LineButton;
import com.JalnoVo.Parole.Android.ParoleActivity;

import java.util.ArrayList;

/**
 * Super class for Activities
 * that use a consistent list
 * of line buttons.<br/>
 * Maintains the list of buttons
 * for listening events.
 */

public class ActivityLineButtonList extends ParoleActivity {

	/**
	 * Line Button management helper per button
	 */
	protected class LineButtonEntry {
		protected LineButton button;

		public LineButtonEntry(int id) {
			// A missing fragment leaves the entry unregistered, so refresh never reaches a null
			// button.
			button = (LineButton) getFragmentManager().findFragmentById(id);
			if (button == null)
				return;
			button.setClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onClicked();
				}
			});
			// Registers only fully wired entries, which updateLineButtons then refreshes on every
			// resume.
			lineButtons.add(this);
		}

		public void refresh() {
			// Visibility and enabled state are applied to the root view, so the whole line is
			// hidden or greyed, not just the button.
			View v = button.getRootView();
			if (!isVisibleState()) {
				v.setVisibility(View.GONE);
				return;
			}
			v.setVisibility(View.VISIBLE);
			v.setEnabled(isEnabledState());
		}

		protected void onClicked() {
		}

		protected boolean isEnabledState() {
			return true;
		}

		protected boolean isVisibleState() {
			return true;
		}
	}

	/**
	 * List of buttons for postprocessing
	 */
	protected ArrayList<LineButtonEntry> lineButtons = new ArrayList<>();

	/**
	 * Set visible state for buttons
	 */
	protected void updateLineButtons() {
		for (LineButtonEntry i : lineButtons) {
			i.refresh();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after super.onResume so subclass state checks see the resumed activity.
		updateLineButtons();
	}

}
