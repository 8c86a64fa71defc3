/*
 * Restores a backup either from one fixed local zip or from a Drive folder the user picks from.
 * With the single-local extra set, onCreate restores BACKUP.zip at once and sets no layout.
 * Otherwise the list layout is shown, a button hands off to a file picker, and onStart signs in
 * when the cloud extra is set. Once the Drive client is ready, the DC2_BACKUP folder and its
 * backup-typed children are queried into a ResultsAdapter, and tapping or long-pressing a file row
 * asks to restore or delete it. A Drive restore copies the file to a temp file on a worker thread,
 * then hands it to restoreLocalBackup, which restores on another worker thread and reports through
 * dialogs and analytics.
 */
package com.google.drive;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.IOUtils;
import com.zalivka.commons.utils.analytics2.Analytics2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.backup.Backup;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.utils.DialogUtils;
import ru.prinoto.stickman.utils.filepicker.ExFilePickerActivity;

public class RestoreBackupActivity extends BaseDriveActivity {
    private static final String TAG = "stickman.backup";

    /**
     * Holds the metadata of the DC2_BACKUP folder first, then the files listed in it; folder rows
     * render blank and ignore taps.
     */
    private ResultsAdapter mResultsAdapter;
    /**
     * When true, the activity restores BACKUP.zip from StickmanApp.EXTERNAL_UTIL directly and
     * never shows the list or signs in.
     */
    public static final String EXTRA_SINGLE_LOCAL_BACKUP = "single_local_only";
    /**
     * When true, and the single-local extra is not set, onStart starts the Drive sign-in.
     */
    public static final String EXTRA_USE_CLOUD = "use_cloud";
    private ListView mListView;
    private View mEmptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean localBackup = getIntent().getBooleanExtra(EXTRA_SINGLE_LOCAL_BACKUP, false);
        if (localBackup) {
            File backup = new File(StickmanApp.EXTERNAL_UTIL, "BACKUP.zip");
            if (!backup.exists()) {
                // The message names the file by this short path rather than by the file's absolute
                // path.
                String path = "AnimatingTouch/util/" + backup.getName();
                String errorMsg = String.format(getString(R.string.file_not_found), path);
                Log.e(TAG, errorMsg);
                showGeneralErrorDialog(this, errorMsg, null, true);
            } else {
                // fromCloud false picks the local analytics events; the success dialog finishes
                // the activity when dismissed.
                restoreLocalBackup(this, backup, false);
            }
            // Returning before setContentView means this mode has no list layout, so nothing on
            // this path may touch the list views; onStart skips sign-in for the same extra.
            return;
        }

