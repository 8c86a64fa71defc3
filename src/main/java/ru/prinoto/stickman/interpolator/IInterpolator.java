/*
 * Contract for building the frames that lead from one keyframe to the next within a scene.
 */
package ru.prinoto.stickman.interpolator;

import java.util.List;

import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;

public interface IInterpolator {

    List<Frame> interpolate(Frame frame0, Frame frame1, int interpolationSteps, Scene parent);

}
