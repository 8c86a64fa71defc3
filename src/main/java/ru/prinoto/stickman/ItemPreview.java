/*
 * Shows a single item in a one-frame scene drawn by a StickmanView in item-preview mode. onCreate
 * builds the scene and view, then processData picks the item from the extras: either by full name
 * from the Manifest, or from a file path whose file is moved into the custom items directory and
 * registered under its derived id. placeUnit places the item at the centre of the default scene
 * size in the scene's current frame. Any failure is printed and the empty scene stays on screen;
 * subclasses can override each protected step.
 */
package ru.prinoto.stickman;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.zalivka.commons.utils.FileUtils;
import com.zalivka.commons.utils.UIUtils;

import java.io.File;
import java.io.IOException;

import roboguice.activity.RoboActivity;

import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneSize;
import ru.prinoto.stickman.units.SceneSizes;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.widgets.StickmanView;

public class ItemPreview extends RoboActivity {

	protected Scene mScene;
	protected StickmanView mStickmanView;
	protected SceneManager mSceneManager = SceneManager.getInstance();
	
	public static final String ITEM_EXTRA = "item";
	public static final String ITEM_EXTRA_PATH = "path";

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        UIUtils.basicWindowSetup(this);
    	
    	mStickmanView = new StickmanView(this);
        mStickmanView.mIsItemPreview = true;
    	mScene = mSceneManager.createOneFrameScene();

        mStickmanView.setScene(mScene);
        setContentView(mStickmanView);
        
        Bundle ex = getIntent().getExtras();
        if (ex != null) {
            try {
                this.processData(ex);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    protected void processData(Bundle ex) throws Exception {
        Manifest.Item item = null;
        // The name extra wins when both extras are present. With neither, or when the lookup
        // yields null, nothing is placed.
        if (ex.containsKey(ITEM_EXTRA)) {
            String itemName = ex.getString(ITEM_EXTRA);
            item = Manifest.getInstance().findItemByFullName(itemName);
        } else if (ex.containsKey(ITEM_EXTRA_PATH)) {
            String path = ex.getString(ITEM_EXTRA_PATH);
            String id = this.processItem(path);
            item = Manifest.getInstance().makeCustomItemByName(id);
        }
        if (item != null) {
            this.placeUnit(item);
        }
    }
    
    protected Unit placeUnit(@NonNull Manifest.Item item) throws Exception {
        final float[] center = this.screenCenter();
        final UPoint point = new UPoint(center[0], center[1]);
        return mScene.instantiateItem(item, point, mScene.currentFrame());
    }
    
    /**
     * EntryActivity.getName derives the id from the path, and the destination file is named from
     * that id with .ati. A file already at the destination is used in place; otherwise it is
     * copied there and the source is deleted, which amounts to a move.
     */
    protected String processItem(String path) throws IOException {
        String id = EntryActivity.getName(path);
        // copy to our directory
        File destination = new File(StickmanApp.getCustomItemsDir(), id + ".ati");
        File source = new File(path);
        if (!destination.getAbsolutePath().equals(source.getAbsolutePath())) {
            FileUtils.copyFile(source, destination, true);
            source.delete();
        }
        return id;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mStickmanView.invalidate();
    }
    
    /**
     * Half of the default scene size: a size of 800 by 480 gives (400, 240).
     */
    private float[] screenCenter() {
        final SceneSize ss = SceneSizes.getDefault();
        return new float[] {ss.w / 2, ss.h / 2};
    }

}
