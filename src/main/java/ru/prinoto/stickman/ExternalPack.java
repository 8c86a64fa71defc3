/*
 * Manages packs stored under PACKS_DIR, one folder per pack system name. getPath builds every
 * asset location, and the listing methods read folder contents into name strings. Installation
 * unpacks an archive, plain or encrypted, into the folder named by its meta after checkPackName.
 * unpackEmbedded reinstalls packs bundled in the app assets when their meta version is newer. The
 * hidden sets load from resources during class initialization, so StickmanApp.sInstance must exist
 * before first use. PackMeta is the JSON in meta.txt, parsed with the app's Gson.
 */
package ru.prinoto.stickman;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.FileUtils;
import com.zalivka.commons.utils.IOUtils;
import com.zalivka.commons.utils.UIUtils;
import com.zalivka.commons.utils.ZipUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ru.prinoto.stickman.editor2.skeleton.UnitDrawingScene;
import ru.prinoto.stickman.units.Manifest;

public class ExternalPack {

    private static final String TAG = "stickman.ExternalPack";
    private static final String PREF_UNHIDDEN = "unhidden";
    public static final boolean ENFORCE_OVERRIDING = false;

    /* Packs with these names will not be shown. */
    public static final Set<String> sHiddenPacks = new HashSet<>();

    /* Items with these names will not be shown. */
    public static final Set<String> sHiddenItems = new HashSet<>();

    static {
        // Runs once when the class loads; a null sInstance at that moment would make class
        // initialization fail.
        sHiddenPacks.addAll(Arrays.asList(
                StickmanApp.sInstance.getResources().getStringArray(R.array.hidden_packs)));
        sHiddenItems.addAll(Arrays.asList(
                StickmanApp.sInstance.getResources().getStringArray(R.array.hidden_items)));
    }

    public enum ASSET { PACK, ITEMS, BGS, THUMB, MANIFEST, META }

    /**
     * A null code and ASSET.PACK both give the pack root. For example, ("a.b", ITEMS) gives
     * PACKS_DIR/a.b/items.
     */
    public static String getPath(String packname, @Nullable ExternalPack.ASSET code) {
        if (code == null) {
            return StickmanApp.PACKS_DIR + "/" + packname;
        }
        String assets = "";
        switch (code) {
            case ITEMS:
                assets = "/items";
                break;
            case BGS:
                assets = "/bgs";
                break;
            case THUMB:
                assets = "/logo.png";
                break;
            case MANIFEST:
                assets = "/manifest.xml";
                break;
            case META:
                assets = "/meta.txt";
                break;
            default:
                break;
        }
        return StickmanApp.PACKS_DIR + "/" + packname + assets;
    }

    /**
     * For lang "ru" this gives PACKS_DIR/<pack>/translate_ru.xml.
     */
    public static String getTranslationPath(String packname, String lang) {
        return StickmanApp.PACKS_DIR + "/" + packname + "/translate_" + lang + ".xml";
    }

