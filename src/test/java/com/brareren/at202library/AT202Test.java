package com.brareren.at202library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sleep and wake found by AT202 (through the native library) from a night of accelerometer samples. */
@RunWith(RobolectricTestRunner.class)
public class AT202Test {
    private static final double BASE = 1_700_000_000;

    /** One sample a second for eight hours; the band moves before fallAsleep and after wakeUp (minutes). */
    private static AT202 night(int fallAsleep, int wakeUp) {
        AT202 at202 = new AT202();
        at202.setAccBasetime(BASE);
        for (int s = 0; s < 8 * 3600; s++) {
            int minute = s / 60;
            boolean moving = minute < fallAsleep || minute >= wakeUp;
            double wobble = moving ? 30 * Math.sin(s * 1.7) : 0;
            at202.addAccData(s, 2 + wobble, 5 - wobble, -60);
        }
        return at202;
    }

    @Test
    public void sleepAndWakeFollowTheMovement() {
        AT202 early = night(40, 420);
        assertEquals(0, early.detectSleep());
        AT202 late = night(100, 450);
        assertEquals(0, late.detectSleep());

        assertEquals(40, (early.getSleepTime() - BASE) / 60, 10);
        assertEquals(420, (early.getWakeTime() - BASE) / 60, 10);
        assertEquals(100, (late.getSleepTime() - BASE) / 60, 10);
        assertNotEquals(early.getWakeTime(), late.getWakeTime());
        early.release();
        late.release();
    }
}
