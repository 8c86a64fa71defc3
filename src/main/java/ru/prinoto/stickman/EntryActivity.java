/*
 * Entry point for opening files and pack notifications. A pack-presentation action hosts
 * DownloadPackFragment. Intent data is imported: processFile copies the content into
 * INTERNAL_UTIL, getType classifies the archive by marker entries, and a handler copies it into
 * the item, saved-scene, pack or background folder with a toast and an analytics event. Any other
 * intent finishes at once. Names taken from archive contents pass isPlainFileName so files land
 * directly in their target folder. processPack is public because DownloadPackFragment also
 * installs packs through it.
 */
package ru.prinoto.stickman;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.DevTools;
import com.zalivka.commons.utils.FileUtils;
import com.zalivka.commons.utils.IOUtils;
import com.zalivka.commons.utils.UIUtils;
import com.zalivka.commons.utils.ZipUtils;
import com.zalivka.commons.utils.analytics2.Analytics2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Set;

import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.SceneMetadata;

public class EntryActivity extends BaseActivity {

    private static final String TAG = "EntryActivity";

    public static final String ACTION_PACK_PRESENTATION = "entry.pack_presentation";

    /**
     * Result of getType; ERROR means no marker entry matched.
     */
    public enum TYPE { ERROR, ITEM, SAVED, PACK, BG };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_frame);
        // The action is checked first, so a presentation intent that also carries data shows the
        // fragment and imports nothing.
        if (ACTION_PACK_PRESENTATION.equals(getIntent().getAction())) {
            Analytics2.event("notif_open");
            showPackPresentation();
        } else if (getIntent().getData() != null) {
            try {
                processFile(this, getIntent().getData());
            } catch (Exception e) {
                e.printStackTrace();
                DevTools.sendStacktrace(this, e);
                UIUtils.niceToast(this, R.string.error, Toast.LENGTH_LONG);
            }
            // The activity finishes after an import whether it succeeded or failed.
            finish();
        } else {
            finish();
        }
    }

    /**
     * commitAllowingStateLoss lets the add go through even after state was saved, at the cost that
     * it may not survive restoration.
     */
    private void showPackPresentation() {
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.empty_frame, new DownloadPackFragment())
                .commitAllowingStateLoss();
    }

    private static void processFile(Activity a, @NonNull Uri data) throws Exception {
        InputStream is = a.getContentResolver().openInputStream(data);

        // getLastPathSegment can be null, giving "~temp"; otherwise getName drops directory parts,
        // so a segment "a/b/x.ati" becomes "x.ati" inside INTERNAL_UTIL.
        String fileName = data.getLastPathSegment();
        File temp = new File(StickmanApp.INTERNAL_UTIL, fileName == null ? "~temp" : new File(fileName).getName());
        // Deleting first ensures no content from an earlier import with the same name remains.
        temp.delete();
        temp.createNewFile();

        // try-with-resources closes both streams even when the copy throws.
        try (InputStream in = is; FileOutputStream out = new FileOutputStream(temp)) {
            IOUtils.copyLarge(in, out);
        }

        switch (getType(temp)) {
            case SAVED:
                processSaved(a, temp);
                UIUtils.niceToast(StickmanApp.sInstance, R.string.scene_copied, Toast.LENGTH_LONG);
                Analytics2.event("entry_saved", false);
                break;
            case ITEM:
                processItem(a, temp);
                UIUtils.niceToast(StickmanApp.sInstance, R.string.item_copied, Toast.LENGTH_LONG);
                Analytics2.event("entry_item", false);
                break;
            // No toast here, because onNewPackInstalled shows its own installed message.
            case PACK:
                processPack(temp);
                Analytics2.event("entry_pack", false);
                break;
            case BG:
                processBg(a, temp);
                UIUtils.niceToast(StickmanApp.sInstance, R.string.bg_copied, Toast.LENGTH_LONG);
                Analytics2.event("entry_bg", false);
                break;
            case ERROR:
                UIUtils.niceToast(a, R.string.file_not_supported, Toast.LENGTH_LONG);
                break;
        }
    }

    /**
     * Turns a background file into a zip in CUSTOM_BG_DIR: "sky.atb" becomes "sky.zip". replace
     * strips every ".atb" in the name, not only the suffix.
     */
    private static void processBg(Activity a, File file) throws IOException {
        String name = file.getName();
        name = name.replace(".atb", "");
        FileUtils.copyFile(file, new File(StickmanApp.CUSTOM_BG_DIR, name + ".zip"), true);

        Toast.makeText(a, "background has been saved", Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads meta.txt from the archive. If it is empty, or its JSON has no system name so the field
     * keeps ERROR_STATE, a toast is shown and nothing is installed. Otherwise the archive is
     * unpacked into the folder named by the meta and listeners are notified.
     */
    public static void processPack(File file) throws Exception {

        ExternalPack.PackMeta meta = ExternalPack.PackMeta.extractFromPack(file.getAbsolutePath());
        if (meta == null || ExternalPack.PackMeta.ERROR_STATE.equals(meta.mSysName)) {
            Toast.makeText(StickmanApp.sInstance, "Meta error", Toast.LENGTH_SHORT).show();
            return;
        }


        ExternalPack.unpackExternal(file, meta.mSysName);

        ExternalPack.onNewPackInstalled(meta);

    }

    /**
     * Extracts meta.txt with the password into INTERNAL_UTIL, then unpacks the whole archive with
     * the same password under the meta's system name. Unlike processPack, unreadable meta throws
     * instead of toasting.
     */
    public static void processEncryptedPack(File file, String password) throws Exception {
        File metaFile = ZipUtils.unpackEncrypted(
                file.getAbsolutePath(), "meta.txt", StickmanApp.INTERNAL_UTIL, password);

        ExternalPack.PackMeta
                meta = ExternalPack.PackMeta
                .getFromFile(metaFile.getAbsolutePath());

        if (meta == null) {
            throw new IllegalStateException("Cannot read meta");
        }

        Log.d(TAG, "Got enc meta " + meta.toString());

        ExternalPack.unpackEncryptedExternal(file, meta.mSysName, password);

        ExternalPack.onNewPackInstalled(meta);
    }

    /**
     * Copies the item to the custom items folder as name + ".ati", deletes the temp file, and
     * reloads the Manifest so the new item can be found under "@:" + name. If the lookup fails, an
     * IOException carries the name and the delete result. On success it opens ItemPreview.
     */
    private static void processItem(Activity a, File file) throws IOException {
        String name = getName(file.getAbsolutePath());

        FileUtils.copyFile(file, new File(StickmanApp.getCustomItemsDir(), name + ".ati"), true);
        boolean del = file.delete();

        Manifest.getInstance().doReload();
        Manifest.getInstance().updateCustomPack();

        if (Manifest.getInstance().findItemByFullName("@:" + name) == null) {
            throw new IOException("No item " + name + ". del=" + del);
        }

        Intent i = new Intent(a, ItemPreview.class);
        i.putExtra("item", "@:" + name);
        a.startActivity(i);
        a.finish();
    }

    /**
     * Takes the name from an entry ending in ".name": "cat.name" gives "cat". Without such an
     * entry it takes the file name up to its first dot: "my.cool.ati" gives "my". With several
     * ".name" entries, the set's iterator decides which is used.
     */
    public static String getName(String path) throws IOException {
        Set<String> names = ZipUtils.findWithExtension(path, ".name");
        if (names.size() != 0) {
            String fname = names.iterator().next();
            // The anchored pattern removes only the trailing ".name".
            String name = fname.replaceAll("\\.name$", "");
            // the name becomes the item's file name in the custom items folder, so it must stay there
            if (!isPlainFileName(name + ".ati")) {
                throw new IOException("Bad item name " + fname);
            }
            return name;
        } else {
            return new File(path).getName().split("\\.")[0];
        }
    }

    /**
     * The saved scene is named by the random int unless metadata.txt has a plain mName. With mName
     * "walk" the copy is SAVED_DIR/walk.ats; a random name may be negative, e.g. "-57.ats". The
     * "action_saved" broadcast lets local receivers refresh before FullPreviewOld opens the copy.
     */
    private static void processSaved(Activity a, File srcFile) throws IOException {
        String path = srcFile.getAbsolutePath();

        byte[] buffer = null;

        String name = "" + new Random().nextInt();
        if (ZipUtils.hasFile(path, "metadata.txt")) {
            buffer = ZipUtils.fetchFileAsByteArray(path, "metadata.txt").toByteArray();
            // Decoded with the platform default charset, which is UTF-8 on Android.
            String f = new String(buffer);
            Log.d("Read metadata", f);
            SceneMetadata meta = SceneMetadata.create(f);
            name = meta.mName != null && isPlainFileName(meta.mName + ".ats") ? meta.mName : name;
        }

        File destFile = new File(StickmanApp.SAVED_DIR, name + ".ats");
        FileUtils.copyFile(srcFile, destFile, true);
        srcFile.delete();

        Intent intent = new Intent("action_saved");
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).sendBroadcast(intent);

        Intent i = new Intent(a, FullPreviewOld.class);
        i.putExtra("full_path", destFile.getAbsolutePath());
        a.startActivity(i);
    }

    /**
     * Rejects names containing '/' or the platform separator, and "." and "..", so "../x.ati" is
     * refused.
     */
    private static boolean isPlainFileName(String fileName) {
        return fileName.indexOf('/') < 0
                && fileName.indexOf(File.separatorChar) < 0
                && !".".equals(fileName)
                && !"..".equals(fileName);
    }

    /**
     * Checks run in this order and the first match wins; an archive with both a ".name" entry and
     * manifest.xml is an ITEM, not a PACK.
     */
    private static TYPE getType(File file) throws IOException {

        if (!ZipUtils.findWithExtension(file.getAbsolutePath(), ".name").isEmpty()
            || ZipUtils.hasFile(file.getAbsolutePath(), "assets.xml")) {
            return TYPE.ITEM;
        }

        if (ZipUtils.hasFile(file.getAbsolutePath(), "manifest.xml")) {
            return TYPE.PACK;
        }

        if (ZipUtils.hasFile(file.getAbsolutePath(), "model.xml")) {
            return TYPE.SAVED;
        }

        if (ZipUtils.hasFile(file.getAbsolutePath(), "bg.svg")
                || ZipUtils.hasFile(file.getAbsolutePath(), "bg.jpg")) {
            return TYPE.BG;
        }

        return TYPE.ERROR;
    }
}
