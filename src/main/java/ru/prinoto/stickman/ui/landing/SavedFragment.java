/*
 * Lists the saved scene archives as a grid of thumbnails, newest first, and lets the user open,
 * play, delete or share each one. The adapter lists the save directory on a fresh background
 * thread and swaps the new list in on the UI thread. A load starts through
 * SceneManager.loadSceneAsync, which stores a Future and shows a progress dialog. A
 * SceneLoadedEvent then closes the dialog and starts either the preview or the editor. Context
 * menu items carry the row position as their group id, which onContextItemSelected turns back into
 * a file name.
 */
package ru.prinoto.stickman.ui.landing;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.Analytics;
import com.zalivka.commons.utils.BuildType;
import com.zalivka.commons.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import ru.prinoto.stickman.FullPreviewOld;
import ru.prinoto.stickman.MainActivity2;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.images.TimestampSignature;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.utils.Crash;

public class SavedFragment extends Fragment {

    /**
     * The three menu ids below are the item ids written by onCreateContextMenu and compared in
     * onContextItemSelected.
     */
    public static final String ACTION_SAVED = "action_saved";
    static final int DELETE = 1;
    static final int OPEN = 0;
    static final int SHARE = 2;
    private static final String TAG = "savedchooser";
    private ScenesAdapter mAdapter = new ScenesAdapter();
    private RecyclerView mList;
    private GridLayoutManager mGridLayoutManager;
    /**
     * This is set only while a load started here is pending; onSceneLoaded clears it, so it also
     * marks whether an event belongs to this fragment.
     */
    private Future<Scene> mFutureScene;
    private ProgressDialog mPd;

