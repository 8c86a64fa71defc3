/*
 * Takes the scene SceneManager holds as current and hands the same object to the drawing view, the
 * frames strip and the frame panel, so every edit made here changes that shared scene. Each click,
 * drag or dialog result changes the scene and then refreshes the screen through updateWidgets,
 * which sets the undo button's state, redraws the strip and the panel, and redraws the scene. A
 * change of frame goes through onFrameChanged with the index it left, so the view can react and a
 * running tutorial can advance. Edits of units call writeUndo before the change, so undo returns
 * to the state before it. While started, the activity listens on the EventBus for refresh and
 * tutorial events.
 */
package ru.prinoto.stickman;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.CommonDialog;
import com.zalivka.commons.utils.FileUtils;
import com.zalivka.commons.utils.UIUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import roboguice.inject.InjectView;

import ru.prinoto.stickman.camera.CameraAnimatorActivity;
import ru.prinoto.stickman.tutorial.SeekBarHint;
import ru.prinoto.stickman.tutorial.TutorialEvent;
import ru.prinoto.stickman.ui.landing.SavedFragment;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.utils.AppRater2;
import ru.prinoto.stickman.utils.Constants;
import ru.prinoto.stickman.widgets.DecorTools;
import ru.prinoto.stickman.widgets.ScreenFlash;
import ru.prinoto.stickman.widgets.SeekFramesBar;
import ru.prinoto.stickman.widgets.StickmanView;
import ru.prinoto.stickman.share.ShareFragment;
import ru.prinoto.stickman.widgets.WhatsNewFragment;
import ru.prinoto.stickman.widgets.rangeops.NumericalRangeOpsFragment;

/**
 * The editor of the current scene: the item catalogue in a drawer, the frames strip, the frame
 * panel (FrameOpsFragment) and the controls to undo, copy, paste or delete the selected item, save,
 * share, play, and play with variable speeds. With "first_launch" it runs the tutorial (MainTutorial).
 */
public class MainActivity2 extends BaseRoboActivity implements View.OnClickListener, IRangeDialog {

    private static final String TAG = "MainActivity2";
    /**
     * Request code that onActivityResult matches to refresh the screen after the camera screen
     * returns with RESULT_OK.
     */
    private static final int REQUEST_CAMERA = 1;

    /**
     * Boolean intent extra; when true on a fresh creation the tutorial runs and the what's-new
     * check is skipped.
     */
    public static final String EXTRA_FIRST_LAUNCH = "first_launch";
    /**
     * Boolean intent extra; when true and no tutorial runs, the play hint is shown at creation.
     */
    public static final String EXTRA_DEMO = "demo";

    /** Posted when the scene changed outside the editor's own controls (undo, faces). */
    public static class UpdateEvent {}

    /**
     * The injected views are set only once setContentView has run in onCreate, so nothing may use
     * them before that line.
     */
    @InjectView(R.id.main_drawer)
    public DrawerLayout mDrawerLayout;

    @InjectView(R.id.main_frames_cont)
    public View mFramesContainer;

    /**
     * Every direct child of this group gets this activity as its click listener, so onClick must
     * handle each child's id; an id it does not know only causes a redraw.
     */
    @InjectView(R.id.main_controls)
    public ViewGroup mControls;

    @InjectView(R.id.main_fragment_cont)
    public View mFragmentCont;

    @InjectView(R.id.main_view)
    public StickmanView mStickmanView;

    @InjectView(R.id.main_frames_bar)
    private SeekFramesBar mFramesBar;

    @InjectView(R.id.main_flash)
    private ScreenFlash mFlash;

    @InjectView(R.id.main_catalogue)
    private ListView mCatalogue;

    @InjectView(R.id.main_btn_undo)
    private View mUndo;

    /**
     * The same object SceneManager returns as current, so changes made elsewhere to that scene,
     * such as by the camera screen, show here after a refresh.
     */
    private Scene mScene;
    /**
     * Taken from the layout in onCreate; updateWidgets calls it, so it must be found there before
     * any refresh.
     */
    private FrameOpsFragment mFrameOps;
    /**
     * Set only when the tutorial was started; it then hears of each frame change and is finished
     * when the activity is destroyed.
     */
    private MainTutorial mTutorial;
    /** Catalogue rows: an item, or null for a pack's title. */
    private final List<Manifest.Item> mCatalogueItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once at creation, so a changed setting applies only to an editor created after it.
        if (StickmanApp.getSettings().mFullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.main2);

