/*
 * Checks detectOrientation on one dominant axis at a time: the axis with the largest magnitude
 * picks a pair of postures, and its sign picks between them.
 */
package com.ralsavik.at202.sample;

import static org.junit.Assert.assertEquals;

import com.ralsavik.at202.sample.OrientationDetector.Orientation;

import org.junit.Test;

/** The posture is read from the dominant accelerometer axis and its sign. */
public class OrientationDetectorTest {

    @Test
    public void dominantAxisAndSignGiveThePosture() {
        assertEquals(Orientation.FACEUP, OrientationDetector.detectOrientation(3, -5, -60));
        assertEquals(Orientation.FACEDOWN, OrientationDetector.detectOrientation(3, -5, 60));
        assertEquals(Orientation.LEFTSIDE, OrientationDetector.detectOrientation(-64, 10, 2));
        assertEquals(Orientation.RIGHTSIDE, OrientationDetector.detectOrientation(64, 10, 2));
        assertEquals(Orientation.STAND, OrientationDetector.detectOrientation(5, -64, 2));
        assertEquals(Orientation.UPSIDEDOWN, OrientationDetector.detectOrientation(5, 64, 2));
    }

    @Test
    public void tiesKeepTheEarlierAxis() {
        // All three magnitudes are 40 and the result is the positive-x posture, so x is compared
        // first and a tie does not pass to y or z.
        assertEquals(Orientation.RIGHTSIDE, OrientationDetector.detectOrientation(40, 40, -40));
    }
}
