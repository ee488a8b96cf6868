/*
 * Runs Play Games sign-in for one activity. connect() marks the helper as connecting and posts
 * signInAttempt to the main looper. When that runs, it clears the flag, calls PlayGames.signIn()
 * and tells the listener the outcome. onStart() starts such an attempt only while connectOnStart
 * holds and fewer than maxAutoSignInAttempts have been made; onStop() drops any attempt still
 * queued. The achievements screen opens for a result under REQUEST_ACHIEVEMENTS, and
 * onActivityResult matches that code to report the screen closed.
 */
package com.meldavex.jet;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.PlayGames;

/**
 * Signs in to Google Play Games for an activity. An attempt runs on the main thread after the
 * current message, so isConnecting() is true until its listener has been told the outcome.
 */
public class GameHelper {
	private static final int REQUEST_ACHIEVEMENTS = 5001;

	public interface GameHelperListener {
		void onSignInFailed();
		void onSignInSucceeded();
		void onAchievementsClosed();
		void onLeaderboardClosed();
	}

	private final Activity activity;
	private final GameHelperListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connectOnStart = true;
	/**
	 * onStart attempts are counted across the helper's life, and nothing here resets the count.
	 * With max 1, only the first onStart signs in; with 0, none does.
	 */
	private int maxAutoSignInAttempts = Integer.MAX_VALUE;
	private int autoSignInAttempts = 0;
	private boolean connecting = false;

	private final Runnable signInAttempt = new Runnable() {
		@Override
		public void run() {
			// The flag is cleared before the listener runs, so isConnecting() is already false
			// inside its callbacks.
			connecting = false;
			if (PlayGames.signIn() != null) {
				listener.onSignInSucceeded();
			} else {
				listener.onSignInFailed();
			}
		}
	};

	public GameHelper(Activity activity, GameHelperListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void setConnectOnStart(boolean connectOnStart) {
		this.connectOnStart = connectOnStart;
	}

	public void setMaxAutoSignInAttempts(int max) {
		maxAutoSignInAttempts = max;
	}

	// Signs in now, whatever the automatic attempts so far.
	public void connect() {
		connecting = true;
		handler.post(signInAttempt);
	}

	public void onStart() {
		if (connectOnStart && autoSignInAttempts < maxAutoSignInAttempts) {
			autoSignInAttempts++;
			connect();
		}
	}

	public void onStop() {
		// This removes every queued copy, so two connect() calls before the queue drains are both
		// cancelled.
		handler.removeCallbacks(signInAttempt);
		connecting = false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ACHIEVEMENTS) {
			listener.onAchievementsClosed();
		}
	}

	public boolean isConnecting() {
		return connecting;
	}

	public boolean isSignedIn() {
		return PlayGames.getSignedInAccount() != null;
	}

	public void signOut() {
		PlayGames.signOut();
	}

	public void unlockAchievement(String id) {
		PlayGames.unlockAchievement(id);
	}

	public void showAchievements() {
		activity.startActivityForResult(PlayGames.getAchievementsIntent(), REQUEST_ACHIEVEMENTS);
	}
}
