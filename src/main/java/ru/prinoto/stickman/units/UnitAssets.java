/*
 * Loads per-edge bitmap assets for units and serves them by edge key and state number. loadAssets
 * picks one of four loaders for each unit name: bundled items and scene parts are read from an
 * assets.xml among the app's assets, while custom and external-pack items are read from an
 * assets.xml inside an .ati zip archive. Each parsed edgeAsset element becomes an EdgeAsset,
 * stored in mEdgeAssetsMap under an EdgeKey and then under its state number. getDrawable resolves
 * lookups, first retrying the unflipped key and then falling back to STATE_DEFAULT; getStates and
 * isMultiframed scan the whole map by unit name.
 */
package ru.prinoto.stickman.units;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.zalivka.commons.utils.BitmapUtils;
import com.zalivka.commons.utils.FileUtils;
import com.zalivka.commons.utils.IOUtils;
import com.zalivka.commons.utils.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.StickmanApp;

public class UnitAssets {

    private static final String TAG = "UnitAssets";

    /**
     * One parsed edgeAsset element plus its decoded bitmap; as a non-static inner class it can
     * only be created through a UnitAssets instance.
     */
    public class EdgeAsset implements Comparable<EdgeAsset> {
        public String unit_name;
        public int state = 0; // номер состояния
        public String bm_name;
        /**
         * Set only by initNativeDrawables, as the folder path plus bm_name; assets loaded from
         * archives leave it null.
         */
        private String mFullPath; // вычисляется из рутового пути и bm_name
        /**
         * start and end are the edge endpoints from the XML; they are copied into the EdgeKey that
         * stores this asset.
         */
        private int start;
        private int end;
        public float x_offset;
        public float y_offset;
        public Bitmap bitmap;
        /**
         * Defaults to 0 when the weight attribute is missing; getEdgeWeight reports it.
         */
        public int weight;
        /**
         * Taken from the flipped attribute and used as EdgeKey.flipped, so flipped and unflipped
         * art for one edge sit under different keys.
         */
        public boolean nativeFlipped = false;

        EdgeAsset() {}

        @Override
        public int compareTo(EdgeAsset asset) {
            // Orders by weight ascending; for example weights 3 and 5 give -2, so the weight-3
            // asset sorts first.
            return weight - asset.weight;
        }
    };

    /**
     * Identifies one edge slot; the defaults "" and -1 mark fields that are not in use, for
     * example unitName and endpoints on face keys.
     */
    public static class EdgeKey {
        public String unitName = "";
        public int start = -1;
        public int end = -1;
        public int faceId = -1; // Used only for face assets
        public boolean flipped = false;

        public EdgeKey() {}

        /**
         * Copy constructor
         */
        public EdgeKey(EdgeKey k) {
            this.unitName = k.unitName;
            this.start = k.start;
            this.end = k.end;
            this.flipped = k.flipped;
            this.faceId = k.faceId;
        }

