package com.meldavex.jet;

import android.os.Bundle;

/**
 * The engine's bridge. The natives are implemented by libkid, which MainActivity loads.
 */
public class JetJniLib {
	private static CreateNetworkLoaderCallback networkLoaderCallback;

	public static native void init();
	public static native void step(int skip);
	public static native void resize(int width, int height);
	public static native void networkPooling();
	public static native void onTouch(int action, int id, int x, int y);
	public static native void setCPUInfo(float clock, int cores);
	public static native void setDispDpi(int dpi);
	public static native void setSDKVersion(int version);
	public static native void setLoadingFlag(boolean loading);
	public static native void onCloseWebView(int page);
	public static native void retSoftwareKeyboard(String text);
	public static native void onResume();
	public static native void onPause();
	public static native void onDestroy();
	public static native void onTrimMemory(int level);
	public static native void onKeyUp(int key);
	public static native void onKeyDown(int key);
	// The result of an HTTP load: the loader id, the HTTP status (-1 on failure) and the body.
	public static native void onNetworkLoadFinished(int loaderId, int status, byte[] body);

	public static void setNetworkLoaderCallback(CreateNetworkLoaderCallback callback) {
		networkLoaderCallback = callback;
	}

	// The engine asks for an HTTP load here: a GET, or a POST when body is not null.
	public static void requestNetworkLoad(int loaderId, String url, byte[] body) {
		Bundle arguments = new Bundle();
		arguments.putString("url", url);
		arguments.putByteArray("body", body);
		networkLoaderCallback.onCreateNetworkLoader(loaderId, arguments);
	}
}
