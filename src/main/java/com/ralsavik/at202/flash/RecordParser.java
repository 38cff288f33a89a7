/*
 * Turns a list of flash pages into ECG records, acceleration records and RR sessions, choosing the
 * handling for each page by the version byte of its 12-byte header. Version 0x07 pages feed 7-byte
 * samples into the current RecordSession. A 0x08 page appends 8-byte interval entries and then
 * closes the session, and a 0xFF page closes it. Any other unlisted version closes a session that
 * a 0x07 page was building. Versions 0x0A and 0x09/0x0B each become one record per page, and
 * parseFile later merges those records by time gap before passing results to the ParseListener.
 * previousHeader, samples, currentBlock and the static zeroRun carry state from one page to the
 * next, so the result depends on page order.
 */
package com.ralsavik.at202.flash;

import com.ralsavik.at202.util.ByteUtils;
import com.ralsavik.at202.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class RecordParser {
	
	protected List<EcgRecord> ecgRecords;
	protected List<AccRecord> accRecords;
	protected List<RecordSession> completedBlocks;
	protected List<RecordHeaderInfo> rrIntervals;
	protected RecordSession currentBlock;
	protected boolean hasData;
	protected int lastPageIndex;
	private List<RrSample> samples;
	
	/**
	 * Index of the page where the current RR session's first 0x07 page was seen.
	 */
	protected int blockStartPage;
	/**
	 * Header of the page parsed just before; it starts as a default RecordHeader so that the first
	 * page has something to compare against.
	 */
	private RecordHeader previousHeader;
	
	private boolean processing;
	// carries the overflow of zero-valued RR entries into the next sample
	private static int zeroRun;
	
	ParseListener listener;
	
	public RecordParser(ParseListener listener){
		this.listener = listener;
		this.previousHeader = new RecordHeader();
		this.currentBlock = new RecordSession();
		this.completedBlocks = new ArrayList<RecordSession>();
		this.samples = new ArrayList<RrSample>();
		this.rrIntervals = new ArrayList<RecordHeaderInfo>();
		this.ecgRecords = new ArrayList<EcgRecord>();
		this.accRecords = new ArrayList<AccRecord>();
		this.processing = false;
		this.blockStartPage = 0;
		this.lastPageIndex = 0;
	}
	
	/**
	 * Groups [code, time] pairs into [start time, count] segments. A 0x07 entry more than 1200
	 * after the previous 0x07 time, or one arriving after count has passed 400, closes the segment
	 * and is counted in it. Any 0x08 or 0xFF entry also closes the segment. Other codes only add
	 * to the count. Example: 07@100, 07@200, 08@300 gives the single segment {100, 3}.
	 */
	public static List<int[]> splitSegments(List<int[]> rrHeaderList){
		List<int[]> result = new ArrayList<int[]>();		
		if(rrHeaderList.size()>0) {
			int beginLogicTs=0;
			int lastLogicTs=rrHeaderList.get(0)[1];
			int count=0;
			for (int[] rrHeader : rrHeaderList) {
				int rrHeaderCode=rrHeader[0];
				int rrHeaderTs=rrHeader[1];
				count++;
				if(count==1) {
					beginLogicTs = rrHeaderTs;
					lastLogicTs = beginLogicTs;
				}
				if(rrHeaderCode == 0x07){
					if((rrHeaderTs-lastLogicTs) > 1200 || count > 400) {
						result.add(new int[] {beginLogicTs,count});
						count = 0;
					}
					lastLogicTs = rrHeaderTs;
				}			
				else if (rrHeaderCode == 0x08 || rrHeaderCode==0xFF){
					result.add(new int[] {beginLogicTs,count});
					count = 0;
				}
			}
			if(count > 0) {
				result.add(new int[] {beginLogicTs,count});
			}
		}
		return result;		
	}
	
	/**
	 * The constructor is the only place the result lists are created, so ecgRecords, accRecords
	 * and completedBlocks keep entries from earlier calls. A session that is still open after the
	 * last page is not passed to onBlocks; only a closing page moves it into completedBlocks.
	 */
	public void parseFile(PageList pageList) {
		this.hasData = false;
		this.processing = true;
		for(PageBuffer page: pageList.getPages()) {
			parsePage(page);
		}
		this.processing = false;
	
		// Several ECG records are merged by time gap first, while a single record is passed as the
		// live list.
		if(ecgRecords.size() > 0){
			hasData = true;
			if(ecgRecords.size()>1){
				listener.onEcgRecords(mergeEcgRecords(ecgRecords));
			}
			else {
				listener.onEcgRecords(ecgRecords);
			}
		}
		
		if(accRecords.size() > 0){
			hasData = true;
			if(accRecords.size()>1){
				listener.onAccRecords(mergeAccRecords(accRecords));
			}
			else {
				listener.onAccRecords(accRecords);
			}
		}			
		
		if(completedBlocks.size() > 0){
			hasData = true;
			listener.onBlocks(this.completedBlocks);
		}
	}
	
	private void parsePage(PageBuffer page) {
		List<PageBuffer.PageChunk> pages = page.getPages();
		// parseHeader splits the first chunk into a 12-byte header chunk and a remainder, so the
		// payload readers start at chunk 1.
		RecordHeader header = parseHeader(pages);
		page.setHeader(header);
		DebugLog.logWithTag("PageHeader",header.toString()+",iPage:"+page.pageIdx);
		if(header.version==0x07) {//RR samples
			// Entering 0x07 from another version starts a fresh sample buffer, which discards any
			// samples left unflushed.
			if(previousHeader.version != header.version) {
				this.samples = new ArrayList<RrSample>();	
				if(currentBlock.getRrList().size() == 0) {
					this.blockStartPage = page.pageIdx;
				}
			}
			RecordHeader prevRrHeader = this.currentBlock.getLastHeader();
			// A start-time gap of more than 1200 from the session's last header, or more than 400
			// headers, closes the session before this page joins a new one.
			if( ( (header.startTime - prevRrHeader.startTime) > 1200) || (this.currentBlock.getHeaderList().size()>400)) { 
				//finish old block
				finishBlock();
				
				this.samples = new ArrayList<RrSample>();	
				if(currentBlock.getRrList().size() == 0) {
					this.blockStartPage = page.pageIdx;
				}
			}
			this.lastPageIndex = page.pageIdx;
			this.currentBlock.addHeader(header);
			parseEcgPayload(header, pages);
		}
		else if(header.version == 0x08 || header.version == 0xFF) {//RR
			if(header.version == 0x08) {
				parseRrPayload(header, pages);
			}
			finishBlock();
		}
		else if(header.version == 0x09 || header.version == 0x0B) {//ACC
			AccRecord accRecord = new AccRecord(header);
			accRecord.setEndHeader(header);//the same header is both first and last
			fillAccRecord(accRecord, pages);
			this.accRecords.add(accRecord);
		}
		else if(header.version == 0x0A) {//ECG
			EcgRecord ecgRecord = new EcgRecord(header);
			ecgRecord.setEndHeader(header);//the same header is both first and last
			fillEcgRecord(ecgRecord, pages);
			this.ecgRecords.add(ecgRecord);
		}
		else {
			// A nonzero version with its top bit set is only logged. The page still closes an RR
			// run when the page before it was 0x07.
			if(header.version != 0x00 && (header.version & 0x80) > 0) {
				DebugLog.logVerbose("Bad Page Read:" +page.pageIdx);
			}
			if(this.previousHeader.version == 0x07) {
				finishBlock();
			}
		}
		// Set for every page, including unhandled ones, so the 0x07 restart test always sees the
		// page immediately before.
		this.previousHeader = header;		
	}
	
	/**
	 * Changes the list it is given. When chunk 0 is at offset 0 and holds at least 12 bytes, it is
	 * replaced by a 12-byte header chunk at offset 0 and a remainder chunk at offset 12, which is
	 * empty if the chunk held exactly 12 bytes. Bytes 2-5 and 6-9 are read through ByteUtils.
	 * Bytes 10-11 form a big-endian length, so 0x01 0x2C gives 300. Otherwise every field stays 0
	 * and the list is left unchanged. An empty list throws IndexOutOfBoundsException.
	 */
	public static RecordHeader parseHeader(List<PageBuffer.PageChunk> pages){
		int version = 0, length = 0, ptrRec = 0, dataLen = 0;
		long startTime = 0;
		if(pages.get(0).index == 0 && pages.get(0).data.length >= 12){
			byte[] header = pages.remove(0).data;
			version = header[0] & 0xFF;
			length = header[1] & 0xFF;
			ptrRec = ByteUtils.bytesToInt(new byte[]{header[2], header[3], header[4], header[5]}, true);
			startTime = ByteUtils.bytesToInt(new byte[]{header[6], header[7], header[8], header[9]}, true);
			dataLen = ((header[10] & 0xFF) << 8) + (header[11] & 0xFF);
			byte[] headerOnly = new byte[12];
			System.arraycopy(header, 0, headerOnly, 0, headerOnly.length);
			pages.add(0, new PageBuffer.PageChunk(0, headerOnly));
			byte[] remain = new byte[header.length - 12];
			System.arraycopy(header, 12, remain, 0, remain.length);
			pages.add(1, new PageBuffer.PageChunk(12, remain));
		}
		return new RecordHeader(version, length, ptrRec, startTime, dataLen);
	}
	
	/**
	 * A session with no RR entries is discarded rather than stored. In either case a fresh session
	 * starts and the zero carry is reset.
	 */
	private void finishBlock(){
		if(currentBlock != null && currentBlock.getRrList().size() > 0) {
			this.completedBlocks.add(currentBlock);
		}
		currentBlock = new RecordSession();
		zeroRun = 0;
	}
	
	/**
	 * Stores every chunk, header included, as session raw data, then reads payload bytes from
	 * chunk 1 onward in 7-byte groups, up to dataLen minus 12 bytes. For example, dataLen 82 gives
	 * 70 bytes, which is 10 samples. A trailing partial group is dropped. Samples reach the
	 * session only when the byte limit is hit; if the chunks run out first, they stay in samples
	 * and are flushed with the next 0x07 page.
	 */
	private void parseEcgPayload(RecordHeader header, List<PageBuffer.PageChunk> pages) 
	{		
		byte[] temp = new byte[7];
		int toRead = header.dataLen - 12;
		this.addRawData(pages);
		int index = 0, counter = 0;
		for(int iPage=1;iPage<pages.size();iPage++)
		{
			byte[] bytes = pages.get(iPage).data;
			for(byte b: bytes) {
				counter++;
				if(counter > toRead) {
					flushSamples();
					return;
				}
				temp[index] = b;
				index++;
				if(index==7) {
					RrSample sample = parseSample(temp);
					if(sample != null) {
					    samples.add(sample);
					}
					index=0;
					temp = new byte[7];
				}
				if(counter == toRead) {
					flushSamples();
					return;
				}
			}
		}
	}
	
	/**
	 * Reads 8-byte entries after the header, up to dataLen minus 12 bytes, and ignores a trailing
	 * partial entry. Each entry is parsed into rrIntervals, which spans all sessions and calls.
	 * Its bytes are also added to the session's raw data after the header chunk.
	 */
	private void parseRrPayload(RecordHeader header, List<PageBuffer.PageChunk> pages) 
	{
		byte[] temp = new byte[8];
		RecordHeaderInfo sample;
		int toRead = header.dataLen - 12;
		this.currentBlock.addRrRawData(pages.get(0).data);
		int index = 0, counter = 0;
		for(int iPage=1;iPage<pages.size();iPage++)
		{
			byte[] bytes = pages.get(iPage).data;
			for(byte b: bytes) {
				counter++;
				if(counter > toRead) {
					return;
				}
				temp[index] = b;
				index++;
				if(index==8) {
					sample = parseRrInterval(temp);
					this.rrIntervals.add(sample);
					currentBlock.addRrRawData(temp);
					index=0;
					temp = new byte[8];
				}
				if(counter == toRead) {
					return;
				}
			}
		}
	}
	
	

	public interface ParseListener{
		void onBlocks(List<RecordSession> blocks);
		void onEcgRecords(List<EcgRecord> ecgRecords);
		void onAccRecords(List<AccRecord> accRecords);
	}
	
	/**
	 * Starts a new list after the handover, so this parser never appends to the list it has given
	 * to the session.
	 */
	protected void flushSamples() {
		currentBlock.addRrDataList(samples);
		samples = new ArrayList<RrSample>();
	}
	
	private void addRawData(List<PageBuffer.PageChunk> bytes) {
		for(PageBuffer.PageChunk page: bytes) {
			currentBlock.addRrRawData(page.data);
		}
	}
	
	private void fillEcgRecord(EcgRecord rec, List<PageBuffer.PageChunk> bytes) 
	{
		for(PageBuffer.PageChunk page: bytes) {
			rec.addRawData(page.data);
		}
	}
	
	private void fillAccRecord(AccRecord rec, List<PageBuffer.PageChunk> bytes) 
	{
		for(PageBuffer.PageChunk page: bytes) {
			rec.addRawData(page.data);
		}
	}
	
	/**
	 * A record joins the running one when its start is 0 to 2 after the previous record's start if
	 * the first record's version is 0x09, and 7 to 9 after it otherwise. Joined chunks and the end
	 * header move into the running record, which changes records of the input list in place.
	 * Example for 0x09: starts 100, 102 and 110 give two records, the first spanning 100 to 102.
	 */
	private List<AccRecord> mergeAccRecords(List<AccRecord> records) {
		List<AccRecord> newList = new ArrayList<AccRecord>();
		AccRecord first = records.get(0);
		int prevTs =  first.getStartHeader().startTime;
		int recTime= 9;
		if(first.getStartHeader().version == 0x09) {
			recTime = 2;
		}
		for(int i=1;i<records.size();i++) {			
			int tsDiff = records.get(i).getStartHeader().startTime - prevTs;
			if(tsDiff >= recTime - 2 && tsDiff <= recTime) {
				first.addAllRawData(records.get(i).getRawData());
				first.setEndHeader(records.get(i).getEndHeader());
				if(i==records.size()-1) {
					newList.add(first);
				}
			}
			else {
				newList.add(first);
				if(i==records.size()-1) {
					newList.add(records.get(i));
				}
				else {
					first = records.get(i);
				}
			}
			prevTs = records.get(i).getStartHeader().startTime;
		}
		
		if(newList.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for(Record rec: newList) {					
				sb.append(rec.toString() + "\n");
			}
			DebugLog.logVerbose(sb.toString());
		}
		return newList;
	}
	
	/**
	 * A record joins the running one only when its start is 70 or 71 after the previous record's
	 * start, and at most 401 records join the first before a split is forced. Joining moves
	 * samples, chunks and the end header into the running record in place. Example: starts 0, 70,
	 * 141 and 300 give two records, the first covering 0 to 141.
	 */
	private List<EcgRecord> mergeEcgRecords(List<EcgRecord> records) {
		List<EcgRecord> newList = new ArrayList<EcgRecord>();		
		EcgRecord first = records.get(0);
		
		int prevTs =  first.getStartHeader().startTime;
		int count = 0;
		for(int i=1;i<records.size();i++) {			
			int tsDiff = records.get(i).getStartHeader().startTime - prevTs;
			
			if(count>400 || tsDiff < 70 || tsDiff >=72) {
				newList.add(first);
				if(i==records.size()-1) {
					newList.add(records.get(i));
				}
				else {
					first = records.get(i);
					count = 0;
				}
			}
			else {
				first.addSamples(records.get(i).getSamples());
				first.addAllRawData(records.get(i).getRawData());
				first.setEndHeader(records.get(i).getEndHeader());
				count++;
				if(i==records.size()-1) {
					newList.add(first);
				}
			}
			prevTs = records.get(i).getStartHeader().startTime;
		}		
		
		if(newList.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for(Record rec: newList) {					
				sb.append(rec.toString() + "\n");
			}
			DebugLog.logVerbose(sb.toString());
		}
		return newList;
	}
	
	/**
	 * Byte 0 and the high nibble of byte 1 form a 12-bit interval, and values of 2048 or more
	 * become negative, so 0xFFF gives -1. A zero interval adds 2048 to zeroRun and yields no
	 * sample. The carry is added before the sign test, so 0 followed by 100 gives 2148, and 0
	 * followed by -1 gives 2047. Only intervals still negative after the carry are dropped.
	 */
	private RrSample parseSample(byte[] bytes) {
		
		int hi = bytes[0]&0xFF;
		int lo = bytes[1]&0xFF;
		
		int rrInt = (hi<<4) + (lo>>>4);
		
		if(rrInt>=2048) {
			rrInt = -2048+(rrInt%2048);		
		}
		if(rrInt == 0){
			zeroRun+=2048;
			return null;
		}
		
		rrInt+=zeroRun;
		zeroRun=0;

		int ecgValue=0;
		byte b4=bytes[4];
        byte b5=bytes[5];
        byte b6=bytes[6];
        
		// The low nibble of byte 1 and bytes 2-3 fill the top 20 bits of a 24-bit value. The value
		// is then read as signed, so a nibble of 8 with zero bytes gives 8388608, which becomes
		// -8388608.
		ecgValue=(((bytes[1]&0x0F)<<20)+((bytes[2]&0xFF)<<12)+((bytes[3]&0xFF)<<4));
		
		
		if(ecgValue>=8388608) {
			ecgValue -= 16777216;
		}	

		if(rrInt < 0){
			return null;
		}
		return new RrSample(rrInt,b4,b5,b6,ecgValue);	
	}
	
	/**
	 * The type is the top bit of byte 0 kept in place, so it is 0 or 128. The time is a 31-bit
	 * big-endian value from the rest of bytes 0-3. Bytes 4-7 form a big-endian int, which is
	 * negative when byte 4's top bit is set.
	 */
	private RecordHeaderInfo parseRrInterval(byte[] bytes) {
		int type = bytes[0]&0x80;
		int startTs = ((bytes[0]&0x7F)<<24) + ((bytes[1]&0xFF)<<16) + ((bytes[2]&0xFF)<<8) + (bytes[3]&0xFF);
		int octopus = ((bytes[4]&0xFF)<<24) + ((bytes[5]&0xFF)<<16) + ((bytes[6]&0xFF)<<8) + (bytes[7]&0xFF);
		return new RecordHeaderInfo(type, startTs, octopus);
	}
}
