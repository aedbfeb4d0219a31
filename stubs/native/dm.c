/*
 * Stand-in for the game engine, native library dm (DOOM flavour).
 *
 * Not the engine: it renders nothing and runs no game. It exports every native method that
 * DmActivity, PadSurface and TouchOverlay declare, so that the Java front end loads it with
 * System.loadLibrary("dm") and runs. It keeps the values the front end sets and returns them
 * from the getters, and from nativeStart on it appends one line per call, with its arguments,
 * to <filesDir>/dm/boot.log, the engine's session log; the two sessions before it stay as
 * boot.prev.log and boot.prev2.log. nativeStart returns -2 when the source folder holds no romfs.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define CLS(name) Java_com_elvinex_d2r_DmActivity_##name

static FILE *boot;
static char files_dir[1024];
static int started, light, drs, drs_fps = 60, wide = 1, opmode;
static int game_settings[3] = { 0, 50, 0 };
static float refresh_hz = 60.0f;
static double start_time;

static double now(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec + t.tv_nsec / 1e9;
}

/* One line in boot.log; nothing before nativeStart. */
static void say(const char *fmt, ...)
{
	va_list ap;
	if (!boot) return;
	va_start(ap, fmt);
	vfprintf(boot, fmt, ap);
	va_end(ap);
	fputc('\n', boot);
	fflush(boot);
}

