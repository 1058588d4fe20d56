package com.gau.go.launcherex.theme.classic;

import android.content.Context;

/** Stand-in for the theme's billing check: there is no store here, so every user is unpaid. */
public class ThemeOperations {
	private static boolean sPremiumUser;

	public static boolean isPremiumUser(Context context) {
		return sPremiumUser;
	}

	/** Only a test's own call may make a user premium. */
	public static void setPremiumUserForTest(boolean premiumUser) {
		sPremiumUser = premiumUser;
	}
}
