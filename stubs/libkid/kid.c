/*
 * A stand-in for the game's native engine libkid, which is not part of this project.
 * It implements every native of com.meldavex.kid.JniLib and com.meldavex.jet.JetJniLib,
 * reports each call with its arguments through android.util.Log (tag "libkid", priority INFO,
 * via the static Log.i(String, String)), returns values from Java system properties, and never
 * calls back into the app (it only reads the purchase objects it is handed, through their getters).
 * It keeps no state, and uses only the JNIEnv it is given, so any thread may call it.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define N 4096
#define B(x) ((x) ? "true" : "false")

/* Logs one formatted line through android.util.Log.i("libkid", line). */
static void say(JNIEnv *env, const char *fmt, ...) {
	char msg[4 * N];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(msg, sizeof msg, fmt, ap);
	va_end(ap);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	if (!log) return; /* the NoClassDefFoundError is left pending for the caller */
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "libkid"), text = (*env)->NewStringUTF(env, msg);
	(*env)->CallStaticIntMethod(env, log, i, tag, text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

/* A Java string as C text in buf, or "null". */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t n) {
	if (!s) return "null";
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	if (!c) return "null";
	snprintf(buf, n, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return buf;
}

/* A byte[]'s contents as C text in buf (at most n - 1 bytes), or "null". */
static const char *bytes(JNIEnv *env, jbyteArray a, char *buf, size_t n) {
	if (!a) return "null";
	jsize len = (*env)->GetArrayLength(env, a);
	if ((size_t)len >= n) len = (jsize)(n - 1);
	(*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *)buf);
	buf[len] = '\0';
	return buf;
}

/* The result of o's String getter `name` as C text in buf, or "null". */
static const char *get(JNIEnv *env, jobject o, const char *name, char *buf, size_t n) {
	jclass c = (*env)->GetObjectClass(env, o);
	jstring s = (*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, c, name, "()Ljava/lang/String;"));
	const char *r = str(env, s, buf, n);
	(*env)->DeleteLocalRef(env, s);
	(*env)->DeleteLocalRef(env, c);
	return r;
}

/* Logs a call that hands over a PurchaseBuy. */
static void purchase(JNIEnv *env, const char *name, jobject pb) {
	if (!pb) {
		say(env, "%s(null)", name);
		return;
	}
	char id[N], token[N], data[N], sig[N];
	jclass c = (*env)->GetObjectClass(env, pb);
	jboolean error = (*env)->CallBooleanMethod(env, pb, (*env)->GetMethodID(env, c, "isError", "()Z"));
	jint result = (*env)->CallIntMethod(env, pb, (*env)->GetMethodID(env, c, "getResult", "()I"));
	(*env)->DeleteLocalRef(env, c);
	say(env, "%s(result=%d, error=%s, productId=%s, purchaseToken=%s, purchaseData=%s, signature=%s)", name,
		(int)result, B(error), get(env, pb, "getProductId", id, N), get(env, pb, "getPurchaseToken", token, N),
		get(env, pb, "getPurchaseData", data, N), get(env, pb, "getSignature", sig, N));
}

/* Returns System.getProperty(key, "") and logs "<name>() = <value>". */
static jstring prop(JNIEnv *env, const char *name, const char *key) {
	char buf[N];
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID getProperty = (*env)->GetStaticMethodID(env, sys, "getProperty",
		"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (*env)->CallStaticObjectMethod(env, sys, getProperty,
		(*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, ""));
	say(env, "%s() = %s", name, str(env, value, buf, N));
	return value;
}

/* com.meldavex.kid.JniLib */

JNIEXPORT void JNICALL Java_com_meldavex_kid_JniLib_nativeSetup(JNIEnv *env, jclass cls, jobject context, jobject assets, jint major, jint minor, jint patch) {
	say(env, "nativeSetup(%d, %d, %d)", (int)major, (int)minor, (int)patch);
}

JNIEXPORT void JNICALL Java_com_meldavex_kid_JniLib_nativeSetIsDevPackage(JNIEnv *env, jclass cls, jboolean isDevPackage) {
	say(env, "nativeSetIsDevPackage(%s)", B(isDevPackage));
}

JNIEXPORT void JNICALL Java_com_meldavex_kid_JniLib_nativeSetFilesDirectory(JNIEnv *env, jclass cls, jbyteArray filesDirectory, jbyteArray cacheDirectory) {
	char a[N], b[N];
	say(env, "nativeSetFilesDirectory(%s, %s)", bytes(env, filesDirectory, a, N), bytes(env, cacheDirectory, b, N));
}

