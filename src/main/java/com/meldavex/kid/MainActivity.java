/*
 * Hosts the native game library in a full-screen activity and bridges it to Android services.
 * onCreate does the setup in order: native setup, data directories, surface view, Google Play
 * overlay, push-token polling, the phone-state permission flow, in-app billing binding and
 * callback registration, and last the message handler. Native code calls the cpp* methods. Those
 * that touch views, loaders or the window post a numeric Message to messageHandler, which
 * dispatches on the main thread to the start* loader launchers and UI helpers. The anonymous
 * billing fields make the service calls for the loaders. onActivityResult finishes a purchase
 * started with request code 1003 and reports it to native through nativeFinishPurchaseBuy. The
 * static instance and messageHandler exist only between onCreate and onDestroy.
 */
package com.meldavex.kid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.android.vending.billing.IInAppBillingService;
import com.meldavex.jet.BaseGameActivity;
import com.meldavex.jet.CreateNetworkLoaderCallback;
import com.meldavex.jet.GameHelper;
import com.meldavex.jet.HttpTaskLoader;
import com.meldavex.jet.JetJniLib;
import com.meldavex.jet.LogWrap;
import com.meldavex.jet.MainSurfaceView;
import com.meldavex.jet.PerFrameProcessCallback;
import com.growthpush.GrowthPush;
import com.smrtbeat.SmartBeat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity
        extends BaseGameActivity
        implements
        ActivityCompat.OnRequestPermissionsResultCallback,
        View.OnClickListener,
        GameHelper.GameHelperListener,
        MainSurfaceView.SoftwareKeyboardListener
{

	static {
		// Loads the "kid" native library when the class is initialized, so it is in place before
		// onCreate reaches any JniLib native call.
		System.loadLibrary("kid");
	}

	/**
	 * Written by onResume and onPause. onTrimMemory does its work only while this is true.
	 */
	private static boolean paused;
	/**
	 * Static so the static cpp* entry points can post to it. It is assigned near the end of
	 * onCreate and set to null in onDestroy, so a post outside that window dereferences null.
	 */
	private static Handler messageHandler;
	/**
	 * Used by the static entry points that need a Context or the export state. Set before
	 * super.onCreate and cleared in onDestroy.
	 */
	private static MainActivity instance;
	/**
	 * The request code of the READ_PHONE_STATE permission request.
	 */
	private final int permissionRequestCode = 1;
	private final int constantTwo = 2;
	private final int constantThree = 3;
	private final int constantFour = 4;

	private static boolean permissionGranted;
	/**
	 * Set true only when the user is sent to the app settings screen from the permanently-denied
	 * dialog. onResume re-runs the permission check while it is true.
	 */
	private static boolean permissionDenied ;
	/**
	 * Reset at the start of each export run and never cleared by a later success, so one failed
	 * file anywhere in the run keeps the marker from being written.
	 */
	private boolean assetCopyFailed;

	/**
	 * Runs the asset export once per install. The export.txt marker is written only after both
	 * copies succeed, so its presence skips all copying and a failed copy is retried on the next
	 * call. Deleting it forces a re-copy on the next call. Requires instance and filesDirectory to
	 * be set, which onCreate does.
	 */
	private static void exportApkAssetsToLocalDirectory() {
		LogWrap.verbose("KID", "start ApkAssetsToLocalDirectory");
		LogWrap.debug("mFilesDirectory", instance.filesDirectory);
		LogWrap.debug("mCacheDirectory", instance.cacheDirectory);

		// Only the marker's existence is tested; its contents are never read back.
		File outFile = new File(instance.filesDirectory + "/export.txt");
        if (!outFile.exists()) {
        	instance.assetCopyFailed = false;
        	instance.copyAssetDirectory("disc");
        	// Picks the GPU-specific asset folder from the texture format reported by native. The
        	// match is case-insensitive because the value is lowercased first: "ATC" becomes "atc"
        	// and selects "adreno". Any unlisted format, including an empty string, falls back to
        	// "mali".
        	String tf = JniLib.nativeGetSupportTextureFormat().toLowerCase();
        	String path_name = "mali";
        	if (tf.equals("dxt")) {
        		path_name = "tegra";
        	} else if (tf.equals("atc")) {
        		path_name = "adreno";
        	} else if (tf.equals("pvr")) {
        		path_name = "powervr";
        	}
        	// Both folders are copied into the same filesDirectory root. A file name present in
        	// both keeps the "disc" copy, because existing files are skipped.
        	instance.copyAssetDirectory(path_name);
            LogWrap.verbose("KID", tf);
            LogWrap.verbose("KID", path_name);

			// Covers failures from both copyAssetDirectory calls, since neither resets the flag.
			if (!instance.assetCopyFailed) {
				try {
					FileOutputStream output = new FileOutputStream(outFile);
					output.write("20160205".getBytes());
					output.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        }
        LogWrap.verbose("KID", "finish ApkAssetsToLocalDirectory");
	}

	/**
	 * Recursively mirrors one asset entry into filesDirectory and drops the top-level folder name.
	 * For example, asset "disc/a/b.png" lands at filesDirectory/a/b.png. A name without a dot is
	 * treated as a directory and a name with one as a file. Files that already exist are left
	 * untouched, so repeat runs only fill gaps.
	 */
	private void copyAssetPath(AssetManager in_assets, String in_parent_path, String in_path) {
		try {
			File directory = new File(filesDirectory + "/" + in_path);
			if (in_path.indexOf('.') < 0) {
				if(!directory.exists()) {
					LogWrap.debug("mkdir", in_path);
					directory.mkdir();
				}
				// in_parent_path stays fixed through the recursion while in_path grows, so the
				// asset path is always the parent plus the relative path being mirrored.
				String files[] = in_assets.list(in_parent_path+"/"+in_path);
				for (String filename : files) {
					copyAssetPath(in_assets, in_parent_path, in_path+"/"+filename);
				}
			} else {
				if (!directory.exists()){
					LogWrap.debug("mkfile", in_parent_path+"/"+in_path);
					InputStream in = in_assets.open(in_parent_path+"/"+in_path);
					FileOutputStream out = new FileOutputStream(directory);
					// copyStream closes both streams itself. A false result leaves a partial file,
					// which is removed here so the next export run retries it.
					if (!copyStream(in, out)) {
						directory.delete();
					}
				}
			}
		} catch (Exception e) {
			// Files copied before the exception stay on disk. The flag only stops the marker, so
			// the next run copies just what is still missing.
			assetCopyFailed = true;
			e.printStackTrace();
		}
	}

	/**
	 * Copies the top level of one asset folder using the same dot rule as copyAssetPath.
	 * Directories are handed to it, and files are copied here when absent from filesDirectory.
	 */
	private void copyAssetDirectory(String in_path) {
		final AssetManager assets = getApplication().getResources().getAssets();
		try {
			// If listing the folder throws, nothing from it is copied and the failure flag is set
			// by the catch below.
			for (String filename : assets.list(in_path)) {
				if(filename.indexOf('.') < 0) {
					copyAssetPath(assets, in_path, filename);
				} else {
					File filepath = new File(filesDirectory + "/" + filename);
					if (!filepath.exists()){
						InputStream in = assets.open(in_path+"/"+filename);
						FileOutputStream out = new FileOutputStream(filepath);
						if (!copyStream(in, out)) {
							filepath.delete();
						}
					}
				}

			}
		} catch (Exception e) {
			assetCopyFailed = true;
			e.printStackTrace();
		}
	}

	/**
	 * Copies in 1 MiB chunks and closes both streams in every case. Errors are printed and
	 * marked as a failed asset copy; false tells the caller to delete the truncated file.
	 */
	private boolean copyStream(InputStream i, FileOutputStream o) {
		boolean copied = false;
		try {
			final int read_size = 1024*1024;
			byte[] buffer = new byte[read_size];
			int read_num = 0;
			try {
				// Stops when read returns 0 or -1. Each write uses only the count actually read,
				// so the last partial chunk is written exactly.
				while ((read_num = i.read(buffer, 0, buffer.length)) > 0) {
					o.write(buffer, 0, read_num);
				}
				copied = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					o.close();
					i.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
		   // Adds about 1 ms per copied file, so an export of 500 files takes at least half a
		   // second longer.
		   Thread.sleep(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The OR keeps an earlier failure set even when this copy succeeds.
		assetCopyFailed |= !copied;
		return copied;
	}

	/**
	 * Set in onCreate from the app's private files and cache directories. setupDirectories and the
	 * asset export both read these and must run after they are assigned.
	 */
	String filesDirectory = null;
	String cacheDirectory = null;

	/**
	 * Passes both paths to native as Shift_JIS bytes. If that charset is unavailable it uses
	 * UTF-8, and if both fail null arrays are passed. It then creates each directory with a
	 * single-level mkdir.
	 */
	private void setupDirectories() {
		byte[] files_directory_data = null;
		byte[] cache_directory_data = null;

		try {
			files_directory_data = filesDirectory.getBytes("SJIS");
			cache_directory_data = cacheDirectory.getBytes("SJIS");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			try {
				files_directory_data = filesDirectory.getBytes("UTF-8");
				cache_directory_data = cacheDirectory.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}
		// Native receives the paths before the directories are created just below.
		JniLib.nativeSetFilesDirectory(files_directory_data, cache_directory_data);
		File dir = new File(filesDirectory);
		if (!dir.exists()) {
			LogWrap.debug("mkdir", filesDirectory);
			dir.mkdir();
		}
		dir = new File(cacheDirectory);
		if (!dir.exists()) {
			LogWrap.debug("mkdir", cacheDirectory);
			dir.mkdir();
		}
	}

	/**
	 * View references built by createGooglePlayControlLayout and cleared by
	 * destroyGooglePlayControlLayout. The click and visibility helpers null-check them for that
	 * reason.
	 */
	ViewGroup controlLayout = null;
	ImageButton googlePlayGrayButton = null;
	LinearLayout googlePlayLayout = null;
	ImageButton googlePlayButton = null;
	ViewGroup menuTable = null;
	Button signOutButton = null;
	Button achievementsButton = null;

	/**
	 * Builds the overlay as a full-screen FrameLayout holding the gray sign-in button and a
	 * vertical layout. The vertical layout holds the colored button above a two-row menu of
	 * sign-out and achievements. Resources are resolved by name at run time, so a missing name
	 * yields id 0, and getDrawable or getString then throws Resources.NotFoundException.
	 */
	private void createGooglePlayControlLayout(ViewGroup action_layout) {
		String package_name = getPackageName();
		int background_default_drawable_id = getApplication().getResources().getIdentifier("background_default", "drawable", package_name);
		int background_button_drawable_id = getApplication().getResources().getIdentifier("background_button", "drawable", package_name);
		int googleplay_icon_drawable_id = getApplication().getResources().getIdentifier("icon_googleplay", "drawable", package_name);
		int googleplay_gray_icon_drawable_id = getApplication().getResources().getIdentifier("icon_googleplay_gray", "drawable", package_name);
		int achievement_icon_drawable_id = getApplication().getResources().getIdentifier("icon_achievements", "drawable", package_name);
		int signout_string_id = getApplication().getResources().getIdentifier("googleplay_signout", "string", package_name);
		int achievement_string_id =  getApplication().getResources().getIdentifier("googleplay_achievement", "string", package_name);

		controlLayout = new FrameLayout(getApplicationContext());
		controlLayout.setLayoutParams(new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT));

		googlePlayGrayButton = new ImageButton(getApplicationContext());
		googlePlayButton = new ImageButton(getApplicationContext());
		googlePlayLayout = new LinearLayout(getApplicationContext());
		googlePlayLayout.setOrientation(LinearLayout.VERTICAL);
		menuTable = new TableLayout(getApplicationContext());
		signOutButton = new Button(getApplicationContext());
		achievementsButton = new Button(getApplicationContext());

		googlePlayGrayButton.setBackground(null);
		googlePlayGrayButton.setImageDrawable(getDrawableCompat(googleplay_gray_icon_drawable_id));
		googlePlayGrayButton.setVisibility(View.VISIBLE);
		googlePlayGrayButton.setLayoutParams(new ViewGroup.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT));
		// All four buttons share onClick, which tells them apart by identity.
		googlePlayGrayButton.setOnClickListener(this);
		googlePlayButton.setBackground(null);
		googlePlayButton.setImageDrawable(getDrawableCompat(googleplay_icon_drawable_id));
		googlePlayButton.setVisibility(View.VISIBLE);
		googlePlayButton.setLayoutParams(new ViewGroup.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT));
		googlePlayButton.setOnClickListener(this);

		menuTable.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		menuTable.setBackground(getDrawableCompat(background_default_drawable_id));
		// The menu starts collapsed and is toggled by the colored button.
		menuTable.setVisibility(View.GONE);

		signOutButton.setBackground(getDrawableCompat(background_button_drawable_id));
		signOutButton.setOnClickListener(this);
		signOutButton.setAllCaps(false);
		signOutButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		signOutButton.setTextColor(Color.WHITE);
		signOutButton.setText(getApplication().getResources().getString(signout_string_id));
		signOutButton.setVisibility(View.VISIBLE);
		{
			TableRow row = new TableRow(getApplicationContext());
			row.addView(signOutButton);
			// Height 0 with weight 1 makes the two rows split the table height evenly. The margins
			// here are raw pixels: 4 below this row plus 4 above the next gives an 8 px gap,
			// matching the 8 px outer edges.
			TableLayout.LayoutParams params = new TableLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, 0, 1.0F);
			params.setMargins(8, 8, 8, 4);
			menuTable.addView(row, params);
		}

		achievementsButton.setBackground(getDrawableCompat(background_button_drawable_id));
		achievementsButton.setOnClickListener(this);
		achievementsButton.setAllCaps(false);
		achievementsButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		achievementsButton.setTextColor(Color.WHITE);
		achievementsButton.setText(getApplication().getResources().getString(achievement_string_id));
		// Passing an integer id places the achievements icon at the button's left edge, sized to
		// its intrinsic bounds.
		achievementsButton.setCompoundDrawablesWithIntrinsicBounds(achievement_icon_drawable_id, 0, 0, 0);
		achievementsButton.setVisibility(View.VISIBLE);
		{
			TableRow row = new TableRow(getApplicationContext());
			row.addView(achievementsButton);
			TableLayout.LayoutParams params = new TableLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, 0, 1.0F);
			params.setMargins(8, 4, 8, 8);
			menuTable.addView(row, params);
		}

		googlePlayLayout.addView(googlePlayButton);
		googlePlayLayout.addView(menuTable);
		// Until a sign-in succeeds, only the gray button shows. updateGooglePlayLayout swaps the
		// two.
		googlePlayLayout.setVisibility(View.GONE);

		controlLayout.addView(googlePlayGrayButton);
		controlLayout.addView(googlePlayLayout);
		// The whole overlay stays hidden until native sends message 11 with enable true.
		controlLayout.setVisibility(View.GONE);

		// Added after the surface view, so it draws above the game.
		action_layout.addView(controlLayout);
	}

	/**
	 * Must run only once after createGooglePlayControlLayout, because it dereferences every view.
	 * Fields are nulled afterwards so the null checks in the other handlers turn into no-ops.
	 */
	private void destroyGooglePlayControlLayout() {
		achievementsButton.setOnClickListener(null);
		achievementsButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		achievementsButton.setText(null);
		achievementsButton = null;
		signOutButton.setOnClickListener(null);
		signOutButton.setText(null);
		signOutButton = null;
		googlePlayButton.setOnClickListener(null);
		googlePlayButton.setImageDrawable(null);
		googlePlayButton = null;

		menuTable.removeAllViews();
		menuTable.setBackground(null);
		menuTable = null;

		googlePlayLayout.removeAllViews();
		googlePlayLayout = null;

		googlePlayGrayButton.setOnClickListener(null);
		googlePlayGrayButton.setImageDrawable(null);
		googlePlayGrayButton = null;

		controlLayout.removeAllViews();
		controlLayout = null;
	}

	/**
	 * Chooses the resource call by API level. Lollipop and later use the theme-aware overload with
	 * a null theme.
	 */
	private Drawable getDrawableCompat(int resourceId) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return getApplication().getResources().getDrawable(resourceId);
		}
		return getApplication().getResources().getDrawable(resourceId, null);
	}

	@Override
	public void onKeyboardOpened() {
		LogWrap.info("KID", "ソフトウェアキーボードを開いた");
	}

	@Override
	public void onKeyboardClosed() {
		LogWrap.info("KID", "ソフトウェアキーボードを閉じた");
	}


	/**
	 * Runs the export directly on the calling native thread rather than through messageHandler, so
	 * the caller blocks until all copying is done.
	 */
	public static void cppExportApkAssets() {
		exportApkAssetsToLocalDirectory();
	}


	/**
	 * Message 11 reaches setGooglePlayControlVisible on the main thread, because views may not be
	 * changed from the native thread.
	 */
	public static void cppOnGooglePlusSignInEnable() {
		Message message = new Message();
		message.what = 11;
		Bundle bundle = new Bundle();
		bundle.putBoolean("enable", true);
		message.setData(bundle);
		messageHandler.sendMessage(message);
	}

	public static void cppOnGooglePlusSignInDisable() {
		Message message = new Message();
		message.what = 11;
		Bundle bundle = new Bundle();
		bundle.putBoolean("enable", false);
		message.setData(bundle);
		messageHandler.sendMessage(message);
	}

	/**
	 * Message 20 opens the store listing for this package.
	 */
	public static void cppJumpPlatformStore() {
		Message message = new Message();
		message.what = 20;
		messageHandler.sendMessage(message);
	}

	/**
	 * Each SmartBeat setter ignores null, so native can pass unset values without side effects.
	 * The others below store the value under a fixed extra-data key.
	 */
	public static void cppSmartBeatSetUserID(String value) {
		if (null == value) {
			return;
		}
		SmartBeat.setUserId(value);
	}
	public static void cppSmartBeatSetDownloadedAllVersion(String value) {
		if (null == value) {
			return;
		}
		SmartBeat.addExtraData("DownloadedAllVersion", value);
	}
	public static void cppSmartBeatSetDownloadedBootupVersion(String value) {
		if (null == value) {
			return;
		}
		SmartBeat.addExtraData("DownloadedBootupVersion", value);
	}
	public static void cppSmartBeatSetDownloadedTutorialVersion(String value) {
		if (null == value) {
			return;
		}
		SmartBeat.addExtraData("DownloadedTutorialVersion", value);
	}
	public static void cppSmartBeatSetServerResourceDate(String value) {
		if (null == value) {
			return;
		}
		SmartBeat.addExtraData("ServerResourceDate", value);
	}
	public static void cppSmartBeatSetLocalResourceDate(String value) {
		if (null == value) {
			return;
		}
		SmartBeat.addExtraData("LocalResourceDate", value);
	}

	public static void cppSmartBeatSetConnectDomain(String value) {
		if (null == value) {
			return;
		}
		SmartBeat.addExtraData("Domain", value);
	}

	public static void cppSmartBeatSetBuildNo(String value) {
		if (null == value) {
			return;
		}
		SmartBeat.addExtraData("Build No.", value);
	}

	public static void cppSmartBeatLog(String value) {
		if (null == value) {
			return;
		}
		SmartBeat.log(value);
	}

	/**
	 * The GrowthPush calls go straight to the library from the caller's thread, with no null
	 * checks or message posting.
	 */
	public static void cppGrowthPushTrackEvent(String event) {
		GrowthPush.getInstance().trackEvent(event);
	}
	public static void cppGrowthPushTrackEvent(String event, String metadata) {
		GrowthPush.getInstance().trackEvent(event, metadata);
	}
	public static void cppGrowthPushSetTag(String key) {
		GrowthPush.getInstance().setTag(key);
	}
	public static void cppGrowthPushSetTag(String key, String value) {
		GrowthPush.getInstance().setTag(key, value);
	}

	/**
	 * Message 12. enable true means the screen may sleep, so applyKeepScreenOn clears
	 * FLAG_KEEP_SCREEN_ON; false sets it.
	 */
	public static void cppSystemSetScreenSleepEnable(boolean enable) {
		Message message = new Message();
		message.what = 12;
		Bundle bundle = new Bundle();
		bundle.putBoolean("enable", enable);
		message.setData(bundle);
		messageHandler.sendMessage(message);
	}

	/**
	 * Returns false if the build tags contain "test-keys", if a superuser APK exists at a fixed
	 * system path, or if a fixed superuser package is installed. Otherwise it returns true. It
	 * reads instance, so it needs a live activity.
	 */
	public static boolean cppValidateSecureDevice() {
		String tag = Build.TAGS;
		if (null != tag && tag.contains("test-keys")) {
			return false;
		}
		try {
			File file = new File("/system/app/Superuser.apk");
			if (file.exists()) {
				return false;
			}
		} catch (Exception e) {
		}
		{
			try {
				// getApplicationInfo throws NameNotFoundException when the package is absent. The
				// exception is swallowed and the method falls through to true.
				instance.getApplication().getPackageManager().getApplicationInfo("com.noshufou.android.su", 0);
				return false;
			} catch (Exception e) {
			}
		}
		return true;
	}

	public static void cppOnJetInit() {
		LogWrap.debug("texture format", JniLib.nativeGetSupportTextureFormat());
	}

	/**
	 * Message 10 makes the handler call finish().
	 */
	public static void cppSystemShutdown() {
		Message message = new Message();
		message.what = 10;
		Bundle bundle = new Bundle();
		message.setData(bundle);
		messageHandler.sendMessage(message);
	}

	/**
	 * Unlike the static entry points, these are instance methods, so native must hold a reference
	 * to the activity object.
	 */
	public void cppAdvertiseUniqueEventTutorialEnd(String eventID) {
		LogWrap.info("KID", "cppAdvertiseUniqueEventTutorialEnd(event_id=" + eventID +")");
		AdjustEvent adjustEvent = new AdjustEvent(eventID);
		Adjust.trackEvent(adjustEvent);
	}

	/**
	 * Message 2 starts loader 997 with this product key.
	 */
	public void cppPurchaseBuy(String key) {
		LogWrap.info("KID", "[cppPurchaseBuy] start");
		Message message = new Message();
		message.what = 2;
		Bundle bundle = new Bundle();
		bundle.putString("key", key);
		message.setData(bundle);
		messageHandler.sendMessage(message);
	}

	/**
	 * Message 0 starts loader 999, which checks whether billing is supported.
	 */
	public void cppPurchaseCheck() {
		LogWrap.info("KID", "[cppPurchaseCheck] start");
		Message message = new Message();
		message.what = 0;
		messageHandler.sendMessage(message);
	}

	/**
	 * Message 4 starts loader 995, which looks for an owned, unconsumed purchase.
	 */
	public void cppPurchaseCheckTransaction() {
		LogWrap.info("KID", "[cppPurchaseCheckTransaction] start");
		Message message = new Message();
		message.what = 4;
		messageHandler.sendMessage(message);
	}

	/**
	 * Message 3 starts loader 996, which consumes the given purchase token.
	 */
	public void cppPurchaseConsume(String token) {
		LogWrap.info("KID", "[cppPurchaseConsume] start");
		Message message = new Message();
		message.what = 3;
		Bundle bundle = new Bundle();
		bundle.putString("token", token);
		message.setData(bundle);
		messageHandler.sendMessage(message);
	}

	/**
	 * Message 1 starts loader 998, which fetches details for these product ids.
	 */
	public void cppPurchaseSkuDetails(String[] ids) {
		LogWrap.info("KID", "[cppPurchaseSkuDetails] start");
		Message message = new Message();
		message.what = 1;
		Bundle bundle = new Bundle();
		bundle.putStringArray("ids", ids);
		message.setData(bundle);
		messageHandler.sendMessage(message);
	}

	/**
	 * Creates only the last path element, and the mkdir result is ignored.
	 */
	public void cppSystemSetupDirectory(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			LogWrap.debug("mkdir", path);
			dir.mkdir();
		}
	}

	/**
	 * Each loader kind uses its own fixed id (995 to 999). A repeated request of the same kind
	 * replaces the earlier loader through restartLoader, while different kinds can run at the same
	 * time.
	 */
	private void startSkuDetailsLoader(Bundle bundle) {
		LoaderManager loaderManager = getLoaderManager();
		loaderManager.restartLoader(998, null, new SkuDetailsLoaderCallbacks(getApplicationContext(), skuDetailFunction, bundle.getStringArray("ids")));
	}

	/**
	 * The message bundle is ignored here; the callbacks only need the check function.
	 */
	private void startInitLoader(Bundle bundle) {
		LoaderManager loaderManager = getLoaderManager();
		loaderManager.restartLoader(999, null, new PurchaseCheckLoaderCallbacks(getApplicationContext(), purchaseCheckFunction));
	}

	private void startPurchaseBuyLoader(Bundle bundle) {
		LogWrap.info("KID", "[startPurchaseBuyLoader] call from message handler");
		LoaderManager loaderManager = getLoaderManager();
		loaderManager.restartLoader(997, null, new PurchaseBuyLoaderCallbacks(getApplicationContext(), purchaseBuyFunction, bundle.getString("key")));
	}

	private void startPurchaseConsumeLoader(Bundle bundle) {
		LoaderManager loaderManager = getLoaderManager();
		loaderManager.restartLoader(996, null, new PurchaseConsumeLoaderCallbacks(getApplicationContext(), purchaseConsumeFunction, bundle.getString("token")));
	}

	private void startPurchaseCheckTransactionLoader(Bundle bundle) {
		LoaderManager loaderManager = getLoaderManager();
		loaderManager.restartLoader(995, null, new PurchaseCheckTransactionLoaderCallbacks(getApplicationContext(), purchaseCheckTransactionFunction));
	}

	/**
	 * Returns early once the overlay has been torn down or was never built.
	 */
	private void setGooglePlayControlVisible(Bundle bundle) {
		if (controlLayout == null) {
			return;
		}

		if (bundle.getBoolean("enable") == true) {
        	controlLayout.setVisibility(View.VISIBLE);
		} else {
        	controlLayout.setVisibility(View.GONE);
		}
	}

	private void applyKeepScreenOn(Bundle bundle) {
		if (bundle.getBoolean("enable") == true) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * The bundle argument is unused, and onClick passes null. If no app handles the market URI,
	 * the ActivityNotFoundException is caught and printed.
	 */
	private void openPlayStoreListing(Bundle bundle) {
		try {
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The billing API version passed to every service call in this class.
	 */
	private final int billingApiVersion = 3;
	private final int maxAutoSignInAttempts = 1;
	@SuppressLint("InlinedApi")
	private void hideSystemUi () {
		final View decor_view = getWindow().getDecorView();
		final int ui_options = decor_view.getSystemUiVisibility();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if ( ui_options != (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) ) {
				decor_view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
		} else {
			decor_view.setSystemUiVisibility(ui_options);
		}
	}

	/**
	 * Ticks on a background timer thread, so each tick posts to uiHandler, because views may only
	 * be touched on the main thread.
	 */
	private Timer uiTimer = null;
	/**
	 * First run after 1 s, then every 1 s, re-hiding the system bars while the window has focus.
	 * Any running timer is cancelled first, so at most one exists. Before KitKat this does
	 * nothing.
	 */
	private void startSystemUiTimer () {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			stopSystemUiTimer();
			uiTimer = new Timer();
			uiTimer.schedule(
				new TimerTask(){
					@Override
					public void run() {
						uiHandler.post(
							new Runnable() {
								@Override
								public void run() {
									if (hasWindowFocus()) {
                                        hideSystemUi();
                                    }
								}
							});
						}
					}
				,1000L, 1000L);
		}
	}

	private void stopSystemUiTimer () {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (uiTimer != null) {
				// cancel stops future ticks, and purge drops the cancelled task from the queue
				// before the reference is released.
				uiTimer.cancel();
				uiTimer.purge();
				uiTimer = null;
			}
		}
	}

	/**
	 * Created during field initialization on the thread that constructs the activity, which is the
	 * main thread, so its posts run there.
	 */
	private Handler uiHandler = new Handler ();

	/**
	 * Sets the terminal id before either sign-in path. true connects the game helper immediately.
	 * false only sets the helper's connect-on-start flag. Message 30 passes true; the
	 * already-granted branch of the check passes false.
	 */
	private void handlePermissionResult(boolean granted) {
		setupTerminalId();
		if (granted) {
			LogWrap.info("KID", "SetupPermissionGranted(" + granted + ")");
			getGameHelper().connect();
			return;
		}
		getGameHelper().setConnectOnStart(true);
	}

	/**
	 * Clears permissionDenied so that onResume only re-checks after the user was sent to app
	 * settings. The rationale dialog cannot be cancelled, so OK is the only way out and it
	 * re-requests the permission. Request code permissionRequestCode must match
	 * onRequestPermissionsResult.
	 */
	private void checkReadPhoneStatePermission() {
	    permissionDenied = false;
		// Even when the permission is already granted, false is passed, so sign-in goes through
		// connect-on-start instead of an immediate connect. onCreate had cleared that flag just
		// before calling this check.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
	        handlePermissionResult(false);
            permissionGranted = true;
			return;
		}

        LogWrap.info("KID", "checkSelfPermission(READ_PHONE_STATE) != GRANTED...");
		// The rationale is offered when the user has denied before without choosing not to be
		// asked again.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_PHONE_STATE)) {
			String permissionTitle = getApplication().getResources().getString(getApplication().getResources().getIdentifier("permission_title_READ_PHONE_STATE", "string", getApplication().getPackageName()));
			String permissionMessage = getApplication().getResources().getString(getApplication().getResources().getIdentifier("permission_message_READ_PHONE_STATE", "string", getApplication().getPackageName()));
			new AlertDialog.Builder(this)
				.setTitle(permissionTitle)
				.setMessage(permissionMessage)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(MainActivity.this, new String[] {android.Manifest.permission.READ_PHONE_STATE}, permissionRequestCode);
					}
				})
				.create().show();
			LogWrap.info("KID", "shouldShowRequestPermissionRationale(READ_PHONE_STATE) - true...");
		} else {
			ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.READ_PHONE_STATE}, permissionRequestCode);
			LogWrap.info("KID", "requestPermissions(READ_PHONE_STATE)...");
		}
	}

	private void openAppSettings() {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + getApplication().getPackageName()));
		startActivity(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != permissionRequestCode) {
			return;
		}

		if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
			Message message = new Message();
			message.what = 30;
			messageHandler.sendMessage(message);
		} else {
			boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_PHONE_STATE);
			String permissionTitle;
			String permissionMessage;
			AlertDialog.Builder alertDialogBuilder;

			// Still askable: the dialog's only button re-requests. Otherwise the user has blocked
			// further prompts, so the button opens app settings and marks permissionDenied for
			// onResume.
			if (shouldShowRequestPermissionRationale) {
				permissionTitle = getApplication().getResources().getString(getApplication().getResources().getIdentifier("permission_title_READ_PHONE_STATE", "string", getApplication().getPackageName()));
				permissionMessage = getApplication().getResources().getString(getApplication().getResources().getIdentifier("permission_message_READ_PHONE_STATE", "string", getApplication().getPackageName()));
				alertDialogBuilder = new AlertDialog.Builder(this)
					.setTitle(permissionTitle)
					.setMessage(permissionMessage)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(MainActivity.this, new String[] {android.Manifest.permission.READ_PHONE_STATE}, permissionRequestCode);
						}
					});
			} else {
				permissionTitle = getApplication().getResources().getString(getApplication().getResources().getIdentifier("permission_NG_title_READ_PHONE_STATE", "string", getApplication().getPackageName()));
				permissionMessage = getApplication().getResources().getString(getApplication().getResources().getIdentifier("permission_NG_message_READ_PHONE_STATE", "string", getApplication().getPackageName()));
				alertDialogBuilder = new AlertDialog.Builder(this)
					.setTitle(permissionTitle)
					.setMessage(permissionMessage)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							permissionDenied = true;
							openAppSettings();
						}
					});
			}
			alertDialogBuilder.create().show();
		}
	}

	/**
	 * Prefers the SIM serial and subscriber id, flagged true, when the phone-state permission is
	 * granted and both are non-empty. Otherwise it uses the device serial with ANDROID_ID, flagged
	 * false. If either of those is empty too, native gets two empty arrays with false. Bytes use
	 * the platform default charset.
	 */
	private void setupTerminalId() {
		TelephonyManager telephonyManager = null;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		}

		String iccid = "";
		String imsi = "";
		if (telephonyManager != null) {
			iccid = telephonyManager.getSimSerialNumber();
			imsi = telephonyManager.getSubscriberId();
		}
		if (iccid != null && (iccid.length() > 0) && (imsi != null && (imsi.length() > 0))) {
			LogWrap.info("KID", "iccid : ***");
			LogWrap.info("KID", "imsi : ***");
			JniLib.nativeSetTerminalID(true, iccid.getBytes(), imsi.getBytes());
		} else {
			String serial;
			String androidid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			// Build.getSerial is the accessor from API 26 on; earlier versions read the
			// Build.SERIAL field.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				serial = Build.SERIAL;
			} else {
				serial = Build.getSerial();
			}
			if (serial != null && (serial.length() > 0) && (androidid != null && (androidid.length() > 0))) {
				LogWrap.info("KID", "serial  : ***");
				LogWrap.info("KID", "android : ***");
				JniLib.nativeSetTerminalID(false, serial.getBytes(), androidid.getBytes());
			} else {
				LogWrap.info("KID", "not found terminal id");
				JniLib.nativeSetTerminalID(false, "".getBytes(), "".getBytes());
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so a static entry point reached during the base class
		// setup already sees this activity.
		instance = this;

		super.onCreate(savedInstanceState);

		String packageName = getPackageName();
		int mAppvMajor = 0;
		int mAppvMinor = 0;
		int mAppvPatch = 0;
		try {
			// Parses "major.minor[.patch]". For example, "1.4.2" gives 1, 4, 2 and "1.4" gives 1,
			// 4, 0. A failure keeps what was parsed so far: "3" sets major 3, then indexing
			// version[1] throws, leaving 0.0 for minor and patch.
			String vname = getApplication().getPackageManager().getPackageInfo(packageName, 0).versionName;
			String version[] = vname.split("\\.", 0);
			mAppvMajor = Integer.parseInt(version[0]);
			mAppvMinor = Integer.parseInt(version[1]);

			if (version.length > 2) {
				mAppvPatch = Integer.parseInt(version[2]);
			}
		} catch (Exception ex) {

		}

		LogWrap.setEnabled(true);
		LogWrap.debug("Activity","onCreate");
		LogWrap.debug("Activity",packageName);
		// Native setup comes first, since the later native calls in onCreate assume it has run.
		JniLib.nativeSetup(getApplicationContext(), getApplication().getResources().getAssets(), mAppvMajor, mAppvMinor, mAppvPatch);
		// Packages under a fixed development prefix are flagged to native as development builds.
		if (packageName.startsWith("jp.co.meldavex.")) {
			JniLib.nativeSetIsDevPackage(true);
		}
		// The tracker token and environment are read from string resources by name.
		Adjust.onCreate(new AdjustConfig(getApplicationContext(),
			getApplication().getResources().getString(getApplication().getResources().getIdentifier("adjust_app_token", "string", packageName)),
			getApplication().getResources().getString(getApplication().getResources().getIdentifier("adjust_environment", "string", packageName))));

		filesDirectory = getFilesDir().getPath();
		cacheDirectory = getCacheDir().getPath();
		LogWrap.debug("mFilesDirectory", filesDirectory);
		LogWrap.debug("mCacheDirectory", cacheDirectory);
		// Must follow the two directory assignments above, since it encodes and creates those
		// paths.
		setupDirectories();
		FrameLayout mainLayout = new FrameLayout(getApplicationContext());
		mainLayout.setTag("mainLayout");
		mainLayout.setBackgroundColor(Color.BLACK);

		setContentView(mainLayout);
		LogWrap.debug("Activity","setContentView(mainLayout)");

		// The surface view fills the layout. The overlay is added after it by
		// createGooglePlayControlLayout, so it stays on top.
		surfaceView = new MainSurfaceView(this, mainLayout, getApplicationContext());
		mainLayout.addView(surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		LogWrap.debug("Activity","mainLayout.addView()");

		createGooglePlayControlLayout(mainLayout);
		LogWrap.debug("Activity","createGooglePlayControlLayout()");

		GrowthPush.getInstance().trackEvent("Launch");
		LogWrap.debug("Activity","GrowthPush.Launch");

		// Polls every 100 ms until GrowthPush returns a non-null token, passes it to native once,
		// and then exits. With no token it keeps polling until the activity is destroyed.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				for( ; !isDestroyed(); ) {
					try { Thread.sleep(100); } catch(InterruptedException ex) {}
					String token = GrowthPush.getInstance().registerGCM(getApplicationContext());
					if (token != null) {
						JniLib.nativeSetDeviceToken(token);
					} else {
						continue;
					}
					break;
				}
			}
		});
		thread.start();
		LogWrap.debug("Activity","GrowthPush.DeviceToken thread start");
		// Stops the helper from connecting on start until the permission check below decides,
		// through handlePermissionResult, how sign-in begins.
		getGameHelper().setConnectOnStart(false);
		getGameHelper().setMaxAutoSignInAttempts(maxAutoSignInAttempts);
		checkReadPhoneStatePermission();
		LogWrap.debug("Activity","CheckBootupPermission");

		{
			// Sends the default locale's country and currency codes. onActivityResult later
			// replaces the currency with that of a completed purchase.
			Locale defLocale = Locale.getDefault();
			Currency currency = Currency.getInstance(defLocale);
			JniLib.nativeSetLocaleCodes(defLocale.getCountry(), currency.getCurrencyCode());
		}
		LogWrap.debug("Activity","JniLib.nativeSetLocaleCodes");

		getLoaderManager();
		LogWrap.debug("Activity","getLoaderManager");
		LogWrap.debug("Activity", (mServiceConnection == null) ? "mServiceConnection [NULL]" : "mServiceConnection [EXISTS]");
		{
			// The bind is asynchronous. mInAppBillingService stays null until onServiceConnected
			// runs, and only purchaseCheckTransactionFunction tests for that null.
			Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			intent.setPackage("com.android.vending");
			bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
		}
		LogWrap.debug("Activity","bindService");
		LogWrap.debug("Activity", (mCreateNetworkLoaderCallback == null) ? "mCreateNetworkLoaderCallback [NULL]" : "mCreateNetworkLoaderCallback [EXISTS]");
		// Native network requests are routed to mCreateNetworkLoaderCallback, and the per-frame
		// hook reports connectivity.
		JetJniLib.setNetworkLoaderCallback(mCreateNetworkLoaderCallback);
		LogWrap.debug("Activity","JetJniLib.setNetworkLoaderCallback");
		LogWrap.debug("Activity", (mPerFrameProcessCallback == null) ? "mPerFrameProcessCallback [NULL]" : "mPerFrameProcessCallback [EXISTS]");
		MainSurfaceView.setPerFrameCallback(mPerFrameProcessCallback);
		LogWrap.debug("Activity","MainSurfaceView.SetPerFrameProcessCallback");
		// Tells native whether the device model equals one fixed model string.
		JniLib.nativeSetGaraxys4("SC-04E".equals(android.os.Build.MODEL));

        // Created last in onCreate, on the main thread, so every message runs there. Codes 0 to 4
        // start billing loaders, 10 finishes the activity, 11 and 12 toggle the overlay and screen
        // sleep, 20 opens the store, and 30 completes a granted permission. Any other code is
        // ignored.
        messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			    final Bundle data = msg.getData();
				if (msg.what == 0) {
					MainActivity.this.startInitLoader(data);
				} else if (msg.what == 1) {
					MainActivity.this.startSkuDetailsLoader(data);
				} else if (msg.what == 2) {
					MainActivity.this.startPurchaseBuyLoader(data);
				} else if (msg.what == 3) {
					MainActivity.this.startPurchaseConsumeLoader(data);
				} else if (msg.what == 4) {
					MainActivity.this.startPurchaseCheckTransactionLoader(data);
				} else if (msg.what == 10) {
					MainActivity.this.finish();
				} else if (msg.what == 11) {
					MainActivity.this.setGooglePlayControlVisible(data);
				} else if (msg.what == 12) {
					MainActivity.this.applyKeepScreenOn(data);
				} else if (msg.what == 20) {
					MainActivity.this.openPlayStoreListing(data);
				} else if (msg.what == 30) {
				    LogWrap.debug("handleMessage", "MESSAGE_ID_PERMISSION_CHECKED");
					MainActivity.this.handlePermissionResult(true);
				}
			}
		};
		LogWrap.debug("Activity","onCreate::finish");

	}
	@Override
	protected void onDestroy() {
		LogWrap.debug("Activity","onDestroy");
		JetJniLib.setNetworkLoaderCallback(null);
		JetJniLib.onDestroy();
		LogWrap.debug("Activity","onDestroy::JetJniLib.Destroy");
		JniLib.nativeRelease();
		LogWrap.debug("Activity","onDestroy::JniLib.nativeRelease");
		super.onDestroy();
		LogWrap.debug("Activity","onDestroy::super.onDestroy");
		if (mInAppBillingService != null) {
			unbindService(mServiceConnection);
			mServiceConnection = null;
			mInAppBillingService = null;
			LogWrap.debug("Activity","onDestroy::mInAppBillingService <= null");
		}
		MainSurfaceView.setPerFrameCallback(null);
		LogWrap.debug("Activity","onDestroy::PerFrameProcessCb <= null");

		surfaceView.release();
		LogWrap.debug("Activity","onDestroy::mView.destroy");
		surfaceView = null;
		LogWrap.debug("Activity","onDestroy::mView <= null");

		messageHandler = null;
		LogWrap.debug("Activity","onDestroy::mMessageHandler <= null");
		instance = null;
		LogWrap.debug("Activity","onDestroy::mSelf <= null");

		destroyGooglePlayControlLayout();
		LogWrap.debug("Activity","onDestroy::destroyGooglePlayControlLayout");

		stopSystemUiTimer();
		// The timer is stopped first, so no new tick tries to post through the handler after it is
		// cleared.
		uiHandler = null;
		LogWrap.debug("Activity","onDestroy::finish");
	}

	@Override
	protected void onResume() {
		// Cleared first, so onTrimMemory does no work once resume has begun.
		paused = false;
		LogWrap.debug("Activity","onResume");
		super.onResume();
		LogWrap.debug("Activity","onResume::super.onResume");

		surfaceView.onResume();
		LogWrap.debug("Activity","onResume::mView.onResume");
		JetJniLib.onResume();
		LogWrap.debug("Activity","onResume::JetJniLib.onResume");

		startSystemUiTimer();
		LogWrap.debug("Activity","onResume::StartTimer");
		// Hides the system bars at once rather than waiting for the timer's first tick one second
		// later.
		hideSystemUi();
		LogWrap.debug("Activity","onResume::SetFullScreenMode");

		SmartBeat.notifyOnResume(this);
		Adjust.onResume();
		LogWrap.debug("Activity","onResume::SmartBeat.notfy");

		// True only after the user was sent to app settings, so returning from there re-runs the
		// permission check.
		if (permissionDenied) {
			LogWrap.debug("Activity","onResume => CheckBootupPermission");
			checkReadPhoneStatePermission();
		}

		LogWrap.debug("Activity","onResume::finish");

	}

	@Override
	protected void onPause() {
		paused = true;
		LogWrap.debug("Activity","onPause");
		super.onPause();
		surfaceView.onPause();

		JetJniLib.onPause();
		// Leaving the game always drops keep-screen-on. onResume does not set it again, so it
		// returns only when native sends message 12 with false.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		stopSystemUiTimer();
		SmartBeat.notifyOnPause(this);
		Adjust.onPause();
	}

	@Override
	public void onTrimMemory(int level) {
		// Acts only while paused. The native trim handler runs between creating and destroying a
		// pbuffer context on the surface view, so a context exists for the duration of the call.
		if (paused) {
			surfaceView.createPbufferContext();
			JetJniLib.onTrimMemory(level);
			surfaceView.destroyPbufferContext();
			LogWrap.debug("Activity","onTrimMemory");
			LogWrap.debug("Activity","Level:"+level);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Regaining focus, for example after a dialog closes, re-applies full screen without
			// waiting for the timer.
			hideSystemUi();
		}
	}

	MainSurfaceView surfaceView = null;

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back goes to native as a fixed key code, and super is not called. The framework's back
		// handling in onKeyUp never runs, so back does not close the activity; native decides what
		// happens.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			JetJniLib.onKeyUp(0x10000);
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is forwarded to native, and super still runs so the key event is tracked
			// normally.
			JetJniLib.onKeyDown(0x10000);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Set and cleared only by the service connection callbacks and onDestroy. It is null before
	 * the bind completes.
	 */
	private IInAppBillingService mInAppBillingService = null;
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			LogWrap.debug("ServiceConnection","onServiceDisconnected(name="+name.toString()+")");
			mInAppBillingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LogWrap.debug("ServiceConnection","onServiceConnected(name="+name.toString()+")");
			mInAppBillingService = IInAppBillingService.Stub.asInterface(service);
		}
	};
	/**
	 * Called by native to run a network loader. When there is no active connected network, it adds
	 * enableNetwork=false; when online the key is left absent. It then restarts the loader with
	 * native's own id and arguments.
	 */
	private final CreateNetworkLoaderCallback mCreateNetworkLoaderCallback = new CreateNetworkLoaderCallback() {
		@Override
		public void onCreateNetworkLoader(int loader_id, Bundle arguments) {
			// is Network Check
			ConnectivityManager connectivityMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityMgr.getActiveNetworkInfo();
			if(networkInfo == null || !networkInfo.isConnected()) {
				arguments.putBoolean("enableNetwork", false);
			}
			getLoaderManager().restartLoader(loader_id, arguments, new HttpTaskLoader(getApplicationContext()));
		}
	};
	/**
	 * Returns true only when isBillingSupported answers 0. A RemoteException or any other response
	 * gives false.
	 */
	private final PurchaseCheckSource purchaseCheckFunction = new PurchaseCheckSource() {
		@Override
		public Boolean check() {
			try {
				int result = mInAppBillingService.isBillingSupported(billingApiVersion, getPackageName(), "inapp");
				LogWrap.info("KID", "[PurchaseCheckBackgroundProcessFunction] result : " + result);
				if (result == 0) {
					return true;
				}
			} catch (RemoteException e) {
				LogWrap.info("KID", e.getMessage());
				e.printStackTrace();
			}
			return false;
		}
	};
	/**
	 * Builds an ITEM_ID_LIST and, on response 0, parses every DETAILS_LIST entry. One malformed
	 * entry discards all of them: with three ids and the second lacking "price", the result is
	 * empty. A non-zero response also yields an empty list.
	 */
	private final SkuDetailsQuery skuDetailFunction = new SkuDetailsQuery() {
		@Override
		public ArrayList<PurchaseSkuDetails> query(String[] ids) {
			ArrayList<PurchaseSkuDetails> temp_result_list = new ArrayList<PurchaseSkuDetails>();
			try {
				ArrayList<String> tempIdList = new ArrayList<String>();
				for (int i = 0; i < ids.length; ++i) {
					tempIdList.add(ids[i]);
				}
				LogWrap.info("KID", "[PurchaseSkuDetailBackgroundProcessFunction] ids : " + tempIdList);
				Bundle tempQuerySkus = new Bundle();
				tempQuerySkus.putStringArrayList("ITEM_ID_LIST", tempIdList);
				LogWrap.info("KID", "[PurchaseSkuDetailBackgroundProcessFunction] packageName : " + getPackageName());
				Bundle tempSkuDetails = mInAppBillingService.getSkuDetails(billingApiVersion, getPackageName(), "inapp", tempQuerySkus);
				int result = tempSkuDetails.getInt("RESPONSE_CODE");
				LogWrap.info("KID", "[PurchaseSkuDetailBackgroundProcessFunction] response : " + result);
				if (result == 0) {
					ArrayList<String> tempSkuDetailsList = tempSkuDetails.getStringArrayList("DETAILS_LIST");
					for (String skuDetail : tempSkuDetailsList) {
						try {
							JSONObject object = new JSONObject(skuDetail);
							PurchaseSkuDetails tempSkuDetail = new PurchaseSkuDetails();
							tempSkuDetail.setProductId(object.getString("productId"));
							tempSkuDetail.setTitle(object.getString("title"));
							tempSkuDetail.setPriceCurrencyCode(object.getString("price_currency_code"));
							// Prices are in micros, so 120000000 means 120.00 in the item's
							// currency.
							tempSkuDetail.setPriceAmountMicros(object.getLong("price_amount_micros"));
							tempSkuDetail.setPrice(object.getString("price"));
							temp_result_list.add(tempSkuDetail);
						} catch (JSONException e) {
							e.printStackTrace();
							return new ArrayList<PurchaseSkuDetails>();
						}
					}
				}
				return temp_result_list;
			} catch (RemoteException e) {
				LogWrap.info("KID", e.getMessage());
				e.printStackTrace();
			}
			return new ArrayList<PurchaseSkuDetails>();
		}
	};
	/**
	 * Starts as an error. Response 0 launches the purchase UI under request code 1003, and the
	 * outcome arrives in onActivityResult. 1 sets result 2. 7 searches owned purchases for this id
	 * and returns result 3 with its token and signature. 2 to 6 and 8 set result 4. Other codes
	 * leave the error set with no result.
	 */
	private final PurchaseBuyFetcher purchaseBuyFunction = new PurchaseBuyFetcher() {
		@Override
		public PurchaseBuy fetch(String id) {
			PurchaseBuy purchaseBuy = new PurchaseBuy();
			purchaseBuy.setError(true);
			try {
				Bundle bundle = mInAppBillingService.getBuyIntent(billingApiVersion, getPackageName(), id, "inapp", "kid");
				int result = bundle.getInt("RESPONSE_CODE");
				LogWrap.info("KID", "[PurchaseBuyBackgroundProcessFunction] result : " + result);
				if (result == 0) {
					LogWrap.info("KID", "[PurchaseBuyBackgroundProcessFunction] buy ok");
					PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
					if (pendingIntent == null || pendingIntent.getIntentSender() == null) {
						LogWrap.info("KID", "buy intent error");
						return purchaseBuy;
					} else {
						try {
							purchaseBuy.setError(false);
							// Request code 1003 must match the case in onActivityResult.
							startIntentSenderForResult(
								pendingIntent.getIntentSender(),
								1003,    // requestCode
								new Intent(),// fillInIntent.
								0,
								0,
								0);
							return purchaseBuy;
						} catch (IntentSender.SendIntentException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					}
				} else if (result == 1) {
					LogWrap.info("KID", "[PurchaseBuyBackgroundProcessFunction] canceled");
					purchaseBuy.setResult(2);
				} else if (result == 7) {
					LogWrap.info("KID", "[PurchaseBuyBackgroundProcessFunction] already owned");
					try {
						Bundle _bundle = mInAppBillingService.getPurchases(billingApiVersion, getPackageName(), "inapp", null);
						int temp_result = _bundle.getInt("RESPONSE_CODE");
						if (temp_result == 0) {
							_bundle.getString("INAPP_CONTINUATION_TOKEN");
							ArrayList< String > purchaseDataList = _bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
							ArrayList< String > signatureList = _bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
							// The data and signature lists are parallel, so index i in one
							// describes the same purchase as index i in the other.
							for (int i = 0; i < purchaseDataList.size(); ++i) {
								String _purchase_data = purchaseDataList.get(i);
								String _signature = signatureList.get(i);
								JSONObject object = new JSONObject(_purchase_data);
								String product_id = object.getString("productId");
								String purchase_token = object.getString("purchaseToken");
								if (product_id.equals(id)) {
									LogWrap.info("KID", "[PurchaseBuyBackgroundProcessFunction] product_id : " + product_id);
									LogWrap.info("KID", "[PurchaseBuyBackgroundProcessFunction] purchase_token : ***");
									LogWrap.info("KID", "[PurchaseBuyBackgroundProcessFunction] purchase_data : ***");
									LogWrap.info("KID", "[PurchaseBuyBackgroundProcessFunction] signature_data : " + _signature);
									purchaseBuy.setProductId(product_id);
									purchaseBuy.setPurchaseToken(purchase_token);
									purchaseBuy.setPurchaseData(_purchase_data);
									purchaseBuy.setSignature(_signature);
									purchaseBuy.setResult(3);
									return purchaseBuy;
								}
							}
						} else {
							LogWrap.info("KID", "[PurchaseBuyBackgroundProcessFunction] get purchases error " + temp_result);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (result == 2 || result == 3 || result == 4 || result == 5 || result == 6 || result == 8) {
					LogWrap.info("KID", "[PurchaseBuyBackgroundProcessFunction] error");
					purchaseBuy.setResult(4);
				}
			} catch (RemoteException e) {
				LogWrap.info("KID", e.getMessage());
				e.printStackTrace();
			}
			return purchaseBuy;
		}
	};
	/**
	 * Returns true whether or not the call succeeds. The consume response code is only logged.
	 */
	private final PurchaseConsumer purchaseConsumeFunction = new PurchaseConsumer() {
		@Override
		public Boolean consume(String token) {
			try {
				int result = mInAppBillingService.consumePurchase(billingApiVersion, getPackageName(), token);
				LogWrap.info("KID", "[PurchaseConsumeBackgroundProcessFunction] consume response : " + result);
				return true;
			} catch (RemoteException e) {
				LogWrap.info("KID", e.getMessage());
				e.printStackTrace();
			}
			return true;
		}
	};
	/**
	 * Returns the first owned item as result 3, so native can finish one pending transaction per
	 * call. It returns null when the service is not connected, the response is non-zero, nothing
	 * is owned, or parsing or the remote call fails.
	 */
	private final PurchaseBuySource purchaseCheckTransactionFunction = new PurchaseBuySource() {
		@Override
		public PurchaseBuy provide() {
			LogWrap.info("KID", "[PurchaseCheckTransactionBackgroundProcessFunction] start");
			if (mInAppBillingService == null) {
				LogWrap.info("KID", "[PurchaseCheckTransactionBackgroundProcessFunction] mInAppBillingService is null.... return");
				return null;
			}
			try {
				if (getPackageName() == null) {
					LogWrap.info("KID", "[PurchaseCheckTransactionBackgroundProcessFunction]  : getPackageName() is null");
				}
				if (getApplication() == null) {
					LogWrap.info("KID", "[PurchaseCheckTransactionBackgroundProcessFunction]  : getApplication() is null");
				}
				if (getApplication().getPackageName() == null) {
					LogWrap.info("KID", "[PurchaseCheckTransactionBackgroundProcessFunction]  : getApplication().getPackageName() is null");
				}
				Bundle ownedItems = mInAppBillingService.getPurchases(billingApiVersion, getPackageName(),"inapp", null);
				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response == 0) {
					ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String>  signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					if (ownedSkus != null) {
						LogWrap.info("KID", "[PurchaseCheckTransactionBackgroundProcessFunction] skus : " + ownedSkus.toString());
					}
					if (purchaseDataList != null) {
						LogWrap.info("KID", "[PurchaseCheckTransactionBackgroundProcessFunction] data : " + purchaseDataList.size() + " items");
					}
					if (signatureList != null) {
						LogWrap.info("KID", "[PurchaseCheckTransactionBackgroundProcessFunction] sig : " + signatureList.toString());
					}
					// Only index 0 is used, and the three lists are read at the same index as
					// parallel entries.
					if (ownedSkus.size() > 0) {
						String purchaseData = purchaseDataList.get(0);
						String productId = ownedSkus.get(0);
						String signature =  signatureList.get(0);
						JSONObject object = new JSONObject(purchaseData);
						String purchaseToken = object.getString("purchaseToken");
						LogWrap.info("KID", "[PurchaseCheckTransactionBackgroundProcessFunction] product_id : " + productId);
						LogWrap.info("KID", "[PurchaseCheckTransactionBackgroundProcessFunction] purchase_token : ***");
						LogWrap.info("KID", "[PurchaseCheckTransactionBackgroundProcessFunction] purchase_data : ***");
						LogWrap.info("KID", "[PurchaseCheckTransactionBackgroundProcessFunction] signature_data : " + signature);
						PurchaseBuy purchaseBuy = new PurchaseBuy();
						purchaseBuy.setProductId(productId);
						purchaseBuy.setPurchaseToken(purchaseToken);
						purchaseBuy.setPurchaseData(purchaseData);
						purchaseBuy.setSignature(signature);
						purchaseBuy.setResult(3);
						return purchaseBuy;
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	};
	/**
	 * False once the overlay has been torn down.
	 */
	private boolean isMenuTableVisible() {
		if (menuTable == null) {
			return false;
		}
		return (menuTable.getVisibility() == View.VISIBLE);
	}
	/**
	 * Changes visibility only when the requested state differs from the current one; otherwise it
	 * returns without touching the view.
	 */
	private void setMenuTableVisible(boolean visible) {
		if (menuTable == null) {
			return;
		}
		if (menuTable.getVisibility() == View.VISIBLE) {
			if (visible == true) {
				return;
			}
			menuTable.setVisibility(View.GONE);
		} else {
			if (visible == false) {
				return;
			}
			menuTable.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs once per rendered frame. It polls connectivity and passes the result to native. Missing
	 * network info counts as offline.
	 */
	private final PerFrameProcessCallback mPerFrameProcessCallback = new PerFrameProcessCallback() {
		@Override
		public void onPerFrameProcess() {
			boolean enableNetwork = false;
			{
				ConnectivityManager connectivityMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityMgr.getActiveNetworkInfo();
				if (networkInfo != null) {
					if (networkInfo.isConnected()) {
						enableNetwork = true;
					} else {
						enableNetwork = false;
					}
				}
			}
			JniLib.nativeSetConnectionState(enableNetwork);
		}
	};

	/**
	 * Swaps the gray button and the colored layout only on a state change. Going to signed-out
	 * also collapses the menu, so it is closed when the layout next appears.
	 */
	private void updateGooglePlayLayout(boolean isSignInSuccess) {
		if (googlePlayLayout == null) {
			return;
		}
		if (googlePlayGrayButton == null) {
			return;
		}
		if (googlePlayLayout.getVisibility() == View.VISIBLE) {
			if (isSignInSuccess == false) {
				googlePlayGrayButton.setVisibility(View.VISIBLE);
				googlePlayLayout.setVisibility(View.GONE);
				setMenuTableVisible(false);
			}
		} else {
			if (isSignInSuccess == true) {
				googlePlayGrayButton.setVisibility(View.GONE);
				googlePlayLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onSignInFailed() {
		LogWrap.info("GooglePlay", "サインインに失敗");
		this.updateGooglePlayLayout(false);
	}

	@Override
	public void onSignInSucceeded() {
		LogWrap.info("GooglePlay", "サインインに成功");
		this.updateGooglePlayLayout(true);
	}

	@Override
	public void onAchievementsClosed() {
		LogWrap.info("GooglePlay", "実績を閉じた");
		// Re-syncs the overlay with the helper's current sign-in state once the achievements UI
		// closes.
		this.updateGooglePlayLayout(this.isSignedIn());
	}

	@Override
	public void onLeaderboardClosed() {
		LogWrap.info("GooglePlay", "リーダーボードを閉じた");
		this.updateGooglePlayLayout(this.isSignedIn());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 1003:
				if (resultCode == Activity.RESULT_OK) {
					// A missing extra reads as 0 and is treated as success.
					int response = data.getIntExtra("RESPONSE_CODE", 0);
					String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
					String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
					if (response == 0) {
						try {
							LogWrap.info("KID", "[onActivityResult] " + requestCode + " : buy ok");
							JSONObject object = new JSONObject(purchaseData);
							String full_id = object.getString("productId");
							{
								ArrayList<String> idList = new ArrayList<String>();
								idList.add(full_id);
								Bundle bundle = new Bundle();
								bundle.putStringArrayList("ITEM_ID_LIST", idList);
								// Looks up details for just the purchased id to get its price and
								// currency for revenue tracking.
								Bundle skuDetails = mInAppBillingService.getSkuDetails(billingApiVersion, getPackageName(), "inapp", bundle);
								int result = skuDetails.getInt("RESPONSE_CODE");
								LogWrap.info("KID", "[onActivityResult] getSkuDetails response : " + result);
								if (result == 0) {
									ArrayList<String> skuDetailsList = skuDetails.getStringArrayList("DETAILS_LIST");
									if (skuDetailsList != null) {
										if (skuDetailsList.size() > 0) {
											String item = skuDetailsList.get(0);
											try {
												JSONObject itemObj = new JSONObject(item);
												String title = itemObj.getString("title");
												String price_currency_code = itemObj.getString("price_currency_code");
												// Converts micros to units: 120000000 becomes 120.0.
												// Float keeps about seven significant digits.
												float price_amount_micros = Long.parseLong(itemObj.getString("price_amount_micros")) / 1000000.0f;
												LogWrap.info("KID", "[onActivityResult] send pt info : " + title + " : " + price_currency_code + " : " + price_amount_micros);
												AdjustEvent adjustEvent = new AdjustEvent(JniLib.nativeGetAdjustPurchaseEventID());
												adjustEvent.setRevenue(price_amount_micros, price_currency_code);
												Adjust.trackEvent(adjustEvent);
												GrowthPush.getInstance().trackEvent(JniLib.nativeGetGrowthPushPurchaseEventID());
												// Replaces the currency sent in onCreate with the
												// one just paid in.
												JniLib.nativeSetLocaleCodes(Locale.getDefault().getCountry(), price_currency_code);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}
								}
							}
							// Runs even when the details lookup returns a non-zero code or an
							// empty list. A RemoteException from getSkuDetails jumps to the catch
							// and skips this step.
							PurchaseBuy purchaseBuy = new PurchaseBuy();
							purchaseBuy.setProductId(object.getString("productId"));
							purchaseBuy.setPurchaseToken(object.getString("purchaseToken"));
							purchaseBuy.setPurchaseData(purchaseData);
							purchaseBuy.setSignature(dataSignature);
							purchaseBuy.setResult(1);
							JniLib.nativeFinishPurchaseBuy(purchaseBuy);
						} catch (JSONException e) {
							LogWrap.info("KID", "Failed to parse purchase data.");
							e.printStackTrace();
						} catch (RemoteException e) {
							LogWrap.info("KID", "Failed to getPurchases.");
							e.printStackTrace();
						}
					} else if (response == 1) {
						LogWrap.info("KID", "[onActivityResult] " + requestCode + " : canceled1");
						PurchaseBuy purchaseBuy = new PurchaseBuy();
						purchaseBuy.setResult(2);
						JniLib.nativeFinishPurchaseBuy(purchaseBuy);
					}
				} else if (resultCode == Activity.RESULT_CANCELED) {
					LogWrap.info("KID", "[onActivityResult] " + requestCode + " : canceled2");
					PurchaseBuy purchaseBuy = new PurchaseBuy();
					purchaseBuy.setResult(2);
					JniLib.nativeFinishPurchaseBuy(purchaseBuy);
				}
				break;
			default:
				break;
		}
	}
	@Override
	public void onClick(View view) {
		if (googlePlayGrayButton != null && googlePlayGrayButton.equals(view))
		{
			openPlayStoreListing(null);
		}
		else if (signOutButton != null && signOutButton.equals(view))
		{
			signOut();
			this.updateGooglePlayLayout(false);

		}
		else if (achievementsButton != null && achievementsButton.equals(view))
		{
			openAchievementUI();
		}
		else if (googlePlayButton != null && googlePlayButton.equals(view))
		{
			if (isMenuTableVisible()) {
				setMenuTableVisible(false);
				return;
			}
			setMenuTableVisible(true);
		}
	}

}
