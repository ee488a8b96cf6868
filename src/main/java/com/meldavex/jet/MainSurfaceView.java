/*
 * Runs the game's OpenGL ES 2.0 render loop and gives native code a set of cpp-prefixed entry
 * points into Android: an overlaid WebView, the gyroscope, alarm-based local notifications, the
 * clipboard, a text-input dialog and actions on the hosting activity. Nearly all state is static,
 * so the constructor fills it, a later instance overwrites it, and release() clears it. WebView
 * requests are packed into Messages and run by webViewHandler on the looper thread that built the
 * view. GameRenderer decides each frame whether to draw, from frameRate, fixedFrameSkip and
 * accumulated lag. EglContextFactory stores its context in sharedContext so createPbufferContext
 * can make a second context that shares its GL objects.
 */
package com.meldavex.jet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.EGL14;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class MainSurfaceView extends CustomGLSurfaceView {
    /**
     * Target frames per second. GameRenderer recomputes the frame length as 1000 / frameRate
     * milliseconds on every call, so 60 gives about 16.67 ms and a change takes effect on the next
     * frame.
     */
    private static int frameRate = 60;              // デフォルトのフレームレート
    /**
     * Upper limit on consecutive lag skips. GameRenderer overwrites it on every frame from
     * fixedFrameSkip: 1 for mode 1, 0 for mode 2, and 2 otherwise.
     */
    private static int maxFrameSkip = 2;            // 連続でスキップを許容する最大フレーム数
    /**
     * 1 draws two of every three frames, 2 draws one of every three, and any other value uses
     * lag-based skipping driven by frameDebt.
     */
    private static int fixedFrameSkip = 0;          // フレームスキップのモード（0:可変, 1・2:固定）
    private static Activity activity;
    private static FrameLayout rootLayout;
    private static ClipboardManager clipboard;
    /**
     * Created lazily by the first open message and set back to null by the close message, so its
     * non-null state tells whether a WebView is currently attached to rootLayout.
     */
    private static WebView webView;                 // WebView本体
    /**
     * Kept even when no WebView exists, so a colour set before opening is applied when the view is
     * created.
     */
    private static int webViewBackgroundColor = 0;  // WebViewの背景色
    /**
     * Handles message codes 0 (open or load), 1 (close and destroy) and 2 (set background colour).
     * Bundle keys must match the ones written by cppOpenWebView and cppSetWebViewBackgroundColor.
     */
    private static Handler webViewHandler;  // WebView関連のメッセージを処理するためのコールバック
    private static SensorManager sensorManager;
    private static SensorEventListener sensorListener;
    /**
     * Guard that makes registerSensors and unregisterSensors do nothing when repeated, so pause,
     * resume, init and term can call them in any order.
     */
    private static boolean sensorRegistered;
    /**
     * Latest three gyroscope values, written by the sensor listener. It exists only between
     * cppInitSensorManager and cppTermSensorManager, and the getters return 0 while it is null.
     */
    private static float[] gyroRotation;            // ジャイロの値
    private static PerFrameProcessCallback perFrameCallback; // 1フレームごとに呼び出すコールバック
    private static SoftwareKeyboardListener keyboardListener; // ソフトウェアキーボードの開閉時に利用
    /**
     * Context most recently made by EglContextFactory, cleared when that context is destroyed.
     * createPbufferContext needs it to share GL objects.
     */
    private static EGLContext sharedContext;
    /**
     * Second context and its 16x16 pbuffer surface, created together by createPbufferContext and
     * destroyed together by destroyPbufferContext.
     */
    private static EGLContext pbufferContext;
    private static EGLSurface pbufferSurface;

    /**
     * Stores the activity, layout and clipboard in statics, installs the EGL context factory,
     * config chooser and renderer, and sends CPU and DPI data to JetJniLib. It also builds the
     * WebView handler on the calling thread's looper.
     */
    public MainSurfaceView(Activity activity, FrameLayout parentLayout, Context context) {
        super(context);
        MainSurfaceView.activity = activity;
        MainSurfaceView.rootLayout = parentLayout;
        // Keyboard open and close notices go to the activity only when it implements
        // SoftwareKeyboardListener.
        if(activity instanceof SoftwareKeyboardListener) {
            keyboardListener = (SoftwareKeyboardListener)activity;
        }
        // クリップボードへのコピー用に取得
        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        setEGLContextFactory(new EglContextFactory());
        setEGLConfigChooser(new EglConfigChooser());

        // OpenGL ES 2.0 を有効化
        setEGLContextClientVersion(2);

        // 描画設定
        setRenderer(new GameRenderer());
        setPreserveEGLContextOnPause(true);
        // CPUの最大周波数とコア数をJNI側へ通知します
        try {
            // The sysfs value is read in kHz, so dividing by 1,000,000 gives GHz; for example
            // 2,400,000 becomes 2.4. A failed read yields 0, and any exception is swallowed so
            // construction still completes.
            int maxCpuFreq = CpuInfo.getMaxCpuFreq();
            int cpuCount = CpuInfo.getCpuCount();
            JetJniLib.setCPUInfo(maxCpuFreq / 1000000.0f , cpuCount);
            LogWrap.info("jet.test_jni", String.format("CPU Cores : %d, Clock : %fGHz\n", cpuCount, maxCpuFreq / 1000000.0));
        }
        catch(Exception e) {
            // 例外は無視する
        }

        // DPIを取得し設定
        DisplayMetrics metrics = new DisplayMetrics();
        // xdpi is rounded to the nearest integer by adding 0.5 before truncating, so 320.6 is sent
        // as 321.
        MainSurfaceView.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        JetJniLib.setDispDpi((int)(metrics.xdpi + 0.5f));

        // WebViewを処理するためのハンドラ
        webViewHandler = new Handler() {
            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public void handleMessage(Message message) {
                Bundle data = message.getData();
                // Code 0 builds the WebView only when none exists. For a WebView already open,
                // only the cache clear and the URL load happen, and the new position and size are
                // ignored.
                if(message.what == 0) {
                    String url = data.getString("url");
                    boolean isClearCache = data.getBoolean("is_clear_cache");
                    if(webView == null) {
                        // x, y, w and h are fractions of this view's size at the moment the
                        // message is handled. In a 1080x1920 view, x=0.1 and w=0.8 give a 108 px
                        // left margin and an 864 px width.
                        float x = data.getFloat("x");
                        float y = data.getFloat("y");
                        float width = data.getFloat("w");
                        float height = data.getFloat("h");

                        // 実際のピクセル単位に変換
                        int internalWidth = MainSurfaceView.this.getWidth();
                        int internalHeight = MainSurfaceView.this.getHeight();
                        width = width * internalWidth;
                        height = height * internalHeight;
                        x = x * internalWidth;
                        y = y * internalHeight;

                        // WebView初期化
                        webView = new WebView(MainSurfaceView.activity);
                        // window.close() で閉じられたときに通知するChromeClient
                        webView.setWebChromeClient(new CloseWindowChromeClient());
                        // WebViewClient（読み込み・エラーイベントを処理）
                        webView.setWebViewClient(new WebViewClient() {
                            // Loading flag: true when a page starts, false when it finishes or
                            // fails, so native code can show progress while the WebView loads.
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                LogWrap.info("jet.test_jni", "WebView onPageFinished");
                                JetJniLib.setLoadingFlag(false);
                            }
                            @Override
                            public void onPageStarted(WebView view, String url, Bitmap icon) {
                                super.onPageStarted(view, url, icon);
                                LogWrap.info("jet.test_jni", "WebView onPageStarted");
                                JetJniLib.setLoadingFlag(true);
                            }
                            @Override
                            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                super.onReceivedError(view, errorCode, description, failingUrl);
                                LogWrap.info("jet.test_jni", "WebView onReceivedError");
                                JetJniLib.setLoadingFlag(false);
                            }
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                // URL末尾の # 以降の指定（#_copy, #_blank, #_close）で独自の処理を行う
                                if(url.endsWith("#_copy")) {
                                    String str = url.substring(url.lastIndexOf("/") + 1, url.length() - 6);
                                    cppSetClipboard(Uri.decode(str));
                                    return true;
                                }
                                else if(url.endsWith("#_blank")) {
                                    String str = url.substring(0, url.length() - 7);
                                    cppOpenWebBrowser(str);
                                    return true;
                                }
                                // "#_close" can appear anywhere in the URL. Everything after it is
                                // parsed as a number: "...#_close3" sends 3, while an empty or
                                // non-numeric tail leaves page at 0.
                                int index = url.indexOf("#_close"); 
                                if(index != -1) {
                                    String number = url.substring(index + 7);
                                    int page = 0;
                                    if(number.length() > 0) {
                                        try {
                                            page = Integer.parseInt(number);
                                        }
                                        catch(NumberFormatException e) {
                                        }
                                    }
                                    // #_close の後の数字をJNIへ渡す（数字が無い場合は0）
                                    JetJniLib.onCloseWebView(page);
                                    return true;
                                }
                                // Any other URL gets the default WebViewClient handling.
                                return super.shouldOverrideUrlLoading(view, url);
                            }
                        });
                        // JavaScript有効化
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.setVerticalScrollbarOverlay(true);
                        webView.getSettings().setLoadWithOverviewMode(true);
                        webView.getSettings().setUseWideViewPort(true);
                        // ビルトインズーム無効化
                        webView.getSettings().setBuiltInZoomControls(false);
                        // 配置位置とサイズ
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)width, (int)height);
                        params.setMargins((int)x, (int)y, 0, 0);

                        // 背景色とソフトウェアレイヤーの設定
                        webView.setBackgroundColor(webViewBackgroundColor);
                        // The software layer is set only on API level 11 and above, where
                        // setLayerType exists.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                        }
                        // WebViewの追加と設定
                        rootLayout.addView(webView, params);
                    }
                    // 指定された場合はキャッシュを破棄
                    if(isClearCache) { 
                        // Runs for a new or an existing WebView, so a reload can be forced by
                        // sending the same URL with isClearCache set.
                        webView.clearCache(true);
                    }
                    // URLを読み込む
                    webView.loadUrl(url);
                }
                else if(message.what == 1) {
                    // WebViewが存在する場合は停止しリソースを解放
                    if(webView != null) {
                        // The view is removed first and loading is stopped. The clients are
                        // detached so late callbacks no longer reach the loading flag or
                        // onCloseWebView, and then it is destroyed. Nulling webView lets the next
                        // open message build a fresh one.
                        rootLayout.removeView(webView);
                        webView.stopLoading();
                        webView.setWebViewClient(null);
                        webView.setWebChromeClient(null);
                        webView.destroy();
                        webView = null;
                    }
                }
                else if(message.what == 2) {
                    // WebViewのバックグラウンドカラーを変更
                    webViewBackgroundColor = data.getInt("rgba");
                    if(webView != null) {
                        webView.setBackgroundColor(webViewBackgroundColor);
                    }
                }
            }
        };
    }

    //-- ローカル通知用のインテントを作成 --//
    private PendingIntent createNotificationIntent(String message, int id) {
        // PendingIntents match on request code and component, not on extras. Reusing id as the
        // request code lets cancel find the scheduled alarm even when message is null, and
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier one with the same id.
        Context context = activity.getApplicationContext();
        Intent template = new Intent(context, LocalNotificationReceiver.class);
        template.putExtra("notification_id", id);
        template.putExtra("message", message);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(activity, id, template, flags);
    }

    //-- 1フレームごとに処理を入れるためのコールバック設定 --//
    public static void setPerFrameCallback(PerFrameProcessCallback callback) {
        // The callback runs at the end of every drawFrame on the render thread; null disables it.
        perFrameCallback = callback;
    }

    //-- エラーチェック --//
    private static void checkEglError(String prompt, EGL10 egl) {
        int error;
        // デバッグ用にエラーメッセージを出力
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
            LogWrap.error("jet.test_jni", String.format("%s: EGL error: 0x%x", prompt, error));
        }
    }

    //-- フレームレートを変更します。 --//
    public static void cppSetFrameRate(int fps) {
        frameRate = fps;
    }

    //-- フレームスキップを固定で設定 --//
    public static void cppSetFrameSkipFixed(int flag) {
        fixedFrameSkip = flag;
    }

    //-- センサーを無効化する関数（内部関数） --//
    private void unregisterSensors() {
        // Does nothing before cppInitSensorManager, or when the listener is already unregistered.
        if(sensorManager == null || sensorRegistered == false) return;
        sensorRegistered = false;
        sensorManager.unregisterListener(sensorListener);
    }

    //-- onPause 実装 --//
    @Override
    public void onPause() {
        // Sensors follow the view's pause and resume, so the gyroscope is not sampled while
        // paused. registerSensors does nothing until cppInitSensorManager has run.
        super.onPause();
        unregisterSensors();
    }

    //-- onResume 実装 --//
    @Override
    public void onResume() {
        super.onResume();
        registerSensors();
    }

    //-- WebViewを閉じる --//
    public void cppCloseWebView() {
        // Close is queued, not run here, so it takes effect later on the handler's thread.
        Message message = new Message();
        message.what = 1;
        webViewHandler.sendMessage(message);
    }

    //-- ジャイロセンサーの値（x方向）--//
    public float cppGetGyroSensorRotateX() {
        // TYPE_GYROSCOPE reports rate of rotation in radians per second. The getters return the
        // last value received, or 0 when the sensor manager is not initialised.
        if(gyroRotation != null) {
            return gyroRotation[0];
        }
        return 0.0f;
    }

    //-- ジャイロセンサーの値（y方向）--//
    public float cppGetGyroSensorRotateY() {
        if(gyroRotation != null) {
            return gyroRotation[1];
        }
        return 0.0f;
    }

    //-- ジャイロセンサーの値（z方向）--//
    public float cppGetGyroSensorRotateZ() {
        if(gyroRotation != null) {
            return gyroRotation[2];
        }
        return 0.0f;
    }

    //-- Google Playゲームサービスと通信中かどうかを取得します。 --//
    public boolean cppGooglePlayIsConnecting() {
        boolean ret = false;
        // These methods act only when the activity is a BaseGameActivity. Otherwise the queries
        // return false and the actions do nothing.
        if(activity instanceof BaseGameActivity) {
            ret = ((BaseGameActivity)activity).isConnecting();
        }
        return ret;
    }

    //-- Google Playゲームサービスにログイン済みかどうかを取得します --//
    public boolean cppGooglePlayIsSignedIn() {
        boolean ret = false;
        if(activity instanceof BaseGameActivity) {
            ret = ((BaseGameActivity)activity).isSignedIn();
        }
        return ret;
    }

    //-- アチーブメントの一覧UIを開きます --//
    public void cppGooglePlayOpenAchievementUI() {
        if(activity instanceof BaseGameActivity) {
            ((BaseGameActivity)activity).openAchievementUI();
        }
    }

    //-- ログインを行います --//
    public void cppGooglePlaySignIn() {
        if(activity instanceof BaseGameActivity) {
            ((BaseGameActivity)activity).signIn();
        }
    }

    //-- ログアウトを行います --//
    public void cppGooglePlaySignOut() {
        if(activity instanceof BaseGameActivity) {
            ((BaseGameActivity)activity).signOut();
        }
    }

    //-- アチーブメントを解放します --//
    public void cppGooglePlayUnlockAchievement(String id) {
        if(activity instanceof BaseGameActivity) {
            ((BaseGameActivity)activity).unlockAchievement(id);
        }
    }

    //-- センサーマネージャーを初期化 --//
    public void cppInitSensorManager() {
        // A second call returns at once, so the listener is created and registered a single time
        // until cppTermSensorManager.
        if(sensorManager != null) return;
        sensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
        gyroRotation = new float[3];
        sensorRegistered = false;
        sensorListener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {}
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Events from other sensor types are ignored, so gyroRotation only ever holds
                // gyroscope values.
                if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                    gyroRotation[0] = event.values[0];
                    gyroRotation[1] = event.values[1];
                    gyroRotation[2] = event.values[2];
                }
            }
        };
        // Registers at once instead of waiting for the next onResume.
        registerSensors();
    }

    //-- ローカル通知のキャンセル --//
    public void cppLocalNotificationCancel(int id) {
        LogWrap.verbose("jet.test_jni", "cppLocalNotificationCancel");
        // Rebuilds the same PendingIntent from id alone. This cancels both the pending alarm and
        // the PendingIntent, but a notification already posted stays visible.
        PendingIntent pendingIntent = createNotificationIntent(null, id);
        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    //-- 指定秒数後にローカル通知を出す --//
    public void cppLocalNotificationShow(String message, int cnt, int id) {
        LogWrap.verbose("jet.test_jni", "cppLocalNotificationShow");
        PendingIntent pendingIntent = createNotificationIntent(message, id);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Fires cnt seconds from now; cnt=3600 fires one hour later. RTC_WAKEUP wakes the device,
        // and scheduling again with the same id replaces the earlier alarm.
        calendar.add(Calendar.SECOND, cnt);
        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    //-- 外部ブラウザを起動 --//
    public void cppOpenWebBrowser(String url) {
        // ACTION_VIEW hands the URI to whatever app handles it, usually a browser. The activity
        // must still be set, so this cannot run after release().
        Uri uri = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(i);
    }

    //-- WebViewのオープン処理 --//
    public void cppOpenWebView(String url, float x, float y, float width, float height, boolean isClearCache) {
        // ファイルの場合（スキーム指定が無い場合はローカルファイル指定とみなす）
        if(url.indexOf(":") == -1) {
            url = "file:///" + Environment.getExternalStorageDirectory().getPath() + "/AppData/data/" + activity.getPackageName() + "/files/" + url;
        }
        // WebView用のメッセージ
        Message message = new Message();
        // The keys written here must match the ones the handler reads for code 0.
        message.what = 0;
        Bundle data = new Bundle();
        data.putString("url", url);
        data.putFloat("x", x);
        data.putFloat("y", y);
        data.putFloat("w", width);
        data.putFloat("h", height);
        data.putBoolean("is_clear_cache", isClearCache);
        message.setData(data);
        webViewHandler.sendMessage(message);
    }

    //-- クリップボード機能設定 --//
    public void cppSetClipboard(String value) {
        // Replaces the system's primary clip with plain text carrying the label "TEXTLABEL".
        ClipData clip = ClipData.newPlainText("TEXTLABEL", value);
        clipboard.setPrimaryClip(clip);
    }

    //-- WebViewの背景色を設定（この色がシステムとしてのWebView背景色） --//
    public void cppSetWebViewBackgroundColor(int rgba) {
        Message message = new Message();
        message.what = 2;
        Bundle data = new Bundle();
        data.putInt("rgba", rgba);
        message.setData(data);
        webViewHandler.sendMessage(message);
    }

    //-- キーボードの表示 --//
    public void cppShowSoftwareKeyboard(int type, int length, String title, String input, boolean isMulti) {
        // The settings travel in the fragment's arguments, so onCreateDialog can read them again
        // when the fragment is recreated.
        TextDialogFragment fragment = new TextDialogFragment();
        Bundle data = new Bundle();
        data.putInt("type", type); 
        data.putInt("length", length);
        data.putString("title", title);
        data.putString("input", input);
        data.putBoolean("multi", isMulti);
        fragment.setArguments(data);

        // キーボードオープン時にリスナへ通知
        if(keyboardListener != null) {
            // The listener hears about the open before the dialog is shown. Each close path in
            // TextDialogFragment then sends the matching onKeyboardClosed.
            keyboardListener.onKeyboardOpened();
        }

        // A cancelable dialog lets back or a touch outside it go through onCancel, which returns
        // null like the cancel button.
        fragment.setCancelable(true);
        fragment.show(activity.getFragmentManager(), "dialog"); // ソフトウェアキーボード表示
    }

    //-- センサーマネージャーを終了 --//
    public void cppTermSensorManager() {
        // Does nothing if sensors were never initialised. Afterwards the getters return 0, and
        // cppInitSensorManager can set everything up again.
        if(sensorManager == null) return;
        unregisterSensors();
        sensorManager = null;
        sensorListener = null;
        sensorRegistered = false;
        gyroRotation = null;
    }

    //-- リソースの明示的な開放 --//
    public void release() {
        cppTermSensorManager();
        // 開いたままのWebViewは、閉じるメッセージの処理をその場で実行して破棄する
        if(webView != null) {
            // The close code runs directly instead of being queued, because webViewHandler is set
            // to null just below and a queued message would run after release. Message.obtain with
            // 1 sets what to the close code.
            webViewHandler.handleMessage(Message.obtain(webViewHandler, 1));
        }
        // After this, any cpp method that uses activity, clipboard or webViewHandler would throw,
        // so none may be called once release() has run.
        keyboardListener = null;
        activity = null;
        rootLayout = null;
        clipboard = null;
        webViewHandler = null;
        webView = null;
    }

    //-- pbufferコンテキストの作成 --//
    public void createPbufferContext() {
        // Without a main context there is nothing to share with, so nothing is created.
        if(sharedContext == null) return;

        // 共有コンテキストを作成し、呼び出したスレッドでカレントにする
        EGL10 egl = (EGL10)EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        // Picks a config with the same ordered search as the main surface, and that search logs
        // the chosen config again.
        EGLConfig config = new EglConfigChooser().chooseConfig(egl, display);
        int contextAttribs[] = { 
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, 
            EGL14.EGL_NONE 
        };
        // Passing sharedContext makes textures and buffers made on this context usable by the
        // render thread's context.
        pbufferContext = egl.eglCreateContext(display, config, sharedContext, contextAttribs);
        int surfaceAttribs[] = {
            EGL14.EGL_WIDTH, 16, 
            EGL14.EGL_HEIGHT, 16, 
            EGL10.EGL_NONE 
        };
        // The 16x16 pbuffer only provides a surface so the context can be made current. The
        // context is made current on the calling thread, so GL calls from that thread go to it
        // until destroyPbufferContext.
        pbufferSurface = egl.eglCreatePbufferSurface(display, config, surfaceAttribs);
        checkEglError("After eglCreateContext", egl);
        egl.eglMakeCurrent(display, pbufferSurface, pbufferSurface, pbufferContext);
    }

    //-- pbufferコンテキストの削除--//
    public void destroyPbufferContext() {
        // Surface is destroyed before context, and both fields are nulled so a later
        // createPbufferContext starts clean.
        if(pbufferContext != null) {
            EGL10 egl = (EGL10)EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            egl.eglDestroySurface(display, pbufferSurface);
            egl.eglDestroyContext(display, pbufferContext);
            pbufferSurface = null;
            pbufferContext = null;
        }
    }

    // センサーを有効化する関数
    public void registerSensors() {
        if(sensorManager == null || sensorRegistered == true) return;
        // The flag is set even when no gyroscope exists, so later calls do not search again. Only
        // the first gyroscope listed is used, at game-rate delivery.
        sensorRegistered = true;
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
        if (sensors.size() > 0) {
            Sensor sensor = sensors.get(0);
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    //-- タッチイベントを監視 --//
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Pointer index sits in the action's upper bits. When a second finger goes down, action
        // 0x0105 gives index 1 and masked action 5 (ACTION_POINTER_DOWN).
        int action = event.getAction();  // マルチタッチのチェック
        int actionIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int count = event.getPointerCount();

        float x = event.getX(actionIndex);
        float y = event.getY(actionIndex);
        int id = event.getPointerId(actionIndex);

        switch (action & MotionEvent.ACTION_MASK) {
            // A MOVE event carries all pointers, so each one is sent with its own id. Other
            // actions send only the pointer that changed. Coordinates are truncated to int.
            case MotionEvent.ACTION_MOVE :
                for(int i=0; i< count; i++) {
                    id = event.getPointerId(i);
                    JetJniLib.onTouch(event.getAction() & MotionEvent.ACTION_MASK, id, (int)event.getX(i), (int)event.getY(i));
                }
                break;
            default:
                JetJniLib.onTouch(action & MotionEvent.ACTION_MASK, id, (int)x, (int)y);
                break;
        }
        // Returning true consumes the DOWN event, which keeps the rest of the gesture coming to
        // this view.
        return true;
    }
    //================================================================================
    // 内部クラス
    //================================================================================

    // ソフトウェアキーボードの開閉を通知するリスナー
    public interface SoftwareKeyboardListener {
        public void onKeyboardOpened();
        public void onKeyboardClosed();
    }

    //-- CPUの最大周波数などを取得するためのユーティリティ関数 --//
    static class CpuInfo {
        /**
         * Returns the highest value in kHz over the counted cores, or 0 when none can be read.
         */
        public static int getMaxCpuFreq() {
            int maxCpuFreq = 0;
            int cpuCount = getCpuCount(); 
            for (int i = 0; i < cpuCount; i++) {
                int cpuMaxFreq = readIntFromFile("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
                maxCpuFreq = Math.max(maxCpuFreq, cpuMaxFreq);
            }
            return maxCpuFreq; 
        }
        /**
         * Runs cat on the path and parses its output. Any failure, such as a missing file or
         * non-numeric text, gives 0.
         */
        private static int readIntFromFile(String path) {
            try {
                ProcessBuilder cmd = new ProcessBuilder("/system/bin/cat", path);
                Process process = cmd.start();
                InputStream in = process.getInputStream();
                String num = readStream(in);
                process.destroy();
                return Integer.parseInt(num);
            }
            catch(Exception e) {
                return 0;
            }
        }
        /**
         * Lines are joined with no separator, so "1800000\n" becomes "1800000". Closing the
         * Scanner also closes the stream.
         */
        public static final String readStream(InputStream is) {
            StringBuilder sb = new StringBuilder();
            Scanner sc = new Scanner(is);
            while (sc.hasNextLine()) {
                sb.append(sc.nextLine());
            }
            sc.close();
            return sb.toString();
        }
        /**
         * Counts entries named "cpu" plus digits, so cpu0 to cpu7 gives 8 while cpufreq and
         * cpuidle are skipped. An unreadable directory makes listFiles return null, and the
         * resulting exception gives 1.
         */
        public static int getCpuCount() {
            try {
                class CpuDirFilter implements FileFilter {
                    @Override
                    public boolean accept(File path) {
                        return Pattern.matches("cpu[0-9]+", path.getName());
                    }
                }
                File dir = new File("/sys/devices/system/cpu/");
                File[] files = dir.listFiles(new CpuDirFilter());
                return files.length;
            }
            catch(Exception e) {
                return 1;
            }
        }
    }

    //-- ローカル通知のリスナ --//
    public static class LocalNotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The app counts as foreground when its process, named after the package, has
            // IMPORTANCE_FOREGROUND. In that case no notification is posted.
            boolean isForeground = false;
            ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> list = manager.getRunningAppProcesses();
            for(ActivityManager.RunningAppProcessInfo rap : list){
                if (rap.processName.equals(context.getApplicationContext().getPackageName())){
                    if(rap.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                        isForeground = true;
                    }
                }
            }
            // アプリがフォアグラウンドの場合は通知しない
            if(isForeground) {
                return;
            }
            // 通知
            int id = intent.getIntExtra("notification_id", 0);
            String message = intent.getStringExtra("message");
            String title ="";
            int smallIconId = 0;
            PackageManager pm = context.getPackageManager();
            try {
                ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
                smallIconId = context.getResources().getIdentifier("icon_push", "drawable",
                        context.getPackageName());
                if (smallIconId == 0) {
                    smallIconId = context.getPackageManager().getApplicationInfo(
                            context.getPackageName(), 0).icon;
                }
                title = pm.getApplicationLabel(ai).toString();
            } catch (PackageManager.NameNotFoundException e) {
            }

            // Tapping the notification starts the package's launch activity.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    context,
                    0,
                    pm.getLaunchIntentForPackage(context.getPackageName()),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            
            Notification.Builder builder = new Notification.Builder(context);
            builder.setContentIntent(contentIntent);
            builder.setTicker(message);
            builder.setSmallIcon(smallIconId);
            builder.setContentTitle(title);
            builder.setContentText(message);
            // Auto-cancel removes the notification once tapped. Default sound, vibration and
            // lights are all on.
            builder.setAutoCancel(true);
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

            NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting again with the same id replaces the earlier notification.
            notificationManager.notify(id, builder.build());
        }
    }

    // シンプルなソフトウェアキーボード表示タイプ 
    public static class TextDialogFragment extends DialogFragment {
        /**
         * Static so the button listener can read the field. It holds the field of the most
         * recently created dialog.
         */
        private static EditText editText;

        /**
         * Back or a touch outside the dialog sends null, the same result as the cancel button, and
         * reports the keyboard as closed.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            JetJniLib.retSoftwareKeyboard(null);
            // ソフトウェアキーボードのクローズ時にリスナへ通知
            if(keyboardListener != null) {
                keyboardListener.onKeyboardClosed();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // 引数の取得
            Bundle bundle = getArguments();
            // Type picks the keyboard: 3 is numeric, 4 is password text, and any other value is
            // plain text. Type 1 changes only the character filter below. isMulti adds multi-line
            // input.
            final int type = bundle.getInt("type");
            final int length = bundle.getInt("length");
            String title = bundle.getString("title");
            String input = bundle.getString("input");
            boolean isMulti = bundle.getBoolean("multi");
            editText = new EditText(getActivity());

            int flags= InputType.TYPE_CLASS_TEXT;
            switch(type) {
                case 2 :
                    // 半角のみ（数値, 英, 記号）
                    break;
                case 3 :
                    // 数値のみ
                    flags= InputType.TYPE_CLASS_NUMBER;
                    break;
                case 4 :
                    // 半角英数字・記号（パスワード入力）
                    flags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    break;
                default: 
                    // 全角対応（数値, 英, ひらがな, カタカナ, 漢字, 記号）
                    break;
            };

            if(isMulti) {
                flags |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            }

            editText.setInputType(flags);
            // The initial text is set before the filters, so it is neither truncated nor filtered.
            editText.setText(input);
            // バリデーションと文字数制限
            InputFilter[] filters = new InputFilter[2];
            // Caps the text at length UTF-16 units; with length 10, an eleventh character is
            // dropped.
            filters[0] = new InputFilter.LengthFilter(length);
            filters[1]= new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // 入力タイプごとに許可する文字の正規表現
                    String ok_regex = "[ -\u25EF\u3000-\u9FA0\uFF01-\uFFEE\u2640\u2642\u2660-\u266F]";
                    switch(type) {
                        case 2 :
                            // 半角のみ（数値, 英, 記号）
                            ok_regex = "[ -~]";
                            break;
                        case 3 :
                            // 数値のみ
                            ok_regex = "[0-9]";
                            break;
                        case 4 :
                            // 半角英数字・記号（スペースを除く）
                            ok_regex = "[!-~]";
                            break;
                        case 1 :
                            // ひらがな・カタカナ・スペースのみ
                            ok_regex = "[\u3041-\u30fe \u3000]";
                            break;
                        default: 
                            // 全角対応（半角英数字, 記号, ひらがな, カタカナ, 漢字, 全角英数字）
                            ok_regex = "[ -\u25EF\u3000-\u9FA0\uFF01-\uFFEE\u2640\u2642\u2660-\u266F]";
                            break;
                    };
                    // Keeps only the allowed chars of the inserted range. With type 3, pasting
                    // "a1b2" inserts "12".
                    StringBuilder sb = new StringBuilder();
                    for (int i = start; i < end; i++) {
                        String code = String.valueOf(source.charAt(i));
                        if (code.matches(ok_regex)) {
                            sb.append(code);
                        }
                    }
                    // 許可外の文字を含まないSpanned（変換中の文字列）はそのまま受け入れる
                    if (source instanceof Spanned && sb.length() == end - start) {
                        return null;
                    }
                    return sb.toString();
                }
            };
            editText.setFilters(filters);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);
            // Confirm returns the edited text, cancel returns null, and both report the keyboard
            // as closed. Exactly one result goes back per dialog, whichever path closes it.
            builder.setPositiveButton("決定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    JetJniLib.retSoftwareKeyboard(editText.getText().toString());
                    // ソフトウェアキーボードのクローズ時にリスナへ通知
                    if(keyboardListener != null) {
                        keyboardListener.onKeyboardClosed();
                    }
                }
            });
            builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    JetJniLib.retSoftwareKeyboard(null);
                    // ソフトウェアキーボードのクローズ時にリスナへ通知
                    if(keyboardListener != null) {
                        keyboardListener.onKeyboardClosed();
                    }
                }
            });
            builder.setView(editText);
            Dialog dialog = builder.create();
            // The soft keyboard opens with the dialog, and the window pans instead of resizing.
            Window window = dialog.getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            return dialog;
        }
    }

    // window.close() で閉じられたときにJNIへ通知するクラス
    private static class CloseWindowChromeClient extends WebChromeClient {
        @Override
        public void onCloseWindow(WebView window) {
            // A close from window.close() sends 0, the same as a "#_close" URL with no number.
            JetJniLib.onCloseWebView(0);
        }
    }

    //-- 描画スレッドの実装 --//
    private static class GameRenderer implements CustomGLSurfaceView.Renderer {
        //-- フレームスキップの方式（1: 処理落ち分をスキップで吸収） --//
        private static final int FRAME_SKIP_MODE = 1;

        //-- フレームスキップの状態 --//
        int frameSkipCount = 0;
        long frameStartNanos = 0;
        float frameDebt = 0.0f;
        @Override
        public boolean shouldDraw() {
            // A zero start, on first use or after onSurfaceChanged, is replaced with now, so the
            // first delta is about 0.
            if(frameStartNanos == 0) {
                frameStartNanos = System.nanoTime();
            }
            float frameDurationMs = 1000.0f / frameRate;
            long frameCurrentNanos = System.nanoTime();
            float deltaMs = (frameCurrentNanos - frameStartNanos) / 1000000.0f;
            // FRAME_SKIP_MODE is the constant 1, so the case 1 branch decides every frame.
            switch(FRAME_SKIP_MODE) {
                case 0:
                    //用途１：経過フレーム数が1を超えた場合にスキップ
                    assert false;
                    if (frameSkipCount < maxFrameSkip && (int)(deltaMs / frameDurationMs + 0.5) > 1) {
                        frameSkipCount++;
                    } else {
                        frameSkipCount = 0;
                    }
                    frameStartNanos = System.nanoTime();
                    return frameSkipCount == 0;
                case 1: {
                    //用途２：処理落ちしている場合にはスキップするが、動作は安定しない
                    if(frameSkipCount <= 0) {
                        deltaMs -= frameDurationMs;
                    }

                    frameDebt += deltaMs;
                    // 早すぎる場合は待機
                    while(frameDebt < -1.0f) {
                        long sleepStartNanos = System.nanoTime();
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                        }
                        deltaMs = (System.nanoTime() - sleepStartNanos) / 1000000.0f;
                        frameDebt += deltaMs;
                    }
                    // Each call starts out drawable. consecutiveFrames counts calls so the fixed
                    // modes can pick which one in three to handle differently.
                    shouldRender = true;
                    consecutiveFrames++;

                    switch(fixedFrameSkip) {
                        case 1: 
                            maxFrameSkip = 1;
                            // フレームスキップを完全に固定にする
                            frameSkipCount = 0;
                            // At the first frame of each three-call cycle, the cycle time is
                            // checked. Above 3 frames plus 10 percent (55 ms at 60 fps), that
                            // frame is not drawn.
                            if( consecutiveFrames == 1) {
                                float ms = (frameCurrentNanos - lastCheckNanos) / 1000000.0f;
                                if (ms > frameDurationMs * 3 * 1.1f)
                                {
                                    shouldRender = false;
                                }
                            lastCheckNanos = frameCurrentNanos;
                            }  
                            // 3フレームごとに1回は描画しない
                            if(consecutiveFrames >= 3) {
                                consecutiveFrames = 0;
                                shouldRender = false;
                            }
                            break;
                        case 2:
                            maxFrameSkip = 0;
                            frameSkipCount = 0;
                            // Only the third call of each cycle draws, giving one drawn frame in
                            // three.
                            if(consecutiveFrames >= 3) {
                                consecutiveFrames = 0;
                            }
                            else {
                                shouldRender = false;
                            }
                            break;
                        default:
                            maxFrameSkip = 2;
                            // 処理落ちしている分をフレームスキップで吸収
                            if (frameSkipCount < maxFrameSkip && frameDebt > frameDurationMs)
                            {
                                frameDebt -= frameDurationMs;
                                frameDebt = Math.min(frameDebt, frameDurationMs * maxFrameSkip);
                                frameSkipCount++;
                                consecutiveFrames = 0;
                            } 
                            else 
                            {
                                frameSkipCount = 0;
                                consecutiveFrames = 0;
                            }
                            break;
                    }
                    // The start is taken after any sleep, because the sleep was already added to
                    // frameDebt and would otherwise be counted twice.
                    frameStartNanos = System.nanoTime();
                    return frameSkipCount == 0 && shouldRender;
                }
                case 2: {
                    //用途３：１スレッドで処理する場合に使用。頻繁に処理落ちする場合には注意が必要
                    assert false;
                    float skipDurationMs = frameDurationMs * (frameSkipCount + 1);
                    if (frameSkipCount < maxFrameSkip && deltaMs > 1.0f + skipDurationMs)
                    {
                        frameSkipCount++;
                    } else
                    {
                        frameSkipCount = 0;
                        float elapsedMs;
                        do {
                            elapsedMs = (System.nanoTime() - frameStartNanos) / 1000000.0f;
                            if (elapsedMs < skipDurationMs) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException e) {
                                }
                            }
                        } while (elapsedMs < skipDurationMs);
                        frameStartNanos = System.nanoTime();
                    }
                    return frameSkipCount == 0;
                }
                default:
                    return true;
            }
        }

        //-- 描画判定用 --//
        long lastCheckNanos = 0;
        boolean shouldRender = true;
        int consecutiveFrames = 0;

        //-- 破棄 --//
        @Override
        public void onDestroy() {
            // Passes destruction to the native side.
            JetJniLib.onDestroy();
        }

        //-- 描画処理 --//
        @Override
        public void drawFrame(GL10 gl) {
            // スキップ中または描画しないフレームでは1を渡す
            JetJniLib.step(frameSkipCount == 0 && shouldRender ? 0 : 1);
            JetJniLib.networkPooling();
            if(perFrameCallback != null) {
                perFrameCallback.onPerFrameProcess();
            }
        }

        //-- サーフェス変化時の処理 --//
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // 画面サイズの変化に合わせてコールバック発行
            JetJniLib.resize(width, height);
            frameStartNanos = 0;
            frameSkipCount = 0;
        }

        //-- サーフェス作成時の処理 --//
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // ゲームの初期化処理をコール
            JetJniLib.init();
            // SDKバージョンを設定
            JetJniLib.setSDKVersion(Build.VERSION.SDK_INT);
        }
    }

    //-- コンテキスト生成 --//
    private static class EglContextFactory implements CustomGLSurfaceView.EGLContextFactory {
        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
            LogWrap.info("jet.test_jni", "creating OpenGL ES 2.0 context");
            // エラーログ出力
            checkEglError("Before eglCreateContext", egl);

            int contextAttribs[] = { 
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 
                2, 
                EGL14.EGL_NONE 
            };
            // Created with no share context; this one becomes the root that the pbuffer context
            // shares with.
            EGLContext ctx = egl.eglCreateContext(display, config, 
                EGL10.EGL_NO_CONTEXT, contextAttribs);
            sharedContext = ctx;
            // エラーログ出力
            checkEglError("After eglCreateContext", egl);
            return ctx;
        }
        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, 
                EGLContext context) {
            // Cleared before destroying, so a later createPbufferContext returns early instead of
            // sharing with a dead context.
            sharedContext = null;
            egl.eglDestroyContext(display, context);
            LogWrap.info("jet.test_jni", "destroy OpenGL ES context" );
        }
    }


    //-- OpenGL ES 2.0 の設定 --//
    private static class EglConfigChooser implements CustomGLSurfaceView.EGLConfigChooser {
        // NV_depth_nonlinear 拡張の属性
        private static final int EGL_DEPTH_ENCODING_NV = 0x30E2;
        private static final int EGL_DEPTH_ENCODING_NONLINEAR_NV = 0x30E3;

        // OpenGL ES 2.0 用の設定
        private static int[] depth24ConfigSpec = {
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_DEPTH_SIZE, 24,
            EGL14.EGL_NONE
        };
        private static int[] depth16NonlinearConfigSpec = {
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_DEPTH_SIZE, 16,
            EGL_DEPTH_ENCODING_NV, EGL_DEPTH_ENCODING_NONLINEAR_NV,
            EGL14.EGL_NONE
        };
        private static int[] depth16ConfigSpec = {
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_DEPTH_SIZE, 16,
            EGL14.EGL_NONE
        };
        public EglConfigChooser() {}

        //-- 構成ログ表示 --//
        private void printConfigAttribs(EGL10 egl, EGLDisplay display, EGLConfig config) {
            // attributes and attributeNames are parallel arrays, so entry j of one labels entry j
            // of the other. A new attribute needs its name at the same position.
            int[] attributes = {
                EGL14.EGL_BUFFER_SIZE,
                EGL14.EGL_WIDTH,
                EGL14.EGL_HEIGHT,
                EGL14.EGL_ALPHA_SIZE,
                EGL14.EGL_BLUE_SIZE,
                EGL14.EGL_GREEN_SIZE,
                EGL14.EGL_RED_SIZE,
                EGL14.EGL_DEPTH_SIZE,
                EGL14.EGL_STENCIL_SIZE,
                EGL14.EGL_CONFIG_CAVEAT,
                EGL14.EGL_CONFIG_ID,
                EGL14.EGL_LEVEL,
                EGL14.EGL_MAX_PBUFFER_HEIGHT,
                EGL14.EGL_MAX_PBUFFER_PIXELS,
                EGL14.EGL_MAX_PBUFFER_WIDTH,
                EGL14.EGL_NATIVE_RENDERABLE,
                EGL14.EGL_NATIVE_VISUAL_ID,
                EGL14.EGL_NATIVE_VISUAL_TYPE,
                0x3030, // EGL_PRESERVED_RESOURCES
                EGL14.EGL_SAMPLES,
                EGL14.EGL_SAMPLE_BUFFERS,
                EGL14.EGL_SURFACE_TYPE,
                EGL14.EGL_TRANSPARENT_TYPE,
                EGL14.EGL_TRANSPARENT_RED_VALUE,
                EGL14.EGL_TRANSPARENT_GREEN_VALUE,
                EGL14.EGL_TRANSPARENT_BLUE_VALUE,
                EGL14.EGL_BIND_TO_TEXTURE_RGB,
                EGL14.EGL_BIND_TO_TEXTURE_RGBA,
                EGL14.EGL_MIN_SWAP_INTERVAL,
                EGL14.EGL_MAX_SWAP_INTERVAL,
                EGL14.EGL_LUMINANCE_SIZE,
                EGL14.EGL_ALPHA_MASK_SIZE,
                EGL14.EGL_COLOR_BUFFER_TYPE,
                EGL14.EGL_RENDERABLE_TYPE,
                EGL14.EGL_CONFORMANT,
            };
            String[] attributeNames = {"EGL_BUFFER_SIZE", "EGL_WIDTH", "EGL_HEIGHT", "EGL_ALPHA_SIZE", "EGL_BLUE_SIZE", "EGL_GREEN_SIZE", "EGL_RED_SIZE", "EGL_DEPTH_SIZE", "EGL_STENCIL_SIZE", "EGL_CONFIG_CAVEAT", "EGL_CONFIG_ID", "EGL_LEVEL", "EGL_MAX_PBUFFER_HEIGHT", "EGL_MAX_PBUFFER_PIXELS", "EGL_MAX_PBUFFER_WIDTH", "EGL_NATIVE_RENDERABLE", "EGL_NATIVE_VISUAL_ID", "EGL_NATIVE_VISUAL_TYPE", "EGL_PRESERVED_RESOURCES", "EGL_SAMPLES", "EGL_SAMPLE_BUFFERS", "EGL_SURFACE_TYPE", "EGL_TRANSPARENT_TYPE", "EGL_TRANSPARENT_RED_VALUE", "EGL_TRANSPARENT_GREEN_VALUE", "EGL_TRANSPARENT_BLUE_VALUE", "EGL_BIND_TO_TEXTURE_RGB", "EGL_BIND_TO_TEXTURE_RGBA", "EGL_MIN_SWAP_INTERVAL", "EGL_MAX_SWAP_INTERVAL", "EGL_LUMINANCE_SIZE", "EGL_ALPHA_MASK_SIZE", "EGL_COLOR_BUFFER_TYPE", "EGL_RENDERABLE_TYPE", "EGL_CONFORMANT",
            };
            int[] out = new int[1];
            for (int j = 0; j < attributes.length; j++) {
                // An attribute the driver rejects leaves EGL errors behind, and those are drained
                // so later checkEglError calls do not report them.
                if(!egl.eglGetConfigAttrib(display, config, attributes[j], out)) {
                    while(egl.eglGetError() != EGL14.EGL_SUCCESS) {}
                } else {
                    LogWrap.debug("jet.test_jni", String.format("  %s: %d\n", attributeNames[j], out[0]));
                }
            }
        }

        //-- 構成ログ出力 --//
        private void printConfigs(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
            // configs holds one entry here, so only the chosen configuration is logged.
            int numConfigs = configs.length;
            LogWrap.debug("jet.test_jni", String.format("%d configurations", numConfigs) );
            for (int index = 0; index < numConfigs; index++) {
                LogWrap.debug("jet.test_jni", String.format("Configuration %d:\n", index) );
                printConfigAttribs(egl, display, configs[index]);
            }
        }

        //-- 条件に合う構成を順に探して選択する --//
        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            // Asks for at most one config per spec and takes the first spec that succeeds with a
            // count above zero and a readable EGL_NATIVE_VISUAL_ID. value first receives the count
            // and is then overwritten with the visual id. If no spec works,
            // IllegalArgumentException is thrown.
            int[][] configSpecs = {depth24ConfigSpec, depth16NonlinearConfigSpec, depth16ConfigSpec};
            int[] value = new int[1];
            EGLConfig configs[] = new EGLConfig[1];
            boolean hasConfig = false;
            for(int index = 0; index < configSpecs.length; index++) {
                int[] configSpec = configSpecs[index];
                boolean success = egl.eglChooseConfig(display, configSpec, configs, 1, value);
                if (success && value[0] != 0) {
                    boolean result = egl.eglGetConfigAttrib(display, configs[0], EGL14.EGL_NATIVE_VISUAL_ID, value);
                    if(result) {
                        hasConfig = true;
                        break;
                    }
                }
            }
            if(hasConfig == false) {
                throw new IllegalArgumentException("No configs match configSpec");
            }
            printConfigs(egl, display, configs);
            return configs[0];
        }
    }
}
