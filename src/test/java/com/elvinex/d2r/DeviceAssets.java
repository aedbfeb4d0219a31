package com.elvinex.d2r;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * AssetManager.list as a device answers it: the names directly in the folder. Robolectric's
 * own lists every file below it, with its path. Named in robolectric.properties.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class DeviceAssets extends ShadowArscAssetManager14 {
    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] all = ShadowArscAssetManager10.nativeList(ptr, path);
        if (all == null) return null;
        Set<String> names = new LinkedHashSet<>();
        for (String n : all) names.add(n.contains("/") ? n.substring(0, n.indexOf('/')) : n);
        return names.toArray(new String[0]);
    }
}
