/*
 * Keeps one shared SceneManager that owns the scene being edited, a copy/paste buffer, and the
 * last generated movie. Scenes are loaded from archives, saved with thumbnails, or created empty,
 * and each load resets the pack config and the buffer. Background lists are assembled from assets,
 * external packs and user archives. Three executors run separate kinds of background work:
 * autosaving, movie generation and scene loading. Results come back as EventBus events, a local
 * broadcast or a Handler message. SceneCache uses the autosave path to keep a "~killed" archive
 * and restore it on a later start when the editor is empty.
 */
package ru.prinoto.stickman;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zalivka.animatioo.R;
import com.zalivka.commons.utils.BitmapUtils;
import com.zalivka.commons.utils.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.events.CommittedOperationEvent;
import ru.prinoto.stickman.events.FailedOperationEvent;
import ru.prinoto.stickman.share.FramesGeneratorService;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.MovieGenerator;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.widgets.StickmanViewUtils;

public class SceneManager {
	public static final String SCENES_DIR = "scenes";
	public static final String ITEMS_DIR = "items";
    private static final String TAG = "SceneManager";

    /**
     * Lazily created by getCurrentScene; it is read directly by the autosave and movie tasks on
     * worker threads.
     */
    private Scene mCurrentScene;
    private CopyPasteBuffer mCPBuffer;


	public static synchronized SceneManager getInstance(){
		return sInstance;
	}

	public void setCurrentScene(Scene scene) {
        mCurrentScene = scene;
    }

    /**
     * Never returns null: the first call without a set scene creates and stores a one-frame scene.
     */
    public Scene getCurrentScene() {
        if (mCurrentScene == null){
            mCurrentScene = createOneFrameScene();
        }
        return mCurrentScene;
    }

	private SceneManager(){
        mCPBuffer = new CopyPasteBuffer();
	}

	/**
	 * Created eagerly when the class initialises, so getInstance never returns null.
	 */
	private static SceneManager sInstance = new SceneManager();


    /**
     * Stores a copy, so later edits to the original unit do not change what gets pasted; a null
     * unit leaves the buffer as it was.
     */
    public void copyUnitIntoBuffer(Unit u){
        if (u != null) {
            mCPBuffer.mUnitSlot = u.copy();
        }
    }

    /**
     * The buffered unit is copied again on each paste, so one copy can be pasted many times. Its
     * arrange is set one above the frame's top arrange so it is drawn on top, for example top 3
     * gives 4. Assets for the unit's name are reloaded first into the target frame's scene.
     */
    public void pasteUnitIntoFrame(Frame frame){
        if (mCPBuffer.mUnitSlot != null) {
            Unit u = mCPBuffer.mUnitSlot.copy();
            frame.getScene().reloadAssetsForUnit(u.getName());
            u.setArrange(frame.getTopArrange()+1);
            frame.addUnit(u);
        }
    }

    public void copyFrameIntoBuffer(Frame frame){
        mCPBuffer.mFrameSlot = frame.clone();
    }

    public void pasteFrameIntoScene(Scene scene){
        if (mCPBuffer.mFrameSlot != null) {
            scene.addFrame(mCPBuffer.mFrameSlot.clone());
        }
    }

    public boolean hasFrameToPaste(){
        // Goes through getInstance(), which is this same object because the constructor is
        // private.
        return getInstance().mCPBuffer.mFrameSlot != null;
    }

    public boolean hasUnitToPaste(){
        return getInstance().mCPBuffer.mUnitSlot != null;
    }

    /**
     * Deleting is allowed only while more than one frame exists, so a scene always keeps at least
     * one frame.
     */
    public boolean canDelete(){
        return getInstance().getCurrentScene().getFramesNumber() > 1;
    }

	/**
	 * Resets the scene, the manifest config and the buffer together, then posts SceneLoadedEvent
	 * with autoplay off so listeners refresh.
	 */
	public void loadEmptyScene(){
		Scene scene = getInstance().createOneFrameScene();
        getInstance().setCurrentScene(scene);
        Manifest.getInstance().mCurrentConfig.clear();
        mCPBuffer.clear();

        EventBus.getDefault().post(new SceneLoadedEvent(false));
	}

