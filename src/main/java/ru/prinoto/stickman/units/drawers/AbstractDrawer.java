/*
 * Base for drawers that paint units onto an Android Canvas: subclasses supply draw and update, and
 * this class adds skeleton and bounding-box rendering that any drawer can call. The two static
 * paints are shared by every subclass, so each draw must reset and configure them before use. The
 * skeleton and box helpers draw with a Paint the caller owns and set its stroke width back to 1
 * when done.
 */
package ru.prinoto.stickman.units.drawers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.zalivka.commons.utils.GraphicUtils;
import com.zalivka.commons.utils.ScrProps;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.UEdge;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;

public abstract class AbstractDrawer {

	private static final int SELECTED_COLOR = Color.RED;
	private static final int DIM_COLOR = Color.LTGRAY;

	/**
	 * Shared by all drawers; UnitDrawer uses it as the layer paint that applies a unit's alpha.
	 */
	static Paint sAlphaPaint = new Paint();
	static Paint sOpsPaint = new Paint();
	
	public AbstractDrawer() {
	}

	public abstract void update();
	
	//override
	public void drawOverlay(Canvas canvas, Paint paint) {
		
	}
	
	public abstract void draw(Unit unit, Canvas canvas, ColorFilter colorFilter, Matrix matrix, boolean exposePoints, boolean noAlpha);

	/**
	 * When dim, lines and nodes are all light gray, so selected nodes do not stand out; otherwise
	 * lines use the skeleton color from settings and selected nodes turn red. A node shared by two
	 * edges is drawn once for each edge.
	 */
	public void drawSkeleton(Unit unit, Canvas canvas, Paint paint, boolean dim) {
		int bcolor = StickmanApp.getSettings().mSkeletonColor;
		int ncolor = DIM_COLOR;
		if (dim) {
			bcolor = DIM_COLOR;
		}
		
		if (!dim) {
			ncolor = SELECTED_COLOR;
		}
		paint.setColor(bcolor);
		paint.setStrokeWidth(2);
		for (UEdge e: unit.getEdges()) {
			canvas.drawLine(e.mStart.x, e.mStart.y, e.mEnd.x, e.mEnd.y, paint);
			
			int pointR = getNodeSize(e.mStart);
			paint.setColor(e.mStart.isSelected() ? ncolor : bcolor);				
			canvas.drawCircle(e.mStart.x, e.mStart.y, pointR, paint);
			
			pointR = getNodeSize(e.mEnd);
			paint.setColor(e.mEnd.isSelected() ? ncolor : bcolor);			
			canvas.drawCircle(e.mEnd.x, e.mEnd.y, pointR, paint);
			
			// Sets the color back to the bone color so the next edge's line is not drawn in a
			// node's selection color.
			paint.setColor(bcolor);
		}
		paint.setStrokeWidth(1);
		// Clears any color filter the caller set; the paint keeps the last color it was given.
		paint.setColorFilter(null);
	}
	
	/**
	 * Radius in pixels: fixed points get 0, base points 4 and all other points 2.
	 */
	private int getNodeSize(UPoint point) {
		int pointR; 
		if (point.isFixed()) {
			pointR = 0;
		} else {
			pointR = point.isBase() ? 4 : 2;; 
		}
		return pointR;
	}
	
	/**
	 * bb[0] is taken as one corner and bb[1] as the opposite corner. Eight strokes of length l,
	 * two at each corner, form corner brackets rather than a closed rectangle; for example, the
	 * bb[0] corner gets one stroke to x+l and one to y+l.
	 */
	public void drawBoundingBox(Unit unit, Canvas canvas, Paint paint) {
		UPoint[] bb = unit.getBoundingBox();
		paint.setColor(StickmanApp.getSettings().mSkeletonColor);
		paint.setStrokeWidth(2);
		
		float l = ScrProps.scale(7);
		canvas.drawLine(bb[0].x, bb[0].y, bb[0].x+l, bb[0].y, paint);
		canvas.drawLine(bb[1].x, bb[0].y, bb[1].x, bb[0].y+l, paint);
		canvas.drawLine(bb[1].x, bb[1].y, bb[1].x-l, bb[1].y, paint);
		canvas.drawLine(bb[0].x, bb[1].y, bb[0].x, bb[1].y-l, paint);
		
		canvas.drawLine(bb[0].x, bb[0].y, bb[0].x, bb[0].y+l, paint);
		canvas.drawLine(bb[1].x, bb[0].y, bb[1].x-l, bb[0].y, paint);
		canvas.drawLine(bb[1].x, bb[1].y, bb[1].x, bb[1].y-l, paint);
		canvas.drawLine(bb[0].x, bb[1].y, bb[0].x+l, bb[1].y, paint);
		
		paint.setStrokeWidth(1);
	}

	/**
	 * Returns the pale filter when the scene's locked unit is locked on this unit's root master
	 * name; null means no filter.
	 */
	private static ColorFilter addComplimentaryColorFilter(Unit unit) {
		if (unit.getScene().lockedUnit().isLockedOn(unit.getRootMaster().getName())) {
			return GraphicUtils.sPaleFilter;
		} else {
			return null;
		}
	}
}
