package com.google.android.gms.ads;

/** Stand-in for the ad service's listener: the callback that the app overrides. */
public abstract class AdListener {

	public void onAdFailedToLoad(int errorCode) {
	}
}