    /**
     * Synchronized because loadSceneAsync and SceneCache.load call it from different threads. The
     * scene is installed first, then the manifest config is set to the packs the scene uses before
     * postLoad runs. Any failure from getSceneFromPath propagates before any state changes.
     */
    public synchronized Scene loadFromPath(String path) throws Exception {
        Scene scene =  getSceneFromPath(path);
        getInstance().setCurrentScene(scene);
        Set<String> packs = scene.getInvolvedPacks();
        Manifest.getInstance().mCurrentConfig.setConfig(packs);
        Manifest.getInstance().postLoad();
        mCPBuffer.clear();
        return scene;
    }

	public Scene createOneFrameScene(){
		Scene candidate = new Scene(StickmanApp.getSettings());
		candidate.addFrame();
		return candidate;
	}

    @NonNull
    public Scene getSceneFromPath(String path) throws Exception {
        Scene candidate = new Scene(StickmanApp.getSettings());
        SceneHelper.performLoadingFromPath(candidate, path);
        return candidate;
    }


    /**
     * Native packs plus external ones, minus those listed in ExternalPack.sHiddenPacks; the hidden
     * filter applies to native names as well.
     */
    public static List<String> getAvailablePacks(){
        List<String> packs = getNativePacks();
        packs.addAll(ExternalPack.getPacks());
        packs.removeAll(ExternalPack.sHiddenPacks);
        return packs;
    }


    public static List<String> getNativePacks(){
        List<String> packs = new LinkedList<>();
        packs.add("christmas");
        packs.add("jungle");
        packs.add("newstickman");
        packs.add("puppet");
        packs.add("stickman");
        return packs;
    }

