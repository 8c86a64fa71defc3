/*
 * A fragment with no view of its own. It looks up the unit named by the "unit" argument in the
 * current scene's current frame and opens the face dialog for it. It passes activity results on to
 * SelectFaceDialog for that unit, then posts an update event so the editor redraws.
 */
package ru.prinoto.stickman.widgets;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.MainActivity2;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.units.Unit;

/**
 * Hosts SelectFaceDialog for the unit named in "unit": shows it, and hands it the picked and the
 * cut picture.
 */
public class FaceFragment extends Fragment {

    private Unit mUnit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnit = SceneManager.getInstance().getCurrentScene().currentFrame()
                .findUnitByExactName(getArguments().getString("unit"));
        // The dialog opens only on first creation, not when the fragment is recreated from saved
        // state, and only when the frame has a unit with that name.
        if (savedInstanceState == null && mUnit != null) {
            SelectFaceDialog.show(this, mUnit);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or empty results, and a unit that no longer exists, are dropped without
        // posting an update.
        if (resultCode == Activity.RESULT_OK && data != null && mUnit != null) {
            SelectFaceDialog.onResult(this, mUnit, requestCode, data);
            EventBus.getDefault().post(new MainActivity2.UpdateEvent());
        }
    }
}
