/*
 * Keeps the app-wide catalogue of items that can be placed in scenes, keyed by full name, and
 * answers questions about their original models. The single instance builds the catalogue when
 * first created and rebuilds it on doReload, scanning bundled assets, installed packs and the
 * custom items folder in that order; updateCustomPack redoes only the last step. Parsed models are
 * cached per numberless name until the next reload. The map methods are synchronized so that
 * reloads and lookups from different threads do not interleave.
 */
package ru.prinoto.stickman.units;

import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.zalivka.commons.utils.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.skeleton.CustomUnitIO;

/**
 * The item catalogue, by full name: common items (assets items/&lt;name&gt;), scene-own items
 * (assets scenes/&lt;scene&gt;/&lt;name&gt;), the items of installed packs
 * (PACKS_DIR/&lt;pack&gt;/items/&lt;name&gt;.ati) and the user's custom items
 * (CUSTOM_ITEMS_DIR/&lt;name&gt;.ati). An item's original model is parsed when first asked for.
 */
public class Manifest {

    private static final String TAG = "Manifest";
    private static final String MODEL = "model.xml";
    /**
     * Created lazily by getInstance; creating it scans assets and disk.
     */
    private static Manifest sInstance;

    /** The packs the current scene uses. */
    public final Config mCurrentConfig = new Config();

    /**
     * Insertion order is the catalogue order: common, scene-own, pack, then custom items; an item
     * with a full name already in use replaces the earlier entry but keeps its place.
     */
    private final Map<String, Item> mItems = new LinkedHashMap<>();
    /**
     * Models parsed so far, by numberless full name; a model that failed to load is stored as
     * null, so it is not parsed again until the next reload.
     */
    private final Map<String, Unit> mOriginals = new HashMap<>();

    public static class Item {

        public enum TYPE { COMMON, NATIVE, EXTERNAL, CUSTOM }

        public final TYPE mType;
        /** "" for common items, "@" for custom ones, else the scene or pack name. */
        public final String mPack;
        public final String mName;
        public String mHumanName;
        public float mScale = 1f;
        private final String mPath;

        Item(TYPE type, String pack, String name, String path, String humanName) {
            mType = type;
            mPack = pack;
            mName = name;
            mPath = path;
            mHumanName = humanName == null ? name : humanName;
        }

        /** The asset folder holding model.xml, or the .ati file of a custom or pack item. */
        public String getFullPath() {
            return mPath;
        }

        public String makeFullName() {
            // Common items go by their bare name, e.g. "man"; the others are prefixed by their
            // pack, e.g. "@:hat" for a custom item or "park:bench" for a scene-own one.
            return mType == TYPE.COMMON ? mName : mPack + ":" + mName;
        }
    }

    public static class Config {

        private final Set<String> mPacks = new HashSet<>();

        public synchronized void clear() {
            mPacks.clear();
        }

        public synchronized void setConfig(Set<String> packNames) {
            mPacks.clear();
            mPacks.addAll(packNames);
        }
    }

    public static synchronized Manifest getInstance() {
        if (sInstance == null) {
            sInstance = new Manifest();
        }
        return sInstance;
    }

    private Manifest() {
        doReload();
    }

    /** Reloads after packs were installed, deleted or unpacked. */
    public void postLoad() {
        doReload();
    }

    /** Reloads after a purchase or an unlock. */
    public void postPrepare() {
        doReload();
    }