JNIEXPORT jstring JNICALL Java_com_meldavex_kid_JniLib_nativeGetSupportTextureFormat(JNIEnv *env, jclass cls) {
	return prop(env, "nativeGetSupportTextureFormat", "kid.textureFormat");
}

JNIEXPORT void JNICALL Java_com_meldavex_kid_JniLib_nativeSetConnectionState(JNIEnv *env, jclass cls, jboolean enableNetwork) {
	say(env, "nativeSetConnectionState(%s)", B(enableNetwork));
}

JNIEXPORT void JNICALL Java_com_meldavex_kid_JniLib_nativeSetLocaleCodes(JNIEnv *env, jclass cls, jstring countryCode, jstring currencyCode) {
	char a[N], b[N];
	say(env, "nativeSetLocaleCodes(%s, %s)", str(env, countryCode, a, N), str(env, currencyCode, b, N));
}

JNIEXPORT void JNICALL Java_com_meldavex_kid_JniLib_nativeSetTerminalID(JNIEnv *env, jclass cls, jboolean isSim, jbyteArray first, jbyteArray second) {
	char a[N], b[N];
	say(env, "nativeSetTerminalID(%s, %s, %s)", B(isSim), bytes(env, first, a, N), bytes(env, second, b, N));
}

JNIEXPORT void JNICALL Java_com_meldavex_kid_JniLib_nativeSetDeviceToken(JNIEnv *env, jclass cls, jstring token) {
	char a[N];
	say(env, "nativeSetDeviceToken(%s)", str(env, token, a, N));
}

JNIEXPORT void JNICALL Java_com_meldavex_kid_JniLib_nativeSetGaraxys4(JNIEnv *env, jclass cls, jboolean isGalaxyS4) {
	say(env, "nativeSetGaraxys4(%s)", B(isGalaxyS4));
}

JNIEXPORT jstring JNICALL Java_com_meldavex_kid_JniLib_nativeGetAdjustPurchaseEventID(JNIEnv *env, jclass cls) {
	return prop(env, "nativeGetAdjustPurchaseEventID", "kid.adjustPurchaseEventId");
}

JNIEXPORT jstring JNICALL Java_com_meldavex_kid_JniLib_nativeGetGrowthPushPurchaseEventID(JNIEnv *env, jclass cls) {
	return prop(env, "nativeGetGrowthPushPurchaseEventID", "kid.growthPushPurchaseEventId");
}

JNIEXPORT void JNICALL Java_com_meldavex_kid_JniLib_nativeFinishPurchaseCheck(JNIEnv *env, jclass cls, jboolean supported) {
	say(env, "nativeFinishPurchaseCheck(%s)", B(supported));
}

JNIEXPORT void JNICALL Java_com_meldavex_kid_JniLib_nativeFinishPurchaseSkuDetails(JNIEnv *env, jclass cls, jobjectArray skuDetails) {
	if (!skuDetails) {
		say(env, "nativeFinishPurchaseSkuDetails(null)");
		return;
	}
	char list[4 * N] = "", id[N], title[N], price[N], code[N];
	size_t used = 0;
	jsize count = (*env)->GetArrayLength(env, skuDetails);
	for (jsize k = 0; k < count && used < sizeof list; k++) {
		jobject d = (*env)->GetObjectArrayElement(env, skuDetails, k);
		if (!d) {
			used += snprintf(list + used, sizeof list - used, "%snull", k ? ", " : "");
			continue;
		}
		jclass c = (*env)->GetObjectClass(env, d);
		jlong micros = (*env)->CallLongMethod(env, d, (*env)->GetMethodID(env, c, "getPriceAmountMicros", "()J"));
		used += snprintf(list + used, sizeof list - used,
			"%s[productId=%s, title=%s, price=%s, price_currency_code=%s, price_amount_micros=%lld]", k ? ", " : "",
			get(env, d, "getProductId", id, N), get(env, d, "getTitle", title, N), get(env, d, "getPrice", price, N),
			get(env, d, "getPriceCurrencyCode", code, N), (long long)micros);
		(*env)->DeleteLocalRef(env, c);
		(*env)->DeleteLocalRef(env, d);
	}
	say(env, "nativeFinishPurchaseSkuDetails(%s)", list);
}

JNIEXPORT void JNICALL Java_com_meldavex_kid_JniLib_nativeFinishPurchaseBuy(JNIEnv *env, jclass cls, jobject purchaseBuy) {
	purchase(env, "nativeFinishPurchaseBuy", purchaseBuy);
}

JNIEXPORT void JNICALL Java_com_meldavex_kid_JniLib_nativeFinishPurchaseConsume(JNIEnv *env, jclass cls, jboolean consumed) {
	say(env, "nativeFinishPurchaseConsume(%s)", B(consumed));
}

