/*
 * Builds a backup archive on a background thread when started, then either shows a local success
 * dialog or signs in to Drive and uploads the archive. Two intent extras choose the path: a
 * single-local request writes a fixed file name and never uploads, while a cloud request calls
 * signIn, and onDriveClientReady starts the upload. The upload finds or creates the backup folder
 * while new file contents are created, copies the archive into those contents, and creates the
 * file in that folder. mLocalBackup is set before signIn, and the later upload and error steps
 * read it. Outcomes end in dialogs that carry a finish call.
 */
package com.google.drive;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.widget.DataBufferAdapter;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.inject.internal.Preconditions;
import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.IOUtils;
import com.zalivka.commons.utils.analytics2.Analytics2;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.prinoto.stickman.backup.Backup;
import ru.prinoto.stickman.backup.Backup.BackupInfo;
import ru.prinoto.stickman.utils.Crash;
import ru.prinoto.stickman.utils.DialogUtils;

/**
 * Creates a local backup and, if asked, uploads it to the cloud
 */
public class CreateBackupActivity
        extends BaseDriveActivity {

    /**
     * Boolean intent extras read in onCreate; both default to false, which gives a local backup
     * with a generated name and no upload.
     */
    public static final String EXTRA_USE_CLOUD = "use_cloud";
    public static final String EXTRA_SINGLE_LOCAL_BACKUP = "single_local_only";

    /**
     * Fixed name used for a single-local backup; other backups get a generated name from
     * makeFilename.
     */
    static final String SINGLE_LOCAL_BACKUP_FNAME = "BACKUP.zip";
    private static final String TAG = "stickman.backup";
    /**
     * Title of the Drive folder that createDirIfNeededTask searches for and creates when none is
     * found.
     */
    public static final String FOLDER_NAME = "DC2_BACKUP";
    /**
     * MIME type set on each uploaded backup file.
     */
    public static final String BACKUP_MIME = "application/vnd.zalivka.backup";
    public static final String DISPLAY_PATH = "AnimatingTouch/util/";

    /**
     * Archived backup file to be uploaded
     */
    private Pair<BackupInfo, File> mLocalBackup;
    /**
     * Holds the query results for the backup folder; it is created in onDriveClientReady, so it
     * stays null when no upload is attempted.
     */
    private DataBufferAdapter<Metadata> mResultsAdapter;
    private ProgressBar mProgress;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_progress);

        mProgress = findViewById(R.id.progress);

        boolean useCloud = getIntent().getBooleanExtra(EXTRA_USE_CLOUD, false);
        boolean singleLocalOnly = getIntent().getBooleanExtra(EXTRA_SINGLE_LOCAL_BACKUP, false);

        // A null name makes createLocalBackupTask generate a name and keep the file. The listeners
        // are bound to this activity, so the Tasks API drops them when the activity stops.
        createLocalBackupTask(singleLocalOnly ? SINGLE_LOCAL_BACKUP_FNAME : null).addOnSuccessListener(this, pair -> {
            mLocalBackup = pair;

            // The single-local flag overrides the cloud flag: with both set, no upload happens.
            if (singleLocalOnly || !useCloud) {
                showLocalSuccessDialog(mLocalBackup.first.name);
            } else {
                signIn();
            }
        }).addOnFailureListener(this, e -> {
            String msg;
            // The two known backup exceptions get fixed messages; any other exception is reported
            // as a crash and shown with the generic error string.
            if (e instanceof Backup.TooFrequentException) {
                msg = "File is still waiting to be uploaded";
            } else if (e instanceof Backup.NothingToBackupException) {
                msg = "Nothing to backup";
            } else {
                e.printStackTrace();
                Crash.report(e);
                msg = getString(R.string.error_unknown);
            }

            showGeneralErrorDialog(msg);
        });
    }

    @Override
    protected void onDriveClientReady() {
        // The adapter must exist before cloudBackup runs, because createDirIfNeededTask appends
        // its query results to it.
        mResultsAdapter = new ResultsAdapter(this);
        cloudBackup();
    }

    /**
     * Drops the folder query's buffers held by the adapter, which exists only once Drive is ready.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mResultsAdapter != null) {
            mResultsAdapter.clear();
        }
    }

    private void cloudBackup() {
        // create DC2_BACKUP dir in GDrive if necessary
        Task<DriveFolder> createBackupDirTask = createDirIfNeededTask();
        // create the file contents
        Task<DriveContents> createContentsTask = getDriveResourceClient().createContents();

        // whenAll succeeds only if both tasks succeed, so getResult on either is safe inside the
        // continuation; if either fails, the continuation is skipped and the failure listener
        // runs.
        Tasks.whenAll(createContentsTask, createBackupDirTask).continueWithTask(task -> {
            if (mLocalBackup == null) {
                Preconditions.checkArgument(mLocalBackup != null);
            }

            Log.e(TAG, "Sending " + mLocalBackup.first.name + " to Drive");
            final DriveFolder backupFolder = createBackupDirTask.getResult();
            final DriveContents contents = createContentsTask.getResult();
            // The whole archive is copied into this stream. try-with-resources closes only the
            // input file; the contents object, stream included, is then passed to createFile.
            OutputStream outputStream = contents.getOutputStream();

            try (FileInputStream in = new FileInputStream(mLocalBackup.second)) {
                IOUtils.copy(in, outputStream);
            }

            // The uploaded file keeps the local archive's name and is tagged with BACKUP_MIME so
            // it can be told apart from other files.
            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setTitle(mLocalBackup.first.name)
                    .setMimeType(BACKUP_MIME)
                    .build();

            return getDriveResourceClient().createFile(backupFolder, changeSet, contents);
        }).addOnSuccessListener(this, driveFile -> {
            Log.e(TAG, "SUCCESS");
            // Success here means the file was created; the change listener reports the later sync,
            // and the dialog is shown right away without waiting for it.
            setupOnUploadListener(driveFile);
            showCloudDialog(mLocalBackup.first.name, true, null);
        }).addOnFailureListener(this, e -> {
            String msg;
            // The two known backup exceptions get short messages; other failures are counted in
            // analytics and shown with a generic message.
            if (e instanceof Backup.NothingToBackupException) {
                msg = "Nothing to backup";
            } else if (e instanceof Backup.TooFrequentException) {
                msg = "Please try once again in a minute";
            } else {
                Analytics2.event("backup_create_cloud_fail");
                e.printStackTrace();
                msg = "Some error happened..";
            }
            Log.e(TAG, msg);
            showGeneralErrorDialog(msg);
        });
    }

    @NonNull
    private Task<DriveFolder> createDirIfNeededTask() {
        Log.d(TAG, "createDirIfNeededTask");
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.MIME_TYPE, DriveFolder.MIME_TYPE))
                .addFilter(Filters.eq(SearchableField.TITLE, FOLDER_NAME))
                .build();
        return getDriveResourceClient()
                .query(query)
                .continueWithTask(task -> {
                    // Results are appended in query order. When several folders share the name,
                    // item 0, the first match, is used.
                    mResultsAdapter.append(task.getResult());

                    for (int i = 0; i < mResultsAdapter.getCount(); i++) {
                        Log.e(TAG, "+" + mResultsAdapter.getItem(i).getTitle());
                    }

                    if (mResultsAdapter.getCount() > 0) {
                        // folder exists already
                        Log.e(TAG, "Backup folder exists already");
                        final DriveFolder folder = mResultsAdapter.getItem(0)
                                .getDriveId().asDriveFolder();
                        // Wraps the found folder in a Task so both branches return the same type;
                        // Tasks.call without an executor runs the callable on the main thread.
                        return Tasks.call(() -> folder);
                    } else {
                        // else we create a one
                        Log.e(TAG, "Backup folder not found. Creating one..");
                        return doCreateDriveFolderTask();
                    }
                });
    }

    @NonNull
    private Task<DriveFolder> doCreateDriveFolderTask() {
        Log.d(TAG, "doCreateDriveFolderTask");
        // root folder
        return getDriveResourceClient()
                .getRootFolder()
                .continueWithTask(task -> {
                    // The backup folder is always created directly under the Drive root.
                    DriveFolder parentFolder = task.getResult();
                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle(FOLDER_NAME)
                            .setMimeType(DriveFolder.MIME_TYPE)
                            .build();

                    return getDriveResourceClient().createFolder(parentFolder, changeSet);
                }).addOnSuccessListener(this, driveFolder -> Log.e(TAG, "create dir task was successful"))
                .addOnFailureListener(this, e -> {
                    // These listeners only log. addOnSuccessListener and addOnFailureListener
                    // return the same task, so a failure still reaches cloudBackup through
                    // whenAll.
                    Log.e(TAG, "create dir task failed");
                    e.printStackTrace();
                });
    }

    /**
     * Task to create local backup to upload to the cloud
     */
    private Task<Pair<BackupInfo, File>> createLocalBackupTask(final String fnameLocal) {
        Log.d(TAG, "createLocalBackupTask");
        // The archive is built off the main thread. Each call creates a new single-thread
        // executor, shut down once its one task is queued, so its thread ends with the task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Task<Pair<BackupInfo, File>> task = Tasks.call(executor, () -> {
            String fname = fnameLocal;
            boolean keepfile = false;
            // A null or empty name means a generated name and keepfile true; a fixed name such as
            // SINGLE_LOCAL_BACKUP_FNAME passes keepfile false to archiveBackup.
            if (TextUtils.isEmpty(fname)) {
                fname = makeFilename();
                keepfile = true;
            }
            Log.d(TAG, "Creating local file: " + fname);
            Pair<BackupInfo, File> backup = Backup.archiveBackup(fname, keepfile);
            Log.d(TAG, fname + " been created. " + backup.first.toString());

            Analytics2.userData().addLocalBackupCreated();
            Analytics2.event("backup_create_local_success", true);

            return backup;
        });
        executor.shutdown();
        return task;
    }

    private void setupOnUploadListener(DriveFile file) {
        // The notification and the cloud-success analytics come from change events on the uploaded
        // file, not from createFile's success.
        getDriveResourceClient().addChangeListener(file, event -> {
            Log.e(TAG, "GDrive sync at " + System.currentTimeMillis() + " - " + file.getDriveId().encodeToString());
            Backup.showBackupNotification(file.getDriveId().getResourceId());
            Analytics2.userData().addCloudBackupCreated();
            Analytics2.event("backup_create_cloud_success", true);
        });
    }

    private String makeFilename() {
        String dateString = DateUtils.formatDateTime(this, new GregorianCalendar().getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        // Spaces become underscores and commas are dropped, so a formatted string like "A B, C"
        // becomes "A_B_C".
        dateString = dateString.replace(" ", "_").replace(",", "");

        // Minutes since the epoch modulo 10000, so the prefix stays within 0 to 9999 and wraps
        // around; for example, 28000123 minutes gives 123.
        long suffix = (System.currentTimeMillis() / 60000) % 10000;

        // With those values the name is "123(A_B_C).backup"; the number is formatted for the
        // default locale.
        return String.format(Locale.getDefault(), "%1$d(%2$s)%3$s", suffix, dateString, ".backup");
    }

    @Override
    protected void onSignInError() {
        // mLocalBackup is set before signIn is called, so its name is available here and in
        // onUserCancel.
        showCloudDialog(mLocalBackup.first.name, false, "Sign in failed");
        Analytics2.event("backup_create_cloud_fail_SIGNIN");
    }

    @Override
    protected void onUserCancel() {
        showCloudDialog(mLocalBackup.first.name, false, "Sign in failed");
        Analytics2.event("backup_create_cloud_fail_CANCEL");
    }

    private void showGeneralErrorDialog(final String msg) {
        // Hides the spinner before the dialog opens; the runnable passed in calls finish.
        mProgress.setVisibility(View.GONE);
        DialogUtils.showGeneralErrorDialog(this, msg, null, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, true);
    }

    private void showCloudDialog(String fname, boolean success, String errMsg) {
        mProgress.setVisibility(View.GONE);
        int title = success ? R.string.backup_dialog_title_uploading_success : R.string.backup_dialog_title_uploading_fail;

        // The local location line is always included; on success the upload notice is appended,
        // and on failure errMsg is appended only when it is non-empty.
        String content = String.format(getString(R.string.backup_dialog_msg_local), fname, "AnimatingTouch/util") + "\n";
        if (success) {
            content += getString(R.string.backup_dialog_msg_uploading);
        } else {
            if (!TextUtils.isEmpty(errMsg)) {
                content += errMsg;
            }
        }

        // The dismiss listener finishes the activity however the dialog closes, whether by the OK
        // button or some other way.
        new MaterialDialog.Builder(this)
                .title(title)
                .content(content)
                .iconRes(success ? R.drawable.drive_icon_big : android.R.drawable.stat_notify_error)
                .canceledOnTouchOutside(false)
                .backgroundColor(getResources().getColor(com.zalivka.commons.R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(getResources().getColor(success ? R.color.bright_blue : R.color.red))
                .positiveText(android.R.string.ok)
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                })
                .dismissListener(dialog -> finish())
                .show();
    }

    private void showLocalSuccessDialog(String fname) {
        mProgress.setVisibility(View.GONE);

        // Same location line as in the cloud dialog, without an upload status; closing this dialog
        // also finishes the activity.
        String content = String.format(getString(R.string.backup_dialog_msg_local), fname, "AnimatingTouch/util");

        new MaterialDialog.Builder(this)
                .title(R.string.backup_dialog_title_local)
                .content(content)
                .canceledOnTouchOutside(false)
                .backgroundColor(getResources().getColor(com.zalivka.commons.R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(getResources().getColor(R.color.bright_blue))
                .positiveText(android.R.string.ok)
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                })
                .dismissListener(dialog -> finish())
                .show();
    }
}
