package ru.prinoto.stickman.editor2.commands;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

/**
 * Undo and redo over copies of a drawing's shapes: writeUndo before a change, undo/redo give the
 * shapes to show instead of the current ones.
 */
public class UndoRedoManager {

    private static final int MAX_SIZE = 30;

    private final LinkedList<List<BezierCurve>> mUndo = new LinkedList<>();
    private final LinkedList<List<BezierCurve>> mRedo = new LinkedList<>();

    public void writeUndo(List<BezierCurve> shapes) {
        mUndo.push(copy(shapes));
        if (mUndo.size() > MAX_SIZE) {
            mUndo.removeLast();
        }
        mRedo.clear();
    }

    /** Drops the last state written, for a change that did not happen after all. */
    public void dropLast() {
        mUndo.poll();
    }

    public boolean isUndoAvailable() {
        return !mUndo.isEmpty();
    }

    public boolean isRedoAvailable() {
        return !mRedo.isEmpty();
    }

    public List<BezierCurve> undo(List<BezierCurve> current) {
        mRedo.push(copy(current));
        return mUndo.pop();
    }

    public List<BezierCurve> redo(List<BezierCurve> current) {
        mUndo.push(copy(current));
        return mRedo.pop();
    }

    private static List<BezierCurve> copy(List<BezierCurve> shapes) {
        List<BezierCurve> res = new ArrayList<>();
        for (BezierCurve c : shapes) {
            res.add(c.copy());
        }
        return res;
    }
}
