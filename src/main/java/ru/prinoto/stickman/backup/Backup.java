/*
 * Packs the user's scene files and custom item files into a zip archive, and unpacks such an
 * archive back into the scene and item folders. collectBackupInfo both gathers the files to
 * archive and counts them into a BackupInfo. archiveBackup uses that set to write the zip, and
 * restoreFromBackup reads the entries back, sorting them by extension. Restore never overwrites an
 * existing file. The remaining methods post a notification that opens the restore screen and
 * manage one fixed temporary file in the same folder as the archives.
 */
package ru.prinoto.stickman.backup;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import com.google.drive.RestoreBackupActivity;
import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.IOUtils;
import com.zalivka.commons.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.StickmanApp;

public class Backup {

    public static final String TAG = "stickman.backup";

    public static final String BACKUP_SAVED_DIR = StickmanApp.APP_DIR + "/BACKUP";
    public static final String TEMP_BACKUP_NAME = "temp_backup";

    /**
     * Per-category counts for one backup or restore; toString serialises it through the app's
     * shared Gson instance.
     */
    public static class BackupInfo {
        public String name;
        public int scenes; // number of scenes
        public int items; // custom items
        public int bgs; // imported backgrounds

        @Override
        public String toString() {
            return StickmanApp.sGson.toJson(this);
        }

        /**
         * True only when all three counts are zero; archiveBackup and BackupUI.launchCreateBackup
         * use it to refuse to make a backup.
         */
        public boolean isEmpty() {
            return scenes == 0 && items == 0 && bgs == 0 ;
        }

        /**
         * Sums the three counts, so 7 scenes, 3 items and 0 backgrounds give 10 and return true,
         * while 9 in total returns false.
         */
        public boolean isMany() {
            return (scenes + items + bgs) >= 10;
        }
    }

    @WorkerThread
    public static Pair<BackupInfo, File> archiveBackup(String name, boolean preventFrequent) throws Exception {
        BackupInfo info = new BackupInfo();
        File f = new File(StickmanApp.EXTERNAL_UTIL, name);
        if (preventFrequent && f.exists()) {
            throw new TooFrequentException();
        }
        // createNewFile returns false when the file already exists, so without this delete a
        // leftover archive would end in the IOException below.
        f.delete();
        boolean created = f.createNewFile();
        if (!created) {
            throw new IOException();
        }

        info.name = name;
        Set<File> backupFiles = collectBackupInfo(info);
        if (info.isEmpty()) {
            // No empty file is left behind to pass for a backup made a moment ago.
            f.delete();
            throw new Backup.NothingToBackupException();
        }
        // On an IO error both streams are closed and the partial archive is removed.
        try (ZipOutputStream ostream = new ZipOutputStream(new FileOutputStream(f))) {
            for (File fileToBackup : backupFiles) {
                // Entries carry only the bare file name, so scenes and items sit side by side in
                // the archive and restore sorts them back by extension. Two files with the same
                // name would give a duplicate entry, which ZipOutputStream rejects with a
                // ZipException; that is an IOException, so it takes the cleanup path below.
                ZipEntry entry = new ZipEntry(fileToBackup.getName());
                ostream.putNextEntry(entry);
                try (FileInputStream fin = new FileInputStream(fileToBackup)) {
                    IOUtils.copyLarge(fin, ostream);
                }
                ostream.closeEntry();
            }
        } catch (IOException e) {
            f.delete();
            throw e;
        }
        return new Pair<>(info, f);
    }

    /**
     * Adds to the counts already in info rather than resetting them, so a fresh BackupInfo is
     * expected. The returned set holds the files, one per path.
     */
    public static Set<File> collectBackupInfo(BackupInfo info) {
        Set<File> backupFiles = new HashSet<>();
        // scene files
        File[] sceneFiles = new File(StickmanApp.SAVED_DIR).listFiles();
        // listFiles returns null when the folder is missing or unreadable; that category then adds
        // nothing.
        if (sceneFiles != null) {
            for (File file : sceneFiles) {
                // Only names ending in ".ats" count, and names starting with "demo_" or "~" are
                // skipped. For example, "walk.ats" is taken, while "demo_walk.ats" and "~walk.ats"
                // are not.
                if (file.getName().endsWith(".ats") && !file.getName().startsWith("demo_") && !file.getName().startsWith("~")) {
                    backupFiles.add(file);
                    info.scenes++;
                }
            }
        }
        // items files
        File[] itemFiles = new File(StickmanApp.CUSTOM_ITEMS_DIR).listFiles();
        if (itemFiles != null) {
            for (File file : itemFiles) {
                // Every entry in the items folder is taken whatever its extension, but restore
                // only brings back entries ending in ".ati".
                backupFiles.add(file);
                info.items++;
            }
        }

        return backupFiles;
    }

