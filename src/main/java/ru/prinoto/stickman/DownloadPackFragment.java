/*
 * Shows a pack poster, downloads a pack archive to a fixed temp file with the Fetch library, and
 * turns download callbacks into EventBus events that this fragment's own subscribers show on
 * screen. launch enqueues the request and attaches a listener that posts OnProgress and OnError
 * events and a sticky OnReady. The fragment subscribes only between onResume and onPause, so only
 * OnReady survives a pause. Once ready, the button installs the pack, extracts a bundled scene,
 * opens the editor and then finishes the host activity.
 */
package ru.prinoto.stickman;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.DownloadBlock;
import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.ZipUtils;
import com.zalivka.commons.utils.analytics2.Analytics2;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadPackFragment extends Fragment {
    /**
     * Shows progress or error text; it is hidden once OnReady arrives.
     */
    private TextView mProgress;
    private Button mReady;
    /**
     * Fetch instance returned by launch; it is closed in onDestroyView, and each new view starts a
     * fresh download.
     */
    private Fetch mFetch;

    /**
     * Package-visible and static so the static listener built in launch can log under the same
     * tag.
     */
    static String TAG = "DownloadPackFragment.fetch";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout parameters from XML are not applied; the
        // fragment manager attaches the view to the container itself.
        return inflater.inflate(R.layout.pack_presentation, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mProgress = view.findViewById(R.id.pack_pres_dl);
        mReady = view.findViewById(R.id.pack_pres_ready);
        ImageView poster = view.findViewById(R.id.pack_pres_poster);
        Glide.with(requireActivity()).load(baseUrl() + "logo.png?alt=media&token=YOUR_DOWNLOAD_TOKEN")
                .into(poster);

        // The ready button stays hidden until an OnReady event supplies the downloaded file.
        mReady.setVisibility(View.GONE);

        // The same path is used on every run, so each download targets the file the previous one
        // wrote.
        File tempFile = new File(StickmanApp.INTERNAL_OBB_UTIL, "temp.atp");

        // a result kept from an earlier download gives way to this one
        EventBus.getDefault().removeStickyEvent(OnReady.class);
        mFetch = DownloadPackFragment.launch(requireActivity(), baseUrl() + "example.emo.atp?alt=media&token=YOUR_DOWNLOAD_TOKEN", tempFile);
    }

    /**
     * The "pack_base_url" preference, when set, overrides the string resource default.
     * requireActivity makes this usable only while the fragment is attached.
     */
    private String baseUrl() {
        return PreferenceManager.getDefaultSharedPreferences(requireActivity())
                .getString("pack_base_url", getString(R.string.pack_base_url));
    }

    /**
     * The click installs the downloaded pack through processPack, unpacks "korgi_emotions.ats"
     * from that archive into SAVED_DIR and opens MainActivity2. Any exception on the way only
     * shows an error toast.
     */
    private View.OnClickListener makePromoListener(String file) {
        return v -> {
            try {
                EntryActivity.processPack(new File(file));
                File dest = ZipUtils.unpack(file, "korgi_emotions.ats", StickmanApp.SAVED_DIR);
                Intent intent = new Intent(requireActivity(), MainActivity2.class);
                // A scene already open in the editor is kept; the bundled scene is loaded and the
                // "demo" extra set only when the current scene is empty.
                if (SceneManager.getInstance().getCurrentScene().isEmpty()) {
                    SceneManager.getInstance().loadFromPath(dest.getAbsolutePath());
                    intent.putExtra("demo", true);
                }
                startActivity(intent);
                Analytics2.event("notif_opened");
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(requireActivity(), R.string.error, Toast.LENGTH_LONG).show();
            } finally {
                // Runs after a successful start and after the error toast alike, so the host
                // activity closes in every case.
                requireActivity().finish();
            }
        };
    }

    /**
     * Static, so the listener captures only the Context and not the fragment; its events reach
     * whichever instance is registered on EventBus.
     */
    private static Fetch launch(Context ctx, String url, File file) {

        // A concurrency limit of 1 makes Fetch download one request at a time.
        FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(ctx)
                .setDownloadConcurrentLimit(1)
                .build();

        Fetch fetch = Fetch.Impl.getInstance(fetchConfiguration);


        final Request request = new Request(url , file.getAbsolutePath());
        request.setPriority(Priority.HIGH);
        request.setNetworkType(NetworkType.ALL);

        // A failure to enqueue reaches the screen as the same OnError a failed download posts.
        fetch.enqueue(request, updatedRequest -> {
            //Request was successfully enqueued for download.
        }, error -> {
            //An error occurred enqueuing the request.
            EventBus.getDefault().post(new OnError(ctx.getString(R.string.error)));
        });

        FetchListener fetchListener = new FetchListener() {
            @Override
            public void onWaitingNetwork(@NonNull Download download) {
                // While Fetch waits for a connection, the progress text is replaced by the network
                // error message until the next progress event.
                EventBus.getDefault().post(new OnError(ctx.getString(R.string.network_error)));
            }

            @Override
            public void onStarted(@NonNull Download download, @NonNull List<? extends DownloadBlock> list, int i) {
            }

            @Override
            public void onAdded(@NonNull Download download) {
                Log.d(TAG, "onAdded: " + download.getUrl());
            }

            @Override
            public void onQueued(@NonNull Download download, boolean b) {

            }

            @Override
            public void onCompleted(@NonNull Download download) {
                // sticky, so a screen that is away when the download ends still hears of it on return
                EventBus.getDefault().postSticky(new OnReady(download));
            }

            @Override
            public void onError(@NonNull Download download, @NonNull com.tonyodev.fetch2.Error error, @Nullable Throwable throwable) {
                EventBus.getDefault().post(new OnError(ctx.getString(R.string.error)));
            }

            @Override
            public void onProgress(@NonNull Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
                // Posted on every progress tick; the subscriber runs on the main thread, so the
                // callback thread does not matter.
                EventBus.getDefault().post(new OnProgress(download.getProgress()));
            }

            @Override
            public void onPaused(@NonNull Download download) {

            }

            @Override
            public void onResumed(@NonNull Download download) {
            }

            @Override
            public void onCancelled(@NonNull Download download) {
            }

            @Override
            public void onRemoved(@NonNull Download download) {

            }

            @Override
            public void onDeleted(@NonNull Download download) {

            }

            @Override
            public void onDownloadBlockUpdated(@NonNull Download download, @NonNull DownloadBlock downloadBlock, int i) {

            }

        };

        //Attach the fetchListener to the fetch object.
        fetch.addListener(fetchListener);
        return fetch;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases this fragment's Fetch instance when its view goes away.
        mFetch.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here delivers any sticky OnReady at once, and onPause unregisters, so
        // non-sticky events posted while paused are lost.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * sticky lets a download that finished while the fragment was paused still reveal the button
     * on resume; onViewCreated removes any stale sticky event before a new launch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(DownloadPackFragment.OnReady event){
        Log.d(TAG, "onCompleted: " + event.download.getUrl());
        mReady.setVisibility(View.VISIBLE);
        mReady.setOnClickListener(makePromoListener(event.download.getFile()));
        mProgress.setVisibility(View.GONE);
        Analytics2.event("notif_downloaded");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DownloadPackFragment.OnProgress event){
        // For a progress of 42 this shows the state_downloading string followed by " 42".
        mProgress.setText(getString(R.string.state_downloading) + " " + event.progress);
        Log.d(TAG, "onProgress: " + event.progress);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DownloadPackFragment.OnError event){
        // An error replaces the progress text, and a later progress event overwrites it again.
        mProgress.setText(event.msg);
        Log.d(TAG, "onError: " + event.msg);
    }

    /**
     * The three event classes are told apart only by type, which is how EventBus picks among the
     * overloaded onMessageEvent methods.
     */
    private static class OnProgress {
        int progress;
        OnProgress(int p) {
            progress = p;
        }
    }

    private static class OnReady {
        Download download;
        OnReady(Download d) {
            download = d;
        }
    }

    private static class OnError {
        String msg;
        OnError(String m) {
            msg = m;
        }
    }

}
