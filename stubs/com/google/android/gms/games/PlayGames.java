// Stand-in for Google Play Games sign-in and achievements (play-services-games is not served here):
// static, in-memory accounts, one signed-in account and the achievements unlocked per account.
package com.google.android.gms.games;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PlayGames {
	private static final List<String> accounts = new ArrayList<String>();
	private static final Map<String, Set<String>> achievements = new HashMap<String, Set<String>>();
	private static String signedIn;

	private PlayGames() {
	}

	public static synchronized void addAccount(String name) {
		accounts.add(name);
	}

	/** Signs in the first added account; null (signed out) when none was added. */
	public static synchronized String signIn() {
		signedIn = accounts.isEmpty() ? null : accounts.get(0);
		return signedIn;
	}

	public static synchronized void signOut() {
		signedIn = null;
	}

	public static synchronized String getSignedInAccount() {
		return signedIn;
	}

	public static synchronized void unlockAchievement(String id) {
		if (signedIn == null) {
			return;
		}
		Set<String> set = achievements.get(signedIn);
		if (set == null) {
			set = new LinkedHashSet<String>();
			achievements.put(signedIn, set);
		}
		set.add(id);
	}

	public static synchronized Set<String> getUnlockedAchievements(String account) {
		Set<String> set = achievements.get(account);
		return set == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(set);
	}

	public static Intent getAchievementsIntent() {
		return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
	}

	public static synchronized void reset() {
		accounts.clear();
		achievements.clear();
		signedIn = null;
	}
}
