/*
 * Collects the chunks of one flash page as they arrive, keeping normally received chunks and
 * resent chunks apart. getPages merges the resends into the main list by offset, so callers see
 * chunks ordered by index, and getHeader parses a record header from the chunk at offset 0.
 * readLength sums the bytes accepted on both paths, and FlashReader compares it with its packet
 * size.
 */
package com.ralsavik.at202.flash;

import java.util.ArrayList;
import java.util.List;
import com.ralsavik.at202.util.ByteUtils;
import com.ralsavik.at202.util.DebugLog;

public class PageBuffer {

    /**
     * A payload with the byte offset it came from; the array is kept as passed in.
     */
    public static class PageChunk {
        public final int index;
        public final byte[] data;
        public PageChunk(int index, byte[] data) {
            this.index = index;
            this.data = data;
        }
    }
    public final int pageIdx;
    private int readLength;
    /**
     * Kept in arrival order by addPage; merges insert resends into this order.
     */
    private List<PageChunk> pages;
    private List<PageChunk> resendPages;

    private RecordHeader header = null;

    public PageBuffer(int pageIdx) {
        this.pageIdx = pageIdx;
        readLength = 0;
        pages = new ArrayList<PageChunk>();
        resendPages = new ArrayList<>();
    }
    /**
     * Accepts header versions 7 through 11; the call may parse the header and merge resends.
     */
    public boolean isValid() {
        int version = getHeader().version;
        if(version >= 7 && version <= 11){
            return true;
        }else {
            return false;
        }
    }

    public List<PageChunk> getPages() {
        mergeResendPages();
        return pages;
    }

    /**
     * Puts each resend before the first chunk, after the last, or between the neighbours that
     * bracket its offset, e.g. chunks at 0 and 328 take a resend at 164 between them. One whose
     * offset equals an existing chunk is not inserted but is still cleared.
     */
    private void mergeResendPages(){
        if(resendPages.size()>=0){
            for(PageChunk chunk : resendPages){
                DebugLog.logDefault("resend Idx:"+chunk.index+",data len:"+chunk.data.length);
                if (pages.size() == 0) {
                    pages.add(chunk);
                } else if (chunk.index < pages.get(0).index) {
                    pages.add(0, chunk);
                } else if (chunk.index > pages.get(pages.size() - 1).index) {
                    pages.add(chunk);
                } else {
                    for (int i = 0; i < (pages.size() - 1); i++) {
                        if ((chunk.index > pages.get(i).index) && (chunk.index < pages.get(i + 1).index)) {
                            pages.add(i + 1, chunk);
                            break;
                        }
                    }
                }
            }
            resendPages.clear();
        }
    }
    public void setHeader(RecordHeader header) {
        this.header = header;
    }
    /**
     * Parses again while the cached version is 0, using a first chunk at offset 0 of at least 12
     * bytes: bytes 0 and 1 are version and mode, 2-5 and 6-9 go to bytesToInt with true, 10-11
     * hold a big-endian duration, e.g. 0x01 0x2C gives 300; otherwise every field is zero.
     */
    public RecordHeader getHeader() {
        if (header == null || header.version == 0) {
            List<PageChunk> pages = getPages();
            int version = 0;
            int mode = 0;
            int stId = 0;
            long endTime = 0;
            int duration = 0;
            if (pages.size() > 0 && pages.get(0).index == 0 && pages.get(0).data.length >= 12) {
                byte[] data = pages.get(0).data;
                version = (((int) data[0]) & 0xFF);
                mode = (((int) data[1]) & 0xFF);
                stId = ByteUtils.bytesToInt(new byte[]{data[2], data[3], data[4], data[5]}, true);
                endTime = ByteUtils.bytesToInt(new byte[]{data[6], data[7], data[8], data[9]}, true);
                duration = (((int) data[10] & 0xFF) << 8) + ((int) data[11] & 0xFF);
            }
            header = new RecordHeader(version, mode, stId, endTime, duration);
        }
        return header;
    }

    public int getReadLength() {
        return readLength;
    }

    public void addPage(int pageIndex, byte[] buffer) {
        readLength += buffer.length;
        pages.add(new PageChunk(pageIndex, buffer));
    }

    /**
     * A second resend at the same offset is ignored, so readLength counts it only once.
     */
    public void addResendPage(int pageIndex, byte[] buffer) {
        for(PageChunk chunk : resendPages){
            if(pageIndex==chunk.index){
                DebugLog.logDefault("Resend same resent data, Idx:"+pageIndex);
                return;
            }
        }
        readLength += buffer.length;
        resendPages.add(new PageChunk(pageIndex, buffer));
        DebugLog.logWithTag("Raw Resend","addResendData Idx:"+pageIndex);
    }

    public String toString() {
        return String.valueOf("pageIdx:" + pageIdx + ",ReadLen:" + readLength);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        PageBuffer p = (PageBuffer) obj;
        // Two buffers are equal when they hold the same header object, whatever their chunks.
        return !(header != p.header);
    }

}
