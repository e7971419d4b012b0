package com.JalnoVo.Parole.Android.Preferences;

import android.content.Context;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.JalnoVo.Android.Widget.ValueSelector;
import com.JalnoVo.Video.R;

/**
 * Video app version: configure a new KnotenZeile's default size
 */
public class ZeileSize extends DialogPreference {
	/** 10 dp offset in pixel, smallest selectable line height */
	private float baseOffset;

	/** height of sample line holder and max size in pixel */
	private float maxLineHeight;

	/** default line height in pixel */
	private float defaultLineHeight;

	/** size selection */
	private ValueSelector sizeSelector;

	/** sample line */
	private KnotenZeilePreferences lineView;

	public ZeileSize(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.pref_zeile_size);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		baseOffset = 10.0f * metrics.density;
		maxLineHeight = 90.0f * metrics.density;
		defaultLineHeight = 40.0f * metrics.density;
	}

	/** set summary after view is attached to hierarchy */
	@Override
	protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
		super.onAttachedToHierarchy(preferenceManager);
		setSummary(buildSummary());
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		sizeSelector = (ValueSelector) view.findViewById(R.id.pref_lineSize);
		lineView = (KnotenZeilePreferences) view.findViewById(R.id.pref_line);
		// Sample Line needs vertical space
		ViewGroup holder = (ViewGroup) view.findViewById(R.id.pref_line_holder);
		LayoutParams holderParams = holder.getLayoutParams();
		// The holder is fixed at the maximum height so the sample line can grow without resizing
		// the dialog.
		holderParams.height = (int) maxLineHeight;
		// set stored settings
		applyStoredHeight();
		view.requestLayout();
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// A cancelled dialog, or one whose view was never bound, keeps the stored height
		// unchanged.
		if (!positiveResult || sizeSelector == null)
			return;
		// store settings
		float value = sizeSelector.getValue();
		// The selector value excludes the 10 dp base offset, so it is added back before storing;
		// e.g. at density 2 a selector value 60 stores 80 px.
		int height = Math.round(value + baseOffset);
		persistInt(height);
		setSummary(buildSummary());
	}

	// --------------------------------------------------------------------
	// internal
	// --------------------------------------------------------------------
	/** set up selector and sample line from the stored height */
	private void applyStoredHeight() {
		if (sizeSelector == null)
			return;
		// Without a stored value the 40 dp default height is used, which shows as 100 %.
		int h = getPersistedInt((int) defaultLineHeight);
		lineView.setLineHeight(h);
		// The selector range runs from 0 to max minus offset, so the stored height stays between
		// 10 dp and 90 dp.
		sizeSelector.setMaxValue(maxLineHeight - baseOffset);
		sizeSelector.setValue(h - baseOffset);
		sizeSelector.setHintProvider(new ValueSelector.HintFormatter() {
			@Override
			public String format(float value) {
				// The hint shows the height as a percentage of the 40 dp default; e.g. 60 dp gives
				// 150 %.
				int val = Math.round(Math.round(value + baseOffset) * 100.0f
						/ defaultLineHeight);
				return val + " %";
			}
		});
		sizeSelector
				.setOnValueSelectorChangeListener(new ValueSelector.ValueListener() {
					@Override
					public void onValueChanged(ValueSelector selector,
							float value, boolean last, boolean done) {
						// Each change resizes the sample line live, using the same offset as the
						// stored value.
						value += baseOffset;
						int h = Math.round(value);
						lineView.setLineHeight(h);
					}
				});
	}

	/** calculate summary */
	private String buildSummary() {
		int value = getPersistedInt((int) defaultLineHeight);
		value = Math.round(value * 100.0f / defaultLineHeight);
		return value + " %";
	}
}
