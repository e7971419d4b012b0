package app.dto;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Plugin, das durch eine Activity beschrieben wird.
 *
 */
public class ActivityPlugin extends PluginInfo {

	private String className;

	/**
	 * Erzeugt die Aktion aus dem Angebot.
	 *
	 * @param label
	 * @param manager
	 * @param ai
	 */
	public ActivityPlugin(String label, PackageManager manager, ActivityInfo ai) {
		// className is set before init so getClassName works during init.
		className = ai.name;
		init(label, manager, ai);
	}

	@Override
	public String getClassName() {return className;}

}
