package com.elvinex.d2r;

import android.app.Activity;
import android.content.SharedPreferences;

import java.io.File;
import java.util.List;

/**
 * What the gear settings dialog needs from its host activity. The defaults cover hosts lacking a
 * feature.
 */
interface GearHost {
    Activity activity();
    boolean started();
    VkDrivers drivers();
    String dataDirName();
    void crumb(String step);
    void immersive();
    SharedPreferences gamePrefs();
    boolean libraryLoaded();
    FrontMenu.Pad pad();
    List<GearSettings.Section> gearSections(GearSettings dialog);
    FrontMenu front();

    default String gearTitle(GearSettings s) { return s.s("gear_title"); }
    default boolean gearUsesPortResources() { return false; }
    // status lines; null for none
    default String driverStatus() { return null; }
    default float[] frameStats() { return null; }
    /**
     * Download/<dataDirName>/drivers on primary storage.
     */
    default File driverImportDir() {
        return new File(android.os.Environment.getExternalStorageDirectory(),
                        "Download/" + dataDirName() + "/drivers");
    }
    // the driver used when none is chosen
    default String defaultDriver(VkDrivers dr) { return dr.gpuDefault(); }
    default String forcedDriver() { return null; }

    // the driver catalog the online list reads
    default String driverManifestUrl() {
        return "https://port.example/doom-port/main/drivers/manifest.json";
    }
    // the driver sources list
    default String driverSourcesUrl() {
        return "https://port.example/doom-port/main/drivers/sources.json";
    }
    // the archive picker's request code
    default int driverZipRequest() { return DriverManager.REQ_ZIP; }

    // safe-mode state for diagnostics; null when not supported
    default SafeMode safeMode() { return null; }
    default String safeModeStatus() { return null; }
    default String safeModeEvent() { return null; }
    // where the session's logs are kept; null for none
    default File logsDir() { return null; }
}
