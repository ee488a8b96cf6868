/*
 * Tests MainActivity's Play Games sign-in and its overlay buttons against the static PlayGames
 * accounts, which KidTestBase resets before each test. Sign-in at start is expected only when
 * READ_PHONE_STATE is granted before launch; otherwise it waits for the permission dialog's
 * result. The engine reaches the same features two ways: through static MainActivity calls that
 * show or hide the overlay, and through MainSurfaceView methods that sign in and out, unlock
 * achievements and open the achievements screen.
 */
package com.meldavex.kid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.google.android.gms.games.PlayGames;
import com.meldavex.jet.MainSurfaceView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class GooglePlayTest extends KidTestBase {
	private static final String ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

	/**
	 * The tests expect automatic sign-in at launch only when this permission is already granted.
	 */
	private MainActivity launchGranted() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		return launch();
	}

	/**
	 * The gray button and the signed-in layout must show in opposite states.
	 */
	private static void assertSignedInButton(MainActivity a, boolean signedIn) {
		assertEquals(signedIn ? View.GONE : View.VISIBLE, a.googlePlayGrayButton.getVisibility());
		assertEquals(signedIn ? View.VISIBLE : View.GONE, a.googlePlayLayout.getVisibility());
	}

	@Test
	public void startSignsInAutomatically() {
		PlayGames.addAccount("ann");
		MainActivity a = launchGranted();
		assertEquals("ann", PlayGames.getSignedInAccount());
		assertSignedInButton(a, true);
	}

	@Test
	public void overlayShownByEngineAndItsButtons() {
		PlayGames.addAccount("ann");
		MainActivity a = launchGranted();
		ShadowActivity sa = shadowOf(a);
		// The engine's enable call shows the control layout, and its disable call below hides it
		// again.
		MainActivity.cppOnGooglePlusSignInEnable();
		idle();
		assertEquals(View.VISIBLE, a.controlLayout.getVisibility());
		// The Play button toggles the menu; the two clicks further down open it and close it
		// again.
		a.googlePlayButton.performClick();
		assertEquals(View.VISIBLE, a.menuTable.getVisibility());
		a.signOutButton.performClick();
		assertNull(PlayGames.getSignedInAccount());
		assertSignedInButton(a, false);
		assertEquals(View.GONE, a.menuTable.getVisibility());
		// When signed out, the gray button opens the game's store page.
		a.googlePlayGrayButton.performClick();
		Intent store = sa.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.meldavex.kid", store.getDataString());
		// The achievements screen opens even when signed out, and its result makes the activity
		// check the sign-in state again.
		a.achievementsButton.performClick();
		Intent ui = sa.getNextStartedActivityForResult().intent;
		assertEquals(ACHIEVEMENTS, ui.getAction());
		PlayGames.signIn(); // the user signs in on the achievements screen
		sa.receiveResult(ui, Activity.RESULT_OK, null);
		assertSignedInButton(a, true);
		a.googlePlayButton.performClick();
		a.googlePlayButton.performClick();
		assertEquals(View.GONE, a.menuTable.getVisibility());
		MainActivity.cppOnGooglePlusSignInDisable();
		idle();
		assertEquals(View.GONE, a.controlLayout.getVisibility());
	}

	@Test
	public void engineCallsOnSurfaceView() {
		MainActivity a = launchGranted();
		MainSurfaceView v = a.surfaceView;
		assertFalse(v.cppGooglePlayIsSignedIn());
		PlayGames.addAccount("ann");
		v.cppGooglePlaySignIn(); // past the automatic maximum of one
		// Connecting reads true until the looper runs the sign-in and false afterward.
		assertTrue(v.cppGooglePlayIsConnecting());
		idle();
		assertFalse(v.cppGooglePlayIsConnecting());
		assertTrue(v.cppGooglePlayIsSignedIn());
		assertSignedInButton(a, true);
		v.cppGooglePlayUnlockAchievement("first");
		idle();
		assertTrue(PlayGames.getUnlockedAchievements("ann").contains("first"));
		v.cppGooglePlayOpenAchievementUI();
		idle();
		assertEquals(ACHIEVEMENTS, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
		v.cppGooglePlaySignOut();
		idle();
		assertFalse(v.cppGooglePlayIsSignedIn());
	}

	@Test
	public void failuresAndTheAutomaticMaximum() {
		MainActivity a = launchGranted();
		assertNull(PlayGames.getSignedInAccount());
		assertSignedInButton(a, false);
		// An unlock made while signed out is expected to be dropped, not held until sign-in.
		a.surfaceView.cppGooglePlayUnlockAchievement("first");
		idle();
		PlayGames.addAccount("ann");
		assertTrue(PlayGames.getUnlockedAchievements("ann").isEmpty());
		// a second start makes no further automatic attempt
		controller.pause().stop().restart().start().resume();
		idle();
		assertNull(PlayGames.getSignedInAccount());
		assertSignedInButton(a, false);
	}

	@Test
	public void permissionFromTheDialogConnectsAtOnce() {
		PlayGames.addAccount("ann");
		// Launched without the permission, so there is no automatic sign-in.
		MainActivity a = launch();
		assertNull(PlayGames.getSignedInAccount());
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Request code 1 with a granted result is expected to sign in at once.
		a.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_PHONE_STATE},
			new int[] {PackageManager.PERMISSION_GRANTED});
		idle();
		assertSignedInButton(a, true);
	}
}