        setContentView(R.layout.list_of_backups);
        final Activity activity = this;
        Button sdCardButton = (Button) findViewById(R.id.find_backups_on_sd_card);
        // The picker is started from the application context and this activity finishes at once,
        // so this screen is not returned to.
        sdCardButton.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setClass(StickmanApp.sInstance, ExFilePickerActivity.class);
            intent.putExtra("file_type", "zip");
            intent.putExtra("extensions", new String[]{".zip", ".backup"});
            activity.startActivity(intent);
            activity.finish();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The single-local check comes first, so the cloud extra is ignored in that mode, where no
        // layout exists for the Drive list.
        if (!getIntent().getBooleanExtra(EXTRA_SINGLE_LOCAL_BACKUP, false)) {
            if (getIntent().getBooleanExtra(EXTRA_USE_CLOUD, false)) {
                signIn();
            }
        }
    }

    @Override
    protected void onDriveClientReady() {
        // queryFiles only starts the query; its callbacks read mResultsAdapter, mListView and
        // mEmptyView, which are assigned below.
        queryFiles();
        toggleDriveList(true);

        mResultsAdapter = new ResultsAdapter(this);

        mListView = (ListView) findViewById(R.id.retrieve_backups_list);
        mEmptyView = findViewById(R.id.retrieve_backups_empty);
        mListView.setAdapter(mResultsAdapter);
        // A tap on a folder row, such as the DC2_BACKUP entry itself, does nothing; a file tap
        // asks before restoring.
        mListView.setOnItemClickListener((adapterView, view, position, id) -> {
            ListAdapter adapter = (ListAdapter) adapterView.getAdapter();
            Metadata metadata = (Metadata) adapter.getItem(position);
            if (metadata.isFolder()) return;
            DriveFile driveFile = metadata.getDriveId().asDriveFile();
            askForRestoreConfirmation(metadata.getTitle(), driveFile);
        });
        // Returning true consumes the long press even for folders, so it never falls through to a
        // plain click.
        mListView.setOnItemLongClickListener((adapterView, view, position, id) -> {
            ListAdapter adapter = (ListAdapter) adapterView.getAdapter();
            Metadata metadata = (Metadata) adapter.getItem(position);
            if (metadata.isFolder()) return true;
            DriveFile driveFile = metadata.getDriveId().asDriveFile();
            askForDeleteConfirmation(metadata.getTitle(), driveFile);
            return true;
        });

        // A Drive resource id from the launching intent; the adapter paints the row with the
        // matching id green.
        mResultsAdapter.mHightlight = getIntent().getStringExtra("highlight");
    }

    /**
     * Only OK is offered, the dialog ignores touches outside it, and OK calls deleteBackup.
     */
    private void askForDeleteConfirmation(String backupName, DriveFile driveFile) {
        final RestoreBackupActivity activity = this;
        new MaterialDialog.Builder(RestoreBackupActivity.this)
                .title(R.string.delete)
                .content(String.format(getString(R.string.restore_backup_delete), backupName))
                .iconRes(android.R.drawable.stat_sys_warning)
                .canceledOnTouchOutside(false)
                .backgroundColor(getResources().getColor(R.color.red))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(Color.WHITE)
                .positiveText(android.R.string.ok)
                .onPositive((dialog, which) -> activity.deleteBackup(driveFile))
                .show();
    }

    /**
     * Same shape as the delete dialog, but OK starts downloadBackup for the chosen file.
     */
    private void askForRestoreConfirmation(String backupName, DriveFile driveFile) {
        final RestoreBackupActivity activity = this;
        new MaterialDialog.Builder(RestoreBackupActivity.this)
                .content(String.format(getString(R.string.restore_backup_confirm), backupName))
                .canceledOnTouchOutside(false)
                .backgroundColor(getResources().getColor(com.zalivka.commons.R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(getResources().getColor(R.color.bright_blue))
                .positiveText(android.R.string.ok)
                .onPositive((dialog, which) -> activity.downloadBackup(driveFile))
                .show();
    }

    /**
     * Both sign-in outcomes hide the Drive list and record which failure occurred.
     */
    @Override
    protected void onUserCancel() {
        toggleDriveList(false);
        Analytics2.event("backup_create_cloud_fail_CANCEL");
    }

    @Override
    protected void onSignInError() {
        toggleDriveList(false);
        Analytics2.event("backup_create_cloud_fail_SIGNIN");
    }

    /**
     * Shows or hides the Drive list's label and container together; both views exist only in the
     * list layout.
     */
    private void toggleDriveList(boolean show) {
        findViewById(R.id.retrieve_backups_label).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.retrieve_backups_cont).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs two queries in sequence: folders titled DC2_BACKUP, then, if any is found, the children
     * of the first one. For example, one such folder holding three backups leaves four items in
     * the adapter, the folder first.
     */
    private void queryFiles() {
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.MIME_TYPE, DriveFolder.MIME_TYPE))
                .addFilter(Filters.eq(SearchableField.TITLE, "DC2_BACKUP"))
                .build();

        final Activity activity = this;
        getDriveResourceClient()
                .query(query)
                .continueWithTask(task -> {
                    // getResult throws if the folder query failed, carrying that failure to the
                    // listener below. The folder buffer is appended too, which is why item 0 can
                    // serve as the folder.
                    mResultsAdapter.append(task.getResult());
                    if (mResultsAdapter.getCount() > 0) {
                        Log.e(TAG, "Backup folder exists");
                        return listFilesInFolder(mResultsAdapter.getItem(0).getDriveId().asDriveFolder());
                    } else {
                        Log.e(TAG, "Backup folder not found");
                        // A null result means no folder, which the success listener turns into the
                        // empty view; a folder with no backups still yields a non-null, empty
                        // buffer and shows the list.
                        return Tasks.forResult(null);
                    }
                })
                .addOnSuccessListener(this,
                        buffer -> {
                            if (buffer != null) {
                                mResultsAdapter.append(buffer);
                                for (Metadata m : buffer) {
                                    // Logs each listed file's resource id, the same value compared
                                    // against the highlight.
                                    Log.e("??", m.getDriveId().getResourceId() + " !");
                                }
                                mEmptyView.setVisibility(View.GONE);
                                mListView.setVisibility(View.VISIBLE);
                            } else {
                                mEmptyView.setVisibility(View.VISIBLE);
                                mListView.setVisibility(View.GONE);
                            }
                        })
                .addOnFailureListener(this, e -> {
                    Toast.makeText(activity, R.string.error, Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Error retrieving files", e);
                    // A failure of either query closes the activity after the toast.
                    activity.finish();
                });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The adapter is null if the Drive client never became ready; otherwise its buffers are
        // dropped on stop, so the list stays empty until queried again.
        if (mResultsAdapter != null) {
            mResultsAdapter.clear();
        }
    }


    /**
     * Both filters must match, so a child is listed only if it has the custom backup MIME type and
     * is not titled DC2_BACKUP.
     */
    private Task<MetadataBuffer> listFilesInFolder(DriveFolder folder) {
        Query filesQuery = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.MIME_TYPE, "application/vnd.zalivka.backup"))
                .addFilter(Filters.not(Filters.eq(SearchableField.TITLE, "DC2_BACKUP")))
                .build();
        return getDriveResourceClient().queryChildren(folder, filesQuery);
    }

    /**
     * Once the delete is done, recreating the activity runs the queries again and rebuilds the
     * list. A failed delete leaves the list as it is and says so.
     */
    private void deleteBackup(DriveFile driveFile) {
        Log.e(TAG, "deleting backup");
        getDriveResourceClient().delete(driveFile)
                .addOnSuccessListener(this, v -> recreate())
                .addOnFailureListener(this, e -> {
                    Log.e(TAG, "Error deleting backup", e);
                    showMessage(getString(R.string.error));
                });
    }

    /**
     * Wraps DialogUtils with a callback that finishes the given activity; title may be null.
     */
    private static void showGeneralErrorDialog(Activity c,
                                               String msg,
                                               @Nullable String title,
                                               boolean exitOnCancel) {
        DialogUtils.showGeneralErrorDialog(c, msg, title, () ->
                c.finish(), exitOnCancel);
    }

    private static void showSuccessDialog(Activity c, String fn) {
        // The name temp_backup is blanked before formatting, so it never appears in the message.
        if ("temp_backup".equals(fn)) {
            fn = "";
        }
        String msg = String.format(c.getString(R.string.backup_dialog_msg_restored), fn);
        // Whether it is closed by OK or otherwise, dismissing the dialog finishes the activity.
        new MaterialDialog.Builder(c)
                .title(R.string.success)
                .content(msg)
                .canceledOnTouchOutside(false)
                .backgroundColor(c.getResources().getColor(com.zalivka.commons.R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(c.getResources().getColor(R.color.bright_blue))
                .positiveText(android.R.string.ok)
                .onPositive((dialog, which) -> dialog.dismiss())
                .dismissListener(di -> c.finish())
                .show();
    }

    /**
     * Opens the file read-only, copies it to the temp file on a new worker thread, and then, on
     * the main-thread continuation, restores the copy.
     */
    private void downloadBackup(DriveFile driveFile) {
        Log.e(TAG, "selected backup. dl..");

        // Hiding the list keeps more rows from being tapped during the download.
        toggleDriveList(false);
        ExecutorService executorService = Executors.newSingleThreadExecutor();

        final RestoreBackupActivity activity = this;
        getDriveResourceClient().openFile(driveFile, DriveFile.MODE_READ_ONLY)
                .continueWith(executorService, task -> {
                    DriveContents driveContents = task.getResult();
                    Backup.deleteTempFile();
                    File temp = Backup.ensureTempFile();
                    FileOutputStream out = new FileOutputStream(temp);
                    IOUtils.copy(driveContents.getInputStream(), out);
                    // Releases the read-only contents once their bytes are in the temp file.
                    activity.getDriveResourceClient().discardContents(driveContents);
                    return temp;
                })
                // A failed open or copy ends as a failed restore does: with the error dialog.
                .addOnFailureListener(this, e -> {
                    Log.e(TAG, "Error downloading backup", e);
                    showGeneralErrorDialog(activity, getString(R.string.error_unknown), null, true);
                    Analytics2.event("backup_restore_cloud_fail");
                })
                .continueWithTask(task -> {
                    // The copy has run, so the worker thread may end.
                    executorService.shutdown();
                    // getResult rethrows a failed open or copy, so the returned task fails and no
                    // restore starts; the error dialog above has already been shown.
                    File f = task.getResult();
                    return restoreLocalBackup(activity, f, true);
                });
    }

    /**
     * Runs the restore on a new single-thread executor, shut down once the restore is queued so
     * its thread ends with it. The listeners are registered against the activity, so they are
     * dropped once it stops.
     */
    public static Task<Backup.BackupInfo> restoreLocalBackup(Activity activity,
                                                             File backup,
                                                             boolean fromCloud) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Task<Backup.BackupInfo> restore = Tasks.call(executor, () -> {
            // Any exception here fails the task and reaches the failure listener; on success the
            // returned info goes to the success listener.
            Backup.BackupInfo backupInfo = Backup.restoreFromBackup(backup);
            // The manifest is refreshed only after the restore, and the broadcast is sent after
            // that, so receivers of action_saved see the updated pack.
            Manifest.getInstance().updateCustomPack();
            // notify about changes in the manifest
            Intent intent = new Intent("action_saved");
            LocalBroadcastManager.getInstance(StickmanApp.sInstance).sendBroadcast(intent);

            return backupInfo;
        })
                .addOnFailureListener(activity, e -> {
                    e.printStackTrace();
                    // exitOnCancel is true and the callback finishes the activity, so a failed
                    // restore ends the screen.
                    showGeneralErrorDialog(activity, activity.getString(R.string.error_unknown), null, true);
                    Analytics2.event(fromCloud ? "backup_restore_cloud_fail" : "backup_restore_local_fail");
                })
                .addOnSuccessListener(activity, info -> {
                    // Shows the backup file's own name, for example BACKUP.zip for the single
                    // local restore.
                    showSuccessDialog(activity, backup.getName());

                    if (fromCloud) {
                        Analytics2.userData().addCloudBackupRestored();
                        Analytics2.event("backup_restore_cloud_success", true);
                    } else {
                        Analytics2.userData().addLocalBackupRestored();
                        Analytics2.event("backup_restore_local_success", true);
                    }
                });
        // shutdown lets the already-submitted restore finish and accepts no new work.
        executor.shutdown();
        return restore;
    }
}
