/*
 * Keeps the CPU and Wi-Fi awake while work is counted: the first acquire takes a partial wake lock
 * and a Wi-Fi lock, and the release that ends the count drops them. Locks are taken only when the
 * plugin feature is on or the wake-lock permission was found at construction. All instances share
 * one static holder of the system locks and synchronize on it.
 */
package com.JalnoVo.Parole.Android.Trust;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import com.JalnoVo.Android.Tools.AppPermissions;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.ParolePluginManager;

public class TrustWakeLock
{
    private static LockHandles LOCK_HOLDER = new LockHandles();        // don't lose this holder
	private int refCount;
	private boolean held;
	private Context context;
	private boolean trustEnabled;
	
	public TrustWakeLock(Context context)
	{
		super();
		this.context = context;
		AppPermissions.setContext(this.context);
		this.trustEnabled = AppPermissions.hasWakeLockPermission();
	}
		
	private boolean isServiceEnabled()
	{
		ParolePluginManager pm = BaumHandler.instance.networkStatus;
		if(pm == null) return false;
		return pm.isFeatureN();
	}
	
	public void acquire()
	{
		synchronized(LOCK_HOLDER)
			{
			// A repeat acquire adds to the count only while held is set, and it does not take the
			// system locks again.
			if(refCount >= 1)
				{
				if(held) refCount++;
				return;
				}
			refCount++;
			held = true;
			updateLocks(true);
			}
	}
	
	public boolean isTrustEnabled() { return trustEnabled; }
	
	public void release()
	{
		synchronized(LOCK_HOLDER)
			{
			if(refCount < 1) return;
			// Only the release that brings the count to zero drops the system locks, and a release
			// at zero does nothing.
			if(--refCount > 0) return;	// will continue to HOLD the locks and return
			held = false;
			updateLocks(false);
			}
	}

	@Override
	protected void finalize() throws Throwable
		{
		if(refCount > 0) updateLocks(false);
		super.finalize();
		}
	
	private void updateLocks(boolean doLock)
	{
		// Feature and permission are checked on each call, so the lock change is skipped while
		// refCount and held still change.
		if(!isServiceEnabled() && !trustEnabled) return;	// no need to hold locks - since trust is not needed
		
		synchronized(LOCK_HOLDER)
			{
			if(doLock)
				LOCK_HOLDER.acquireLocks(context);
			else
				LOCK_HOLDER.releaseLocks();
			}
	}

	private static class LockHandles
	{
	    private PowerManager.WakeLock wakeLock;
	    private WifiManager.WifiLock wifiLock;
	
		public LockHandles() {}
	
		public void releaseLocks()
			{
			if(wakeLock != null)
				if(wakeLock.isHeld())
					wakeLock.release();
					
			if(wifiLock != null)
				if(wifiLock.isHeld())
					wifiLock.release();
			}
		
		public void acquireLocks(Context context)
			{
			SecurityException excp = null;
			if(wakeLock == null) 
			{
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ParoleTrust");
				wakeLock.setReferenceCounted(true);
			}
			
			try {
			wakeLock.acquire();
				}
			catch(SecurityException e) { excp = e; Log.e("WakeLock", "acquire", excp); }
			
			if(wifiLock == null)
				{
				WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "ParoleTrust");
				wifiLock.setReferenceCounted(true);
				}
			try {
			wifiLock.acquire();
				}
			catch(SecurityException e) { excp = e; Log.e("WakeLock", "acquire", excp); }
			
			// Both locks are tried before a SecurityException is rethrown, so a wake-lock failure
			// still lets the Wi-Fi lock be taken. The exception leaves acquire after the count was
			// already raised.
			if(excp != null) throw excp;
			}
	}
}
