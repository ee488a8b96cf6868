// Stand-in for the SmartBeat crash-reporting SDK, which is not served here: it only keeps the
// user id, extra data (last value per key), log lines and whether an activity is resumed.
package com.smrtbeat;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SmartBeat {
	private static String userId;
	private static final Map<String, String> extraData = new LinkedHashMap<String, String>();
	private static final List<String> logs = new ArrayList<String>();
	private static boolean resumed;

	private SmartBeat() {
	}

	public static synchronized void setUserId(String id) {
		userId = id;
	}

	public static synchronized void addExtraData(String key, String value) {
		extraData.put(key, value);
	}

	public static synchronized void log(String line) {
		logs.add(line);
	}

	public static synchronized void notifyOnResume(Activity activity) {
		resumed = true;
	}

	public static synchronized void notifyOnPause(Activity activity) {
		resumed = false;
	}

	public static synchronized String getUserId() {
		return userId;
	}

	public static synchronized Map<String, String> getExtraData() {
		return new LinkedHashMap<String, String>(extraData);
	}

	public static synchronized List<String> getLogs() {
		return new ArrayList<String>(logs);
	}

	public static synchronized boolean isResumed() {
		return resumed;
	}
}
