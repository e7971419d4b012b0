package com.JalnoVo.Parole.Android;

import android.content.res.TypedArray;
import android.util.TypedValue;

import java.util.HashMap;

/**
 * The style values that installed plugins hand to the app, by the plugin's namespace: one
 * TypedValue per index of the plugin's style array.
 */
public final class PluginAttributes {

	private static final HashMap<String, TypedValue[]> styles = new HashMap<>();

	/** Keeps the values of attributes for namespace; without replace, a kept style stays. */
	public static synchronized void apply(String namespace, TypedArray attributes, boolean replace) {
		if (namespace == null || attributes == null)
			return;
		if (!replace && styles.containsKey(namespace))
			return;
		TypedValue[] values = new TypedValue[attributes.length()];
		for (int i = 0; i < values.length; i++) {
			TypedValue value = new TypedValue();
			values[i] = attributes.getValue(i, value) ? value : null;
		}
		styles.put(namespace, values);
	}

	private PluginAttributes() {
	}
}
