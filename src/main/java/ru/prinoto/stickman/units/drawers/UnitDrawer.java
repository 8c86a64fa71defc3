/*
 * Draws ordinary units as one bitmap per edge. Each edge's asset is looked up by unit name,
 * endpoint ids and flip state, or only by face id for the edge ending at "head" when the unit has
 * a face. The bitmap is placed at the edge start plus an offset, rotated along the edge and
 * transformed by the caller's matrix. When asked, translucent circles afterward mark vacant master
 * points or the base point.
 */
package ru.prinoto.stickman.units.drawers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.zalivka.commons.utils.MatrixUtils;

import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.UEdge;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnitAssets;

public class UnitDrawer extends AbstractDrawer {

	UnitDrawer() {		
	}
	
	@Override
	public void draw(Unit unit, Canvas canvas, ColorFilter colorFilter,
			Matrix matrix, boolean exposePoints, boolean noAlpha) {

		sOpsPaint.reset();
		sOpsPaint.setColorFilter(colorFilter);
		
		UPoint[] bb = unit.getBoundingBox();
		
		canvas.save();
		boolean layer = !noAlpha && unit.getAlpha() < 1;
		// A single-edge unit draws one bitmap, so paint alpha gives the same result as a layer.
		// With several overlapping bitmaps, alpha on each bitmap would show the overlaps, so a
		// layer composites them before alpha is applied.
		boolean simpleUnit = unit.getEdges().size() == 1;
		if (layer) {
			int alpha = (int)(unit.getAlpha() * 256);
			if (!simpleUnit) {
				sAlphaPaint.setAlpha(alpha);
				canvas.saveLayer(bb[0].x, bb[0].y, bb[1].x, bb[1].y, sAlphaPaint, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
			} else {
				sOpsPaint.setAlpha(alpha);
			}
		}

		// The key is reused across edges. The head branch resets it so only faceId is set. The
		// other branch writes every field it uses and sets faceId back to -1.
		UnitAssets.EdgeKey key = new UnitAssets.EdgeKey();
		for (UEdge edge : unit.getEdges()) {
			UnitAssets.EdgeAsset drawable;
			if ("head".equals(edge.mEnd.mSemanticName) && unit.getFaceId() != -1) {
				key.reset();
				key.faceId = unit.getFaceId();
			} else {
				key.unitName = SceneHelper.removeNumber(unit.getName());
				key.start = edge.mStart.getId();
				key.end = edge.mEnd.getId();
				key.flipped = unit.isFlipped();
				key.faceId = -1;
			}
			drawable = unit.getScene().getDrawable(key, unit.getAssetsState());

			float tx = (drawable == null) ? 0 : drawable.x_offset * unit.getScale();
			float ty = (drawable == null) ? 0 : drawable.y_offset * unit.getScale();

			MatrixUtils.matrix().reset();

			float angle = edge.getAngle();

			// Mirrors an asset that lacks its own flipped art by using a negative y scale and
			// subtracting the y offset. Example: scale 1.5 and y_offset 4 give a y scale of -1.5
			// and a translation to start.y - 6.
			if (unit.isFlipped() && drawable != null && !drawable.nativeFlipped) {
				MatrixUtils.matrix().setScale(unit.getScale(), -unit.getScale());
				MatrixUtils.matrix().postTranslate(edge.mStart.x + tx, edge.mStart.y - ty);
			} else {
				MatrixUtils.matrix().setScale(unit.getScale(), unit.getScale());
				MatrixUtils.matrix().postTranslate(edge.mStart.x + tx, edge.mStart.y + ty);
			}
			MatrixUtils.matrix().postRotate(angle, edge.mStart.x, edge.mStart.y);
			MatrixUtils.matrix().postConcat(matrix);
			canvas.setMatrix(MatrixUtils.matrix());
			
			if (drawable != null) canvas.drawBitmap(drawable.bitmap, 0, 0, sOpsPaint);
		}

		// Undoes alpha to match how it was applied: paint alpha goes back to 255, or the layer is
		// popped. The final restore then pops the initial save.
		if (layer) {
			if (simpleUnit) {
				sOpsPaint.setAlpha(255);
			} else {
				canvas.restore();
			}
		}
		canvas.restore();
		
		// The reset drops the color filter, so the markers are never tinted.
		sOpsPaint.reset();
		if (exposePoints) {
			// Vacant master points take precedence over the base point marker. Both use radius 25
			// and alpha 170.
			if (unit.mExposeMPoints && unit.mMasterPoints != null) {
				sOpsPaint.setStyle(Paint.Style.FILL);
				sOpsPaint.setColor(Color.parseColor("#56e8a4"));
				sOpsPaint.setAlpha(170);
				for (UPoint p : unit.mMasterPoints) {
					if (p.isVacant())
						canvas.drawCircle(p.x, p.y, 25, sOpsPaint);
				}
			} else if (unit.mExposeSPoint) {
				sOpsPaint.setStyle(Paint.Style.FILL);
				sOpsPaint.setColor(Color.parseColor("#ff5000"));
				sOpsPaint.setAlpha(170);
				canvas.drawCircle(unit.getBasePoint().x, unit.getBasePoint().y, 25, sOpsPaint);
			}
			sOpsPaint.setAlpha(255);
		}
	}

	@Override
	public void update() {
		
	}

}
