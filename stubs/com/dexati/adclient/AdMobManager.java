// Stand-in for the interstitial ad service: no ad is ever ready, so nothing is shown.
package com.dexati.adclient;

import android.content.Context;

public class AdMobManager {

	public static boolean isReady(Context context) {
		return false;
	}

	public static void show() {
	}
}
