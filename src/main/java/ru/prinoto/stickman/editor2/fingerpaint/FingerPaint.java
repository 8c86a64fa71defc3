/*
 * Edits a list of curves drawn by a ShapesView: a BezierTool turns touches into curves, buttons
 * switch its mode, recolour, delete and step through undo and redo, and picked colours come back
 * as NewColorEvents on the EventBus. The view and the tool share one shape list, and setShapes
 * swaps it in both at once. save renders the page, writes the curves as SVG with writeSvg and zips
 * them with the picture and a thumbnail; readSvg parses that SVG back when a saved background is
 * opened again.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zalivka.commons.utils.ScrProps;
import com.zalivka.commons.utils.UIUtils;
import com.zalivka.commons.utils.ZipUtils;
import com.zalivka.fingerpaint.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.editor2.commands.UndoRedoManager;
import ru.prinoto.stickman.editor2.events.NewColorEvent;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.editor2.tools.BezierTool;
import ru.prinoto.stickman.editor2.tools.points.BezierControl;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneSizes;
import ru.prinoto.stickman.units.SceneSize;

/**
 * The vector background painter. Draws curves on a page the size of the current scene and saves
 * them as the user-made background "usermade:&lt;name&gt;": &lt;temp_dir&gt;/&lt;name&gt;.zip
 * holding bg.svg (the curves, read back to edit them), bg.png and thumb.png.
 * Extras: "temp_dir"; to edit, "edit_bg_path" (that zip) and "edit_bg_name" (its name).
 */
