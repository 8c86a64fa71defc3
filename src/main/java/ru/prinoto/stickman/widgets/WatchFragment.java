/*
 * A retained fragment showing links to external community and catalog pages, plus a list of
 * channels. The fragment registers with EventBus in onCreate and unregisters in onDestroy. While
 * registered, a load-finished event on the main thread passes the cached channel list to the
 * adapter. Because the instance is retained, mCachedChannels survives view recreation, and
 * onViewCreated either starts a load into it or reuses its contents. When channels are turned off
 * by a constant, an adapter with no items is used instead.
 */
package ru.prinoto.stickman.widgets;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.BuildType;
import com.zalivka.commons.utils.EnvUtils;
import com.zalivka.commons.utils.analytics2.Analytics2;

import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.prinoto.stickman.remotedb.FirebaseChannelsAdapter;
import ru.prinoto.stickman.ui.landing.Channel;
import ru.prinoto.stickman.ui.landing.ChannelsAdapter;
import ru.prinoto.stickman.utils.Constants;

public class WatchFragment extends Fragment {

  /**
   * Public URLs opened by the community and catalog buttons.
   */
  public static final String VK_GROUP = "https://social.example/official-group";
  public static final String VK_DINO_GROUP = "https://social.example/dino-group";
  public static final String CATALOG = "https://catalog.example/";

  private ChannelsAdapter mChannelsAdapter;

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(FirebaseChannelsAdapter.ChannelsLoaded event) {
    // The adapter receives the fragment's own cache list, the same one populateChannels was given
    // to fill in onViewCreated.
    mChannelsAdapter.onChannelsLoaded(mCachedChannels);
  }

  private List<Channel> mCachedChannels = new LinkedList<>();

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retaining the instance keeps mCachedChannels and the EventBus registration across
    // configuration changes, so channels are not loaded again.
    setRetainInstance(true);
    EventBus.getDefault().register(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The view is inflated without a parent, so the layout's root parameters are not resolved
    // against the container.
    return inflater.inflate(R.layout.watch_fragment, null);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    Button yt = (Button) view.findViewById(R.id.do_watch_youtube);
    // Each link button logs an analytics event and opens its URL through startActivitySafely. The
    // video button is wired but then hidden.
    yt.setOnClickListener((v) -> {
      Analytics2.event("watch_yt_channel");
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://video.example/playlist"));
      EnvUtils.startActivitySafely(getActivity(), i);
    });
    yt.setText(Html.fromHtml(getString(R.string.watch_on_yt)));
    yt.setVisibility(View.GONE);

    Button vk = (Button) view.findViewById(R.id.do_watch_vk);

    vk.setOnClickListener((v) -> {
      Analytics2.event("watch_vk_group");
      Intent vkintent = new Intent(Intent.ACTION_VIEW);
      vkintent.setData(Uri.parse(VK_GROUP));
      EnvUtils.startActivitySafely(getActivity(), vkintent);
    });
    vk.setText(Html.fromHtml(getString(R.string.vk_community)));

    Button more = (Button) view.findViewById(R.id.do_watch_more);

    more.setOnClickListener((v) -> {
      Analytics2.event("watch_catalog");
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(CATALOG));
      EnvUtils.startActivitySafely(getActivity(), intent);
    });


    // The RecyclerView is created in code and added to fill the channels container.
    RecyclerView recyclerView = new RecyclerView(getActivity());
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    FrameLayout items = (FrameLayout) view.findViewById(R.id.channels_cont_items);
    items.addView(recyclerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    if (Constants.USE_FIREBASE_CHANNELS) {
      mChannelsAdapter = new FirebaseChannelsAdapter(getActivity(), recyclerView);

      // reload only when there are no data
      if (mCachedChannels.isEmpty()) {
        // A load starts only when the cache is empty. Otherwise the cached channels are shown at
        // once, for example after the view is recreated on rotation.
        mChannelsAdapter.populateChannels(mCachedChannels);
      }
      else {
        mChannelsAdapter.onChannelsLoaded(mCachedChannels);
      }

    }
    else {
      mChannelsAdapter = new EmptyAdapter();
    }
    recyclerView.setAdapter(mChannelsAdapter);

    View w = view.findViewById(R.id.watch_cont);
    // The watch container is hidden for one build type and shown otherwise.
    w.setVisibility(BuildType.isAmazon() ? View.GONE : View.VISIBLE);

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  /**
   * A placeholder adapter used when channels are turned off. With zero items, RecyclerView asks
   * for no view holders, so the null returned from onCreateViewHolder is never used.
   */
  public static class EmptyAdapter extends ChannelsAdapter {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
      return 0;
    }
  }


}
