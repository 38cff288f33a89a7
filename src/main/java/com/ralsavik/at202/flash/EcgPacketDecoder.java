/*
 * Decodes fixed 20-byte packets from a sensor stream and passes the results to two sinks. decode
 * reads the packet type from the top two bits of byte 0. Type 0 goes to RR-interval and three-axis
 * sample decoding, type 1 to auxiliary running sums, and type 3 to rect and range values; type 2
 * is dropped. Each routed type has its own SequenceCounter fed with the low six bits of byte 0,
 * and a reported gap goes to onWaveform with stream id 0, 2 or 1 respectively. The constructor's
 * data flags choose which parts of a packet are decoded, and every buffer persists across calls,
 * so packets must be fed in arrival order.
 */
package com.ralsavik.at202.flash;

import com.ralsavik.at202.sample.OrientationDetector;
import com.ralsavik.at202.sample.StdDevWindow;
import com.ralsavik.at202.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;

public class EcgPacketDecoder extends PacketDecoder {

    private WaveformSink packetListener;
    private RangeSink waveListener;

    /**
     * Counter for type-0 packets. rrBuffer holds running totals of the RR values, and rrIdxList
     * holds the index read from each packet that fed the current batch.
     */
    private SequenceCounter rrFilter;
    private int[] rrBuffer = new int[10];
    private int rrBufCount;
    private int rrSum;
    private List<Integer> rrIdxList = new ArrayList<>();

    /**
     * Counter for type-3 packets; its getCurrent value goes out with each rect callback.
     */
    private SequenceCounter ecgFilter;

    private int zBatchCount = 0;

    /**
     * Running totals from type-1 packets, kept apart from the RR totals with their own position
     * and sum.
     */
    private int[] pBuffer = new int[10];
    private SequenceCounter spareFilter;
    private int pSum;
    private int pBufCount;
    private int sampleInterval;

    /**
     * Decoded type-0 samples, flushed to onTriples every 10.
     */
    private int[] xBuffer = new int[10];
    private int[] yBuffer = new int[10];
    private int[] zBuffer = new int[10];
    private int xyzBufCount;

    /**
     * These arrays feed listener and must have at least batchSize slots whenever listener is
     * non-null.
     */
    private int batchSize;
    private Integer[] xValues;
    private Integer[] yValues;
    private Integer[] zValues;

    StdDevWindow<Integer> listener;

    public EcgPacketDecoder(int settingsId,
                            byte dataFlags,
                            WaveformSink packetListener,
                            RangeSink waveListener) {
        super(settingsId);

        // Must run before any decoding, because the has flags gate every branch below.
        applyFlags(dataFlags);

        rrBufCount = 0;
        xyzBufCount = 0;

        rrFilter = new SequenceCounter(63);
        ecgFilter = new SequenceCounter(63);
        rrSum = 0;

        rrBuffer = new int[10];
        pBufCount = 0;

        spareFilter = new SequenceCounter(63);
        pSum = 0;
        pBuffer = new int[10];

        this.packetListener = packetListener;
        this.waveListener = waveListener;

        // Read after super has built settings. decodeSamples takes a remainder by this value, so a
        // zero interval would throw ArithmeticException there.
        sampleInterval = settings.getSampleInterval();
    }

    @Override
    public void decode(byte[] packet) {
        // the two top bits of the first byte give the packet type
        int dataType = (packet[0] & 0xff) >>> 6;

        // Example: byte 0 = 0xC5 gives type 3 (0xC5 >>> 6) and sequence number 5 (0xC5 % 64).
        switch (dataType) {
            case 0:
                decodeType0(packet);
                break;
            case 1:
                // Type 1 is decoded only with hasWaveData, and decodeAux then also needs
                // hasRrData.
                if (hasWaveData) {
                    decodeType1(packet);
                }
                break;
            case 2:
                break;
            case 3:
                decodeType3(packet);
                break;
            default:
                break;
        }
    }

    /**
     * Byte layout: 1-4 rectX, 5-8 rectY, 9-12 rectZ, 13-18 three 12-bit range values; byte 19 is
     * not read. Packets of any other length return before the counter is updated, so they count as
     * neither received nor lost.
     */
    private void decodeType3(byte[] packet) {
        // packet length should be 20
        if (packet.length != 20) {
            return;
        }

        int seqNo = (packet[0] & 0xff) % 64;
        int lostLen = ecgFilter.recordValue(seqNo);

        if (lostLen > 0) {
            packetListener.onWaveform(1, lostLen, ecgFilter);
        }

        if (hasAccelData) {
            byte[] subByteArr = new byte[4];
            System.arraycopy(packet, 1, subByteArr, 0, 4);
            int rectX = ByteUtils.bytesToInt(subByteArr, true);
            System.arraycopy(packet, 5, subByteArr, 0, 4);
            int rectY = ByteUtils.bytesToInt(subByteArr, true);
            System.arraycopy(packet, 9, subByteArr, 0, 4);
            long rectZ = ByteUtils.bytesToLong(subByteArr, true);

            long signedZ;
            if (rectZ >= Integer.MIN_VALUE) {
                signedZ = rectZ - 0x1_0000_0000L;
            } else {
                signedZ = rectZ;
            }

            waveListener.onRect(ecgFilter.getCurrent(), rectX, rectY, (int) signedZ);
        }

        if (hasXyzData) {
            int x = decode12Bit(packet[13], packet[14]);
            int y = decode12Bit(packet[15], packet[16]);
            int z = decode12Bit(packet[17], packet[18]);
            waveListener.onRange(x, y, z);
        }
    }

