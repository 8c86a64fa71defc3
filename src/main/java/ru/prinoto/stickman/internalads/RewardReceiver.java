/*
 * Receives a broadcast whose "reward" extra names a reward and hands it to Rewards.doReward; a
 * missing or empty name fails the argument check before anything is installed.
 */
package ru.prinoto.stickman.internalads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.inject.internal.Preconditions;

public class RewardReceiver extends BroadcastReceiver {

    private static final String ACTION = "zalivka.reward";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(ACTION, "onReceive: got");
        String rewardName = intent.getStringExtra("reward");
        Preconditions.checkArgument(!TextUtils.isEmpty(rewardName));
        Rewards.doReward(rewardName);
    }


}
