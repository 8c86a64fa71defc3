/*
 * Wraps one call to MovieGenerator.generateSlice as a Callable, so it can be handed to an
 * executor; the constructor stores every argument unchanged and call() forwards them in the same
 * order.
 */
package ru.prinoto.stickman.units;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A Callable holding a generator, three ints, two scenes and a counter. When called, it passes
 * them on to MovieGenerator.generateSlice.
 */
public final class GenerateSliceTask implements Callable {
    private final MovieGenerator generator;
    private final int startFrame;
    private final int sliceStart;
    private final int sliceEnd;
    private final Scene source;
    private final Scene movie;
    /**
     * The same AtomicInteger instance is passed to generateSlice, so any updates it makes are
     * visible to whoever created the task.
     */
    private final AtomicInteger counter;

    public GenerateSliceTask(MovieGenerator movieGenerator, int startFrame, int sliceStart, int sliceEnd, Scene source, Scene movie, AtomicInteger counter) {
        this.generator = movieGenerator;
        this.startFrame = startFrame;
        this.sliceStart = sliceStart;
        this.sliceEnd = sliceEnd;
        this.source = source;
        this.movie = movie;
        this.counter = counter;
    }

    @Override
    public final Object call() throws Exception {
        // Returns whatever generateSlice returns; an exception it throws propagates out of call(),
        // and through a Future it surfaces as an ExecutionException.
        return MovieGenerator.generateSlice(this.generator, this.startFrame, this.sliceStart, this.sliceEnd, this.source, this.movie, this.counter);
    }
}
