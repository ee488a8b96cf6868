/*
 * Checks the services the engine reaches through MainSurfaceView and JetJniLib by reading the
 * engine log or Robolectric shadows: frame pacing, connection state, HTTP loads, the web view
 * overlay, the keyboard dialog and its filters, local notifications, clipboard and browser,
 * gyroscope, touches, and CPU and DPI reports. Frames are not run on a GL thread: the test reads
 * the private renderer by reflection and calls shouldDraw and drawFrame itself. HTTP loads go to a
 * local HttpServer that echoes each request. Frame rate and skip mode are static, so the frame
 * test restores them in a finally block before later tests run.
 */
package com.meldavex.kid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;
import static com.meldavex.jet.MainSurfaceView.*;
import static android.net.NetworkInfo.DetailedState.*;

import android.app.*;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.*;
import android.hardware.*;
import android.net.*;
import android.os.*;
import android.text.InputType;
import android.text.SpannableString;
import android.view.*;
import android.view.MotionEvent.*;
import android.webkit.*;
import android.widget.*;

import com.meldavex.jet.*;
import com.meldavex.jet.CustomGLSurfaceView.Renderer;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.*;
import org.robolectric.shadows.*;

public class SurfaceTest extends KidTestBase {
	/**
	 * Created by serve() and stopped after each test, even when the test fails.
	 */
	private HttpServer server;
	/**
	 * Counts the requests that reached the server, so a test can show a load never left the
	 * device.
	 */
	private final AtomicInteger hits = new AtomicInteger();

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
	}

	private String serve() throws Exception {
		// Port 0 lets the system choose a free port, which goes into the returned base URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			hits.incrementAndGet();
			// The body's first line is echoed after the method: a GET without a body reads null
			// and gives "GET:null".
			String in = new BufferedReader(new InputStreamReader(x.getRequestBody())).readLine();
			byte[] out = (x.getRequestMethod() + ":" + in).getBytes();
			// Any path of /missing answers 404, while the body is still echoed.
			x.sendResponseHeaders(x.getRequestURI().getPath().equals("/missing") ? 404 : 200, out.length);
			x.getResponseBody().write(out);
			x.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Joins the matching lines with spaces, so a whole call sequence compares as one string.
	 */
	private static String calls(String regex) {
		return engine().stream().filter(l -> l.matches(regex)).collect(Collectors.joining(" "));
	}

	// Runs n frames as the GL thread does; the step flags the engine received.
	private static String frames(Renderer r, int n) {
		// Clearing the log first leaves only this run's lines, which also drops earlier engine
		// lines for any later assertion.
		ShadowLog.clear();
		for (int i = 0; i < n; ++i) {
			r.shouldDraw();
			r.drawFrame(null);
		}
		// Drops every non-digit; the assertions expect one digit per frame, so six frames give six
		// digits such as 110110.
		return calls("step.*").replaceAll("\\D", "");
	}

	private void network(NetworkInfo info) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	private CharSequence clip() {
		return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText();
	}

	@Test
	public void frameLoopFollowsRateAndSkipMode() {
		MainSurfaceView v = launch().surfaceView;
		// Read by reflection because the test drives the renderer itself.
		Renderer r = getField(v, "renderer");
		r.onSurfaceCreated(null, null);
		r.onSurfaceChanged(null, 640, 480);
		// The SDK version is the one this Robolectric run emulates.
		assertEquals("init() setSDKVersion(35) resize(640, 480)", calls("(init|setSDK|resize).*"));
		try {
			// A million frames a second makes each frame late at once; the assertions give pattern
			// 110 for modes 2 and 0 and 101 for mode 1.
			cppSetFrameRate(1000000);
			cppSetFrameSkipFixed(2);
			assertEquals("110110", frames(r, 6));
			// Mode 1: three frames outlast 3.3 us, so each first of three is late too.
			cppSetFrameSkipFixed(1);
			assertEquals("101101", frames(r, 6));
			cppSetFrameSkipFixed(0);
			assertEquals("110110", frames(r, 6));
			cppSetFrameRate(30);
			// At 30 frames a second, the three back-to-back frames all give 0.
			assertEquals("000", frames(r, 3));
			// Those three frames give one networkPooling call each.
			assertEquals(3, calls("networkPooling.*").split(" ").length);
		} finally {
			// Static values restored to 60 and mode 0, so other tests see the usual pacing.
			cppSetFrameRate(60);
			cppSetFrameSkipFixed(0);
		}
		((ViewGroup) v.getParent()).removeView(v);
		assertEngineReceived("onDestroy()");
	}

	@Test
	public void eachFrameSendsConnectionState() {
		Renderer r = getField(launch().surfaceView, "renderer");
		// Mobile, Wi-Fi, disconnected mobile, none.
		for (int i = 0; i < 4; ++i) {
			// i runs as connected mobile, connected Wi-Fi, disconnected mobile, then no network;
			// type i % 2 is 0 for mobile and 1 for Wi-Fi.
			NetworkInfo n = ShadowNetworkInfo.newInstance(i < 2 ? CONNECTED : DISCONNECTED,
				i % 2, 0, true, i < 2);
			setField(n, "mTypeName", i % 2 == 0 ? "MOBILE" : "WIFI");
			// Only the first two cases are connected, so the engine expects true, true, false,
			// false.
			network(i < 3 ? n : null);
			frames(r, 1);
			assertEngineReceived("nativeSetConnectionState(" + (i < 2) + ")");
		}
	}

	@Test
	public void httpLoadGivesStatusAndBody() throws Exception {
		launch();
		String url = serve();
		// A null body is a GET and a body is a POST, as the echoed "GET:null" and "POST:a=1" show.
		JetJniLib.requestNetworkLoad(7, url, null);
		JetJniLib.requestNetworkLoad(8, url, "a=1".getBytes());
		idle();
		assertEngineReceived("onNetworkLoadFinished(7, 200, GET:null)");
		assertEngineReceived("onNetworkLoadFinished(8, 200, POST:a=1)");
		// With no active network, the load fails at once with -1 and a null body; hits stays at 2.
		network(null);
		JetJniLib.requestNetworkLoad(9, url, null);
		idle();
		assertEngineReceived("onNetworkLoadFinished(9, -1, null)");
		assertEquals(2, hits.get());
	}

	@Test
	public void httpErrorStatusAndFailure() throws Exception {
		launch();
		String url = serve();
		JetJniLib.requestNetworkLoad(10, url + "/missing", null);
		idle();
		assertEngineReceived("onNetworkLoadFinished(10, 404, GET:null)");
		// Once the server has stopped, the connection fails and the engine gets -1.
		server.stop(0);
		JetJniLib.requestNetworkLoad(11, url, null);
		idle();
		assertEngineReceived("onNetworkLoadFinished(11, -1, null)");
	}

	@Test
	public void webViewOpensAtFractionAndCloses() {
		MainSurfaceView v = launch().surfaceView;
		ViewGroup root = (ViewGroup) v.getParent();
		// Set before the open, and still applied to the web view that the open creates.
		v.cppSetWebViewBackgroundColor(0x1234);
		// Fractions of the surface: 0.25 x 320 = 80, 0.5 x 470 = 235, 0.5 x 320 = 160, and 0.25 x
		// 470 = 117.5, which is cut to 117.
		v.cppOpenWebView("page.html", 0.25f, 0.5f, 0.5f, 0.25f, true);
		idle();
		WebView web = (WebView) root.getChildAt(root.getChildCount() - 1);
		FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) web.getLayoutParams();
		// The surface is Robolectric's 320 x 470 screen.
		assertArrayEquals(new int[] {80, 235, 160, 117}, new int[] {p.leftMargin, p.topMargin, p.width, p.height});
		ShadowWebView s = shadowOf(web);
		// A relative name is expected to load from the app's files folder under external storage.
		assertEquals("file:///" + Environment.getExternalStorageDirectory().getPath()
			+ "/AppData/data/com.meldavex.kid/files/page.html", s.getLastLoadedUrl());
		// The cache is cleared because the open passed true; the reuse test passes false and sees
		// no clear.
		assertTrue(s.wasClearCacheCalled());
		assertEquals(0x1234, s.getBackgroundColor());
		v.cppCloseWebView();
		idle();
		assertNull(web.getParent());
		assertTrue(s.wasDestroyCalled());
	}

	@Test
	public void webViewReuseLinksAndPageEvents() {
		MainActivity a = launch();
		MainSurfaceView v = a.surfaceView;
		ViewGroup root = (ViewGroup) v.getParent();
		int children = root.getChildCount();
		v.cppOpenWebView("http://h/p", 0, 0, 1, 1, false);
		// The second open reuses the same view: only one child is added, and it shows the later
		// URL.
		v.cppOpenWebView("http://h/q", 0, 0, 1, 1, false);
		v.cppSetWebViewBackgroundColor(5);
		idle();
		assertEquals(children + 1, root.getChildCount());
		WebView web = (WebView) root.getChildAt(children);
		ShadowWebView s = shadowOf(web);
		assertEquals("http://h/q", s.getLastLoadedUrl());
		assertFalse(s.wasClearCacheCalled());
		assertEquals(5, s.getBackgroundColor());
		WebViewClient c = s.getWebViewClient();
		// A #_copy link copies "code" to the clipboard and is kept from loading.
		assertTrue(c.shouldOverrideUrlLoading(web, "http://h/code#_copy"));
		assertEquals("code", clip());
		// A #_blank link opens the browser on the URL without its fragment.
		assertTrue(c.shouldOverrideUrlLoading(web, "http://h/x#_blank"));
		assertEquals("http://h/x", shadowOf(a).getNextStartedActivity().getDataString());
		// _close3 closes with code 3, while _close and _closex both give 0.
		assertTrue(c.shouldOverrideUrlLoading(web, "http://h/#_close3"));
		assertTrue(c.shouldOverrideUrlLoading(web, "http://h/#_close"));
		assertTrue(c.shouldOverrideUrlLoading(web, "http://h/#_closex"));
		// A link without a marked fragment loads in the view as usual.
		assertFalse(c.shouldOverrideUrlLoading(web, "http://h/next"));
		// Page start sets the loading flag, and both finish and error clear it. Closing the window
		// reports code 0.
		c.onPageStarted(web, "u", null);
		c.onPageFinished(web, "u");
		c.onReceivedError(web, -2, "e", "u");
		s.getWebChromeClient().onCloseWindow(web);
		assertEquals("onCloseWebView(3) onCloseWebView(0) onCloseWebView(0) setLoadingFlag(true) setLoadingFlag(false)"
			+ " setLoadingFlag(false) onCloseWebView(0)", calls("(onClose|setLoading).*"));
		v.cppCloseWebView();
		idle();
	}

	/**
	 * The title is "Name" and the starting text is "7"; the dialog is the latest one shown.
	 */
	private static AlertDialog keyboard(MainActivity a, int type, int length, boolean multi) {
		a.surfaceView.cppShowSoftwareKeyboard(type, length, "Name", "7", multi);
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static EditText typed(MainActivity a, int type, boolean multi, CharSequence text) {
		EditText e = (EditText) shadowOf(keyboard(a, type, 20, multi)).getView();
		e.setText(text);
		return e;
	}

	private static boolean kid(String msg) {
		return ShadowLog.getLogsForTag("KID").stream().anyMatch(l -> msg.equals(l.msg));
	}

	@Test
	public void softwareKeyboardReturnsText() {
		MainActivity a = launch();
		AlertDialog d = keyboard(a, 3, 7, false);
		assertEquals("Name", shadowOf(d).getTitle());
		EditText e = (EditText) shadowOf(d).getView();
		assertEquals("7", e.getText().toString());
		assertTrue(kid("ソフトウェアキーボードを開いた"));
		// The expected 123456 is what cutting the text to seven characters, 12a3456, and then
		// dropping the letter gives.
		e.setText("12a3456789");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEngineReceived("retSoftwareKeyboard(123456)");
		assertTrue(kid("ソフトウェアキーボードを閉じた"));
		// Cancelling sends null to the engine instead of text.
		keyboard(a, 3, 7, false).cancel();
		idle();
		assertEngineReceived("retSoftwareKeyboard(null)");
	}

	@Test
	public void keyboardFiltersInputPerType() {
		MainActivity a = launch();
		// Latin letters, a space, a digit, hiragana, katakana, kanji, a full-width letter and a
		// symbol, for each type to filter.
		String in = "aZ 1あア漢Ａ☃";
		// Type 1 keeps only the space, hiragana and katakana.
		assertEquals(" あア", typed(a, 1, false, in).getText().toString());
		assertEquals("aZ 1", typed(a, 2, false, in).getText().toString());
		// Composing text from a soft keyboard arrives spanned.
		assertEquals("1", typed(a, 3, false, new SpannableString(in)).getText().toString());
		assertEquals("12", typed(a, 3, false, new SpannableString("12")).getText().toString());
		EditText e = typed(a, 4, false, in);
		// Type 4 keeps ASCII letters and digits without the space, and hides the input as a
		// password.
		assertEquals("aZ1", e.getText().toString());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, e.getInputType());
		e = typed(a, 5, true, in);
		// Type 5 keeps all but the symbol and allows several lines.
		assertEquals("aZ 1あア漢Ａ", e.getText().toString());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, e.getInputType());
	}

	private void importance(int importance) {
		// Robolectric reports this single process, so the receiver reads its importance from it.
		RunningAppProcessInfo p = new RunningAppProcessInfo("com.meldavex.kid", 1, null);
		p.importance = importance;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
			.setProcesses(Collections.singletonList(p));
	}

	@Test
	public void localNotificationAlarmAndReceiver() throws Exception {
		MainActivity a = launch();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
		ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		a.surfaceView.cppLocalNotificationShow("Come back", 600, 5);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// 600 seconds becomes a wake-up alarm 600000 ms from now, within one second.
		assertEquals(System.currentTimeMillis() + 600000, alarm.triggerAtTime, 1000);
		importance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		alarm.operation.send();
		idle();
		// While the app is in the foreground, the alarm posts no notification.
		assertEquals(0, notes.size());
		importance(RunningAppProcessInfo.IMPORTANCE_CACHED);
		alarm.operation.send();
		idle();
		// Once the app is cached, the notification is posted under the id 5 given to the show
		// call.
		Notification n = notes.getNotification(5);
		assertEquals("Kid", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back", n.extras.getString(Notification.EXTRA_TEXT));
		a.surfaceView.cppLocalNotificationCancel(5);
		// Cancelling by the same id removes the scheduled alarm.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void clipboardAndWebBrowser() {
		MainActivity a = launch();
		a.surfaceView.cppSetClipboard("c42");
		assertEquals("c42", clip());
		a.surfaceView.cppOpenWebBrowser("http://h/news");
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://h/news", i.getAction() + " " + i.getDataString());
	}

	@Test
	public void gyroscopeReadingsAndRegistration() {
		MainActivity a = launch();
		MainSurfaceView v = a.surfaceView;
		ShadowSensorManager s = shadowOf((SensorManager) a.getSystemService(Context.SENSOR_SERVICE));
		Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		s.addSensor(gyro);
		// The gyroscope was added after launch, so the manager is shut down and started again to
		// register for it.
		v.cppTermSensorManager();
		v.cppInitSensorManager();
		SensorEventListener l = s.getListeners().get(0);
		assertTrue(s.hasListener(l, gyro));
		assertEquals(0f, v.cppGetGyroSensorRotateX(), 0f);
		s.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, new float[] {1, 2, 3}).build());
		assertArrayEquals(new float[] {1, 2, 3},
			new float[] {v.cppGetGyroSensorRotateX(), v.cppGetGyroSensorRotateY(), v.cppGetGyroSensorRotateZ()}, 0f);
		// Pausing unregisters the listener and resuming registers it again.
		controller.pause();
		assertFalse(s.hasListener(l));
		controller.resume();
		assertTrue(s.hasListener(l, gyro));
		v.cppTermSensorManager();
		assertFalse(s.hasListener(l));
		// After shutdown, the readings go back to zero.
		assertEquals(0f, v.cppGetGyroSensorRotateY(), 0f);
	}

	private static MotionEvent twoPointers(int action) {
		PointerCoords[] c = {new PointerCoords(), new PointerCoords()};
		for (int i = 0; i < 2; ++i) {
			c[i].x = 11 + 19 * i;
			c[i].y = 21 + 19 * i;
		}
		// Pointer ids 1 and 4 at (11, 21) and (30, 40).
		return MotionEvent.obtain(0, 0, action, 2, new int[] {1, 4}, c, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheEngine() {
		MainSurfaceView v = launch().surfaceView;
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		v.dispatchTouchEvent(twoPointers(MotionEvent.ACTION_MOVE));
		// Lifts pointer index 1, which is pointer id 4.
		v.dispatchTouchEvent(twoPointers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
		// A move reports each pointer under action 2, and a pointer-up reports only the lifted
		// pointer under action 6.
		assertEquals("onTouch(0, 0, 10, 20) onTouch(2, 1, 11, 21) onTouch(2, 4, 30, 40) onTouch(6, 4, 30, 40)",
			calls("onTouch.*"));
	}

	@Test
	public void creationSendsCpuInfoAndDpi() {
		launch();
		File[] cpus = new File("/sys/devices/system/cpu/").listFiles((d, n) -> n.matches("cpu[0-9]+"));
		// The expected core count is the number of cpuN folders, or 1 if the folder cannot be
		// listed.
		assertTrue(calls("setCPUInfo.*").matches("setCPUInfo\\(\\d+\\.\\d+, " + (cpus == null ? 1 : cpus.length) + "\\)"));
		assertEngineReceived("setDispDpi(160)");
	}
}
