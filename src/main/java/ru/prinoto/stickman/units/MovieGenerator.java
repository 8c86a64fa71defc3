/*
 * Builds a movie scene from a source scene by interpolating between consecutive key frames on a
 * fixed thread pool. It then sorts the layers of the generated frames in parallel and applies
 * frame-by-frame unit animations. The key-frame range is split into one slice per thread. Slices
 * are collected in the order they were submitted, so frames stay in timeline order, and progress
 * goes to an optional Handler. The pool is shut down at the end of generate, so each instance can
 * run generate only once.
 */
package ru.prinoto.stickman.units;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;
import android.util.Pair;

import com.google.inject.internal.Preconditions;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import ru.prinoto.stickman.audio.AudioData;
import ru.prinoto.stickman.editor2.widget2.VariableSpeedFragment;
import ru.prinoto.stickman.interpolator.ConstantLengthInterpolator;
import ru.prinoto.stickman.interpolator.IInterpolator;

public class MovieGenerator {

    public static final int SIGNAL_FRAME_COMPLETED = 101;
    public static final int SIGNAL_GENERATOR_IS_DONE = 102;

    private static final String TAG = "MovieGenerator";
    private static final int LOG_THROTTLE = 1;

    /**
     * The number of pool threads and of slices. It is 1 when multithreading is off.
     */
    private final int CORES_NUMBER;

    private final ExecutorService mExecutorService;
    /**
     * Gets SIGNAL_FRAME_COMPLETED messages. arg1 is the running count across all threads and arg2
     * is the number of source key frames minus one.
     */
    private Handler mSignalHandler;

    public MovieGenerator(@Nullable Handler signalHandler, boolean multithreading) {
        CORES_NUMBER = multithreading ? Runtime.getRuntime().availableProcessors() : 1;
        mExecutorService = Executors.newFixedThreadPool(CORES_NUMBER);
        mSignalHandler = signalHandler;
    }

    @WorkerThread
    public Scene generate(@NonNull Scene src) throws InterruptedException, ExecutionException {
        // Covers the whole scene, from the first key frame to the last.
        return generate(src, 0, src.getFramesNumber() -1);
    }

    @WorkerThread
    public Scene generate(@NonNull final Scene mSource, int startFrame, int endFrame) throws InterruptedException, ExecutionException {

        // Interpolating needs at least two key frames. With fewer, IllegalArgumentException is
        // thrown.
        Preconditions.checkArgument(mSource.getFrames().size() > 1);

        final Scene movie = new Scene(mSource.mSettings);

        movie.mIsMovie = true;
        movie.mUnitsAssets = mSource.mUnitsAssets;
        movie.mSize = mSource.mSize;
        movie.mInterframesNum = mSource.mInterframesNum;
        movie.mSource = mSource;
        movie.mSpeedMods = VariableSpeedFragment.getSpeedValues(mSource.mPivotPoints, mSource.getFramesNumber());

        /* copy audio data */
        if (endFrame == mSource.getFramesNumber() - 1) { // when only generating a part, don't copy audio / animation
            movie.mAudioData = mSource.mAudioData.copy();
            movie.mUnitAnimations.putAll(mSource.mUnitAnimations);
        } else {
            movie.mAudioData = new AudioData();
        }

        // This reorders the edges of the source scene itself; they are put back in layer order at
        // the end of this method, also when it fails. The pool is shut down then as well.
        mSource.sortEdgesByProximity();
        try {
            final List<Future<List<Frame>>> resultFutures = new LinkedList<>();
            // Example with startFrame 0, endFrame 10 and 4 threads: totalFrames is 10 and fps is
            // 2, giving slices [0,2), [2,4), [4,6) and [6,10). Key i is interpolated towards key
            // i+1, so endFrame is never a slice start. With fewer frames than threads, fps is 0
            // and only the last slice gets work.
            int totalFrames = endFrame - startFrame;
            final int fps = totalFrames / CORES_NUMBER;

            final AtomicInteger globalFrameCounter = new AtomicInteger(); // it's used for showing progress of "doGenerate"
            for (int core = 0; core < CORES_NUMBER; core++) {
                final int sIndex = core * fps;

                int lIndex;
                if (core == CORES_NUMBER - 1) {
                    lIndex = totalFrames;
                } else {
                    lIndex =  + (core + 1) * fps;
                }

                Log.e(TAG, "" + sIndex + " " + lIndex + " :" + totalFrames);

                Future<List<Frame>> future = mExecutorService.submit(
                        () -> doGenerateSlice(startFrame + sIndex, startFrame + lIndex,
                        mSource, movie, globalFrameCounter));
                resultFutures.add(future);
            }

            long gStart = System.currentTimeMillis();

            // get blocks in submission order, which keeps frames in sequence. Any failure in a
            // worker is rethrown here as ExecutionException.
            for (Future<List<Frame>> future : resultFutures) {
                movie.mFrames.addAll(future.get());
            }
            long gend = System.currentTimeMillis();
            Log.d(TAG, "generating took " + (gend - gStart));

            /**
             * Sort layers of the generated frames in parallel
             */
            final List<Future<?>> adjustments = new LinkedList<>();

            final int size = movie.mFrames.size();
            final int pieceSize = size / CORES_NUMBER;
            for (int i = 0; i < CORES_NUMBER; i++) {
                final int start = i * pieceSize;
                int end;
                if (i == CORES_NUMBER - 1) {
                    end = size;
                } else {
                    end =  + (i + 1) * pieceSize;
                }

                Log.e(TAG, "" + start + " " + end + " :" + size);

                // Every generated frame is sorted by layer. Bounding boxes are recomputed only for
                // frames that contain transparent units.
                Future<?> future = mExecutorService.submit(() -> {
                    List<Frame> frames = movie.getFramesRange(start, end - 1);
                    for (Frame frame : frames) {
                        frame.sortByLayer();
                        if (frame.hasTransparency()) {
                            frame.updateBoundingBoxes();
                        }
                    }
                });
                adjustments.add(future);
            }

            gStart = System.currentTimeMillis();
            for (Future<?> future : adjustments) {
                future.get(); // synchronize
            }
            gend = System.currentTimeMillis();
            Log.d(TAG, "adjusting took " + (gend - gStart));

            movie.ffToStart();

            // Animate sprites and keyframe-based animation (the same thing though)
            applyFrameAnimation(mSource.mUnitAnimations, movie);
        } finally {
            // shutdownNow interrupts any workers still running, and the edges of the source are
            // put back in layer order even if generation failed.
            mExecutorService.shutdownNow();
            mSource.sortEdgesByLayer();
        }

        return movie;
    }

