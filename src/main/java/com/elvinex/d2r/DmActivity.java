/*
 * Hosts a native game engine on a SurfaceView and feeds it the activity's lifecycle, surface,
 * display and input events through the static native methods at the end. onCreate registers
 * listeners and builds the window. startHost is then retried from onResume, surfaceChanged and the
 * end of a pack import. It loads the "dm" library, stacks the pad or touch overlay, and calls
 * nativeStart once the activity is resumed, file access is granted and the surface has a size.
 * When DOOM is set, graphics settings become environment variables, and driver packages are
 * gathered from assets, a Downloads folder and a downloaded catalog. A guard file counts launches
 * that end before a first frame. Static callbacks from the native side (showNativeFailure,
 * showNativeInput) reach the live instance through a weak reference, and text input is answered
 * through nativeTextResult.
 */
package com.elvinex.d2r;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.os.Environment;
import android.system.Os;
import android.text.Editable;
import android.text.InputType;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.support.Main;
import com.elvinex.d2r.widget.HeroWidgetProvider;

import org.lorvolin.port135519.Entry;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Serves as the surface, display and input-device listener and as the host for the front menu and
 * gear settings. Its fields are touched only from UI-thread callbacks, except bootFailure and the
 * worker threads for import and driver download.
 */
public class DmActivity extends Activity
	implements SurfaceHolder.Callback, DisplayManager.DisplayListener, InputManager.InputDeviceListener, FrontMenu.Host, FrontMenu.Owner, GearHost
{
	/**
	 * Chooses between two paths everywhere below. With DOOM set, the activity uses the pad view,
	 * the front menu, driver handling and GameFolder. Otherwise it uses the touch overlay and the
	 * pack import from Downloads.
	 */
	static final boolean DOOM = BuildConfig.FLAVOR.equals("doom");
	private SurfaceView view;
	private SaveTransfer saves;
	private FrontMenu front;
	private DoomPadView doomPad;
	private DisplayManager displays;
	private InputManager inputs;
	private AlertDialog inputDialog;
	private TouchOverlay touchOverlay;
	private FrameLayout gameFrame;
	/**
	 * started becomes true only after nativeStart returns a non-negative result and is never
	 * reset. resumed follows onResume/onPause and gates both startHost and openInput.
	 */
	private boolean started, resumed;
	/**
	 * Set once System.loadLibrary succeeds. Native calls that can run earlier check it, because
	 * calling a native method before the library is loaded throws UnsatisfiedLinkError.
	 */
	private boolean libraryLoaded;
	/**
	 * True while the import thread runs; startHost and ensureImported return early so that a
	 * second import cannot start on top of it.
	 */
	private boolean importing;

	/**
	 * Used as the save folder name, as dataDirName() and as the update notice's app name.
	 */
	static final String FRONT_DATA_DIR = "DOOM Mobile";

	@Override
	protected void onCreate(Bundle b)
	{
		Main.Start(this);
		Entry.show(this);

		super.onCreate(b);
		CrashLog.startLogcatCapture(this);

		// Debug-only branch: it writes the overlay art into files/dm/artdump and finishes before
		// any listener is registered or current is set. onDestroy then finds displays, inputs and
		// updates still null.
		if (BuildConfig.DEBUG && getIntent().getBooleanExtra("dmArtDump", false))
		{
			try
			{
				new TouchOverlay(this, null, null).dumpArt(new File(getFilesDir(), "dm/artdump"));
			}
			catch (IOException e)
			{
				Log.e("dm", "art dump: " + e);
			}
			finish();
			return;
		}

		// Set only after the debug branch, so the static native callbacks can find this instance.
		// onDestroy clears it only if it still points here, which leaves a newer activity's
		// reference intact.
		current = new WeakReference<>(this);

		// The report on the last run, then this run's marker; the session logs are archived
		// before the engine starts a new one.
		String last = CrashLog.checkPrevious(this, null);
		if (last != null) Log.w("dm", "[diag] " + last);
		CrashLog.session(this, "start");
		CrashLog.archiveAtStart(this);
		safeMode().atStart(getIntent());

		// getSystemService may return null; onDestroy mirrors these checks and unregisters only
		// what was registered.
		displays = getSystemService(DisplayManager.class);
		if (displays != null)
		{
			displays.registerDisplayListener(this, null);
		}

		inputs = getSystemService(InputManager.class);
		if (inputs != null)
		{
			inputs.registerInputDeviceListener(this, null);
		}

		// With the cutout mode set to always, the surface extends under display cutouts. The touch
		// overlay later reads cutout insets to keep its controls out of those areas.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
		if (DOOM) GearDisplay.applyDisplayMode(this, gamePrefs(), DoomGear.FPS_LIMITS, GearDisplay.FPS_LIMIT_DEFAULT, DoomGear.FPS_UNEVEN);

		// The surface callbacks are registered here, so a surface that gains a size calls
		// startHost through surfaceChanged, whether or not onResume has already run.
		view = new SurfaceView(this);
		view.getHolder().addCallback(this);

		// The overlays (touch controls, pad) are stacked above the game
		// surface later, in startHost().
		gameFrame = new FrameLayout(this);
		gameFrame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(gameFrame);
		immersiveBars();

		// From API 33, Back reaches backPressed through the dispatcher. Older versions use the
		// onBackPressed override below, which does the same when DOOM is set.
		if (DOOM && android.os.Build.VERSION.SDK_INT >= 33)
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::backPressed);
	}

	/**
	 * Once the engine runs and the front menu exists, Back goes to the menu; before that, on an
	 * error screen or during start, Back closes the activity.
	 */
	private void backPressed()
	{
		if (front != null && started)
			front.back();
		else
			finish();
	}

	@Override
	public void onBackPressed()
	{
		// In DOOM, Back belongs to the front menu.
		if (DOOM)
			backPressed();
		else
			super.onBackPressed();
	}

	@Override
	public FrontMenu frontMenu()
	{
		return front;
	}

	@Override
	public boolean ready()
	{
		return started;
	}

	/**
	 * A weak reference, so the static field does not keep a destroyed activity alive. It starts
	 * empty, so a native callback that arrives first finds null and answers without UI.
	 */
	private static WeakReference<DmActivity> current = new WeakReference<DmActivity>(null);

	/**
	 * Written by showNativeFailure, possibly off the UI thread, and read by startHost and
	 * onResume; volatile makes the write visible. Any nonzero value makes every later startHost
	 * show the failure screen instead of starting.
	 */
	private static volatile int bootFailure;

	/**
	 * Does nothing before the library is loaded; a library without the symbol is logged and the
	 * game keeps running.
	 */
	@Override
	public void hold(boolean on)
	{
		if (!libraryLoaded) return;
		try
		{
			nativeHold(on);
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.e("dm", "nativeHold missing: the game is not paused (" + e.getMessage() + ")");
		}
	}

	@Override
	public void gameSettings()
	{
		new GearSettings(this).show();
	}

	/**
	 * Created on first use and reused afterwards; applyPendingImport relies on it being a
	 * SaveTransfer.
	 */
	@Override
	public FrontMenu.Saves saves()
	{
		if (saves == null) saves = SaveTransfer.forGame(this, FRONT_DATA_DIR);
		return saves;
	}

	// Quit ends the whole app.
	@Override
	public void quit()
	{
		Log.i("dm", "[java] quit from the pause menu");
		CrashLog.sessionEnd(this);
		try
		{
			if (libraryLoaded) nativeQuit();
		}
		catch (UnsatisfiedLinkError e) {}
		finishAndRemoveTask();
		System.exit(0);
	}

	@Override
	public void immersive()
	{
		immersiveBars();
	}

	// Applies a pending save import before the engine starts; a result
	// starting with "!" is shown without that mark.
	private void applyPendingImport()
	{
		String imp = ((SaveTransfer) saves()).applyPending();
		if (imp != null)
			Toast.makeText(this, imp.startsWith("!") ? imp.substring(1) : imp, Toast.LENGTH_LONG).show();
	}

	@Override
	public String gameName()
	{
		return "DOOM";
	}

	@Override
	public int modeKind()
	{
		return 2;
	}

	// Docked = full quality, handheld = the light mode.
	@Override
	public boolean docked()
	{
		return !doomPrefs().getBoolean("light", false);
	}

	/**
	 * Docked maps to light = !on. The preference is written only when the library is loaded and
	 * nativeSetLight reports success, so a failed switch leaves the stored mode unchanged. Any
	 * Throwable, a missing symbol included, counts as failure.
	 */
	@Override
	public boolean setDocked(boolean on)
	{
		boolean ok = false;
		try
		{
			ok = libraryLoaded && nativeSetLight(!on);
		}
		catch (Throwable t)
		{
			Log.e("dm", "nativeSetLight: " + t);
		}
		if (ok) doomPrefs().edit().putBoolean("light", !on).apply();
		Log.i("dm", "[java] mode " + (on ? "docked (full quality)" : "handheld (light)") + (ok ? "" : ": not switched"));
		return ok;
	}

	// Polls once a second until both the native driver status and the
	// first presented frame have been seen.
	private final Runnable driverWatch = new Runnable()
	{
		public void run()
		{
			if (!started || isDestroyed()) return;
			// Fields are requested driver, active driver and reason. The status check runs once,
			// on the first poll where the status is readable.
			String[] st = driverStatusFields();
			if (!driverStatusDone && st != null)
			{
				driverStatusDone = true;
				// The chosen driver did not start and the system driver is in use.
				if (!st[0].isEmpty() && "system".equals(st[1]))
				{
					Log.w("dm", "driver " + st[0] + " did not start (" + st[2] + "): system driver");
					Toast.makeText(DmActivity.this,
						getString(R.string.toast_driver_fallback, driverLabel(st[0]), st[2]),
						Toast.LENGTH_LONG).show();
					driverGuard().delete();
					driverGuardDone = true;
				}
			}
			if (!driverGuardDone)
			{
				try
				{
					// nativeFrameStats fills guardStats; if it throws, the first value is zeroed
					// so the poll repeats instead of clearing the guard.
					nativeFrameStats(guardStats);
				}
				catch (Throwable e)
				{
					guardStats[0] = 0;
				}
				// A presented frame proves the driver works: the guard is cleared.
				if (guardStats[0] > 0)
				{
					driverGuard().delete();
					driverGuardDone = true;
					Log.i("dm", "driver guard: first frames presented, guard cleared");
				}
			}
			// Any check still pending keeps the poll alive; view.postDelayed runs the next round
			// on the UI thread.
			if (!driverGuardDone || !driverStatusDone)
				view.postDelayed(this, 1000);
		}
	};
	/**
	 * A reused four-float buffer for nativeFrameStats; only index 0 is read, and a value above
	 * zero counts as a presented frame.
	 */
	private final float[] guardStats = new float[4];

	/**
	 * Package directory names under files/drivers that defaultDriver offers when such a directory
	 * holds a .so file.
	 */
	static final String DEFAULT_DRIVER = "turnip27";
	static final String DRIVER_A710 = "turnip27-a710";
	static final String DRIVER_A8XX = "turnip27-a8xx";

	// Launches in a row that ended before the first frame with the same
	// driver; at this count the system driver is chosen instead.
	static final int DRIVER_GUARD_STRIKES = 2;

	/**
	 * Set when the guard gives up on a driver, shown once as a toast after a successful start,
	 * then cleared.
	 */
	private String driverNotice;
	/**
	 * Completion flags for driverWatch's two checks; both only ever go from false to true.
	 */
	private boolean driverGuardDone, driverStatusDone;

	// Marker of the driver being tried: "name\nstrikes", removed once a
	// frame is presented.
	private File driverGuard()
	{
		return new File(getFilesDir(), "driver-trying");
	}

	// Passes the DOOM settings to the native side as environment variables
	// before the library is loaded.
	private void applyDoomSettings()
	{
		SharedPreferences p = doomPrefs();
		try
		{
			// Drops an old "drs" key; the settings dialog reads the DRS state from nativeGetDrs
			// instead of preferences.
			if (p.contains("drs")) p.edit().remove("drs").apply();
			// One limit feeds both variables. fpsLimit may lower a request above 60 to the highest
			// rate the display has a mode for.
			int lim = fpsLimit();
			Os.setenv("DM_PRESENT_MAX_HZ", String.valueOf(lim), true);
			Os.setenv("DM_DOOM_TICK_MAX", String.valueOf(lim), true);
			// Index 0 and out-of-range values unset the variable, leaving the native default. For
			// example, res 2 sets "0.75".
			int res = p.getInt("res", 0);
			if (res > 0 && res < RES_FRACTIONS.length)
				Os.setenv("DM_DOOM_RES", String.valueOf(RES_FRACTIONS[res]), true);
			else
				Os.unsetenv("DM_DOOM_RES");
			if (p.getBoolean("light", false))
				Os.setenv("DM_DOOM_LIGHT", "1", true);
			else
				Os.unsetenv("DM_DOOM_LIGHT");
			Os.setenv("DM_DOOM_DRS_FPS", String.valueOf(p.getInt("drs_fps", DRS_FPS_DEFAULT)), true);
			// Indices 1 to 3 pick a sharpen stop; 0 or an out-of-range index unsets it.
			int sh = p.getInt("sharpen", 0);
			if (sh > 0 && sh < SHARPEN_STOPS.length)
				Os.setenv("DM_GFX_SHARPEN", SHARPEN_STOPS[sh], true);
			else
				Os.unsetenv("DM_GFX_SHARPEN");
			if (p.getBoolean("upscale", false))
				Os.setenv("DM_GFX_UPSCALE", "gsr", true);
			else
				Os.unsetenv("DM_GFX_UPSCALE");
			Os.setenv("DM_NATIVE_LIB_DIR", getApplicationInfo().nativeLibraryDir, true);
			// Driver packages: <files>/drivers/<name>/. Bundled assets are
			// unpacked first, then packages from the Downloads folder, then
			// the catalog is checked in the background.
			java.io.File drivers = new java.io.File(getFilesDir(), "drivers");
			Os.setenv("DM_DRIVERS_DIR", drivers.getAbsolutePath(), true);
			extractBundledDrivers(drivers);
			importDrivers(new java.io.File(android.os.Environment
				.getExternalStorageDirectory(), "Download/DOOM Mobile/drivers"), drivers);
			updateDriversInBackground(drivers);
			Os.setenv("DM_AA_STRENGTH", String.valueOf(p.getFloat("aa", 1.0f)), true);
			Os.setenv("DM_RUMBLE", p.getBoolean("rumble", false) ? "1" : "0", true);
			// aspectPref also migrates the old "wide" flag. DM_DOOM_WIDE is "1" only for index 0
			// (auto).
			int asp = aspectPref(p);
			Os.setenv("DM_DOOM_ASPECT", ASPECT_ENV[asp], true);
			Os.setenv("DM_DOOM_WIDE", asp == 0 ? "1" : "0", true);
			// An empty "lang" (the system choice) sets nothing.
			String lang = p.getString("lang", "");
			if (!lang.isEmpty()) Os.setenv("DM_LANG", lang, true);
			// Empty driver = the system driver.
			String drv = p.getString("driver", defaultDriver());
			java.io.File guard = driverGuard();
			// readText returns null when no guard exists, that is, when the last launch cleared it
			// or tried no driver.
			String left = readText(guard); // name\nstrikes
			int strikes = 0;
			if (left != null)
			{
				String[] g = left.split("\n");
				String name = g[0].trim();
				// A guard without a count is one strike.
				try { strikes = g.length > 1 ? Integer.parseInt(g[1].trim()) : 1; }
				catch (NumberFormatException e) { strikes = 1; }
				// Strikes accrue to the same package only.
				if (!name.equals(drv)) strikes = 0;
				Log.w("dm", "driver guard: last launch with " + name + " ended before its first frame (" + strikes + " in a row)");
				if (strikes >= DRIVER_GUARD_STRIKES)
				{
					// The preference itself is cleared, so later launches also stay on the system
					// driver until the player picks a package again.
					p.edit().putString("driver", "").apply();
					strikes = 0;
					driverNotice = getString(R.string.toast_driver_crashed, driverLabel(name));
					drv = "";
				}
				// Removed in every case; it is rewritten below with strikes + 1 when a package is
				// still being tried.
				guard.delete();
			}
			if (!drv.isEmpty())
			{
				// Written before the engine starts. driverWatch deletes it after a first frame or
				// a reported fallback, so a launch that dies earlier leaves it for the next call.
				try (java.io.OutputStream os = new java.io.FileOutputStream(guard))
				{
					os.write((drv + "\n" + (strikes + 1) + "\n")
						.getBytes(java.nio.charset.StandardCharsets.UTF_8));
				}
				catch (java.io.IOException e)
				{
					Log.e("dm", "driver guard: " + e);
				}
			}
			if (!drv.isEmpty()) Os.setenv("DM_VK_DRIVER", drv, true);
			else Os.unsetenv("DM_VK_DRIVER");
		}
		catch (android.system.ErrnoException e)
		{
			Log.e("dm", "doom settings: " + e);
		}
	}

	// The installed package chosen by the GPU model, or "" for the system driver.
	private String defaultDriver()
	{
		java.io.File dir = new java.io.File(getFilesDir(), "drivers");
		int m = adrenoModel(gpuModel());
		// No gpu_model name: the SoC decides.
		if (m == 0)
			return qualcommSoc() ? pkgIfPresent(dir, DEFAULT_DRIVER) : "";
		if (m < 600)
			return "";
		String auto = autoDriverForGpu(dir);
		if (auto != null) return auto;
		if (m == 710
			|| m == 720
			|| m == 722)
		{
			return pkgIfPresent(dir, DRIVER_A710);
		}
		if (m >= 800
			&& m < 900)
		{
			return pkgIfPresent(dir, DRIVER_A8XX);
		}
		return pkgIfPresent(dir, DEFAULT_DRIVER);
	}

	/**
	 * Returns the name only when the package directory holds at least one .so file; otherwise ""
	 * selects the system driver.
	 */
	private static String pkgIfPresent(File dir, String name)
	{
		return hasDriverLib(new File(dir, name)) ? name : "";
	}

	// The "NNN" out of "Adreno (TM) NNN"; 0 without a name, -1 on an
	// unparseable one.
	static int adrenoModel(String gpu)
	{
		if (gpu == null || gpu.isEmpty()) return 0;
		String g = gpu.toLowerCase(java.util.Locale.ROOT);
		int at = g.indexOf("adreno");
		if (at < 0) return -1;
		int i = at + 6;
		// The digits must start within a few characters after the name.
		while (i < g.length() && !Character.isDigit(g.charAt(i)) &&
			i < at + 12) i++;
		int n = 0, v = 0;
		while (i < g.length() && Character.isDigit(g.charAt(i)) && n < 4)
		{
			v = v * 10 + (g.charAt(i) - '0');
			i++; n++;
		}
		return n > 0 ? v : -1;
	}

	/**
	 * Checks the SoC manufacturer and hardware strings together, lowercased, for any of three
	 * vendor substrings.
	 */
	static boolean qualcommSoc()
	{
		String s = (android.os.Build.SOC_MANUFACTURER + " " +
			android.os.Build.HARDWARE).toLowerCase(java.util.Locale.ROOT);
		return s.contains("qti") || s.contains("qualcomm") || s.contains("qcom");
	}

	/**
	 * Reads the first line of the kgsl sysfs node. A missing or unreadable node gives "", which
	 * adrenoModel maps to 0.
	 */
	static String gpuModel()
	{
		try (java.io.BufferedReader r = new java.io.BufferedReader(
			new java.io.FileReader("/sys/class/kgsl/kgsl-3d0/gpu_model")))
		{
			String l = r.readLine();
			return l == null ? "" : l.trim();
		}
		catch (java.io.IOException e)
		{
			return "";
		}
	}

	// The first manifest package whose "auto" regex matches the GPU model
	// and which is installed, or null.
	private static String autoDriverForGpu(java.io.File dir)
	{
		String gpu = gpuModel();
		if (gpu.isEmpty()) return null;
		try
		{
			org.json.JSONArray pk = new org.json.JSONObject(readSmall(
				new java.io.File(dir, "manifest.json"))).getJSONArray("packages");
			for (int i = 0; i < pk.length(); i++)
			{
				org.json.JSONObject o = pk.getJSONObject(i);
				String re = o.optString("auto", "");
				String name = o.getString("name");
				if (re.isEmpty()) continue;
				if (java.util.regex.Pattern.compile(re)
					.matcher(gpu).find() && hasDriverLib(new java.io.File(dir, name)))
					return name;
			}
		}
		catch (Exception e) {}
		return null;
	}

	/**
	 * listFiles returns null for a missing path or a plain file, so both count as no library.
	 */
	static boolean hasDriverLib(java.io.File d)
	{
		java.io.File[] fs = d.listFiles();
		if (fs != null) for (java.io.File f : fs)
			if (f.getName().endsWith(".so")) return true;
		return false;
	}

	/**
	 * Reads until end of stream and decodes the bytes as UTF-8 in one piece.
	 */
	static String readSmall(java.io.File f) throws java.io.IOException
	{
		try (java.io.InputStream in = new java.io.FileInputStream(f))
		{
			java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
			return b.toString("UTF-8");
		}
	}

	// Fetches the driver catalog in the background; missing packages it
	// lists are downloaded, checked against their SHA-256 and unpacked.
	private void updateDriversInBackground(final java.io.File dir)
	{
		new Thread(() ->
		{
			try
			{
				byte[] man = httpGet(DRIVER_MANIFEST_URL, 1 << 20);
				org.json.JSONArray pk = new org.json.JSONObject(new String(man, "UTF-8"))
					.getJSONArray("packages");
				dir.mkdirs();
				try (java.io.FileOutputStream os = new java.io.FileOutputStream(
					new java.io.File(dir, "manifest.json")))
				{
					os.write(man);
				}
				for (int i = 0; i < pk.length(); i++)
				{
					org.json.JSONObject o = pk.getJSONObject(i);
					String name = o.getString("name");
					// Admits only letters, digits, dot, underscore and hyphen in the directory
					// name.
					if (!name.matches("[A-Za-z0-9._-]+")) continue; // not a bare name
					if (hasDriverLib(new java.io.File(dir, name))) continue;
					byte[] zip = httpGet(o.getString("url"), 64 << 20);
					String got = sha256(zip);
					if (!got.equalsIgnoreCase(o.getString("sha256")))
					{
						Log.e("dm", "driver " + name + ": SHA-256 mismatch " + got + ", skipped");
						continue;
					}
					unzipDriver(new java.io.ByteArrayInputStream(zip),
						new java.io.File(dir, name));
					Log.i("dm", "driver " + name + ": downloaded (" + zip.length + " bytes)");
				}
			}
			catch (Exception e)
			{
				Log.i("dm", "driver update skipped: " + e);
			}
		}, "dm-driver-update").start();
	}

	// Follows redirects by hand; returns the body only on 200.
	static byte[] httpGet(String url, int max) throws java.io.IOException
	{
		for (int hop = 0; hop < 5; hop++)
		{
			java.net.HttpURLConnection c = (java.net.HttpURLConnection)
				new java.net.URL(url).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(30000);
			c.setInstanceFollowRedirects(false);
			int code = c.getResponseCode();
			if (code / 100 == 3)
			{
				url = c.getHeaderField("Location");
				c.disconnect();
				if (url == null) break;
				continue;
			}
			if (code != 200)
			{
				c.disconnect();
				throw new java.io.IOException("HTTP " + code + " " + url);
			}
			try (java.io.InputStream in = c.getInputStream())
			{
				java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
				byte[] buf = new byte[65536];
				int n;
				while ((n = in.read(buf)) > 0)
				{
					b.write(buf, 0, n);
					if (b.size() > max) throw new java.io.IOException("too large: " + url);
				}
				return b.toByteArray();
			}
			finally
			{
				c.disconnect();
			}
		}
		throw new java.io.IOException("too many redirects");
	}

	/**
	 * Returns 64 lowercase hex digits, two per byte via b & 0xff; the caller compares them
	 * ignoring case.
	 */
	static String sha256(byte[] d)
	{
		try
		{
			byte[] h = java.security.MessageDigest.getInstance("SHA-256").digest(d);
			StringBuilder sb = new StringBuilder();
			for (byte b : h) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			return "";
		}
	}

	// Unpacks the libraries and meta.json of a package zip into a temporary
	// directory, then replaces out with it wholesale.
	static void unzipDriver(java.io.InputStream src, java.io.File out) throws java.io.IOException
	{
		java.io.File tmp = new java.io.File(out.getPath() + ".tmp");
		deleteDriverTree(tmp);
		tmp.mkdirs();
		try (java.util.zip.ZipInputStream z = new java.util.zip.ZipInputStream(src))
		{
			java.util.zip.ZipEntry e;
			byte[] buf = new byte[65536];
			while ((e = z.getNextEntry()) != null)
			{
				if (e.isDirectory()) continue;
				String n = new java.io.File(e.getName()).getName();
				if (!(n.endsWith(".so") || n.equals("meta.json"))) continue;
				try (java.io.OutputStream os = new java.io.FileOutputStream(new java.io.File(tmp, n)))
				{
					int k;
					while ((k = z.read(buf)) > 0) os.write(buf, 0, k);
				}
			}
		}
		if (!hasDriverLib(tmp))
		{
			deleteDriverTree(tmp);
			throw new java.io.IOException("no driver library in the package");
		}
		deleteDriverTree(out);
		if (!tmp.renameTo(out))
			throw new java.io.IOException("rename failed: " + out);
	}

	/**
	 * Deletes depth-first so that directories are empty when removed; failed deletes are not
	 * reported.
	 */
	static void deleteDriverTree(java.io.File f)
	{
		java.io.File[] fs = f.listFiles();
		if (fs != null) for (java.io.File c : fs) deleteDriverTree(c);
		f.delete();
	}

	// assets/drivers/<package>/<file> -> dst, re-copied only when the size differs.
	private void extractBundledDrivers(java.io.File dst)
	{
		try
		{
			String[] names = getAssets().list("drivers");
			if (names == null) return;
			for (String n : names)
			{
				String[] files = getAssets().list("drivers/" + n);
				if (files == null || files.length == 0) continue;
				java.io.File out = new java.io.File(dst, n);
				out.mkdirs();
				for (String f : files)
				{
					java.io.File o = new java.io.File(out, f);
					// The stream is opened before the currency check, and the finally block closes
					// it on both the skip and the copy path.
					java.io.InputStream in = getAssets().open("drivers/" + n + "/" + f);
					long size = -1;
					// A compressed asset has no descriptor: its size stays unknown.
					try (android.content.res.AssetFileDescriptor fd = getAssets().openFd("drivers/" + n + "/" + f))
					{
						size = fd.getLength();
					}
					catch (java.io.IOException e) {}
					try
					{
						if (o.isFile() && (size < 0 ? o.length() > 0 : o.length() == size))
							continue;
						try (java.io.OutputStream os = new java.io.FileOutputStream(o))
						{
							byte[] buf = new byte[65536];
							int k;
							while ((k = in.read(buf)) > 0) os.write(buf, 0, k);
						}
						Log.i("dm", "bundled driver " + n + ": " + f + " extracted");
					}
					finally
					{
						if (in != null) in.close();
					}
				}
			}
		}
		catch (java.io.IOException e)
		{
			Log.e("dm", "bundled drivers: " + e);
		}
	}

	// Packages in <filesDir>/drivers: any directory that holds a driver library.
	private String[] driverPackages()
	{
		java.io.File[] dirs = new java.io.File(getFilesDir(), "drivers").listFiles();
		java.util.ArrayList<String> out = new java.util.ArrayList<>();
		if (dirs != null) for (java.io.File d : dirs)
		{
			java.io.File[] fs = d.isDirectory() ? d.listFiles() : null;
			if (fs == null) continue;
			boolean lib = false;
			for (java.io.File f : fs) if (f.getName().endsWith(".so")) { lib = true; break; }
			if (lib) out.add(d.getName());
		}
		java.util.Collections.sort(out);
		return out.toArray(new String[0]);
	}

	// Driver name from meta.json, else the package name.
	private String driverLabel(String name)
	{
		java.io.File m = new java.io.File(new java.io.File(
			new java.io.File(getFilesDir(), "drivers"), name), "meta.json");
		try (java.io.FileInputStream in = new java.io.FileInputStream(m))
		{
			byte[] b = new byte[(int) Math.min(m.length(), 64 * 1024)];
			int n = in.read(b);
			String t = new org.json.JSONObject(new String(b, 0, Math.max(n, 0), "UTF-8"))
				.optString("name", "");
			if (!t.isEmpty()) return t + " (" + name + ")";
		}
		catch (Exception e) {}
		return name;
	}

	// Imports driver packages from the Downloads folder: a *.zip per
	// package (unpacked only when not installed yet) or a plain directory
	// (files copied when their size differs).
	private static void importDrivers(java.io.File src, java.io.File dst)
	{
		java.io.File[] dirs = src.listFiles();
		if (dirs == null) return;
		for (java.io.File d : dirs)
		{
			if (d.isFile() && d.getName().endsWith(".zip"))
			{
				String name = d.getName().substring(0, d.getName().length() - 4);
				java.io.File out = new java.io.File(dst, name);
				if (hasDriverLib(out)) continue;
				try (java.io.InputStream in = new java.io.FileInputStream(d))
				{
					unzipDriver(in, out);
					Log.i("dm", "driver package " + name + ": unpacked from zip");
				}
				catch (java.io.IOException e)
				{
					Log.e("dm", "driver package " + d.getName() + ": " + e);
				}
				continue;
			}
			java.io.File[] files = d.isDirectory() ? d.listFiles() : null;
			if (files == null) continue;
			java.io.File out = new java.io.File(dst, d.getName());
			out.mkdirs();
			for (java.io.File f : files)
			{
				java.io.File o = new java.io.File(out, f.getName());
				if (o.length() == f.length()) continue;
				try (java.io.InputStream in = new java.io.FileInputStream(f);
					java.io.OutputStream os = new java.io.FileOutputStream(o))
				{
					byte[] buf = new byte[65536];
					int n;
					while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
					Log.i("dm", "driver package " + d.getName() + ": " + f.getName() + " copied");
				}
				catch (java.io.IOException e)
				{
					Log.e("dm", "driver package " + d.getName() + ": " + e);
				}
			}
		}
	}

	/**
	 * Parallel arrays: stored codes and their labels. Index 0, the system choice, gets its label
	 * from resources in the dialog.
	 */
	static final String[] LANG_CODES = { "", "ru", "en-US" };
	static final String[] LANG_LABELS = { null, "Русский", "English" };

	/**
	 * Parallel value and label arrays; the dialog maps the stored float back to an index with
	 * nearest().
	 */
	static final float[] LOOK_GAINS = { 0.6f, 0.8f, 1.0f, 1.3f, 1.7f };
	static final String[] LOOK_LABELS = { "0.6", "0.8", "1.0", "1.3", "1.7" };
	/**
	 * DEADZONES pairs by index with DEADZONE_LABELS; the saved float is matched back with
	 * nearest().
	 */
	static final float[] DEADZONES = { 0f, 0.08f, 0.15f, 0.25f };
	static final int[] DEADZONE_LABELS = { R.string.gear_none, R.string.gear_small, R.string.gear_medium_dz, R.string.gear_large };

	// How the settings button is shown during play.
	static final int[] GEAR_LABELS = { R.string.gear_button_normal, R.string.gear_button_faded };

	static final int FPS_LIMIT_DEFAULT = 60;
	static final int DRS_FPS_DEFAULT = 60;
	/**
	 * Index 0 to 2 is both the stored "aspect" value and the radio index; index 0's label comes
	 * from resources.
	 */
	static final String[] ASPECT_ENV = { "auto", "16:9", "4:3" };
	static final String[] ASPECT_LABELS = { null, "16:9", "4:3" };

	// Migrates the older "wide" flag to the aspect index.
	static int aspectPref(SharedPreferences p)
	{
		if (!p.contains("aspect"))
		{
			int mode = p.getBoolean("wide", true) ? 0 : 1;
			p.edit().putInt("aspect", mode).remove("wide").apply();
			return mode;
		}
		return Math.min(Math.max(0, p.getInt("aspect", 0)), ASPECT_ENV.length - 1);
	}

	/**
	 * A strict comparison keeps the earlier index on a tie. For LOOK_GAINS and 1.2, the distance
	 * to 1.3 (0.1) beats 1.0 (0.2), so index 3 is returned. An array of one element returns 0.
	 */
	static int nearest(float[] v, float x)
	{
		int b = 0;
		for (int i = 1; i < v.length; i++)
			if (Math.abs(v[i] - x) < Math.abs(v[b] - x)) b = i;
		return b;
	}

	// The GPU line for crash reports.
	static String hardwareSummary()
	{
		return VkDrivers.hardwareSummary();
	}

	private SharedPreferences doomPrefs()
	{
		return getSharedPreferences("doom_graphics", MODE_PRIVATE);
	}

	// The display the activity sits on, else the default display.
	private Display display()
	{
		Display d = null;
		try
		{
			d = getDisplay();
		}
		catch (RuntimeException e) {}
		if (d == null && displays != null) d = displays.getDisplay(Display.DEFAULT_DISPLAY);
		return d;
	}

	// The display mode whose refresh rate is a whole multiple of hz: one
	// at the current resolution wins, then the lowest rate.
	private Display.Mode modeFor(int hz)
	{
		Display d = display();
		if (d == null) return null;
		Display.Mode cur = d.getMode();
		Display.Mode best = null;
		boolean bestSame = false;
		for (Display.Mode m : d.getSupportedModes())
		{
			float r = m.getRefreshRate();
			int k = Math.round(r / hz);
			if (k < 1 || Math.abs(r - k * hz) > 1f) continue;
			boolean same = cur != null
				&& m.getPhysicalWidth() == cur.getPhysicalWidth()
				&& m.getPhysicalHeight() == cur.getPhysicalHeight();
			if (best == null
				|| (same && !bestSame)
				|| (same == bestSame && r < best.getRefreshRate()))
			{
				best = m;
				bestSame = same;
			}
		}
		return best;
	}

	// A limit above 60 is offered only when the display has a mode for it.
	private boolean fpsLimitAvailable(int hz)
	{
		return hz <= 60 || modeFor(hz) != null;
	}

	// The effective limit: the requested one lowered to the highest limit
	// the display has a mode for. Without a display the request is kept.
	private int fpsLimit()
	{
		int want = doomPrefs().getInt("fps_limit", FPS_LIMIT_DEFAULT);
		if (want <= 60) return want == 30 ? 30 : 60;
		Display d = display();
		if (d == null)
		{
			Log.i("dm", "fps limit " + want + ": no display yet, kept");
			return want;
		}
		int got = 60;
		for (int l : FPS_LIMITS)
			if (l > got && l <= want && fpsLimitAvailable(l)) got = l;
		StringBuilder modes = new StringBuilder();
		for (Display.Mode m : d.getSupportedModes())
			modes.append(' ').append(m.getModeId()).append('@').append(m.getRefreshRate());
		Log.i("dm", "fps limit " + want + " -> " + got + " (modes" + modes
			+ ", current " + d.getMode().getModeId() + ")");
		return got;
	}

	// Requests the display mode for a frame rate limit above 60.
	private void applyDisplayMode()
	{
		int lim = fpsLimit();
		if (lim <= 60) return;
		Display.Mode m = modeFor(lim);
		if (m == null) return;
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.preferredDisplayModeId = m.getModeId();
		getWindow().setAttributes(lp);
		Log.i("dm", "frame rate limit " + lim + ": display mode " + m.getModeId()
			+ " " + m.getPhysicalWidth() + "x" + m.getPhysicalHeight()
			+ " @ " + m.getRefreshRate() + " Hz");
	}

	// Render scale; index 0 sets no variable.
	static final float[] RES_FRACTIONS = { 1f, 0.85f, 0.75f, 0.67f };
	static final String[] RES_LABELS = { "100% (720p)", "85% (612p)", "75% (540p)", "67% (480p)" };

	// Target frame rates for DRS.
	static final int[] DRS_FPS = { 30, 45, DRS_FPS_DEFAULT };
	/**
	 * Index 0 means off: applyDoomSettings unsets the variable for it, so its string is never
	 * written.
	 */
	static final String[] SHARPEN_STOPS = new String[] { "", "1.0", "0.5", "0.2" };
	static final int[] SHARPEN_LABELS = new int[] { R.string.gear_off, R.string.gear_low, R.string.gear_medium, R.string.gear_high };
	/**
	 * AA_STRENGTHS pairs by index with AA_LABELS; label 0 is replaced from resources in the
	 * dialog.
	 */
	static final float[] AA_STRENGTHS = { 0.0f, 0.5f, 1.0f, 1.5f, 2.0f };
	static final String[] AA_LABELS = { null, "0.5", "1", "1.5", "2" };
	/**
	 * Kept in ascending order: the settings dialog takes its last available entry as the highest
	 * one.
	 */
	static final int[] FPS_LIMITS = { 30, 60, 90, 120 };

	/**
	 * Maps a checked button id back to an index and clamps it. With no button checked the id is
	 * -1, which clamps to 0; for idBase 7000 and id 7002 it returns 2.
	 */
	private static int picked(RadioGroup g, int idBase, int n)
	{
		return Math.min(Math.max(0, g.getCheckedRadioButtonId() - idBase), n - 1);
	}

	/**
	 * The catalog address fetched by updateDriversInBackground.
	 */
	static final String DRIVER_MANIFEST_URL =
		"https://updates.example/drivers/manifest.json";

	// The native driver status as tab-separated fields (at least three:
	// requested driver, active driver, reason), or null.
	private String[] driverStatusFields()
	{
		if (!libraryLoaded) return null;
		String s;
		try
		{
			s = nativeDriverStatus();
		}
		catch (Throwable e)
		{
			return null;
		}
		String[] f = s == null ? new String[0] : s.split("\t", -1);
		return f.length >= 3 ? f : null;
	}

	/**
	 * Builds a scrolled form on the UI thread. Each radio group gets its own id range (1000 to
	 * 9700) so picked can map ids back to indices. Save writes the graphics and pad preference
	 * files and applies the changes that can take effect live; the labels say whether a value
	 * applies now or at next launch.
	 */
	void showDoomSettings()
	{
		runOnUiThread(() ->
		{
			SharedPreferences p = doomPrefs();
			SharedPreferences cp = getSharedPreferences(DoomPadView.PREFS, MODE_PRIVATE);
			LinearLayout box = new LinearLayout(
				DmActivity.this);
			box.setOrientation(LinearLayout.VERTICAL);
			box.setPadding(48, 24, 48, 0);
			// The live DRS state; negative when it cannot be read.
			int drsNow = -1;
			try { if (libraryLoaded) drsNow = nativeGetDrs(); }
			catch (Throwable t) { Log.e("dm", "nativeGetDrs: " + t); }
			final int drsWas = drsNow;
			CheckBox drs = new CheckBox(this);
			if (drsNow >= 0)
			{
				drs.setText(when(R.string.gear_drs, true));
				drs.setChecked(drsNow == 1);
			}
			else
			{
				drs.setText(R.string.gear_drs_unknown);
				drs.setEnabled(false);
			}
			box.addView(drs);
			TextView drsFpsH = heading(box, when(R.string.gear_drs_target, true));
			String[] drsFpsLabels = new String[DRS_FPS.length];
			// Starts at the last entry, so a stored target not in DRS_FPS shows as the highest
			// one.
			int drsFpsAt = DRS_FPS.length - 1;
			for (int i = 0; i < DRS_FPS.length; i++)
			{
				drsFpsLabels[i] = String.valueOf(DRS_FPS[i]);
				if (DRS_FPS[i]
					== p.getInt("drs_fps", DRS_FPS_DEFAULT)) drsFpsAt = i;
			}
			RadioGroup drsFps = radios(box, drsFpsLabels, 9500, drsFpsAt, true);
			// The target rate is shown only while DRS is on.
			Runnable drsFpsShow = () ->
			{
				int v = drs.isChecked() ? View.VISIBLE : View.GONE;
				drsFpsH.setVisibility(v);
				drsFps.setVisibility(v);
			};
			// Run once now so the initial visibility matches the checkbox before any change.
			drsFpsShow.run();
			drs.setOnCheckedChangeListener((b, c) -> drsFpsShow.run());

			heading(box, when(R.string.gear_res, false));
			RadioGroup res = radios(box, RES_LABELS, 1000,
				Math.min(Math.max(0, p.getInt("res", 0)), RES_LABELS.length - 1), false);
			TextView resNote = new TextView(this);
			resNote.setText(R.string.gear_res_drs_note);
			box.addView(resNote);
			final boolean lightWas = p.getBoolean("light", false);
			final CheckBox light = new CheckBox(this);
			light.setText(when(R.string.gear_light, true));
			light.setChecked(lightWas);
			box.addView(light);

			heading(box, when(R.string.gear_sharpen, false));
			RadioGroup sh = radios(box, texts(SHARPEN_LABELS), 2000,
				Math.min(Math.max(0, p.getInt("sharpen", 0)), SHARPEN_LABELS.length - 1), true);

			final CheckBox upscale = new CheckBox(this);
			upscale.setText(when(R.string.gear_upscale, false));
			upscale.setChecked(p.getBoolean("upscale", false));
			box.addView(upscale);

			// Only the limits the display has a mode for are offered.
			ArrayList<Integer> lims = new ArrayList<>();
			for (int l : FPS_LIMITS)
				if (fpsLimitAvailable(l)) lims.add(l);
			String[] limLabels = new String[lims.size()];
			int limAt = 0;
			// When fpsLimit returns a value missing from the list, such as a kept request of 120
			// without a display, limAt stays 0 and 30 is checked.
			int limCur = fpsLimit();
			for (int i = 0; i < limLabels.length; i++)
			{
				limLabels[i] = String.valueOf(lims.get(i));
				if (lims.get(i) == limCur) limAt = i;
			}
			heading(box, when(R.string.gear_fps_limit, false));
			RadioGroup fpsLim = radios(box, limLabels, 8000, limAt, true);
			if (lims.get(lims.size() - 1) > 60)
			{
				TextView n = new TextView(this);
				n.setText(R.string.gear_fps_note);
				box.addView(n);
			}

			heading(box, when(R.string.gear_aspect, false));
			int aspWas = aspectPref(p);
			// Cloned so that replacing label 0 does not change the shared static array.
			String[] aspLabels = ASPECT_LABELS.clone();
			aspLabels[0] = getString(R.string.gear_aspect_auto);
			RadioGroup aspG = radios(box, aspLabels, 9700, aspWas, true);
			TextView aspNote = new TextView(this);
			aspNote.setText(R.string.gear_aspect_note);
			box.addView(aspNote);

			heading(box, when(R.string.gear_driver, false));
			// Radio index 0 is the system driver; index i + 1 is drvNames[i].
			String[] drvNames = driverPackages();
			String[] drvLabels = new String[drvNames.length + 1];
			drvLabels[0] = getString(R.string.gear_driver_system);
			for (int i = 0; i < drvNames.length; i++) drvLabels[i + 1] = driverLabel(drvNames[i]);
			int drvAt = 0;
			String cur = p.getString("driver", defaultDriver());
			// A stored "" or an uninstalled package leaves index 0, the system driver, checked.
			for (int i = 0; i < drvNames.length; i++) if (drvNames[i].equals(cur)) drvAt = i + 1;
			RadioGroup drvG = radios(box, drvLabels, 7000, drvAt, false);
			// The driver actually in use, from the native status.
			String[] st = driverStatusFields();
			if (st != null)
			{
				// For example, requested "pkgA" with active "system" reports a fallback from pkgA;
				// an empty request or an active system driver reports the system driver.
				boolean fell = !st[0].isEmpty()
					&& "system".equals(st[1]);
				TextView a = new TextView(this);
				a.setText(fell
					? getString(R.string.gear_driver_active_fallback, driverLabel(st[0]))
					: getString(R.string.gear_driver_active,
						(st[0].isEmpty() || "system".equals(st[1])) ? getString(R.string.gear_driver_system_short) : driverLabel(st[0])));
				box.addView(a);
			}

			heading(box, when(R.string.gear_lang, false));
			String[] langLabels = LANG_LABELS.clone();
			langLabels[0] = getString(R.string.gear_lang_system);
			int langAt = 0;
			String langCur = p.getString("lang", "");
			for (int i = 0; i < LANG_CODES.length; i++) if (LANG_CODES[i].equals(langCur)) langAt = i;
			RadioGroup langG = radios(box, langLabels, 5000, langAt, true);

			heading(box, when(R.string.gear_aa, false));
			String[] aaLabels = AA_LABELS.clone();
			aaLabels[0] = getString(R.string.gear_aa_switch);
			RadioGroup aaG = radios(box, aaLabels, 6000, nearest(AA_STRENGTHS, p.getFloat("aa", 1.0f)), true);

			final CheckBox rumble = new CheckBox(this);
			rumble.setText(when(R.string.gear_rumble, false));
			rumble.setChecked(p.getBoolean("rumble", false));
			box.addView(rumble);

			heading(box, when(R.string.gear_look, true));
			RadioGroup look = radios(box, LOOK_LABELS, 3000, nearest(LOOK_GAINS, cp.getFloat("look", 1f)), true);
			heading(box, when(R.string.gear_deadzone, true));
			RadioGroup dz = radios(box, texts(DEADZONE_LABELS), 4000, nearest(DEADZONES, cp.getFloat("move_dz", 0f)), true);
			final CheckBox fps = new CheckBox(this);
			fps.setText(when(R.string.gear_fps_counter, true));
			fps.setChecked(cp.getBoolean("fps", true));
			box.addView(fps);
			heading(box, when(R.string.gear_button, true));
			int gearWas = Math.min(Math.max(0, cp.getInt("gear_mode", 0)), GEAR_LABELS.length - 1);
			RadioGroup gearG = radios(box, texts(GEAR_LABELS), 9000, gearWas, true);
			TextView gearNote = new TextView(this);
			gearNote.setText(R.string.gear_button_note);
			box.addView(gearNote);
			// The button's opacity is saved and applied while sliding.
			int alphaWas = Math.max(1, Math.min(100, cp.getInt("gear_alpha", 10)));
			final TextView alphaT = new TextView(this);
			alphaT.setText(getString(R.string.gear_button_alpha, alphaWas));
			box.addView(alphaT);
			SeekBar alphaS = new SeekBar(this);
			alphaS.setMax(99);
			alphaS.setProgress(alphaWas - 1);
			box.addView(alphaS);
			alphaS.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar sb, int v, boolean user)
				{
					alphaT.setText(getString(R.string.gear_button_alpha, v + 1));
					// Saved on every move rather than on Save, so Cancel keeps the slider change.
					cp.edit().putInt("gear_alpha", v + 1).apply();
					if (doomPad != null) doomPad.reloadSettings();
				}
				public void onStartTrackingTouch(SeekBar s) {}
				public void onStopTrackingTouch(SeekBar s) {}
			});

			// The on-screen controls' opacity and size, applied at once.
			heading(box, Ui.t(this, "Экранные контролы", "On-screen controls"));
			// Opacity runs from 5 to 100 and size from 60 to 160, both defaulting to 100;
			// padSlider saves and applies them as they move.
			padSlider(box, cp, Ui.t(this, "Прозрачность контролов: %d%%", "Controls' opacity: %d%%"), "opacity", 5, 100, 100);
			padSlider(box, cp, Ui.t(this, "Размер контролов: %d%%", "Controls' size: %d%%"), "size", 60, 160, 100);
			Button editB = new Button(this);
			editB.setText(Ui.t(this, "Изменить раскладку…", "Edit the layout…"));
			box.addView(editB);
			Button resetB = new Button(this);
			resetB.setText(Ui.t(this, "Сбросить раскладку", "Reset the layout"));
			box.addView(resetB);
			resetB.setOnClickListener(v ->
			{
				if (doomPad != null)
				{
					doomPad.resetLayout();
					Toast.makeText(this, Ui.t(this, "Раскладка сброшена", "Layout reset"),
						Toast.LENGTH_SHORT).show();
				}
			});

			ScrollView scroll = new ScrollView(this);
			scroll.addView(box);
			// The edit button closes this dialog before the layout editor opens.
			final AlertDialog[] gearDlg
				= new AlertDialog[1];
			editB.setOnClickListener(v ->
			{
				if (gearDlg[0] != null) gearDlg[0].dismiss();
				if (front != null) front.edit();
				else if (doomPad != null) doomPad.startEdit(null);
			});
			gearDlg[0] = new AlertDialog.Builder(DmActivity.this)
				.setTitle(R.string.gear_title)
				.setView(scroll)
				.setPositiveButton(R.string.gear_save, (d, w) ->
				{
					int aspPick = picked(aspG, 9700, ASPECT_ENV.length);
					// Index 0 stores "" (system); any other index stores that package name for the
					// next launch.
					int drvPick = picked(drvG, 7000, drvNames.length + 1);
					// Every graphics choice goes into a single apply. Light is stored even when
					// its live switch below fails; only the toast reports the failure.
					p.edit()
						.putString("driver", drvPick == 0 ? "" : drvNames[drvPick - 1])
						.putBoolean("rumble", rumble.isChecked())
						.putInt("aspect", aspPick)
						.putFloat("aa", AA_STRENGTHS[
							picked(aaG, 6000, AA_STRENGTHS.length)])
						.putString("lang", LANG_CODES[
							picked(langG, 5000, LANG_CODES.length)])
						.putInt("res", picked(res, 1000, RES_LABELS.length))
						.putInt("sharpen", picked(sh, 2000, SHARPEN_LABELS.length))
						.putBoolean("upscale", upscale.isChecked())
						.putInt("fps_limit", lims.get(picked(fpsLim, 8000, lims.size())))
						.putBoolean("light", light.isChecked())
						.putInt("drs_fps", DRS_FPS[picked(drsFps, 9500, DRS_FPS.length)])
						.apply();
					// The DRS target is pushed on every Save; light is switched live only when it
					// differs from the value at opening.
					if (libraryLoaded)
					{
						try { nativeSetDrsFps(DRS_FPS[picked(drsFps, 9500, DRS_FPS.length)]); }
						catch (Throwable t) { Log.e("dm", "nativeSetDrsFps: " + t); }
						if (light.isChecked() != lightWas)
						{
							boolean ok = false;
							try { ok = nativeSetLight(light.isChecked()); }
							catch (Throwable t) { Log.e("dm", "nativeSetLight: " + t); }
							if (!ok) Toast.makeText(this,
								R.string.toast_light_failed, Toast.LENGTH_LONG).show();
						}
					}
					int gearPick = picked(gearG, 9000, GEAR_LABELS.length);
					cp.edit()
						.putBoolean("fps", fps.isChecked())
						.putFloat("look", LOOK_GAINS[picked(look, 3000, LOOK_GAINS.length)])
						.putFloat("move_dz", DEADZONES[picked(dz, 4000, DEADZONES.length)])
						.putInt("gear_mode", gearPick)
						.apply();
					if (doomPad != null) doomPad.reloadSettings();
					// DRS is switched only when it was readable and changed.
					boolean drsTouched = drsWas >= 0
						&& drs.isChecked() != (drsWas == 1);
					if (drsTouched)
					{
						boolean ok = false;
						try { ok = nativeSetDrs(drs.isChecked()); }
						catch (Throwable t) { Log.e("dm", "nativeSetDrs: " + t); }
						if (!ok) Toast.makeText(this,
							R.string.toast_drs_failed, Toast.LENGTH_LONG).show();
					}
					// Switching between auto and 16:9 may apply live; 4:3
					// always waits for the next launch.
					if (aspPick != aspWas)
					{
						boolean live = false;
						// Index 2 (4:3) at either end skips the live attempt. For example, auto to
						// 16:9 calls nativeWideLive(false) and reports "now" only if it returns
						// true.
						if (aspPick != 2 && aspWas != 2)
							try { live = libraryLoaded
								&& nativeWideLive(aspPick == 0); }
							catch (Throwable t) { Log.e("dm", "nativeWideLive: " + t); }
						Toast.makeText(this, live ? R.string.toast_wide_now
							: R.string.toast_wide_next, Toast.LENGTH_SHORT).show();
					}
				})
				.setNegativeButton(R.string.gear_cancel, null)
				.show();
		});
	}

	/**
	 * The bar runs from 0 to max - min, and the stored value is min + progress. For opacity (5 to
	 * 100), a stored 120 is clamped to 100 and shown at progress 95. Each move saves the value and
	 * reloads the pad.
	 */
	private void padSlider(LinearLayout box, SharedPreferences cp, String fmt, String key, int min, int max, int def)
	{
		int was = Math.max(min, Math.min(max, cp.getInt(key, def)));
		final TextView label = new TextView(this);
		label.setText(String.format(java.util.Locale.ROOT, fmt, was));
		box.addView(label);
		SeekBar s = new SeekBar(this);
		s.setMax(max - min);
		s.setProgress(was - min);
		box.addView(s);
		s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar sb, int v, boolean user)
			{
				label.setText(String.format(java.util.Locale.ROOT, fmt, min + v));
				cp.edit().putInt(key, min + v).apply();
				if (doomPad != null) doomPad.reloadSettings();
			}
			public void onStartTrackingTouch(SeekBar sb) {}
			public void onStopTrackingTouch(SeekBar sb) {}
		});
	}

	// A setting's label with when it takes effect (now / next launch).
	private String when(int label, boolean now)
	{
		return getString(R.string.gear_label_fmt, getString(label),
			getString(now ? R.string.gear_when_now : R.string.gear_when_next));
	}

	private TextView heading(LinearLayout box, String text)
	{
		TextView t = new TextView(this);
		t.setText(text);
		t.setPadding(0, 24, 0, 0);
		box.addView(t);
		return t;
	}

	// A radio group whose button ids are idBase + index.
	private RadioGroup radios(LinearLayout box, String[] labels, int idBase, int checked, boolean horizontal)
	{
		RadioGroup g = new RadioGroup(this);
		g.setOrientation(horizontal ? RadioGroup.HORIZONTAL : RadioGroup.VERTICAL);
		for (int i = 0; i < labels.length; i++)
		{
			RadioButton r = new RadioButton(this);
			r.setText(labels[i]);
			r.setId(idBase + i);
			g.addView(r);
		}
		g.check(idBase + checked);
		box.addView(g);
		return g;
	}

	private String[] texts(int[] ids)
	{
		String[] s = new String[ids.length];
		for (int i = 0; i < ids.length; i++) s[i] = getString(ids[i]);
		return s;
	}

	/**
	 * getInsetsController can return null; in that case the bars are left as they are.
	 */
	private void immersiveBars()
	{
		WindowInsetsController c = getWindow().getInsetsController();
		if (c != null)
		{
			c.hide(WindowInsets.Type.systemBars());
			c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
		}
	}

	// Without all-files access a tap on the hint opens the permission screen.
	private boolean ensureFileAccess()
	{
		if (Environment.isExternalStorageManager()) return true;
		TextView t = new TextView(this);
		t.setText(R.string.dmAndroidPermission);
		t.setTextSize(20);
		t.setPadding(64, 64, 64, 64);
		t.setOnClickListener(v -> startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
			android.net.Uri.parse("package:" + getPackageName()))));
		setContentView(t);
		return false;
	}

	/**
	 * Returns null for a missing or unreadable file, which callers treat as "no guard" or "no
	 * pack".
	 */
	private static String readText(java.io.File f)
	{
		try
		{
			return new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8);
		}
		catch (java.io.IOException e)
		{
			return null;
		}
	}

	private interface Progress { void percent(int value); }

	/**
	 * Every item must exist in the source before anything is copied. Progress counts bytes across
	 * all items together.
	 */
	private static final String[] IMPORT_ITEMS = { "out", "shaders", "overlay", "derived.tsv", "pack_info.txt" };

	/**
	 * Returns the text after "PRODUCT=" on the first such line, trimmed, or null when there is
	 * none or info is null.
	 */
	private static String packProduct(String info)
	{
		if (info != null) for (String line : info.split("\n"))
			if (line.startsWith("PRODUCT=")) return line.substring(8).trim();
		return null;
	}

	// Compares the pack in source with the installed runtime copy; a
	// different pack is imported in the background, a wrong product
	// version blocks the start.
	private boolean ensureImported(java.io.File source)
	{
		if (importing) return false;
		java.io.File runtime = new java.io.File(getFilesDir(), "dm");
		String want = readText(new java.io.File(source, "pack_info.txt"));
		String have = readText(new java.io.File(runtime, "pack_info.txt"));
		if (want == null || want.equals(have))
		{
			String product = packProduct(have);
			if (have == null || BuildConfig.DM_PRODUCT.equals(product))
				return true;
			showStartError(getString(R.string.dmAndroidImportVersion,
				product));
			return false;
		}
		String product = packProduct(want);
		if (!BuildConfig.DM_PRODUCT.equals(product))
		{
			showStartError(getString(R.string.dmAndroidImportVersion, product));
			return false;
		}
		importing = true;
		final TextView t = new TextView(this);
		t.setTextSize(20);
		t.setPadding(64, 64, 64, 64);
		t.setText(getString(R.string.dmAndroidImporting, 0));
		setContentView(t);
		new Thread(() ->
		{
			String error = null;
			try
			{
				// Progress arrives on the import thread and is posted to the UI thread, since the
				// TextView may only be changed there.
				importPack(source, runtime, percent -> runOnUiThread(
					() -> t.setText(getString(R.string.dmAndroidImporting, percent))));
			}
			catch (java.io.IOException e)
			{
				error = e.getMessage() == null ? e.toString() : e.getMessage();
			}
			final String failure = error;
			runOnUiThread(() ->
			{
				// Cleared before startHost runs, because startHost returns early while importing
				// is set.
				importing = false;
				if (failure != null)
					showStartError(getString(R.string.dmAndroidImportFailed, failure));
				else
					startHost();
			});
		}, "dm-import").start();
		return false;
	}

	private interface Copied { void bytes(long count); }

	// Copies the pack into import.part first, then moves each item into
	// place over the old one.
	private static void importPack(java.io.File source, java.io.File runtime, Progress progress) throws java.io.IOException
	{
		for (String item : IMPORT_ITEMS)
			if (!new java.io.File(source, item).exists())
				throw new java.io.IOException("missing " + item);
		java.io.File part = new java.io.File(runtime, "import.part");
		deleteTree(part);
		long sum = 0;
		for (String item : IMPORT_ITEMS) sum += treeSize(new java.io.File(source, item));
		final long total = sum;
		final long[] done = new long[1];
		final int[] shown = new int[] { -1 };
		// One 1 MiB buffer is shared by every file copy of this import.
		byte[] buffer = new byte[1024 * 1024];
		for (String item : IMPORT_ITEMS)
			copyTree(new java.io.File(source, item), new java.io.File(part, item), buffer, bytes ->
			{
				done[0] += bytes;
				// With total 200 and 50 bytes done, this reports 25. Math.max(1, total) avoids
				// dividing by zero for an empty pack, and only changed percentages are reported.
				int p = (int) (done[0] * 100 / Math.max(1, total));
				if (p != shown[0]) { shown[0] = p; progress.percent(p); }
			});
		for (String item : IMPORT_ITEMS)
		{
			java.io.File from = new java.io.File(part, item);
			java.io.File to = new java.io.File(runtime, item);
			deleteTree(to);
			if (!from.renameTo(to)) throw new java.io.IOException("rename " + item);
		}
		deleteTree(part);
	}

	/**
	 * Sums file lengths recursively; a directory that cannot be listed counts as 0.
	 */
	private static long treeSize(java.io.File f)
	{
		if (!f.isDirectory()) return f.length();
		long n = 0;
		java.io.File[] list = f.listFiles();
		if (list != null) for (java.io.File c : list) n += treeSize(c);
		return n;
	}

	/**
	 * Creates missing directories and throws when it cannot. Every chunk written is reported to
	 * copied, which drives the progress percentage.
	 */
	private static void copyTree(java.io.File from, java.io.File to, byte[] buffer, Copied copied) throws java.io.IOException
	{
		if (from.isDirectory())
		{
			if (!to.isDirectory() && !to.mkdirs()) throw new java.io.IOException("mkdir " + to.getName());
			java.io.File[] list = from.listFiles();
			if (list == null) throw new java.io.IOException("list " + from.getName());
			for (java.io.File c : list) copyTree(c, new java.io.File(to, c.getName()), buffer, copied);
			return;
		}
		java.io.File parent = to.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
			throw new java.io.IOException("mkdir " + parent.getName());
		try (java.io.InputStream in = new java.io.FileInputStream(from);
			java.io.OutputStream out = new java.io.FileOutputStream(to))
		{
			int n;
			while ((n = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, n);
				copied.bytes(n);
			}
		}
	}

	/**
	 * A missing path is not an error. Any entry that exists but cannot be deleted throws, which
	 * aborts importPack.
	 */
	private static void deleteTree(java.io.File f) throws java.io.IOException
	{
		java.io.File[] list = f.isDirectory() ? f.listFiles() : null;
		if (list != null) for (java.io.File c : list) deleteTree(c);
		if (f.exists() && !f.delete()) throw new java.io.IOException("delete " + f.getName());
	}

	// Loads the library and starts the engine once resumed, permitted and
	// with a valid surface; called again from every step that may unblock it.
	private void startHost()
	{
		if (bootFailure != 0)
		{
			showBootFailure();
			return;
		}
		// ensureFileAccess runs last, so its hint screen appears only when the activity is resumed
		// and no start or import is under way.
		if (started || importing || !resumed || !ensureFileAccess()) return;
		java.io.File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (!DOOM)
		{
			// Without DOOM, the pack in Downloads is compared and imported only before the library
			// is loaded.
			if (!libraryLoaded && !ensureImported(new java.io.File(downloads, "S2X/D2R Mobile/android")))
				return;
		}

		// Puts the game frame back after a hint, progress or error screen replaced it.
		if (gameFrame.getParent() == null) setContentView(gameFrame);

		if (!libraryLoaded)
		{
			java.io.File ext = getExternalFilesDir(null);
			// The internal copy is used when it holds the patched binary.
			java.io.File internal = new java.io.File(getFilesDir(), "dm");
			// Uses the internal copy when its patched binary is readable or there is no external
			// files directory; otherwise it uses the dm folder in external files.
			java.io.File runtime = new java.io.File(internal, "out/main.patched.bin").canRead()
				|| ext == null ? internal : new java.io.File(ext, "dm");
			try
			{
				Os.setenv("DM_DERIVED", new java.io.File(runtime, "derived.tsv").getAbsolutePath(), true);
			}
			catch (android.system.ErrnoException e)
			{
				showStartError(getString(R.string.dmAndroidStorage));
				return;
			}
			if (DOOM)
			{
				// These run before System.loadLibrary, while the library is still unloaded.
				applyPendingImport();
				GearSettings.applyEnv(this);
			}
			try
			{
				System.loadLibrary("dm");
				libraryLoaded = true;
			}
			catch (UnsatisfiedLinkError e)
			{
				showStartError(getString(R.string.dmAndroidLibrary));
				return;
			}
			// Runs once, right after a successful load, with the application context rather than
			// the activity.
			nativeContext(getApplicationContext());
		}

		// DOOM: the virtual pad and the front menu, created once.
		if (DOOM && doomPad == null)
		{
			doomPad = new DoomPadView(this);
			gameFrame.addView(doomPad, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			updatePadVisibility();
			front = new FrontMenu(this, this, doomPad, gameFrame);
		}

		// d2r: the touch overlay with its labels, created once.
		if (touchOverlay == null && !DOOM)
		{
			int[] gameIds = { R.string.dmAndroidAttack, R.string.dmAndroidSkill1, R.string.dmAndroidSkill2, R.string.dmAndroidSkill3,
				R.string.dmAndroidSkill4, R.string.dmAndroidPortal, R.string.dmAndroidPotion1, R.string.dmAndroidPotion2,
				R.string.dmAndroidPotion3, R.string.dmAndroidPotion4, R.string.dmAndroidMenu, R.string.dmAndroidMap,
				R.string.dmAndroidMove, R.string.dmAndroidSwap, R.string.dmAndroidDifficulty };
			int[] navIds = { R.string.dmConfirm, R.string.dmAndroidBack, R.string.dmAndroidAction, R.string.dmAndroidBind, R.string.dmAndroidNext };
			String[] gameLabels = new String[gameIds.length];
			String[] navLabels = new String[navIds.length];
			for (int i = 0; i < gameIds.length; i++) gameLabels[i] = getString(gameIds[i]);
			for (int i = 0; i < navIds.length; i++) navLabels[i] = getString(navIds[i]);
			touchOverlay = new TouchOverlay(this, gameLabels, navLabels);
			// Keeps the controls clear of display cutouts.
			touchOverlay.setOnApplyWindowInsetsListener((v, insets) ->
			{
				android.graphics.Insets safe = insets.getInsets(WindowInsets.Type.displayCutout());
				touchOverlay.setSafeInsets(safe.left, safe.right, safe.bottom);
				return insets;
			});
			gameFrame.addView(touchOverlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			touchOverlay.requestApplyInsets();
		}

		// No error here: surfaceChanged calls startHost again once the surface is valid and sized.
		if (!view.getHolder().getSurface().isValid() || view.getWidth() <= 0 || view.getHeight() <= 0) return;
		java.io.File ext = getExternalFilesDir(null);
		if (ext == null)
		{
			showStartError(getString(R.string.dmAndroidStorage));
			return;
		}
		// The surface and refresh rate are handed over before nativeStart.
		nativeSurface(view.getHolder().getSurface(), view.getWidth(), view.getHeight());
		updateRefresh();

		// The data folder under S2X falls back to the plain Downloads data folder when only that
		// exists; with DOOM set, GameFolder supplies the source instead.
		java.io.File data = new java.io.File(downloads, "S2X/D2R Mobile/data");
		java.io.File legacyData = new java.io.File(downloads, "data");
		if (!data.isDirectory() && legacyData.isDirectory()) data = legacyData;
		String src = DOOM ? GameFolder.dir(this).getAbsolutePath()
			: data.getAbsolutePath();
		int result = nativeStart(getFilesDir().getAbsolutePath(), ext.getAbsolutePath(),
			src, java.util.Locale.getDefault().toLanguageTag());
		// Known negative results map to messages; any other, for example -7, shows the generic
		// message with the number. started stays false, so a later call may try again.
		if (result < 0)
		{
			int resource = 0;
			switch (result)
			{
				case -10: resource = R.string.dmAndroidInvalidOverlay; break;
				case -9: resource = R.string.dmAndroidMissingOverlay; break;
				case -2: resource = R.string.dmAndroidMissingData; break;
				case -3: resource = R.string.dmAndroidMissingModules; break;
				case -4: resource = R.string.dmAndroidMissingShaders; break;
				case -5: resource = R.string.dmAndroidMissingConfig; break;
			}
			showStartError(resource == 0 ? getString(R.string.dmAndroidStartFailed, result) : getString(resource));
			return;
		}
		// Set only here, after a successful nativeStart; input is enabled on the touch overlay
		// only from this point.
		started = true;
		if (touchOverlay != null) touchOverlay.setInputEnabled(true);
		if (DOOM)
		{
			if (driverNotice != null)
			{
				Toast.makeText(this, driverNotice, Toast.LENGTH_LONG).show();
				driverNotice = null;
			}
			drivers().gameStarted(view, safeMode()::firstFrames);
			safeMode().gameStarted(view);
			updateNotice().start();
		}
		// Focus states sent by lifecycle: 3 on start and in onResume, 2 in onStart, 1 in onStop, 0
		// in onPause.
		nativeFocus(3);
	}

	private void showStartError(String message)
	{
		TextView t = new TextView(this);
		t.setText(message);
		t.setTextSize(20);
		t.setPadding(64, 64, 64, 64);
		setContentView(t);
	}

	// Called from the native side when the host stops for good.
	private static void showNativeFailure(final int code)
	{
		bootFailure = code;
		DmActivity activity = current.get();
		if (activity != null)
			activity.runOnUiThread(() ->
			{
				if (activity.isDestroyed()) return;
				// A Vulkan start failure may ask for a restart on the system driver.
				if (code == -6 && activity.drivers().graphicsFailed())
				{
					activity.startActivity(new Intent(activity, DmRestart.class)
						.putExtra("pid", android.os.Process.myPid())
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					return;
				}
				activity.showBootFailure();
			});
	}

	/**
	 * Touches are released before the error screen replaces the game, and -6 selects the
	 * graphics-failure message.
	 */
	private void showBootFailure()
	{
		releaseTouches();
		showStartError(getString(bootFailure == -6 ? R.string.dmAndroidGraphicsFailed
			: R.string.dmAndroidHostStopped));
	}

	// Called from the native side for a text input; answered through
	// nativeTextResult.
	private static void showNativeInput(final long id, final String title,
		final String sub, final String guide, final String initial,
		final int maxChars, final int nameRule, final int numericMax)
	{
		DmActivity activity = current.get();
		if (activity == null)
		{
			nativeTextResult(id, false, "");
			return;
		}
		activity.runOnUiThread(() -> activity.openInput(id, title, sub, guide, initial,
			maxChars, nameRule != 0, numericMax));
	}

	// A text input dialog; the native side gets exactly one answer.
	private void openInput(long id, String title, String sub, String guide,
		String initial, int maxChars, boolean nameRule, int numericMax)
	{
		if (!resumed || isFinishing() || isDestroyed() || inputDialog != null)
		{
			nativeTextResult(id, false, "");
			return;
		}
		releaseTouches();
		EditText input = new EditText(this);
		input.setSingleLine(true);
		// numericMax >= 0 selects the number keyboard and replaces the whole message with the
		// range text.
		input.setInputType(numericMax >= 0 ? InputType.TYPE_CLASS_NUMBER
			: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setHint(nameRule ? getString(R.string.dmNameBlankRandom) : guide);
		input.setText(TextInputRules.normalize(initial, maxChars, nameRule, numericMax));
		input.setSelection(input.length());
		// With sub "A" and guide "B" the message is "A\nB"; if either is empty no newline is
		// added.
		String message = sub + (sub.isEmpty() || guide.isEmpty() ? "" : "\n") + guide;
		if (nameRule) message += (message.isEmpty() ? "" : "\n") + getString(R.string.dmNameRule);
		if (numericMax >= 0)
			message = getString(R.string.dmAndroidQuantityRange, numericMax);
		if (title.isEmpty()) title = getString(nameRule ? R.string.dmNameTitle
			: (numericMax >= 0 ? R.string.dmQtyTitle : R.string.dmInputTitle));
		boolean[] finished = new boolean[1];
		// The positive button gets its own listener once shown, so that it
		// can be disabled while the text breaks the rules.
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setView(input)
			.setPositiveButton(R.string.dmConfirm, null)
			.setNegativeButton(R.string.dmCancel, (d, w) ->
			{
			})
			.create();
		inputDialog = dialog;
		dialog.setOnDismissListener(d ->
		{
			// Cleared only if the field still holds this dialog. Dismissing without confirm,
			// including from onPause or onDestroy, sends the cancelled answer.
			if (inputDialog == dialog) inputDialog = null;
			// Every dismiss without confirm answers as cancelled.
			if (!finished[0])
			{
				finished[0] = true;
				nativeTextResult(id, false, "");
			}
			if (resumed) immersiveBars();
		});
		dialog.setOnShowListener(d ->
		{
			// Shows the rule error and enables confirm only for a finished,
			// valid text.
			Runnable check = () ->
			{
				// While an input-method composition is active, confirm is disabled and the
				// pick-IME hint shown. Name errors 1 and 2 have their own messages, and any other
				// nonzero error disables confirm without a message.
				boolean composing = BaseInputConnection.getComposingSpanStart(input.getText()) >= 0;
				int nameError = nameRule ? TextInputRules.nameError(input.getText().toString()) : 0;
				String errorText = composing ? getString(R.string.dmNamePickIme)
					: nameError == 1 ? getString(R.string.dmNameTooShort)
					: nameError == 2 ? getString(R.string.dmNameEdge)
					: null;
				input.setError(errorText);
				dialog.getButton(DialogInterface.BUTTON_POSITIVE)
					.setEnabled(!composing && nameError == 0);
			};
			// Normalizes the text once no composition is in progress.
			Runnable settle = () ->
			{
				Editable editable = input.getText();
				if (BaseInputConnection.getComposingSpanStart(editable) < 0)
				{
					String normalized = TextInputRules.normalize(editable.toString(), maxChars, nameRule, numericMax);
					if (!normalized.contentEquals(editable))
					{
						input.setText(normalized);
						input.setSelection(input.length());
						return;
					}
				}
				check.run();
			};
			// The end of a composition changes no text, only spans: it is
			// caught here.
			SpanWatcher composingWatch = new SpanWatcher()
			{
				// Starts from the current state, so only a real change between composing and not
				// composing posts settle.
				boolean composing = BaseInputConnection.getComposingSpanStart(input.getText()) >= 0;
				private void changed(Spannable editable)
				{
					boolean now = BaseInputConnection.getComposingSpanStart(editable) >= 0;
					if (now != composing)
					{
						composing = now;
						input.post(settle);
					}
				}
				public void onSpanAdded(Spannable t, Object what, int start, int end) { changed(t); }
				public void onSpanRemoved(Spannable t, Object what, int start, int end) { changed(t); }
				public void onSpanChanged(Spannable t, Object what, int ostart, int oend, int nstart, int nend) { changed(t); }
			};
			// setText builds a new Editable through this factory, which attaches the watcher again
			// so it survives normalization.
			input.setEditableFactory(new Editable.Factory()
			{
				@Override public Editable newEditable(CharSequence source)
				{
					Editable e = super.newEditable(source);
					e.setSpan(composingWatch, 0, e.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					return e;
				}
			});
			// Attaches the watcher to the text already present, since the factory covers only
			// later replacements.
			input.getText().setSpan(composingWatch, 0, input.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			input.addTextChangedListener(new TextWatcher()
			{
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				public void afterTextChanged(Editable s) { settle.run(); }
			});
			// finished is set before dismiss, so the dismiss listener does not also send a
			// cancelled answer.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v ->
			{
				finished[0] = true;
				nativeTextResult(id, true, input.getText().toString());
				dialog.dismiss();
			});
			check.run();
			input.requestFocus();
			if (dialog.getWindow() != null)
				dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		});
		dialog.show();
	}

	/**
	 * Sends an empty pointer set to the engine, only once it has started, so no touch stays held.
	 */
	private void releaseTouches()
	{
		if (touchOverlay != null) touchOverlay.cancelTouches();
		if (started) nativeTouch(0, new int[0], new float[0], new float[0]);
	}

	/**
	 * Sends 0 Hz when the view has no display; the rotation is sent only when a display exists.
	 */
	private void updateRefresh()
	{
		if (!libraryLoaded) return;
		Display d = view.getDisplay();
		nativeRefresh(d == null ? 0f : d.getRefreshRate());
		if (d != null) nativeRotation(d.getRotation());
	}

	/**
	 * Checks the event's source bits: gamepad, joystick or d-pad, on a non-virtual device.
	 */
	private static boolean controller(InputDevice d, int s)
	{
		return d != null && !d.isVirtual()
			&& ((s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
				|| (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
				|| (s & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD);
	}

	/**
	 * The front menu sees keys first. Keys go to the engine only while it runs and no input dialog
	 * is open, and only for down and up actions. A key the engine does not consume (nativePadKey
	 * returns false) falls through to the default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (front != null && front.key(event)) return true;
		if (DOOM && event.getAction() == KeyEvent.ACTION_DOWN)
			Log.i("dm", "[input] java key " + event.getKeyCode()
				+ " source 0x" + Integer.toHexString(event.getSource())
				+ " device " + event.getDeviceId()
				+ " started " + started + " dialog " + (inputDialog != null));
		// Controller keys go to the engine; in DOOM also keyboard and
		// unknown-source keys, except Back.
		if (started && inputDialog == null
			&& (event.getAction() == KeyEvent.ACTION_DOWN
				|| event.getAction() == KeyEvent.ACTION_UP)
			&& (controller(event.getDevice(), event.getSource())
				|| DOOM
					&& ((event.getSource() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD
						|| event.getSource() == InputDevice.SOURCE_UNKNOWN)
					&& event.getKeyCode() != KeyEvent.KEYCODE_BACK)
			&& nativePadKey(event.getDeviceId(),
				event.getKeyCode(), event.getAction() == KeyEvent.ACTION_DOWN))
			return true;
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Joystick moves from a real device go to the engine while it runs and no input dialog is
	 * open. Each trigger takes the larger of its two axes, so devices that report either axis work
	 * the same.
	 */
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event)
	{
		if (front != null && front.motion(event)) return true;
		int s = event.getSource();
		if (started && inputDialog == null
			&& event.getAction() == MotionEvent.ACTION_MOVE && event.getDevice() != null && !event.getDevice().isVirtual()
			&& (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
		{
			// Sticks, triggers (or brake/gas) and the hat.
			nativePadAxes(event.getDeviceId(),
				event.getAxisValue(MotionEvent.AXIS_X),
				event.getAxisValue(MotionEvent.AXIS_Y),
				event.getAxisValue(MotionEvent.AXIS_Z),
				event.getAxisValue(MotionEvent.AXIS_RZ),
				Math.max(event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
					event.getAxisValue(MotionEvent.AXIS_BRAKE)),
				Math.max(event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
					event.getAxisValue(MotionEvent.AXIS_GAS)),
				event.getAxisValue(MotionEvent.AXIS_HAT_X),
				event.getAxisValue(MotionEvent.AXIS_HAT_Y));
			return true;
		}
		return super.dispatchGenericMotionEvent(event);
	}

	@Override public void onInputDeviceAdded(int id) { updatePadVisibility(); }
	@Override public void onInputDeviceChanged(int id) { updatePadVisibility(); }
	/**
	 * The engine is told about a removed pad only after the library is loaded; the pad view is
	 * updated in every case.
	 */
	@Override public void onInputDeviceRemoved(int id) { if (libraryLoaded) nativePadRemoved(id); updatePadVisibility(); }

	/**
	 * Checks the device's own sources rather than an event's, and a device with only a d-pad does
	 * not count.
	 */
	private static boolean physicalController(InputDevice d)
	{
		return d != null && !d.isVirtual()
			&& ((d.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
				|| (d.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK);
	}

	// The pad switches to controller mode while a physical controller is connected.
	void updatePadVisibility()
	{
		if (doomPad == null) return;
		boolean any = false;
		for (int id : InputDevice.getDeviceIds())
			if (physicalController(InputDevice.getDevice(id))) { any = true; break; }
		doomPad.setControllerMode(any);
	}

	@Override
	public void onDisplayAdded(int id)
	{
		updateRefresh();
	}

	@Override
	public void onDisplayRemoved(int id)
	{
		updateRefresh();
	}

	@Override
	public void onDisplayChanged(int id)
	{
		updateRefresh();
	}

	/**
	 * startHost runs before updateRefresh, and the touch overlay is re-enabled only while no boot
	 * failure is recorded.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		resumed = true;
		CrashLog.session(this, "front");
		safeMode().onResume();
		immersiveBars();
		startHost();
		updateRefresh();
		if (started)
		{
			nativeFocus(3);
			if (touchOverlay != null && bootFailure == 0) touchOverlay.setInputEnabled(true);
		}
	}

	/**
	 * resumed is cleared first so that startHost and openInput refuse during the pause; dismissing
	 * the dialog sends its cancelled answer.
	 */
	@Override
	protected void onPause()
	{
		resumed = false;
		if (inputDialog != null) inputDialog.dismiss();
		releaseTouches();
		if (touchOverlay != null) touchOverlay.setInputEnabled(false);
		if (started) nativeFocus(0);
		super.onPause();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (started) nativeFocus(2);
	}

	@Override
	protected void onStop()
	{
		if (started) nativeFocus(1);
		CrashLog.session(this, "bg");
		CrashLog.mirrorBootLogs(this);
		HeroWidgetProvider.requestUpdate(this);
		super.onStop();
	}

	/**
	 * Only listeners that were registered are removed; current is cleared only if it still refers
	 * to this instance.
	 */
	@Override
	protected void onDestroy()
	{
		if (displays != null) displays.unregisterDisplayListener(this);
		if (inputs != null) inputs.unregisterInputDeviceListener(this);
		if (inputDialog != null) inputDialog.dismiss();
		if (updates != null) updates.dismiss();
		if (current.get() == this) current.clear();
		super.onDestroy();
	}

	/**
	 * Focus loss releases touches so a pointer that was down cannot stay pressed while another
	 * window has focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) immersiveBars();
		// On focus loss any held touch is released.
		else releaseTouches();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
	}

	/**
	 * The new surface goes to the engine before startHost, which can begin the first start now
	 * that the surface has a size.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		if (libraryLoaded) nativeSurface(holder.getSurface(), width, height);
		updateRefresh();
		startHost();
	}

	/**
	 * The engine gets a null surface with zero size once the library is loaded, after touches are
	 * released.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		releaseTouches();
		if (libraryLoaded) nativeSurface(null, 0, 0);
	}

	// ---- GearHost ----

	private VkDrivers drivers;

	@Override public Activity activity() { return this; }
	@Override public boolean started() { return started; }
	/**
	 * Created on first use and shared by showNativeFailure, startHost and the gear settings.
	 */
	@Override public VkDrivers drivers()
	{
		if (drivers == null) drivers = new VkDrivers(this);
		return drivers;
	}
	@Override public String dataDirName() { return FRONT_DATA_DIR; }
	@Override public void crumb(String step) { Log.i("dm", "[java] " + step); }
	@Override public SharedPreferences gamePrefs() { return doomPrefs(); }
	@Override public boolean libraryLoaded() { return libraryLoaded; }
	@Override public FrontMenu.Pad pad() { return doomPad; }
	@Override public java.util.List<GearSettings.Section> gearSections(GearSettings g) { return DoomGear.sections(this, g); }
	@Override public FrontMenu front() { return front; }
	@Override public String driverStatus() { return nativeDriverStatus(); }
	@Override public java.io.File logsDir() { return CrashLog.dir(this); }

	private SafeMode safe;

	/**
	 * Created on first use; onCreate calls it early, so the same instance serves the start, resume
	 * and first-frame hooks.
	 */
	@Override
	public SafeMode safeMode()
	{
		if (safe == null) safe = new SafeMode(this);
		return safe;
	}

	/**
	 * Returns a new four-float array on each call, or null before the library is loaded.
	 */
	@Override
	public float[] frameStats()
	{
		if (!libraryLoaded) return null;
		float[] st = new float[4];
		nativeFrameStats(st);
		return st;
	}

	// ---- the update notice ----

	private UpdateNotice updates;

	/**
	 * Built once. Its host answers from this activity's state: prefs, focus, the front menu and
	 * the input dialog.
	 */
	UpdateNotice updateNotice()
	{
		if (updates == null) updates = new UpdateNotice(new UpdateNotice.Host()
		{
			public Activity activity() { return DmActivity.this; }
			public String appName() { return FRONT_DATA_DIR; }
			public String repoSlug() { return "example-user/doom-port"; }
			public String currentVersion() { return BuildConfig.VERSION_NAME; }
			public String text(String key, Object... args) { return GearText.s(DmActivity.this, key, args); }
			public int requiredGameFiles() { return BuildConfig.DM_GAME_FILES; }
			// A game folder without a stamp is from a setup before the stamps.
			public int gameFilesBaseline() { return 0; }
			// With have 1 and need 3 it looks up gf_features_v2 and gf_features_v3, skips any that
			// are missing, and joins the rest with newlines.
			public String gameFilesFeatures(int have, int need)
			{
				StringBuilder b = new StringBuilder();
				for (int v = have + 1; v <= need; v++)
				{
					int id = getResources().getIdentifier("gf_features_v" + v, "string", getPackageName());
					if (id != 0) b.append(b.length() == 0 ? "" : "\n").append(getString(id));
				}
				return b.toString();
			}
			public java.io.File gameFilesStamp()
			{
				java.io.File dir = GameFolder.dir(DmActivity.this);
				return dir.isDirectory() ? new java.io.File(dir, "game_files.json") : null;
			}
			public SharedPreferences prefs() { return doomPrefs(); }
			public void crumb(String line) { DmActivity.this.crumb(line); }
			// Allowed only while the front menu is closed, no input dialog is open and the window
			// has focus.
			public boolean canShowNotice()
			{
				return (front == null || !front.isOpen()) && inputDialog == null && hasWindowFocus();
			}
			public void immersive() { immersiveBars(); }
			public String language() { return GearText.code(DmActivity.this); }
			// The game is held as for the pause menu, only while the engine runs.
			public boolean holdGame(boolean on)
			{
				if (!started) return false;
				hold(on);
				return true;
			}
		});
		return updates;
	}

	@Override
	public boolean updates()
	{
		return true;
	}

	@Override
	public void checkUpdates()
	{
		updateNotice().checkNow();
	}

	// ---- the game folder ----

	static final int FOLDER_REQUEST = 4711;
	private Runnable folderChosen;

	/**
	 * Any state not listed, including future ones, falls to the shaders message.
	 */
	private String folderWhy(int state)
	{
		switch (state)
		{
			case GameFolder.OK: return getString(R.string.folder_why_ok);
			case GameFolder.MISSING: return getString(R.string.folder_why_missing);
			case GameFolder.UNREADABLE: return getString(R.string.folder_why_unreadable);
			case GameFolder.NO_ROMFS: return getString(R.string.folder_why_romfs);
			case GameFolder.NO_MODULES: return getString(R.string.folder_why_modules);
			default: return getString(R.string.folder_why_shaders);
		}
	}

	// The folder in use: the player's choice or the automatic search, and how complete it is.
	String folderLine()
	{
		GameFolder.Result r = GameFolder.resolve(this);
		if (!r.saved.isEmpty())
			return getString(R.string.folder_custom_fmt, r.saved, folderWhy(r.savedState));
		if (r.dir != null)
			return getString(R.string.folder_auto_fmt, r.dir.getAbsolutePath(), folderWhy(GameFolder.OK));
		return getString(R.string.folder_none, folderWhy(r.best()));
	}

	// The folder chooser: the system folder picker, a typed path, or the automatic search.
	void showFolderDialog(Runnable chosen)
	{
		EditText path = new EditText(this);
		path.setSingleLine(true);
		path.setHint(R.string.folder_path_hint);
		path.setText(GameFolder.saved(this));
		new AlertDialog.Builder(this)
			.setTitle(R.string.folder_title)
			.setMessage(R.string.folder_help)
			.setView(path)
			.setPositiveButton(R.string.folder_use_path, (d, w) -> chooseFolder(path.getText().toString().trim(), chosen))
			.setNeutralButton(R.string.folder_browse, (d, w) ->
			{
				folderChosen = chosen;
				try
				{
					startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), FOLDER_REQUEST);
				}
				catch (android.content.ActivityNotFoundException e)
				{
					Toast.makeText(this, R.string.folder_no_picker, Toast.LENGTH_LONG).show();
				}
			})
			.setNegativeButton(R.string.folder_reset, (d, w) -> saveFolder("", chosen))
			.show();
	}

	// A folder that exists and can be listed is saved; any other path only shows why.
	private void chooseFolder(String path, Runnable chosen)
	{
		java.io.File dir = GameFolder.normalize(new java.io.File(path));
		if (path.isEmpty() || !dir.isDirectory())
		{
			Toast.makeText(this, getString(R.string.folder_not_path, path), Toast.LENGTH_LONG).show();
			return;
		}
		int state = GameFolder.check(this, dir);
		if (state == GameFolder.UNREADABLE)
		{
			Toast.makeText(this, getString(R.string.folder_bad, folderWhy(state)), Toast.LENGTH_LONG).show();
			return;
		}
		saveFolder(dir.getAbsolutePath(), chosen);
	}

	/**
	 * An empty path stores the automatic search. The toast says the choice applies next time, and
	 * chosen runs last.
	 */
	private void saveFolder(String path, Runnable chosen)
	{
		GameFolder.prefs(this).edit().putString(GameFolder.PREF, path).apply();
		GameFolder.forget();
		Log.i("dm", "[java] game folder: " + (path.isEmpty() ? "automatic search" : path));
		Toast.makeText(this, path.isEmpty() ? getString(R.string.folder_next_auto)
			: getString(R.string.folder_next_fmt, path), Toast.LENGTH_LONG).show();
		if (chosen != null) chosen.run();
	}

	/**
	 * The driver zip request is handled even when cancelled, passing null. The folder result is
	 * used only on success with data, and a tree that cannot map to a path shows the unavailable
	 * message.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == driverZipRequest())
			DriverManager.picked(this, resultCode == RESULT_OK && data != null ? data.getData() : null);
		if (requestCode == FOLDER_REQUEST && resultCode == RESULT_OK && data != null)
		{
			java.io.File dir = GameFolder.fromTreeUri(this, data.getData());
			if (dir == null)
				Toast.makeText(this, getString(R.string.folder_bad, getString(R.string.folder_unavailable)), Toast.LENGTH_LONG).show();
			else
				chooseFolder(dir.getAbsolutePath(), folderChosen);
		}
	}

	/**
	 * Declared static, so every call works on the one loaded library regardless of instance. Any
	 * call before System.loadLibrary throws UnsatisfiedLinkError, which is why many call sites
	 * check libraryLoaded or catch Throwable.
	 */
	static native void nativeContext(Object context);
	static native String nativeDriverStatus();
	static native void nativeFocus(int state);
	static native void nativeFrameStats(float[] out);
	static native int nativeGetDrs();
	static native int nativeGetGameSetting(int index);
	static native void nativeHold(boolean on);
	static native boolean nativeLookDelta(float dx, float dy, float dt);
	static native int nativeOpmode();
	static native void nativePadAxes(int dev, float lx, float ly, float rx, float ry, float l2, float r2, float hx, float hy);
	static native boolean nativePadKey(int dev, int code, boolean down);
	static native void nativePadRemoved(int dev);
	static native void nativeQuit();
	static native void nativeRefresh(float hz);
	static native void nativeRotation(int rotation);
	static native boolean nativeSetDrs(boolean v);
	static native void nativeSetDrsFps(int v);
	static native boolean nativeSetGameSetting(int index, int value);
	static native boolean nativeSetLight(boolean v);
	static native void nativeSetOpmode(int mode);
	static native int nativeStart(String filesDir, String externalDir, String source, String language);
	static native void nativeSurface(Object surface, int width, int height);
	static native void nativeTextResult(long id, boolean ok, String text);
	static native void nativeTouch(int down, int[] ids, float[] xs, float[] ys);
	static native boolean nativeWideLive(boolean wide);
}