    public static List<String> getCommonBackgrounds(){
        AssetManager am = StickmanApp.sInstance.getAssets();
        List<String> bgs = new LinkedList<>();
        try {
            String[] commonBgs = am.list("bgs/common");
            for (String bg : commonBgs){
                bgs.add("common" + ":" + bg);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return bgs;
    }

    public static List<String> getPacksBackgrounds(){
        List<String> bgs = new LinkedList<>();
        for (String pack : ExternalPack.getPacks()){
            bgs.addAll(ExternalPack.getPackBgs(pack));
        }
        return bgs;
    }


    /**
     * Order of the result: external pack backgrounds, common ones, each native pack's own, then
     * user-made archives.
     */
    public static List<String> getAllBackgrounds(){
        List<String> bgs = new LinkedList<>();

        bgs.addAll(getPacksBackgrounds());
        bgs.addAll(getCommonBackgrounds());

        for (String pack : getNativePacks()){
            bgs.addAll(getSceneBackgrounds(pack));
        }

        bgs.addAll(getUsermadeBackgrounds());

        return bgs;
    }

    /**
     * Each "<name>.zip" in the custom background directory becomes "usermade:<name>"; for example
     * "hills.zip" gives "usermade:hills". A missing directory or a null or empty listing yields an
     * empty list.
     */
    private static List<String> getUsermadeBackgrounds(){
        List<String> bgs = new LinkedList<>();

        File savesDir = new File(StickmanApp.CUSTOM_BG_DIR);
        if (!savesDir.exists()){
            return bgs;
        }
        FilenameFilter filter = (dir, name) -> name.endsWith(".zip");
        String[] files = savesDir.list(filter);

        if (files == null || files.length <= 0){
            return bgs;
        }

        for (String file : files){
            bgs.add("usermade:" + file.replaceAll("\\.zip$", ""));
        }

        return bgs;
    }

    private static List<String> getSceneBackgrounds(String sceneName){
        LinkedList<String> bgs = new LinkedList<>();

        if (Scene.isSceneExternal(sceneName)){
            return ExternalPack.getPackBgs(sceneName);
        }

        AssetManager am = StickmanApp.sInstance.getAssets();
        try {
            String[] allScenes = am.list("bgs");
            boolean sceneFound = false;
            for (String scene: allScenes){
                if (sceneName.equals(scene)){
                    sceneFound = true;
                    break;
                }
            }
            if (!sceneFound){
                return bgs;
            }

            String[] sceneBgs = am.list("bgs/" + sceneName);
            for (String bg : sceneBgs){
                bgs.add(sceneName + ":" + bg);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return bgs;
    }


    @NonNull
    public static String doSave(String fileName, Context context) throws Exception {
        return doSave(getInstance().getCurrentScene(), fileName, context);
    }

    @NonNull
    public static String doSave(Scene scene, String fileName, Context context) throws Exception {
        Bitmap smallThumb;
        Bitmap bigThumb;
        // With no context the thumbnails cannot be rendered, so blank 80x80 and 100x150 RGB_565
        // bitmaps are used instead.
        if (context == null){
            smallThumb = Bitmap.createBitmap(80, 80, Bitmap.Config.RGB_565);
            bigThumb = Bitmap.createBitmap(100, 150, Bitmap.Config.RGB_565);
        } else {
            smallThumb = StickmanViewUtils.makeThumb(context, scene, 80, scene.currentFrame());
            bigThumb = StickmanViewUtils.makeBigIcon(context,
                scene,
                (int)context.getResources().getDimension(R.dimen.saved_scene_thumb_width),
                (int)context.getResources().getDimension(R.dimen.saved_scene_thumb_height));
        }

        // Spaces become underscores, so "My cartoon 42" is saved as "My_cartoon_42". The return
        // value is the path produced by performSave.
        return SceneHelper.performSave(fileName.replace(' ', '_'), smallThumb, bigThumb, scene, false);
    }


    @NonNull
    public static String generateSaveName() {
        // The suffix is the current millisecond count modulo 1000, so it ranges from 0 to 999; a
        // clock reading ending in ...1234567 gives " 567".
        return StickmanApp.sInstance.getString(R.string.my_cartoon) + " " + System.currentTimeMillis() % 1000;
    }


    /**
     * Converting saves to videos
     */

    public static Intent prepareForConverting() throws Exception {
        // Names collide easily because the suffix has only 1000 values, so the loop retries until
        // no archive with that name exists.
        String name;
        do {
            name = FileUtils.cleanFilename(SceneManager.generateSaveName());
            name = "~" + name; //all exports starts from '~'
        } while (new File(StickmanApp.getSaveArchiveName(name)).exists());

        // Saved with a null context, so the export archive gets blank thumbnails. The "name" extra
        // has every '~' removed.
        String path = SceneManager.doSave(name, null);
        Intent intent = new Intent(StickmanApp.sInstance, FramesGeneratorService.class);
        intent.putExtra("path", path);
        intent.putExtra("name", name.replace("~", ""));

        Bundle b = new Bundle();
        b.putString("com.zalivka.rigid.share.yt.destination", "sdcard");

        intent.putExtra("share_data", b);
        return intent;
    }


    /**
     * short living scene autosaving
     */

    private ExecutorService mSaveExecutor = Executors.newSingleThreadExecutor();

    /**
     * The empty check runs on the caller's thread. The save itself reads mCurrentScene when the
     * queued task runs, on a single thread that processes saves in order. cached=true writes the
     * "~killed" archive that SceneCache reads back.
     */
    void autosave(final boolean cached){
        if (getCurrentScene().isEmpty()){
            Log.e("killing", "autosave: empty");
            // don't save empty scene
            return;
        }

        mSaveExecutor.submit(() -> {
            try {
                String name = "aaa_autosaved";
                if (cached){
                    name = "~killed";
                }

                SceneHelper.performSave(name, BitmapUtils.sOnePixel, BitmapUtils.sOnePixel, mCurrentScene, true);
                Log.e(TAG, "autosave: saved");

                Intent saved = new Intent("action_saved");
                LocalBroadcastManager.getInstance(StickmanApp.sInstance)
                    .sendBroadcast(saved);
                EventBus.getDefault().post(new CommittedOperationEvent("Autosaved"));
            } catch (Exception e) {
                e.printStackTrace();
                EventBus.getDefault().post(new FailedOperationEvent("Autosaving failed"));
            }
        });
    }



    /**
     * MovieSection
     */

    /**
     * Generated movie
     */
    private Scene mCurrentMovie;

    /**
     * One thread and a SynchronousQueue mean nothing can wait in line: a submit while a movie is
     * being generated is rejected with RejectedExecutionException.
     */
    private ExecutorService mMovieGenExecutor = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.MINUTES, new SynchronousQueue<>());

    public void invalidateMovie(){
        mCurrentMovie = null;
    }

    public Scene getCurrentMovie(){
        return mCurrentMovie;
    }

    /**
     * Covers the whole scene, for example frames 0 to 4 for a five-frame scene; mCurrentScene must
     * already be set.
     */
    public Future<Scene> prepareCurrentMovieAsync() throws RejectedExecutionException {
        return prepareCurrentMovieAsync(0, mCurrentScene.getFramesNumber()-1, null);
    }

    public Future<Scene> prepareCurrentMovieAsync(final int frameStart,
              final int frameEnd,
              final @Nullable Handler handler) throws RejectedExecutionException {
        // The generated movie is stored in mCurrentMovie as well as returned through the Future.
        // The done signal is sent in finally, so the Handler hears about it even when generation
        // throws.
        return mMovieGenExecutor.submit(() -> {
            try {
                MovieGenerator gen = new MovieGenerator(handler, true);
                mCurrentMovie = gen.generate(mCurrentScene, frameStart, frameEnd);
                return mCurrentMovie;
            } finally {
                if (handler != null) {
                    // notify the UI that generation has finished
                    handler.obtainMessage(MovieGenerator.SIGNAL_GENERATOR_IS_DONE).sendToTarget();
                }
            }
        });
    }

    public static final class MovieCompletedEvent {}

    public static final class MovieInvalidatedEvent {}

    public static final class MovieProgressEvent {
        int percent;
        public MovieProgressEvent(int progress){
            percent = progress;
        }
    }


    /**
     * Load scene in background
     */

    public static final class SceneLoadedEvent {
        public boolean autoplay;
        public SceneLoadedEvent(boolean autoplay){
            this.autoplay = autoplay;
        }
    }

    /**
     * A single thread, so queued loads run one after another in the order they were submitted.
     */
    private ExecutorService mLoadSceneExecutor = Executors.newSingleThreadExecutor();

    public Future<Scene> loadSceneAsync(final String path, final boolean autoplay)
            throws RejectedExecutionException {

        // SceneLoadedEvent is posted in finally, so it arrives even when loading fails; the
        // failure itself only reaches callers through Future.get.
        return mLoadSceneExecutor.submit(() -> {
            try {
                return getInstance().loadFromPath(path);
            } finally {
                EventBus.getDefault().post(new SceneLoadedEvent(autoplay));
            }
        });
    }


    public synchronized Future<Scene> loadIntroTutorial() {
        return loadSceneAsync(StickmanApp.getSaveArchiveName("~intro"), false);
    }


    /**
     * helpers
     */

    public class SceneCache {
        public final String TAG = "killedScene";

        /**
         * The minimum gap between cache autosaves made by onExit.
         */
        private final long TIMEOUT = 30*1000; // 30 sec
        /**
         * Starts at 0, so the first onExit always saves.
         */
        long mLastSavedTimestamp;


        /**
         * Points at the same archive name that autosave(true) writes.
         */
        File mFile = new File(StickmanApp.getSaveArchiveName("~killed"));

        public boolean hasCached() {
            return mFile.exists();
        }

        public void clear() {
            mFile.delete();
        }

        /**
         * The cache file is deleted after any load attempt, even a failed one, so a broken file is
         * not retried on every start. True when the cached scene was loaded.
         */
        public boolean load() {
            if (hasCached()) {
                try{
                    SceneManager.this.loadFromPath(mFile.getAbsolutePath());
                    return true;
                } catch(Exception e){
                    e.printStackTrace();
                } finally {
                    clear();
                }
            }
            return false;
        }

        /**
         * Throttled: after a save at time t, a call at t+20 s is skipped and one at t+31 s saves.
         * The timestamp is taken once the save is queued, not when it finishes.
         */
        public void onExit() {
            if (System.currentTimeMillis() - mLastSavedTimestamp > TIMEOUT) {
                autosave(true);
                mLastSavedTimestamp = System.currentTimeMillis();
                Log.d(TAG, "autosaving completed");
            }
        }

        /**
         * Restores the cache only into an empty editor. In every other case the cache file is
         * deleted, so a stale crash copy never replaces real work.
         */
        public boolean loadIfNeeded() {
            if (getCurrentScene().isEmpty() && hasCached()){
                Log.d(TAG, "autosave: loading");
                return load();
            } else {
                clear();
                return false;
            }
        }

    }
    public SceneCache mSceneCache = new SceneCache();



    /**
     * Holds at most one unit and one frame; both slots are cleared whenever a scene is loaded or
     * reset.
     */
    private class CopyPasteBuffer {
        Unit mUnitSlot;
        Frame mFrameSlot;

        public void clear(){
            mUnitSlot = null;
            mFrameSlot = null;
        }
    }
}