    /**
     * Runs one slice whose bounds are given as offsets from startFrame.
     */
    static List<Frame> generateSlice(MovieGenerator generator, int startFrame, int sliceStart, int sliceEnd, Scene source, Scene movie, AtomicInteger counter) {
        return generator.doGenerateSlice(startFrame + sliceStart, startFrame + sliceEnd, source, movie, counter);
    }

    /**
     * For each key index i in [startFrame, endFrame), interpolates from key frame i to key frame
     * i+1. The count is max(1, (int)(interframes × speed of i)): with 10 interframes, speed 0.25
     * gives 2 and speed 0.05 gives 1. Thread.interrupted clears the flag. On an interrupt or a
     * null result, the frames made so far are returned.
     */
    private List<Frame> doGenerateSlice(int startFrame, int endFrame, @NonNull Scene mSource, @NonNull Scene movie, AtomicInteger fcounter) {
        final List<Frame> result = new LinkedList<>();

        if (startFrame == endFrame) return result;

        final IInterpolator interpolator = new ConstantLengthInterpolator();
        for (int i = startFrame; i < endFrame; i++) {
            if (mSignalHandler != null && (i % LOG_THROTTLE == 0) ) {
                Message msg = mSignalHandler.obtainMessage(SIGNAL_FRAME_COMPLETED);
                // The counter is shared by all slices, so arg1 shows overall progress. With
                // LOG_THROTTLE at 1, a message is sent for every key frame.
                msg.arg1 = fcounter.incrementAndGet();
                msg.arg2 = mSource.mFrames.size() - 1;
                msg.sendToTarget();
            }

            // mInterframesNum could be 0, so at least one frame is interpolated
            List<Frame> interpolated = interpolator.interpolate(mSource.mFrames.get(i), mSource.mFrames.get(i + 1),
                    Math.max((int) ((float) movie.mInterframesNum * movie.getSpeedMod(i)), 1), movie);
            if (Thread.interrupted() || interpolated == null) {
                Log.d(TAG, "generate: interrupted");
                return result;
            }
            result.addAll(interpolated);
        }
        return result;
    }

    /**
     * i is the movie index, not an offset from the range start. With period 3 and bounds [4,12),
     * the state advances at 6 and 9, while frames 4 and 5 get the default state 0. The Pair
     * carries the state index and the flag that nextState returns, and it starts fresh for each
     * unit. Frames without the unit are skipped.
     */
    private void applyFrameAnimation(HashMap<String, FBFAnimation> clonedAnims, Scene movie) {
        /**
         * Algo is:
         *  - start from the default state
         *  - within the animation's range, switch to the next state every period frames
         *  - on other frames, apply the current state
         */
        for (String unitName : clonedAnims.keySet()) {
            Pair<Integer, Boolean> spriteDirection = new Pair<>(0, false);
            FBFAnimation anim = clonedAnims.get(unitName);
            if (anim == null) {
                continue;
            }
            int[] bounds = translateSrcRangeToMovieRange(movie, anim.startFrame, anim.endFrame);

            for (int i = bounds[0]; i < bounds[1]; i++) {
                Frame frame = movie.getFrameByIndex(i);
                Unit u = frame.findUnitByExactName(unitName);
                if (u == null) {
                    continue;
                }

                if (i % anim.period == 0) {
                    spriteDirection = u.nextState(spriteDirection, anim.loop);
                } else {
                    u.setAssetsState(spriteDirection.first);
                }
            }
        }
    }

    /**
     * When both bounds are -1, the whole source is used. Each bound maps to the first movie frame
     * whose origin index matches it. A missing start becomes 0 and a missing end becomes the last
     * movie index. The end is exclusive in applyFrameAnimation, so the first frame of the end key
     * frame is not animated.
     */
    private int[] translateSrcRangeToMovieRange(Scene movie, int startFrame, int endFrame) {
        Preconditions.checkArgument(movie.isMovie());
        if (endFrame == -1 && startFrame == -1) {
            startFrame = 0;
            endFrame = movie.mSource.getFramesNumber() - 1;
        }
        Preconditions.checkArgument(endFrame > startFrame);
        int[] result = new int[] {-1, -1};
        for (int i = 0; i < movie.getFramesNumber(); i++) {
            if (result[0] == -1 && movie.getFrameByIndex(i).mOriginFrameIndex == startFrame) {
                result[0] = i;
            }
            if (result[1] == -1 && movie.getFrameByIndex(i).mOriginFrameIndex == endFrame) {
                result[1] = i;
            }
        }
        if (result[0] == -1) {
            result[0] = 0;
        }
        if (result[1] == -1) {
            result[1] = movie.getFramesNumber() -1;
        }
        return result;
    }
}