    public void reload() {
        mAdapter.postUpdate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.saved_chooser2, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mList = new RecyclerView(getActivity());
        FrameLayout container = view.findViewById(R.id.rv_container);
        container.addView(mList);
        mGridLayoutManager = new GridLayoutManager(getActivity(), 1);
        mList.setLayoutManager(mGridLayoutManager);
        mList.setAdapter(mAdapter);

        // once the width is known, fit as many thumbnail columns as possible and center them
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int thwidth = (int) StickmanApp.sInstance.getResources().getDimension(R.dimen.saved_scene_thumb_width);
                int width = view.getWidth();
                int spans = width / thwidth;
                // A view narrower than one thumbnail would give 0 spans, which GridLayoutManager
                // rejects, so at least one column is kept.
                spans = spans == 0 ? 1 : spans;
                mGridLayoutManager.setSpanCount(spans);
                int needed = thwidth * spans;
                int pad = (width - needed) / 2;
                mList.setPadding(pad, 0, pad, 0);
                mAdapter.notifyDataSetChanged();
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
        });

    }

    @NonNull
    static String extractArchiveName(String name) {
        // Removes every ".ats" in the name, not only a trailing one, so "scene.ats" becomes
        // "scene".
        return name.replace(".ats", "");
    }

    public String getNameByPosition(int p) {
        return mAdapter.getItem(p);
    }

    public void openSceneByName(String ret) {
        Analytics.event("content", "load_saved", ret);

        // The name is turned into the archive path before loading.
        ret = StickmanApp.getSaveArchiveName(ret);
        loadSceneByPath(ret, false);
    }

    public void playSceneByName(String ret) {
        Analytics.event("content", "load_played", ret);

        ret = StickmanApp.getSaveArchiveName(ret);
        loadSceneByPath(ret, true);
    }

    private void loadSceneByPath(String path, boolean autoplay) {
        try {
            // If the executor rejects the task, no dialog is shown and mFutureScene keeps its
            // previous value.
            mFutureScene = SceneManager.getInstance().loadSceneAsync(path, autoplay);
        } catch (RejectedExecutionException e) {
            Log.d(TAG, "preparePreviewAsync: task rejected");
            return;
        }
        mPd = new ProgressDialog(getActivity());
        mPd.setMessage(getString(R.string.loading));
        mPd.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events are received only while resumed; a load that ends while paused is handled only if
        // a host calls onSceneLoaded.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SceneManager.SceneLoadedEvent event) {
        onSceneLoaded(event.autoplay);
    }

    /**
     * Also called by a host that forwards the event. Only a load started here is handled, once.
     */
    public void onSceneLoaded(boolean autoplay) {
        if (mFutureScene == null) {
            return;
        }
        Future<Scene> loaded = mFutureScene;
        // Cleared before anything else, so a second event for the same load returns at the null
        // check.
        mFutureScene = null;
        if (mPd != null) {
            mPd.dismiss();
        }

        try {
            // get() rethrows any failure of the load, which is reported, shown as a toast and
            // stops the navigation.
            loaded.get();
        } catch (Exception e) {
            e.printStackTrace();
            Crash.report(e);
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }

        if (autoplay) {
            // Autoplay opens the full preview with credits and without ads; otherwise the editor
            // is opened.
            Intent i = new Intent(getActivity(), FullPreviewOld.class);
            i.putExtra("credits", true);
            i.putExtra("no_ads", true);
            startActivity(i);
        } else {
            Intent intent = new Intent(getActivity(), MainActivity2.class);
            requireActivity().startActivity(intent);
        }
    }

    public void deleteScene(String name) {
        // The name is used as given, relative to SAVED_DIR; the list is then refreshed
        // asynchronously.
        new File(StickmanApp.SAVED_DIR + "/" + name).delete();
        mAdapter.postUpdate();
    }

    public void share(String name) {
        // Without the permission a request is made and nothing is shared; once the permission is
        // granted, perform only shows a toast, so the user has to pick Share again.
        if (!wasPermissionGranted()) {
            return;
        }
        try {
            doShare(name);
        } catch (IOException ex) {
            ex.printStackTrace();
            Toast.makeText(requireActivity(), R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    private void doShare(String name) throws IOException {
        // The name is stripped of ".ats" and mapped to its archive path, while the copy keeps the
        // full name inside APP_DIR.
        String fname = StickmanApp.getSaveArchiveName(extractArchiveName(name));
        String sharedFn = StickmanApp.APP_DIR + "/" + name;
        File fo = new File(sharedFn);
        fo.createNewFile();

        InputStream in = new FileInputStream(new File(fname));
        OutputStream out = new FileOutputStream(fo);

        IOUtils.copy(in, out);

        // The copy is exposed through a FileProvider whose authority depends on the paid Google
        // Play build, so receivers get a content URI rather than a file path.
        Uri uri = FileProvider.getUriForFile(getActivity(),
                BuildType.isGPlayPaid() ? "com.zalivka.animatioo.paid.fileprovider" : "com.zalivka.animatioo.fileprovider",
                fo);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sendIntent.setType("application/zip");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share)));
    }

    public void onCreateContextMenu(ContextMenu menu, int index) {
        // The row index becomes the group id of every item, and onContextItemSelected reads it
        // back with getGroupId.
        menu.add(index, OPEN, 0, getString(R.string.open));
        menu.add(index, DELETE, 0, getString(R.string.delete));
        menu.add(index, SHARE, 0, getString(R.string.share));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String name = getNameByPosition(item.getGroupId());

        if (item.getItemId() == OPEN) {
            openSceneByName(name);

        } else if (item.getItemId() == DELETE) {
            deleteScene(name);

        } else if (item.getItemId() == SHARE) {
            share(name);
        }
        return true;
    }

    private final static int STORAGE_REQUEST = 1;
    @AfterPermissionGranted(STORAGE_REQUEST)
    public void perform() {
        Toast.makeText(requireActivity(), "Permission granted", Toast.LENGTH_SHORT).show();
    }

    private boolean wasPermissionGranted() {
        // The result of the request comes back through onRequestPermissionsResult, which hands it
        // to EasyPermissions so it can call perform when access is granted.
        if (EasyPermissions.hasPermissions(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull final int[] grantResults) {
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    class ScenesAdapter extends RecyclerView.Adapter<ScenesAdapter.ViewHolder> {
        /**
         * Volatile because the background update thread may write it directly while the UI thread
         * reads it for binding.
         */
        private volatile List<String> mScenes = new LinkedList<>();

        void postUpdate() {
            // Each call starts its own thread, so rapid calls can overlap; update's lock orders
            // them.
            new Thread(this::update).start();
        }

        /**
         * Synchronized so overlapping postUpdate threads list one at a time. The new list replaces
         * the shown one on the UI thread, together with the notify.
         */
        private synchronized void update() {
            File f = new File(StickmanApp.SAVED_DIR);
            // Keeps only ".ats" files and skips names starting with "~" or "best_"; list returns
            // null when the directory cannot be read, which becomes an empty list.
            String[] files = f.list((f1, s) -> !s.startsWith("~") && !s.startsWith("best_") && s.endsWith(".ats"));
            if (files == null) {
                files = new String[0];
            }
            // newest first
            Arrays.sort(files, (o1, o2) -> {
                File f1 = new File(StickmanApp.getSaveArchiveName(o2));
                File f2 = new File(StickmanApp.getSaveArchiveName(o1));
                // Compares whole seconds with the arguments swapped. If o1 was modified at 2000 s
                // and o2 at 1000 s, the result is 1000 - 2000 = -1000, so o1 sorts first; files
                // saved within the same second compare equal.
                return (int) (f1.lastModified() / 1000 - f2.lastModified() / 1000);
            });
            List<String> scenes = new LinkedList<>(Arrays.asList(files));
            // The fragment may have been detached while listing. In that case no view reads the
            // list, so it is replaced here and the notify is skipped.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    mScenes = scenes;
                    notifyDataSetChanged();
                });
            } else {
                mScenes = scenes;
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(getActivity()).inflate(R.layout.saved_scenes_new, null);

            ViewHolder res = new ViewHolder(root);
            res.mThumb = root.findViewById(R.id.save_thumb);
            res.mName = root.findViewById(R.id.saved_label);
            res.mAutosaved = root.findViewById(R.id.saved_scene_autosaved);
            return res;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // Items keep their ".ats" suffix, and only the label and the click use the stripped
            // name.
            String name = getItem(position);
            name = extractArchiveName(name);
            final String finalName = name;

            // The autosave shows as a green tile with no thumbnail or label, and it gets no
            // long-press menu. A recycled row loses what its former scene set.
            if (name.equals("aaa_autosaved")) {
                holder.itemView.setBackgroundColor(getResources().getColor(com.zalivka.commons.R.color.bright_green));
                holder.itemView.setOnLongClickListener(null);
                holder.mAutosaved.setVisibility(View.VISIBLE);
                holder.mThumb.setVisibility(View.GONE);
                holder.mName.setVisibility(View.GONE);

            } else {
                holder.itemView.setBackground(null);
                holder.mAutosaved.setVisibility(View.GONE);
                holder.mName.setVisibility(View.VISIBLE);
                holder.mName.setText(name);

                holder.mThumb.setVisibility(View.VISIBLE);
                long lastModified = new File(StickmanApp.getSaveArchiveName(name)).lastModified();

                // The timestamp signature changes the cache key whenever the archive is rewritten,
                // so Glide reloads the thumbnail instead of showing a stale one.
                Glide.with(SavedFragment.this)
                        .load("saved:" + finalName)
                        .apply(new RequestOptions().signature(new TimestampSignature(lastModified)))
                        .transition(DrawableTransitionOptions.withCrossFade(200))
                        .into(holder.mThumb);

                holder.itemView.setOnLongClickListener(v -> {
                    // The bound position is stored on the view as its tag before the context menu
                    // opens for it.
                    v.setTag(position);
                    getActivity().registerForContextMenu(v);
                    getActivity().openContextMenu(v);
                    return true;
                });
            }

            // Every row opens its scene on click, the autosave tile included.
            holder.itemView.setOnClickListener(v -> openSceneByName(finalName));
        }

        public String getItem(int position) {
            // Reads the list that was last swapped in; a position beyond its size throws
            // IndexOutOfBoundsException.
            return mScenes.get(position);
        }

        @Override
        public int getItemCount() {
            return mScenes.size();
        }

        /**
         * Its views are looked up once in onCreateViewHolder and reused on every bind.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView mThumb;
            TextView mName;
            TextView mAutosaved;

            public ViewHolder(View root) {
                super(root);
            }
        }
    }

}
