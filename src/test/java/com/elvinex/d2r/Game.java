package com.elvinex.d2r;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as the launcher does, with the system's part done as on a device. */
final class Game {
    private Game() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The https hosts' stand-in answers from this folder: web/HOST/PATH. */
    static File web() {
        return new File(context().getCacheDir(), "web");
    }

    static File web(String hostAndPath, byte[] body) throws IOException {
        File f = new File(web(), hostAndPath);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), body);
        return f;
    }

    /** Waits for the app's background threads, running the main looper meanwhile. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Primary storage, with all-files access granted as the system settings screen does. */
    static File storage() {
        try {
            stubserver.ReleaseServer.serve(web());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        File root = new File(context().getCacheDir().getParentFile(), "sdcard");
        root.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.addExternalDir(root.getAbsolutePath());
        shadowOf(context().getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                context().getPackageName(), AppOpsManager.MODE_ALLOWED);
        return root;
    }

    /** Download/DOOM Mobile, the engine's data folder. */
    static File dataDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                DmActivity.FRONT_DATA_DIR);
    }

    /** Download/DOOM Mobile as the current setup leaves it: the game data (romfs) and its game-files stamp. */
    static File makeData() {
        storage();
        new File(dataDir(), "romfs").mkdirs();
        try {
            Files.write(new File(dataDir(), "game_files.json").toPath(),
                    ("{\"game_files\":" + BuildConfig.DM_GAME_FILES + "}").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return dataDir();
    }

    /** The launcher's start in a new process, then the game surface shown at the view's size. */
    static ActivityController<DmActivity> start() {
        storage();
        try {
            java.lang.reflect.Field once = UpdateNotice.class.getDeclaredField("startedThisProcess");
            once.setAccessible(true);
            once.set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        ActivityController<DmActivity> c = Robolectric.buildActivity(DmActivity.class, launch).setup();
        ShadowLooper.idleMainLooper();
        // The window manager gives the new window focus.
        ((ShadowViewRootImpl) Shadow.extract(c.get().getWindow().getDecorView().getViewRootImpl()))
                .callWindowFocusChanged(true);
        showSurfaces(c.get().getWindow().getDecorView());
        ShadowLooper.idleMainLooper();
        return c;
    }

    static void showSurfaces(View v) {
        if (v instanceof SurfaceView) {
            WindowSurface s = Shadow.extract(v);
            ((WindowSurface.Holder) s.getFakeSurfaceHolder()).show(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()));
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) showSurfaces(((ViewGroup) v).getChildAt(i));
    }

    /** The engine's session log. */
    static String bootLog() throws IOException {
        File f = new File(context().getFilesDir(), "dm/boot.log");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    static <T extends View> List<T> find(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(find(((ViewGroup) v).getChildAt(i), type));
        return out;
    }
}