    /**
     * Both maps are cleared before rebuilding, so stale originals of removed or changed items are
     * dropped. An IOException while listing assets stops only the asset scan, and packs and custom
     * items still load.
     */
    public synchronized void doReload() {
        mItems.clear();
        mOriginals.clear();
        AssetManager am = StickmanApp.sInstance.getAssets();
        try {
            for (String name : am.list("items")) {
                add(new Item(Item.TYPE.COMMON, "", name, "items/" + name, null));
            }
            for (String scene : am.list("scenes")) {
                SuperManifestTranslator translator = new SuperManifestTranslator(scene, false);
                for (String name : am.list("scenes/" + scene)) {
                    String path = "scenes/" + scene + "/" + name;
                    // Only subfolders holding a model.xml are items; anything else under a scene
                    // folder is skipped.
                    if (Arrays.asList(am.list(path)).contains(MODEL)) {
                        add(new Item(Item.TYPE.NATIVE, scene, name, path, translator.translate(name)));
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot list the app's items", e);
        }
        for (String pack : ExternalPack.getPacks()) {
            SuperManifestTranslator translator = new SuperManifestTranslator(pack, true);
            for (String name : ExternalPack.getItemsNames(pack)) {
                add(new Item(Item.TYPE.EXTERNAL, pack, name,
                        ExternalPack.getPath(pack, ExternalPack.ASSET.ITEMS) + "/" + name + StickmanApp.EXT_ITEM,
                        translator.translate(name)));
            }
        }
        updateCustomPack();
    }

    /** Rescans the custom items folder. */
    public synchronized void updateCustomPack() {
        // Only custom entries and their cached models are dropped, so the rest of the catalogue is
        // kept.
        mItems.values().removeIf(item -> item.mType == Item.TYPE.CUSTOM);
        mOriginals.keySet().removeIf(Scene::isItemCustom);
        // File.list returns null when the folder is missing or unreadable, which leaves no custom
        // items.
        String[] files = StickmanApp.getCustomItemsDir().list((dir, name) -> name.endsWith(StickmanApp.EXT_ITEM));
        if (files != null) {
            for (String file : files) {
                // The extension is cut off to get the id, e.g. "hat.ati" gives "hat".
                add(makeCustomItemByName(file.substring(0, file.length() - StickmanApp.EXT_ITEM.length())));
            }
        }
    }

    private void add(Item item) {
        mItems.put(item.makeFullName(), item);
    }

    /** Null when there is no such item; an instance number in the name is ignored. */
    public synchronized Item findItemByFullName(String name) {
        return mItems.get(SceneHelper.removeNumber(name));
    }

    /** The name the user gave the item (as the item slots show it), else its file id. */
    public Item makeCustomItemByName(String id) {
        File file = new File(StickmanApp.getCustomItemsDir(), id + StickmanApp.EXT_ITEM);
        String name = CustomUnitIO.loadMeta(file.getAbsolutePath()).name;
        // An empty or missing meta name becomes null, so Item falls back to the id as the human
        // name.
        return new Item(Item.TYPE.CUSTOM, "@", id, file.getAbsolutePath(), TextUtils.isEmpty(name) ? null : name);
    }

    /** The items to show, in catalogue order; hidden packs and items are left out. */
    public synchronized List<Item> getItems() {
        List<Item> res = new LinkedList<>();
        for (Item item : mItems.values()) {
            // Hidden packs are matched by pack name and hidden items by full name.
            if (!ExternalPack.sHiddenPacks.contains(item.mPack) && !ExternalPack.sHiddenItems.contains(item.makeFullName())) {
                res.add(item);
            }
        }
        return res;
    }

    public synchronized Iterable<Item> getUserDefinedPack() {
        List<Item> res = new LinkedList<>();
        for (Item item : mItems.values()) {
            if (item.mType == Item.TYPE.CUSTOM) {
                res.add(item);
            }
        }
        return res;
    }

    /** The id of the unit's face point (semantic name "head") in its item's model, or -1. */
    public int isUnitFaceable(String unitName) {
        // Goes through original, so the first call for a name parses its model.
        Unit unit = original(unitName);
        UPoint head = unit == null ? null : unit.mState.findPointBySemanticName("head");
        return head == null ? -1 : head.getId();
    }

    public boolean originalPointFixed(String unitName, int pointId) {
        Unit unit = original(unitName);
        UPoint p = unit == null ? null : unit.findPointById(pointId);
        return p != null && p.isFixed();
    }

    public float originalLength(String unitName, int parentPointId, int pointId) {
        Unit unit = original(unitName);
        return unit.findPointById(parentPointId).distance(unit.findPointById(pointId));
    }

    /**
     * The public model queries are not synchronized themselves, so this lock is what guards the
     * cache; a name with no catalogue item is cached as null too.
     */
    private synchronized Unit original(String unitName) {
        String name = SceneHelper.removeNumber(unitName);
        if (!mOriginals.containsKey(name)) {
            Item item = mItems.get(name);
            Unit unit = null;
            if (item != null) {
                try (InputStream model = openModel(item)) {
                    unit = SceneHelper.parseItemModel(model, null);
                } catch (Exception e) {
                    Log.e(TAG, "cannot read the model of " + name, e);
                }
            }
            mOriginals.put(name, unit);
        }
        return mOriginals.get(name);
    }

    private static InputStream openModel(Item item) throws IOException {
        // Custom and pack items are zip archives whose model.xml entry is read into memory; common
        // and scene-own items are asset folders.
        if (item.mType == Item.TYPE.CUSTOM || item.mType == Item.TYPE.EXTERNAL) {
            return new ByteArrayInputStream(ZipUtils.fetchFileAsByteArray(item.getFullPath(), MODEL).toByteArray());
        }
        return StickmanApp.sInstance.getAssets().open(item.getFullPath() + "/" + MODEL);
    }
}
