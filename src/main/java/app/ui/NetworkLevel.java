package app.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The quality of the current network as a level that sync settings compare with their maximum:
 * 0 no connection, 1 Wi-Fi or another unmetered network, 2 mobile data, 3 mobile data while
 * roaming. A higher level is worse.
 */
public final class NetworkLevel {

	private NetworkLevel() {
	}

	@SuppressWarnings("deprecation")
	public static int levelOf(Context context) {
		if (context == null) {
			return 0;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return 1;
		}
		return info.isRoaming() ? 3 : 2;
	}
}
