/*
 * Draws a UI handler's bitmap centered on the handler's first point and scaled down by the scene
 * matrix's scale multiplier. The multiplier is also stored in AbstractHandler.sSceneMatrixMult.
 * The shared MatrixUtils matrix is used as scratch space, so its contents are only valid during
 * this call.
 */
package ru.prinoto.stickman.units.drawers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.zalivka.commons.utils.MatrixUtils;

import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.handlers.ui.AbstractHandler;

public class HandlerDrawer {
	
	private static Paint sOpsPaint = new Paint();
	
	HandlerDrawer() {
	}
	
	public void draw(AbstractHandler h, Canvas canvas, Matrix sceneMatrix) {
		sOpsPaint.reset();
		UPoint point = h.getPoints().get(0);
		
		MatrixUtils.matrix().reset();
		AbstractHandler.sSceneMatrixMult = MatrixUtils.getMatrixMultiplier(sceneMatrix);
		// Example: with multiplier 2, a 40-pixel-wide bitmap is scaled to 20 units and moved so
		// its left edge is 10 units left of the point, centering it horizontally; height is
		// handled the same way.
		MatrixUtils.matrix().setScale(1/AbstractHandler.sSceneMatrixMult, 1/AbstractHandler.sSceneMatrixMult);
		Bitmap bitmap = h.getBitmap();
		MatrixUtils.matrix().postTranslate(point.x-h.getBitmap().getWidth()/AbstractHandler.sSceneMatrixMult/2, point.y-h.getBitmap().getHeight()/AbstractHandler.sSceneMatrixMult/2);
		canvas.drawBitmap(bitmap, MatrixUtils.matrix(), null);
	}
	
	/**
	 * Casts the unit to AbstractHandler, so any other unit type throws. Draws the box outline and
	 * a circle of radius 10 around the first point.
	 */
	private void drawBoundingBox(Unit u, Canvas canvas, Paint paint) {
		
		AbstractHandler h = (AbstractHandler) u;
		paint.setStyle(Paint.Style.STROKE);
		
		RectF rect = new RectF();
		UPoint[] bb = h.getBoundingBox();
		rect.set(bb[0].x, bb[0].y, bb[1].x, bb[1].y);
		canvas.drawRect(rect, paint);
		
		int c = 10;
		canvas.drawCircle(h.getPoints().get(0).x, h.getPoints().get(0).y, c, paint);
	}
}
