/*
 * Exercises local and cloud backups under Robolectric, starting from the two scenes and one custom
 * item that savedWork creates before each test. Each test opens the backup screens through
 * BackupUI's dialog or intents, presses MaterialDialog buttons with click, picks up the next
 * dialog with dialogShown and waits on background work with waitFor. A restore is checked by
 * removing the work with deleteWork and expecting assertWorkBack to find it again. The cloud tests
 * answer the sign-in screen through signIn, and dropDatedArchives clears the dated archives a
 * cloud backup leaves behind.
 */
package ru.prinoto.stickman.backup;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.tasks.Task;
import com.google.drive.CreateBackupActivity;
import com.google.drive.RestoreBackupActivity;
import com.zalivka.animatioo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.Manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Backups as a user makes them: the local BACKUP.zip and the cloud backups in the Drive folder
 * (Drive replacement and sign-in stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * The three files every backup must hold; deleteWork removes them and assertWorkBack expects
     * them restored.
     */
    private File mScene1, mScene2, mItem;

    /** Two saved scenes and one custom item. */
    @Before
    public void savedWork() throws Exception {
        // Each scene is saved under its own name, and doSave returns the saved file's path.
        mScene1 = new File(SceneManager.doSave(SceneManager.getInstance().createOneFrameScene(), "first", null));
        mScene2 = new File(SceneManager.doSave(SceneManager.getInstance().createOneFrameScene(), "second", null));
        mItem = new File(StickmanApp.CUSTOM_ITEMS_DIR, "walker.ati");
        // The item is the stickman from the basic pack's asset archive, written as walker.ati into
        // the custom items folder.
        try (ZipInputStream pack = new ZipInputStream(RuntimeEnvironment.getApplication().getAssets().open("packs/animatioo.basic.atp"))) {
            for (ZipEntry e; (e = pack.getNextEntry()) != null; ) {
                if (e.getName().equals("items/stickman.ati")) {
                    try (FileOutputStream out = new FileOutputStream(mItem)) {
                        pack.transferTo(out);
                    }
                }
            }
        }
        // Reloads the custom pack so the item is registered as "@:walker", the name deleteWork and
        // assertWorkBack check.
        Manifest.getInstance().updateCustomPack();
    }

    /** A cloud backup's dated archive stays in the util folder, which all tests share; the next one would be too frequent. */
    @After
    public void dropDatedArchives() {
        // listFiles returns null when the folder is missing or cannot be read, hence the empty
        // array below.
        File[] dated = new File(StickmanApp.EXTERNAL_UTIL).listFiles((dir, name) -> name.endsWith(".backup"));
        for (File f : dated == null ? new File[0] : dated) {
            f.delete();
        }
    }

    @Test
    public void localBackupRestoresDeletedScenesAndItem() throws Exception {
        // unpaid, the backup dialog offers the one local BACKUP.zip and "learn more"
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BackupUI.launchCreateBackup(host, true);
        // The offer is the latest dialog shown, and its neutral button shows the learn-more text
        // in capitals.
        MaterialDialog offer = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.getString(R.string.ad_backup_learn_more).toUpperCase(),
                offer.getActionButton(DialogAction.NEUTRAL).getText().toString());
        // The positive button starts CreateBackupActivity with the single-local-backup flag set.
        click(offer, DialogAction.POSITIVE);
        Intent make = shadowOf(host).getNextStartedActivity();
        assertTrue(make.getBooleanExtra(CreateBackupActivity.EXTRA_SINGLE_LOCAL_BACKUP, false));

        Activity create = Robolectric.buildActivity(CreateBackupActivity.class, make).setup().get();
        // Waits for a dialog other than the offer, the one CreateBackupActivity shows once its
        // archive is written.
        MaterialDialog done = dialogShown(offer);
        assertEquals(create.getString(R.string.backup_dialog_title_local), done.getTitleView().getText().toString());
        try (ZipFile zip = new ZipFile(new File(StickmanApp.EXTERNAL_UTIL, "BACKUP.zip"))) {
            // Three entries: one for each scene and one for the item.
            assertEquals(3, zip.size());
        }
        click(done, DialogAction.POSITIVE);
        // Confirming the result dialog closes the backup screen.
        assertTrue(create.isFinishing());

        deleteWork();
        // restoreBackup(true, true) gives the local restore intent; its success dialog must differ
        // from the previous one.
        Activity restore = Robolectric.buildActivity(RestoreBackupActivity.class, BackupUI.restoreBackup(true, true)).setup().get();
        assertEquals(restore.getString(R.string.success), dialogShown(done).getTitleView().getText().toString());
        assertWorkBack();
    }

    @Test
    public void cloudBackupIsUploadedListedRestoredAndDeleted() throws Exception {
        // no backup folder on Drive yet: the first sign-in shows the empty list
        RestoreBackupActivity empty = Robolectric.buildActivity(RestoreBackupActivity.class, BackupUI.restoreBackup(false, true)).setup().get();
        // The restore screen asks for sign-in before it lists anything.
        signIn(empty);
        // With no backup folder the empty view shows instead of the list.
        waitFor(() -> empty.findViewById(R.id.retrieve_backups_empty).getVisibility() == View.VISIBLE);

        // the account is remembered: the upload needs no second sign-in
        CreateBackupActivity create = Robolectric.buildActivity(CreateBackupActivity.class, BackupUI.createBackup(false, true)).setup().get();
        // Passing null accepts any MaterialDialog, here the upload result.
        MaterialDialog sent = dialogShown(null);
        assertEquals(create.getString(R.string.backup_dialog_title_uploading_success), sent.getTitleView().getText().toString());
        click(sent, DialogAction.POSITIVE);

        // the "backup is on Drive" notification opens the list with the new backup highlighted
        NotificationManager nm = (NotificationManager) create.getSystemService(Context.NOTIFICATION_SERVICE);
        // The upload posts its notification on the "ready" channel; the content intent's saved
        // intent opens the list below.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("ready", n.getChannelId());
        RestoreBackupActivity list = Robolectric.buildActivity(RestoreBackupActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        ListView rows = list.findViewById(R.id.retrieve_backups_list);
        waitFor(() -> rows.getVisibility() == View.VISIBLE);
        assertEquals(2, rows.getAdapter().getCount()); // the folder row, then the backup
        // The backup row's item is Drive Metadata, and its title ends with ").backup".
        Metadata backup = (Metadata) rows.getAdapter().getItem(1);
        assertTrue(backup.getTitle().endsWith(").backup"));
        TextView row = (TextView) rows.getAdapter().getView(1, null, rows);
        // The row shows the title without its extension.
        assertEquals(backup.getTitle().replace(".backup", ""), row.getText().toString());
        // The green background marks the backup the notification pointed to.
        assertEquals(Color.GREEN, ((ColorDrawable) row.getBackground()).getColor());

        deleteWork();
        // Tapping the backup asks for confirmation before restoring.
        rows.performItemClick(null, 1, 1);
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        click(confirm, DialogAction.POSITIVE);
        assertEquals(list.getString(R.string.success), dialogShown(confirm).getTitleView().getText().toString());
        assertWorkBack();

        // a long press deletes it from Drive
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 1);
        // Confirming the long-press dialog deletes the backup, so a fresh list holds only the
        // folder row.
        click((MaterialDialog) ShadowDialog.getLatestDialog(), DialogAction.POSITIVE);
        RestoreBackupActivity after = Robolectric.buildActivity(RestoreBackupActivity.class, BackupUI.restoreBackup(false, true)).setup().get();
        ListView left = after.findViewById(R.id.retrieve_backups_list);
        waitFor(() -> left.getVisibility() == View.VISIBLE);
        assertEquals(1, left.getAdapter().getCount());
    }

    @Test
    public void backupGoneFromDriveIsReportedOnRestore() throws Exception {
        // A single backup is uploaded: sign in, then confirm the result dialog.
        CreateBackupActivity create = Robolectric.buildActivity(CreateBackupActivity.class, BackupUI.createBackup(false, true)).setup().get();
        signIn(create);
        click(dialogShown(null), DialogAction.POSITIVE);
        RestoreBackupActivity list = Robolectric.buildActivity(RestoreBackupActivity.class, BackupUI.restoreBackup(false, true)).setup().get();
        ListView rows = list.findViewById(R.id.retrieve_backups_list);
        waitFor(() -> rows.getVisibility() == View.VISIBLE);

        // another device deletes the backup while this list still shows it
        Metadata backup = (Metadata) rows.getAdapter().getItem(1);
        // Deletes the file through the Drive client under the last signed-in account, bypassing
        // the list.
        Task<Void> gone = Drive.getDriveResourceClient(list, GoogleSignIn.getLastSignedInAccount(list))
                .delete(backup.getDriveId().asDriveFile());
        waitFor(gone::isSuccessful);
        // The stale row can still be tapped; the restore then fails, and the dialog's content
        // shows error_unknown.
        rows.performItemClick(null, 1, 1);
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        click(confirm, DialogAction.POSITIVE);
        assertEquals(list.getString(R.string.error_unknown), dialogShown(confirm).getContentView().getText().toString());
    }

    /** The sign-in screen the activity asks for answers; its answer goes back to the activity. */
    private static void signIn(Activity activity) {
        // The activity starts sign-in for a result, possibly later, so the test waits for it; peek
        // leaves the request in place for the get below.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, asked).setup().get();
        // Setting up the sign-in screen is expected to finish it with RESULT_OK and a result
        // intent.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result is delivered to the asking activity as its activity result.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
    }

    private void deleteWork() {
        // The && chain stops at the first failed delete, which then fails the assertion.
        assertTrue(mScene1.delete() && mScene2.delete() && mItem.delete());
        Manifest.getInstance().updateCustomPack();
        assertNull(Manifest.getInstance().findItemByFullName("@:walker"));
    }

    private void assertWorkBack() {
        assertTrue(mScene1.exists() && mScene2.exists() && mItem.exists());
        assertNotNull(Manifest.getInstance().findItemByFullName("@:walker"));
    }

    private static void click(MaterialDialog dialog, DialogAction action) {
        dialog.getActionButton(action).performClick();
        // Idling lets the button's callbacks and any posted work run before the caller looks at
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next dialog shown after the given one. */
    private static MaterialDialog dialogShown(Dialog after) {
        // instanceof also rules out null. Comparing with after waits for a new dialog, and a null
        // after accepts the first one.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog() != after);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Runs the main looper until the condition holds; the archive and Drive answer from other threads. */
    private static void waitFor(Callable<Boolean> condition) {
        try {
            // Checks the condition before each round, for up to 10 s, sleeping 10 ms between
            // rounds.
            for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
                // The timeout's AssertionError is an Error, not an Exception, so it passes the
                // catch below unchanged.
                assertFalse("timed out", System.currentTimeMillis() > end);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            // Checked exceptions from the condition or the sleep are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