    /**
     * Counts only directories whose names contain a dot. A missing PACKS_DIR makes listFiles
     * return null, giving an empty list. Order follows listFiles and is not sorted.
     */
    public static List<String> getPacks() {
        File[] dirs = new File(StickmanApp.PACKS_DIR).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() && file.getName().contains(".");
            }
        });
        List<String> res = new LinkedList<>();
        if (dirs != null) {
            for (File f : dirs) {
                res.add(f.getName());
            }
        }
        return res;
    }

    /**
     * Each background becomes "pack:name", so bgs/sea.zip in pack "x.y" gives "x.y:sea". Only
     * ".zip" files count.
     */
    public static List<String> getPackBgs(String pack) {
        List<String> res = new ArrayList<>();
        File dir = new File(getPath(pack, ASSET.BGS));
        if (dir.exists()) {
            String[] items = dir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".zip");
                }
            });

            if (items != null && items.length > 0) {
                for (String item : items) {
                    res.add(pack + ":" + item.replaceAll("\\.zip$", ""));
                }
            }
        }
        return res;
    }

    /**
     * A missing items folder makes list return null, which yields an empty list.
     */
    public static List<String> getItemsNames(String pack) {
        List<String> res = new LinkedList<>();
        File dir = new File(getPath(pack, ASSET.ITEMS));
        String[] items = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".ati");
            }
        });

        if (items != null && items.length > 0) {
            for (String item : items) {
                res.add(item.replaceAll("\\.ati$", ""));
            }
        }

        return res;
    }

    public static Bitmap getPackThumb(String pack) {
        // decodeFile returns null when logo.png is missing or cannot be decoded.
        return BitmapFactory.decodeFile(getPath(pack, ASSET.THUMB));
    }

    /**
     * A pack counts as present either as an unpacked folder or as an ".atp" file beside where that
     * folder would be.
     */
    public static boolean packExists(String pack) {
        return new File(getPath(pack, ASSET.PACK)).exists()
                || new File(getPath(pack, ASSET.PACK) + ".atp").exists();
    }

    /**
     * The system name in the archive's meta.txt overrides the sysName argument; the argument is
     * used only when the meta is empty. The returned meta may be null.
     */
    public static PackMeta unpackExternal(File temp, String sysName) throws Exception {
        PackMeta meta = PackMeta.extractFromPack(temp.getAbsolutePath());
        if (meta == null) {
            Log.e(TAG, "No meta.. " + sysName);
        } else {
            Log.e(TAG, "Got meta.. " + meta.mSysName);
            sysName = meta.mSysName;
        }

        checkPackName(sysName);
        File dest = new File(getPath(sysName, ASSET.PACK));
        ZipUtils.unpackAll(temp.getAbsolutePath(), dest.getAbsolutePath());

        return meta;
    }

    /**
     * Uses the caller's sysName as is, and reads the meta from the installed folder after
     * unpacking.
     */
    public static PackMeta unpackEncryptedExternal(File temp, String sysName, String password) throws Exception {
        checkPackName(sysName);
        File dest = new File(getPath(sysName, ASSET.PACK));
        ZipUtils.unpackAll(temp.getAbsolutePath(), dest.getAbsolutePath(), password);
        return PackMeta.getFromFile(getPath(sysName, ASSET.META));
    }

    /**
     * Rejects null, empty, ".", ".." and any separator, so the destination is always a direct
     * child of PACKS_DIR.
     */
    private static void checkPackName(String sysName) throws IOException {
        if (sysName == null || sysName.isEmpty()
                || ".".equals(sysName) || "..".equals(sysName)
                || sysName.indexOf('/') >= 0 || sysName.indexOf(File.separatorChar) >= 0) {
            throw new IOException("Invalid pack name " + sysName);
        }
    }

    /**
     * Each asset under "packs" loses its ".atp" suffix and is installed without forcing, so only
     * newer bundled versions replace installed ones.
     */
    public static void unpackAllEmbedded() throws IOException {
        String[] packs = StickmanApp.sInstance.getAssets().list("packs");
        for (String pack : packs) {
            unpackEmbedded(pack.replace(".atp", ""), false);
        }
    }

    /**
     * INTERNAL_UTIL is emptied first because it receives both the extracted meta.txt and the temp
     * archive. A missing meta counts as version 0 on either side. The pack is replaced only when
     * forced or when the asset is newer: installed 3 and bundled 4 updates, while equal versions
     * are skipped. Every exception is caught and only printed.
     */
    public static void unpackEmbedded(String pack, boolean enforce) {
        try {
            FileUtils.cleanDirectory(StickmanApp.INTERNAL_UTIL);
            Log.d(TAG, "unpacking " + pack);

            int installedPackVersion = 0;
            String meta = ExternalPack.getPath(pack, ASSET.META);
            if (new File(meta).exists()) {
                PackMeta packMeta = PackMeta.getFromFile(meta);
                if (packMeta != null) {
                    installedPackVersion = packMeta.version;
                }
            }

            String path = "packs/" + pack + ".atp";
            meta = ZipUtils.unpack(
                    StickmanApp.sInstance.getAssets().open(path),
                            "meta.txt",
                            StickmanApp.INTERNAL_UTIL).getAbsolutePath();

            PackMeta packMeta = PackMeta.getFromFile(meta);
            int assetsPackVersion = packMeta == null ? 0 : packMeta.version;

            if (enforce || assetsPackVersion > installedPackVersion) {
                Log.e(TAG, String.format("Updating pack %1$s versions %2$d -> %3$d",
                        pack, installedPackVersion, assetsPackVersion));
                // The asset is copied to a real file because unpackExternal works on file paths.
                File temp = new File(StickmanApp.INTERNAL_UTIL, "~temp_pack_" + pack + ".atp");
                temp.delete();
                temp.createNewFile();
                IOUtils.copyFromAssets(StickmanApp.sInstance.getAssets(),
                        path,
                        temp.getAbsolutePath());
                // The old folder is removed first, so files dropped from the new version do not
                // linger.
                deletePack(pack);
                unpackExternal(temp, pack);
            } else {
                Log.e(TAG, "Ignoring pack " + pack);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the whole pack folder, since a null code resolves to the pack root.
     */
    public static void deletePack(String pack) throws IOException {
        FileUtils.deleteDirectory(new File(getPath(pack, null)));
    }

    /**
     * Reloads the Manifest, broadcasts "UnpackService.action_unpacking_ready" to local receivers,
     * and toasts the pack's system name and version. toPost must not be null, because its fields
     * are read for the toast.
     */
    public static void onNewPackInstalled(PackMeta toPost) {
        Manifest.getInstance().postLoad();

        LocalBroadcastManager.getInstance(StickmanApp.sInstance)
                .sendBroadcast(new Intent("UnpackService.action_unpacking_ready"));

        UIUtils.niceToast(String.format(Locale.getDefault(),
                StickmanApp.sInstance.getString(R.string.installed_pack_msg), toPost.mSysName, toPost.version));
    }

    /**
     * Like onNewPackInstalled but without a broadcast.
     */
    public static void onPackDeleted(PackMeta toPost) {
        Manifest.getInstance().postLoad();

        UIUtils.niceToast(String.format(Locale.getDefault(),
                StickmanApp.sInstance.getString(R.string.deleted_pack_msg), toPost.mSysName, toPost.version));
    }

    /**
     * Writes a copy of every ".ati" item into an "opt" folder on external storage through
     * UnitDrawingScene.copyItem. The folder is cleaned and recreated first; a cleaning failure,
     * such as a missing folder, is only printed. A failing item is printed and skipped, so the
     * rest are still copied.
     */
    public static void optimizePack(String pack) {
        File dir = new File(getPath(pack, ASSET.ITEMS));
        File[] items = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().endsWith(".ati");
            }
        });

        File opt = new File(Environment.getExternalStorageDirectory(), "opt");
        try {
            FileUtils.cleanDirectory(opt);
        } catch (IOException e) {
            e.printStackTrace();
        }

        opt.mkdirs();

        // listFiles gives null when the pack has no items folder
        if (items == null) {
            return;
        }
        for (File item : items) {
            Log.e(TAG, "Optimizing: " + item.getName());
            File nf = new File(opt, item.getName());
            try {
                UnitDrawingScene.copyItem(item, nf, false, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Keep
    public static class PackMeta {

        /**
         * Gson uses the implicit no-argument constructor, so fields absent from the JSON keep
         * these defaults and version stays -1; processPack relies on this to spot meta without a
         * system name.
         */
        public static final String ERROR_STATE = "<error>";

        String mSysName = ERROR_STATE;
        String mHumanName = ERROR_STATE;
        int version = -1;
        String mAuthor = ERROR_STATE;

        /**
         * Reads meta.txt out of the archive; empty content gives null instead of a parse.
         */
        static PackMeta extractFromPack(String packPath) throws IOException {
            byte[] meta = ZipUtils.fetchFileAsByteArray(packPath, "meta.txt")
                    .toByteArray();
            String json = new String(meta);
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            return StickmanApp.sGson.fromJson(json, PackMeta.class);
        }

        /**
         * Same parse as extractFromPack but from a file already on disk; empty content gives null.
         */
        static PackMeta getFromFile(String filepath) throws IOException {
            String json = IOUtils.getFileAsString(filepath);
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            return StickmanApp.sGson.fromJson(json, PackMeta.class);
        }
    }

}
