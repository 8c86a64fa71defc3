/*
 * Scene metadata is turned into JSON and back through the app's shared Gson. It can be read from a
 * pack's metadata.txt and refreshed from the running app's package info.
 */
package ru.prinoto.stickman.units;

import android.content.pm.PackageManager;

import com.zalivka.commons.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import ru.prinoto.stickman.StickmanApp;

public class SceneMetadata {

	public String mAuthor;
	public long mCreatedAt;
	public String mAppVersion;
	public String mAppName;
	public int mContentVersion;
	public String mName;

	@Override
	public String toString() {
		return StickmanApp.sGson.toJson(this);
	}

	public static SceneMetadata create(String json) {
		return StickmanApp.sGson.fromJson(json, SceneMetadata.class);
	}

	public static SceneMetadata loadFromFile(String packInFS) throws IOException {
		ByteArrayOutputStream baos= ZipUtils.fetchFileAsByteArray(packInFS, "metadata.txt");
    	// Returns null when the entry is missing or empty; the bytes are decoded with the default
    	// charset.
    	if (baos == null || baos.size() == 0) return null;

    	String json = new String(baos.toByteArray());
    	return StickmanApp.sGson.fromJson(json, SceneMetadata.class);
	}

	/**
	 * Writes into the given scene's metadata rather than into this object; if the package lookup
	 * fails, the version keeps its old value.
	 */
	public void update(Scene scene) {
		scene.mMetadata.mCreatedAt = System.currentTimeMillis();
		scene.mMetadata.mAppName = StickmanApp.sInstance.getPackageName();
		try {
			scene.mMetadata.mAppVersion = StickmanApp.sInstance.getPackageManager().getPackageInfo(scene.mMetadata.mAppName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

}