static void copy_string(JNIEnv *env, jstring s, char *out, size_t size)
{
	const char *c;
	out[0] = 0;
	if (!s) return;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(out, size, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jint JNICALL CLS(nativeStart)(JNIEnv *env, jclass c, jstring files, jstring ext, jstring source, jstring lang)
{
	char e[1024], src[1024], l[64], path[1100], prev[1100], prev2[1100];
	struct stat st;
	copy_string(env, files, files_dir, sizeof files_dir);
	copy_string(env, ext, e, sizeof e);
	copy_string(env, source, src, sizeof src);
	copy_string(env, lang, l, sizeof l);
	snprintf(path, sizeof path, "%s/dm", files_dir);
	mkdir(path, 0700);
	if (boot) fclose(boot);
	/* The engine keeps two earlier sessions: boot.log -> boot.prev.log -> boot.prev2.log. */
	snprintf(path, sizeof path, "%s/dm/boot.log", files_dir);
	snprintf(prev, sizeof prev, "%s/dm/boot.prev.log", files_dir);
	snprintf(prev2, sizeof prev2, "%s/dm/boot.prev2.log", files_dir);
	rename(prev, prev2);
	rename(path, prev);
	boot = fopen(path, "w");
	say("nativeStart %s %s %s %s", files_dir, e, src, l);
	/* The game data is the source folder's romfs. */
	snprintf(path, sizeof path, "%s/romfs", src);
	if (stat(path, &st) != 0 || !S_ISDIR(st.st_mode))
	{
		say("missing data: %s", src);
		return -2;
	}
	started = 1;
	start_time = now();
	return 0;
}

JNIEXPORT void JNICALL CLS(nativeContext)(JNIEnv *env, jclass c, jobject context) { say("nativeContext"); }
JNIEXPORT void JNICALL CLS(nativeFocus)(JNIEnv *env, jclass c, jint state) { say("nativeFocus %d", state); }
JNIEXPORT void JNICALL CLS(nativeHold)(JNIEnv *env, jclass c, jboolean on) { say("nativeHold %d", on); }
JNIEXPORT void JNICALL CLS(nativeQuit)(JNIEnv *env, jclass c) { say("nativeQuit"); started = 0; }
JNIEXPORT void JNICALL CLS(nativeRefresh)(JNIEnv *env, jclass c, jfloat hz)
{
	say("nativeRefresh %.2f", hz);
	if (hz > 0) refresh_hz = hz;
}
JNIEXPORT void JNICALL CLS(nativeRotation)(JNIEnv *env, jclass c, jint r) { say("nativeRotation %d", r); }
JNIEXPORT void JNICALL CLS(nativeSurface)(JNIEnv *env, jclass c, jobject surface, jint w, jint h)
{
	say("nativeSurface %s %d %d", surface ? "surface" : "null", w, h);
}

/* The driver the front end asked for (DM_VK_DRIVER, else the guard file) runs as the active one. */
JNIEXPORT jstring JNICALL CLS(nativeDriverStatus)(JNIEnv *env, jclass c)
{
	char want[256] = "", path[1100], out[600];
	const char *v = getenv("DM_VK_DRIVER");
	FILE *f;
	if (v) snprintf(want, sizeof want, "%s", v);
	else
	{
		snprintf(path, sizeof path, "%s/driver-trying", files_dir);
		if ((f = fopen(path, "r")) != NULL)
		{
			if (fgets(want, sizeof want, f)) want[strcspn(want, "\r\n")] = 0;
			fclose(f);
		}
	}
	snprintf(out, sizeof out, "%s\t%s\t%s", want, want[0] ? want : "system", "ok");
	say("nativeDriverStatus %s", out);
	return (*env)->NewStringUTF(env, out);
}

/* fps, frame ms, max frame ms, GPU ms (-1: none); a frame a refresh since nativeStart. */
JNIEXPORT void JNICALL CLS(nativeFrameStats)(JNIEnv *env, jclass c, jfloatArray out)
{
	float s[4] = { 0, 0, 0, -1 };
	double frames = started ? (now() - start_time) * refresh_hz : 0;
	if (frames >= 1)
	{
		s[0] = refresh_hz;
		s[1] = s[2] = 1000.0f / refresh_hz;
	}
	if ((*env)->GetArrayLength(env, out) >= 4) (*env)->SetFloatArrayRegion(env, out, 0, 4, s);
}

JNIEXPORT jint JNICALL CLS(nativeGetDrs)(JNIEnv *env, jclass c) { return drs; }
JNIEXPORT jboolean JNICALL CLS(nativeSetDrs)(JNIEnv *env, jclass c, jboolean v)
{
	say("nativeSetDrs %d", v);
	drs = v ? 1 : 0;
	return JNI_TRUE;
}
JNIEXPORT void JNICALL CLS(nativeSetDrsFps)(JNIEnv *env, jclass c, jint v) { say("nativeSetDrsFps %d", v); drs_fps = v; }
JNIEXPORT jboolean JNICALL CLS(nativeSetLight)(JNIEnv *env, jclass c, jboolean v)
{
	say("nativeSetLight %d", v);
	light = v ? 1 : 0;
	return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL CLS(nativeWideLive)(JNIEnv *env, jclass c, jboolean v)
{
	say("nativeWideLive %d", v);
	wide = v ? 1 : 0;
	return JNI_TRUE;
}
JNIEXPORT jint JNICALL CLS(nativeOpmode)(JNIEnv *env, jclass c) { return opmode; }
JNIEXPORT void JNICALL CLS(nativeSetOpmode)(JNIEnv *env, jclass c, jint m) { say("nativeSetOpmode %d", m); opmode = m; }

/* Game settings 0 motion aim, 1 gyro sensitivity, 2 aim-assist menu; -1 and false past them. */
JNIEXPORT jint JNICALL CLS(nativeGetGameSetting)(JNIEnv *env, jclass c, jint i)
{
	return i >= 0 && i < 3 ? game_settings[i] : -1;
}
JNIEXPORT jboolean JNICALL CLS(nativeSetGameSetting)(JNIEnv *env, jclass c, jint i, jint v)
{
	say("nativeSetGameSetting %d %d", i, v);
	if (i < 0 || i >= 3) return JNI_FALSE;
	game_settings[i] = v;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL CLS(nativeLookDelta)(JNIEnv *env, jclass c, jfloat dx, jfloat dy, jfloat dt)
{
	say("nativeLookDelta %.2f %.2f %.3f", dx, dy, dt);
	return started ? JNI_TRUE : JNI_FALSE;
}
JNIEXPORT jboolean JNICALL CLS(nativePadKey)(JNIEnv *env, jclass c, jint dev, jint code, jboolean down)
{
	say("nativePadKey %d %d %d", dev, code, down);
	return started ? JNI_TRUE : JNI_FALSE;
}
JNIEXPORT void JNICALL CLS(nativePadAxes)(JNIEnv *env, jclass c, jint dev, jfloat lx, jfloat ly, jfloat rx, jfloat ry,
	jfloat l2, jfloat r2, jfloat hx, jfloat hy)
{
	say("nativePadAxes %d %.2f %.2f %.2f %.2f %.2f %.2f %.2f %.2f", dev, lx, ly, rx, ry, l2, r2, hx, hy);
}
JNIEXPORT void JNICALL CLS(nativePadRemoved)(JNIEnv *env, jclass c, jint dev) { say("nativePadRemoved %d", dev); }

JNIEXPORT void JNICALL CLS(nativeTextResult)(JNIEnv *env, jclass c, jlong id, jboolean ok, jstring text)
{
	char t[512];
	copy_string(env, text, t, sizeof t);
	say("nativeTextResult %lld %d %s", (long long) id, ok, t);
}

JNIEXPORT void JNICALL CLS(nativeTouch)(JNIEnv *env, jclass c, jint down, jintArray ids, jfloatArray xs, jfloatArray ys)
{
	say("nativeTouch %d %d", down, ids ? (*env)->GetArrayLength(env, ids) : 0);
}

/* PadSurface: no wrapped surface, the pad draws on the SurfaceView's own. */
JNIEXPORT jobject JNICALL Java_com_elvinex_d2r_PadSurface_nativeWrap(JNIEnv *env, jclass c, jobject s) { return NULL; }

/* TouchOverlay (the other flavour's touch controls): no layout of its own. */
JNIEXPORT void JNICALL Java_com_elvinex_d2r_TouchOverlay_nativeResize(JNIEnv *env, jclass c, jfloat w, jfloat h,
	jfloat l, jfloat r, jfloat b, jboolean t)
{
	say("nativeResize %.0f %.0f %.0f %.0f %.0f %d", w, h, l, r, b, t);
}
JNIEXPORT void JNICALL Java_com_elvinex_d2r_TouchOverlay_nativeEvent(JNIEnv *env, jclass c, jint phase, jint id, jfloat x, jfloat y)
{
	say("nativeEvent %d %d %.0f %.0f", phase, id, x, y);
}
JNIEXPORT void JNICALL Java_com_elvinex_d2r_TouchOverlay_nativeLayout(JNIEnv *env, jclass c, jfloatArray out)
{
}
