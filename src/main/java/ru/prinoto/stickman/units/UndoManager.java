/*
 * Keeps undo state for a scene: a stack of snapshots of the current frame and a single deleted
 * frame with its index. addUndoFrame pushes a clone of the frame, first clearing the stack if it
 * held snapshots of a different frame id; addUndoDeleteFrame clears the stack and remembers the
 * deleted frame. undo restores the deleted frame if one is pending, otherwise pops a snapshot into
 * the current frame, and each change posts an UpdateEvent on the default EventBus.
 */
package ru.prinoto.stickman.units;

import java.util.Stack;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.MainActivity2;

public class UndoManager {
    private Stack<Frame> mUndoFrames = new Stack<Frame>();
    private Frame mDeletedFrame;
    private int mDeletedFrameIndex = -1;
    private Scene mScene;

    UndoManager(Scene scene) {
        mScene = scene;
    }

    private void cleanUndo() {
        mUndoFrames.clear();
    }

    public boolean isUndoAvailable() {
        // Snapshots count only when the top one has the current frame's id; a pending deleted
        // frame makes undo available either way.
        boolean isAvail =
                mUndoFrames.size() == 0
                        ? false
                        : mScene.currentFrame().getId() == mUndoFrames.lastElement().getId();
        isAvail = isAvail || mDeletedFrame != null;
        return isAvail;
    }

    /**
     * Only one deleted frame is kept, so a second delete replaces the first.
     */
    public void addUndoDeleteFrame(Frame deletedFrame, int index) {
        cleanUndo();
        mDeletedFrame = deletedFrame;
        mDeletedFrameIndex = index;
        EventBus.getDefault().post(new MainActivity2.UpdateEvent());
    }

    public void addUndoFrame(Frame frame) {
        // A new edit drops any pending deleted-frame undo.
        mDeletedFrame = null;
        if (mUndoFrames.size() != 0
                && frame.getId() != mUndoFrames.lastElement().getId()) {
            cleanUndo();
        }
        mUndoFrames.push(frame.clone());
        EventBus.getDefault().post(new MainActivity2.UpdateEvent());
    }

    public boolean undo() {
        if (mDeletedFrame != null) {
            // The deleted frame goes back at its old index and becomes current before the pending
            // state is cleared.
            mScene.insertFrame(mDeletedFrame, mDeletedFrameIndex);
            mScene.setCurrentFrame(mDeletedFrame);
            mDeletedFrame = null;
            EventBus.getDefault().post(new MainActivity2.UpdateEvent());
            return true;
        }
        else {
            if (mUndoFrames.size() == 0) {
                // nothing to undo
                return false;
            }
            else if (mScene.currentFrame().getId() != mUndoFrames.lastElement().getId()) {
                // undo states belong to another frame
                cleanUndo();
                return false;
            }
            else {
                // Snapshots are popped one per undo, newest first.
                mScene.currentFrame().readUndoStateFrom(mUndoFrames.pop());
            }
            EventBus.getDefault().post(new MainActivity2.UpdateEvent());
            return true;
        }
    }
}
