/*
 * Holds two ints and orders pairs by second in descending order, so sorting puts the largest
 * second first.
 */
package com.ralsavik.tcm.views;

import android.support.annotation.NonNull;

public class IntPair implements Comparable {
    public int first, second;

    public IntPair(int value1, int value2) {
        this.first = value1;
        this.second = value2;
    }

    @Override
    public int compareTo(@NonNull Object o) {
        return ((IntPair) o).second - second;
    }
}
