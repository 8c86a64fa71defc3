package ru.prinoto.stickman.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.CommonDialog;
import com.zalivka.commons.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.background.BackgroundUtils;
import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SpeechBubble;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.utils.IntentConnections;

/**
 * The editor's speech bubbles, faces and backgrounds. Each change goes on the scene's undo stack
 * and ends with onChanged.
 */
public class DecorTools {

    private static final String TAG = "DecorTools";
    /** The common item of a speech bubble (assets items/bubble). */
    public static final String BUBBLE_ITEM = "bubble";

    /** Edits the text of the selected bubble, or puts a new bubble with the text in the middle. */
    public static void editBubble(Activity a, Scene scene, Unit selected, Runnable onChanged) {
        SpeechBubble bubble = selected instanceof SpeechBubble ? (SpeechBubble) selected : null;
        CommonDialog.askForInput2(a, a.getString(R.string.bubble_text), bubble == null ? "" : bubble.getText(),
                text -> null, text -> {
                    try {
                        scene.writeUndo();
                        SpeechBubble b = bubble != null ? bubble : (SpeechBubble) scene.instantiateItem(
                                Manifest.getInstance().findItemByFullName(BUBBLE_ITEM),
                                new UPoint(scene.mSize.w / 2f, scene.mSize.h / 2f), scene.currentFrame());
                        b.setText(text);
                        b.updateBoundingBox();
                        onChanged.run();
                    } catch (Exception e) {
                        Log.e(TAG, "cannot add a bubble", e);
                        UIUtils.niceToast(a, R.string.error, Toast.LENGTH_SHORT);
                    }
                    return true;
                });
    }

    /**
     * The face dialog for a unit with a head. Its host fragment waits for the item editor's
     * screens (IntentConnections), so it is named here.
     */
    public static void chooseFace(FragmentActivity a, Unit selected) {
        if (selected == null || selected.isFaceable() < 0) {
            UIUtils.niceToast(a, R.string.select_faceable, Toast.LENGTH_SHORT);
            return;
        }
        Bundle args = new Bundle();
        args.putString("unit", selected.getName());
        FragmentTransaction t = a.getSupportFragmentManager().beginTransaction();
        Fragment old = a.getSupportFragmentManager().findFragmentByTag("face");
        if (old != null) {
            t.remove(old);
        }
        Fragment face = new FaceFragment();
        face.setArguments(args);
        t.add(face, "face").commit();
    }

    /**
     * Built-in, pack and user-made backgrounds for the chosen frames, and a new one drawn in
     * FingerPaint; a long press on a user-made one edits it.
     */
    public static void chooseBackground(Activity a, Scene scene, Runnable onChanged) {
        List<String> bgs = new ArrayList<>();
        bgs.add(null);
        bgs.add(BackgroundData.WHITE_SOLID);
        bgs.addAll(SceneManager.getAllBackgrounds());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(a, R.layout.bg_row, R.id.bg_row_name, bgs) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // not super's row: it would turn the "draw new" row's null into text
                View row = convertView != null ? convertView : LayoutInflater.from(a).inflate(R.layout.bg_row, parent, false);
                String bg = getItem(position);
                ImageView thumb = row.findViewById(R.id.bg_row_thumb);
                try {
                    thumb.setImageBitmap(bg == null ? null : BackgroundData.getThumb(bg, null));
                } catch (Exception e) {
                    thumb.setImageBitmap(BackgroundUtils.sStubBitmap);
                }
                ((TextView) row.findViewById(R.id.bg_row_name)).setText(
                        bg == null ? a.getString(R.string.bg_draw_new) : Scene.extractOwnName(bg));
                return row;
            }
        };
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle(R.string.main_bg).setAdapter(adapter, (d, which) -> {
            String bg = bgs.get(which);
            if (bg == null) {
                a.startActivity(IntentConnections.drawVectorBackground(a));
                return;
            }
            scene.writeUndo();
            for (Frame f : scene.selectedRange().frames()) {
                f.setBg(bg);
            }
            onChanged.run();
        }).show();
        dialog.getListView().setOnItemLongClickListener((parent, view, position, id) -> {
            String bg = bgs.get(position);
            if (bg == null || BackgroundData.getBgType(bg) != BackgroundData.BG_TYPE.BG_USER_MADE) {
                return false;
            }
            a.startActivity(IntentConnections.editVectorBackground(a, Scene.extractOwnName(bg),
                    BackgroundData.findArchiveOfUsermade(bg).getAbsolutePath()));
            dialog.dismiss();
            return true;
        });
    }
}