        // Brings back the scene autosaved when the process was killed, if the editor opens empty.
        SceneManager.getInstance().mSceneCache.loadIfNeeded();
        // Fetched only after loadIfNeeded, so an autosaved scene that was brought back is the one
        // shown.
        mScene = SceneManager.getInstance().getCurrentScene();
        mStickmanView.setScene(mScene);
        mFramesBar.setScene(mScene);
        // Only moves made by the user change the scene's frame; the old index is read before
        // setFrame so onFrameChanged can pass both indexes to the view.
        mFramesBar.setOnSeekListener((bar, frame, fromUser) -> {
            if (fromUser) {
                int old = mScene.getCurrentIndex();
                mScene.setFrame(frame);
                onFrameChanged(old);
            }
        });
        for (int i = 0; i < mControls.getChildCount(); i++) {
            mControls.getChildAt(i).setOnClickListener(this);
        }
        findViewById(R.id.main_btn_share).setVisibility(Constants.USE_FEATURE_SHARE ? View.VISIBLE : View.GONE);
        // The position indexes mCatalogueItems, which fillCatalogue keeps row for row with the
        // adapter; a pack title row gives null, which addItem ignores.
        mCatalogue.setOnItemClickListener((parent, view, position, id) -> addItem(mCatalogueItems.get(position)));

        mFrameOps = (FrameOpsFragment) getSupportFragmentManager().findFragmentById(R.id.main_frame_ops);
        // Ties the frame panel to the drawing view before any refresh calls updateUI.
        mFrameOps.init(mStickmanView);