    @WorkerThread
    public static BackupInfo restoreFromBackup(@NonNull File backupFile) throws IOException {
        BackupInfo info = new BackupInfo();
        // The archive is closed however the restore ends.
        try (ZipFile backup = new ZipFile(backupFile)) {
            Enumeration<? extends ZipEntry> entries = backup.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().endsWith(".ats")) { // scene
                    File scene = new File(StickmanApp.SAVED_DIR, entry.getName());
                    // An entry name such as "../x.ats" resolves outside the scene folder and is
                    // skipped rather than written there.
                    if (!isInsideDir(new File(StickmanApp.SAVED_DIR), scene)) {
                        continue;
                    }
                    // A scene already on disk is kept as it is; the archived copy does not replace
                    // it.
                    if (!scene.exists()) {
                        ZipUtils.unpack(backupFile.getAbsolutePath(), entry.getName(), StickmanApp.SAVED_DIR);
                        info.scenes++;
                    }
                } else if (entry.getName().endsWith(".ati")) { // item
                    File item = new File(StickmanApp.CUSTOM_ITEMS_DIR, entry.getName());
                    if (!isInsideDir(new File(StickmanApp.CUSTOM_ITEMS_DIR), item)) {
                        continue;
                    }
                    if (!item.exists()) {
                        ZipUtils.unpack(backupFile.getAbsolutePath(), entry.getName(), StickmanApp.CUSTOM_ITEMS_DIR);
                        info.items++;
                    }
                }
            }
        }
        return info;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
     * separator keeps "/app/saved" from accepting "/app/saved2/x.ats".
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    public static void restoreLocalBackup(Activity activity, File f) {
        RestoreBackupActivity.restoreLocalBackup(activity, f, false);
    }

    /**
     * Uses the application instance as context, so it needs no activity. Tapping the notification
     * opens the restore screen with the backup name under "highlight" and the cloud flag set.
     */
    public static void showBackupNotification(String backupName) {
        Context context = StickmanApp.sInstance;
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, RestoreBackupActivity.class);
        intent.putExtra("highlight", backupName);
        intent.putExtra(RestoreBackupActivity.EXTRA_USE_CLOUD, true);

        // A random request code gives each notification its own PendingIntent. With no update flag, a
        // matching earlier intent would otherwise be reused with its old "highlight" extra.
        PendingIntent contentIntent =
                PendingIntent.getActivity(context, new Random().nextInt(), intent, PendingIntent.FLAG_IMMUTABLE);

        Notification backupNotification = new NotificationCompat.Builder(context, "ready")
                .setSmallIcon(R.drawable.icon_gray_small)
                .setContentTitle(context.getString(R.string.appname))
                .setContentText(context.getString(R.string.backup_is_on_drive))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131492864"))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.icon_gray))
                .build();

        // A random id keeps each backup notification separate instead of replacing the previous
        // one.
        mNotificationManager.notify(new Random().nextInt(), backupNotification);
    }

    // creates an empty file if needed
    public static File ensureTempFile() throws IOException {
        File zipFile = new File(StickmanApp.EXTERNAL_UTIL, TEMP_BACKUP_NAME);
        if (!zipFile.exists()) {
            zipFile.createNewFile();
        }

        return zipFile;
    }

    /**
     * Nothing happens if the file is already gone; the result of delete is not checked.
     */
    public static void deleteTempFile() {
        new File(StickmanApp.EXTERNAL_UTIL, TEMP_BACKUP_NAME).delete();
    }

    /**
     * Both exceptions only signal outcomes of archiveBackup: nothing to archive, or an archive of
     * that name already present.
     */
    public static class NothingToBackupException extends Exception {}
    public static class TooFrequentException extends Exception {}

}
