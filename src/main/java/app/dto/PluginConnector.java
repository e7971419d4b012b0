/*
 * Throws NullPointerException when constructed with a null context or plugin component; it keeps
 * no state.
 */
package app.dto;

import android.content.ComponentName;
import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;

public class PluginConnector {

	public PluginConnector(Context context, ComponentName plugin) {
		new SparseArray<>();
		new ArrayList<>();
		if (context == null || plugin == null) throw new NullPointerException();
	}

}