        // The tutorial starts only when savedInstanceState is null, so re-creating the activity,
        // as on rotation, does not start it again.
        if (getIntent().getBooleanExtra(EXTRA_FIRST_LAUNCH, false) && savedInstanceState == null) {
            mTutorial = new MainTutorial(this);
            mTutorial.start();
        } else {
            WhatsNewFragment.maybeShow(this);
            if (getIntent().getBooleanExtra(EXTRA_DEMO, false)) {
                triggerHint(TipsList.MAIN_PLAY);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so UpdateEvent and TutorialEvent reach the
        // activity only while it is started.
        EventBus.getDefault().register(this);
        // The catalogue is rebuilt on every start, so items added while another screen was open
        // appear on return.
        fillCatalogue();
        updateWidgets();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Autosaves only when the editor is really closing, not when another screen merely covers
        // it.
        if (Constants.AUTOSAVE_ON_EXIT && isFinishing()) {
            SceneManager.getInstance().autosave(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTutorial != null) {
            mTutorial.finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open catalogue drawer and leaves the editor only when the drawer is
        // closed.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateEvent event) {
        updateWidgets();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TutorialEvent event) {
        // Every TutorialEvent shows the frames-strip hint, whatever its content.
        triggerHint(TipsList.MAIN_NEXT_FRAME);
    }

    private void updateWidgets() {
        boolean undo = mScene.getUndoManager().isUndoAvailable();
        mUndo.setEnabled(undo);
        // An unavailable undo button is disabled and dimmed to 20% opacity.
        mUndo.setAlpha(undo ? 1f : 0.2f);
        mFramesBar.refresh();
        mFrameOps.updateUI();
        mStickmanView.invalidate();
    }

    private void onFrameChanged(int oldIndex) {
        // The view gets both the frame it left and the frame now current.
        mStickmanView.onFrameChanged(oldIndex, mScene.getCurrentIndex());
        if (mTutorial != null) {
            mTutorial.onNextFrame(mScene);
        }
        updateWidgets();
    }

    /** One row per item, under a title row for each pack. */
    private void fillCatalogue() {
        List<String> rows = new ArrayList<>();
        mCatalogueItems.clear();
        // The pack starts null, so the first item always opens a title row; after that a title is
        // added whenever the pack differs from the previous item's. For items A and B in pack ""
        // and C in pack "p", rows become: common title, A, B, title of p, C, and the items list
        // becomes: null, A, B, null, C. A pack that shows up again later gets a second title.
        String pack = null;
        for (Manifest.Item item : Manifest.getInstance().getItems()) {
            if (!item.mPack.equals(pack)) {
                pack = item.mPack;
                rows.add(packTitle(pack));
                mCatalogueItems.add(null);
            }
            // Items are indented by four spaces to sit under their pack's title.
            rows.add("    " + item.mHumanName);
            mCatalogueItems.add(item);
        }
        mCatalogue.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    private String packTitle(String pack) {
        // An empty pack name gets the common title and "@" the custom title; any other name is
        // looked up in its pack's meta file, falling back to the raw name when there is no meta.
        if (pack.isEmpty()) {
            return getString(R.string.catalogue_common);
        } else if ("@".equals(pack)) {
            return getString(R.string.catalogue_custom);
        }
        try {
            ExternalPack.PackMeta meta = ExternalPack.PackMeta.getFromFile(ExternalPack.getPath(pack, ExternalPack.ASSET.META));
            return meta == null ? pack : meta.mHumanName;
        } catch (IOException e) {
            return pack; // the app's own scenes have no meta
        }
    }

    /** Puts the item in the middle of the current frame. */
    private void addItem(Manifest.Item item) {
        // Null comes from a title row, which adds nothing.
        if (item == null) {
            return;
        }
        mDrawerLayout.closeDrawers();
        try {
            // The undo state is written before the item is added, so undo returns to the frame
            // without it.
            mScene.writeUndo();
            // The item goes at the middle of the scene; for a scene of 800 by 480 that is (400,
            // 240), in the current frame.
            Unit unit = mScene.instantiateItem(item, new UPoint(mScene.mSize.w / 2f, mScene.mSize.h / 2f), mScene.currentFrame());
            flash(unit, ScreenFlash.TYPE.ORANGE);
        } catch (Exception e) {
            Log.e(TAG, "cannot add " + item.mHumanName, e);
            toast(R.string.error);
        }
        mStickmanView.invalidate();
    }

    private void flash(Unit unit, ScreenFlash.TYPE type) {
        // With no unit the flash is at the middle of the view; otherwise at the unit's centre,
        // mapped from scene to view coordinates.
        float[] at = unit == null
                ? new float[]{mStickmanView.getWidth() / 2f, mStickmanView.getHeight() / 2f}
                : mStickmanView.mapToView(unit.getCenter().x, unit.getCenter().y);
        mFlash.start((int) at[0], (int) at[1], type);
    }

    private void toast(int text) {
        UIUtils.niceToast(this, text, Toast.LENGTH_SHORT);
    }

    public void addFrame() {
        int old = mScene.getCurrentIndex();
        // A false result leaves the frame unchanged and only shows the maximum-frames toast;
        // otherwise a blue flash at the view's middle marks the new frame.
        if (!mScene.addFrame()) {
            toast(R.string.max_frames);
            return;
        }
        flash(null, ScreenFlash.TYPE.BLUE);
        onFrameChanged(old);
    }

    public void deleteFrame() {
        int old = mScene.getCurrentIndex();
        // A false result from the scene means no frame was removed, so only the toast is shown.
        if (!mScene.removeCurrentFrame()) {
            toast(R.string.cannot_delete_frame);
            return;
        }
        onFrameChanged(old);
    }

    public void copyFrame() {
        SceneManager.getInstance().copyFrameIntoBuffer(mScene.currentFrame());
        toast(R.string.frame_copied);
    }

    public void pasteFrame() {
        // Without a frame in the buffer nothing changes.
        if (!SceneManager.getInstance().hasFrameToPaste()) {
            toast(R.string.nothing_to_paste);
            return;
        }
        int old = mScene.getCurrentIndex();
        SceneManager.getInstance().pasteFrameIntoScene(mScene);
        onFrameChanged(old);
    }

    /** 1001 points at the frames strip; the others are told in a toast. */
    public void triggerHint(int tipId) {
        // Only the next-frame tip points at the frames strip; any other id shows the play hint as
        // a long toast.
        if (tipId == TipsList.MAIN_NEXT_FRAME) {
            new SeekBarHint().setup(mFramesBar).show(this);
        } else {
            UIUtils.niceToast(this, R.string.hint_play, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onClick(View v) {
        // Read before the switch from the current frame; it may be null, and the bubble and face
        // tools get it as it is.
        Unit selected = mScene.currentFrame().getSelected();
        switch (v.getId()) {
            case R.id.main_btn_items:
                mDrawerLayout.openDrawer(GravityCompat.START);
                break;
            case R.id.main_btn_undo:
                mScene.getUndoManager().undo();
                break;
            case R.id.main_btn_copy:
                if (selected == null) {
                    toast(R.string.select_unit);
                } else {
                    SceneManager.getInstance().copyUnitIntoBuffer(selected);
                    toast(R.string.unit_copied);
                }
                break;
            case R.id.main_btn_paste:
                if (!SceneManager.getInstance().hasUnitToPaste()) {
                    toast(R.string.nothing_to_paste);
                } else {
                    // The undo state is written before pasting, so undo removes the pasted unit.
                    mScene.writeUndo();
                    SceneManager.getInstance().pasteUnitIntoFrame(mScene.currentFrame());
                }
                break;
            case R.id.main_btn_delete:
                if (selected == null) {
                    toast(R.string.select_unit);
                } else {
                    mScene.writeUndo();
                    // The flash reads the unit's centre, so it runs before the unit deletes
                    // itself.
                    flash(selected, ScreenFlash.TYPE.RED);
                    selected.deleteItself();
                }
                break;
            case R.id.main_btn_save:
                save();
                break;
            case R.id.main_btn_bubble:
                // The bubble and background tools refresh the screen through updateWidgets when
                // they are done.
                DecorTools.editBubble(this, mScene, selected, this::updateWidgets);
                break;
            case R.id.main_btn_face:
                DecorTools.chooseFace(this, selected);
                break;
            case R.id.main_btn_bg:
                DecorTools.chooseBackground(this, mScene, this::updateWidgets);
                break;
            case R.id.main_btn_share:
                new ShareFragment().show(getSupportFragmentManager(), "share");
                break;
            case R.id.main_btn_camera:
                startActivityForResult(new Intent(this, CameraAnimatorActivity.class), REQUEST_CAMERA);
                break;
            case R.id.main_btn_play:
            case R.id.main_btn_varspeed:
                // Both buttons need at least two frames and open the same preview; the extra is
                // true only for the variable-speed button.
                if (mScene.getFramesNumber() < 2) {
                    toast(R.string.need_two_frames);
                } else {
                    startActivity(new Intent(this, FullPreviewOld.class)
                            .putExtra(FullPreviewOld.EXTRA_VARSPEEDS, v.getId() == R.id.main_btn_varspeed));
                }
                break;
        }
        // Every click ends with a redraw, whichever branch ran.
        mStickmanView.invalidate();
    }

    /** The camera screen edits the scene's frames in place; applied, they are shown here. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the camera screen refreshes; any other result changes
        // nothing here.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            updateWidgets();
        }
    }

    /** The frames strip's double tap: the frames chosen become the scene's selected range. */
    @Override
    public void showRangeDialog(Scene scene, Bundle args) {
        // At most one dialog tagged "range" is open at a time, and a scene with fewer than two
        // frames gets none.
        if (getSupportFragmentManager().findFragmentByTag("range") != null || scene.getFramesNumber() < 2) {
            return;
        }
        NumericalRangeOpsFragment dialog = new NumericalRangeOpsFragment();
        dialog.setup(scene, getString(R.string.range_select));
        // range[0] and range[1] are the start and end the dialog opens at, as pad returns them for
        // the current frame with the default pad.
        int[] range = scene.selectedRange().pad(scene.getCurrentIndex(), Scene.SelectedRange.DEFAULT_PAD);
        dialog.setInitialRange(range[0], range[1], scene.getFramesNumber());
        dialog.setCallback((start, end) -> {
            // The chosen start and end become the scene's selected range, then the strip and panel
            // are refreshed to show it.
            scene.selectedRange().set(start, end);
            updateWidgets();
        });
        dialog.show(getSupportFragmentManager(), "range");
    }

    private void save() {
        // The name offered is the last name the scene was saved under, or a new generated one.
        String name = mScene.mLastSavedName != null ? mScene.mLastSavedName : SceneManager.generateSaveName();
        // The validator returns null for a good file name and the error text otherwise.
        CommonDialog.askForInput2(this, getString(R.string.save_as), name,
                text -> FileUtils.isGoodFileName(text) ? null : getString(R.string.bad_name),
                text -> {
                    try {
                        // The broadcast, toast and rating offer follow only a save that did not
                        // throw; the boolean tells askForInput2 whether the save succeeded.
                        SceneManager.doSave(text, this);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(SavedFragment.ACTION_SAVED));
                        UIUtils.niceToast(this, getString(R.string.saved_as, text), Toast.LENGTH_SHORT);
                        AppRater2.maybeOffer(this);
                        return true;
                    } catch (Exception e) {
                        Log.e(TAG, "save failed", e);
                        toast(R.string.error);
                        return false;
                    }
                });
    }
}
