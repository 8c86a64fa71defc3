package ru.prinoto.stickman.interpolator;

import android.app.Application;

import com.zalivka.animatioo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EasingTest {

    @Test
    public void cubicInOutStartsAtFromAndPassesTheMiddleHalfWay() {
        float[] steps = Easing.make(Easing.CUBIC_IN_OUT, 0f, 1f, 10);
        assertEquals(10, steps.length);
        assertEquals(0f, steps[0], 1e-6);
        assertEquals(0.5f, steps[5], 1e-6);
        for (int i = 1; i < steps.length; i++) {
            assertTrue(steps[i] > steps[i - 1]);
        }
        assertEquals("Animatioo", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
