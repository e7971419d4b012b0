package com.JalnoVo.Parole.Android.Classic;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.JalnoVo.Parole.AttributedItem;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Video.R;

/**
 * Shows the properties of a Knoten and, for attributed items, their field definitions.
 * A thin wrapper around {@link com.JalnoVo.Video.R.layout#knotenpropertyview}.
 */
public class KnotenPropertyView extends Fragment {
	private ScrollView scrollView;
	private View rootView;
	private KnotenPropertyControl knotenProperties;
	private FeldDefinitionControl feldDefinition;

	private void findControls() {
		// The controls may belong to the parent's manager or to the child manager; the parent is
		// tried first and the child fills in what is still missing.
		FragmentManager fm = getFragmentManager();

		knotenProperties = (KnotenPropertyControl) fm.findFragmentById(R.id.kpv_knotenProps);
		feldDefinition = (FeldDefinitionControl) fm.findFragmentById(R.id.kpv_feldDefinition);
		if (knotenProperties != null && feldDefinition != null) {
			return;
		}
		fm = getChildFragmentManager();
		if (knotenProperties == null) {
			knotenProperties = (KnotenPropertyControl) fm.findFragmentById(R.id.kpv_knotenProps);
		}
		if (feldDefinition == null) {
			feldDefinition = (FeldDefinitionControl) fm.findFragmentById(R.id.kpv_feldDefinition);
		}
	}

	/**
	 * Only the property control is required; feldDefinition is looked up as well but may still
	 * be null here.
	 */
	private boolean ensureControls() {
		if (knotenProperties != null && feldDefinition != null) {
			return true;
		}
		FragmentManager fm = getChildFragmentManager();
		if (fm == null) {
			return knotenProperties != null;
		}
		if (knotenProperties == null) {
			knotenProperties = (KnotenPropertyControl) fm.findFragmentById(R.id.kpv_knotenProps);
		}
		if (feldDefinition == null) {
			feldDefinition = (FeldDefinitionControl) fm.findFragmentById(R.id.kpv_feldDefinition);
		}

		return knotenProperties != null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.knotenpropertyview, container, false);
		findControls();

		// the scroll view takes focus itself when touched
		scrollView = (ScrollView) rootView.findViewById(R.id.kpv_scrolling);
		// The scroll view takes focus before its children, so a touch on empty space moves focus
		// away from an open editor.
		scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		scrollView.setFocusable(true);
		scrollView.setFocusableInTouchMode(true);
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				v.requestFocusFromTouch();
				// Returning false lets the scroll view still handle the touch for scrolling.
				return false;
			}
		});

		return rootView;
	}

	public void setEditable(boolean editable) {
		if (!ensureControls()) {
			return; // controls not available
		}
		knotenProperties.setActive(editable);
	}

	/**
	 * init internal structure for displaying {@link Knoten}, details
	 * 
	 * @param knoten
	 *            may be <code>null</code> to clear the display.
	 */
	public void bindKnoten(Knoten knoten) {
		if (!ensureControls()) {
			return; // controls not available
		}
		knotenProperties.setKnoten(knoten);
		if (feldDefinition == null) {
			return; // definition control not available
		}
		// A Knoten without field definitions and null hide the panel before clearing the
		// definition; otherwise its newest definition is shown.
		if (knoten != null && knoten.isField()) {
			feldDefinition.setDefinition(knoten.getDefinitions().get(knoten.getDefinitions().size() - 1));
			feldDefinition.setPanelVisible(true);
		} else {
			feldDefinition.setPanelVisible(false);
			feldDefinition.setDefinition(null);
		}
	}
}
