// Stand-in for the AdMob mediation adapter, which is not available here: its class only names
// the network whose extras an ad request carries.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
