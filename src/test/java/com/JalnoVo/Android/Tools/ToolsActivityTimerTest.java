package com.JalnoVo.Android.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ToolsActivityTimerTest {
    /**
     * Advances the clock, then lets the poster thread post its ticks to the main looper until the
     * count passes the given value or half a second (two seconds when a tick is expected) is over.
     */
    private static void runFor(long millis, AtomicInteger ticks, int expectAbove) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        int rounds = expectAbove < 0 ? 50 : 200;
        for (int i = 0; i < rounds && ticks.get() <= expectAbove; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void timerTicksOnlyWhileItsScreenIsInFront() throws InterruptedException {
        ActivityController<DialogActivity> first = Robolectric.buildActivity(DialogActivity.class).setup();
        AtomicInteger ticks = new AtomicInteger();
        ActivityTimer timer = new ActivityTimer(first.get(), 200, ticks::incrementAndGet);
        runFor(250, ticks, 0);
        assertTrue(ticks.get() >= 1);

        // another screen comes to the front: the timer of the first one stays silent
        first.pause();
        ActivityController<DialogActivity> second = Robolectric.buildActivity(DialogActivity.class).setup();
        int before = ticks.get();
        runFor(600, ticks, -1);
        assertEquals(before, ticks.get());

        second.pause();
        first.resume();
        runFor(250, ticks, before);
        assertTrue(ticks.get() > before);

        timer.pause();
        int paused = ticks.get();
        runFor(600, ticks, -1);
        assertEquals(paused, ticks.get());
    }
}
