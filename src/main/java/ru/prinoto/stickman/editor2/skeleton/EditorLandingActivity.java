/*
 * Starts the editing of custom items and acts on the results. onItemClick and onSlotClick load an
 * item or start an empty one in the UnitDrawingScene singleton, and only then start
 * SkeletonActivity, which reads its unit from that singleton. When the editor returns RESULT_OK,
 * the saved file name goes to the slot remembered in mEditedSlot. A long press keeps the item's
 * file name in mMenuFile for the context menu, whose copy, delete and share actions go to
 * SlotsFragment.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.UIUtils;

import java.io.File;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.BaseActivity;

/**
 * The item editor's home: the custom items in slots. An empty slot starts a new item, a filled
 * one opens it in SkeletonActivity; a long press offers copy, delete and share.
 */
public class EditorLandingActivity extends BaseActivity implements SlotsFragment.OnSlotClickListener {

    private static final String TAG = "EditorLandingActivity";
    private static final int REQUEST_EDIT = 1;

    private SlotsFragment mSlots;
    private int mEditedSlot;
    private String mMenuFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor_landing);
        // The fragment is looked up by tag first, so a recreated activity reuses the one it
        // already has instead of adding a second one; commitNow attaches a new one before setup is
        // called on it.
        mSlots = (SlotsFragment) getSupportFragmentManager().findFragmentByTag("slots");
        if (mSlots == null) {
            mSlots = SlotsFragment.instance(false);
            getSupportFragmentManager().beginTransaction().add(R.id.editor_landing_slots, mSlots, "slots").commitNow();
        }
        mSlots.setup(StickmanApp.getCustomItemsDir(), StickmanApp.getCustomROItemsDir(), this, false);
    }

    private void edit(int slot, Intent load) {
        mEditedSlot = slot;
        try {
            // The scene has to hold the item before SkeletonActivity starts, because its onCreate
            // takes the scene's unit. A plain Intent has no "load" action, so processLoad leaves
            // the item that newItem just made as it is.
            UnitDrawingScene.getInstance().processLoad(load);
        } catch (Exception e) {
            Log.e(TAG, "cannot open " + load.getStringExtra("load_path"), e);
            UIUtils.niceToast(this, R.string.error, Toast.LENGTH_SHORT);
            // A load that fails opens no editor, so mEditedSlot only matters for an editor that
            // really started.
            return;
        }
        startActivityForResult(new Intent(this, SkeletonActivity.class), REQUEST_EDIT);
    }

    @Override
    public void onItemClick(int posOfSlot, String author, String pckName) {
        edit(posOfSlot, new Intent("load").putExtra("load_path", new File(StickmanApp.getCustomItemsDir(), pckName).getAbsolutePath()));
    }

    @Override
    public void onSlotClick(int slotNum) {
        try {
            // The new item gets a file name made from the current time in milliseconds, and the
            // scene starts empty with that name. On an exception nothing opens and the failure is
            // only logged.
            UnitDrawingScene.getInstance().newItem(new File(StickmanApp.getCustomItemsDir(), "item_" + System.currentTimeMillis() + StickmanApp.EXT_ITEM));
            edit(slotNum, new Intent());
        } catch (Exception e) {
            Log.e(TAG, "cannot start an item", e);
        }
    }

    @Override
    public void onItemLongClick(int posOfSlot, String author, String pckName) {
        mMenuFile = pckName;
        View v = findViewById(R.id.editor_landing_slots);
        // The slots view is registered only long enough to open its menu, so an ordinary long
        // press on it opens no menu by itself.
        registerForContextMenu(v);
        openContextMenu(v);
        unregisterForContextMenu(v);
    }

    @Override
    public void onSlotLongClick(int slotNum) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
            // The "file" extra is the name of the saved archive that SkeletonActivity returns.
            mSlots.onSlotChanged(mEditedSlot, data.getStringExtra("file"));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, SlotsFragment.ACTION_COPY, 0, R.string.copy);
        menu.add(0, SlotsFragment.ACTION_DELETE, 0, R.string.delete);
        menu.add(0, SlotsFragment.ACTION_SHARE, 0, R.string.share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case SlotsFragment.ACTION_COPY:
                // mMenuFile still holds the file name from the long press that opened this menu.
                mSlots.copy(mMenuFile);
                return true;
            case SlotsFragment.ACTION_DELETE:
                mSlots.delete(mMenuFile);
                return true;
            case SlotsFragment.ACTION_SHARE:
                mSlots.share(mMenuFile);
                return true;
        }
        return super.onContextItemSelected(item);
    }
}