        @Override
        public int hashCode() {
            // Adding start and end keeps the hash independent of edge direction, which equals
            // requires; keys 2→5 and 5→2 both contribute 7.
            return unitName.hashCode() + start + end + faceId * 1337 + (flipped ? 10000 : 0);
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof EdgeKey)) {
                return false;
            } else {
                EdgeKey k = (EdgeKey) o;
                // Edge direction is ignored: (start, end) matches (end, start), while name, face
                // id and flip must match exactly.
                return ((start == k.start && end == k.end) || (end == k.start && start == k.end))
                    && unitName.equals(k.unitName) && faceId == k.faceId && flipped == k.flipped;
            }
        }

        /**
         * Restores the same defaults as new EdgeKey(); a key must not be reset or changed while it
         * is stored in mEdgeAssetsMap, because its hash would change.
         */
        public void reset() {
            unitName = "";
            start = -1;
            end = -1;
            flipped = false;
            faceId = -1;
        }
    }

    /**
     * Maps a state number to the asset drawn for one edge key.
     */
    public static class EdgeStates extends HashMap<Integer, EdgeAsset> {}
    public static final int STATE_DEFAULT = 0;
    /**
     * Entries are created lazily by getEdgeStates, including during lookups, so a lookup that
     * misses leaves an empty EdgeStates under that key.
     */
    private Map<EdgeKey, EdgeStates> mEdgeAssetsMap = new HashMap<EdgeKey, EdgeStates>();
    private Context mCtx;

    protected UnitAssets() {
        // The application singleton's context is used to open bundled assets.
        mCtx = StickmanApp.sInstance;
    }


    /**
     * @param isOwn if true, previously loaded assets are dropped first
     */
    public static void loadAssets(UnitAssets assets, Set<String> unitNames, boolean isOwn) throws Exception {
        // Without isOwn, new assets are merged in and the same key and state overwrite the earlier
        // asset.
        if (isOwn) {
            assets.reset();
        }

        // Checks run in this order, so a name that matches several predicates goes to the first
        // match; any name matching none is treated as a scene's own part.
        for (String unitName : unitNames) {
            if (Scene.isItemCommon(unitName)) {
                assets.loadCommonItemAssets(unitName);
            } else if (Scene.isItemCustom(unitName)) {
                assets.loadCustomItemAssets(unitName);
            } else if (Scene.isItemFromExternalPack(unitName)) {
                assets.loadExternalPackAssets(unitName);
            } else {
                assets.loadOwnItemAssets(unitName);
            }
        }
    }

    private void reset() {
        mEdgeAssetsMap.clear();
    }

    /**
     * Linear scan over all keys; empty entries that lookups have created also count as loaded.
     */
    public boolean isItemAssetsLoaded(String itemName) {
        for (EdgeKey k : mEdgeAssetsMap.keySet()) {
            if (k.unitName.equals(itemName)) {
                return true;
            }
        }

        return false;
    }

    //------------------------------------------------------
    // loading of a scene's own item assets
    //------------------------------------------------------
    public void loadOwnItemAssets(String unitName) throws Exception {
        Log.d(TAG, "Loading a scene's part: " + unitName);

        String ownName = Scene.extractOwnName(unitName);
        // Reads assets.xml from scenes/<scene name>/<own name>/; that same folder is passed on as
        // the base for each bitmap name.
        readNativeAssets("scenes/" + Scene.extractSceneName(unitName) + "/" + ownName + "/", "assets.xml");
    }

    //------------------------------------------------------
    // loading of common items
    //------------------------------------------------------
    public void loadCommonItemAssets(String unitName) throws Exception {
        Log.d(TAG, "Loading an external item: " + unitName);
        readNativeAssets("items/" + unitName + "/", "assets.xml");
    }

    public void loadExternalPackAssets(String unitFullName) throws Exception {
        String sceneName = Scene.extractSceneName(unitFullName);
        String unitName = Scene.extractOwnName(unitFullName);

        // Tries the external pack's items folder first, then <scene>/items/ under the read-only
        // custom items directory; if neither exists it logs an error and returns without loading
        // anything or throwing.
        File f = new File(ExternalPack.getPath(sceneName, ExternalPack.ASSET.ITEMS), unitName + ".ati");
        if (!f.exists()) {
            // p=%scene%/items/%unit_name;
            f = new File(StickmanApp.getCustomROItemsDir(), sceneName + "/items/" + unitName + ".ati");
            if (!f.exists()) {
                Log.e(TAG, "no file for " + unitFullName);
                return;
            }
        }

        loadItemFromArchive(f.getAbsolutePath());
    }

    public void loadCustomItemAssets(String unitFullName) throws Exception {
        // The name passes through SceneHelper.removeNumber and Scene.extractOwnName before ".ati"
        // is appended; the writable custom directory is tried before the read-only one.
        String unitName = SceneHelper.removeNumber(unitFullName);
        unitName = Scene.extractOwnName(unitName);
        unitName = unitName + ".ati";
        String path = StickmanApp.getCustomItemsDir() + "/" + unitName;
        if (!FileUtils.exists(path)) {
            path = StickmanApp.getCustomROItemsDir() + "/" + unitName;
        }

        if (!new File(path).exists()) {
            Log.e("Stickman.ASSETS", "no file for " + unitFullName);
            return;
        }
        loadItemFromArchive(path);
    }

    /**
     * Read information about unit's assets from assets.xml belonging to a zip file
     * and put it into a map
     */
    public void loadItemFromArchive(String zipPath) throws Exception {
        String itemName = null;
        List<EdgeAsset> metas = new LinkedList<EdgeAsset>();

        XmlPullParser xpp = Xml.newPullParser();

        // The whole assets.xml is pulled out of the zip into memory and parsed from a byte stream.
        ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(zipPath, "assets.xml");
        xpp.setInput(new ByteArrayInputStream(bos.toByteArray()), null);

        int eventType = xpp.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                String tagName = xpp.getName();
                if (TextUtils.isEmpty(tagName))
                    break;
                // A unit tag sets the name used for the edgeAsset elements that follow; an
                // edgeAsset outside any unit gets a null unit_name.
                if ("unit".equalsIgnoreCase(tagName)) {
                    itemName = xpp.getAttributeValue("", "name");

                    // EdgeAssets
                    //--------------------------------
                } else if ("edgeAsset".equalsIgnoreCase(tagName)) {
                    metas.add(makePngAsset(xpp, itemName));
                }

                break;
            case XmlPullParser.END_TAG:
                tagName = xpp.getName();
                // Closing an edgeAsset needs no action; closing a unit clears the current name.
                if ("edgeAsset".equalsIgnoreCase(tagName)) {
                } else if ("unit".equalsIgnoreCase(tagName)) {
                    itemName = null;
                }

                break;
            }

            eventType = xpp.next();
        }

        // Bitmaps are decoded only after the whole document has been parsed, so that every asset's
        // key is known first.
        initCustomDrawables(metas, zipPath);
    }

    //------------------------------------------------------
    // loading from the application's assets
    //------------------------------------------------------
    private void readNativeAssets(String path, String name) throws Exception {
        String itemName = null;
        List<EdgeAsset> metas = new LinkedList<EdgeAsset>();
        XmlPullParser xpp = Xml.newPullParser();

        // A missing assets.xml makes open throw an IOException, which propagates out of the
        // loader.
        final InputStream file = mCtx.getAssets().open(path + name);
        xpp.setInput(file, null);
        int eventType = xpp.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                String tagName = xpp.getName();
                if (TextUtils.isEmpty(tagName))
                    break;
                if ("unit".equalsIgnoreCase(tagName)) {
                    itemName = xpp.getAttributeValue("", "name");

                    // EdgeAssets
                    //--------------------------------
                } else if ("edgeAsset".equalsIgnoreCase(tagName)) {
                    EdgeAsset asset = makePngAsset(xpp, itemName);
                    if (asset != null) {
                        metas.add(asset);
                    }
                }

                break;
            case XmlPullParser.END_TAG:
                tagName = xpp.getName();
                if ("edgeAsset".equalsIgnoreCase(tagName)) {
                } else if ("unit".equalsIgnoreCase(tagName)) {
                    itemName = null;
                }

                break;
            }

            eventType = xpp.next();
        }

        file.close();
        // path is the folder, and bm names are resolved relative to it.
        initNativeDrawables(metas, path);
    }

    private EdgeAsset makePngAsset(XmlPullParser xpp, String itemName) {
        EdgeAsset asset = new EdgeAsset();
        asset.unit_name = itemName;
        // start, end, x_offset and y_offset are required: a missing attribute yields null, which
        // makes parseInt throw a NumberFormatException and parseFloat a NullPointerException,
        // aborting the whole load.
        asset.start = Integer.parseInt(xpp.getAttributeValue("", "start"));
        asset.end = Integer.parseInt(xpp.getAttributeValue("", "end"));
        asset.x_offset = Float.parseFloat(xpp.getAttributeValue("", "x_offset"));
        asset.y_offset = Float.parseFloat(xpp.getAttributeValue("", "y_offset"));
        String w = xpp.getAttributeValue("", "weight");
        asset.weight = TextUtils.isEmpty(w) ? 0 : Integer.parseInt(w);
        asset.nativeFlipped = Boolean.parseBoolean(xpp.getAttributeValue("", "flipped"));
        String state = xpp.getAttributeValue("", "state");
        // Missing state means STATE_DEFAULT; for example state="2" is stored under key 2 of its
        // edge's EdgeStates.
        asset.state = TextUtils.isEmpty(state) ? STATE_DEFAULT : Integer.parseInt(state);
        asset.bm_name = xpp.getAttributeValue("", "bm");

        return asset;
    }

    private void initCustomDrawables(List<EdgeAsset> metas, String zipPath) throws IOException {
        // clean ladle
        for (EdgeAsset asset : metas) {
            EdgeKey k = new EdgeKey();
            k.unitName = asset.unit_name;
            k.start = asset.start;
            k.end = asset.end;
            k.flipped = asset.nativeFlipped;
            getEdgeStates(k).clear();
        }

        for (EdgeAsset asset : metas) {
            EdgeKey k = new EdgeKey();
            k.unitName = asset.unit_name;
            k.start = asset.start;
            k.end = asset.end;
            k.flipped = asset.nativeFlipped;
            // A bitmap that is missing or cannot be read becomes the one-pixel placeholder, so
            // archive assets always carry a non-null bitmap.
            asset.bitmap = ZipUtils.getBitmap(zipPath, asset.bm_name);

            if (asset.bitmap == null) {
                asset.bitmap = BitmapUtils.sOnePixel;
            }

            getEdgeStates(k).put(asset.state, asset);
        }
    }

    /**
     * Unlike the archive path, existing states are not cleared first; only names ending in ".png"
     * are decoded, while any other asset is still stored with a null bitmap.
     */
    private void initNativeDrawables(List<EdgeAsset> metas, String path) throws IOException {
        AssetManager mngr = mCtx.getAssets();
        for (EdgeAsset asset : metas) {
            EdgeKey k = new EdgeKey();
            k.unitName = asset.unit_name;
            k.start = asset.start;
            k.end = asset.end;
            k.flipped = asset.nativeFlipped;

            asset.mFullPath = path + asset.bm_name;
            InputStream stream = mngr.open(asset.mFullPath);
            if (asset.bm_name.endsWith(".png")) {
                prepareBitmapFromPNG(asset, stream);
            }
            IOUtils.closeQuietly(stream);

            getEdgeStates(k).put(asset.state, asset);
        }
    }

    private void prepareBitmapFromPNG(EdgeAsset asset, InputStream stream) {
        // decodeStream returns null when the data cannot be decoded.
        asset.bitmap = BitmapFactory.decodeStream(stream);
    }

    public EdgeAsset getDrawable(String unitName, int start, int end, int state, boolean flipped) {
        EdgeKey k = new EdgeKey();
        k.unitName = unitName;
        k.start = start;
        k.end = end;
        k.flipped = flipped;
        return getDrawable(k, state);
    }

    /**
     * Example: a request for flipped=true with only unflipped art loaded first creates an empty
     * entry for the flipped key, then retries the same key with flipped=false.
     */
    public EdgeAsset getDrawable(EdgeKey k, int state) {
        EdgeStates ladle = getEdgeStates(k);
        if (ladle.isEmpty()) {
            EdgeKey nk = new EdgeKey(k);
            nk.flipped = false;
            ladle = getEdgeStates(nk);
        }
        // falls back to the default state; may be null if it is absent too
        return ladle.get(ladle.containsKey(state) ? state : STATE_DEFAULT);
    }

    protected int getEdgeWeight(String unitName, int start, int end, int state, boolean flipped) {
        EdgeKey k = new EdgeKey();
        k.unitName = unitName;
        k.start = start;
        k.end = end;
        k.flipped = flipped;
        EdgeAsset asset = getDrawable(k, state);
        // -1 signals that no asset exists in either the requested or the default state.
        return asset == null ? -1 : asset.weight;
    }

    /**
     * Face assets are keyed only by faceId, with an empty unit name and -1 endpoints, and are
     * stored under STATE_DEFAULT.
     */
    public void addAssetWithFace(Face face) {
        EdgeKey k = new EdgeKey();
        k.faceId = face.mId;
        k.flipped = false;
        EdgeAsset a = new EdgeAsset();
        a.bitmap = face.mBitmap;
        a.x_offset = face.x_offset;
        a.y_offset = face.y_offset;

        getEdgeStates(k).put(STATE_DEFAULT, a);
    }

    /**
     * On a miss, a new EdgeStates is stored before it is returned, so callers can put into the
     * result directly.
     */
    private EdgeStates getEdgeStates(EdgeKey k) {
        if (!mEdgeAssetsMap.containsKey(k)) {
            EdgeStates stateAssets = new EdgeStates();
            mEdgeAssetsMap.put(k, stateAssets);
            return stateAssets;
        } else {
            return mEdgeAssetsMap.get(k);
        }
    }

    /**
     * Returns possible states for a given item
     */
    public TreeSet<Integer> getStates(String unitName) {
        // Collects the union of state numbers across all of the unit's edges, in ascending order
        // because the set is a TreeSet.
        unitName = SceneHelper.removeNumber(unitName);
        TreeSet<Integer> states = new TreeSet<Integer>();
        for (Map.Entry<EdgeKey, EdgeStates> entry : mEdgeAssetsMap.entrySet()) {
            if (!unitName.equals(entry.getKey().unitName))
                continue;
            for (Map.Entry<Integer, EdgeAsset> s : mEdgeAssetsMap.get(entry.getKey()).entrySet()) {
                states.add(s.getKey());
            }
        }
        return states;
    }

    public boolean isMultiframed(String unitName) {
        // True when the unit's edges use more than one distinct state; for example states {0, 2}
        // give true and {0} gives false.
        return getStates(unitName).size() > 1;
    }
}
