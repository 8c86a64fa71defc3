/*
 * Renders speech bubbles. For each edge it looks up the edge's asset, stretches it as a nine-patch
 * to the bubble's width and height, and then draws the bubble's text layout on top. The text uses
 * the same scale, offset and rotation, shifted by a text inset. Nine-patch drawables are built on
 * first use and cached in a static map keyed by edge key plus assets state, so bubbles with the
 * same asset and state share one drawable. Partial transparency comes from an offscreen layer
 * covering the bounding box.
 */
package ru.prinoto.stickman.units.drawers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import com.zalivka.commons.utils.MatrixUtils;
import com.zalivka.commons.utils.ScrProps;

import java.util.HashMap;
import java.util.Map;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.SpeechBubble;
import ru.prinoto.stickman.units.UEdge;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnitAssets;

public class SpeechBubbleDrawer extends AbstractDrawer {
	
	/**
	 * Entries are only added, never removed.
	 */
	private static Map<ExtEdgeKey, NinePatchDrawable> sLocalDrawableCash = new HashMap<ExtEdgeKey, NinePatchDrawable>();
	
	private Paint mAlphaPaint = new Paint();
	
	@Override
	public void draw(Unit unit, Canvas canvas, ColorFilter colorFilter, Matrix matrix, boolean exposePoints, boolean noAlpha) {
		SpeechBubble sb = (SpeechBubble) unit;
		// The text layout is built on first draw by calling update.
		if (sb.mTextLayout == null) {
			sb.update();
		}
		sOpsPaint.reset();
		sOpsPaint.setColorFilter(colorFilter);
		
		canvas.save();
		// A layer is used only for alpha below 1 when the caller allows alpha. Alpha 0.5 gives
		// (int)(0.5*256) = 128.
		boolean layer = !noAlpha && sb.getAlpha() < 1;
		
		if (layer) {
			mAlphaPaint.setAlpha((int)(sb.getAlpha() * 256));
			UPoint bb[] = sb.getBoundingBox();
			canvas.saveLayer(bb[0].x, bb[0].y, bb[1].x, bb[1].y, mAlphaPaint, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
		}
		
		for (UEdge edge : sb.getEdges()) {
			UnitAssets.EdgeKey keyStart = new UnitAssets.EdgeKey();
			keyStart.start = edge.mStart.getId();
			keyStart.end = edge.mEnd.getId();
			keyStart.unitName = SceneHelper.removeNumber(sb.getName());
			keyStart.flipped = sb.isFlipped();
			UnitAssets.EdgeAsset np = sb.getScene().getDrawable(keyStart, sb.getAssetsState());
			
			float tx = (np == null) ? 0 : np.x_offset * sb.getScale();
			float ty = (np == null) ? 0 : np.y_offset * sb.getScale();
			
			// Transform order is scale, then translate to the edge start plus the scaled asset
			// offset, then rotate about the start by the edge angle, then the caller's matrix.
			// setMatrix replaces the canvas matrix, so the caller's matrix must be the full
			// transform.
			MatrixUtils.matrix().reset();
			float angle = edge.getAngle();
			Matrix textMatrix = new Matrix();
			MatrixUtils.matrix().setScale(sb.getScale(), sb.getScale());
			MatrixUtils.matrix().postTranslate(edge.mStart.x + tx, edge.mStart.y + ty);
			// The copy is taken before rotation so the text inset is added in the bubble's
			// unrotated frame and then rotated with it.
			textMatrix.set(MatrixUtils.matrix());
			MatrixUtils.matrix().postRotate(angle, edge.mStart.x, edge.mStart.y);
			MatrixUtils.matrix().postConcat(matrix);
			canvas.setMatrix(MatrixUtils.matrix());	
			// If the edge has no asset, only the text is drawn, placed at the edge start.
			if (np != null) {
				//draw the shape itself
				ExtEdgeKey eek = new ExtEdgeKey(keyStart);
				eek.state = sb.getAssetsState();
				NinePatchDrawable d = sLocalDrawableCash.get(eek);
				if (d == null) {
					d = create9Patch(np.bitmap);
					sLocalDrawableCash.put(eek, d);
				}
				
				d.setBounds(new Rect(0, 0, sb.mWidth, sb.mHeight));
				// The drawable is shared through the cache, so the filter is set on every draw;
				// otherwise a filter from an earlier call would stay on it.
				d.setColorFilter(colorFilter);
				d.draw(canvas);
			}
			//draw the text
			textMatrix.postTranslate(SpeechBubble.TEXT_OFFSET, ScrProps.scale(7));
			textMatrix.postRotate(angle, edge.mStart.x, edge.mStart.y);
			textMatrix.postConcat(matrix);
			canvas.setMatrix(textMatrix);
			
			sb.mTextLayout.getPaint().setColorFilter(colorFilter);
			sb.mTextLayout.draw(canvas);
			// Clears the filter so the layout's paint is left unfiltered after drawing.
			sb.mTextLayout.getPaint().setColorFilter(null);
		}
		
		// The restores undo the optional saveLayer and then the initial save, in reverse order.
		if (layer) { 
			canvas.restore();
		}
		canvas.restore();
	}

	private static NinePatchDrawable create9Patch(Bitmap bitmap) {
		byte[] chunk = bitmap.getNinePatchChunk();
		NinePatch np = new NinePatch(bitmap, chunk, null);
		return new NinePatchDrawable(StickmanApp.sInstance.getResources(), np);
	}
	
	@Override
	public void update() {
	}
	
	@Override
	public void drawOverlay(Canvas canvas, Paint paint) {
	}
	
	// edge key that also distinguishes the assets state
	private class ExtEdgeKey extends UnitAssets.EdgeKey {
		
		int state;
		
		ExtEdgeKey(UnitAssets.EdgeKey key) {
			super(key);
		}
		
		@Override
		public int hashCode() {
			// Adds the state, multiplied by a constant, to the base hash so the same edge in
			// different states gets different hashes.
			return super.hashCode() + state * 9178193; 
		}
		
		@Override
		public boolean equals(Object obj) {
			// An exact class check, so a plain EdgeKey never equals an ExtEdgeKey.
			if (obj == null || obj.getClass() != ExtEdgeKey.class )
				return false;
			
			ExtEdgeKey eek = (ExtEdgeKey) obj;
			return super.equals(eek) && (eek.state == state);
		}
	}
}
