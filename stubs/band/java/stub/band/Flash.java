/*
 * The band stand-in's flash memory: a file header on page 0 and three ring partitions of 4224-byte
 * pages (0 ECG, 1 accelerometer, 2 RR), written from the records a run or test hands in, in the
 * page and record format the app's FlashReader and RecordParser read.
 */
package stub.band;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Flash {
    public static final int PAGE = 4224;
    public static final int ECG = 0, ACC = 1, RR = 2;
    /** First page and page past the end of each partition. */
    private static final int[] FIRST = {1, 1025, 2049}, LIMIT = {1025, 2049, 4097};
    private static final int RR_PER_PAGE = (PAGE - 12) / 7, ECG_PER_PAGE = (PAGE - 12) / 2,
            ACC_PER_PAGE = (PAGE - 12) / 3, ECG_HZ = 250, ACC_HZ = 20;

    private final Map<Integer, byte[]> pages = new HashMap<Integer, byte[]>();
    /** Per partition: the oldest unread page (the app moves it) and the next page to write. */
    final int[] start = new int[3], end = new int[3];
    /** Button presses not yet listed in an event page: {time, ECG page}. */
    private final List<int[]> buttons = new ArrayList<int[]>();

    Flash() {
        erase();
    }

    /** Forgets every record, as a hard reset does. */
    void erase() {
        pages.clear();
        buttons.clear();
        for (int p = 0; p < 3; p++) {
            start[p] = FIRST[p];
            end[p] = FIRST[p];
        }
    }

    /** The content of a page: the header on page 0, blank (0xFF) where nothing was written. */
    byte[] page(int index) {
        if (index == 0) {
            return header();
        }
        byte[] page = pages.get(index);
        return page != null ? page : blank();
    }

    /**
     * One wearing's RR intervals (ms, below 2048) from startTime, every beat with the given
     * amplitude and posture (x, y, z bytes). An event page listing the button presses made so far
     * closes the record.
     */
    public void recordRr(int startTime, int amplitude, int x, int y, int z, int... rrMs) {
        long ms = startTime * 1000L;
        for (int i = 0; i < rrMs.length; i += RR_PER_PAGE) {
            int n = Math.min(RR_PER_PAGE, rrMs.length - i);
            byte[] page = newPage(0x07, (int) (ms / 1000), (int) (ms % 1000), 12 + 7 * n);
            for (int k = 0; k < n; k++) {
                int o = 12 + 7 * k, rr = rrMs[i + k];
                page[o] = (byte) (rr >>> 4);
                page[o + 1] = (byte) ((rr & 0x0F) << 4 | (amplitude >>> 16) & 0x0F);
                page[o + 2] = (byte) (amplitude >>> 8);
                page[o + 3] = (byte) amplitude;
                page[o + 4] = (byte) x;
                page[o + 5] = (byte) y;
                page[o + 6] = (byte) z;
                ms += rr;
            }
            write(RR, page);
        }
        byte[] events = newPage(0x08, (int) (ms / 1000), (int) (ms % 1000), 12 + 8 * buttons.size());
        for (int k = 0; k < buttons.size(); k++) {
            put32(events, 12 + 8 * k, 0x80000000 | buttons.get(k)[0]);
            put32(events, 16 + 8 * k, buttons.get(k)[1]);
        }
        buttons.clear();
        write(RR, events);
    }

    /**
     * ECG samples (16 bits, 250 Hz) from startTime, in 0x0B pages (8.4 s each), as RtMonitorService
     * and EcgRecordSaver take ECG and RecordParser joins them (it names these records AccRecord).
     */
    public void recordEcg(int startTime, int... samples) {
        for (int i = 0; i < samples.length; i += ECG_PER_PAGE) {
            int n = Math.min(ECG_PER_PAGE, samples.length - i);
            long ms = startTime * 1000L + i * 1000L / ECG_HZ;
            byte[] page = newPage(0x0B, (int) (ms / 1000), (int) (ms % 1000), 12 + 2 * n);
            for (int k = 0; k < n; k++) {
                page[12 + 2 * k] = (byte) (samples[i + k] >> 8);
                page[13 + 2 * k] = (byte) samples[i + k];
            }
            write(ECG, page);
        }
    }

    /**
     * Accelerometer samples (x, y, z bytes in turn, 20 Hz) from startTime, in 0x0A pages (70 s
     * each, as RecordParser joins them; it names these records EcgRecord).
     */
    public void recordAcc(int startTime, byte... xyz) {
        for (int i = 0; i < xyz.length / 3; i += ACC_PER_PAGE) {
            int n = Math.min(ACC_PER_PAGE, xyz.length / 3 - i);
            long ms = startTime * 1000L + i * 1000L / ACC_HZ;
            byte[] page = newPage(0x0A, (int) (ms / 1000), (int) (ms % 1000), 12 + 3 * n);
            System.arraycopy(xyz, 3 * i, page, 12, 3 * n);
            write(ACC, page);
        }
    }

    /** A press of the band's button at time: the next event page points at the ECG page of then. */
    public void button(int time) {
        int at = end[ECG];
        for (int p = start[ECG]; p != end[ECG]; p = next(ECG, p)) {
            if (get32(pages.get(p), 2) <= time) {
                at = p;
            }
        }
        buttons.add(new int[] {time, at});
    }

    private void write(int partition, byte[] page) {
        pages.put(end[partition], page);
        end[partition] = next(partition, end[partition]);
        if (end[partition] == start[partition]) {
            start[partition] = next(partition, start[partition]);
        }
    }

    private static int next(int partition, int page) {
        return page + 1 < LIMIT[partition] ? page + 1 : FIRST[partition];
    }

    /** Version 9 layout: bounds and record positions little-endian from byte 104 on. */
    private byte[] header() {
        byte[] h = blank();
        Arrays.fill(h, 0, 164, (byte) 0);
        h[0] = 9;
        h[2] = (byte) 164;
        h[5] = 1;
        h[7] = 3;
        int[] bounds = {FIRST[ECG], FIRST[ECG], FIRST[ACC], FIRST[RR], LIMIT[RR] - 1};
        for (int i = 0; i < bounds.length; i++) {
            putLe32(h, 104 + 4 * i, bounds[i]);
        }
        for (int p = 0; p < 3; p++) {
            putLe32(h, 128 + 4 * p, start[p]);
            putLe32(h, 148 + 4 * p, end[p]);
        }
        return h;
    }

    private static byte[] newPage(int type, int time, int millis, int dataLen) {
        byte[] page = blank();
        page[0] = (byte) type;
        page[1] = 0;
        put32(page, 2, time);
        put32(page, 6, millis);
        page[10] = (byte) (dataLen >>> 8);
        page[11] = (byte) dataLen;
        return page;
    }

    private static byte[] blank() {
        byte[] page = new byte[PAGE];
        Arrays.fill(page, (byte) 0xFF);
        return page;
    }

    static void put32(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }

    static int get32(byte[] b, int at) {
        return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | b[at + 3] & 0xFF;
    }

    private static void putLe32(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >>> 8);
        b[at + 2] = (byte) (v >>> 16);
        b[at + 3] = (byte) (v >>> 24);
    }
}
