/*
 * Returns a boolean check result for a context and an error string.
 */
package app.dto;

import android.content.Context;

public interface Validator {
	boolean check(Context context, String error);

}