public class FingerPaint extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "FingerPaint";
    public static final String EXTRA_DIR = "temp_dir", EXTRA_EDIT_PATH = "edit_bg_path",
            EXTRA_EDIT_NAME = "edit_bg_name";
    private static final String ENTRY_SVG = "bg.svg", ENTRY_BG = "bg.png", ENTRY_THUMB = "thumb.png";
    /**
     * Tags the picker this screen opens, so onMessageEvent ignores colours picked for any other
     * action.
     */
    private static final String COLOR_ACTION = "fingerpaint_fill";

    private ShapesView mView;
    private BezierTool mTool;
    private final UndoRedoManager mUndo = new UndoRedoManager();
    private String mName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fingerpaint);
        mView = findViewById(R.id.fingerpaint_view);
        // The tool is handed the view's list object itself; readSvg below adds to that same list,
        // so curves read back are both drawn and editable.
        mTool = new BezierTool(mView.mShapes, mUndo);
        mView.mTool = mTool;
        Scene scene = SceneManager.getInstance().getCurrentScene();
        SceneSize size = scene != null ? scene.mSize : SceneSizes.getDefault();
        mView.mPageW = size.w;
        mView.mPageH = size.h;
        String edit = getIntent().getStringExtra(EXTRA_EDIT_PATH);
        // An edited background keeps the name it was opened with, so save overwrites its zip; a
        // new one gets a random UUID and so a fresh file.
        mName = edit != null ? getIntent().getStringExtra(EXTRA_EDIT_NAME) : UUID.randomUUID().toString();
        if (edit != null) {
            try {
                readSvg(new ByteArrayInputStream(ZipUtils.fetchFileAsByteArray(edit, ENTRY_SVG).toByteArray()), mView);
            } catch (Exception e) {
                Log.e(TAG, "cannot read " + edit, e);
                UIUtils.niceToast(this, R.string.error, Toast.LENGTH_SHORT);
            }
        }
        ViewGroup tools = findViewById(R.id.fingerpaint_tools);
        // Every child of the tools bar gets this listener; onClick tells them apart by id.
        for (int i = 0; i < tools.getChildCount(); i++) {
            tools.getChildAt(i).setOnClickListener(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Colour events are received only between onStart and onStop; the subscriber's
        // ThreadMode.MAIN delivers them on the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        BezierCurve selected = mTool.getSelected();
        if (id == R.id.fingerpaint_hand || id == R.id.fingerpaint_line || id == R.id.fingerpaint_rect
                || id == R.id.fingerpaint_oval) {
            // Nested conditionals map the four buttons to modes; OVAL is the case left once the
            // outer test has passed and the other three ids did not match.
            mTool.mMode = id == R.id.fingerpaint_hand ? BezierTool.MODE.HAND : id == R.id.fingerpaint_line
                    ? BezierTool.MODE.LINE : id == R.id.fingerpaint_rect ? BezierTool.MODE.RECT : BezierTool.MODE.OVAL;
            mTool.select(null);
        } else if (id == R.id.fingerpaint_color) {
            // The picker starts from the selected curve's fill, or from the tool's fill for new
            // curves when nothing is selected; the answer arrives later in onMessageEvent.
            PickerFragment.showPicker(getSupportFragmentManager(), COLOR_ACTION,
                    selected != null ? selected.mFillColor : mTool.mFillColor, true);
        } else if (id == R.id.fingerpaint_delete && selected != null) {
            mUndo.writeUndo(mView.mShapes);
            mView.mShapes.remove(selected);
            mTool.select(null);
        } else if (id == R.id.fingerpaint_undo && mUndo.isUndoAvailable()) {
            // undo keeps a copy of the current shapes for redo and returns a different list;
            // setShapes must put it into both the view and the tool, or the tool would edit a list
            // no longer drawn.
            setShapes(mUndo.undo(mView.mShapes));
        } else if (id == R.id.fingerpaint_redo && mUndo.isRedoAvailable()) {
            setShapes(mUndo.redo(mView.mShapes));
        } else if (id == R.id.fingerpaint_save) {
            save();
        }
        mView.invalidate();
    }

    private void setShapes(List<BezierCurve> shapes) {
        mView.mShapes = shapes;
        mTool.setShapes(shapes);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NewColorEvent event) {
        if (!COLOR_ACTION.equals(event.action)) {
            return;
        }
        // With a selection the new colour is an undoable edit of that curve; without one it only
        // sets the fill for curves drawn later, and no undo is written.
        if (mTool.getSelected() != null) {
            mUndo.writeUndo(mView.mShapes);
            mTool.getSelected().setFillColor(event.color, false);
        } else {
            mTool.mFillColor = event.color;
        }
        mView.invalidate();
    }

    private void save() {
        if (mView.mShapes.isEmpty()) {
            UIUtils.niceToast(this, R.string.bg_nothing_drawn, Toast.LENGTH_SHORT);
            return;
        }
        int w = mView.mPageW, h = mView.mPageH;
        Bitmap bg = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        ShapesView.drawPage(new Canvas(bg), null, mView.mShapes, w, h);
        File zip = new File(getIntent().getStringExtra(EXTRA_DIR), mName + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(ENTRY_SVG));
            out.write(writeSvg(mView.mShapes, w, h).getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry(ENTRY_BG));
            bg.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.putNextEntry(new ZipEntry(ENTRY_THUMB));
            // The thumbnail's longer side is twice THUMB_SIZE: were that 100, a 1280 x 720 page
            // gives s = 0.15625 and a 200 x 112 thumbnail; Math.max keeps each side at least 1
            // pixel.
            float s = ScrProps.THUMB_SIZE * 2f / Math.max(w, h);
            Bitmap.createScaledBitmap(bg, Math.max(1, (int) (w * s)), Math.max(1, (int) (h * s)), true)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "cannot save " + zip, e);
            UIUtils.niceToast(this, R.string.error, Toast.LENGTH_SHORT);
            // On a write failure the screen stays open so the drawing is not lost; only a full
            // write finishes it.
            return;
        }
        finish();
    }

    /** Each curve is a path of absolute moves and cubics, closed ones filled. */
    static String writeSvg(List<BezierCurve> shapes, int w, int h) {
        StringBuilder sb = new StringBuilder(String.format(Locale.US,
                "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%d\" height=\"%d\" viewBox=\"0 0 %d %d\">\n", w, h, w, h));
        for (BezierCurve c : shapes) {
            List<BezierPoint> pts = c.getPoints();
            sb.append("<path d=\"M ").append(xy(pts.get(0)));
            // An open curve of n points gives n − 1 cubics; a closed one gives n, the last with i
            // = n wrapping to point 0 through the modulo before Z. For 3 closed points the
            // segments are 0→1, 1→2, 2→0.
            for (int i = 1; i <= pts.size() - (c.isClosed() ? 0 : 1); i++) {
                BezierPoint from = pts.get(i - 1), to = pts.get(i % pts.size());
                // Each cubic runs from the previous point's second control through the next
                // point's first control to that point.
                sb.append(" C ").append(xy(from.mControl2)).append(' ').append(xy(to.mControl1)).append(' ').append(xy(to));
            }
            // Only closed curves are filled; open ones get fill none, which color() reads back as
            // the default fill.
            sb.append(c.isClosed() ? " Z\"" : "\"")
                    .append(c.isClosed() ? paint("fill", c.mFillColor) : " fill=\"none\"")
                    .append(paint("stroke", c.mStrokeColor))
                    .append(String.format(Locale.US, " stroke-width=\"%.1f\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/>\n",
                            c.mStrokeWidth));
        }
        return sb.append("</svg>\n").toString();
    }

    private static String xy(android.graphics.PointF p) {
        // Locale.US keeps the decimal point a dot in every locale, so readSvg's Float.parseFloat
        // can read the numbers back.
        return String.format(Locale.US, "%.2f %.2f", p.x, p.y);
    }

    private static String paint(String what, int color) {
        // The low 24 bits go out as #rrggbb and the alpha as an opacity from 0 to 1: 0x80FF0000 is
        // written fill="#ff0000" fill-opacity="0.502".
        return String.format(Locale.US, " %s=\"#%06x\" %s-opacity=\"%.3f\"", what, color & 0xffffff, what, Color.alpha(color) / 255f);
    }

    private static int color(XmlPullParser p, String what, int def) {
        String rgb = p.getAttributeValue(null, what);
        if (rgb == null || rgb.equals("none")) {
            return def;
        }
        String op = p.getAttributeValue(null, what + "-opacity");
        // Undoes paint(): opacity 0.502 gives round(128.01) = 128; a missing opacity means opaque.
        int alpha = op == null ? 255 : Math.round(Float.parseFloat(op) * 255);
        // << binds before & and |, so this is (rgb & 0xffffff) | (alpha << 24): the parsed
        // colour's own alpha is replaced.
        return Color.parseColor(rgb) & 0xffffff | alpha << 24;
    }

    /** Reads back what writeSvg wrote: the page size and the curves. */
    static void readSvg(InputStream in, ShapesView view) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        p.setInput(in, null);
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e != XmlPullParser.START_TAG) {
                continue;
            }
            if (p.getName().equals("svg")) {
                view.mPageW = Integer.parseInt(p.getAttributeValue(null, "width"));
                view.mPageH = Integer.parseInt(p.getAttributeValue(null, "height"));
            } else if (p.getName().equals("path")) {
                BezierCurve c = new BezierCurve(color(p, "fill", BezierTool.DEFAULT_FILL_COLOR),
                        color(p, "stroke", BezierTool.DEFAULT_STROKE_COLOR),
                        Float.parseFloat(p.getAttributeValue(null, "stroke-width")));
                // writeSvg puts one space between every command and number, so splitting on
                // whitespace yields each as a single token.
                String[] d = p.getAttributeValue(null, "d").trim().split("\\s+");
                BezierPoint last = null;
                for (int i = 0; i < d.length; ) {
                    String cmd = d[i++];
                    if (cmd.equals("M")) {
                        last = new BezierPoint(num(d, i), num(d, i + 1));
                        c.addPoint(last);
                        i += 2;
                    } else if (cmd.equals("C")) {
                        // The six numbers of C are the previous point's second control, the new
                        // point's first control and the new point; last must already have been set
                        // by an M.
                        last.mControl2 = new BezierControl(last, num(d, i), num(d, i + 1));
                        last = new BezierPoint(num(d, i + 4), num(d, i + 5));
                        last.mControl1 = new BezierControl(last, num(d, i + 2), num(d, i + 3));
                        c.addPoint(last);
                        i += 6;
                    } else if (cmd.equals("Z")) {
                        // the closing cubic ended on the first point: its control belongs there
                        c.getPoints().remove(last);
                        BezierPoint first = c.getFirstPoint();
                        first.mControl1 = new BezierControl(first, last.mControl1.x, last.mControl1.y);
                        c.setClosed(true);
                    }
                }
                c.updatePath(true);
                view.mShapes.add(c);
            }
        }
    }

    private static float num(String[] d, int i) {
        return Float.parseFloat(d[i]);
    }
}
