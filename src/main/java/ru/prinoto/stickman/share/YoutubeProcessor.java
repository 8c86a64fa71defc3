/*
 * Gets a YouTube upload OAuth token for the account name saved in ShareFragment's preferences and
 * reports the outcome on the default EventBus rather than to the caller. launch does the blocking
 * token call on its own thread. onAuthException and onTokenReceived are the two follow-ups: the
 * first, on an auth error, forgets the account and opens the account picker; the second fills the
 * share bundle with the token, title, description and public privacy, then runs the continuation.
 * revokeYTToken drops the stored token and account at once and clears the token with Google on a
 * background thread.
 */
package ru.prinoto.stickman.share;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zalivka.animatioo.R;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.share.events.FailedAuthEvent;
import ru.prinoto.stickman.share.events.SuccessfulAuthEvent;
import ru.prinoto.stickman.utils.Crash;

/**
 * YouTube sign-in for ShareFragment: gets an upload token for the Google account kept in
 * ShareFragment.prefs() and posts SuccessfulAuthEvent or FailedAuthEvent. Without a usable account
 * the AccountManager's picker asks for one (request 995, which retries).
 */
public class YoutubeProcessor {
    private static final String TAG = "YoutubeProcessor";
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/youtube.upload";
    private static final String ACCOUNT_NAME = "account_name";
    private static final String TOKEN = "token";

    private final Context mContext;

    private YoutubeProcessor(Context context) {
        // The application context is kept, so the background thread holds no activity.
        mContext = context.getApplicationContext();
    }

    static boolean checkGPSAvailable(Activity activity) {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
            return true;
        }
        Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
        return false;
    }

    static YoutubeProcessor make(ShareFragment fragment) {
        return new YoutubeProcessor(fragment.getActivity());
    }

    void launch() {
        new Thread(() -> {
            String name = ShareFragment.prefs().getString(ACCOUNT_NAME, null);
            try {
                if (name == null) {
                    // A missing account is raised as a GoogleAuthException so it takes the same
                    // path as a rejected one and ends at the account picker.
                    throw new GoogleAuthException("No account chosen");
                }
                String token = GoogleAuthUtil.getToken(mContext, new Account(name, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE), SCOPE);
                // The token is saved so revokeYTToken can clear it later.
                ShareFragment.prefs().edit().putString(TOKEN, token).apply();
                EventBus.getDefault().post(new SuccessfulAuthEvent(token));
            } catch (Exception e) {
                // Every failure, auth or I/O, is posted with a null token.
                EventBus.getDefault().post(new FailedAuthEvent(e, null));
            }
        }, TAG).start();
    }

    void onAuthException(ShareFragment fragment, Exception e, String token) {
        Log.e(TAG, "auth failed", e);
        if (e instanceof GoogleAuthException) {
            // no account or an unknown one: let the user pick another
            ShareFragment.prefs().edit().remove(ACCOUNT_NAME).apply();
            fragment.startActivityForResult(AccountManager.newChooseAccountIntent(null, null,
                    new String[]{GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE}, null, null, null, null), 995);
        } else {
            Crash.report(e);
            Toast.makeText(fragment.getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    void onTokenReceived(Activity activity, String token, Bundle shareData, Runnable onReady) {
        shareData.putString(ShareService.SHARE_YT_AUTH_TOKEN, token);
        shareData.putString(ShareService.SHARE_TITLE, activity.getString(R.string.my_cartoon));
        shareData.putString(ShareService.SHARE_DESCRIPTION, activity.getString(R.string.appname));
        shareData.putString(ShareService.SHARE_PRIVACY, "public");
        onReady.run();
    }

    /** Forgets the account and clears its token, so the next upload asks again. */
    public static void revokeYTToken(Activity activity) {
        String token = ShareFragment.prefs().getString(TOKEN, null);
        // Preferences are cleared before the network call, so the local state is reset even if
        // clearing the token fails.
        ShareFragment.prefs().edit().remove(TOKEN).remove(ACCOUNT_NAME).apply();
        if (token != null) {
            Context context = activity.getApplicationContext();
            new Thread(() -> {
                try {
                    // clearToken blocks, so it runs off the calling thread; failures are only
                    // logged.
                    GoogleAuthUtil.clearToken(context, token);
                } catch (Exception e) {
                    Log.e(TAG, "revoke failed", e);
                }
            }, TAG).start();
        }
    }
}
