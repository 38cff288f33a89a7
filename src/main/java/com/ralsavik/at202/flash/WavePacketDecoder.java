/*
 * Decodes 20-byte packets whose first byte has its top bit clear; other packets are only counted.
 * Each decoded packet yields four signed RR values, kept as running totals and sent every 20, plus
 * one raw x, y, z byte triple. Triples go to onTriples every 20 and, when listener is set, are
 * also batched for it. A SequenceCounter on the low six bits of byte 0 reports gaps as stream 0.
 */
package com.ralsavik.at202.flash;

import com.ralsavik.at202.sample.OrientationDetector;
import com.ralsavik.at202.sample.StdDevWindow;

public class WavePacketDecoder extends PacketDecoder {

    private WaveformSink packetListener;
    private int[] rrBuffer = new int[20];
    private int rrCount;
    private int rrSum;
    private SequenceCounter rrFilter;
    private int packetCount;

    private int[] xValues = new int[20];
    private int[] yValues = new int[20];
    private int[] zValues = new int[20];
    private int sampleCount;

    private int batchSize;
    private Byte[] xBuffer;
    private Byte[] yBuffer;
    private Byte[] zBuffer;
    private int bufferedCount = 0;

    StdDevWindow<Byte> listener;

    public WavePacketDecoder(int settingsId, byte dataFlags, WaveformSink packetListener) {
        super(settingsId);

        applyFlags(dataFlags);

        this.rrCount = 0;
        rrSum = 0;
        rrBuffer = new int[20];

        rrFilter = new SequenceCounter(63);
        packetCount = 0;
        this.packetListener = packetListener;
    }

    @Override
    public void decode(byte[] packet) {
        // Counts every packet, ignored ones included, so the orientation check below sees all
        // traffic.
        packetCount++;

        if ((packet[0] & 0xff) < 128) {
            int seqNo = (packet[0] & 0xff) % 64;
            int lostLen = rrFilter.recordValue(seqNo);

            if (lostLen > 0) {
                packetListener.onWaveform(0, lostLen, rrFilter);
            }

            if (hasRrData) {
                // Reads bytes i and i+1 for i = 1, 5, 9, 13; bytes i+2 and i+3 of each group are
                // skipped. Twenty values fill the buffer after five packets, and each buffer slot
                // holds rrSum, not the single value.
                for (int i = 1; i < 17; i += 4) {
                    int rr = ((packet[i] & 0xff) << 8) + (packet[i + 1] & 0xff);
                    if (packet[i] < 0) {
                        rr -= 0x10000;
                    }
                    rrSum += rr;
                    rrBuffer[rrCount] = rrSum;
                    rrCount++;
                    if (rrCount >= 20) {
                        rrCount = 0;
                        packetListener.onValues(rrBuffer);
                    }
                }
            }

            // Raw signed bytes are stored as they are, with no scaling.
            xValues[sampleCount] = packet[17];
            yValues[sampleCount] = packet[18];
            zValues[sampleCount] = packet[19];
            sampleCount++;

            if (sampleCount == 20) {
                sampleCount = 0;
                packetListener.onTriples(xValues, yValues, zValues);
            }

            // The Byte buffers must hold at least batchSize slots while listener is set.
            if (listener != null) {
                xBuffer[bufferedCount] = packet[17];
                yBuffer[bufferedCount] = packet[18];
                zBuffer[bufferedCount] = packet[19];
                bufferedCount++;

                if (bufferedCount == batchSize) {
                    bufferedCount = 0;
                    listener.addSamples(xBuffer, yBuffer, zBuffer);
                }
            }

            // Orientation is sent on the first decoded packet once 50 packets have been counted,
            // based on that packet's sample.
            if (packetCount >= 50) {
                packetCount = 0;
                OrientationDetector.Orientation orientation = OrientationDetector.detectOrientation(packet[17], packet[18], packet[19]);
                packetListener.onEvent(orientation);
            }
        }
    }
}
