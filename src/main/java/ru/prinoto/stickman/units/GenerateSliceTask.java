package ru.prinoto.stickman.units;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A Callable holding a generator, three ints, two scenes and a counter. When called, it passes
 * them on to MovieGenerator.generateSlice.
 */
public final /* synthetic */ class GenerateSliceTask implements Callable {
    private final /* synthetic */ MovieGenerator generator;
    private final /* synthetic */ int firstArg;
    private final /* synthetic */ int secondArg;
    private final /* synthetic */ int thirdArg;
    private final /* synthetic */ Scene scene;
    private final /* synthetic */ Scene otherScene;
    private final /* synthetic */ AtomicInteger counter;

    public /* synthetic */ GenerateSliceTask(MovieGenerator movieGenerator, int first, int second, int third, Scene scene, Scene otherScene, AtomicInteger counter) {
        this.generator = movieGenerator;
        this.firstArg = first;
        this.secondArg = second;
        this.thirdArg = third;
        this.scene = scene;
        this.otherScene = otherScene;
        this.counter = counter;
    }

    @Override
    public final Object call() throws Exception {
        // Arguments are passed in the same order the constructor received them.
        return MovieGenerator.generateSlice(this.generator, this.firstArg, this.secondArg, this.thirdArg, this.scene, this.otherScene, this.counter);
    }
}
