package com.meldavex.kid;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.android.vending.billing.StoreBillingService;
import com.google.android.gms.games.PlayGames;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts MainActivity as the program does: the store's billing stand-in registered for
 * bindService, the permissions that Android grants at install granted, then created, started and
 * resumed. Loaders run their work on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KidTestBase {
	protected Application app;
	protected StoreBillingService store;
	protected ActivityController<MainActivity> controller;

	@Before
	public void setUpStore() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		store = new StoreBillingService(app);
		shadowOf(app).setComponentNameAndServiceForBindService(
			new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		PlayGames.reset();
	}

	/** Adjust is one per process; each test's launch starts it again on that test's files. */
	@After
	public void stopAdjust() {
		Adjust.getDefaultInstance().teardown(false);
	}

	protected MainActivity launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller.get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The lines the engine stand-in logged. */
	protected static List<String> engine() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("libkid")) {
			lines.add(item.msg);
		}
		return lines;
	}

	protected static void assertEngineReceived(String line) {
		assertTrue(line + " not in " + engine(), engine().contains(line));
	}

	/** Waits, with a bound, for Adjust's own thread to put the event token into its package queue. */
	protected void assertAdjustQueued(String eventToken) throws Exception {
		File queue = new File(app.getFilesDir(), "AdjustIoPackageQueue");
		for (int i = 0; i < 100; i++) {
			if (queue.exists() && new String(Files.readAllBytes(queue.toPath()), StandardCharsets.ISO_8859_1).contains(eventToken)) {
				return;
			}
			Thread.sleep(100);
		}
		fail(eventToken + " not in Adjust's package queue");
	}
}
