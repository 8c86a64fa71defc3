/*
 * Renders a scene offscreen through a preview-mode StickmanView to make images from its current
 * frame. The images are a width-fitted icon, a square thumbnail around a unit point, and a PNG
 * screenshot. The screenshot is saved to the app's utility folder, added to the media store, and
 * offered through the system share chooser. Each method builds its own view, so no state is shared
 * between calls.
 */
package ru.prinoto.stickman.widgets;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import roboguice.util.Ln;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;

public class StickmanViewUtils {
  

// --------------------------------------------------- Utils -----------------------------------------------

  public static Bitmap makeBigIcon(Context c, Scene scene, int width, int height) {
    StickmanView sv = new StickmanView(c);
    sv.setPreviewMode(true);
    sv.setScene(scene);

    Bitmap trg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

    Bitmap src = sv.makeBitmapFromCurrentFrame(1.0f);

    // The frame is scaled to fill the target width and centered vertically. For example, an
    // 800x600 frame into a 400x200 icon gives scale 0.5 and a scaled height of 300. yoff is then
    // (300-200)/2 = 50, and the image is shifted up 50 pixels to crop equal bands from top and
    // bottom.
    float scale = ((float)width) / src.getWidth();
    int yoff = (int)(((src.getHeight() * scale) - height) / 2f);

    Matrix m = new Matrix();
    m.setScale(scale, scale);
    m.postTranslate(0, -yoff);
    Canvas canvas = new Canvas(trg);
    canvas.drawBitmap(src, m, null);

    return trg;
  }

  public static Bitmap makeThumb(Context c, Scene scene, int size, Frame cf) {
    
    StickmanView sv = new StickmanView(c);
    sv.setPreviewMode(true);
    sv.setScene(scene);

    Bitmap src = sv.makeBitmapFromCurrentFrame(1.0f);
    UPoint point = null;
    Random ran = new Random();
    // Up to three random unit points are tried, because the pre-decrement stops the loop when
    // attempts reaches 0. A point is accepted only if it lies at least size pixels inside every
    // edge, so the size-by-size crop centered on it stays inside the bitmap.
    if (cf.getUnits().size() > 0) {
      int attempts = 4;
      while (--attempts != 0) {
        int unitsN = cf.getUnits().size();
        int idx = ran.nextInt(unitsN);
        Unit unit = cf.getUnits().get(idx);

        idx = ran.nextInt(unit.getPoints().size());
        point = unit.getPoints().get(idx);

        if (point.x > size && point.y > size &&
            point.x < src.getWidth() - size &&
            point.y < src.getHeight() - size)
          break;

        point = null;
      }
    }

    if (point == null) {// no suitable point found, fall back to a fixed one
      point = new UPoint(150, 150);
    }

    // The crop's top-left corner is the chosen point minus half the size, which centers the square
    // on that point.
    return Bitmap.createBitmap(src, (int)(point.x - size / 2), (int)(point.y - size / 2), size, size, null, true);
  }
  
  public static void screenshot(Context c, Scene scene) {
    StickmanView sv = new StickmanView(c);
    sv.setPreviewMode(true);
    sv.setScene(scene);

    String imgPath;
    File imgFile;
    Random r = new Random();
    
    // Random ids are drawn until the name does not match an existing file, so an earlier
    // screenshot is never overwritten.
    do {
      int id = r.nextInt();
      imgPath = StickmanApp.INTERNAL_UTIL + "/scr" + id + ".png";
      imgFile = new File(imgPath);
    } while (imgFile.exists());
    
    FileOutputStream fo = null; 
    try {
      // If the file cannot be opened, the method returns before rendering, so nothing is
      // registered or shared.
      fo = new FileOutputStream(imgFile);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return;
    }
    
    Bitmap src = sv.makeBitmapFromCurrentFrame(1.0f);
    src.compress(Bitmap.CompressFormat.PNG, 100, fo);
    try {
      fo.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    
    ContentValues values = new ContentValues(6);
    String title = "Test";
    String fileName = "Animating Touch";
    values.put(MediaStore.Video.Media.TITLE, title);
    values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
    values.put(MediaStore.Video.Media.MIME_TYPE, "image/png");
    values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
    values.put(MediaStore.Video.Media.DATA, imgPath);
    // The PNG is inserted into the external images collection, with its path given as the DATA
    // column. The returned URI is then scanned and used as the share stream.
    Uri uri = c.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    c.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    
    Ln.i("Sharing uri: " + uri);
    
    Intent share = new Intent();
    share.setAction(android.content.Intent.ACTION_SEND);
    share.setType("image/png");
    share.putExtra(Intent.EXTRA_STREAM, uri);

    // If no app can take the share intent, a short toast is shown instead.
    try {
        c.startActivity(Intent.createChooser(share, "Upload the image via:"));
    } catch (ActivityNotFoundException e) {
        Toast.makeText(c, "cannot share", Toast.LENGTH_SHORT).show();
    }
  }
}
