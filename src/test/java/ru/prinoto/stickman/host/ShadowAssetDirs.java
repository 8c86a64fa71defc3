package ru.prinoto.stickman.host;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;

/**
 * Host fix: Robolectric's asset listing gives every file under a folder ("meadow/bg.png"), where
 * Android gives the folder's own entries ("meadow").
 */
@Implements(value = AssetManager.class, isInAndroidSdk = false)
public class ShadowAssetDirs extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (String entry : ShadowArscAssetManager10.nativeList(ptr, path)) {
            names.add(entry.split("/")[0]);
        }
        return names.toArray(new String[0]);
    }
}
