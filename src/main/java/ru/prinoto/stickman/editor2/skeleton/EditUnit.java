package ru.prinoto.stickman.editor2.skeleton;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The item being edited: its points, joined into bones (a point's bone runs from its parent to it),
 * and the bones' bitmaps, kept as files and drawn as the scene draws an item's bones.
 */
public class EditUnit implements Cloneable {

    public static class Joint {
        public int id;
        public int parent = -1;
        public float x, y;
        /** The picture file of the bone that ends here, drawn at the bone start plus the offsets. */
        public String bm;
        public float xOffset, yOffset;

        Joint copy() {
            Joint j = new Joint();
            j.id = id;
            j.parent = parent;
            j.x = x;
            j.y = y;
            j.bm = bm;
            j.xOffset = xOffset;
            j.yOffset = yOffset;
            return j;
        }
    }

    public List<Joint> mJoints = new ArrayList<>();
    /** The end point of the selected bone. */
    public Joint mActiveEdge;
    private Map<String, Bitmap> mBitmaps = new HashMap<>();

    public Joint addPoint(float x, float y) {
        Joint j = new Joint();
        for (Joint o : mJoints) {
            j.id = Math.max(j.id, o.id + 1);
        }
        j.x = x;
        j.y = y;
        mJoints.add(j);
        return j;
    }

    public Joint findJoint(int id) {
        for (Joint j : mJoints) {
            if (j.id == id) {
                return j;
            }
        }
        return null;
    }

    /** The point within radius of (x, y), or null. */
    public Joint findPoint(float x, float y, float radius) {
        for (Joint j : mJoints) {
            if (MathUtils.getLength(x, y, j.x, j.y) < radius) {
                return j;
            }
        }
        return null;
    }

    /** The end point of the bone passing within radius of (x, y), or null. */
    public Joint findBone(float x, float y, float radius) {
        for (Joint j : mJoints) {
            Joint s = findJoint(j.parent);
            if (s != null) {
                float len = MathUtils.getLength(s.x, s.y, j.x, j.y);
                if (MathUtils.getLength(s.x, s.y, x, y) + MathUtils.getLength(x, y, j.x, j.y) < len + radius) {
                    return j;
                }
            }
        }
        return null;
    }

    /** Makes a bone from start to end; end must have no bone yet and start must not hang from end. */
    public boolean join(Joint start, Joint end) {
        if (start == end || end.parent != -1) {
            return false;
        }
        for (Joint p = start; p != null; p = findJoint(p.parent)) {
            if (p == end) {
                return false;
            }
        }
        end.parent = start.id;
        return true;
    }

    /** The one point with no bone ending in it, or null while the points are not one skeleton. */
    public Joint getBase() {
        Joint base = null;
        for (Joint j : mJoints) {
            if (j.parent == -1) {
                if (base != null) {
                    return null;
                }
                base = j;
            }
        }
        return base;
    }

    public Bitmap getBitmap(Joint j) {
        return j.bm == null ? null : mBitmaps.get(j.bm);
    }

    /** Loads the pictures the bones name and forgets those no bone names any more. */
    public void updateAssets() {
        Map<String, Bitmap> used = new HashMap<>();
        for (Joint j : mJoints) {
            if (j.bm != null) {
                Bitmap bm = mBitmaps.containsKey(j.bm) ? mBitmaps.get(j.bm) : BitmapFactory.decodeFile(j.bm);
                if (bm != null) {
                    used.put(j.bm, bm);
                }
            }
        }
        mBitmaps = used;
    }

    /** Bones with their pictures, then, with skeleton, the bones and points over them. */
    public void draw(Canvas canvas, Paint paint, boolean skeleton) {
        Matrix m = new Matrix();
        for (Joint j : mJoints) {
            Joint s = findJoint(j.parent);
            Bitmap bm = getBitmap(j);
            if (s != null && bm != null) {
                m.setTranslate(s.x + j.xOffset, s.y + j.yOffset);
                m.postRotate((float) Math.toDegrees(MathUtils.getAngle(s.x, s.y, j.x, j.y)), s.x, s.y);
                canvas.drawBitmap(bm, m, paint);
            }
        }
        if (!skeleton) {
            return;
        }
        for (Joint j : mJoints) {
            Joint s = findJoint(j.parent);
            if (s != null) {
                paint.setColor(j == mActiveEdge ? 0xffff8800 : 0xff3366cc);
                canvas.drawLine(s.x, s.y, j.x, j.y, paint);
            }
            paint.setColor(j.parent == -1 ? 0xffcc3333 : 0xff33aa33);
            canvas.drawCircle(j.x, j.y, 8, paint);
        }
    }

    public void set(EditUnit other) {
        mJoints = copyJoints(other.mJoints);
        mActiveEdge = null;
    }

    @Override
    public EditUnit clone() throws CloneNotSupportedException {
        EditUnit u = (EditUnit) super.clone();
        u.mJoints = copyJoints(mJoints);
        u.mBitmaps = new HashMap<>(mBitmaps);
        u.mActiveEdge = null;
        return u;
    }

    private static List<Joint> copyJoints(List<Joint> joints) {
        List<Joint> res = new ArrayList<>();
        for (Joint j : joints) {
            res.add(j.copy());
        }
        return res;
    }
}
