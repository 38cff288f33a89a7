/*
 * Builds flash pages in memory, wraps each in a PageBuffer, and runs DataProcessor.parseFile over
 * them as a PageList. The Collector listener keeps every block and the last code reported. The
 * tests cover samples within one block, a block split at a large time gap, the carry after a zero
 * RR, and the code when nothing parses.
 */
package com.ralsavik.at202.flash;

import static org.junit.Assert.assertEquals;

import com.ralsavik.at202.control.DataProcessor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Flash pages as the band stores them, parsed into RR blocks by the app's DataProcessor. */
@RunWith(RobolectricTestRunner.class)
public class RecordParserTest {

    /** A 0x07 page: 12-byte header (start time in bytes 2-5) and one 7-byte sample per RR. */
    static byte[] rrPage(int startTime, int... rrs) {
        // The length is the header plus 7 bytes per RR, e.g. 26 for two RRs, and is also written
        // big-endian into bytes 10-11.
        byte[] page = new byte[12 + 7 * rrs.length];
        page[0] = 0x07;
        page[2] = (byte) (startTime >>> 24);
        page[3] = (byte) (startTime >>> 16);
        page[4] = (byte) (startTime >>> 8);
        page[5] = (byte) startTime;
        page[10] = (byte) (page.length >>> 8);
        page[11] = (byte) page.length;
        for (int i = 0; i < rrs.length; i++) {
            int o = 12 + 7 * i;
            // Each RR takes 12 bits: the high 8 in the sample's first byte and the low 4 in the
            // top of the second, e.g. 810 = 0x32A gives 0x32 then 0xA0.
            page[o] = (byte) (rrs[i] >>> 4);
            page[o + 1] = (byte) ((rrs[i] & 0x0F) << 4);
            page[o + 4] = 1;
            page[o + 5] = 2;
            // The sample's last byte is -60 for every RR, which the first test reads back as z.
            page[o + 6] = (byte) -60;
        }
        return page;
    }

    static PageBuffer page(int index, byte[] bytes) {
        PageBuffer page = new PageBuffer(index);
        page.addPage(0, bytes);
        return page;
    }

    static class Collector implements DataProcessor.Listener {
        final List<RecordSession> blocks = new ArrayList<>();
        int code;

        public void onBlocks(List<RecordSession> b) { blocks.addAll(b); }
        public void onEcgRecords(List<EcgRecord> r) { }
        public void onAccRecords(List<AccRecord> r) { }
        public void onIdle() { }
        public void onCode(int c) { code = c; }
        public void onRead(int start, int end, RecordSession block) { }
        public void onRecords(List<RecordHeaderInfo> records) { }
    }

    private Collector parse(PageBuffer... pages) {
        PageList list = new PageList();
        for (PageBuffer p : pages) {
            list.addPage(p);
        }
        Collector collector = new Collector();
        new DataProcessor(collector).parseFile(list);
        return collector;
    }

    @Test
    public void rrPagesBecomeOneBlockOfSamples() {
        byte[] end = new byte[12];
        end[0] = (byte) 0xFF;
        // Start times 1000 and 1060 are 60 seconds apart, under the 1200-second split, so all
        // three samples land in one block.
        Collector c = parse(page(5, rrPage(1000, 800, 810)), page(6, rrPage(1060, 820)), page(7, end));

        assertEquals(1, c.blocks.size());
        List<RrSample> rr = c.blocks.get(0).getRrList();
        assertEquals(3, rr.size());
        assertEquals(800, rr.get(0).rr);
        assertEquals(820, rr.get(2).rr);
        assertEquals(-60, rr.get(2).z);
        assertEquals(7, c.code);
    }

    @Test
    public void aGapOfMoreThan1200SecondsSplitsTheBlock() {
        byte[] end = new byte[12];
        end[0] = (byte) 0xFF;
        // Start times 1000 and 3000 differ by 2000 seconds, more than 1200, so the second page
        // opens a new block.
        Collector c = parse(page(1, rrPage(1000, 800)), page(2, rrPage(3000, 900)), page(3, end));

        assertEquals(2, c.blocks.size());
        assertEquals(900, c.blocks.get(1).getRrList().get(0).rr);
    }

    @Test
    public void aZeroRrCarries2048IntoTheNextSample() {
        byte[] end = new byte[12];
        end[0] = (byte) 0xFF;
        // The zero RR yields no sample of its own; 2048 is added to the next value, 100, giving
        // 2148, so one sample remains.
        Collector c = parse(page(1, rrPage(1000, 0, 100)), page(2, end));

        List<RrSample> rr = c.blocks.get(0).getRrList();
        assertEquals(1, rr.size());
        assertEquals(2148, rr.get(0).rr);
    }

    @Test
    public void nothingParsedGivesTheIdleCode() {
        // A page of twelve zero bytes parses to nothing, and the listener receives 0xff.
        assertEquals(0xff, parse(page(1, new byte[12])).code);
    }
}
