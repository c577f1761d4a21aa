/*
 * Checks ForegroundTracker's timing through activity callbacks, driving Robolectric's main looper
 * by hand: foreground is heard once the looper idles, background only after 30 s paused, and a
 * pause shorter than that is never heard.
 */
package com.nc.foreground;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.nc.AgentTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForegroundTrackerTest extends AgentTestSupport {

    @Test
    public void listenersHearForegroundAtOnceAndBackgroundAfterThirtySeconds() {
        startBehindChecks();
        List<ForegroundState> heard = new ArrayList<>();
        ForegroundListener listener = heard::add;
        ForegroundTracker.getInstance().addListener(listener);
        ShadowLooper main = shadowOf(Looper.getMainLooper());

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        main.idle();
        assertEquals(List.of(ForegroundState.IN_FOREGROUND), heard);

        activity.pause();
        // 29 s paused is not enough; the 30th second delivers NOT_IN_FOREGROUND.
        main.idleFor(Duration.ofSeconds(29));
        assertEquals(1, heard.size());
        main.idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(ForegroundState.IN_FOREGROUND, ForegroundState.NOT_IN_FOREGROUND), heard);

        // Resuming after background is heard at once, the third entry.
        activity.resume();
        main.idle();
        // Paused and back within 30 s: nothing is heard.
        activity.pause();
        activity.resume();
        activity.pause();
        activity.resume();
        main.idleFor(Duration.ofSeconds(31));
        assertEquals(3, heard.size());

        // Ends paused past 30 s and drops the listener, since resetAgent does not reset this
        // singleton.
        activity.pause();
        main.idleFor(Duration.ofSeconds(30));
        ForegroundTracker.getInstance().removeListener(listener);
    }
}
