/*
 * Sets up sign-in and Drive clients for backup activities. signIn reuses the last signed-in
 * account when it already holds both the file and app-folder scopes; otherwise it launches the
 * sign-in screen, whose result onActivityResult receives under REQUEST_CODE_SIGN_IN. Both paths
 * end in initializeDriveClient, which builds the two clients and then calls onDriveClientReady, so
 * subclasses must call signIn before using getDriveClient or getDriveResourceClient, which return
 * null until then. Sign-in problems go to onSignInError or onUserCancel. A second request code
 * turns the open-file picker's result into a Task through mOpenItemTaskSource.
 */
package com.google.drive;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.OpenFileActivityOptions;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashSet;
import java.util.Set;

import ru.prinoto.stickman.editor2.BaseActivity;

/**
 * An abstract class that initializes the Google Drive client
 * and provides methods that are common to the other backup
 * classes.
 * @see com.google.android.gms.drive.Drive
 */
public abstract class BaseDriveActivity extends BaseActivity {

    private static final String TAG = "BaseDriveActivity";

    /**
     * Request codes passed to startActivityForResult and startIntentSenderForResult;
     * onActivityResult switches on them, so they must stay distinct.
     */
    protected static final int REQUEST_CODE_SIGN_IN = 0;
    protected static final int REQUEST_CODE_OPEN_ITEM = 1;

    /**
     * Completed when the user picks an item in the open-file activity.
     *
     * @see TaskCompletionSource
     * @see Task
     */
    private TaskCompletionSource<DriveId> mOpenItemTaskSource;

    /**
     * Both clients are null until initializeDriveClient runs, and both are built from the same
     * account.
     */
    private DriveClient mDriveClient;
    private DriveResourceClient mDriveResourceClient;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes other than the two handled here pass through with no action beyond the
        // super call.
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                // A non-OK result, such as the user backing out, counts as a cancellation rather
                // than an error, and the intent data is not read.
                if (resultCode != RESULT_OK) {
                    // Sign in request failed.
                    Log.e(TAG, "Sign-in failed.");
                    onUserCancel();
                    return;
                }

                // The task's isSuccessful is checked right away rather than through a listener; a
                // task that has not succeeded is treated as a sign-in error.
                Task<GoogleSignInAccount> getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
                if (getAccountTask.isSuccessful()) {
                    initializeDriveClient(getAccountTask.getResult());
                } else {
                    Log.e(TAG, "Sign-in failed.");
                    onSignInError();
                }
                break;

            case REQUEST_CODE_OPEN_ITEM:
                if (resultCode == RESULT_OK) {
                    // The picker puts the chosen item's id under this extra key; setting it
                    // resolves the Task that pickItem returned.
                    DriveId driveId = data.getParcelableExtra("response_drive_id");
                    mOpenItemTaskSource.setResult(driveId);
                } else {
                    // Any non-OK picker result fails that Task instead, so callers chained on it
                    // get an exception.
                    mOpenItemTaskSource.setException(new RuntimeException("Unable to open file"));
                }
                break;
        }
    }

    /**
     * Continues the sign-in process, initializing the Drive clients with the current
     * user's account.
     */
    protected void signIn() {
        // These two scopes must match the ones requested below; if they differed, an account
        // granted fewer scopes would never pass containsAll and would be sent through sign-in on
        // every call.
        Set<Scope> requiredScopes = new HashSet<>(2);
        requiredScopes.add(Drive.SCOPE_FILE);
        requiredScopes.add(Drive.SCOPE_APPFOLDER);
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
            initializeDriveClient(signInAccount);
        } else {
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestScopes(Drive.SCOPE_FILE)
                            .requestScopes(Drive.SCOPE_APPFOLDER)
                            .build();
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, signInOptions);

            // On this path onDriveClientReady is not called until onActivityResult handles the
            // returned result.
            startActivityForResult(googleSignInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
        }
    }

    /**
     * Signs out the last account through a client built with the same options as signIn; with no
     * stored account it only logs and returns. It is static so any Context can call it, and the
     * outcome of the sign-out is only logged.
     */
    public static void revokeAccess(Context context) {
        GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount(context);
        if (acc == null) {
            Log.d(TAG, "signinacoount is null");
            return;
        }

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Drive.SCOPE_FILE)
                .requestScopes(Drive.SCOPE_APPFOLDER)
                .build();

        GoogleSignInClient client = GoogleSignIn.getClient(context, gso);
        client.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                Log.d("revoke", task.isSuccessful() + "");
            }
        });
    }

    /**
     * Called after the user has signed in and the Drive client has been initialized.
     */
    protected abstract void onDriveClientReady();
    /**
     * onSignInError is called when an OK sign-in result yields no account; onUserCancel is called
     * when the sign-in screen returns a non-OK result.
     */
    protected abstract void onSignInError();
    protected abstract void onUserCancel();

    /**
     * Shows a toast message.
     */
    protected void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Getter for the {@code DriveClient}.
     */
    protected DriveClient getDriveClient() {
        return mDriveClient;
    }

    /**
     * Getter for the {@code DriveResourceClient}.
     */
    protected DriveResourceClient getDriveResourceClient() {
        return mDriveResourceClient;
    }

    /**
     * Initializes the {@code DriveClient} and {@code DriveResourceClient}.
     * Should only be called when the user is signed in already.
     */
    private void initializeDriveClient(GoogleSignInAccount signInAccount) {
        mDriveClient = Drive.getDriveClient(getApplicationContext(), signInAccount);
        mDriveResourceClient =
                Drive.getDriveResourceClient(getApplicationContext(), signInAccount);
        // Subclasses get control here on both paths: immediately when a stored account has the
        // scopes, or later from onActivityResult.
        onDriveClientReady();
    }

    /**
     * Prompts the user to select an item using OpenFileActivity.
     *
     * @param openOptions Filter that specifies which items to show
     * @return Task that resolves with the selected item's ID.
     */
    private Task<DriveId> pickItem(OpenFileActivityOptions openOptions) {
        // A new source replaces the previous one on each call, so only the latest pick request is
        // completed by onActivityResult.
        mOpenItemTaskSource = new TaskCompletionSource<>();
        getDriveClient()
                .newOpenFileActivityIntentSender(openOptions)
                .continueWith(new Continuation<IntentSender, Void>() {
                    @Override
                    public Void then(@NonNull Task<IntentSender> task) throws Exception {
                        // getResult throws if the sender task failed, which fails only this
                        // continuation and not the Task returned to the caller.
                        startIntentSenderForResult(
                                task.getResult(), REQUEST_CODE_OPEN_ITEM, null, 0, 0, 0);
                        return null;
                    }
                });
        // Returned before the picker opens; it resolves once onActivityResult handles
        // REQUEST_CODE_OPEN_ITEM.
        return mOpenItemTaskSource.getTask();
    }

}
