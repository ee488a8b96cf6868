package com.meldavex.kid;

import static org.junit.Assert.assertTrue;

import com.growthpush.GrowthPush;

import org.junit.Test;

/**
 * The start: MainActivity launched with the billing stand-in bound, until the engine has its
 * device token. Run alone with -Drobolectric.logging=stdout, it prints the Android log.
 */
public class LaunchTest extends KidTestBase {
	@Test
	public void launchSetsUpTheEngine() throws Exception {
		MainActivity activity = launch();
		String token = GrowthPush.getInstance().registerGCM(app);
		for (int i = 0; i < 100 && !engine().contains("nativeSetDeviceToken(" + token + ")"); ++i) {
			Thread.sleep(50);
		}
		assertEngineReceived("nativeSetup(1, 0, 0)");
		String files = activity.getFilesDir().getPath();
		assertEngineReceived("nativeSetFilesDirectory(" + files + ", " + activity.getCacheDir().getPath() + ")");
		assertEngineReceived("nativeSetLocaleCodes(US, USD)");
		assertEngineReceived("nativeSetDeviceToken(" + token + ")");
		assertTrue(GrowthPush.getInstance().events.contains("Launch"));
	}
}