JNIEXPORT void JNICALL Java_com_meldavex_kid_JniLib_nativeFinishPurchaseCheckTransaction(JNIEnv *env, jclass cls, jobject purchaseBuy) {
	purchase(env, "nativeFinishPurchaseCheckTransaction", purchaseBuy);
}

JNIEXPORT void JNICALL Java_com_meldavex_kid_JniLib_nativeRelease(JNIEnv *env, jclass cls) {
	say(env, "nativeRelease()");
}

/* com.meldavex.jet.JetJniLib */

JNIEXPORT void JNICALL Java_com_meldavex_jet_JetJniLib_init(JNIEnv *env, jclass cls) {
	say(env, "init()");
}

JNIEXPORT void JNICALL Java_com_meldavex_jet_JetJniLib_step(JNIEnv *env, jclass cls, jint skip) {
	say(env, "step(%d)", (int)skip);
}

JNIEXPORT void JNICALL Java_com_meldavex_jet_JetJniLib_resize(JNIEnv *env, jclass cls, jint width, jint height) {
	say(env, "resize(%d, %d)", (int)width, (int)height);
}

JNIEXPORT void JNICALL Java_com_meldavex_jet_JetJniLib_networkPooling(JNIEnv *env, jclass cls) {
	say(env, "networkPooling()");
}

JNIEXPORT void JNICALL Java_com_meldavex_jet_JetJniLib_onTouch(JNIEnv *env, jclass cls, jint action, jint id, jint x, jint y) {
	say(env, "onTouch(%d, %d, %d, %d)", (int)action, (int)id, (int)x, (int)y);
}

JNIEXPORT void JNICALL Java_com_meldavex_jet_JetJniLib_setCPUInfo(JNIEnv *env, jclass cls, jfloat clock, jint cores) {
	say(env, "setCPUInfo(%f, %d)", (double)clock, (int)cores);
}

JNIEXPORT void JNICALL Java_com_meldavex_jet_JetJniLib_setDispDpi(JNIEnv *env, jclass cls, jint dpi) {
	say(env, "setDispDpi(%d)", (int)dpi);
}

JNIEXPORT void JNICALL Java_com_meldavex_jet_JetJniLib_setSDKVersion(JNIEnv *env, jclass cls, jint version) {
	say(env, "setSDKVersion(%d)", (int)version);
}

JNIEXPORT void JNICALL Java_com_meldavex_jet_JetJniLib_setLoadingFlag(JNIEnv *env, jclass cls, jboolean loading) {
	say(env, "setLoadingFlag(%s)", B(loading));
}

JNIEXPORT void JNICALL Java_com_meldavex_jet_JetJniLib_onCloseWebView(JNIEnv *env, jclass cls, jint page) {
	say(env, "onCloseWebView(%d)", (int)page);
}

JNIEXPORT void JNICALL Java_com_meldavex_jet_JetJniLib_retSoftwareKeyboard(JNIEnv *env, jclass cls, jstring text) {
	char a[N];
	say(env, "retSoftwareKeyboard(%s)", str(env, text, a, N));
}

JNIEXPORT void JNICALL Java_com_meldavex_jet_JetJniLib_onResume(JNIEnv *env, jclass cls) {
	say(env, "onResume()");
}

JNIEXPORT void JNICALL Java_com_meldavex_jet_JetJniLib_onPause(JNIEnv *env, jclass cls) {
	say(env, "onPause()");
}

JNIEXPORT void JNICALL Java_com_meldavex_jet_JetJniLib_onDestroy(JNIEnv *env, jclass cls) {
	say(env, "onDestroy()");
}

JNIEXPORT void JNICALL Java_com_meldavex_jet_JetJniLib_onTrimMemory(JNIEnv *env, jclass cls, jint level) {
	say(env, "onTrimMemory(%d)", (int)level);
}

JNIEXPORT void JNICALL Java_com_meldavex_jet_JetJniLib_onKeyUp(JNIEnv *env, jclass cls, jint key) {
	say(env, "onKeyUp(%d)", (int)key);
}

JNIEXPORT void JNICALL Java_com_meldavex_jet_JetJniLib_onKeyDown(JNIEnv *env, jclass cls, jint key) {
	say(env, "onKeyDown(%d)", (int)key);
}

JNIEXPORT void JNICALL Java_com_meldavex_jet_JetJniLib_onNetworkLoadFinished(JNIEnv *env, jclass cls, jint loaderId, jint status, jbyteArray body) {
	char a[N];
	say(env, "onNetworkLoadFinished(%d, %d, %s)", (int)loaderId, (int)status, bytes(env, body, a, N));
}
