/*
 * Receives waveform output: typed waveforms with a SequenceCounter, orientation events, value
 * arrays with an optional auxiliary list, and x, y and z arrays.
 */
package com.ralsavik.at202.flash;

import java.util.List;
import com.ralsavik.at202.sample.OrientationDetector.Orientation;

public interface WaveformSink {
    void onWaveform(int waveType, int countRef, SequenceCounter values);

    void onEvent(Orientation orientation);

    void onValues(int[] values);

    void onValueList(int[] values, List<Integer> aux);

    void onTriples(int[] xValues, int[] yValues, int[] zValues);
}
