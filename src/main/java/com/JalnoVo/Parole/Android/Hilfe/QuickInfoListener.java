/*
 * Declares callbacks for quick info visibility, activation and resume.
 */
package com.JalnoVo.Parole.Android.Hilfe;

public interface QuickInfoListener {

	void onVisibilityChanged(boolean isVisible);

	void onActiveChanged(boolean active);

	void onResume();

}
