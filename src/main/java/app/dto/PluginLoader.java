/*
 * Contract: init with a context, register validators per wanted string, load with callback.
 */
package app.dto;

import android.content.Context;

public interface PluginLoader {
	void init(Context context);
	void register(String wanted, Validator x);
	void load(StringCallback listener);
}
