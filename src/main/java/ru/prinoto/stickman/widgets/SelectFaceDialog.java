/*
 * Shows a dialog for choosing how a scene unit's face is set, and applies the result returned from
 * image pickers. The caller opens it with show, then must forward its own activity results to
 * onResult. The albums action starts an image pick; the picked image is passed to a vector
 * cropper, and the cropped bitmap becomes a Face. That Face is registered in the scene and
 * attached to the unit on its active frames. The reset action sets the face id to -1 on those
 * frames and resets the unit's assets.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.inject.internal.Preconditions;
import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.EnvUtils;
import com.zalivka.commons.utils.ScrProps;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.MainActivity2;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.tutorial.TutorialEvent;
import ru.prinoto.stickman.units.Face;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.utils.IntentConnections;

public class SelectFaceDialog {


  public static final String TAG = "SelectFaceDialog";

  /**
   * The two request codes are consecutive (21 and 22), so onResult can tell the first step (album
   * pick) from the second (vector crop).
   */
  public static int REQUEST_PICK_IMG = 21;
  public static int REQUEST_VECTOR_CUT = REQUEST_PICK_IMG + 1;


  public static void show(final Fragment fragment, final Unit u) {
    final Context c = fragment.requireContext();
    // The title is formatted with the unit's readable name, looked up in the Manifest by the
    // unit's full name.
    String title = String.format(
        fragment.getString(R.string.face_dialog_title),
        Manifest.getInstance().findItemByFullName(u.getName()).mHumanName
    );
    final MaterialDialog dialog = new MaterialDialog.Builder(c)
        .title(title)
        .titleColor(Color.WHITE)
        .customView(R.layout.frag_lay_face3, true)
        .backgroundColor(c.getResources().getColor(com.zalivka.commons.R.color.medium_grey))
        .show();

    final View content = dialog.getCustomView();

    content.findViewById(R.id.face_method_albums).setOnClickListener(v -> {
      pickFromAlbums(fragment);
      dialog.dismiss();
    });

    // Reset writes -1 as the face id on the active frames, recomputes the current frame's bounding
    // boxes, then drops the unit's assets and posts an update event so the activity redraws.
    content.findViewById(R.id.face_method_reset).setOnClickListener(v -> {
      Scene s = u.getScene();
      s.applyOnActiveFrames(u.getName(), unit -> {
        s.applyOnActiveFrames(unit.getName(), unit1 -> unit1.setFaceId(-1));
        s.currentFrame().updateBoundingBoxes();
      });

      u.getScene().resetAssetsForUnit(u.getName());
      updateActivity();
      dialog.dismiss();
    });

    TextView method_hint = (TextView) content.findViewById(R.id.face_method_hint);
    Scene ss = u.getScene();
    // The hint shows a one-based frame range: the whole scene (1 to frame count) when nothing is
    // selected, otherwise the zero-based selection shifted by one. For example, a selection from 2
    // to 5 displays as 3 to 6.
    int begin = 1;
    int end = ss.getFramesNumber();
    if (!ss.selectedRange().isEmpty()) {
      begin = ss.selectedRange().start + 1;
      end = ss.selectedRange().end + 1;
    }
    method_hint.setText(String.format(c.getString(R.string.face_range_hint), begin, end));
    method_hint.setOnClickListener(v -> {
      // Tapping the hint posts a tutorial event with id 0 and closes the dialog.
      EventBus.getDefault().post(new TutorialEvent(0));
      dialog.dismiss();
    });
  }

  private static void pickFromAlbums(Fragment fragment) {
    Intent intent = new Intent(Intent.ACTION_PICK);
    intent.setType("image/*");
    // The result comes back through the fragment's onActivityResult with REQUEST_PICK_IMG, which
    // the host hands to onResult.
    EnvUtils.startActivityForResultSafely(fragment, intent, REQUEST_PICK_IMG);
  }

  private static void launchVectorCut(Fragment c, Uri uri, Unit unit) {
    // isFaceable returns the id of the point that carries the face, or a negative value when the
    // unit cannot take one. The argument check makes callers test this first.
    int faceId = unit.isFaceable();
    Preconditions.checkArgument(faceId > -1); // check for caller

    Manifest m = Manifest.getInstance();
    // The crop width comes from the manifest's original length of the segment from the face
    // point's parent to the face point, scaled to screen units.
    float length = m.originalLength(unit.getName(), unit.findPointById(faceId).getParent().getId(), faceId);

    float w = ScrProps.scale(length);
    Intent intent = IntentConnections.vectorCrop(
        c.getActivity(),
        uri,
        w,
        StickmanApp.INTERNAL_UTIL,
        0,
        ScrProps.getMultiplier()
    );
    // This extra asks the cropper to produce a face; its result returns with REQUEST_VECTOR_CUT.
    intent.putExtra("extra_make_face", true);

    c.startActivityForResult(intent, REQUEST_VECTOR_CUT);
  }

  public static void onResult(final Fragment c, final Unit u, int requestCode, Intent data) {

    // The cropper returns a bundle with the output image path and the padding it added. The
    // padding is negated to get the offsets at which the face bitmap is placed.
    if (requestCode == REQUEST_VECTOR_CUT) {
      Bundle bundle = data.getBundleExtra("edge_bundle");
      String path = bundle.getString("path");

      Bitmap bm = BitmapFactory.decodeFile(path);
      float dx = -bundle.getFloat("xpad");
      float dy = -bundle.getFloat("ypad");

      Log.d(TAG, "Got face bm " + bm.getWidth() + "x" + bm.getHeight());

      Scene scene = u.getScene();
      Face fu = Face.makeFace(bm, scene, dx, dy);
      // The face is registered with the scene before its id is written into the unit on each
      // active frame; bounding boxes are then recomputed for the current frame.
      scene.faces().registerFace(fu);

      scene.applyOnActiveFrames(u.getName(), unit -> unit.setFaceId(fu.mId));
      scene.currentFrame().updateBoundingBoxes();
    }
    else if (requestCode == REQUEST_PICK_IMG) {
      Uri uri = data.getData();
      // A pick without a data URI is ignored, so no crop is started.
      if (uri != null)
        launchVectorCut(c, uri, u);
    }
  }

  private static void updateActivity() {
    EventBus.getDefault().post(new MainActivity2.UpdateEvent());
  }

}
