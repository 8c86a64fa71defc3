/*
 * Moves or uniformly scales a whole scene with one Android Matrix, mapping every point of every
 * unit in every frame and refreshing each bounding box.
 */
package ru.prinoto.stickman.units;

import android.graphics.Matrix;

public class SceneOps {

	public static void moveBy(Scene scene, float x, float y) {
		Matrix mat = new Matrix();
		mat.setTranslate(x, y);
		applyMatrix(scene, mat);
	}

	public static void scale(Scene scene, float coeff, float[] pivot) {
		Matrix mat = new Matrix();
		// pivot[0] and pivot[1] are the x and y the scale is centred on.
		mat.setScale(coeff, coeff, pivot[0], pivot[1]);
		applyMatrix(scene, mat);
	}

	private static void applyMatrix(Scene scene, Matrix mat) {
		for (Frame frame: scene.mFrames) {
			for (Unit unit: frame.getUnits()) {
				for (UPoint p: unit.getPoints()) {
					p.map(mat);
				}
				unit.updateBoundingBox();
			}
		}
	}

}
