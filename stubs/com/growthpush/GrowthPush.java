// Stand-in for the GrowthPush push/analytics SDK, which is not served here: it only keeps what it
// is sent (events as "event" or "event:metadata", tags with a null value for setTag(key)).
package com.growthpush;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GrowthPush {
	private static final GrowthPush INSTANCE = new GrowthPush();

	public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	public final Map<String, String> tags = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	private String deviceToken;

	public static GrowthPush getInstance() {
		return INSTANCE;
	}

	public void trackEvent(String event) {
		events.add(event);
	}

	public void trackEvent(String event, String metadata) {
		events.add(event + ":" + metadata);
	}

	public void setTag(String key) {
		tags.put(key, null);
	}

	public void setTag(String key, String value) {
		tags.put(key, value);
	}

	/** Assigns a random device token on the first call and returns the same one afterwards. */
	public synchronized String registerGCM(Context context) {
		if (deviceToken == null) {
			deviceToken = UUID.randomUUID().toString();
		}
		return deviceToken;
	}
}
