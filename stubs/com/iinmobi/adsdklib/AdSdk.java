// Stand-in for the floating ad SDK: it starts and dismisses nothing.
package com.iinmobi.adsdklib;

import android.app.Activity;

public class AdSdk {

	public static void initSdk(Activity activity) {
	}

	public static void dismissFloat(Activity activity) {
	}
}
