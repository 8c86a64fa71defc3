/*
 * Manages the reward items kept in the assets' rewards folder. embeddedReward picks the first
 * listed reward the manifest does not yet hold, and rewardThumb loads its preview image. doReward
 * installs a reward by copying its .ati asset into the custom items directory, reloading the
 * manifest and posting a RewardedEvent. showHelp shows a dialog with a help image.
 */
package ru.prinoto.stickman.internalads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.Manifest;

public class Rewards {

    /**
     * The list order decides which reward embeddedReward offers first.
     */
    private static String[] mRewards = new String[] {"korolkorginii", "knight", "scientist" };

    /**
     * Returns null once every listed reward is in the manifest under the "@:" prefix.
     */
    @Nullable
    public static String embeddedReward() {
        for (String reward : mRewards) {
            if (Manifest.getInstance().findItemByFullName("@:" + reward) == null) {
                return reward;
            }
        }
        return null;
    }

    /**
     * Returns null on any failure, such as a missing asset; the bounds match the bitmap's pixel
     * size.
     */
    public static BitmapDrawable rewardThumb(String rewardName) {
        Context context = StickmanApp.sInstance;
        try (InputStream is = context.getAssets().open("rewards/" + rewardName + ".png")) {
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            BitmapDrawable drawable =  new BitmapDrawable(context.getResources(), bitmap);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            return drawable;
        } catch (Exception e) {
            return null;
        }
    }


    public static void doReward(String rewardName) {
        try {
            File itemsDir = StickmanApp.getCustomItemsDir();
            File target = new File(itemsDir, rewardName + ".ati");
            // Canonical paths reject names that leave the items directory: "x/y" resolves under
            // itemsDir/x and "../y" resolves above it, so in neither case does the parent equal
            // itemsDir.
            File targetParent = target.getCanonicalFile().getParentFile();
            if (targetParent == null || !targetParent.equals(itemsDir.getCanonicalFile())) {
                throw new IOException("Invalid reward name: " + rewardName);
            }
            IOUtils.copyFromAssets(StickmanApp.sInstance.getAssets(), "rewards/" + rewardName + ".ati",
                    itemsDir.getAbsolutePath() + "/" + rewardName + ".ati");
            // The manifest is reloaded after the copy so that it sees the new file, and the event
            // is posted only after both steps succeed. An IOException skips both and is only
            // printed.
            Manifest.getInstance().postLoad();
            EventBus.getDefault().post(new RewardedEvent());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void showHelp(Activity activity) {

        ImageView imageView = new ImageView(activity);
        imageView.setImageResource(R.drawable.help_reward);

        new MaterialDialog.Builder(activity)
                .customView(imageView, true)
                .title(R.string.reward_unlocked)
                .backgroundColor(activity.getResources().getColor(com.zalivka.commons.R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .show();
    }

    /**
     * Empty marker posted on the default EventBus after a reward has been installed.
     */
    public static class RewardedEvent {}
}
