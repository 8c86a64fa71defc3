package ru.prinoto.stickman.ui.landing;

import android.support.v7.widget.RecyclerView;

import java.util.LinkedList;
import java.util.List;

/**
 * Adapter of the Watch tab's channel list. populateChannels fills the given list (by default there
 * is nothing to fetch, so it shows what it holds); onChannelsLoaded shows the list.
 */
public abstract class ChannelsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected List<Channel> mChannels = new LinkedList<>();

    public void populateChannels(List<Channel> channels) {
        onChannelsLoaded(channels);
    }

    public void onChannelsLoaded(List<Channel> channels) {
        mChannels = channels;
        notifyDataSetChanged();
    }
}