    /**
     * The low nibble of hByte supplies bits 8-11 and lByte bits 0-7, while bit 7 of hByte sets the
     * sign. So 0x8F,0xFF gives 0xFFF - 0x1000 = -1, and 0x0F,0xFF gives 4095.
     */
    private int decode12Bit(byte hByte, byte lByte) {
        int val = ((hByte & 0xff) % 16 << 8) + (lByte & 0xff);

        if (hByte < 0) {
            val -= 0x1000;
        }

        return val;
    }

    /**
     * Empties only the index list; rrSum and the rrBuffer position are kept.
     */
    public void clearRrBuffer() {
        rrIdxList.clear();
    }

    /**
     * Bytes 1-14 carry RR data and bytes 15-19 one packed x, y, z sample.
     */
    private void decodeType0(byte[] packet) {
        if (packet.length != 20) {
            return;
        }
        int seqNo = (packet[0] & 0xff) % 64;
        int lostLen = rrFilter.recordValue(seqNo);

        if (lostLen > 0) {
            packetListener.onWaveform(0, lostLen, rrFilter);
        }

        if (hasRrData) {
            decodeRr(packet);
        }

        if (hasEcgData) {
            decodeSamples(packet[15], packet[16], packet[17], packet[18], packet[19]);
        }
    }

    private void decodeType1(byte[] packet) {
        if (packet.length != 20) {
            return;
        }
        int seqNo = (packet[0] & 0xff) % 64;
        int lostLen = spareFilter.recordValue(seqNo);

        if (lostLen > 0) {
            packetListener.onWaveform(2, lostLen, spareFilter);
        }

        if (hasRrData) {
            decodeAux(packet);
        }
    }

    /**
     * Bytes 1-4 give one index per packet, and bytes 5-14 hold five big-endian signed 16-bit
     * values. rrBuffer stores rrSum after each value, not the value itself, so 100, 200, -2 store
     * 100, 300, 298. Every 10 values (two packets when the position starts at zero), the buffer
     * and the indices so far go out and the index list is cleared.
     */
    private void decodeRr(byte[] packet) {
        byte[] subByteArr = new byte[4];
        System.arraycopy(packet, 1, subByteArr, 0, 4);

        int rrIdx = ByteUtils.bytesToInt(subByteArr, true);
        rrIdxList.add(rrIdx);

        for (int i = 5; i < 15; i += 2) {
            int rr = ((packet[i] & 0xff) << 8) + (packet[i + 1] & 0xff);
            // Example: 0xFF,0xFE reads as 65534 and becomes -2.
            if (packet[i] < 0) {
                rr -= 0x10000;
            }

            rrSum += rr;
            rrBuffer[rrBufCount] = rrSum;
            rrBufCount++;

            if (rrBufCount >= 10) {
                rrBufCount = 0;
                // The same array object is handed over each time and is then overwritten by later
                // values.
                packetListener.onValueList(rrBuffer, rrIdxList);
                clearRrBuffer();
            }
        }
    }

    /**
     * Same value layout as decodeRr, but bytes 1-4 are not read and no index list is kept; every
     * 10 running totals go to onValues.
     */
    private void decodeAux(byte[] packet) {
        for (int i = 5; i < 15; i += 2) {
            int p = ((packet[i] & 0xff) << 8) + (packet[i + 1] & 0xff);
            if (packet[i] < 0) {
                p -= 0x10000;
            }
            pSum += p;
            pBuffer[pBufCount] = pSum;
            pBufCount++;

            if (pBufCount >= 10) {
                pBufCount = 0;
                packetListener.onValues(pBuffer);
            }
        }
    }

    // three signed 12-bit values packed into five bytes
    private void decodeSamples(byte b0, byte b1, byte b2, byte b3, byte b4) {
        // x is all of b0 plus the high nibble of b1; y is the low nibble of b1 plus b2; z is all
        // of b3 plus the high nibble of b4. The low nibble of b4 is unused. Raw values of 0x800
        // and up are negative: 0xFFF becomes -1, while 0x7FF stays 2047.
        int val = ((b0 & 0xff) << 4) + ((b1 & 0xf0) >>> 4);

        Integer x = val;
        if (val >= 0x800) {
            val -= 0x1000;
            x = val;
        }

        val = ((b1 & 0xf) << 8) + (b2 & 0xff);
        Integer y = val;
        if (val >= 0x800) {
            val -= 0x1000;
            y = val;
        }

        val = ((b3 & 0xff) << 4) + ((b4 & 0xf0) >>> 4);
        Integer z = val;
        if (val >= 0x800) {
            val -= 0x1000;
            z = val;
        }

        xBuffer[xyzBufCount] = x;
        yBuffer[xyzBufCount] = y;
        zBuffer[xyzBufCount] = z;
        xyzBufCount++;

        if (xyzBufCount == 10) {
            xyzBufCount = 0;

            packetListener.onTriples(xBuffer, yBuffer, zBuffer);
        }

        // Fires whenever the type-0 counter's received count is a multiple of sampleInterval,
        // using the current sample.
        if (rrFilter.getReceived() % sampleInterval == 0) {
            OrientationDetector.Orientation orientation = OrientationDetector.detectOrientation(x, y, z);
            packetListener.onEvent(orientation);
        }

        if (listener != null) {
            addSample(x, y, z);
        }
    }

    /**
     * Writes slot zBatchCount of the three arrays and passes them on once batchSize samples are
     * held; the same arrays are then refilled from slot 0.
     */
    private void addSample(int x, int y, int z) {
        xValues[zBatchCount] = x;
        yValues[zBatchCount] = y;
        zValues[zBatchCount] = z;
        zBatchCount++;
        if (zBatchCount == batchSize) {
            zBatchCount = 0;
            listener.addSamples(xValues, yValues, zValues);
        }
    }
}
