/*
 * Shows an estimated password strength on a disabled ValueSelector bar scaled 0 to 100.
 * onCreateView creates both the bar and the StrengthEstimator, so showStrength works only after
 * the view has been created.
 */
package com.JalnoVo.Parole.Android.Unlock;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.JalnoVo.Android.Widget.ValueSelector;
import com.JalnoVo.Video.R;

import java.util.Locale;

public class PasswordStrengthControl extends Fragment {

	private ValueSelector strengthBar;
	private StrengthEstimator strengthEstimator;

	public void showStrength(String text) {
		float value = strengthEstimator.estimate(text);
		strengthBar.setValue(value);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.password_strength_control, container, false);
		strengthBar = (ValueSelector)view.findViewById(R.id.pwg_strength);
		strengthEstimator = new StrengthEstimator(Locale.getDefault());

		// The bar starts empty and is disabled, so the user cannot change it; only showStrength
		// sets its value.
		strengthBar.setValue(0);
		strengthBar.setMaxValue(100);
		strengthBar.setEnabled(false);
		
		return view;
	}
}
