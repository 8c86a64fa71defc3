package ru.prinoto.stickman.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;

import com.zalivka.animatioo.R;

import licensing.LicenseChecker;
import licensing.LicenseCheckerCallback;

import ru.prinoto.stickman.StickmanApp;

/**
 * The paid build's licence check: asks the Play licence server and tells mUnlockCallback its
 * answer. A refusal keeps the dialog up with the reason and a retry button.
 */
public class LicensingFragment extends DialogFragment {
    private static final String TAG = "LicensingFragment";

    public OnLicenseChecked mUnlockCallback;
    private LicenseChecker mChecker;

    public interface OnLicenseChecked {
        void onSuccess();

        void onFail(String reason);
    }

    public static LicenseChecker createChecker() {
        return new LicenseChecker(StickmanApp.sInstance, StickmanApp.BASE64_PUBLIC_KEY);
    }

    /**
     * True when the licence library still holds an answer that allows this install, so no dialog
     * is needed.
     */
    public boolean quickCheck() {
        return createChecker().allowAccess();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.licence_title)
                .setMessage(R.string.licence_checking)
                .setPositiveButton(R.string.licence_retry, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set here, not in the builder, so that retry does not close the dialog.
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> check());
        if (mChecker == null) {
            check();
        }
    }

    private void check() {
        ((AlertDialog) getDialog()).setMessage(getString(R.string.licence_checking));
        if (mChecker != null) {
            mChecker.onDestroy();
        }
        mChecker = createChecker();
        mChecker.checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                onAnswer(true, 0);
            }

            @Override
            public void dontAllow(int reason) {
                onAnswer(false, 0);
            }

            @Override
            public void applicationError(int errorCode) {
                onAnswer(false, errorCode);
            }
        });
    }

    /**
     * The library may answer on any thread. An error code of 0 with a refusal means "not licensed".
     */
    private void onAnswer(boolean allowed, int errorCode) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            if (allowed) {
                dismissAllowingStateLoss();
                if (mUnlockCallback != null) {
                    mUnlockCallback.onSuccess();
                }
            } else {
                String reason = errorCode == 0 ? getString(R.string.licence_refused)
                        : getString(R.string.licence_error, errorCode);
                Log.e(TAG, "licence: " + reason);
                ((AlertDialog) getDialog()).setMessage(reason);
                if (mUnlockCallback != null) {
                    mUnlockCallback.onFail(reason);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mChecker != null) {
            mChecker.onDestroy();
        }
    }
}
