/*
 * Keeps an undo stack of cloned EditUnit snapshots capped at MAX_SIZE: writeUndo pushes a clone
 * and drops the oldest past ten, and undo pops the newest back into the given unit. The optional
 * Callback hears when a state is added and when the stack empties.
 */
package ru.prinoto.stickman.editor2.skeleton;

import java.util.LinkedList;

public class UndoEditManager {

    private Callback mCallback;


    private static final int MAX_SIZE = 10;

    private LinkedList<EditUnit> mUndoFrames = new LinkedList<EditUnit>();

    void cleanUndo(){
        mUndoFrames.clear();
    }

    public boolean isUndoAvailable(){
        return mUndoFrames.size()!=0;
    }

    public void writeUndo(EditUnit unit){
        try {
            mUndoFrames.add(unit.clone());
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
        // Only the MAX_SIZE latest snapshots are kept.
        if (mUndoFrames.size() > MAX_SIZE) {
            mUndoFrames.removeFirst();
        }

        if (mCallback != null) {
            mCallback.onStateAdded();
        }
    }

    public void undo(EditUnit unit){
        if(mUndoFrames.size()==0){
            return;
        }

        // Restores the newest snapshot, refreshes its assets and clears the active edge. Calling
        // undo on an empty stack does nothing.
        unit.set(mUndoFrames.removeLast());
        unit.updateAssets();

        if (mUndoFrames.size() == 0 && mCallback != null) {
            mCallback.onClean();
        }

        unit.mActiveEdge = null;

    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public interface Callback {
        void onStateAdded();
        void onClean();
    }

}
