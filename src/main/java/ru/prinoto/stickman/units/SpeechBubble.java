/*
 * A scene unit that draws text in a bubble, keeping its text, font, scale, colour and one-line
 * flag in a metadata object held by the unit state and serialized to JSON with Gson. Every setter
 * writes into that metadata and calls update(), which picks a text size from the text length,
 * wraps the text in a StaticLayout and derives mWidth and mHeight. calculateBoundingBox maps that
 * width-by-height rectangle through the transform of the unit's first edge, and updateBoundingBox
 * runs update() first so the size is current. setMetadata parses a stored string, JSON or a legacy
 * key:text form, and replays it through the setters.
 */
package ru.prinoto.stickman.units;

import android.graphics.Color;
import android.graphics.Matrix;
import android.support.annotation.Keep;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.zalivka.commons.utils.Fonts;
import com.zalivka.commons.utils.ScrProps;
import com.zalivka.commons.utils.Stuff;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

public class SpeechBubble extends Unit {

    /**
     * Vertical space added to the wrapped text height; unlike MIN_WIDTH and MAX_WIDTH it is not
     * passed through ScrProps.scale.
     */
    private static final int BUBBLE_ADD_HEIGHT = 60;

    /**
     * Horizontal padding on each side of the text, so the bubble is the layout width plus twice
     * this.
     */
    public static final int TEXT_OFFSET = 15;
    public static final int DEFAULT_WIDTH = ScrProps.scale(120);

    /**
     * Rebuilt by every update(); it stays null until the first update() call.
     */
    public StaticLayout mTextLayout;

    private static final int MIN_WIDTH = ScrProps.scale(90);
    private static final int MAX_WIDTH = ScrProps.scale(150);

    /**
     * Outputs of update(); before the first call they hold DEFAULT_WIDTH and 0.
     */
    public int mWidth = DEFAULT_WIDTH;
    public int mHeight = 0;
    /**
     * Base text size before the metadata scale is applied, set by update() from the text length.
     */
    public float mTextSize = 12;

    public SpeechBubble(Frame frame) {
        super(frame);
        setAssetsState(UnitAssets.STATE_DEFAULT);
        mType = UnitsFactory.TYPE.SPEECH_BUBBLE;
        mState.mMeta = new BubbleMeta();
    }

    @Keep
    private class BubbleMeta extends AbstractMeta {
        String text = "Text";
        String font = "default";
        float scale = 1f;
        /**
         * Color.BLACK is 0xFF000000, so the default is "#ff000000", the same eight-digit form
         * setColor writes.
         */
        String color = "#" + Integer.toHexString(Color.BLACK);
        boolean oneLiner = false;

        BubbleMeta() {}

        /**
         * A null or empty string leaves the defaults above in place.
         */
        BubbleMeta(String s) {
            if (!TextUtils.isEmpty(s)) {
                readFromString(s);
            }
        }

        /**
         * A null source also leaves the defaults.
         */
        BubbleMeta(BubbleMeta o) {
            if (o != null) {
                set(o);
            }
        }

        void set(BubbleMeta o) {
            text = o.text;
            font = o.font;
            scale = o.scale;
            color = o.color;
            oneLiner = o.oneLiner;
        }

        @Override
        AbstractMeta copy() {
            return new SpeechBubble.BubbleMeta(this);
        }

        @Override
        public String toString() {
            return Stuff.sGson.toJson(this, BubbleMeta.class);
        }

