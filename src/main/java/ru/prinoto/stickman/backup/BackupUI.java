/*
 * Launches the backup and restore screens and shows a promotional dialog before a backup is made.
 * launchCreateBackup either opens the create screen at once or first counts what would be backed
 * up and shows the dialog. The dialog alternates between two constraint layouts on a timer and
 * picks its buttons from the purchase state and from whether it is the first offer. createBackup
 * and restoreBackup build the intents, each with the same two boolean extras.
 */
package ru.prinoto.stickman.backup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.text.Html;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;
import com.google.drive.BaseDriveActivity;
import com.google.drive.CreateBackupActivity;
import com.google.drive.RestoreBackupActivity;
import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.analytics2.Analytics2;

import java.util.Timer;
import java.util.TimerTask;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.utils.DbUtils;
import ru.prinoto.stickman.utils.IntentConnections;

public class BackupUI {

    /**
     * With showAd, the files are counted on the calling thread by listing the folders. If there is
     * nothing to back up, only a toast is shown. Without showAd, a cloud backup screen opens
     * straight away.
     */
    public static void launchCreateBackup(Activity activity, boolean showAd) {
        if (showAd) {
            Backup.BackupInfo info = new Backup.BackupInfo();
            Backup.collectBackupInfo(info);
            if (info.isEmpty()) {
                Toast.makeText(activity, R.string.nothing_to_backup, Toast.LENGTH_SHORT).show();
            } else {
                showBackupAd(activity, false, info);
            }
        } else {
            activity.startActivity(createBackup(false, true));
        }
    }

    /**
     * Buttons by case: first offer and unlocked gives only "make", which opens a cloud backup;
     * first offer and locked gives only "learn more", which opens purchase. A later offer and
     * locked gives both, with "make" opening a single local backup. A later offer and unlocked
     * adds no buttons.
     */
    public static void showBackupAd(Activity activity, boolean showFirst, Backup.BackupInfo info) {
        ConstraintLayout view = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.backup_ad1, null);

        TextView title = (TextView) view.findViewById(R.id.ad_backup_title);
        title.setText(Html.fromHtml(activity.getString(showFirst ? R.string.ad_backup_initial_offer : R.string.ad_backup_text)));

        TextView what = (TextView) view.findViewById(R.id.ad_backup_what);
        String text = activity.getString(R.string.ad_backup_list);
        // The format receives scenes first and items second; the background count is not passed.
        what.setText(Html.fromHtml(String.format(text, info.scenes, info.items)));

        ConstraintSet c1 = new ConstraintSet();
        ConstraintSet c2 = new ConstraintSet();

        c2.clone(activity, R.layout.backup_ad2);
        // c1 records the inflated layout as it starts and c2 comes from the second layout
        // resource, so applying c1 returns the view to its initial state.
        c1.clone(view);

        AutoTransition transition = new AutoTransition();
        transition.setInterpolator(new DecelerateInterpolator(10));
        transition.setDuration(200);
        transition.setOrdering(TransitionSet.ORDERING_TOGETHER);
        // toggles between the two layouts every 2 seconds
        Timer t = new Timer();
        // TimerTask runs on the timer's own thread, so the layout change is posted to the UI
        // thread. The first switch comes after 2 s.
        t.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(() -> {
                    TransitionManager.beginDelayedTransition(view, transition);
                    // A visible list text leads to c2 being applied, otherwise c1. This alternates
                    // only as far as the two sets give that view different visibility.
                    if (what.getVisibility() == View.VISIBLE) {
                        c2.applyTo(view);
                    } else {
                        c1.applyTo(view);
                    }
                });
            }
        }, 2000, 2000);
        MaterialDialog.Builder ads = new MaterialDialog.Builder(activity)
                .customView(view, true)
                .canceledOnTouchOutside(false)
                .neutralColor(Color.parseColor("#00c5ff"))
                .positiveColor(Color.parseColor("#99c93c"))
                .backgroundColor(Color.parseColor("#434343"))
                .stackingBehavior(StackingBehavior.ADAPTIVE)
                .dismissListener(di -> t.cancel());

        boolean hasForeverPurchase = DbUtils.isUnlocked();
        if (showFirst) {
            if (hasForeverPurchase) {
                ads.positiveText(activity.getString(R.string.ad_backup_make).toUpperCase())
                        .onPositive((dialog, which) ->
                                activity.startActivity(createBackup(false, true)));
            } else {
                ads.neutralText(activity.getString(R.string.ad_backup_learn_more).toUpperCase())
                        .onNeutral((dialog, which) -> {
                            Analytics2.event("backupAd_learnMore");
                            activity.startActivity(IntentConnections.purchase(activity));
                        });
            }
        } else {
            if (!hasForeverPurchase) {
                ads.positiveText(activity.getString(R.string.ad_backup_make).toUpperCase())
                        .onPositive((dialog, which) ->
                                activity.startActivity(createBackup(true, false)));
                ads.neutralText(activity.getString(R.string.ad_backup_learn_more).toUpperCase())
                        .onNeutral((dialog, which) -> {
                            Analytics2.event("backupFree_learnMore", true);
                            activity.startActivity(IntentConnections.purchase(activity));
                        });
            }
        }
        ads.show();
    }

    /**
     * Uses the application instance as context, so any caller can build it. The extras are read
     * under the keys "single_local_only" and "use_cloud".
     */
    public static Intent createBackup(boolean singleLocal, boolean forceCloud) {
        Intent intent = new Intent();
        intent.setClass(StickmanApp.sInstance, CreateBackupActivity.class);
        intent.putExtra("single_local_only", singleLocal);
        intent.putExtra("use_cloud", forceCloud);
        return intent;
    }

    /**
     * Same extras as createBackup, addressed to the restore screen.
     */
    public static Intent restoreBackup(boolean singleLocal, boolean forceCloud) {
        Intent intent = new Intent();
        intent.setClass(StickmanApp.sInstance, RestoreBackupActivity.class);
        intent.putExtra("single_local_only", singleLocal);
        intent.putExtra("use_cloud", forceCloud);
        return intent;
    }

    public static void revokeAccess(Activity activity) {
        BaseDriveActivity.revokeAccess(activity);
    }
}
