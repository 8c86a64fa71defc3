package ru.prinoto.stickman.units;

import android.graphics.Bitmap;

/**
 * A picture drawn in place of a unit's head bone, offset from the bone start like an edge asset.
 */
public class Face {

    public int mId;
    public Bitmap mBitmap;
    public float x_offset;
    public float y_offset;

    /**
     * The id is one above the highest id among the scene's faces, so it is unique there.
     */
    public static Face makeFace(Bitmap bm, Scene scene, float dx, float dy) {
        Face face = new Face();
        for (Face f : scene.faces().mFaces) {
            face.mId = Math.max(face.mId, f.mId + 1);
        }
        face.mBitmap = bm;
        face.x_offset = dx;
        face.y_offset = dy;
        return face;
    }
}
