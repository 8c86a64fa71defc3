/*
 * Builds a fixed table of canvas sizes once, when the class loads, taking labels from app strings
 * and the full-screen entries from screen metrics, so the app instance must exist before first
 * use. Lookups pick entries by orientation, by id or by exact dimensions.
 */
package ru.prinoto.stickman.units;

import android.content.Context;

import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.EnvUtils;
import com.zalivka.commons.utils.ScrProps;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.StickmanApp;

public class SceneSizes {

	public static final int LARGE_P = 1;
	public static final int MEDIUM_P = 2;
	public static final int SMALL_P = 3;
	public static final int FULL_SCREEN_P = 4;
	public static final int LARGE_L = 5;
	public static final int MEDIUM_L = 6;
	public static final int SMALL_L = 7;
	public static final int FULL_SCREEN_L = 8;
	public static final int FULL_SCREEN_L_PADDED = 9; // same size as FULL_SCREEN_L
	public static final int HD_READY = 10;

	/**
	 * List order matters: getSizes takes fixed index slices and findSize returns the first match.
	 */
	public static List<SceneSize> sSizes = new LinkedList<SceneSize>();

	static {
		SceneSize size;
		Context app = StickmanApp.sInstance;

		size = new SceneSize(LARGE_P, 480, 640, app.getString(R.string.size_large_p));
		sSizes.add(size);

		size = new SceneSize(MEDIUM_P, 320, 480, app.getString(R.string.size_med_p));
		sSizes.add(size);

		size = new SceneSize(SMALL_P, 240, 320, app.getString(R.string.size_small_p));
		sSizes.add(size);

		// Each screen dimension is divided by the multiplier and truncated; 1080 over 1.5 gives
		// 720.
		size = new SceneSize(FULL_SCREEN_P,
				(int)(1.0f * ScrProps.minDim() / ScrProps.getMultiplier()), (int)(1.0f * ScrProps.maxDim() / ScrProps.getMultiplier()),
				app.getString(R.string.size_full_scr));
		sSizes.add(size);

		size = new SceneSize(LARGE_L, 640, 480, app.getString(R.string.size_large_l));
		sSizes.add(size);

		size = new SceneSize(MEDIUM_L, 480, 320, app.getString(R.string.size_med_l));
		sSizes.add(size);

		size = new SceneSize(SMALL_L, 320, 240, app.getString(R.string.size_small_l));
		sSizes.add(size);

		size = new SceneSize(FULL_SCREEN_L,
				(int)(1.0f * ScrProps.maxDim() / ScrProps.getMultiplier()), (int)(1.0f * ScrProps.minDim() / ScrProps.getMultiplier()),
				app.getString(R.string.size_full_scr));
		sSizes.add(size);

		// Reuses the width and height of the FULL_SCREEN_L entry built just above.
		size = new SceneSize(FULL_SCREEN_L_PADDED, size.w, size.h, app.getString(R.string.size_default));
		sSizes.add(size);

		size = new SceneSize(HD_READY, 1280, 720, app.getString(R.string.size_hd));
		sSizes.add(size);

	}

	public static List<SceneSize> getSizes() {
		// Portrait gets entries 0 to 3 and landscape 4 to 7; the padded and HD entries are never
		// offered here.
		return sSizes.subList(
				ScrProps.isLandscape() ? 4 : 0,
				ScrProps.isLandscape() ? 8 : 4);
	}

	public static SceneSize getDefault() {
		// Landscape screens and tablets both get the landscape full-screen size.
		return findById(ScrProps.isLandscape() || EnvUtils.isTablet() ? FULL_SCREEN_L : FULL_SCREEN_P);
	}

	public static SceneSize getFullScreen() {
		int id = ScrProps.isLandscape() ? FULL_SCREEN_L : FULL_SCREEN_P;
		return findById(id);
	}

	/**
	 * With no match this returns a new size with id 0, labelled "Another", that is not added to
	 * the list; 640x480 finds LARGE_L.
	 */
	public static SceneSize findSize(int w, int h) {
		int id = -1;
		for (int i = 0; i < sSizes.size(); i++) {
			if (sSizes.get(i).w == w && sSizes.get(i).h == h) {
				id = i;
				break;
			}
		}

		SceneSize ret = null;
		if (id == -1) {
			ret = new SceneSize(0, w, h, "Another");
		} else {
			ret = sSizes.get(id);
		}

		return ret;
	}

	/**
	 * Returns null for an unknown id, including 0.
	 */
	public static SceneSize findById(int id) {
		for (SceneSize size: sSizes) {
			if (size.id == id) {
				return size;
			}
		}
		return null;
	}

}
