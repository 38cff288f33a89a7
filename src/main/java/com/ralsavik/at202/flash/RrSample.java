/*
 * Immutable, serializable sample of one RR value with its amplitude and x, y, z readings.
 */
package com.ralsavik.at202.flash;

import java.io.Serializable;

public class RrSample implements Serializable {

    public final int rr;
    public final int amp;
    public final int x;
    public final int y;
    public final int z;

    public RrSample(int rr, int x, int y, int z, int amp) {
        this.rr = rr;
        this.amp = amp;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Output order is rr, amp, x, y, z, which differs from the constructor's argument order.
     */
    @Override
    public String toString() {
        return "" + rr + "," +
                amp + "," + x + "," + y + "," + z;
    }
}
