package com.dalvavel.adsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network to ask for ads with.
 */
public class CheckNetwork {

	public boolean isAvaiable(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// A network that is still connecting counts as available. No active network answers false.
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}
}
