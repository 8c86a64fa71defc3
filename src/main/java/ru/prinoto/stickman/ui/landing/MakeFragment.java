/*
 * Provides the make tab's actions: starting a new cartoon from an empty scene, opening the item
 * editor landing, opening settings, and showing a version label. doLoad asks the scene manager for
 * a scene and marks the fragment as waiting. When a scene-loaded event arrives while the fragment
 * is resumed and waiting, it clears the flag and opens the main editor. The fragment is subscribed
 * to the event bus only between onResume and onPause.
 */
package ru.prinoto.stickman.ui.landing;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.EnvUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.prinoto.stickman.MainActivity2;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.Settings;
import ru.prinoto.stickman.editor2.skeleton.EditorLandingActivity;
import ru.prinoto.stickman.utils.DbUtils;

public class MakeFragment extends Fragment {

    /**
     * Set while a load started here is under way, so that scenes other tabs load do not open the
     * editor from here too.
     */
    private boolean mLoading;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.landing4_fragment_make, null);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        v.findViewById(R.id.landing4_cartoon).setOnClickListener((vv) -> {
            doLoad(false);
        });
        v.findViewById(R.id.landing4_items).setOnClickListener((vv) -> {
            startActivity(new Intent(getActivity(), EditorLandingActivity.class));
        });
        v.findViewById(R.id.landing4_sandwich).setOnClickListener((vv) -> {
            startActivity(new Intent(getActivity(), Settings.class));
        });

        // The version label is filled as soon as the view exists.
        reload();
    }

    /**
     * Shows the version label, with the crown once the app is unlocked.
     */
    public void reload() {
        // Without a view there is nothing to update, so the call returns quietly.
        if (getView() == null) {
            return;
        }
        // The label has the form "name (version) crown"; while the app is locked the crown is an
        // empty string, which leaves a trailing space.
        String version = String.format("%s (%s) %s",
                getString(R.string.appname),
                EnvUtils.getVersionName(),
                DbUtils.isUnlocked() ? "👑" : "");
        ((TextView)getView().findViewById(R.id.landing4_version)).setText(version);
    }

    public void doLoad(boolean isIntro) {
        // The flag is set before the load starts, so an event delivered during the call is still
        // claimed.
        mLoading = true;
        if (isIntro) {
            SceneManager.getInstance().loadIntroTutorial();
        } else {
            // A new cartoon clears the scene cache before loading an empty scene; the intro path
            // leaves the cache as it is.
            SceneManager.getInstance().mSceneCache.clear();
            SceneManager.getInstance().loadEmptyScene();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // While unregistered, this fragment misses scene-loaded events, and mLoading stays set
        // until a later event arrives while it is resumed.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SceneManager.SceneLoadedEvent event) {
        if (!mLoading) {
            return;
        }
        // Cleared first so that one load opens the editor only once.
        mLoading = false;
        // The first_launch extra is true when the current scene has content and false for an empty
        // one.
        Intent intent = new Intent(getActivity(), MainActivity2.class)
                .putExtra("first_launch", !SceneManager.getInstance().getCurrentScene().isEmpty());
        startActivity(intent);
    }
}
