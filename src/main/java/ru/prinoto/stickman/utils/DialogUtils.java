/*
 * Shows the app's Material dialogs and runs one-time actions. oneShot records each key in the
 * private "dialog_utils" preferences, so an action that has completed is not run again. The error
 * dialog can prefix its title with a free or full version label based on unlock state. Agreeing in
 * the privacy dialog enables crash reporting and analytics, and cancelling it closes the activity.
 * The packs dialog only logs the user's answer.
 */
package ru.prinoto.stickman.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spanned;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.EnvUtils;
import com.zalivka.commons.utils.analytics2.Analytics2;

import ru.prinoto.stickman.StickmanApp;

public class DialogUtils {

    private static final String DIALOG_UTILS = "dialog_utils";

    /**
     * Returns true only when the runnable ran. The key is stored after running, so if the runnable
     * throws, the key stays absent and the action is tried again next time.
     */
    public static boolean oneShot(Context context, String key, Runnable runnable) {
        SharedPreferences prefs = context.getSharedPreferences(DIALOG_UTILS, Context.MODE_PRIVATE);
        if (prefs.contains(key)) {
            return false;
        }
        runnable.run();
        prefs.edit().putBoolean(key, true).apply();
        return true;
    }

    public static void showGeneralErrorDialog(Activity a,
                                              String content,
                                              @Nullable String title,
                                              Runnable onDismiss,
                                              boolean ver) {
        String titleVer;
        // A null title falls back to the generic error string.
        if (title == null) {
            titleVer = a.getString(R.string.error);
        } else {
            titleVer = title;
        }

        if (ver) {
            boolean paid = DbUtils.isUnlocked(a, "");
            // An unlocked user sees the full-version label placed directly before the title; no
            // separator is added here.
            titleVer = (paid ? a.getString(R.string.prepen_full_version) : a.getString(R.string.prepen_free_version)) + titleVer;
        }

        new MaterialDialog.Builder(a)
                .title(titleVer)
                .content(content)
                .iconRes(android.R.drawable.stat_notify_error)
                .canceledOnTouchOutside(false)
                .backgroundColor(a.getResources().getColor(com.zalivka.commons.R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(a.getResources().getColor(R.color.red))
                .positiveText(android.R.string.ok)
                .onPositive((dialog, which) -> dialog.dismiss()).dismissListener(dialog -> {
                        // Runs on every dismissal, including the OK button; passing null skips the
                        // callback.
                        if (onDismiss != null) {
                            onDismiss.run();
                        }
                    })
                .show();
    }

    public static void showPrivacyDialog(@NonNull Activity activity) {
        Spanned content = Html.fromHtml(activity.getString(R.string.privacy_policy_summary));

        // Outside touches are ignored, and cancelling, for example with back, finishes the calling
        // activity, so the user either agrees or leaves that screen.
        new MaterialDialog.Builder(activity)
                .content(content)
                .iconRes(android.R.drawable.stat_notify_error)
                .backgroundColor(activity.getResources().getColor(com.zalivka.commons.R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(activity.getResources().getColor(com.zalivka.commons.R.color.bright_green))
                .positiveText(R.string.i_agree)
                .onPositive((dialog, which) -> {
                    // Both switches are set on the application instance before the dialog closes.
                    StickmanApp.sInstance.setCrashReporting(true);
                    StickmanApp.sInstance.setAnalytics(true);
                    dialog.dismiss();}
                )
                .neutralColor(activity.getResources().getColor(com.zalivka.commons.R.color.light_grey))
                .neutralText(R.string.privacy_policy)
                .onNeutral((dialog, which) -> {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://goo.gl/evAuLs"));
                    // Opens the full policy with a view intent; this handler does not dismiss the
                    // dialog.
                    EnvUtils.startActivitySafely(activity, i);
                })
                .canceledOnTouchOutside(false)
                .cancelListener(dialog -> activity.finish())
                .show();
    }

    public static void askIfUserWantsPacks(Activity activity) {
        // Logged on every showing, while the handlers below record the answer.
        Analytics2.event("packs_want?");

        // The neutral button carries the "no thanks" label, so refusing logs through onNeutral.
        new MaterialDialog.Builder(activity)
                .customView(R.layout.dialog_ask_packs, true)
                .backgroundColor(activity.getResources().getColor(com.zalivka.commons.R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(activity.getResources().getColor(com.zalivka.commons.R.color.bright_green))
                .positiveText(R.string.i_want)
                .negativeColor(activity.getResources().getColor(R.color.red))
                .neutralText(R.string.no_thanks)
                .onPositive((dialog, which) -> Analytics2.event("packs_want_yes"))
                .onNeutral((dialog, which) -> Analytics2.event("packs_want_no"))
                .show();
    }
}
