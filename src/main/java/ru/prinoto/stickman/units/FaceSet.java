package ru.prinoto.stickman.units;

import java.util.ArrayList;
import java.util.List;

/**
 * The faces of a scene. Drawers find a face only through the scene's UnitAssets, so registering
 * a face also adds it there.
 */
public class FaceSet {

    final List<Face> mFaces = new ArrayList<>();
    private final UnitAssets mAssets;

    public FaceSet(UnitAssets assets) {
        mAssets = assets;
    }

    public Face findFaceById(int id) {
        for (Face f : mFaces) {
            if (f.mId == id) {
                return f;
            }
        }
        return null;
    }

    public void registerFace(Face face) {
        mFaces.add(face);
        mAssets.addAssetWithFace(face);
    }
}
