/*
 * Runs the first-use tutorial on top of MainActivity2. start hides the frame strip, controls and
 * fragment container, locks the drawer and limits the stickman view to plain bone dragging, then
 * subscribes to EventBus. finish unsubscribes and belongs after each start, since EventBus refuses
 * a second registration of the same subscriber. Bone moves arrive as BoneMovedEvent and advance a
 * counter that reveals the frames, and onNextFrame later reveals the play button.
 */
package ru.prinoto.stickman;

import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Toast;

import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.UIUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.widgets.StickmanView;

public class MainTutorial {

    private MainActivity2 mMainActivity;
    /**
     * Counts bone moves since this object was created; only the exact values 3 and 6 trigger
     * anything, so moves past the sixth do nothing.
     */
    private int mTutorialBonesMoved = 0;

    public MainTutorial(MainActivity2 mainActivity2) {
        mMainActivity = mainActivity2;
    }

    private void onBoneMoved() {
        mTutorialBonesMoved += 1;
        if (mTutorialBonesMoved == 3) {
            UIUtils.niceToast(mMainActivity, mMainActivity.getString(R.string.move_me_more), Toast.LENGTH_SHORT);
        } else if (mTutorialBonesMoved == 6) {
            mMainActivity.mFramesContainer.setVisibility(View.VISIBLE);
            mMainActivity.triggerHint(TipsList.MAIN_NEXT_FRAME);
        }
    }

    public void start() {
        mMainActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mMainActivity.mFramesContainer.setVisibility(View.GONE);
        mMainActivity.mControls.setVisibility(View.GONE);
        mMainActivity.mFragmentCont.setVisibility(View.GONE);

        // немного кастомизируем MainView для показа примера
        StickmanView mainView = mMainActivity.mStickmanView;
        mainView.mUseHandlers = false;
        mainView.mAllowGestures = false;
        mainView.mAllowSceneMovements = false;

        mainView.updateViewportProps();
        mainView.invalidate();

        UIUtils.niceToast(mMainActivity, mMainActivity.getString(R.string.move_me), Toast.LENGTH_LONG);

        EventBus.getDefault().register(this);
    }

    public void finish() {
        EventBus.getDefault().unregister(this);
    }

    public static class BoneMovedEvent {}

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BoneMovedEvent boneMovedEvent) {
        onBoneMoved();
    }

    public void onNextFrame(Scene scene) {
        // Fires once the current index is within three of the frame count: with 10 frames, indexes
        // 7 and above qualify; with fewer than three frames any index does.
        if (scene.getCurrentIndex() >= (scene.getFramesNumber() - 3)) {
            // and now play button
            if (TipsList.shouldShow(TipsList.MAIN_PLAY)) {
                TipsList.onShown(TipsList.MAIN_PLAY);
                // The Handler binds to the calling thread's looper, so this must be called on a
                // thread that has one, and the runnable runs there one second later.
                new Handler().postDelayed(() -> {
                    mMainActivity.triggerHint(TipsList.MAIN_PLAY);
                    mMainActivity.mControls.setVisibility(View.VISIBLE);
                    // make only play button visible
                    for (int i = 0; i < mMainActivity.mControls.getChildCount(); i++) {
                        View v = mMainActivity.mControls.getChildAt(i);
                        // INVISIBLE rather than GONE keeps the other buttons' space, so the play
                        // button stays where it normally sits.
                        v.setVisibility(v.getId() == R.id.main_btn_play ? View.VISIBLE : View.INVISIBLE);
                    }
                }, 1000);

            }
        }
    }

}
