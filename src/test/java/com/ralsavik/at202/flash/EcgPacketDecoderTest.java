/*
 * Feeds hand-built 20-byte packets to EcgPacketDecoder and records everything reaching its two
 * sink interfaces, both implemented by one Sink. The first test sends 25 consecutive packets and
 * checks running RR sums, indexes, z values and posture. The second skips sequence numbers and
 * checks the lost count reported through onWaveform.
 */
package com.ralsavik.at202.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ralsavik.at202.sample.OrientationDetector.Orientation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Live packets from the band decoded into RR running sums and accelerometer triples. */
public class EcgPacketDecoderTest {

    static class Sink implements WaveformSink, RangeSink {
        int[] rrSums;
        List<Integer> rrIndexes;
        int[] z;
        Orientation posture;
        int lost;

        /**
         * countRef is summed into lost; the second test expects 2 for the jump from sequence 1 to
         * 4.
         */
        public void onWaveform(int waveType, int countRef, SequenceCounter values) { lost += countRef; }
        public void onEvent(Orientation orientation) { posture = orientation; }
        public void onValues(int[] values) { }
        public void onValueList(int[] values, List<Integer> aux) {
            // Cloning keeps this call's values even if the arrays change later; each call replaces
            // the previous copy, so the asserts see the last batch.
            rrSums = values.clone();
            rrIndexes = new ArrayList<>(aux);
        }
        public void onTriples(int[] xValues, int[] yValues, int[] zValues) { z = zValues.clone(); }
        public void onRange(int count, int flags, int type) { }
        public void onRect(int readable, int total, int partialTotal, int step) { }
    }

    /** A type-0 packet: sequence number, RR index, five RR values and one packed x, y, z triple. */
    static byte[] dataPacket(int seq, int index, int rr, int x, int y, int z) {
        // Bytes not written stay 0, so bytes 1 to 3 are always zero.
        byte[] p = new byte[20];
        p[0] = (byte) seq;
        p[4] = (byte) index;
        // Writes rr big-endian five times, into bytes 5-6, 7-8, 9-10, 11-12 and 13-14.
        for (int i = 5; i < 15; i += 2) {
            p[i] = (byte) (rr >> 8);
            p[i + 1] = (byte) rr;
        }
        // The three 12-bit values are packed into bytes 15-19: x fills 15 and the top half of 16,
        // y the low half of 16 and 17, and z 18 and the top half of 19. For example, x = 2 and y =
        // 3 give bytes 0, 0x20, 3.
        p[15] = (byte) (x >> 4);
        p[16] = (byte) (((x & 0xF) << 4) | ((y >> 8) & 0xF));
        p[17] = (byte) y;
        p[18] = (byte) (z >> 4);
        p[19] = (byte) ((z & 0xF) << 4);
        return p;
    }

    @Test
    public void packetsBecomeRrSumsAndTriples() {
        Sink sink = new Sink();
        EcgPacketDecoder decoder = new EcgPacketDecoder(48, (byte) 0x03, sink, sink);
        for (int seq = 0; seq < 25; seq++) {
            // z = 0x1000 - 60 is 4036, whose 12 bits read as -60 when signed, the value the z
            // assertion expects.
            decoder.decode(dataPacket(seq, seq, 800, 2, 3, 0x1000 - 60));
        }

        assertNotNull(sink.rrSums);
        // running totals: the last full batch of ten values ends at the 120th RR of 800 ms
        assertEquals(800 * 120, sink.rrSums[9]);
        // The first sum of the batch lies nine RRs before the last, 800 × 111, so each batch holds
        // ten consecutive running totals.
        assertEquals(800 * 111, sink.rrSums[0]);
        assertEquals(Integer.valueOf(23), sink.rrIndexes.get(1));
        assertEquals(-60, sink.z[9]);
        // Small x and y with a strongly negative z gives the face-up posture, as in
        // OrientationDetectorTest.
        assertEquals(Orientation.FACEUP, sink.posture);
        assertEquals(0, sink.lost);
    }

    @Test
    public void aSkippedSequenceNumberIsReportedAsLost() {
        Sink sink = new Sink();
        EcgPacketDecoder decoder = new EcgPacketDecoder(48, (byte) 0x01, sink, sink);
        decoder.decode(dataPacket(1, 1, 800, 0, 0, 0));
        decoder.decode(dataPacket(4, 2, 800, 0, 0, 0));
        assertEquals(2, sink.lost);
    }
}
