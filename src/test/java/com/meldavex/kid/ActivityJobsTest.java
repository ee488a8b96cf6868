/*
 * Robolectric tests that drive MainActivity through KidTestBase's launch, controller, idle and
 * engine-record helpers. They cover asset export by texture format, the phone-permission flow that
 * picks which ID pair the engine gets, Play Games sign-in, analytics calls, the keep-screen-on
 * flag, the store intent, secure-device checks and lifecycle forwarding.
 */
package com.meldavex.kid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.games.PlayGames;
import com.growthpush.GrowthPush;
import com.smrtbeat.SmartBeat;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

public class ActivityJobsTest extends KidTestBase {
	/**
	 * TF names the system property that chooses the texture format; P is the phone-state
	 * permission, whose grant decides which ID pair reaches the engine.
	 */
	static final String TF = "kid.textureFormat", P = android.Manifest.permission.READ_PHONE_STATE;

	/**
	 * System properties are JVM-wide, so without this step a format set in one test would carry
	 * into the next.
	 */
	@After
	public void clearFormat() {
		System.clearProperty(TF);
	}

	/**
	 * Trimming keeps a trailing newline in an asset file from failing the comparison.
	 */
	static String read(File dir, String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath())).trim();
	}

	/**
	 * Matches by substring against every entry logged under the tag.
	 */
	static boolean logged(String tag, String msg) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(msg)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the four values MainActivity can read: SIM serial, subscriber id, build serial and
	 * Android id.
	 */
	void setIds(String iccid, String imsi, String serial, String androidId) {
		ShadowTelephonyManager tm = shadowOf(app.getSystemService(TelephonyManager.class));
		tm.setSimSerialNumber(iccid);
		tm.setSubscriberId(imsi);
		ShadowBuild.setSerial(serial);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
	}

	/**
	 * Replays a permission answer for P alone, under request code 1.
	 */
	static void answer(MainActivity a, int result) {
		a.onRequestPermissionsResult(1, new String[] {P}, new int[] {result});
	}

	/**
	 * Checks the latest dialog's title, presses its positive button, then idles so the work the
	 * button posts gets to run.
	 */
	static void ok(String title) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(d).getTitle().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void exportApkAssetsMergesDiscAndVendorTreeOnce() throws Exception {
		System.setProperty(TF, "dxt");
		// With format dxt, the export should take the tegra tree on top of the shared files.
		File f = launch().getFilesDir();
		MainActivity.cppExportApkAssets();
		assertEquals("disc", read(f, "top.txt"));
		assertEquals("common", read(f, "data/common.txt"));
		assertEquals("tegra", read(f, "data/tex.txt"));
		assertEquals("20160205", read(f, "export.txt"));
		// export.txt already exists, so the second export copies nothing and top.txt stays
		// deleted.
		new File(f, "top.txt").delete();
		MainActivity.cppExportApkAssets();
		assertFalse(new File(f, "top.txt").exists());
	}

	@Test
	public void exportPicksVendorByFormatAndNeverOverwrites() throws Exception {
		File f = launch().getFilesDir();
		// Pairs of format and expected tree, read by stepping two at a time: ATC gives adreno, pvr
		// gives powervr, etc gives mali.
		String[] cases = {"ATC", "adreno", "pvr", "powervr", "etc", "mali"};
		for (int i = 0; i < cases.length; i += 2) {
			// Both the marker and tex.txt are removed on each round so the export copies again and
			// writes a fresh tex.txt.
			new File(f, "export.txt").delete();
			new File(f, "data/tex.txt").delete();
			System.setProperty(TF, cases[i]);
			MainActivity.cppExportApkAssets();
			assertEquals(cases[i], cases[i + 1], read(f, "data/tex.txt"));
		}
		new File(f, "export.txt").delete();
		System.setProperty(TF, "dxt");
		// The marker is gone but tex.txt still holds mali, so dxt leaves the file as it is instead
		// of writing tegra.
		MainActivity.cppExportApkAssets();
		assertEquals("mali", read(f, "data/tex.txt"));
		// A copy that fails leaves no marker, so the next export copies again.
		for (String name : new String[] {"export.txt", "data/tex.txt", "data/common.txt", "data"}) {
			new File(f, name).delete();
		}
		// A plain file named data stops the directory from being created, which makes the copy
		// fail.
		new File(f, "data").createNewFile();
		MainActivity.cppExportApkAssets();
		assertFalse(new File(f, "export.txt").exists());
		new File(f, "data").delete();
		MainActivity.cppExportApkAssets();
		assertEquals("tegra", read(f, "data/tex.txt"));
		assertEquals("20160205", read(f, "export.txt"));
	}

	@Test
	public void setupDirectoryCreatesIt() {
		MainActivity a = launch();
		File dir = new File(a.getFilesDir(), "save");
		// cppSystemSetupDirectory is expected to create the directory it is given.
		a.cppSystemSetupDirectory(dir.getPath());
		assertTrue(dir.isDirectory());
	}

	@Test
	public void grantedAtLaunchSendsSimIdAndConnectsOnStart() {
		shadowOf(app).grantPermissions(P);
		// Both SIM values are present and the permission is granted, so the SIM pair is sent with
		// isSim true.
		setIds("8981", "4401", "ser", "aid");
		PlayGames.addAccount("kid");
		MainActivity a = launch();
		assertEngineReceived("nativeSetTerminalID(true, 8981, 4401)");
		assertTrue(a.isSignedIn());
	}

	@Test
	public void permissionRequestRationaleAndSettingsFlows() {
		// rationale OK asks again; second dialog opens settings; resume rechecks; message 30 connects
		setIds("", "", "ser", "aid");
		PlayGames.addAccount("kid");
		MainActivity a = launch();
		ShadowActivity sa = shadowOf(a);
		assertEquals(P, sa.getLastRequestedPermission().requestedPermissions[0]);
		// Before any answer, no ID is sent and no sign-in has happened.
		assertFalse(engine().toString().contains("nativeSetTerminalID"));
		assertFalse(a.isSignedIn());
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(P, true);
		// A denial while a rationale is due brings up the explanatory dialog; pressing OK there
		// requests the permission again.
		answer(a, PackageManager.PERMISSION_DENIED);
		Object request = sa.getLastRequestedPermission();
		ok("Phone permission");
		assertNotSame(request, sa.getLastRequestedPermission());
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(P, false);
		// A denial without a rationale brings up the denied dialog; pressing OK there opens this
		// app's details in Settings.
		answer(a, PackageManager.PERMISSION_DENIED);
		ok("Phone permission denied");
		Intent settings = sa.getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.meldavex.kid", settings.getDataString());
		shadowOf(app).grantPermissions(P);
		// Resuming checks the permission again and sends the ID now that it is granted.
		controller.pause().resume();
		assertEngineReceived("nativeSetTerminalID(false, ser, aid)");
		ShadowLog.clear();
		answer(a, PackageManager.PERMISSION_GRANTED);
		// After a granted answer, nothing is sent until the posted work runs.
		assertFalse(engine().toString().contains("nativeSetTerminalID"));
		idle();
		assertEngineReceived("nativeSetTerminalID(false, ser, aid)");
		assertTrue(a.isSignedIn());
	}

	@Test
	public void terminalIdNeedsBothPartsOfAPair() {
		shadowOf(app).grantPermissions(P);
		// A SIM serial without a subscriber id is not enough, so the serial pair is sent.
		setIds("8981", "", "ser", "aid");
		MainActivity a = launch();
		assertEngineReceived("nativeSetTerminalID(false, ser, aid)");
		// With only a subscriber id and an empty build serial, the fallback still sends both
		// values, empty ones included.
		setIds("", "4401", "", "aid");
		answer(a, PackageManager.PERMISSION_GRANTED);
		idle();
		assertEngineReceived("nativeSetTerminalID(false, , )");
	}

	@Test
	public void analyticsReachSmartBeatGrowthPushAndAdjust() throws Exception {
		// Both SmartBeat and GrowthPush keep static state, so it is reset here before the checks.
		SmartBeat.notifyOnPause(null);
		GrowthPush gp = GrowthPush.getInstance();
		gp.events.clear();
		gp.tags.clear();
		MainActivity a = launch();
		assertTrue(SmartBeat.isResumed());
		MainActivity.cppSmartBeatSetUserID("u1");
		// A null user id is ignored and the last id set stays.
		MainActivity.cppSmartBeatSetUserID(null);
		assertEquals("u1", SmartBeat.getUserId());
		MainActivity.cppSmartBeatSetDownloadedAllVersion("1");
		MainActivity.cppSmartBeatSetDownloadedBootupVersion("2");
		MainActivity.cppSmartBeatSetDownloadedTutorialVersion("3");
		MainActivity.cppSmartBeatSetServerResourceDate("4");
		MainActivity.cppSmartBeatSetLocalResourceDate("5");
		MainActivity.cppSmartBeatSetConnectDomain("6");
		MainActivity.cppSmartBeatSetBuildNo("7");
		// A null build number is ignored, so Build No. keeps 7.
		MainActivity.cppSmartBeatSetBuildNo(null);
		String[] keys = {"DownloadedAllVersion", "DownloadedBootupVersion", "DownloadedTutorialVersion",
			"ServerResourceDate", "LocalResourceDate", "Domain", "Build No."};
		for (int i = 0; i < keys.length; i++) {
			// Each key should hold the values 1 through 7, in the order they were set.
			assertEquals(keys[i], "" + (i + 1), SmartBeat.getExtraData().get(keys[i]));
		}
		MainActivity.cppSmartBeatLog("line");
		MainActivity.cppSmartBeatLog(null);
		assertEquals("line", SmartBeat.getLogs().get(SmartBeat.getLogs().size() - 1));
		MainActivity.cppGrowthPushTrackEvent("e1");
		// An event with a value is recorded as name:value, here e2:m.
		MainActivity.cppGrowthPushTrackEvent("e2", "m");
		MainActivity.cppGrowthPushSetTag("k1");
		MainActivity.cppGrowthPushSetTag("k2", "v");
		assertTrue(gp.events.contains("e1") && gp.events.contains("e2:m"));
		// A tag set without a value is stored under its key with a null value.
		assertTrue(gp.tags.containsKey("k1") && gp.tags.get("k1") == null && "v".equals(gp.tags.get("k2")));
		a.cppAdvertiseUniqueEventTutorialEnd("k2v9qe");
		assertAdjustQueued("k2v9qe");
		// Pausing the activity should tell SmartBeat it is paused.
		controller.pause();
		assertFalse(SmartBeat.isResumed());
	}

	static boolean keepsScreenOn(MainActivity a) {
		return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	/**
	 * Each change is posted to the UI thread, so idle() has to run before the window flag is
	 * checked. Pausing clears keep-on even when the engine last asked for it.
	 */
	@Test
	public void screenSleepFollowsEngineAndPauseDropsKeepOn() {
		MainActivity a = launch();
		MainActivity.cppSystemSetScreenSleepEnable(false);
		idle();
		assertTrue(keepsScreenOn(a));
		MainActivity.cppSystemSetScreenSleepEnable(true);
		idle();
		assertFalse(keepsScreenOn(a));
		MainActivity.cppSystemSetScreenSleepEnable(false);
		idle();
		controller.pause();
		assertFalse(keepsScreenOn(a));
	}

	@Test
	public void systemCallsStoreSecureInitAndShutdown() {
		MainActivity a = launch();
		System.setProperty(TF, "pvr");
		// cppOnJetInit should log the texture format under the tag texture format.
		MainActivity.cppOnJetInit();
		assertTrue(logged("texture format", "pvr"));
		MainActivity.cppJumpPlatformStore();
		idle();
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.meldavex.kid", store.getDataString());
		// The default Robolectric build has neither test keys nor a su package, so the device
		// passes.
		assertTrue(MainActivity.cppValidateSecureDevice());
		MainActivity.cppSystemShutdown();
		idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void secureDeviceFailsOnTestKeysOrSu() {
		launch();
		String tags = Build.TAGS;
		// Build.TAGS is a static field, so it is put back in finally for the tests that run after
		// this one.
		ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys,test-keys");
		try {
			assertFalse(MainActivity.cppValidateSecureDevice());
		} finally {
			ReflectionHelpers.setStaticField(Build.class, "TAGS", tags);
		}
		PackageInfo su = new PackageInfo();
		su.packageName = "com.noshufou.android.su";
		su.applicationInfo = new ApplicationInfo();
		su.applicationInfo.packageName = su.packageName;
		shadowOf(app.getPackageManager()).installPackage(su);
		assertFalse(MainActivity.cppValidateSecureDevice());
	}

	@Test
	public void lifecycleReachesEngine() {
		MainActivity a = launch();
		// The immersive sticky full-screen flags, which are expected after resume and again after
		// focus returns.
		int full = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		View decor = a.getWindow().getDecorView();
		assertEngineReceived("onResume()");
		assertEquals(full, decor.getSystemUiVisibility());
		decor.setSystemUiVisibility(0);
		a.onWindowFocusChanged(true);
		assertEquals(full, decor.getSystemUiVisibility());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		// Back reaches the engine as key 65536 and does not finish the activity.
		assertEngineReceived("onKeyDown(65536)");
		assertEngineReceived("onKeyUp(65536)");
		assertFalse(a.isFinishing());
		// While resumed, trim-memory levels are not forwarded; after pause, the same level of 40
		// is.
		a.onTrimMemory(40);
		assertFalse(engine().toString().contains("onTrimMemory"));
		controller.pause();
		assertEngineReceived("onPause()");
		a.onTrimMemory(40);
		assertEngineReceived("onTrimMemory(40)");
		ViewGroup overlay = a.controlLayout;
		controller.stop().destroy();
		assertEngineReceived("onDestroy()");
		assertEngineReceived("nativeRelease()");
		// Destroying the activity should unbind exactly one service and empty the control overlay.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertEquals(0, overlay.getChildCount());
	}
}