        @Override
        public void readFromString(String alt) {
            if (TextUtils.isEmpty(alt)) {
                return;
            }

            // JSON is assumed when the string starts with a brace or holds no colon at all;
            // anything else is read as the legacy form. Any exception from parsing or copying is
            // printed and the fields keep their previous values.
            if (alt.startsWith("{") || !alt.contains(":")) {

                try {
                    set(Stuff.sGson.fromJson(alt, BubbleMeta.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                // legacy "key:text" format
                Matcher m = Pattern.compile("(.+?):(.+)").matcher(StringEscapeUtils.escapeJava(alt));
                if (m.matches()) {
                    text = StringEscapeUtils.unescapeJava(m.group(2));
                }
                else {
                    text = "<error>";
                }
            }
            // Catches a null text, for example from JSON holding "text": null, so update() gets a
            // string after a read.
            if (text == null) {
                text = "";
            }
        }
    }

    @Override
    public BubbleMeta getMeta() {
        return (BubbleMeta)mState.mMeta;
    }

    public String getText() {
        return getMeta().text;
    }

    public int getColor() {
        // Color.parseColor throws IllegalArgumentException if the stored string is not a colour it
        // recognises.
        return Color.parseColor(getMeta().color);
    }

    public float getTextScale() {
        return getMeta().scale;
    }

    public String getTypeface() {
        return getMeta().font;
    }

    public boolean isOneLiner() {
        return getMeta().oneLiner;
    }

    public void setText(String text) {
        getMeta().text = text;
        update();
    }

    public void setColor(int color) {
        // Stores the ARGB int as eight lowercase hex digits, for example opaque red 0xFFFF0000
        // becomes "#ffff0000".
        getMeta().color = String.format("#%08x", color);
        update();
    }

    public void setTextScale (float scale) {
        getMeta().scale = scale;
        update();
    }

    public void setTypeface(String name) {
        getMeta().font = name;
        update();
    }

    public void setOneLiner(boolean oneLiner) {
        getMeta().oneLiner = oneLiner;
        update();
    }

    public void update() {

        String text = getText();

        // Longer text gets smaller type: integer division gives 30 for under 4 characters and 25
        // for 20 characters, and from 36 characters on the value would fall below 22 and is
        // clamped to 22.
        mTextSize = 30 - text.length() / 4;
        if (mTextSize < 22) {
            mTextSize = 22;
        }

        TextPaint paint = new TextPaint();
        paint.setTypeface(Fonts.getByName(getTypeface()));
        paint.setColor(getColor());
        paint.setAntiAlias(true);
        paint.setTextSize(mTextSize * getTextScale());
        // The single-line width of the whole text decides the layout width.
        int width = (int) paint.measureText(text, 0, text.length());

        // Short text is widened to MIN_WIDTH; long text is capped at MAX_WIDTH and wraps, except
        // for a one-liner, which keeps its measured width so it is not wrapped by width.
        if (width < MIN_WIDTH) {
            width = MIN_WIDTH;
        }
        else if (!isOneLiner()) {
            if (width > MAX_WIDTH) {
                width = MAX_WIDTH;
            }
        }

        // A spacing multiplier of 0.8 packs lines tighter than the font's normal line height, with
        // no extra spacing and no font padding.
        mTextLayout =
                new StaticLayout(text, paint,
                        width,
                        Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.0f, false);

        // Example: a layout 100 pixels high and 150 wide gives mHeight 160 and mWidth 180.
        mHeight = mTextLayout.getHeight() + BUBBLE_ADD_HEIGHT;
        mWidth = mTextLayout.getWidth() + 2 * TEXT_OFFSET;
    }

    @Override
    public void calculateBoundingBox() {
        Matrix matrix = new Matrix();
        List<UPoint> points = new LinkedList<UPoint>();
        // Without edges there is nothing to place the bubble against, so the previous mBoundingBox
        // is kept.
        if (getEdges().isEmpty()) {
            return;
        }
        // Only the first edge anchors the bubble; its asset is looked up by the point ids, the
        // unit name without its number and the current assets state.
        UEdge edge = getEdges().get(0);
        UnitAssets.EdgeKey edgeKey = new UnitAssets.EdgeKey();
        edgeKey.start = edge.mStart.getId();
        edgeKey.end = edge.mEnd.getId();
        edgeKey.unitName = SceneHelper.removeNumber(getName());
        UnitAssets.EdgeAsset edgeAsset = getScene().getDrawable(edgeKey, getAssetsState());
        float offX = edgeAsset == null ? 0 : edgeAsset.x_offset * getScale();
        float offY = edgeAsset == null ? 0 : edgeAsset.y_offset * getScale();
        float angle = edge.getAngle();
        // Order matters: scale around the origin, move to the edge start plus the scaled asset
        // offset, then rotate about the edge start by the edge angle in degrees.
        matrix.setScale(getScale(), getScale());
        matrix.postTranslate(edge.mStart.x + offX, edge.mStart.y + offY);
        matrix.postRotate(angle, edge.mStart.x, edge.mStart.y);
        // With an asset the four corners of the mWidth by mHeight rectangle are mapped; for
        // example scale 1, angle 0, start (100,50), zero offsets and a 150 by 90 bubble give
        // corners from (100,50) to (250,140). Without one only the edge end points are used.
        if (edgeAsset != null) {
            float height = mHeight;
            float width = mWidth;
            float[] pnts = new float[]{
                    0, 0,
                    width, 0,
                    width, height,
                    0, height,
            };
            matrix.mapPoints(pnts);
            for (int i = 0; i < pnts.length; i+=2) {
                points.add(new UPoint(pnts[i], pnts[i+1]));
            }
        }
        else {
            points.add(edge.mStart);
            points.add(edge.mEnd);
        }
        // Both branches add points, so these are all set after the loop; the box is the
        // axis-aligned minimum and maximum of the points, stored as top-left and bottom-right.
        UPoint left = null;
        UPoint top = null;
        UPoint right = null;
        UPoint bot = null;
        for (UPoint p : points) {
            if (left == null || p.x < left.x) {
                left = p;
            }
            if (right == null || p.x > right.x) {
                right = p;
            }
            if (top == null || p.y < top.y) {
                top = p;
            }
            if (bot == null || p.y > bot.y) {
                bot = p;
            }
        }
        mBoundingBox = new UPoint[]{
                new UPoint(left.x, top.y),
                new UPoint(right.x, bot.y),
        };
    }

    @Override
    public SpeechBubble instance(Frame frame) {
        return new SpeechBubble(frame);
    }

    @Override
    public void setMetadata(String metadata) {
        // The string is parsed into a fresh meta that replaces the state's, then replayed so the
        // layout is rebuilt.
        super.setMetadata(metadata);
        mState.mMeta = new BubbleMeta(metadata);
        readMetadataFromState();
    }

    @Override
    public void readMetadataFromState() {
        if (mState.mMeta == null) {
            return;
        }

        // Each setter writes its value back into this same meta and calls update(), so the layout
        // is rebuilt five times; the colour round trip normalises it to the eight-digit form.
        BubbleMeta meta = (BubbleMeta)mState.mMeta;
        setText(meta.text);
        setColor(Color.parseColor(meta.color));
        setTextScale(meta.scale);
        setTypeface(meta.font);
        setOneLiner(meta.oneLiner);
    }

    @Override
    public void updateBoundingBox() {
        // Layout comes first so mWidth and mHeight are current before the inherited update runs.
        update();
        super.updateBoundingBox();
    }
}
