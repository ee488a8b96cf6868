package com.meldavex.jet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * An activity signed in to Google Play Games through its GameHelper, which it creates in onCreate
 * with itself as the listener and keeps informed of onStart, onStop and onActivityResult.
 */
public abstract class BaseGameActivity extends Activity implements GameHelper.GameHelperListener {
	private GameHelper gameHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gameHelper = new GameHelper(this, this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		gameHelper.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		gameHelper.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		gameHelper.onActivityResult(requestCode, resultCode, data);
	}

	public GameHelper getGameHelper() {
		return gameHelper;
	}

	public boolean isConnecting() {
		return gameHelper.isConnecting();
	}

	public boolean isSignedIn() {
		return gameHelper.isSignedIn();
	}

	public void signIn() {
		gameHelper.connect();
	}

	public void signOut() {
		gameHelper.signOut();
	}

	public void unlockAchievement(String id) {
		gameHelper.unlockAchievement(id);
	}

	public void openAchievementUI() {
		gameHelper.showAchievements();
	}
}
