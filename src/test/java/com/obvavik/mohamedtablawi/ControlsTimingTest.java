/*
 * Checks the text TimeFormatter builds from a millisecond count, and the half-second ticks of
 * BlinkTimer as the main looper clock is moved on.
 */
package com.obvavik.mohamedtablawi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The music controls' time text and the blinking of the paused time.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTimingTest {

    @Test
    public void timesShowMinutesAndPaddedSecondsAndHoursFromOneHourOn() {
        assertEquals("0:00", TimeFormatter.format(0));
        // Parts of a second are dropped, so 999 ms still reads 0:00; the hour field appears from 3
        // 600 000 ms on, so 3 725 000 reads 1:02:05.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }

    @Test
    public void blinkTicksEveryHalfSecondUntilStoppedAndASecondStartAddsNoTicks() {
        AtomicInteger ticks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(ticks::incrementAndGet);
        // Started twice, 1600 ms gives ticks at 500, 1000 and 1500 ms only, so the second start
        // adds no ticks.
        timer.start();
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(3, ticks.get());

        // After stop no ticks come; a new start gives its first tick once 500 ms have passed.
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, ticks.get());

        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(4, ticks.get());
    }
}
