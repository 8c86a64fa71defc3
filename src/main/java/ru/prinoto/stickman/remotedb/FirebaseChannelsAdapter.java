/*
 * Reads the channel list once from the Firebase node "channels" and binds each entry into a row
 * showing its name and description. When the read returns, populateChannels replaces the contents
 * of the list it was given and then posts ChannelsLoaded on the default EventBus; rows are bound
 * from mChannels. A tap logs an analytics event and opens the channel's url with ACTION_VIEW.
 */
package ru.prinoto.stickman.remotedb;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.EnvUtils;
import com.zalivka.commons.utils.analytics2.Analytics2;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

import ru.prinoto.stickman.ui.landing.Channel;
import ru.prinoto.stickman.ui.landing.ChannelsAdapter;

/**
 * The channel list kept in Firebase under "channels". populateChannels fills the caller's list
 * and posts ChannelsLoaded; a tap on a channel opens its address.
 */
public class FirebaseChannelsAdapter extends ChannelsAdapter {
    private static final String TAG = "FirebaseChannels";

    private final Activity mActivity;

    /**
     * Carries no data; its arrival only signals that the list has been refilled.
     */
    public static class ChannelsLoaded {
    }

    public FirebaseChannelsAdapter(Activity activity, RecyclerView recyclerView) {
        mActivity = activity;
    }

    @Override
    public void populateChannels(List<Channel> channels) {
        // A single-value listener reads the node once and is then removed, so later changes on the
        // server are not pushed here.
        FirebaseDatabase.getInstance().getReference("channels").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Cleared first so a repeated load replaces rather than appends; entries keep the
                // order of the snapshot's children.
                channels.clear();
                for (DataSnapshot child : snapshot.getChildren()) {
                    channels.add(child.getValue(Channel.class));
                }
                EventBus.getDefault().post(new ChannelsLoaded());
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // On failure the list is left untouched and no ChannelsLoaded is posted.
                Log.e(TAG, "channels: " + error.getMessage());
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // ViewHolder is abstract, hence the empty anonymous subclass.
        return new RecyclerView.ViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.channel_item, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Channel channel = mChannels.get(position);
        ((TextView) holder.itemView.findViewById(R.id.channel_name)).setText(channel.name);
        ((TextView) holder.itemView.findViewById(R.id.channel_description)).setText(channel.description);
        holder.itemView.setOnClickListener(v -> {
            Analytics2.event("watch_channel");
            EnvUtils.startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(channel.url)));
        });
    }

    @Override
    public int getItemCount() {
        return mChannels.size();
    }
}
